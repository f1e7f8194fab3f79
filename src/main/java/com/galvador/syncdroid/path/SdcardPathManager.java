/*
 * A process-wide PathManager whose root lives on a configurable storage path. The path starts at
 * the default external storage directory, and setSdcardPath changes it for every later path
 * lookup.
 */
package com.galvador.syncdroid.path;

import android.os.Environment;
import android.util.Log;

import com.galvador.syncdroid.StorageUtil;

import java.io.File;

public class SdcardPathManager extends PathManager {
	private static final String tag = SdcardPathManager.class.getSimpleName();
	
	private static SdcardPathManager instance = new SdcardPathManager(); 
	
	private String sdcardPath;
	
	protected SdcardPathManager() {
		sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static SdcardPathManager getInstance() {
		return instance;
	}
	
	@Override
	public String getRootPath() {
		File defaultFile = Environment.getExternalStorageDirectory();
		// Paths under the default storage get a top-level Syncdroid/backup folder; any other
		// volume uses the app's Android/data/<package> folder on that volume instead.
		if (sdcardPath.startsWith(defaultFile.getAbsolutePath()))
			return sdcardPath + "/Syncdroid/backup";
		else
			return sdcardPath + "/Android/data/" + StorageUtil.context.getPackageName() + "/Syncdroid/backup";
			
	}
	
	public String getSdcardPath() {
		return sdcardPath;
	}
	public void setSdcardPath(String newPath) {
		Log.i(tag, "new sdcard path=" + newPath);
		sdcardPath = newPath;
	}
}
