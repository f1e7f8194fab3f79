/*
 * Maps a Category to its media store table and to an extension filter, and remembers the category
 * last queried. query sets that category before running the lookup, so a later getFilter returns
 * the matching filter; before any query the category stays All, and getFilter then gives the
 * picture filter.
 */
package com.calrorex.fileexplorer.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.calrorex.fileexplorer.model.category.Category;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the media files of a category: the media store table that lists them and the file name
 * filter that tells them.
 */
public class FileCategoryHelper {

	private static final List<String> PICTURES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> MUSIC = Arrays.asList("mp3", "aac", "m4a", "wav", "ogg", "flac", "amr", "wma", "mid");
	private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v");
	private static final List<String> APKS = Arrays.asList("apk");

	private final Context context;
	private Category category = Category.All;

	public FileCategoryHelper(Context context) {
		this.context = context;
	}

	/**
	 * Only Music and Video have tables of their own; every other category, Apk and All included,
	 * reads the images table.
	 */
	static Uri contentUri(Category category) {
		switch (category) {
		case Music:
			return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		case Video:
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		default:
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
	}

	/** The category's media store rows (_id and _data) that match the selection. */
	public Cursor query(Category category, String selection) {
		this.category = category;
		return context.getContentResolver().query(contentUri(category),
				new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA }, selection, null, null);
	}

	/** Accepts the names of the category's files. */
	public FilenameFilter getCategoryFilter(Category category) {
		// Categories other than Music, Video and Apk fall back to the picture extensions.
		final List<String> extensions = category == Category.Music ? MUSIC
				: category == Category.Video ? VIDEOS : category == Category.Apk ? APKS : PICTURES;
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The extension is the text after the last dot, lowercased: "Song.MP3" gives "mp3"
				// and passes the Music filter. A name with no dot gives -1 and is refused, and
				// "file." gives an empty extension, which is also refused.
				int dot = name.lastIndexOf('.');
				return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
			}
		};
	}

	/** The filter of the category last queried. */
	public FilenameFilter getFilter() {
		return getCategoryFilter(category);
	}

	/** Asks the media scanner to look at the storage again. */
	public void refresh() {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(Environment.getExternalStorageDirectory())));
	}
}
