/*
 * Exercises local backups under Syncdroid/backup on external storage: creating a package,
 * restoring picked types and single items, syncing to and from a repo folder, deleting packages or
 * one type, switching the storage volume and cancelling a running job. Every test starts with one
 * bookmark in a TableProvider-backed browser table, and the helpers add bookmarks, count them and
 * run a whole backup by name. Conversations answers the thread lookups that message backup and
 * restore make, and SlowBookmarks blocks the worker thread on latches so cancelWhileRunning can
 * cancel a job midway. Restores run only after the app is made the default SMS package.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvador.panfone.R;
import com.galvador.syncdroid.path.SdcardPathManager;
import com.galvador.syncdroid.path.SyncdroidPathManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

	/**
	 * One URI shared by insert, query and delete, so the counts seen are all from the same table.
	 */
	private static final Uri BOOKMARKS = Uri.parse("content://browser/bookmarks");
	private ContentResolver resolver;

	private void addBookmark(String title, String url) {
		ContentValues bookmark = new ContentValues();
		// A value of 1 marks the row as a bookmark rather than a history entry in the browser's
		// bookmarks table.
		bookmark.put("bookmark", 1);
		bookmark.put("title", title);
		bookmark.put("url", url);
		resolver.insert(BOOKMARKS, bookmark);
	}

	/** Backs up the phone's default types under name, as the new backup screen does. */
	private void backup(String name) throws Exception {
		ActivityOption screen = Screens.open(BackupOptionFragment.TAG);
		((EditText) screen.findViewById(R.id.edit_box_text)).setText(name);
		// The runService result is ignored here; callers check files or later screens instead.
		screen.findViewById(R.id.optiontext).performClick();
		Screens.runService();
	}

	@Before
	public void setUp() {
		Phone.prepare();
		for (String authority : new String[] { "browser", "call_log", "sms", "mms", "mms-sms", "com.android.contacts", "media" }) {
			Robolectric.setupContentProvider(TableProvider.class, authority);
		}
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Each backup thus always has Bookmark content to write and to check on disk.
		addBookmark("Example", "http://example.org/");
	}

	private int bookmarks() {
		// Counts every row; try-with-resources closes the cursor even if getCount throws.
		try (Cursor cursor = resolver.query(BOOKMARKS, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	private File backupRoot() {
		return new File(Environment.getExternalStorageDirectory(), "Syncdroid/backup");
	}

	@Test
	public void newBackupWritesAPackageAndRefusesItsNameTwice() throws Exception {
		ActivityOption screen = Screens.open(BackupOptionFragment.TAG);
		((EditText) screen.findViewById(R.id.edit_box_text)).setText("daily");
		screen.findViewById(R.id.optiontext).performClick();
		assertEquals(screen.getString(R.string.hint_complete_sync), Screens.runService());

		assertTrue(new File(backupRoot(), "daily/backupinfo.xml").exists());
		assertTrue(new File(backupRoot(), "daily/Bookmark/backupinfo.xml").exists());
		// The registry records the name, which is what makes the second attempt below fail.
		assertTrue(BackupNameRegistry.getInstance().hasName("daily"));

		screen.findViewById(R.id.optiontext).performClick();
		// Pressing again with the same name gives the same-name message instead of writing a
		// second package.
		assertEquals(screen.getString(R.string.hint_exist_same_name_package), Screens.runService());
	}

	@Test
	public void restoreListsTheBackupAndPutsBackThePickedItems() throws Exception {
		// Two bookmarks are backed up, then all are deleted, so the final count of 1 shows that
		// only the one picked item came back.
		addBookmark("Other", "http://other.example/");
		backup("daily");
		resolver.delete(BOOKMARKS, null, null);
		// Restores need the app as default SMS package; without it the repo test below gets only a
		// toast.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());

		ActivityOption screen = Screens.open(FragmentItemsToRestore.TAG);
		FragmentItemsToRestore list = Screens.shown(screen);
		// One package gives 3 rows, the package being row 1; two packages give 4 in the manage
		// test.
		assertEquals(3, list.getListAdapter().getCount());
		list.getListView().performItemClick(null, 1, 1);
		final RestoreOptionFragment options = Screens.shown(screen);
		Screens.settle(() -> options.getListAdapter() != null);
		// 9 type rows, with Bookmark in row 2 as bookmarksChecked assumes.
		assertEquals(9, options.getListAdapter().getCount());

		options.getListView().performItemClick(null, 2, 2);
		FragmentBookmarkItems items = Screens.shown(screen);
		assertEquals(2, items.getListAdapter().getCount());
		// After menu item 2 on the items screen, going back leaves the Bookmark type unchecked, so
		// that item clears the picks.
		shadowOf(screen).clickMenuItem(2);
		screen.onBackPressed();
		Screens.shown(screen);
		assertFalse(bookmarksChecked(options));

		options.getListView().performItemClick(null, 2, 2);
		items = Screens.shown(screen);
		((CheckBox) items.getListAdapter().getView(0, null, items.getListView()).findViewById(R.id.check_box_id)).setChecked(true);
		screen.onBackPressed();
		Screens.shown(screen);
		assertTrue(bookmarksChecked(options));

		screen.findViewById(R.id.optiontext).performClick();
		assertEquals(screen.getString(R.string.hint_restore_complete), Screens.runService());
		assertEquals(1, bookmarks());
	}

	/** The mms-sms provider: a conversation's messages are the SMS rows of its thread, a recipient's thread is found by address. */
	public static class Conversations extends TableProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPathSegments().size() == 2 && "conversations".equals(uri.getPathSegments().get(0))) {
				return getContext().getContentResolver().query(Uri.parse("content://sms/"), projection, "thread_id = ?",
						new String[] { uri.getLastPathSegment() }, order);
			}
			// A URI ending in threadID looks up the conversation _id whose recipient_ids match the
			// canonical address given in the recipient parameter.
			if ("threadID".equals(uri.getLastPathSegment())) {
				return super.query(Uri.parse("content://mms-sms/conversations"), new String[] { "_id" },
						"recipient_ids IN (SELECT _id FROM canonical_addresses WHERE address = ?)",
						new String[] { uri.getQueryParameter("recipient") }, null);
			}
			return super.query(uri, projection, selection, args, order);
		}
	}

	@Test
	public void restoreOfMessagesPutsBackOnlyThePickedOnes() throws Exception {
		// Replaces the plain TableProvider that setUp registered for mms-sms.
		Robolectric.setupContentProvider(Conversations.class, "mms-sms");
		Screens.runService("prepare");
		Uri messages = Uri.parse("content://sms/");
		Phone.addSms(resolver);
		// Phone.addSms adds one message; this second one in thread 1 with body "bye" gives the
		// thread two messages to choose between.
		ContentValues second = new ContentValues();
		second.put("thread_id", 1);
		second.put("address", "5550100");
		second.put("date", 2000L);
		second.put("read", 1);
		second.put("type", 1);
		second.put("body", "bye");
		resolver.insert(messages, second);
		backup("daily");
		resolver.delete(messages, null, null);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());

		ActivityOption screen = Screens.open(FragmentItemsToRestore.TAG);
		((FragmentItemsToRestore) Screens.shown(screen)).getListView().performItemClick(null, 1, 1);
		final RestoreOptionFragment options = Screens.shown(screen);
		Screens.settle(() -> options.getListAdapter() != null);
		options.getListView().performItemClick(null, 1, 1);
		FragmentSmsItems items = Screens.shown(screen);
		assertEquals(2, items.getListAdapter().getCount());
		// Row 1 is unchecked and its body kept, so the check below can show the single restored
		// message is the other one.
		View dropped = items.getListAdapter().getView(1, null, items.getListView());
		String droppedBody = ((TextView) dropped.findViewById(R.id.msgText)).getText().toString();
		((CheckBox) dropped.findViewById(R.id.check_box_id)).setChecked(false);
		screen.onBackPressed();
		Screens.shown(screen);

		screen.findViewById(R.id.optiontext).performClick();
		assertEquals(screen.getString(R.string.hint_restore_complete), Screens.runService());
		try (Cursor cursor = resolver.query(messages, null, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertFalse(droppedBody.equals(cursor.getString(cursor.getColumnIndex("body"))));
		}
	}

	private static boolean bookmarksChecked(RestoreOptionFragment options) {
		// getView with no convertView builds the row afresh from the adapter's current state, so
		// the checkbox reflects the picks made since.
		View row = options.getListAdapter().getView(2, null, options.getListView());
		return ((CheckBox) row.findViewById(R.id.check_box_id)).isChecked();
	}

	@Test
	public void repoSyncCopiesTheWholeBackupOutAndBackOnlyForTheDefaultSmsApp() throws Exception {
		Screens.runService("prepare");
		ActivityOption screen = Screens.open(FragmentSync.TAG);
		TextView syncTime = (TextView) screen.findViewById(R.id.textView_sync_time1);
		// Before the first sync the time label ends with the never-synced text; afterwards it no
		// longer does.
		assertTrue(syncTime.getText().toString().endsWith(screen.getString(R.string.string_never_sync)));
		screen.findViewById(R.id.btn_sync_to_repo).performClick();
		assertEquals(screen.getString(R.string.hint_complete_sync), Screens.runService());
		assertFalse(syncTime.getText().toString().endsWith(screen.getString(R.string.string_never_sync)));
		// The repo copy is a full package with its own backupinfo.xml under the Syncdroid root.
		assertTrue(new File(new SyncdroidPathManager().getRootPath(), "repo/backupinfo.xml").exists());

		resolver.delete(BOOKMARKS, null, null);
		screen.findViewById(R.id.btn_sync_from_repo).performClick();
		// Not being the default SMS app only shows a toast and starts no service.
		assertEquals(screen.getString(R.string.settingsmsdefault), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
		screen.findViewById(R.id.btn_sync_from_repo).performClick();
		assertEquals(screen.getString(R.string.hint_complete_sync), Screens.runService());
		assertEquals(1, bookmarks());
		// After the restore an activity is started that names com.android.mms as the package to
		// take the default SMS role back.
		Intent giveBack = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.mms", giveBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
	}

	@Test
	public void manageDeletesPickedPackagesAndOnePackagesType() throws Exception {
		backup("one");
		backup("two");
		ActivityOption screen = Screens.open(FragmentPackagesToManage.LOG_TAG);
		FragmentPackagesToManage manage = Screens.shown(screen);
		ListAdapter packages = manage.getListAdapter();
		// Two packages give 4 rows; after row 1 is checked, row 0's delete button removes the
		// checked packages.
		assertEquals(4, packages.getCount());
		View row = packages.getView(1, null, manage.getListView());
		String deleted = ((TextView) row.findViewById(R.id.backup_name)).getText().toString();
		((CheckBox) row.findViewById(R.id.check_box_id)).setChecked(true);
		packages.getView(0, null, manage.getListView()).findViewById(R.id.button_delete).performClick();
		assertEquals(screen.getString(R.string.hint_delete_complete), Screens.runService());
		assertFalse(new File(backupRoot(), deleted).exists());
		assertEquals(3, packages.getCount());

		// Whichever package was not deleted is the one in row 1 now.
		String kept = deleted.equals("one") ? "two" : "one";
		manage.getListView().performItemClick(null, 1, 1);
		FragmentDesignatedPackage designated = Screens.shown(screen);
		ListAdapter types = designated.getListAdapter();
		assertEquals(9, types.getCount());
		// Each poll clicks row 2 again until the bookmark items screen shows; a click no listener
		// handles also ends the wait.
		Screens.settle(() -> Screens.shown(screen) instanceof FragmentBookmarkItems
				|| !designated.getListView().performItemClick(null, 2, 2));
		assertEquals(1, ((FragmentBookmarkItems) Screens.shown(screen)).getListAdapter().getCount());
		screen.onBackPressed();
		Screens.shown(screen);

		// The delete button on the Bookmark row removes only that type's folder; the package's own
		// backupinfo.xml stays.
		types.getView(2, null, designated.getListView()).findViewById(R.id.button_delete).performClick();
		assertEquals("complete!", Screens.runService());
		assertFalse(new File(backupRoot(), kept + "/Bookmark").exists());
		assertTrue(new File(backupRoot(), kept + "/backupinfo.xml").exists());
	}

	@Test
	public void switchSdcardListsTheChosenVolumesBackupsAndKeepsItAtStart() throws Exception {
		backup("daily");
		File card = Phone.insertCard();

		ActivityOption screen = Screens.open(FragmentPackagesToManage.LOG_TAG);
		FragmentPackagesToManage manage = Screens.shown(screen);
		// One package on the phone volume gives 3 rows; after switching to the card, 2 rows show
		// it holds none.
		assertEquals(3, manage.getListAdapter().getCount());
		shadowOf(screen).clickMenuItem(FragmentPackagesToManage.SWITCH_SDCARD_ID);
		Screens.shown(screen);
		SwitchSdcardDlgFragment switcher = (SwitchSdcardDlgFragment) screen.getSupportFragmentManager().findFragmentByTag("SwitchSdcardDlgFragment");
		// The dialog's item index is the card path's position in switcher.paths.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(java.util.Arrays.asList(switcher.paths).indexOf(card.getPath()));
		((AlertDialog) switcher.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.shown(screen);
		assertEquals(card.getPath(), SdcardPathManager.getInstance().getSdcardPath());
		assertEquals(2, manage.getListAdapter().getCount());

		// Clearing the list makes the next started service below the one the splash starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		backup("oncard");

		// the app starts again: the splash scans the phone's volume, then the service applies the chosen one
		SdcardPathManager.getInstance().setSdcardPath(Environment.getExternalStorageDirectory().getPath());
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Waits until the main looper has a task scheduled ahead, then runs the service the splash
		// started.
		Screens.settle(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		Screens.run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(card.getPath(), SdcardPathManager.getInstance().getSdcardPath());
		screen = Screens.open(FragmentPackagesToManage.LOG_TAG);
		manage = Screens.shown(screen);
		assertEquals(3, manage.getListAdapter().getCount());
		View row = manage.getListAdapter().getView(1, null, manage.getListView());
		// The listed package is the one made while the card was chosen.
		assertEquals("oncard", ((TextView) row.findViewById(R.id.backup_name)).getText().toString());
	}

	/** Bookmarks whose export or import waits on the worker thread until the test lets it go on. */
	public static class SlowBookmarks extends TableProvider {
		/**
		 * entered opens when the worker reaches the provider; release keeps it waiting until the
		 * test lets go.
		 */
		static CountDownLatch entered;
		static CountDownLatch release;

		private static void hold() {
			// Only threads other than the main looper's wait, and only while release is set, so
			// the test's own inserts and any call after release is cleared run straight through.
			if (release != null && Looper.myLooper() != Looper.getMainLooper()) {
				entered.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					// Provider methods cannot throw checked exceptions, so the interrupt is
					// wrapped.
					throw new IllegalStateException(e);
				}
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			hold();
			return super.query(uri, projection, selection, args, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			hold();
			return super.insert(uri, values);
		}
	}

	/** Starts what the screen asked the service for, cancels it from the progress dialog while it runs, returns the toast. */
	private String cancelWhileRunning(ActivityOption screen, String dialogTag) throws Exception {
		// Fresh latches per call, since each one counts down only once.
		SlowBookmarks.entered = new CountDownLatch(1);
		SlowBookmarks.release = new CountDownLatch(1);
		// The service gets the intent the screen started as start id 1; the test then waits up to
		// 10 seconds for the worker to block in the provider.
		ServiceController<LocalBackupService> service = Robolectric.buildService(LocalBackupService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(SlowBookmarks.entered.await(10, TimeUnit.SECONDS));
		SpProgressDialog progress = (SpProgressDialog) screen.getSupportFragmentManager().findFragmentByTag(dialogTag);
		// Back on the progress dialog raises a confirmation whose positive button confirms the
		// cancel.
		progress.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.shown(screen);
		// The intent the cancel sent goes to the same service instance as start id 2 while the
		// worker is still blocked.
		service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
		SlowBookmarks.release.countDown();
		// Cleared after the release so later provider calls, such as the next backup, do not
		// block.
		SlowBookmarks.release = null;
		// Toasts are reset so the wait below sees only the toast from this job.
		ShadowToast.reset();
		Screens.settle(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void backOnTheProgressDialogCancelsTheRunningBackupAndRestore() throws Exception {
		Robolectric.setupContentProvider(SlowBookmarks.class, "browser");
		addBookmark("Example", "http://example.org/");
		ActivityOption screen = Screens.open(BackupOptionFragment.TAG);
		((EditText) screen.findViewById(R.id.edit_box_text)).setText("cancelled");
		screen.findViewById(R.id.optiontext).performClick();
		assertEquals(screen.getString(R.string.hint_user_cancel), cancelWhileRunning(screen, "backup progress dialog"));
		// A cancelled backup leaves its name unregistered, so the name can be used again.
		assertFalse(BackupNameRegistry.getInstance().hasName("cancelled"));

		backup("kept");
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
		screen = Screens.open(FragmentItemsToRestore.TAG);
		FragmentItemsToRestore list = Screens.shown(screen);
		list.getListView().performItemClick(null, 1, 1);
		final RestoreOptionFragment options = Screens.shown(screen);
		Screens.settle(() -> options.getListAdapter() != null);
		screen.findViewById(R.id.optiontext).performClick();
		assertEquals(screen.getString(R.string.hint_user_cancel), cancelWhileRunning(screen, "restore progress dialog"));

		// the main screen's exit: the service stops itself
		LocalBackupService service = Robolectric.buildService(LocalBackupService.class,
				new Intent().putExtra("action", "com.galvador.syncdroid.appExit")).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
