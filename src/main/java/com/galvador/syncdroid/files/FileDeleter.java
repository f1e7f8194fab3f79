package com.galvador.syncdroid.files;

import android.support.v4.provider.DocumentFile;

import com.galvador.syncdroid.StorageUtil;

import java.io.File;

/**
 * Deletes one file, through the SD card's document tree where plain file access can't write.
 */
public class FileDeleter {

	public static boolean deleteFile(String path) {
		File file = new File(path);
		if (StorageUtil.isDocumentApiRequired(path)) {
			DocumentFile doc = StorageUtil.findDocumentFile(file);
			return doc != null && doc.delete();
		}
		return file.delete();
	}
}
