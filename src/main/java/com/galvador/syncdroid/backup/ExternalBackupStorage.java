/*
 * Keeps backups as local copies: each original file is copied to "<type folder>/<original
 * path>.bkp" under SyncdroidPathManager paths resolved against rootPath. cacheFromOrigin writes
 * that copy atomically and gives it the original's timestamp; restoreFromCache copies it back the
 * same way. uploadBackup and uploadWithListener report success without transferring anything,
 * clearAll and removeEntry do nothing, and exists always answers false.
 */
package com.galvador.syncdroid.backup;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.FileLogger;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.TransferListener;
import com.galvador.syncdroid.path.PathManager;
import com.galvador.syncdroid.path.SyncdroidPathManager;

import java.io.File;

public class ExternalBackupStorage implements BackupStorage {
	/**
	 * Every path here comes from this manager combined with rootPath, which stays empty until
	 * setRootPath is called.
	 */
	protected PathManager storageLocation;
	protected String rootPath = "";
	private static final String TAG = ExternalBackupStorage.class.getSimpleName();
	public ExternalBackupStorage()
	{
		super();
		storageLocation = new SyncdroidPathManager();
	}
	@Override
	public String getPath(DataType type) {
		String path = null;
		switch(type)
		{
		case IT_SMS:
			path = storageLocation.getSmsPath(rootPath);
			break;
		case IT_BOOKMARK:
			path = storageLocation.getBookmarkPath(rootPath);
			break;
		case IT_CALLLOG:
			path = storageLocation.getCallHistoryPath(rootPath);
			break;
		case IT_CONTACT:
			path = storageLocation.getContactsInfoPath(rootPath);
			break;
		case IT_AUDIO:
			path = storageLocation.getAudioInfoPath(rootPath);
			break;
		case IT_PHOTO:
			path = storageLocation.getPhotoInfoPath(rootPath);
			break;
		case IT_PHOTO_DCIM:
			path = storageLocation.getDcimPhotoInfoPath(rootPath);
			break;
			
		case IT_VIDEO:
			path = storageLocation.getVideoInfoPath(rootPath);
			break;
		case IT_PACKAGE:
			path = storageLocation.getBackupInfoPath(rootPath);
			break;
		}
		return path;
	}

	@Override
	public void clearAll() {
	}

	@Override
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	@Override
	public void deleteBackup(String name, DataType type) {
		// Builds the same name that cacheFromOrigin writes; the result of delete is ignored, so a
		// missing file passes silently.
		String pathName = storageLocation.getPathForItem(rootPath, type) + "/" + name + ".bkp";
		new File(pathName).delete();
	}

	@Override
	public boolean uploadBackup(String name, DataType type,
			TransferListener listener) {
		// Nothing is transferred; returning true lets callers treat the upload step as done.
		return true;
	}

	@Override
	public boolean uploadWithListener(String file, DataType type,
			ProgressListener listener) {
		return true;
	}

	@Override
	public boolean cacheFromOrigin(String name, DataType type, FileUtils.ProgressCallback callback) {
		// The original path is nested in full: name "/sdcard/DCIM/a.jpg" becomes "<type
		// folder>//sdcard/DCIM/a.jpg.bkp", and mkdirs creates all of those directories first.
		String dstPath = storageLocation.getPathForItem(rootPath, type) + "/" + name + ".bkp";
		File dst = new File(dstPath);
		dst.getParentFile().mkdirs();
		boolean ret = false;
		Log.v(TAG, "[orginToCache] src:" + name);
		Log.v(TAG, "dst:" + dst.getAbsolutePath());
		if (false == FileUtils.copyFileAtomically(new File(name), dst,callback)) {
			FileLogger.getInstance().info(TAG, "failed to copy file");
		}else {
			Log.v(TAG, "[orginToCache] success");
			// Copying the original's timestamp lets the cached copy carry it, and restoreFromCache
			// later hands it back to the restored file.
			dst.setLastModified(new File(name).lastModified());
			ret =  true;
		}
		return ret;
	}

	@Override
	public long getCapacity() {
		// This is the free space of the external volume.
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs fs = new StatFs(root);
		// The long cast comes before the multiply: 4096-byte blocks times 1,000,000 free blocks is
		// 4,096,000,000, beyond the int range.
		return (long) fs.getBlockSize() * fs.getAvailableBlocks();
	}

	@Override
	public void removeEntry(String name) {
	}

	@Override
	public boolean clearType(DataType type) {
		String path = storageLocation.getPathForItem(rootPath, type);
		// The deletion result is not checked, so true is returned even if the folder remains.
		FileUtils.deleteRecursively(new File(path));
		return true;
	}

	@Override
	public boolean restoreFromCache(String name, DataType type,
			FileUtils.ProgressCallback callback) {
		boolean ret = false;
		// Reads from the exact name that cacheFromOrigin writes; with no cached file the method
		// returns false and the original location is left untouched.
		String srcPath = storageLocation.getPathForItem(rootPath, type) + "/" + name + ".bkp";
		File src = new File(srcPath);
		if (src.exists()) {
			File dst = new File(name);
			dst.getParentFile().mkdirs();
			FileLogger.getInstance().verbose(TAG, "[cacheToOrgin] src:" + src.getAbsolutePath() + "  dst:" + dst.getAbsolutePath());
			if (false == FileUtils.copyFileAtomically(src, dst,callback)) {
				FileLogger.getInstance().info(TAG, "failed to copy file");
			}else
			{
				// Gives the restored file the cached file's timestamp, which cacheFromOrigin
				// copied from the original.
				dst.setLastModified(src.lastModified());
				ret =  true;
			}	
		}
		return ret;
	}
	@Override
	public boolean exists(String name) {
		// Always false: the name is never looked up.
		return false;
	}

}
