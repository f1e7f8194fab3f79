/*
 * Static helpers that test paths on external storage and turn a File into a FileInfo.
 * createFileInfo applies the hidden and filter checks, then hands the absolute path to
 * getFileInfo, which reads the entry from disk.
 */
package com.calrorex.fileexplorer.util;

import android.os.Environment;

import com.calrorex.fileexplorer.model.FileInfo;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File helpers of the clone screens.
 */
public class FileUtil {

	public static int DEFAULT_TAB = 0;

	/** The port of the receiving phone's TcpServer. */
	public static int serverPort = 8335;

	public static boolean isSDCardReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static boolean isAccessible(String path) {
		return new File(path).canRead();
	}

	/** Whether path is a plain file, not a folder. */
	public static boolean isNormalFile(String path) {
		return new File(path).isFile();
	}

	/** Hidden files (a name starting with a dot) are not shown. */
	public static boolean shouldShowFile(String path) {
		// Only the last path segment is tested: "/a/.cache/b.txt" is shown, while "/a/.nomedia" is
		// not.
		return !new File(path).getName().startsWith(".");
	}

	/** The file's info, or null when the filter refuses it or it is hidden and those aren't shown. */
	public static FileInfo createFileInfo(File file, FilenameFilter filter, boolean showHidden) {
		// The filter gets the parent folder and the name, as a FilenameFilter does when a folder
		// is listed; failing either test returns null.
		if ((!showHidden && file.isHidden()) || (filter != null && !filter.accept(file.getParentFile(), file.getName()))) {
			return null;
		}
		return getFileInfo(file.getAbsolutePath());
	}

	/** The info of the file at path, or null when there is none. */
	public static FileInfo getFileInfo(String path) {
		File file = new File(path);
		// A missing path gives null rather than an empty info.
		if (!file.exists()) {
			return null;
		}
		FileInfo info = new FileInfo();
		info.fileName = file.getName();
		info.filePath = file.getAbsolutePath();
		info.fileSize = file.length();
		info.modifiedDate = file.lastModified();
		// categoryId, uid and selected keep their defaults of 0 and false; categoryId stays 0
		// until it is looked up.
		info.isDirectory = file.isDirectory();
		return info;
	}
}
