package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;

import SyncDroid.SDProtocol.SDMContact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CallLog;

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
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		xml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backupinfo.xml");
	}

	@Test
	public void contactTextWithMarkupSurvivesExportAndImport() {
		SDMContact contact = SDMContact.newBuilder()
				.setStructuredName(SDMContact.SDMStructuredName.newBuilder().setNameDisplay("Tom & Jerry <TJ>").setNameGiven("Tom & Jerry <TJ>"))
				.addPhone(SDMContact.SDMPhone.newBuilder().setPhoneNumber("5550100").setPhoneType(SDMContact.SDMPhone.PhoneType.TYPE_HOME))
				.setNote("a < b && c > d").build();
		new ContactSyncHandler(resolver, null).addContact(contact);

		new ContactSyncHandler(resolver, null).exportXml(xml.getPath());
		ContactSelector selector = new ContactSelector(resolver);
		assertEquals(1, selector.loadFromFile(xml.getPath()));
		SDMContact read = selector.getItem(0).contact;
		assertEquals("Tom & Jerry <TJ>", read.getStructuredName().getNameGiven());
		assertEquals("a < b && c > d", read.getNote());
		assertEquals("5550100", read.getPhone(0).getPhoneNumber());
	}

	@Test
	public void callDurationsKeepTheirSeconds() {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, "5550100");
		values.put(CallLog.Calls.DATE, 1000L);
		values.put(CallLog.Calls.DURATION, 65L);
		values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		resolver.insert(CallLog.Calls.CONTENT_URI, values);

		CallLogSource calls = new CallLogSource(resolver);
		calls.loadFromCallLog();
		calls.exportToXml(xml.getPath());
		CallLogSource read = new CallLogSource(resolver);
		assertEquals(1, read.loadFromFile(xml.getPath()));
		assertEquals(65L, read.getCall(0).record.duration);
		assertEquals(CallLog.Calls.OUTGOING_TYPE, read.getCall(0).record.type);
	}
}
