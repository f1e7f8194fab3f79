/*
 * Keeps the list of selected files for one screen and acts on them through the
 * FileInteractionListener. onCheckItem must be called after a file's selected flag has changed,
 * because it only mirrors that flag into the list. clearSelection resets the flags and the list
 * together, then redraws.
 */
package com.calrorex.fileexplorer.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.calrorex.fileexplorer.model.FileInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Opens, selects and deletes the files of a screen.
 */
public class FileViewController {

	public enum Mode {
		View, Pick
	}

	private final FileInteractionListener listener;
	private final ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();
	private Mode mode = Mode.View;

	public FileViewController(FileInteractionListener listener) {
		this.listener = listener;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void refreshFileList() {
		listener.notifyDataChanged();
	}

	public ArrayList<FileInfo> getSelectedFiles() {
		return selectedFiles;
	}

	/** Whether some files are selected, so that a tap selects rather than opens. */
	public boolean isInSelection() {
		return !selectedFiles.isEmpty();
	}

	/** Keeps the selection in step with the file's selected flag. */
	public boolean onCheckItem(FileInfo file, View view) {
		if (file.selected) {
			// The contains check keeps a file from being listed twice when the same state is
			// reported again.
			if (!selectedFiles.contains(file)) {
				selectedFiles.add(file);
			}
		} else {
			selectedFiles.remove(file);
		}
		return true;
	}

	public void clearSelection() {
		for (FileInfo file : selectedFiles) {
			file.selected = false;
		}
		selectedFiles.clear();
		refreshFileList();
	}

	/** Deletes the selected files and drops them from the screen's list. */
	public void deleteSelected() {
		for (FileInfo file : selectedFiles) {
			// A file whose delete fails stays among the received files, but clearSelection below
			// still deselects it.
			if (new File(file.filePath).delete()) {
				listener.getReceivedFiles().remove(file);
			}
		}
		clearSelection();
	}

	/** Opens the file in the app that shows its kind. */
	public void openFile(FileInfo file) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(file.filePath)).toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(file.filePath)), type == null ? "*/*" : type);
		// The context may not be an activity, and starting an activity from another context needs
		// a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			listener.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app handles the type, the trace is printed and nothing opens.
			e.printStackTrace();
		}
	}
}
