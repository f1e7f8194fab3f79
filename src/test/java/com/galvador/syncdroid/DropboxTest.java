package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Looper;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvador.panfone.R;

import com.galvador.syncdroid.backup.BackupStorage;
import com.galvador.syncdroid.backup.DropboxBackupStorage;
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
import java.util.ArrayList;
import java.util.List;

/** Backups on Dropbox, through the stand-in's folder. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	private File dropboxRoot;

	@Before
	public void setUp() {
		Phone.prepare();
		for (String authority : new String[] { "browser", "call_log", "sms", "mms", "mms-sms", "com.android.contacts", "media" }) {
			Robolectric.setupContentProvider(TableProvider.class, authority);
		}
		dropboxRoot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox");
	}

	private int service(String action, int option, String name) throws Exception {
		final int[] result = { 0 };
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalBackupService.class);
		intent.putExtra("action", "com.galvador.syncdroid." + action);
		intent.putExtra("backupName", name);
		intent.putExtra("backupNameToDelete", new String[] { name });
		intent.putExtra("backupOption", option);
		intent.putExtra("StorageStrategy", 2);
		intent.putExtra("EXTRA_MESSENGER", new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 100 || msg.arg1 < 0) {
					result[0] = msg.arg1;
				}
			}
		}));
		Robolectric.buildService(LocalBackupService.class, intent).create().startCommand(0, 1);
		Screens.settle(() -> result[0] != 0);
		return result[0];
	}

	@Test
	public void packageGoesUpIsListedComesBackAndIsDeleted() throws Exception {
		DropboxHelper helper = new DropboxHelper();
		assertFalse(helper.isAuthenticated());
		helper.startAuthentication(null);
		new DropboxHelper().finishAuthentication();
		assertTrue(new DropboxHelper().isAuthenticated());

		File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[2048]);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, song.getPath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

		assertEquals(100, service("newBackup", 0x20 | 2, "cloud"));
		assertTrue(new File(dropboxRoot, "Dropbox/cloud/backupinfo.xml").exists());
		assertTrue(new File(dropboxRoot, "Dropbox/cloud/Audio/" + song.getPath() + ".bkp").exists());

		File cache = new File(new DropboxPaths.CacheDropboxPath().getRootPath());
		FileUtils.deleteRecursively(cache);
		final List<String> listed = new ArrayList<String>();
		new DropboxHelper().downloadBackupInfos(new CancelFlag(false), new DropboxHelper.DropboxDownloadListener() {
			@Override
			public void onBackupInfoDownloaded(String localInfoPath) {
				listed.add(localInfoPath);
			}
		});
		assertEquals(1, listed.size());
		assertTrue(new File(cache, "cloud/Audio/backupinfo.xml").exists());

		song.delete();
		assertEquals(100, service("doRestore", 0x20, "cloud"));
		assertTrue(song.exists());

		DropboxBackupStorage storage = new DropboxBackupStorage();
		assertTrue(storage.getCapacity() > 0);
		storage.setRootPath("cloud");
		storage.deleteBackup(song.getPath(), BackupStorage.DataType.IT_AUDIO);
		assertFalse(new File(dropboxRoot, "Dropbox/cloud/Audio/" + song.getPath() + ".bkp").exists());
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
		assertTrue(new File(dropboxRoot, "Dropbox/cloud/Bookmark/backupinfo.xml").exists());

		screen = Screens.open(FragmentPackagesToManage.LOG_TAG);
		final FragmentPackagesToManage manage = Screens.shown(screen);
		final ListAdapter packages = manage.getListAdapter();
		packages.getView(1, null, manage.getListView()).findViewById(R.id.button_refresh).performClick();
		Screens.settle(() -> packages.getCount() == 3);

		manage.getListView().performItemClick(null, 2, 2);
		FragmentDesignatedPackage designated = Screens.shown(screen);
		View bookmarks = designated.getListAdapter().getView(2, null, designated.getListView());
		assertFalse(FileUtils.formatSize(0).equals(((TextView) bookmarks.findViewById(R.id.extraText)).getText().toString()));
		bookmarks.findViewById(R.id.button_delete).performClick();
		assertEquals("complete!", Screens.runService());
		assertFalse(new File(dropboxRoot, "Dropbox/cloud/Bookmark").exists());
		screen.onBackPressed();
		Screens.shown(screen);

		((CheckBox) packages.getView(2, null, manage.getListView()).findViewById(R.id.check_box_id)).setChecked(true);
		packages.getView(1, null, manage.getListView()).findViewById(R.id.button_delete).performClick();
		assertEquals(screen.getString(R.string.hint_delete_complete), Screens.runService());
		assertFalse(new File(dropboxRoot, "Dropbox/cloud").exists());
	}

	@Test
	public void unlinkShowsTheAccountAndWipesTheCache() throws Exception {
		DropboxHelper helper = new DropboxHelper();
		helper.startAuthentication(null);
		helper.finishAuthentication();
		File cache = new File(new DropboxPaths.CacheDropboxPath().getRootPath(), "cloud");
		cache.mkdirs();

		ActivityOption screen = Screens.open(FragmentItemsToRestore.TAG);
		new SwitchDropboxDlgFragment().show(screen.getSupportFragmentManager(), "switch");
		Screens.settle(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final TextView message = (TextView) dialog.findViewById(com.galvador.panfone.R.id.progressbar_message);
		Screens.settle(() -> message.getText().toString().contains(dropboxRoot.getPath()));
		assertTrue(message.getText().toString().contains(dropboxRoot.getPath()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new DropboxHelper().isAuthenticated());
		assertFalse(cache.exists());
	}
}
