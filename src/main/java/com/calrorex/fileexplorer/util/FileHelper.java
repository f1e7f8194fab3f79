/*
 * Static helpers for path checks, file names and remaining-time text.
 */
package com.calrorex.fileexplorer.util;

import java.io.File;

/**
 * Path and time text for the transfer screens.
 */
public class FileHelper {

	public static boolean isValidFile(String path) {
		return path != null && new File(path).isFile();
	}

	public static String getNameFromPath(String path) {
		// The name is what follows the last slash; with no slash lastIndexOf gives -1, so the
		// whole path is returned.
		return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
	}

	/** A duration in seconds as m:ss, or h:mm:ss from an hour on. */
	public static String formatRemaining(long seconds) {
		// 3725 seconds gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, "1:02:05"; 125 seconds
		// gives "2:05".
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format("%d:%02d", minutes, seconds % 60);
	}
}
