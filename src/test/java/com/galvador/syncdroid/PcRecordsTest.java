/*
 * Drives the phone's record handlers for bookmarks, call log, calendar, contacts and messages
 * through PcPeer, checking both reply headers and provider contents. Each test seeds rows through
 * the resolver, sends requests and reads one reply per request. The tests rely on a common
 * pattern. GET_COUNT answers in param2. Each GET returns one record and, once none are left, a
 * frame with ALL_SUCCESS. ADD answers param1 0 with the new item's unique id in the body, or 1
 * when the same item is already stored. DELETE_ALL may send SUCCESS progress frames before its
 * final reply.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SyncDroid.SDProtocol.SDMBookmark;
import SyncDroid.SDProtocol.SDMCalendar;
import SyncDroid.SDProtocol.SDMCallLog;
import SyncDroid.SDProtocol.SDMChat;
import SyncDroid.SDProtocol.SDMContact;
import SyncDroid.SDProtocol.SDMMessage;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import android.telephony.SmsManager;

@RunWith(RobolectricTestRunner.class)
public class PcRecordsTest extends PcSyncTestBase {

	/**
	 * Rows with bookmark 0 stand for visited pages; the tests expect the phone to count, send and
	 * delete only rows with bookmark 1.
	 */
	private static final Uri BOOKMARKS = Uri.parse("content://browser/bookmarks");

	private void addBookmarkRow(int bookmark, String title, String url) {
		ContentValues values = new ContentValues();
		values.put("bookmark", bookmark);
		values.put("title", title);
		values.put("url", url);
		resolver.insert(BOOKMARKS, values);
	}

	/**
	 * Counts rows straight from the provider, bypassing the phone, to check what a request
	 * changed; a null selection counts every row.
	 */
	private int count(Uri uri, String selection) {
		try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void bookmarksAreCountedSentAddedAndDeleted() throws Exception {
		// Two bookmarks and one visited page, so the expected count is 2, not 3.
		addBookmarkRow(1, "Example", "http://example.org/");
		addBookmarkRow(1, "Other", "http://other.example/");
		addBookmarkRow(0, "visited", "http://visited.example/");

		pc.send(MsgType.SD_TYPE_BOOKMARK, OptType.SDM_GET_COUNT, 0, 0, 0, null);
		assertEquals(2, pc.read().header.getNParam2());

		// Every GET asks for the next record: the first two return the bookmarks in insertion
		// order, and the third finds none left and answers ALL_SUCCESS.
		pc.send(MsgType.SD_TYPE_BOOKMARK, OptType.SDM_GET, 0, 0, 0, null);
		PcPeer.Frame first = pc.read();
		assertEquals("http://example.org/", SDMBookmark.parseFrom(first.body).getUrl());
		pc.send(MsgType.SD_TYPE_BOOKMARK, OptType.SDM_GET, 0, 0, 0, null);
		assertEquals("Other", SDMBookmark.parseFrom(pc.read().body).getTitle());
		pc.send(MsgType.SD_TYPE_BOOKMARK, OptType.SDM_GET, 0, 0, 0, null);
		assertEquals(ErrType.ALL_SUCCESS, pc.read().header.getNError());

		SDMBookmark added = SDMBookmark.newBuilder().setBookmark(1).setTitle("New").setUrl("http://new.example/").build();
		pc.send(MsgType.SD_TYPE_BOOKMARK, OptType.SDM_ADD, 0, 0, 0, added);
		PcPeer.Frame reply = pc.read();
		assertEquals(0, reply.header.getNParam1());
		// The unique id from the first ADD is kept so the row can be deleted later.
		String id = SDMItemUniqueInfo.parseFrom(reply.body).getUniqueInfo();
		// The second identical ADD is reported as a duplicate (param1 1), and the count stays 3
		// (two seeded plus one added), so it was not inserted again.
		pc.send(MsgType.SD_TYPE_BOOKMARK, OptType.SDM_ADD, 0, 0, 0, added);
		assertEquals(1, pc.read().header.getNParam1());
		assertEquals(3, count(BOOKMARKS, "bookmark = 1"));

		// Deleting by the returned id removes only the added row: 3 drops to 2.
		pc.send(MsgType.SD_TYPE_BOOKMARK, OptType.SDM_DELETE, 0, 0, 0, SDMItemUniqueInfo.newBuilder().setUniqueInfo(id).build());
		pc.read();
		assertEquals(2, count(BOOKMARKS, "bookmark = 1"));

		pc.send(MsgType.SD_TYPE_BOOKMARK, OptType.SDM_DELETE_ALL, 0, 0, 0, null);
		// Frames other than ALL_SUCCESS are progress replies for deleted batches and are skipped.
		while (pc.read().header.getNError() != ErrType.ALL_SUCCESS) {
			// progress of each deleted batch
		}
		assertEquals(0, count(BOOKMARKS, "bookmark = 1"));
		// The visited page survives DELETE_ALL; it is the one row left in the table.
		assertEquals(1, count(BOOKMARKS, null));
	}

	@Test
	public void pcCancelStopsAStreamAndIsAnswered() throws Exception {
		addBookmarkRow(1, "One", "http://one.example/");
		addBookmarkRow(1, "Two", "http://two.example/");

		pc.send(MsgType.SD_TYPE_BOOKMARK, OptType.SDM_GET, 0, 0, 0, null);
		pc.read();
		// The CANCEL error sent with a GET asks the phone to stop the running stream; its answer
		// carries CANCEL back.
		pc.send(MsgType.SD_TYPE_BOOKMARK, OptType.SDM_GET, ErrType.CANCEL, 0, 0, 0, null);
		assertEquals(ErrType.CANCEL, pc.read().header.getNError());
		// The phone clears `cancelRequested` on its own thread, so the flag is polled rather than
		// checked once.
		assertTrue(Phone.await(() -> !StorageUtil.cancelRequested));
	}

	private void addCallRow(String number, long date, long duration, int type) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.IS_READ, 1);
		values.put(CallLog.Calls.CACHED_NAME, "Ann");
		resolver.insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** Reads the DELETE_ALL progress frames up to the final reply. */
	private PcPeer.Frame readDeleteAllReply() throws Exception {
		PcPeer.Frame frame = pc.read();
		while (frame.header.getNError() == ErrType.SUCCESS) {
			frame = pc.read();
		}
		return frame;
	}

	@Test
	public void callLogIsCountedSentAddedAndDeleted() throws Exception {
		// Durations 65 and 0, dates 1000 and 2000; the first GET is expected to return the 5550100
		// call with its 65 seconds and incoming type.
		addCallRow("5550100", 1000L, 65, CallLog.Calls.INCOMING_TYPE);
		addCallRow("5550101", 2000L, 0, CallLog.Calls.MISSED_TYPE);

		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_GET_COUNT, 0, 0, 0, null);
		assertEquals(2, pc.read().header.getNParam2());

		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_GET, 0, 0, 0, null);
		SDMCallLog call = SDMCallLog.parseFrom(pc.read().body);
		assertEquals("5550100", call.getCallNum());
		assertEquals(65, call.getCallDurationSec());
		assertEquals(SDMCallLog.CallType.INCOMING_TYPE, call.getCallType());
		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_GET, 0, 0, 0, null);
		assertEquals(SDMCallLog.CallType.MISSED_TYPE, SDMCallLog.parseFrom(pc.read().body).getCallType());
		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_GET, 0, 0, 0, null);
		assertEquals(ErrType.ALL_SUCCESS, pc.read().header.getNError());

		SDMCallLog added = SDMCallLog.newBuilder().setCallNum("5550199").setCallDateMSec(3000L).setCallDurationSec(12)
				.setCallType(SDMCallLog.CallType.OUTGOING_TYPE).build();
		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_ADD, 0, 0, 0, added);
		PcPeer.Frame reply = pc.read();
		assertEquals(0, reply.header.getNParam1());
		String id = SDMItemUniqueInfo.parseFrom(reply.body).getUniqueInfo();
		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_ADD, 0, 0, 0, added);
		assertEquals(1, pc.read().header.getNParam1());
		// Two seeded calls plus one added, with the duplicate not inserted, gives 3.
		assertEquals(3, count(CallLog.Calls.CONTENT_URI, null));

		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_DELETE, 0, 0, 1, SDMItemUniqueInfo.newBuilder().setUniqueInfo(id).build());
		pc.read();
		// Checking by number proves the deleted row is the added one, not one of the seeded calls.
		assertEquals(0, count(CallLog.Calls.CONTENT_URI, "number = '5550199'"));

		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_DELETE_ALL, 0, 0, 0, null);
		assertEquals(ErrType.ALL_SUCCESS, readDeleteAllReply().header.getNError());
		// Unlike bookmarks, DELETE_ALL here leaves no call rows at all.
		assertEquals(0, count(CallLog.Calls.CONTENT_URI, null));
	}

	@Test
	public void filteredCallLogGetSendsOnlyTheAskedCall() throws Exception {
		addCallRow("5550100", 1000L, 65, CallLog.Calls.INCOMING_TYPE);
		addCallRow("5550101", 2000L, 0, CallLog.Calls.MISSED_TYPE);
		addCallRow("5550102", 3000L, 5, CallLog.Calls.OUTGOING_TYPE);
		SDMCallLog asked = SDMCallLog.newBuilder().setCallNum("5550101").setCallDateMSec(2000L)
				.setCallType(SDMCallLog.CallType.MISSED_TYPE).build();
		// Sending one call's number, date and type narrows the following GETs to the matching
		// record; here that is the second seeded row.
		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_SET_REQUIRED_DATA_INFO, 0, 0, 0, asked);
		assertEquals(ErrType.SUCCESS, pc.read().header.getNError());

		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_GET, 0, 0, 0, null);
		// Only 5550101 is sent and the next GET ends the stream, although three calls are stored.
		assertEquals("5550101", SDMCallLog.parseFrom(pc.read().body).getCallNum());
		pc.send(MsgType.SD_TYPE_CALLLOG, OptType.SDM_GET, 0, 0, 0, null);
		assertEquals(ErrType.ALL_SUCCESS, pc.read().header.getNError());
	}

	@Test
	public void calendarEventsAreCountedSentAddedAndDeleted() throws Exception {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, 1);
		values.put(CalendarContract.Events.TITLE, "Dentist");
		values.put(CalendarContract.Events.DESCRIPTION, "check-up");
		values.put(CalendarContract.Events.EVENT_LOCATION, "Main St");
		// DTSTART 5000 and DTEND 8600; the sent event must keep the end time 8600.
		values.put(CalendarContract.Events.DTSTART, 5000L);
		values.put(CalendarContract.Events.DTEND, 8600L);
		values.put(CalendarContract.Events.ALL_DAY, 0);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		values.put(CalendarContract.Events.DELETED, 0);
		resolver.insert(CalendarContract.Events.CONTENT_URI, values);

		pc.send(MsgType.SD_TYPE_CALENDAR, OptType.SDM_GET_COUNT, 0, 0, 0, null);
		assertEquals(1, pc.read().header.getNParam2());

		pc.send(MsgType.SD_TYPE_CALENDAR, OptType.SDM_GET, 0, 0, 0, null);
		SDMCalendar event = SDMCalendar.parseFrom(pc.read().body);
		assertEquals("Dentist", event.getTitle());
		assertEquals(8600L, event.getDtEnd());
		pc.send(MsgType.SD_TYPE_CALENDAR, OptType.SDM_GET, 0, 0, 0, null);
		assertEquals(ErrType.ALL_SUCCESS, pc.read().header.getNError());

		// The copy changes title and start so it differs from the stored event; sending it twice
		// tests duplicate detection on a new item.
		SDMCalendar added = event.toBuilder().setTitle("Gym").setDtStart(9000L).build();
		pc.send(MsgType.SD_TYPE_CALENDAR, OptType.SDM_ADD, 0, 0, 0, added);
		PcPeer.Frame reply = pc.read();
		assertEquals(0, reply.header.getNParam1());
		pc.send(MsgType.SD_TYPE_CALENDAR, OptType.SDM_ADD, 0, 0, 0, added);
		assertEquals(1, pc.read().header.getNParam1());
		assertEquals(2, count(CalendarContract.Events.CONTENT_URI, null));

		// The first delete of the added event succeeds; repeating it gives UNKNOWN_ERROR because
		// that row is gone.
		pc.send(MsgType.SD_TYPE_CALENDAR, OptType.SDM_DELETE, 0, 0, 0, SDMItemUniqueInfo.parseFrom(reply.body));
		assertEquals(ErrType.SUCCESS, pc.read().header.getNError());
		pc.send(MsgType.SD_TYPE_CALENDAR, OptType.SDM_DELETE, 0, 0, 0, SDMItemUniqueInfo.parseFrom(reply.body));
		assertEquals(ErrType.UNKNOWN_ERROR, pc.read().header.getNError());

		pc.send(MsgType.SD_TYPE_CALENDAR, OptType.SDM_DELETE_ALL, 0, 0, 0, null);
		// For these calendar rows a single read already gets ALL_SUCCESS, so no progress frames
		// are expected.
		assertEquals(ErrType.ALL_SUCCESS, pc.read().header.getNError());
		assertEquals(0, count(CalendarContract.Events.CONTENT_URI, null));
	}

	@Test
	public void contactsAreAddedWithoutFalseDuplicateSentAndDeleted() throws Exception {
		SDMContact ann = SDMContact.newBuilder()
				.setStructuredName(SDMContact.SDMStructuredName.newBuilder().setNameDisplay("Ann Lee").setNameGiven("Ann").setNameFamily("Lee"))
				.addPhone(SDMContact.SDMPhone.newBuilder().setPhoneNumber("5550100").setPhoneType(SDMContact.SDMPhone.PhoneType.TYPE_MOBILE))
				.build();
		// The contact is built only from the PC's record: a structured name and one mobile number.
		pc.send(MsgType.SD_TYPE_CONTACT, OptType.SDM_ADD, 0, 0, 0, ann);
		PcPeer.Frame added = pc.read();
		assertEquals(ErrType.SUCCESS, added.header.getNError());
		assertEquals(0, added.header.getNParam1());
		String id = SDMItemUniqueInfo.parseFrom(added.body).getUniqueInfo();

		pc.send(MsgType.SD_TYPE_CONTACT, OptType.SDM_ADD, 0, 0, 0, ann);
		// The same name and number are recognised as a duplicate (param1 1).
		assertEquals(1, pc.read().header.getNParam1());

		pc.send(MsgType.SD_TYPE_CONTACT, OptType.SDM_GET, 0, 0, 0, null);
		SDMContact sent = SDMContact.parseFrom(pc.read().body);
		assertEquals("Ann", sent.getStructuredName().getNameGiven());
		assertEquals("5550100", sent.getPhone(0).getPhoneNumber());
		pc.send(MsgType.SD_TYPE_CONTACT, OptType.SDM_GET, 0, 0, 0, null);
		assertEquals(ErrType.ALL_SUCCESS, pc.read().header.getNError());

		// An empty Contacts row does not change the count, which stays 1 for Ann alone.
		resolver.insert(ContactsContract.Contacts.CONTENT_URI, new ContentValues());
		pc.send(MsgType.SD_TYPE_CONTACT, OptType.SDM_GET_COUNT, 0, 0, 0, null);
		assertEquals(1, pc.read().header.getNParam2());

		pc.send(MsgType.SD_TYPE_CONTACT, OptType.SDM_DELETE, 0, 0, 1, SDMItemUniqueInfo.newBuilder().setUniqueInfo(id).build());
		assertEquals(ErrType.SUCCESS, pc.read().header.getNError());
		// Deleting Ann's id leaves no raw contact rows.
		assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI, null));
	}

	private static final Uri SMS = Uri.parse("content://sms/");

	/** Reads a GET answer up to ALL_SUCCESS, acknowledging what asks for it; returns the messages. */
	@Test
	public void restoredTextOnlyMmsKeepsItsRecipient() throws Exception {
		// The seeded SMS gives conversation 1 the address 5550100. The MMS restored into chat 1
		// carries no address of its own, so the one recipient found in its addr table has to come
		// from the conversation.
		Phone.addSms(resolver);
		SDMMessage mms = SDMMessage.newBuilder().setIsMms(1).setChatId(1).setBody("see you").setDateMSec(3000L)
				.setMmsMsgBox(1).setMmsReaded(1).build();
		pc.send(MsgType.SD_TYPE_SMS, OptType.SDM_ADD, 0, 2, 0, mms);
		pc.read();
		// The restored MMS is expected to be stored as message 1, with its text in one part row.
		assertEquals(1, count(Uri.parse("content://mms/1/part"), "text = 'see you'"));
		try (Cursor addresses = resolver.query(Uri.parse("content://mms/1/addr"), null, null, null, null)) {
			assertEquals(1, addresses.getCount());
			addresses.moveToFirst();
			assertEquals("5550100", addresses.getString(addresses.getColumnIndex("address")));
		}
	}

	/**
	 * Reads a GET answer up to ALL_SUCCESS and returns how many message frames came. A frame
	 * counts when param2 is 2 and its body is not empty, and each one must be the seeded "hello".
	 * Other frames are skipped. A frame with param3 20 is answered with another GET, which the
	 * phone waits for before it goes on.
	 */
	private int readMessages() throws Exception {
		int messages = 0;
		for (PcPeer.Frame frame = pc.read(); frame.header.getNError() != ErrType.ALL_SUCCESS; frame = pc.read()) {
			if (frame.header.getNParam2() == 2 && frame.body.length > 0) {
				assertEquals("hello", SDMMessage.parseFrom(frame.body).getBody());
				messages++;
			}
			if (frame.header.getNParam3() == 20) {
				pc.send(MsgType.SD_TYPE_SMS, OptType.SDM_GET, 0, 0, 0, null);
			}
		}
		return messages;
	}

	@Test
	public void messagesAreCountedSentAddedAndDeleted() throws Exception {
		pc.send(MsgType.SD_TYPE_SMS, OptType.SDM_GET, 0, 0, 0, null);
		// With nothing stored the stream ends with no message frames.
		assertEquals(0, readMessages());

		Phone.addSms(resolver);

		pc.send(MsgType.SD_TYPE_SMS, OptType.SDM_GET_COUNT, 0, 0, 0, null);
		PcPeer.Frame counts = pc.read();
		// One SMS in one conversation gives 1 in both param2 and param3.
		assertEquals(1, counts.header.getNParam2());
		assertEquals(1, counts.header.getNParam3());

		pc.send(MsgType.SD_TYPE_SMS, OptType.SDM_GET, 0, 0, 0, null);
		assertEquals(1, readMessages());

		SDMMessage restored = SDMMessage.newBuilder().setIsMms(0).setChatId(1).setAddress("5550199").setBody("restored")
				.setDateMSec(2000L).setType(1).setMmsReaded(1).build();
		pc.send(MsgType.SD_TYPE_SMS, OptType.SDM_ADD, 0, 2, 0, restored);
		PcPeer.Frame added = pc.read();
		assertEquals(ErrType.SUCCESS, added.header.getNError());
		// The restored SMS is written as a second row beside the seeded one.
		assertEquals(2, count(SMS, null));

		pc.send(MsgType.SD_TYPE_SMS, OptType.SDM_SEND_SMS, 0, 0, 0, SDMMessage.newBuilder().setAddress("5550123").setBody("hi").build());
		assertEquals(ErrType.ALL_SUCCESS, pc.read().header.getNError());
		// Phone.prepare made subscription 1 the default for SMS, so the send is recorded on that
		// subscription's manager.
		ShadowSmsManager.TextMultipartParams texts = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
		assertEquals("5550123", texts.getDestinationAddress());

		// Id "1" is the seeded SMS, the first row in the table; the restored one remains.
		pc.send(MsgType.SD_TYPE_SMS, OptType.SDM_DELETE, 0, 0, 1, SDMItemUniqueInfo.newBuilder().setUniqueInfo("1").build());
		pc.read();
		assertEquals(1, count(SMS, null));

		pc.send(MsgType.SD_TYPE_SMS, OptType.SDM_DELETE_ALL, 0, 0, 0, null);
		// DELETE_ALL empties the whole SMS table.
		assertEquals(ErrType.ALL_SUCCESS, readDeleteAllReply().header.getNError());
		assertEquals(0, count(SMS, null));
	}
}
