package com.galvador.syncdroid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the local backup and restore work that the screens ask for.
 */
public class LocalBackupService extends Service {

	/** One media file of a backup, as its type's backupinfo.xml lists it. */
	public static class FileEntry {
		public String path;
		public String md5;

		public void clear() {
			path = null;
			md5 = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
