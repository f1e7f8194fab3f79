/*
 * Roots backups at Syncdroid in the default external storage, but returns an empty root when the
 * app's external files directory is unavailable.
 */
package com.galvador.syncdroid.path;

import android.os.Environment;
import android.util.Log;

import com.galvador.syncdroid.StorageUtil;

public class SyncdroidPathManager extends PathManager {

	@Override
	public String getRootPath() {
		String result = "";
		if (StorageUtil.context.getExternalFilesDir(null) == null) {
			Log.w("DropboxPathManager.Cache", "external cache dir is null");
			return result;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Syncdroid";
	}

}
