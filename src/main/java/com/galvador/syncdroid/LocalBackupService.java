/*
 * Takes backup, restore, delete and schedule requests as start intents and runs them on one worker
 * thread, so jobs never overlap. Each queued job gets its own CancelFlag, and cancel requests set
 * both the newest queued job's flag and the running job's flag. handle dispatches on the action.
 * backup, restore and delete walk the eight types in BITS order, send progress through reply, and
 * check the running flag between steps. A CancelledException ends the job with -1. Scheduled
 * backups come back through AlarmManager, whose PendingIntent starts this service again with
 * runScheduledBackup.
 */
package com.galvador.syncdroid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.format.DateFormat;

import com.galvador.syncdroid.apps.AudioHandler;
import com.galvador.syncdroid.apps.BookmarkSync;
import com.galvador.syncdroid.apps.CallLogSync;
import com.galvador.syncdroid.apps.ContactSyncHandler;
import com.galvador.syncdroid.apps.FileSaver;
import com.galvador.syncdroid.apps.MmsManager;
import com.galvador.syncdroid.apps.PhotoSyncManager;
import com.galvador.syncdroid.apps.SourceRegistry;
import com.galvador.syncdroid.apps.VideoSyncHandler;
import com.galvador.syncdroid.backup.BackupStorage;
import com.galvador.syncdroid.backup.BackupStorage.DataType;
import com.galvador.syncdroid.backup.DropboxBackupStorage;
import com.galvador.syncdroid.backup.ExternalBackupStorage;
import com.galvador.syncdroid.backup.InternalBackupStorage;
import com.galvador.syncdroid.path.SdcardPathManager;
import com.galvador.syncdroid.xml.XmlWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the local backup and restore work that the screens ask for with the extra "action", one
 * job at a time, and answers on the Messenger in "EXTRA_MESSENGER" with Message.arg1: 0-99
 * progress, 100 done, -1 cancelled, -2 error, -3 nothing to back up, -4 same name exists, -11
 * connected to a PC, -12 SD card removed, -13 exceeds the free space.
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

	/**
	 * Every action extra is this prefix plus a verb, for example ACTION + "newBackup".
	 */
	private static final String ACTION = "com.galvador.syncdroid.";
	/** The option bits in the order of the types they stand for. */
	static final int[] BITS = { 1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80 };
	/**
	 * Index i in TYPES, BYTES_TAGS and MEDIA_TAGS belongs to BITS[i]. Indexes 0-3 are exported as
	 * XML and 4-7 are media files, so option 0x21 = BITS[0] | BITS[5] selects SMS and audio.
	 */
	private static final DataType[] TYPES = { DataType.IT_SMS, DataType.IT_BOOKMARK, DataType.IT_CALLLOG,
			DataType.IT_CONTACT, DataType.IT_PHOTO, DataType.IT_AUDIO, DataType.IT_VIDEO, DataType.IT_PHOTO_DCIM };
	private static final String[] BYTES_TAGS = { "SmsBytes", "BookmarkBytes", "CallLogBytes", "ContactBytes",
			"PhotoBytes", "AudioBytes", "VideoBytes", "PhotoDcimBytes" };
	/**
	 * null for types 0-3, which write no file list; plain photos and DCIM photos share the "photo"
	 * tag.
	 */
	private static final String[] MEDIA_TAGS = { null, null, null, null, "photo", "audio", "video", "photo" };

	/**
	 * One thread, so a queued job starts only after the previous one has finished.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** The flag of the job last asked for, which a cancel request sets, and of the job running. */
	private volatile CancelFlag cancel = new CancelFlag(false);
	/**
	 * Starts as the same object as cancel; handle swaps in the job's own flag when the job starts.
	 */
	private volatile CancelFlag running = cancel;

	/**
	 * Thrown by checkCancel to unwind a job; handle turns it into code -1.
	 */
	private static class CancelledException extends Exception {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// String.valueOf turns a missing extra into "null", which matches none of the actions.
		final String action = intent == null ? "" : String.valueOf(intent.getStringExtra("action"));
		if (action.equals(ACTION + "cancelBackup") || action.equals(ACTION + "cancelRestore")
				|| action.equals(ACTION + "cancelDeletePackage")) {
			// cancel reaches the newest queued job and running reaches the executing one; when the
			// newest job is the running one, both are the same object.
			cancel.cancel();
			running.cancel();
		} else if (action.equals(ACTION + "appExit")) {
			cancel.cancel();
			running.cancel();
			stopSelf();
		} else {
			// A fresh flag per request means a cancel sent earlier does not stop this job. Jobs
			// queued before the newest keep flags that no cancel request can reach.
			final CancelFlag jobCancel = cancel = new CancelFlag(false);
			worker.execute(new Runnable() {
				@Override
				public void run() {
					handle(action, intent, jobCancel);
				}
			});
		}
		// The system will not recreate the service after it is killed, so killed jobs are not
		// redelivered.
		return START_NOT_STICKY;
	}

	private void handle(String action, Intent intent, CancelFlag jobCancel) {
		Messenger messenger = intent.getParcelableExtra("EXTRA_MESSENGER");
		// From here on, checkCancel and copyProgress read this job's flag.
		running = jobCancel;
		// Actions without a result of their own, such as prepare and scheduling, reply 100 when
		// they don't throw.
		int result = 100;
		try {
			if (action.equals(ACTION + "prepare")) {
				prepare();
			} else if (action.equals(ACTION + "scheduledBackup")) {
				arm(intent.getStringExtra("scheduleName"), intent.getLongExtra("scheduledFirstExecuteTime", 0),
						intent.getLongExtra("scheduledPeriod", AlarmManager.INTERVAL_DAY));
			} else if (action.equals(ACTION + "cancelScheduledBackup")) {
				((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarm(intent.getStringExtra("scheduleName")));
			} else if (action.equals(ACTION + "runScheduledBackup")) {
				runSchedule(intent.getStringExtra("scheduleName"));
			} else if (action.equals(ACTION + "newBackup")) {
				// The caller left the SourceRegistry in ObjectCache under the key in
				// backupSpManager. It is removed at once, and a null registry makes backup take
				// all of each media type.
				SourceRegistry sources = (SourceRegistry) ObjectCache.getInstance().get(intent.getStringExtra("backupSpManager"));
				ObjectCache.getInstance().remove(intent.getStringExtra("backupSpManager"));
				result = backup(storage(intent.getIntExtra("StorageStrategy", 1)), intent.getStringExtra("backupName"),
						intent.getStringExtra("backupNote"), intent.getIntExtra("backupOption", 0), sources, messenger);
			} else if (action.equals(ACTION + "syncToRepo")) {
				// The repo package is emptied and rewritten with all eight types (0xff). The null
				// name skips the same-name check and the root change.
				BackupStorage repo = new ExternalBackupStorage();
				repo.setRootPath("repo");
				repo.clearAll();
				result = backup(repo, null, "", 0xff, null, messenger);
			} else if (action.equals(ACTION + "doRestore")) {
				SourceRegistry sources = (SourceRegistry) ObjectCache.getInstance().get(intent.getStringExtra("backupSpManager"));
				ObjectCache.getInstance().remove(intent.getStringExtra("backupSpManager"));
				result = restore(storage(intent.getIntExtra("StorageStrategy", 1)), intent.getStringExtra("backupName"),
						intent.getIntExtra("backupOption", 0), sources, messenger);
			} else if (action.equals(ACTION + "syncFromRepo")) {
				// Null sources makes restore load every type from the repo package into a fresh
				// registry.
				result = restore(new ExternalBackupStorage(), "repo", 0xff, null, messenger);
			} else if (action.equals(ACTION + "deleteBackupPackage")) {
				result = delete(storage(intent.getIntExtra("StorageStrategy", 1)), intent.getStringArrayExtra("backupNameToDelete"),
						intent.getIntExtra("backupOption", 0xff));
			} else {
				// Unknown actions end without any reply.
				return;
			}
		} catch (CancelledException e) {
			result = -1;
		} catch (Exception e) {
			StorageUtil.logException(e, action);
			result = -2;
		}
		// Every known action replies once at the end, with 100, its own code, -1 or -2.
		reply(messenger, result, null);
	}

	/**
	 * Sends what 0, arg1 = code and obj = text. A null messenger, as for scheduled backups, sends
	 * nothing, and a RemoteException is only printed.
	 */
	private static void reply(Messenger messenger, int code, String text) {
		if (messenger != null) {
			try {
				messenger.send(Message.obtain(null, 0, code, 0, text));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * StorageStrategy 2 selects Dropbox; any other value, including the default 1, selects
	 * internal storage.
	 */
	private BackupStorage storage(int strategy) {
		return strategy == 2 ? new DropboxBackupStorage() : new InternalBackupStorage();
	}

	/**
	 * At app start: the schedules' folder and alarms, the chosen backup volume and the default SMS
	 * app to give the role back to.
	 */
	private void prepare() {
		// Arming every stored schedule again is harmless: AlarmManager replaces an alarm whose
		// PendingIntent matches, and alarm() builds the same one for the same name.
		ScheduleStore store = ScheduleStore.getInstance();
		store.initDirectory(this);
		store.reload();
		for (int i = 0; i < store.size(); i++) {
			ScheduleStore.Schedule schedule = store.getSchedule(i);
			arm(schedule.name, schedule.firstExecute, schedule.period);
		}
		// Without a saved volume, the SD path and the backup name list are left untouched.
		String volume = PreferenceManager.getDefaultSharedPreferences(this).getString("sdcard_list_preference", null);
		if (volume != null) {
			SdcardPathManager.getInstance().setSdcardPath(volume);
			BackupNameRegistry.getInstance().scanBackups();
		}
		// Read at most once per process, and only from KitKat on, where
		// Telephony.Sms.getDefaultSmsPackage exists.
		if (StorageUtil.defaultSmsPackage == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			StorageUtil.defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
		}
	}

	private PendingIntent alarm(String scheduleName) {
		Intent intent = new Intent(this, LocalBackupService.class);
		intent.putExtra("action", ACTION + "runScheduledBackup");
		intent.putExtra("scheduleName", scheduleName);
		// The name's hashCode is the request code, so each schedule gets its own PendingIntent,
		// and cancelScheduledBackup rebuilds the same one to cancel it. FLAG_UPDATE_CURRENT
		// refreshes the extras.
		return PendingIntent.getService(this, scheduleName.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Wakes the device at wall-clock time firstExecute and then every period milliseconds; handle
	 * defaults the period to one day.
	 */
	private void arm(String scheduleName, long firstExecute, long period) {
		((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, firstExecute, period,
				alarm(scheduleName));
	}

	/** A schedule's alarm went off: a new package of its types on the SD card. */
	private void runSchedule(String scheduleName) throws Exception {
		ScheduleStore store = ScheduleStore.getInstance();
		store.initDirectory(this);
		for (int i = 0; i < store.size(); i++) {
			ScheduleStore.Schedule schedule = store.getSchedule(i);
			if (schedule.name.equals(scheduleName)) {
				// The timestamp to the second makes each run's name new, so the -4 same-name check
				// doesn't block repeats. The run has no messenger, and its result code is dropped.
				String name = scheduleName + "_" + DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis());
				backup(new InternalBackupStorage(), name, schedule.note, schedule.option, null, null);
			}
		}
	}

	/**
	 * Reads running, not cancel, so only the job now executing reacts.
	 */
	private void checkCancel() throws CancelledException {
		if (running.isCancelled()) {
			throw new CancelledException();
		}
	}

	/**
	 * Given to file copies so that a cancel also stops a copy midway; the position arguments are
	 * ignored.
	 */
	private final FileUtils.ProgressCallback copyProgress = new FileUtils.ProgressCallback() {
		@Override
		public boolean shouldContinue(long cursor, long max) {
			return !running.isCancelled();
		}
	};

	/** The file that holds a type's export or its list of media files. */
	private static String infoPath(BackupStorage storage, DataType type) {
		// SMS, bookmarks and call logs get backupinfo.xml inside their folder; for the other
		// types, getPath is used as the file itself.
		String path = storage.getPath(type);
		return type == DataType.IT_SMS || type == DataType.IT_BOOKMARK || type == DataType.IT_CALLLOG
				? path + "/backupinfo.xml" : path;
	}

	/** The media files of a type: the ones picked on the backup screen, else all of the phone's. */
	private String[] mediaPaths(int index, SourceRegistry sources) {
		// Plain photos (4) and DCIM photos (default, 7) use the registry's selection when it has
		// one; audio and video always take every file on the phone.
		switch (index) {
		case 4:
			return sources != null && sources.hasPhotos() ? sources.getPhotos().getAllPaths()
					: new PhotoSyncManager(getContentResolver(), null, false).getPhotoPaths(false);
		case 5:
			return new AudioHandler(getContentResolver(), null).getAudioPaths();
		case 6:
			return new VideoSyncHandler(getContentResolver(), null).getVideoPaths();
		default:
			return sources != null && sources.hasPhotoDcim() ? sources.getPhotoDcim().getAllPaths()
					: new PhotoSyncManager(getContentResolver(), null, true).getPhotoPaths(true);
		}
	}

	/**
	 * listFiles returns null for a plain file, so the file counts its own length; a missing file
	 * gives null too and counts 0.
	 */
	private static long size(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long total = 0;
		for (File child : children) {
			total += size(child);
		}
		return total;
	}

	/**
	 * Writes a package: each chosen type's export or media copies with their list, then the
	 * package's backupinfo.xml. A null name is the repository, which is always replaced.
	 */
	private int backup(BackupStorage storage, String name, String note, int option, SourceRegistry sources,
			Messenger messenger) throws Exception {
		// Checks run in this order, so a connected PC returns -11 ahead of every other code.
		if (StorageUtil.pcConnected) {
			return -11;
		}
		if (!StorageUtil.isExternalStorageMounted()) {
			return -12;
		}
		if (option == 0) {
			return -3;
		}
		// A named package must not exist yet. setRootPath then points every getPath at it; the
		// repo's root was already set by the caller.
		if (name != null) {
			if (storage.exists(name)) {
				return -4;
			}
			storage.setRootPath(name);
		}
		// Media paths are gathered first so their total can be checked before anything is written;
		// exports 0-3 are not counted. For example, three 2 MB photos need 6 MB, so a capacity of
		// 5 MB returns -13.
		String[][] media = new String[BITS.length][];
		long needed = 0;
		for (int i = 4; i < BITS.length; i++) {
			media[i] = (option & BITS[i]) != 0 ? mediaPaths(i, sources) : new String[0];
			for (String path : media[i]) {
				needed += new File(path).length();
			}
		}
		if (needed > storage.getCapacity()) {
			return -13;
		}
		long[] bytes = new long[BITS.length];
		for (int i = 0; i < BITS.length; i++) {
			checkCancel();
			if ((option & BITS[i]) == 0) {
				continue;
			}
			// Progress is the type's position in eighths, so audio (5) reports 5*100/8 = 62.
			reply(messenger, i * 100 / BITS.length, null);
			File info = new File(infoPath(storage, TYPES[i]));
			// Creates the type's folder before the exporter writes into it.
			info.getParentFile().mkdirs();
			if (i == 0) {
				new MmsManager(getContentResolver(), null).exportToXml(info.getPath());
			} else if (i == 1) {
				new BookmarkSync(getContentResolver(), null).exportToXml(info.getPath());
			} else if (i == 2) {
				new CallLogSync(getContentResolver(), null).exportToXml(info.getPath());
			} else if (i == 3) {
				new ContactSyncHandler(getContentResolver(), null).exportXml(info.getPath());
			} else {
				bytes[i] = writeMediaList(storage, i, media[i], info);
			}
			// Called after each type's files are written, with no listener.
			storage.uploadWithListener(null, TYPES[i], null);
			// a media type counts the files it listed, wherever the storage keeps their copies
			bytes[i] += size(i < 4 ? info.getParentFile() : info);
		}
		// Written last, so a package gets its backupinfo.xml only after every chosen type is done;
		// a cancel before this leaves the package without it.
		writePackageInfo(storage, note, bytes);
		storage.uploadWithListener(null, DataType.IT_PACKAGE, null);
		// Only named internal packages join the name list; Dropbox packages and the repo do not.
		if (name != null && storage instanceof InternalBackupStorage) {
			BackupNameRegistry.getInstance().addName(name);
		}
		return 100;
	}

	/** Returns the bytes of the files it listed. */
	private long writeMediaList(BackupStorage storage, int index, String[] paths, File info) throws Exception {
		// Only files that cacheFromOrigin copied are listed and counted; a file it returns false
		// for is left out without error.
		long listed = 0;
		XmlWriter xml = new XmlWriter();
		// try-with-resources closes the writer even when checkCancel throws, leaving a partial
		// list.
		try (FileWriter writer = new FileWriter(info)) {
			xml.setOutput(writer);
			xml.startDocument("UTF-8", true);
			xml.startTag("", "FileRecords");
			for (String path : paths) {
				checkCancel();
				if (storage.cacheFromOrigin(path, TYPES[index], copyProgress)) {
					listed += new File(path).length();
					xml.startTag("", MEDIA_TAGS[index]);
					xml.startTag("", "path").text(escape(path)).endTag("", "path");
					xml.startTag("", "md5").text(FileUtils.md5ForFile(path)).endTag("", "md5");
					xml.endTag("", MEDIA_TAGS[index]);
				}
			}
			xml.endTag("", "FileRecords");
			xml.endDocument();
		}
		return listed;
	}

	/**
	 * & goes first so the entities added by the later replacements are not escaped again; "a<b&c"
	 * becomes "a&lt;b&amp;c".
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void writePackageInfo(BackupStorage storage, String note, long[] bytes) throws IOException {
		// backupDate is epoch milliseconds, and every type gets a bytes tag, with 0 for types not
		// chosen.
		File info = new File(storage.getPath(DataType.IT_PACKAGE));
		info.getParentFile().mkdirs();
		XmlWriter xml = new XmlWriter();
		try (FileWriter writer = new FileWriter(info)) {
			xml.setOutput(writer);
			xml.startDocument("UTF-8", true);
			xml.startTag("", "BackupInfo");
			xml.startTag("", "backupDate").text(String.valueOf(System.currentTimeMillis())).endTag("", "backupDate");
			xml.startTag("", "note").text(escape(note == null ? "" : note)).endTag("", "note");
			for (int i = 0; i < BITS.length; i++) {
				xml.startTag("", BYTES_TAGS[i]).text(String.valueOf(bytes[i])).endTag("", BYTES_TAGS[i]);
			}
			xml.endTag("", "BackupInfo");
			xml.endDocument();
		}
	}

	/** Loads a type's backupinfo.xml into its source, unless that source is loaded already. */
	static void load(SourceRegistry sources, int index, String info) {
		// The has checks keep a selection already made on the restore screen; only a source not
		// loaded yet is read from the file. Index 7 and above fall to DCIM photos.
		switch (index) {
		case 0:
			if (!sources.hasSms()) sources.getSms().parseXmlEntries(info);
			break;
		case 1:
			if (!sources.hasBookmarks()) sources.getBookmarks().loadFromFile(info);
			break;
		case 2:
			if (!sources.hasCallLogs()) sources.getCallLogs().loadFromFile(info);
			break;
		case 3:
			if (!sources.hasContacts()) sources.getContacts().loadFromFile(info);
			break;
		case 4:
			if (!sources.hasPhotos()) sources.getPhotos().loadFromFile(info);
			break;
		case 5:
			if (!sources.hasAudio()) sources.getAudio().loadPaths(info);
			break;
		case 6:
			if (!sources.hasVideos()) sources.getVideos().loadFromFile(info);
			break;
		default:
			if (!sources.hasPhotoDcim()) sources.getPhotoDcim().loadFromFile(info);
		}
	}

	/**
	 * Indexes 0-3 would also fall to DCIM; restore calls this only for 4-7.
	 */
	private static String[] selectedPaths(SourceRegistry sources, int index) {
		switch (index) {
		case 4:
			return sources.getPhotos().getAllPaths();
		case 5:
			return sources.getAudio().getAllPaths();
		case 6:
			return sources.getVideos().getAllPaths();
		default:
			return sources.getPhotoDcim().getAllPaths();
		}
	}

	/** Puts the chosen items of each chosen type back into the phone. */
	private int restore(BackupStorage storage, String name, int option, SourceRegistry sources, Messenger messenger)
			throws Exception {
		if (StorageUtil.pcConnected) {
			return -11;
		}
		if (!StorageUtil.isExternalStorageMounted()) {
			return -12;
		}
		if (option == 0) {
			return -3;
		}
		// The name is the package folder, for example "repo" for syncFromRepo.
		storage.setRootPath(name);
		if (sources == null) {
			sources = new SourceRegistry();
		}
		for (int i = 0; i < BITS.length; i++) {
			checkCancel();
			String info = infoPath(storage, TYPES[i]);
			// Types absent from the package are skipped without error, so restoring 0xff from a
			// package with only contacts restores just the contacts.
			if ((option & BITS[i]) == 0 || !new File(info).exists()) {
				continue;
			}
			reply(messenger, i * 100 / BITS.length, null);
			load(sources, i, info);
			if (i == 0) {
				sources.getSms().importFromXml(info);
			} else if (i == 1) {
				sources.getBookmarks().sendBookmarks();
			} else if (i == 2) {
				sources.getCallLogs().sendCalls();
			} else if (i == 3) {
				sources.getContacts().restoreSelected();
			} else {
				for (String path : selectedPaths(sources, i)) {
					checkCancel();
					// Null paths are skipped, and a file is handed to FileSaver.scanMediaFile only
					// when restoreFromCache returns true.
					if (path != null && storage.restoreFromCache(path, TYPES[i], copyProgress)) {
						FileSaver.scanMediaFile(path);
					}
				}
			}
		}
		return 100;
	}

	/** Deletes whole packages (option 0xff) or one type of each package. */
	private int delete(BackupStorage storage, String[] names, int option) throws Exception {
		// Names are handled in turn, so a cancel stops before the next name and the names already
		// handled stay deleted.
		for (String name : names) {
			checkCancel();
			storage.setRootPath(name);
			if (option == 0xff) {
				storage.clearAll();
				BackupNameRegistry.getInstance().removeName(name);
				continue;
			}
			// Only an option equal to a single bit deletes a type; a combination other than 0xff,
			// such as 0x30, deletes nothing and still returns 100.
			for (int i = 0; i < BITS.length; i++) {
				if (option == BITS[i]) {
					storage.clearType(TYPES[i]);
					// Keeps the package's recorded sizes in step with what is left.
					zeroBytes(storage, BYTES_TAGS[i]);
				}
			}
		}
		return 100;
	}

	/** Sets a type's size in the package's backupinfo.xml to 0 after the type was deleted. */
	private static void zeroBytes(BackupStorage storage, String tag) throws IOException {
		File info = new File(storage.getPath(DataType.IT_PACKAGE));
		if (info.exists()) {
			String xml;
			try (java.util.Scanner scanner = new java.util.Scanner(info, "UTF-8")) {
				// The \A delimiter makes next() return the whole file as one token; an empty file
				// makes it throw, which handle reports as -2.
				xml = scanner.useDelimiter("\\A").next();
			}
			try (FileWriter writer = new FileWriter(info)) {
				// \d* matches a plain number only, so <PhotoBytes>2048</PhotoBytes> becomes
				// <PhotoBytes>0</PhotoBytes>.
				writer.write(xml.replaceAll("<" + tag + ">\\d*</" + tag + ">", "<" + tag + ">0</" + tag + ">"));
			}
			storage.uploadWithListener(null, DataType.IT_PACKAGE, null);
		}
	}
}
