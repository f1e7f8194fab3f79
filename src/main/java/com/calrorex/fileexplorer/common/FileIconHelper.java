/*
 * Picks a list icon from a file's name by running the FileCategoryHelper extension filters in a
 * fixed order, then sets it on the given ImageView.
 */
package com.calrorex.fileexplorer.common;

import android.content.Context;
import android.widget.ImageView;

import com.calrorex.fileexplorer.model.FileInfo;
import com.calrorex.fileexplorer.model.FileCategoryHelper;
import com.calrorex.fileexplorer.model.category.Category;
import com.galvador.panfone.R;

/**
 * Shows a file's kind as its icon.
 */
public class FileIconHelper {

	private final FileCategoryHelper categories;

	public FileIconHelper(Context context) {
		categories = new FileCategoryHelper(context);
	}

	/**
	 * Apps are tested first, then music, then video; any other name, pictures and unknown kinds
	 * alike, keeps the photo icon, so "song.MP3" gets icon_audio and "notes.txt" gets icon_photo.
	 */
	public void setIcon(FileInfo file, ImageView view) {
		int icon = R.drawable.icon_photo;
		if (categories.getCategoryFilter(Category.Apk).accept(null, file.fileName)) {
			icon = R.drawable.icon_app;
		} else if (categories.getCategoryFilter(Category.Music).accept(null, file.fileName)) {
			icon = R.drawable.icon_audio;
		} else if (categories.getCategoryFilter(Category.Video).accept(null, file.fileName)) {
			icon = R.drawable.icon_video;
		}
		view.setImageResource(icon);
	}
}
