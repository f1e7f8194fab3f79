/*
 * Wraps one DropboxAPI session restored from the token saved in the "Dropbox" preferences. Linking
 * takes two calls: startAuthentication leaves for the sign-in, and finishAuthentication, called
 * when the screen resumes, saves the token and tells the listener. Transfers run through upload
 * and downloadFile, which turn every failure into a false result. downloadBackupInfos walks the
 * remote backup folders and mirrors their info files into the local cache.
 */
package com.galvador.syncdroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.galvador.syncdroid.path.DropboxPaths.CacheDropboxPath;
import com.galvador.syncdroid.path.DropboxPaths.FixedDropboxPath;
import com.galvador.syncdroid.path.PathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's Dropbox account: linking, upload, download, delete and quota. The access token is
 * kept in the preferences "Dropbox", so every instance shares the link.
 */
public class DropboxHelper {

	private static final String TAG = DropboxHelper.class.getSimpleName();
	private static final String PREFS = "Dropbox";
	private static final String KEY_TOKEN = "token";

	public interface DropboxAuthListener {
		void onFinishAuthentication();
	}

	public interface DropboxDownloadListener {
		void onBackupInfoDownloaded(String localInfoPath);
	}

	private final DropboxAPI api;
	private DropboxAuthListener authListener = null;

	public DropboxHelper() {
		AndroidAuthSession session = new AndroidAuthSession(StorageUtil.context);
		// Every instance reads the same saved token, so new helpers see a link made through
		// another helper.
		session.setOAuth2AccessToken(prefs().getString(KEY_TOKEN, null));
		api = new DropboxAPI(session);
	}

	private static SharedPreferences prefs() {
		return StorageUtil.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean isAuthenticated() {
		return api.getSession().isLinked();
	}

	public void setAuthListener(DropboxAuthListener listener) {
		authListener = listener;
	}

	public void startAuthentication(Activity activity) {
		api.getSession().startOAuth2Authentication(activity);
	}

	/**
	 * Called when the screen resumes: completes a started authentication, stores the token and
	 * tells the listener. Does nothing when none was started.
	 */
	public void finishAuthentication() {
		AndroidAuthSession session = api.getSession();
		// authenticationSuccessful is false when no sign-in was started or the sign-in did not
		// succeed, and then nothing is stored or reported.
		if (!session.authenticationSuccessful()) {
			return;
		}
		session.finishAuthentication();
		// commit writes the token before returning, ahead of the listener call.
		prefs().edit().putString(KEY_TOKEN, session.getOAuth2AccessToken()).commit();
		if (authListener != null) {
			authListener.onFinishAuthentication();
		}
	}

	public void unlink() {
		api.getSession().unlink();
		// Removing the token keeps new helpers from restoring the dropped link.
		prefs().edit().remove(KEY_TOKEN).commit();
	}

	/** The linked account's name, or "" when it can't be read. */
	public String getPath() {
		try {
			return api.accountInfo().displayName;
		} catch (DropboxException e) {
			Log.w(TAG, "account info: " + e.getMessage());
			return "";
		}
	}

	/** Free bytes of the account, or 0 when it can't be read. */
	public long getCapacity() {
		try {
			DropboxAPI.Account account = api.accountInfo();
			// Free space is the quota less both used parts: a quota of 2000 with 500 normal and
			// 100 shared gives 1400.
			return account.quota - account.quotaNormal - account.quotaShared;
		} catch (DropboxException e) {
			Log.w(TAG, "account info: " + e.getMessage());
			return 0;
		}
	}

	public DropboxAPI.Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		return api.metadata(path, fileLimit, hash, list, rev);
	}

	public void deletePath(String remotePath) {
		try {
			api.delete(remotePath);
		} catch (DropboxException e) {
			Log.w(TAG, "delete " + remotePath + ": " + e.getMessage());
		}
	}

	/** Uploads one media file; the listener may stop it. */
	public boolean transferFile(String remotePath, String localPath, final TransferListener listener) {
		// transferFile takes the remote path first and uploadFile takes the local path first; both
		// pass the local path first to upload.
		return upload(localPath, remotePath, listener == null ? null : new com.dropbox.client2.ProgressListener() {
			@Override
			public void onProgress(long bytes, long total) {
				if (!listener.onTransferProgress(bytes, total)) {
					// Throwing from the progress callback aborts the upload; upload catches the
					// exception and returns false.
					throw new IllegalStateException("upload cancelled");
				}
			}
		});
	}

	/** Uploads an info file; the listener may stop it. */
	public boolean uploadFile(String localPath, String remotePath, final ProgressListener listener) {
		return upload(localPath, remotePath, listener == null ? null : new com.dropbox.client2.ProgressListener() {
			@Override
			public void onProgress(long bytes, long total) {
				if (!listener.shouldContinue(bytes, total)) {
					throw new IllegalStateException("upload cancelled");
				}
			}
		});
	}

	private boolean upload(String localPath, String remotePath, com.dropbox.client2.ProgressListener listener) {
		File file = new File(localPath);
		try (InputStream input = new FileInputStream(file)) {
			// putFileOverwrite replaces any file at the remote path, so a repeated upload updates
			// it.
			api.putFileOverwrite(remotePath, input, file.length(), listener);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "upload " + localPath + ": " + e.getMessage());
			return false;
		}
	}

	public boolean downloadFile(String remotePath, String localPath) {
		File file = new File(localPath);
		// The parent folders are created so the cache path can be written the first time.
		file.getParentFile().mkdirs();
		try (OutputStream output = new FileOutputStream(file)) {
			api.getFile(remotePath, null, output, null);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "download " + remotePath + ": " + e.getMessage());
			// A failed download deletes the partly written file, so no truncated copy is left
			// behind.
			file.delete();
			return false;
		}
	}

	/**
	 * Downloads the backupinfo.xml of every package on Dropbox, and those of its types, into the
	 * local Dropbox cache, telling the listener of each package's file. Stops when cancelled.
	 */
	public void downloadBackupInfos(CancelFlag cancel, DropboxDownloadListener listener) {
		PathManager remote = new FixedDropboxPath();
		PathManager cache = new CacheDropboxPath();
		DropboxAPI.Entry root;
		try {
			// Lists at most 1000 entries of the remote root; a failure logs and downloads nothing.
			root = api.metadata(remote.getRootPath(), 1000, null, true, null);
		} catch (DropboxException e) {
			Log.w(TAG, "list backups: " + e.getMessage());
			return;
		}
		// With no contents there is nothing to walk.
		if (root.contents == null) {
			return;
		}
		for (DropboxAPI.Entry entry : root.contents) {
			// Cancellation is checked once per package, so a package that has already started
			// finishes its downloads.
			if (cancel.isCancelled()) {
				return;
			}
			String name = entry.fileName();
			// Entries that are not folders, or whose main info file fails to download, are skipped
			// and not reported.
			if (!entry.isDir || !downloadFile(remote.getBackupInfoPath(name), cache.getBackupInfoPath(name))) {
				continue;
			}
			// type doubles from 1 up to 0x80, giving eight values; a type file missing remotely
			// only fails its own download, and that result is ignored.
			for (int type = 1; type <= 0x80; type <<= 1) {
				downloadFile(remote.getBackupInfoPathForType(name, type), cache.getBackupInfoPathForType(name, type));
			}
			// The listener gets the cached main info path only after that package's type files
			// have been tried.
			listener.onBackupInfoDownloaded(cache.getBackupInfoPath(name));
		}
	}
}
