/*
 * Keeps backups as local ".bkp" copies in the same layout as ExternalBackupStorage, but its paths
 * come from the SdcardPathManager singleton and it copies with plain FileUtils.copyFile instead of
 * an atomic copy. cacheFromOrigin writes "<type folder>/<original path>.bkp" with the original's
 * timestamp, and restoreFromCache copies that file back. Name bookkeeping goes through
 * BackupNameRegistry: removeEntry drops a name there and exists looks it up there, without
 * checking files. The upload methods report success without transferring, and clearAll deletes
 * only the IT_PACKAGE folder.
 */
package com.galvador.syncdroid.backup;

import android.os.StatFs;
import android.util.Log;

import com.galvador.syncdroid.BackupNameRegistry;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.FileLogger;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.TransferListener;
import com.galvador.syncdroid.path.PathManager;
import com.galvador.syncdroid.path.SdcardPathManager;

import java.io.File;

public class InternalBackupStorage implements BackupStorage{
	 private static final String TAG = InternalBackupStorage.class.getSimpleName();
	 protected String rootPath = "";
	 /**
	  * Set from SdcardPathManager's shared instance in the constructor; getCapacity asks the same
	  * instance for the sdcard path directly.
	  */
	 protected PathManager storageLocation;
	 public InternalBackupStorage()
	 {
		 storageLocation = SdcardPathManager.getInstance();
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
		// Only the IT_PACKAGE folder is removed; other types need clearType.
		String path = storageLocation.getPathForItem(rootPath, DataType.IT_PACKAGE);
		FileUtils.deleteRecursively(new File(path));
	}
	@Override
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	@Override
	public void deleteBackup(String name, DataType type) {
		// The deletion result is ignored, so a missing file passes silently.
		String path = storageLocation.getPathForItem(rootPath, type) + "/" + name + ".bkp";
		new File(path).delete();
	}
	@Override
	public boolean uploadBackup(String name, DataType type,
			TransferListener listener) {
		// Nothing is transferred; both upload methods report success.
		return true;
	}
	@Override
	public boolean uploadWithListener(String file, DataType type,
			ProgressListener listener) {
		return true;
	}
	@Override
	public boolean cacheFromOrigin(String name, DataType type, FileUtils.ProgressCallback callback) {
		// With name "/sdcard/a.mp3" the copy lands at "<type folder>//sdcard/a.mp3.bkp"; mkdirs
		// creates the nested directories before the copy.
		String dstPath = storageLocation.getPathForItem(rootPath, type) + "/" + name + ".bkp";
		File dst = new File(dstPath);
		dst.getParentFile().mkdirs();
		boolean ret = false;
		Log.v(TAG, "[orginToCache] src:" + name);
		Log.v(TAG, "dst:" + dst.getAbsolutePath());
		// A plain copy, not an atomic one: a failure is logged and returns false, and only on
		// success is the original's timestamp copied.
		if (false == FileUtils.copyFile(new File(name), dst,callback)) {
			FileLogger.getInstance().info(TAG, "failed to copy file");
		}else {
			Log.v(TAG, "[orginToCache] success");
			dst.setLastModified(new File(name).lastModified());
			ret =  true;
		}
		return ret;
	}
	@Override
	public long getCapacity() {
		// Free space of the sdcard volume from the singleton's path. The cast to long before the
		// multiply keeps large volumes from overflowing int.
		String root = SdcardPathManager.getInstance().getSdcardPath();
		StatFs fs = new StatFs(root);
		return (long) fs.getBlockSize() * fs.getAvailableBlocks();
	}
	@Override
	public void removeEntry(String name) {
		// Dropped through removeName. exists() answers from the same registry through hasName.
		BackupNameRegistry.getInstance().removeName(name);
	}
	@Override
	public boolean clearType(DataType type) {
		// The deletion result is not checked, so true is always returned.
		String path = storageLocation.getPathForItem(rootPath, type);
		FileUtils.deleteRecursively(new File(path));
		return true;
	}
	@Override
	public boolean restoreFromCache(String name, DataType type,
			FileUtils.ProgressCallback callback) {
		boolean ret = false;
		// Reads from the exact name that cacheFromOrigin writes; without it the method returns
		// false and the original location is left untouched.
		String srcPath = storageLocation.getPathForItem(rootPath, type) + "/" + name + ".bkp";
		File src = new File(srcPath);
		if (src.exists()) {
			File dst = new File(name);
			dst.getParentFile().mkdirs();
			FileLogger.getInstance().verbose(TAG, "[cacheToOrgin] src:" + src.getAbsolutePath() + "  dst:" + dst.getAbsolutePath());
			if (false == FileUtils.copyFile(src, dst,callback)) {
				FileLogger.getInstance().info(TAG, "failed to copy file");
			}else
			{
				// Hands the cached file's timestamp, taken from the original when it was cached,
				// on to the restored file.
				dst.setLastModified(src.lastModified());
				ret =  true;
			}	
		}
		return ret;
	}
	@Override
	public boolean exists(String name) {
		// True only for a registered name; whether a .bkp file exists on disk is not checked.
		return BackupNameRegistry.getInstance().hasName(name);
	}
}
