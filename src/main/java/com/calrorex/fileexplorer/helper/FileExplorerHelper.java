/*
 * Keeps a Listener with three callbacks, for a list refresh, a new name and a host flag change;
 * the listener is fixed at construction.
 */
package com.calrorex.fileexplorer.helper;

/**
 * Holds the clone host screen, which it would tell of file list, name and host changes.
 */
public class FileExplorerHelper {

	public interface Listener {
		void onRefresh();

		void onNameChanged(String name);

		void onHostChanged(boolean host);
	}

	private final Listener listener;

	public FileExplorerHelper(Listener listener) {
		this.listener = listener;
	}
}
