/*
 * Two PathManager variants that root the backup layout in a Dropbox folder: one at the fixed path
 * /Dropbox, one inside the app's external files directory.
 */
package com.galvador.syncdroid.path;

import android.util.Log;

import com.galvador.syncdroid.StorageUtil;

public class DropboxPaths {

	public static class FixedDropboxPath extends PathManager {

		@Override
		public String getRootPath() {
			return "/Dropbox";
		}
	}
	
	public static class CacheDropboxPath extends PathManager {
		
		@Override
		public String getRootPath() {
			String result = "";
			// The root is empty when there is no external files directory.
			if (StorageUtil.context.getExternalFilesDir(null) == null) {
				Log.w("DropboxPathManager.Cache", "external cache dir is null");
				return result;
			}
			return StorageUtil.context.getExternalFilesDir(null).getAbsolutePath() + "/Dropbox";
		}
	}
}
