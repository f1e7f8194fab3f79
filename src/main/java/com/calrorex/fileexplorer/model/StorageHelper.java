/*
 * Looks up one file's media store id by matching its path against the data column of the
 * category's table.
 */
package com.calrorex.fileexplorer.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.calrorex.fileexplorer.model.category.Category;

/**
 * Looks files up in the media store.
 */
public class StorageHelper {

	private final Context context;

	public StorageHelper(Context context) {
		this.context = context;
	}

	/** The media store id of the category's file at path, or 0 when it is not listed. */
	public int getFileCategory(Category category, String path) {
		Cursor cursor = context.getContentResolver().query(FileCategoryHelper.contentUri(category),
				new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + " = ?", new String[] { path }, null);
		// A null cursor and a path with no row both give 0, the same value FileInfo keeps until an
		// id is found.
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			// Closing in finally frees the cursor even when reading the first row throws.
			cursor.close();
		}
	}
}
