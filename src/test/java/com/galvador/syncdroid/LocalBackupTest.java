package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.galvador.panfone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

	private static final Uri BOOKMARKS = Uri.parse("content://browser/bookmarks");
	private ContentResolver resolver;

	private void addBookmark(String title, String url) {
		ContentValues bookmark = new ContentValues();
		bookmark.put("bookmark", 1);
		bookmark.put("title", title);
		bookmark.put("url", url);
		resolver.insert(BOOKMARKS, bookmark);
	}

	/** Backs up the phone's default types under name, as the new backup screen does. */
	private void backup(String name) throws Exception {
		ActivityOption screen = Screens.open(BackupOptionFragment.TAG);
		((EditText) screen.findViewById(R.id.edit_box_text)).setText(name);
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
		addBookmark("Example", "http://example.org/");
	}

	private int bookmarks() {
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
		assertTrue(BackupNameRegistry.getInstance().hasName("daily"));

		screen.findViewById(R.id.optiontext).performClick();
		assertEquals(screen.getString(R.string.hint_exist_same_name_package), Screens.runService());
	}

	@Test
	public void restoreListsTheBackupAndPutsBackThePickedItems() throws Exception {
		addBookmark("Other", "http://other.example/");
		backup("daily");
		resolver.delete(BOOKMARKS, null, null);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());

		ActivityOption screen = Screens.open(FragmentItemsToRestore.TAG);
		FragmentItemsToRestore list = Screens.shown(screen);
		assertEquals(3, list.getListAdapter().getCount());
		list.getListView().performItemClick(null, 1, 1);
		final RestoreOptionFragment options = Screens.shown(screen);
		Screens.settle(() -> options.getListAdapter() != null);
		assertEquals(9, options.getListAdapter().getCount());

		options.getListView().performItemClick(null, 2, 2);
		FragmentBookmarkItems items = Screens.shown(screen);
		assertEquals(2, items.getListAdapter().getCount());
		items.setSelected(1, false);
		screen.onBackPressed();
		Screens.shown(screen);

		screen.findViewById(R.id.optiontext).performClick();
		assertEquals(screen.getString(R.string.hint_restore_complete), Screens.runService());
		assertEquals(1, bookmarks());
	}
}
