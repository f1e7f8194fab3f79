/*
 * Callbacks and queries that a screen supplies to FileViewController and to its list adapters:
 * views, context, the listed files and the selection rules.
 */
package com.calrorex.fileexplorer.widget;

import android.content.Context;
import android.view.View;

import com.calrorex.fileexplorer.common.FileIconHelper;
import com.calrorex.fileexplorer.common.FileSortHelper;
import com.calrorex.fileexplorer.model.FileInfo;
import com.calrorex.fileexplorer.model.category.Category;

import java.util.Collection;
import java.util.HashMap;

/**
 * The screen that a FileViewController works for: its files, views and selection rules.
 */
public interface FileInteractionListener {
	/**
	 * refreshFileList and clearSelection call this after the selection changes, so the rows
	 * redraw.
	 */
	void notifyDataChanged();

	View findView(int id);

	Context getContext();

	Category getFilterType();

	/**
	 * deleteSelected removes from the collection returned here each file it managed to delete.
	 */
	Collection<FileInfo> getReceivedFiles();

	int getFileCount();

	void runOnUi(Runnable action);

	void onFileSelected(FileInfo file);

	void sortFiles(FileSortHelper sort);

	String getTitleForPath(String path);

	boolean isPositionEnabled(int position);

	boolean isPositionDisabled(int position);

	boolean isMultiSelectEnabled();

	boolean isSelected(FileInfo file);

	String getDisplayName(String rootPath);

	boolean isFileHidden(String path);

	FileIconHelper getIconHelper();

	HashMap<String, FileInfo> getFileMap();

	FileInfo getFileAt(int position);

	void addFile(FileInfo file);

	boolean reloadWithSort(String path, FileSortHelper sort);
}
