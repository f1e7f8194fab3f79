/*
 * Builds a media store selection that keeps rows whose size column is above zero, dropping empty
 * files.
 */
package com.calrorex.fileexplorer.model;

import android.provider.MediaStore;

/**
 * The media store selection for the clone screens' file lists: files that have content.
 */
public class QueryFilter {
	public String getSelection() {
		return MediaStore.MediaColumns.SIZE + " > 0";
	}
}
