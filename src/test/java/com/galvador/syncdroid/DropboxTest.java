/*
 * Drives the backup, restore, package management and unlink screens with Dropbox as the
 * destination, whose content lands in a dropbox folder under the app's files directory. Before
 * each test every content authority the app reads is served by TableProvider. Each test opens a
 * screen, works its views, then compares the text Screens.runService returns with the expected
 * message and checks the files under dropboxRoot. The cache of Dropbox downloads is wiped between
 * upload and restore, so the restore has to fetch again.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvador.panfone.R;

import com.galvador.syncdroid.path.DropboxPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Backups on Dropbox, through the stand-in's folder. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	/**
	 * Root that the tests check package paths against, such as Dropbox/cloud/Bookmark.
	 */
	private File dropboxRoot;

	@Before
	public void setUp() {
		Phone.prepare();
		// Registered before every test so each provider the backup reads and the restore writes
		// answers under its usual authority.
		for (String authority : new String[] { "browser", "call_log", "sms", "mms", "mms-sms", "com.android.contacts", "media" }) {
			Robolectric.setupContentProvider(TableProvider.class, authority);
		}
		dropboxRoot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox");
	}

	@Test
	public void restoreScreenListsADropboxPackageAndBringsBackItsMusic() throws Exception {
		File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[2048]);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, song.getPath());
		// The song is entered in the media table with its file path, which is how the Music type
		// finds files to back up.
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		ActivityOption screen = Screens.open(BackupOptionFragment.TAG);
		((EditText) screen.findViewById(R.id.edit_box_text)).setText("cloud");
		BackupOptionFragment backup = Screens.shown(screen);
		// Only row 5 stays checked, so the upload holds just that type, the one whose audio size
		// is asserted below.
		for (int row = 0; row < 8; row++) {
			((CheckBox) backup.getListAdapter().getView(row, null, backup.getListView()).findViewById(R.id.check_box_id))
					.setChecked(row == 5);
		}
		shadowOf(screen).clickMenuItem(1);
		Screens.comeBack();
		assertEquals(screen.getString(R.string.hint_complete_sync), Screens.runService());
		// Removing the cache and the song means the restore must download the file again; the
		// final length check shows it did.
		FileUtils.deleteRecursively(new File(new DropboxPaths.CacheDropboxPath().getRootPath()));
		song.delete();

		screen = Screens.open(FragmentItemsToRestore.TAG);
		FragmentItemsToRestore list = Screens.shown(screen);
		final ListAdapter packages = list.getListAdapter();
		// Row 1's refresh button reloads the list from Dropbox; the list is complete at 3 rows,
		// with the uploaded package in row 2.
		packages.getView(1, null, list.getListView()).findViewById(R.id.button_refresh).performClick();
		Screens.settle(() -> packages.getCount() == 3);
		list.getListView().performItemClick(null, 2, 2);
		final RestoreOptionFragment options = Screens.shown(screen);
		// The type list is filled asynchronously, so the arguments are read only once an adapter
		// exists.
		Screens.settle(() -> options.getListAdapter() != null);
		// the package's Music size counts the song, which went up from its own path
		assertTrue(options.getArguments().getLong("audioBytes") > 2048);
		screen.findViewById(R.id.optiontext).performClick();
		assertEquals(screen.getString(R.string.hint_restore_complete), Screens.runService());
		// The song is back at its original 2048 bytes.
		assertEquals(2048, song.length());
	}

	@Test
	public void screensBackUpToDropboxAfterLinkingThenListSizeAndDeleteThePackage() throws Exception {
		ContentValues bookmark = new ContentValues();
		bookmark.put("bookmark", 1);
		bookmark.put("title", "Example");
		bookmark.put("url", "http://example.org/");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://browser/bookmarks"), bookmark);
		ActivityOption screen = Screens.open(BackupOptionFragment.TAG);
		((EditText) screen.findViewById(R.id.edit_box_text)).setText("cloud");
		shadowOf(screen).clickMenuItem(1);
		Screens.comeBack();
		assertEquals(screen.getString(R.string.hint_complete_sync), Screens.runService());
		// Each type gets its own folder with a backupinfo.xml inside the package folder.
		assertTrue(new File(dropboxRoot, "Dropbox/cloud/Bookmark/backupinfo.xml").exists());

		screen = Screens.open(FragmentPackagesToManage.LOG_TAG);
		final FragmentPackagesToManage manage = Screens.shown(screen);
		final ListAdapter packages = manage.getListAdapter();
		packages.getView(1, null, manage.getListView()).findViewById(R.id.button_refresh).performClick();
		Screens.settle(() -> packages.getCount() == 3);

		manage.getListView().performItemClick(null, 2, 2);
		FragmentDesignatedPackage designated = Screens.shown(screen);
		View bookmarks = designated.getListAdapter().getView(2, null, designated.getListView());
		// Row 2 is the Bookmark type; a size other than formatSize(0) shows the size was read back
		// from Dropbox.
		assertFalse(FileUtils.formatSize(0).equals(((TextView) bookmarks.findViewById(R.id.extraText)).getText().toString()));
		bookmarks.findViewById(R.id.button_delete).performClick();
		// Deleting a single type reports the literal "complete!" rather than a string resource.
		assertEquals("complete!", Screens.runService());
		assertFalse(new File(dropboxRoot, "Dropbox/cloud/Bookmark").exists());
		screen.onBackPressed();
		Screens.shown(screen);

		((CheckBox) packages.getView(2, null, manage.getListView()).findViewById(R.id.check_box_id)).setChecked(true);
		// With row 2's package checked, row 1's delete button removes the checked packages, so the
		// whole cloud folder goes.
		packages.getView(1, null, manage.getListView()).findViewById(R.id.button_delete).performClick();
		assertEquals(screen.getString(R.string.hint_delete_complete), Screens.runService());
		assertFalse(new File(dropboxRoot, "Dropbox/cloud").exists());
	}

	@Test
	public void unlinkShowsTheAccountAndWipesTheCache() throws Exception {
		// Authenticating directly gives the unlink menu a linked account, and the cache folder is
		// created so its removal can be seen.
		DropboxHelper helper = new DropboxHelper();
		helper.startAuthentication(null);
		helper.finishAuthentication();
		File cache = new File(new DropboxPaths.CacheDropboxPath().getRootPath(), "cloud");
		cache.mkdirs();

		ActivityOption screen = Screens.open(FragmentItemsToRestore.TAG);
		shadowOf(screen).clickMenuItem(FragmentItemsToRestore.MENU_DROPBOX);
		Screens.settle(() -> ShadowDialog.getLatestDialog() != null);
		// the dialog is built again after a rotation
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		Screens.rotate();
		// A rotation rebuilds the dialog, so the test waits for an instance other than the first
		// before reading its message.
		Screens.settle(() -> ShadowDialog.getLatestDialog() != first);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final TextView message = (TextView) dialog.findViewById(com.galvador.panfone.R.id.progressbar_message);
		Screens.settle(() -> message.getText().toString().contains(dropboxRoot.getPath()));
		assertTrue(message.getText().toString().contains(dropboxRoot.getPath()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the positive button posted; a new DropboxHelper then shows that the
		// link was not kept.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new DropboxHelper().isAuthenticated());
		assertFalse(cache.exists());
	}
}
