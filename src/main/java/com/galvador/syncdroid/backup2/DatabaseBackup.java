package com.galvador.syncdroid.backup2;

import android.os.Build;
import android.os.Environment;

import com.galvador.syncdroid.StorageUtil;

import java.io.File;

/**
 * Copies a provider's database into the app folder with the root shell, so that it can be sent
 * as a file. Each method returns the copy's path, or null where the copy fails.
 */
public class DatabaseBackup {

	public String backupContacts() {
		return copy("/data/data/com.android.providers.contacts/databases/contacts2.db");
	}

	public String backupSms() {
		return copy("/data/data/com.android.providers.telephony/databases/mmssms.db");
	}

	public String backupCalendar() {
		return copy("/data/data/com.android.providers.calendar/databases/calendar.db");
	}

	public String backupBookmarks() {
		return copy("/data/data/com.android.browser/databases/browser2.db");
	}

	public String backupWhatsApp() {
		return copy("/data/data/com.whatsapp/databases/msgstore.db");
	}

	public String backupCallLog() {
		return copy(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? "/data/data/com.android.providers.contacts/databases/calllog.db"
				: "/data/data/com.android.providers.contacts/databases/contacts2.db");
	}

	private String copy(String database) {
		if (!RootChecker.isRooted()) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory() + "/" + StorageUtil.appDirName + "/databases");
		dir.mkdirs();
		File target = new File(dir, new File(database).getName());
		StorageUtil.runCommand(new String[] { "su", "-c", "cp " + database + " " + target.getAbsolutePath()
				+ " && chmod 644 " + target.getAbsolutePath() });
		return target.exists() ? target.getAbsolutePath() : null;
	}
}
