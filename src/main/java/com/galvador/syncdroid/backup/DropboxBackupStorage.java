/*
 * Backs data up to Dropbox using two path managers resolved against the same rootPath:
 * deviceLocation names the local cache and remoteLocation names the Dropbox side. Per-file copies
 * go up as "<name>.bkp" under the type's remote folder through DropboxHelper.transferFile, while
 * per-type info files go up through uploadFile. Restoring downloads the remote .bkp into the local
 * cache first, then copies it to the original path. clearType removes both the remote folder and
 * the local cache folder. rootPath starts empty, so setRootPath should come before any
 * path-dependent call.
 */
package com.galvador.syncdroid.backup;

import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.galvador.syncdroid.BackupNameRegistry;
import com.galvador.syncdroid.DropboxHelper;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.TransferListener;
import com.galvador.syncdroid.path.PathManager;
import com.galvador.syncdroid.path.DropboxPaths.CacheDropboxPath;
import com.galvador.syncdroid.path.DropboxPaths.FixedDropboxPath;

import java.io.File;

public class DropboxBackupStorage implements BackupStorage {
	/**
	 * The one helper that every remote operation here goes through: uploads, downloads, deletes,
	 * capacity, authentication and listing.
	 */
	DropboxHelper dropboxClient = new DropboxHelper();
	private String rootPath = "";
	private PathManager deviceLocation = new CacheDropboxPath();
	private PathManager remoteLocation = new FixedDropboxPath();
	private static final String TAG = DropboxBackupStorage.class.getSimpleName();
	@Override
	public String getPath(DataType type) {
		String path = null;
		switch(type)
		{
		case IT_SMS:
			path = deviceLocation.getSmsPath(rootPath);
			break;
		case IT_BOOKMARK:
			path = deviceLocation.getBookmarkPath(rootPath);
			break;
		case IT_CALLLOG:
			path = deviceLocation.getCallHistoryPath(rootPath);
			break;
		case IT_CONTACT:
			path = deviceLocation.getContactsInfoPath(rootPath);
			break;
		case IT_AUDIO:
			path = deviceLocation.getAudioInfoPath(rootPath);
			break;
		case IT_PHOTO:
			path = deviceLocation.getPhotoInfoPath(rootPath);
			break;
		case IT_PHOTO_DCIM:
			path = deviceLocation.getDcimPhotoInfoPath(rootPath);
			break;
			
		case IT_VIDEO:
			path = deviceLocation.getVideoInfoPath(rootPath);
			break;
		case IT_PACKAGE:
			path = deviceLocation.getBackupInfoPath(rootPath);
			break;
		}
		return path;
	}

	@Override
	public void clearAll() {
		// Only IT_PACKAGE is cleared: its local folder is deleted here, then clearType deletes the
		// remote folder and deletes the same local folder a second time.
		String path = deviceLocation.getPathForItem(rootPath, DataType.IT_PACKAGE);
		FileUtils.deleteRecursively(new File(path));
		clearType(DataType.IT_PACKAGE);
	}

	@Override
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	@Override
	public void deleteBackup(String name, DataType type) {
	}

	@Override
	public boolean uploadBackup(String src,DataType type, TransferListener listener) {
		// The whole src string is appended, so with a type folder F and src "/sdcard/a.jpg" the
		// destination is "F//sdcard/a.jpg.bkp"; restoreFromCache builds the same suffix to find it
		// again.
		String dst = remoteLocation.getPathForItem(rootPath, type) + "/" + src + ".bkp";
		return dropboxClient.transferFile(dst, src,listener);
	}
	@Override
	public boolean uploadWithListener(String file, DataType type,
			ProgressListener listener) {
		// Every constant sets dst, so it stays null only if a path manager returns null.
		String dst = null;
		String root = rootPath;
		// a null file means the type's own info file is uploaded
		switch(type)
		{
		case IT_SMS:
			if (file == null)
			{
				file = deviceLocation.getSmsInfoPath(root);
			}
			dst = remoteLocation.getSmsInfoPath(root);
			break;
		case IT_BOOKMARK:
			if (file == null)
			{
				file = deviceLocation.getBookmarkInfoPath(root);
			}
			dst = remoteLocation.getBookmarkInfoPath(root);
			break;
		case IT_CALLLOG:
			if (file == null)
			{
				file = deviceLocation.getCallHistoryInfoPath(root);
			}
			dst = remoteLocation.getCallHistoryInfoPath(root);
			break;
		case IT_CONTACT:
			if (file == null)
			{
				file = deviceLocation.getContactsInfoPath(root);
			}
			dst = remoteLocation.getContactsInfoPath(root);
			break;
		case IT_AUDIO:
			if (file == null)
			{
				dst = remoteLocation.getAudioInfoPath(root);
				file = deviceLocation.getAudioInfoPath(root);
			}
			else {
				dst = remoteLocation.getPathForItem(rootPath, type) + "/" + file + ".bkp";
			}
			break;
		case IT_PHOTO:
			if (file == null)
			{
				dst = remoteLocation.getPhotoInfoPath(root);
				file = deviceLocation.getPhotoInfoPath(root);
			}
			else {
				dst = remoteLocation.getPathForItem(rootPath, type) + "/" + file + ".bkp";
			}
			break;
		case IT_PHOTO_DCIM:
			if (file == null)
			{
				dst = remoteLocation.getDcimPhotoInfoPath(root);
				file = deviceLocation.getDcimPhotoInfoPath(root);
			}
			else {
				dst = remoteLocation.getPathForItem(rootPath, type) + "/" + file + ".bkp";
			}
			break;
			
		case IT_VIDEO:
			if (file == null)
			{
				dst = remoteLocation.getVideoInfoPath(root);
				file = deviceLocation.getVideoInfoPath(root);
			}
			else {
				dst = remoteLocation.getPathForItem(rootPath, type) + "/" + file + ".bkp";
			}
			break;
		case IT_PACKAGE:
			if (file == null)
			{
				file = deviceLocation.getBackupInfoPath(root);
				
			}
			dst = remoteLocation.getBackupInfoPath(root);
			break;
		}
		Log.i(TAG, "upload file");
		boolean ret= true;
		// A null on either side makes the method return false without contacting Dropbox.
		if (dst == null) {
			ret = false;
		}else {
			if (file == null) {
				ret = false;
			}
			else {
				Log.v(TAG, "src:" + file);
				Log.v(TAG, "dst:" + dst);
				ret = dropboxClient.uploadFile(file, dst,listener);
			}
		}
		return ret;
	}
	/**
	 * Uploads the original file into the type's remote folder.
	 */
	@Override
	public boolean cacheFromOrigin(String name, DataType type,
			final FileUtils.ProgressCallback callback) {
		// Adapts the ProgressCallback to a TransferListener; returning shouldContinue's answer
		// lets the callback stop the upload, and a null callback passes a null listener instead of
		// a wrapper.
		return uploadBackup(name, type, callback == null ? null : new TransferListener() {
			@Override
			public boolean onTransferProgress(long bytes, long total) {
				return callback.shouldContinue(bytes, total);
			}
		});
	}

	@Override
	public long getCapacity() {
		return dropboxClient.getCapacity();
	}

	@Override
	public void removeEntry(String name) {
		// Records the name as excluded in the shared registry only; no file on Dropbox or in the
		// cache is touched.
		BackupNameRegistry.getInstance().addExcluded(name);
	}

	@Override
	public boolean clearType(DataType type) {
		// The remote folder goes first, then the local cache folder; the result of neither delete
		// is checked, so true is returned whatever happens.
		String remotePath = remoteLocation.getPathForItem(rootPath, type);
		dropboxClient.deletePath(remotePath);
		String localPath = deviceLocation.getPathForItem(rootPath, type);
		FileUtils.deleteRecursively(new File(localPath));
		return true;
	}

	/**
	 * Downloads the file's copy into the local cache, then copies it back to its original path.
	 */
	@Override
	public boolean restoreFromCache(String name, DataType type,
			FileUtils.ProgressCallback callback) {
		// Uses the same "/<name>.bkp" suffix as uploadBackup, so name is the original file's path
		// and appears under both the remote and the local type folders.
		String item = "/" + name + ".bkp";
		File cached = new File(deviceLocation.getPathForItem(rootPath, type) + item);
		// A failed download returns false before the original location is touched.
		if (!dropboxClient.downloadFile(remoteLocation.getPathForItem(rootPath, type) + item, cached.getAbsolutePath())) {
			return false;
		}
		File dst = new File(name);
		// mkdirs recreates the original's directories; name must have a parent part, since a bare
		// file name gives a null parent and a NullPointerException here.
		dst.getParentFile().mkdirs();
		return FileUtils.copyFile(cached, dst, callback);
	}
	
	public boolean isAvailable(){
		// Checking the network first avoids asking the helper about authentication while offline.
		if(!FileUtils.isNetworkAvailable()){
			return false;
		}
		
		return dropboxClient.isAuthenticated();
	}

	@Override
	public boolean exists(String name) {
		try {
			// Only the top-level entries of the remote root are compared, case-insensitively
			// against name; a DropboxException is printed and the method then returns false.
			DropboxAPI.Entry rootContent = dropboxClient.metadata(remoteLocation.getRootPath(), 1000, null, true, null);
			if (rootContent.contents == null) {
				return false;
			}
			for (DropboxAPI.Entry item : rootContent.contents) {
				Log.v(TAG, item.fileName());
				if (item.fileName().equalsIgnoreCase(name)) {
					return true;
				}
			}
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return false;
	}
}
