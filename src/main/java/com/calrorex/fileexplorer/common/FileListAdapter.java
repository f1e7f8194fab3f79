/*
 * Binds each FileInfo of the list to a row inflated from the given layout. A row shows the file
 * name, an icon chosen by the shared FileIconHelper, and a check box whose image and tag follow
 * the file.
 */
package com.calrorex.fileexplorer.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrorex.fileexplorer.model.FileInfo;
import com.calrorex.fileexplorer.widget.FileViewController;
import com.galvador.panfone.R;

import java.util.List;

/**
 * File rows: icon, name and a check box tagged with the row's file.
 */
public class FileListAdapter extends ArrayAdapter<FileInfo> {

	private final int layout;
	private final FileIconHelper iconHelper;

	public FileListAdapter(Context context, View rootView, int layout, List<FileInfo> files,
			FileViewController controller, FileIconHelper iconHelper) {
		super(context, layout, files);
		this.layout = layout;
		this.iconHelper = iconHelper;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so every view in the row is set again below.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		FileInfo file = getItem(position);
		((TextView) row.findViewById(R.id.file_name)).setText(file.fileName);
		iconHelper.setIcon(file, (ImageView) row.findViewById(R.id.file_image));
		ImageView checkbox = (ImageView) row.findViewById(R.id.file_checkbox);
		// The tag is set on every bind, because a recycled check box would otherwise still carry
		// the file it showed before.
		checkbox.setTag(file);
		// The file's selected flag alone picks the pushed or normal check box image.
		checkbox.setImageResource(file.selected ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
		return row;
	}
}
