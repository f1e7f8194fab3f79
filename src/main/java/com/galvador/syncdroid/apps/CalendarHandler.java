/*
 * Serves the PC's calendar requests over the session held by SyncBase. getCalendars streams every
 * non-deleted event as one SDMCalendar message at a time. handleRequest applies add, delete and
 * delete-all requests to the Events provider and answers each with a header. The shared
 * StorageUtil.cancelRequested flag links the two: a CANCEL reply during streaming sets it and
 * stops the loop, and a CANCEL request header clears it again.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol.SDMCalendar;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.TcpServer.TcpSession;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Calendar events for the PC: streams them as SDMCalendar, counts, adds, deletes one or all.
 */
public class CalendarHandler extends SyncBase {

	public CalendarHandler(ContentResolver resolver, TcpSession session) {
		super(resolver, session);
	}

	public int countCalendars() {
		// The header is not used when only counting, so null is passed.
		return getCalendars(null, true);
	}

	/**
	 * With countOnly, returns the number of events. Otherwise sends each event as an SDM_GET
	 * reply, waits for the peer's header after each, and returns 0. Returns -1 when the events
	 * can't be read.
	 */
	public int getCalendars(SDMHeader header, boolean countOnly) {
		Cursor cursor;
		try {
			// DELETED = 0 leaves out events marked for deletion. The query can throw, for example
			// without calendar permission, and that and a null cursor both give -1.
			cursor = resolver.query(Events.CONTENT_URI, null, Events.DELETED + " = 0", null, null);
		} catch (Exception e) {
			StorageUtil.logException(e, "query calendar events exception");
			return -1;
		}
		if (cursor == null) {
			return -1;
		}
		try {
			if (countOnly) {
				// The finally block closes the cursor on this early return as well.
				return cursor.getCount();
			}
			// Ends at the last row, when a flag set by an earlier message is seen, or when a send
			// or receive fails; every way out returns 0.
			while (cursor.moveToNext() && !StorageUtil.cancelRequested) {
				SDMCalendar event = SDMCalendar.newBuilder()
						.setId(cursor.getLong(cursor.getColumnIndex(Events._ID)))
						.setCalendarId(cursor.getLong(cursor.getColumnIndex(Events.CALENDAR_ID)))
						.setTitle(text(cursor, Events.TITLE))
						.setDescription(text(cursor, Events.DESCRIPTION))
						.setLocation(text(cursor, Events.EVENT_LOCATION))
						.setDtStart(cursor.getLong(cursor.getColumnIndex(Events.DTSTART)))
						.setDtEnd(cursor.getLong(cursor.getColumnIndex(Events.DTEND)))
						.setAllDay(cursor.getInt(cursor.getColumnIndex(Events.ALL_DAY)) == 1)
						.setTimeZone(text(cursor, Events.EVENT_TIMEZONE)).build();
				// The header carries the body's serialized size.
				SDMHeader.Builder hp = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, SDMHeader.MsgType.SD_TYPE_CALENDAR,
						SDMHeader.OptType.SDM_GET, SDMHeader.ErrType.SUCCESS, 0, event.getSerializedSize());
				if (session.send(hp.build(), event.toByteArray()) < 0) {
					break;
				}
				// One reply header per event keeps both sides in lockstep: the next event is sent
				// only after the reply arrives.
				SDMHeader reply = session.receiveHeader();
				if (reply == null) {
					break;
				}
				// Setting the flag ends the loop at its next check, after this event.
				if (reply.getNError() == SDMHeader.ErrType.CANCEL) {
					StorageUtil.cancelRequested = true;
				}
			}
		} finally {
			cursor.close();
		}
		return 0;
	}

	private static String text(Cursor cursor, String column) {
		// Null columns become "" because protobuf setters reject null.
		String value = cursor.getString(cursor.getColumnIndex(column));
		return value == null ? "" : value;
	}

	/**
	 * ALL_SUCCESS and CANCEL headers are echoed. DELETE takes an SDMItemUniqueInfo event id,
	 * DELETE_ALL removes every event, ADD inserts an SDMCalendar unless an event with the same
	 * title and start exists (nParam1 1 only checks) and replies with p1 = 1 for a duplicate and
	 * the new id. Returns -1 when the body can't be parsed.
	 */
	public int handleRequest(SDMHeader header, byte[] body) {
		SDMHeader.OptType opt = header.getNOptType();
		SDMHeader.ErrType err = SDMHeader.ErrType.SUCCESS;
		SDMItemUniqueInfo info = null;
		long duplicate = 0;
		// ALL_SUCCESS and CANCEL are echoed with no body; CANCEL also clears cancelRequested so
		// that the next stream is not stopped at once.
		if (header.getNError() == SDMHeader.ErrType.ALL_SUCCESS || header.getNError() == SDMHeader.ErrType.CANCEL) {
			if (header.getNError() == SDMHeader.ErrType.CANCEL) {
				StorageUtil.cancelRequested = false;
			}
			err = header.getNError();
		} else if (opt == SDMHeader.OptType.SDM_DELETE_ALL) {
			// No selection, so every event of every calendar is deleted.
			resolver.delete(Events.CONTENT_URI, null, null);
			err = SDMHeader.ErrType.ALL_SUCCESS;
		} else {
			try {
				if (opt == SDMHeader.OptType.SDM_DELETE) {
					String id = SDMItemUniqueInfo.parseFrom(body).getUniqueInfo();
					// The id is bound as a selection argument; no matching row gives
					// UNKNOWN_ERROR, and the reply is still sent.
					if (resolver.delete(Events.CONTENT_URI, Events._ID + " = ?", new String[] { id }) < 1) {
						err = SDMHeader.ErrType.UNKNOWN_ERROR;
					}
				} else if (opt == SDMHeader.OptType.SDM_ADD) {
					SDMCalendar event = SDMCalendar.parseFrom(body);
					// An event whose title and start match an existing one gives duplicate 1 and
					// no insert. With nParam1 1, only the duplicate check runs.
					duplicate = exists(event) ? 1 : 0;
					if (duplicate == 0 && header.getNParam1() != 1) {
						Uri uri = resolver.insert(Events.CONTENT_URI, toValues(event));
						if (uri == null) {
							err = SDMHeader.ErrType.UNKNOWN_ERROR;
						} else {
							// The new row id, parsed from the end of the returned URI, goes back
							// as unique info, the same form SDM_DELETE takes.
							info = SDMItemUniqueInfo.newBuilder().setUniqueInfo(String.valueOf(ContentUris.parseId(uri))).build();
						}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				StorageUtil.logException(e, "calendar request");
				// A bad body sends no reply; the caller gets -1.
				return -1;
			}
		}
		// duplicate is passed after the body size, so the PC sees 1 for a duplicate.
		SDMHeader.Builder hp = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, header.getNType(), opt, err, 0,
				info == null ? 0 : info.getSerializedSize(), duplicate, 0, 0);
		session.send(hp.build(), info == null ? null : info.toByteArray());
		return 0;
	}

	private boolean exists(SDMCalendar event) {
		// Matches the exact title and start, with the start compared as its decimal millisecond
		// string.
		Cursor cursor = resolver.query(Events.CONTENT_URI, null, Events.TITLE + " = ? AND " + Events.DTSTART + " = ?",
				new String[] { event.getTitle(), String.valueOf(event.getDtStart()) }, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * No id is put, so the provider assigns one; the event goes into the calendar named by
	 * calendarId.
	 */
	private static ContentValues toValues(SDMCalendar event) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, event.getCalendarId());
		values.put(Events.TITLE, event.getTitle());
		values.put(Events.DESCRIPTION, event.getDescription());
		values.put(Events.EVENT_LOCATION, event.getLocation());
		values.put(Events.DTSTART, event.getDtStart());
		values.put(Events.DTEND, event.getDtEnd());
		values.put(Events.ALL_DAY, event.getAllDay() ? 1 : 0);
		values.put(Events.EVENT_TIMEZONE, event.getTimeZone());
		return values;
	}
}
