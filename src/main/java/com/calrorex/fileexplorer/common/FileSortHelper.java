/*
 * Builds a comparator that sorts files by name ignoring case, so "apple.txt" comes before
 * "Banana.txt".
 */
package com.calrorex.fileexplorer.common;

import com.calrorex.fileexplorer.model.FileInfo;

import java.util.Comparator;

/**
 * Orders files by name.
 */
public class FileSortHelper {

	public Comparator<FileInfo> getComparator() {
		return new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo a, FileInfo b) {
				return a.fileName.compareToIgnoreCase(b.fileName);
			}
		};
	}
}
