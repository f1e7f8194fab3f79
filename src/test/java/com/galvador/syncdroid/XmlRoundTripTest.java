/*
 * Checks that contacts, bookmarks and calls written to XML by the app's exporters are read back
 * unchanged by its importers. setUp installs a new TableProvider under the contacts, call log and
 * browser authorities and points every test at one backupinfo.xml in the cache folder. Each test
 * seeds rows through the resolver or a sync handler, exports to that file, loads it with a fresh
 * reader and compares fields.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;

import SyncDroid.SDProtocol.SDMContact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.galvador.syncdroid.apps.BookmarkSource;
import com.galvador.syncdroid.apps.BookmarkSync;
import com.galvador.syncdroid.apps.CallLogSource;
import com.galvador.syncdroid.apps.ContactSelector;
import com.galvador.syncdroid.apps.ContactSyncHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.TimeZone;

/** What the exporters write is what the importers read back. */
@RunWith(RobolectricTestRunner.class)
public class XmlRoundTripTest {

	private ContentResolver resolver;
	private File xml;

	@Before
	public void setUp() {
		Phone.prepare();
		Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(TableProvider.class, "call_log");
		Robolectric.setupContentProvider(TableProvider.class, "browser");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		xml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backupinfo.xml");
	}

	@Test
	public void contactTextBirthdayAndGroupsSurviveExportAndImport() {
		// Both group rows exist before the contact that names them is added.
		for (String title : new String[] { "Family", "Work" }) {
			ContentValues group = new ContentValues();
			group.put(ContactsContract.Groups.TITLE, title);
			group.put(ContactsContract.Groups.DELETED, 0);
			group.put(ContactsContract.Groups.DIRTY, 1);
			resolver.insert(ContactsContract.Groups.CONTENT_URI, group);
		}
		// Midnight UTC on 17 May 1990, which is 20:00 on 16 May in New York, so any conversion
		// through the local date would move the birthday back a day.
		long birthday = java.time.LocalDate.of(1990, 5, 17).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
		// Name and note hold &, < and >, which XML must escape, so the asserts below show that
		// escaping is undone on reading.
		SDMContact contact = SDMContact.newBuilder()
				.setStructuredName(SDMContact.SDMStructuredName.newBuilder().setNameDisplay("Tom & Jerry <TJ>").setNameGiven("Tom & Jerry <TJ>"))
				.addPhone(SDMContact.SDMPhone.newBuilder().setPhoneNumber("5550100").setPhoneType(SDMContact.SDMPhone.PhoneType.TYPE_HOME))
				.addEvent(SDMContact.SDMEVENT.newBuilder().setN64StartDateMSec(birthday).setEventType(SDMContact.SDMEVENT.EVENTTYPE.TYPE_BIRTHDAY))
				.addGroup(SDMContact.SDMGroup.newBuilder().setGroupName("Family"))
				.addGroup(SDMContact.SDMGroup.newBuilder().setGroupName("Work"))
				.setNote("a < b && c > d").build();
		// a phone west of GMT
		TimeZone zone = TimeZone.getDefault();
		// Only addContact runs in New York time; finally restores the zone even when it throws, so
		// later steps and tests keep the original.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			new ContactSyncHandler(resolver, null).addContact(contact);
		} finally {
			TimeZone.setDefault(zone);
		}

		new ContactSyncHandler(resolver, null).exportXml(xml.getPath());
		ContactSelector selector = new ContactSelector(resolver);
		// A fresh selector reads the file and must find exactly one contact.
		assertEquals(1, selector.loadFromFile(xml.getPath()));
		SDMContact read = selector.getItem(0).contact;
		assertEquals("Tom & Jerry <TJ>", read.getStructuredName().getNameGiven());
		assertEquals("a < b && c > d", read.getNote());
		assertEquals("5550100", read.getPhone(0).getPhoneNumber());
		assertEquals(birthday, read.getEvent(0).getN64StartDateMSec());
		// Both groups come back, in the order the contact listed them.
		assertEquals(2, read.getGroupCount());
		assertEquals("Family", read.getGroup(0).getGroupName());
		assertEquals("Work", read.getGroup(1).getGroupName());
	}

	@Test
	public void bookmarkFolderIsReadBack() {
		ContentValues bookmark = new ContentValues();
		bookmark.put("bookmark", 1);
		bookmark.put("title", "Example");
		bookmark.put("url", "http://example.org/");
		// The provider makes folder an INTEGER column on this first insert.
		bookmark.put("folder", 3);
		resolver.insert(Uri.parse("content://browser/bookmarks"), bookmark);

		new BookmarkSync(resolver, null).exportToXml(xml.getPath());
		BookmarkSource read = new BookmarkSource(resolver);
		assertEquals(1, read.loadFromFile(xml.getPath()));
		assertEquals(3, read.getBookmark(0).bookmark.folderId);
	}

	@Test
	public void callDurationsKeepTheirSeconds() {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, "5550100");
		values.put(CallLog.Calls.DATE, 1000L);
		// 65 seconds is over a minute, so a duration kept only in whole minutes would not come
		// back as 65.
		values.put(CallLog.Calls.DURATION, 65L);
		values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		resolver.insert(CallLog.Calls.CONTENT_URI, values);

		CallLogSource calls = new CallLogSource(resolver);
		// The calls are loaded from the provider into this source before export; a second source
		// then reads the file.
		calls.loadFromCallLog();
		calls.exportToXml(xml.getPath());
		CallLogSource read = new CallLogSource(resolver);
		assertEquals(1, read.loadFromFile(xml.getPath()));
		assertEquals(65L, read.getCall(0).record.duration);
		assertEquals(CallLog.Calls.OUTGOING_TYPE, read.getCall(0).record.type);
	}
}
