/*
 * A plain holder: the path can be read back, while the cover path and count can only be set.
 */
package com.calrorex.fileexplorer.model;

/**
 * A folder of media files: its path, the file shown as its cover and how many files it holds.
 */
public class FolderInfo {
	private String path;
	private String coverPath;
	private int count;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
