/*
 * Answers a remote client's call-log requests over a TCP session by reading and writing the
 * Android call log provider. handleRequest branches on the header's error field, then on its
 * operation: add (with an exact-match duplicate check), delete by id, delete all in batches, or
 * storing pending entries in cachedLogs. getCallLogs streams rows as protobuf messages and waits
 * for a client header after each one. StorageUtil.cancelRequested is shared state: streaming and
 * bulk deletion stop when it is set, and a CANCEL request clears it. exportToXml writes the same
 * rows to an XML file and reports progress to an optional ProgressListener.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol.SDMCallLog;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.protobuf.InvalidProtocolBufferException;

import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class CallLogSync extends SyncBase {

    private static final String LOG_TAG = CallLogSync.class.getSimpleName();

    /**
     * Pending entries for matchesPendingLog. While this is empty when a get starts every row is
     * sent; otherwise only rows matching an entry's date and type are sent, and each entry is used
     * once.
     */
    ArrayList<SDMCallLog> cachedLogs = new ArrayList<SDMCallLog>();

    /**
     * Only exportToXml reads this listener, once after each row it writes.
     */
    protected ProgressListener listener = null;

    public CallLogSync(ContentResolver resolver, TcpSession session) {
        super(resolver, session);
    }

    /**
     * Deletes the row whose _ID equals the message id and returns how many rows the provider
     * removed; a result below 1 is only logged.
     */
    private int deleteCallLog(SDMCallLog calllog) {
        int ret = 0;
        int callid = calllog.getId();
        ret = resolver.delete(CallLog.Calls.CONTENT_URI,
                CallLog.Calls._ID + " = ?",
                new String[]{String.valueOf(callid)});

        if (ret < 1) {
            StorageUtil.appendLog("del call failed. id " + callid);
        }
        return ret;
    }

    /**
     * Returns null when the query throws, returns null or finds no row with this id.
     */
    public static SDMCallLog loadCallLog(ContentResolver resolver, long id) {
        return buildCallLog(resolver, id, null);
    }

    /**
     * When a cursor is passed in, it must already be on the row to read, and the id argument is
     * ignored. Without a cursor, the row is fetched by id and positioned first.
     */
    private static SDMCallLog buildCallLog(ContentResolver resolver, long id, Cursor cursor) {

        // a cursor queried here is closed here; a cursor passed in is left open
        boolean ownCursor = cursor == null;
        if (cursor == null) {
            Cursor cr = null;
            try {
                cr = resolver.query(CallLog.Calls.CONTENT_URI,
                        null, CallLog.Calls._ID + "=?",
                        new String[]{String.valueOf(id)},
                        null);
            } catch (Exception e) {
                e.printStackTrace();
                StorageUtil.appendLog(e.getMessage());
                return null;
            }
            if (cr == null || cr.getCount() == 0) {
                return null;
            }

            cr.moveToFirst();
            cursor = cr;
        }

        int callid = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
        long calldatems = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));

        long callDur = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
        int calltype = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        String callnum = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        String is_read = cursor.getString(cursor.getColumnIndex(CallLog.Calls.IS_READ));
        String callName = "";
        try {
            // When this column is missing or unreadable, the catch leaves callName as the empty
            // string, so no name is set on the message.
            callName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
        } catch (Exception e) {
            StorageUtil.appendLog("CACHED_NAME not exist ");
        }
        Log.e("CALLS", "name " + callName + "\tnum " + callnum + "\ttype " + calltype + "\tduration " + callDur);
        // A caller's cursor is left open so that sendCallLogs can keep moving it forward after
        // this row.
        if (ownCursor && (!cursor.isClosed())) {
            cursor.close();
        }
        if (callnum == null) callnum = "unknown";

        // The generated valueOf returns null for a type number with no CallType constant, so such
        // rows are reported as MISSED_TYPE.
        SDMCallLog.CallType calltypeEnum = SDMCallLog.CallType.valueOf(calltype);
        if (calltypeEnum == null) calltypeEnum = SDMCallLog.CallType.MISSED_TYPE;

        SDMCallLog.Builder calllogBuilder = SDMCallLog.newBuilder()
                .setId(callid)
                .setCallDateMSec(calldatems)
                .setCallDurationSec(callDur)
                .setCallType(calltypeEnum)
                .setCallNum(callnum);

        if (!TextUtils.isEmpty(callName)) {
            calllogBuilder.setCallName(callName);
        }
        if (is_read != null) {
            calllogBuilder.setIsRead(Integer.valueOf(is_read));
        }

        return calllogBuilder.build();
    }

    /**
     * Parses src as an SDMCallLog and deletes by its id. The reply is SUCCESS only when at least
     * one row was removed, and UNKNOWN_ERROR when parsing failed or nothing matched. The method
     * returns 0 in every case.
     */
    private int deleteCallLogs(SDMHeader header, byte[] src) {
        int res = 0;
        SDMCallLog calllog = null;
        try {
            calllog = SDMCallLog.parseFrom(src);
        } catch (InvalidProtocolBufferException e1) {
            e1.printStackTrace();
            res = -1;
        }

        if (res == 0) {
            res = deleteCallLog(calllog);
            if (res >= 1) {
                res = 0;
            } else {
                res = -1;
            }
            StorageUtil.appendLog("del calls res " + res);
        }

        SDMHeader.Builder hp = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, header.getNType(),
                header.getNOptType(), (res == 0) ? SDMHeader.ErrType.SUCCESS : SDMHeader.ErrType.UNKNOWN_ERROR,
                0, 0, 0, 0, 0);
        // raw stays null, so the reply is the header alone with no payload.
        byte[] raw = null;
        if (session != null) {
            if (session.send(hp.build(), raw) < 0) {
                Log.v(LOG_TAG, "send failed.");
            }
        }
        return 0;
    }

    /**
     * A row counts as present only when date, type number, number and duration all equal the
     * message's values. For example, a message with duration 60 does not match a stored row with
     * duration 61. A null cursor or a query failure is caught and treated as not found.
     */
    private boolean existsCallLog(SDMCallLog calllog) {

        Cursor aCursor = null;
        String selection;
        selection = CallLog.Calls.DATE + "=?"
                + " AND " + CallLog.Calls.TYPE + "=?"
                + " AND " + CallLog.Calls.NUMBER + "=?"
                + " AND " + CallLog.Calls.DURATION + "=?";
        String[] selectionArgs = new String[]{
                String.valueOf(calllog.getCallDateMSec()),
                String.valueOf(calllog.getCallType().getNumber()),
                calllog.getCallNum(),
                String.valueOf(calllog.getCallDurationSec())
        };
        try {
            aCursor = resolver.query(CallLog.Calls.CONTENT_URI,
                    null, // all columns
                    selection,
                    selectionArgs,
                    null);
            if (aCursor.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            StorageUtil.appendLog(e.getMessage());
        } finally {
            if (aCursor != null && !aCursor.isClosed()) {
                aCursor.close();
            }
        }
        return false;
    }

    /**
     * With exist set, getCallLogs returns the provider's row count without sending anything. The
     * result is -1 when the query returns null and 0 when it throws.
     */
    public int countCallLogs() {
        return getCallLogs(null, true);
    }

    /**
     * Returns 1 when an identical row exists and 0 otherwise, including after a failed insert.
     * With dupcheck set, nothing is inserted, so the call only checks for existence. Only fields
     * present in the message are written. On success, the new row id parsed from the returned URI
     * goes into infoBuilder.
     */
    protected int insertCallLog(SDMCallLog calllog, SDMItemUniqueInfo.Builder infoBuilder, boolean dupcheck) {
        int res = 0;// 1 when the call log already exists
        if (existsCallLog(calllog)) {
            res = 1;
        } else if (!dupcheck) {
            try {
                ContentValues cValues = new ContentValues();
                if (calllog.hasCallDateMSec()) {
                    cValues.put(CallLog.Calls.DATE, Long.valueOf(calllog.getCallDateMSec()));
                }
                if (calllog.hasCallDurationSec()) {
                    cValues.put(CallLog.Calls.DURATION, Long.valueOf(calllog.getCallDurationSec()));
                }
                if (calllog.hasCallType()) {
                    cValues.put(CallLog.Calls.TYPE, Integer.valueOf(calllog.getCallType().getNumber()));
                }
                if (calllog.hasCallNum() && calllog.getCallNum() != null) {
                    cValues.put(CallLog.Calls.NUMBER, calllog.getCallNum());
                }
                if (calllog.hasIsRead()) {
                    cValues.put(CallLog.Calls.IS_READ, Integer.valueOf(calllog.getIsRead()));
                }
                Uri result = resolver.insert(CallLog.Calls.CONTENT_URI, cValues);
                if (result != null) {
                    Log.v(LOG_TAG, "[AddCallLog]" + result.toString());
                    if (infoBuilder != null) {
                        infoBuilder.setUniqueInfo(String.valueOf(ContentUris.parseId(result)));
                    }
                } else {

                    StorageUtil.appendLog("insert calllog err. " + cValues.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                StorageUtil.appendLog(e.toString());
            }
        }
        return res;
    }

    /**
     * Sends each remaining row as a header carrying the payload size, followed by the serialized
     * SDMCallLog, then blocks for the client's header. The loop stops on cancel, on a failed send,
     * on the batch limit, or when a filtered get has used up its pending entries. Returns 0 in
     * every case.
     */
    protected int sendCallLogs(SDMHeader header, Cursor cursor, boolean exist) {
        byte[] raw;
        SDMHeader.Builder hp;
        boolean batchSend = false;
        // An nParam3 of 1 caps the number of rows sent in this call at StorageUtil.previewLimit.
        if (header != null && header.getNParam3() == 1) {
            batchSend = true;
        }
        int sentCnt = 0;
        // This is fixed before the loop, so when matchesPendingLog empties cachedLogs the loop
        // ends instead of switching to sending every row.
        boolean filtered = cachedLogs.size() > 0;
        while (cursor.moveToNext()) {
            // a failing row is logged and skipped
            try {
                if (StorageUtil.cancelRequested) break;
                // a filtered get ends once each pending entry was sent
                if (filtered && cachedLogs.isEmpty()) break;
                String cur_number;
                int callid = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
                long calldatems = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                int calltypei = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                cur_number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

                // Passing the cursor makes buildCallLog read the current row without closing the
                // cursor.
                SDMCallLog calllog = buildCallLog(resolver, callid, cursor);
                if (calllog == null) {
                    continue;
                }

                // This runs after buildCallLog, so a row that fails to build never uses up a
                // pending entry.
                if (!matchesPendingLog(cur_number, calldatems, calltypei)) {
                    continue;
                }

                hp = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, SDMHeader.MsgType.SD_TYPE_CALLLOG,
                        SDMHeader.OptType.SDM_GET, SDMHeader.ErrType.SUCCESS, 0, calllog.getSerializedSize());
                raw = calllog.toByteArray();

                if (session != null) {
                    if (session.send(hp.build(), raw) < 0) {
                        Log.v(LOG_TAG, "send calllog failed.");
                        break;
                    }
                    // If the client answers with CANCEL, the flag stops the loop at the next row,
                    // after the current message has already been sent.
                    SDMHeader header2 = session.receiveHeader();
                    if (header2.getNError() == SDMHeader.ErrType.CANCEL) {
                        StorageUtil.cancelRequested = true;
                    }
                }
                if (batchSend) {
                    // Only rows actually sent are counted. For example, with previewLimit 50 the
                    // loop stops right after the 50th send.
                    if (++sentCnt >= StorageUtil.previewLimit) break;
                }
            } catch (Exception e) {
                StorageUtil.logException(e, "getall CallLog exception");
            }
        }
        return 0;

    }

    /**
     * Queries every row with no selection or sort order. With exist set it returns the count;
     * otherwise it streams the rows through sendCallLogs and returns 0. The cursor is closed in
     * the finally block in both cases.
     */
    public int getCallLogs(SDMHeader header, boolean exist) {
        Cursor aCursor = null;
        try {
            aCursor = resolver.query(CallLog.Calls.CONTENT_URI,
                    null, // all columns
                    null, // search selection
                    null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            StorageUtil.appendLog(e.getMessage());
            StorageUtil.logException(e, "query calllog content_uri exception");
            return 0;
        }

        if (aCursor == null) {
            return -1;
        }

        try {
            if (exist) {
                return aCursor.getCount();
            }
            StorageUtil.appendLog("start getAllCallLogs");

            sendCallLogs(header, aCursor, exist);
            StorageUtil.appendLog("getAllCallLogs end");
        } catch (Exception e) {
            e.printStackTrace();
            StorageUtil.appendLog(e.getMessage());
            StorageUtil.logException(e, "query calllog content_uri exception");
		}finally{
            if(aCursor!=null && !aCursor.isClosed()){
                aCursor.close();
            }
        }

        return 0;
    }

    /**
     * The error field is checked before the operation, so a header with ALL_SUCCESS or CANCEL is
     * only echoed back. The CANCEL branch also clears the shared flag for the next request.
     */
    public int handleRequest(SDMHeader header, byte[] src) {
        int res = 0;

        SDMHeader.OptType opt = header.getNOptType();
        SDMHeader.Builder hp;
        if (header.getNError() == SDMHeader.ErrType.ALL_SUCCESS) {
            hp = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, header.getNType(),
                    header.getNOptType(), header.getNError());
            res = session.send(hp.build(), null);
        } else if (header.getNError() == SDMHeader.ErrType.CANCEL) {
            StorageUtil.cancelRequested = false;
            hp = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, header.getNType(),
                    header.getNOptType(), header.getNError());
            res = session.send(hp.build(), null);
        } else if (opt == SDMHeader.OptType.SDM_DELETE_ALL) {
            SDMHeader.ErrType err = SDMHeader.ErrType.ALL_SUCCESS;
            if (deleteAllCallLogs() < 0) {
                err = SDMHeader.ErrType.UNKNOWN_ERROR;
            }
            // A cancel overrides any error result, and the flag is cleared so the next operation
            // starts uncancelled.
            if (StorageUtil.cancelRequested) {
                err = SDMHeader.ErrType.CANCEL;
                StorageUtil.cancelRequested = false;
            }
            hp = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), err);
            res = session.send(hp.build(), null);
        } else {
            boolean succ = false;
            SDMCallLog calllog = null;
            SDMItemUniqueInfo replyInfo = null;
            // With nParam3 other than 1, src is an SDMCallLog that deleteCallLogs handles and
            // replies to itself. With nParam3 equal to 1, src is an SDMItemUniqueInfo whose string
            // is the row id, and control falls through to the common SUCCESS reply whatever the
            // delete did.
            if (opt == SDMHeader.OptType.SDM_DELETE) {
                if (header.getNParam3() != 1) {
                    return deleteCallLogs(header, src);
                }
                SDMItemUniqueInfo info = null;
                try {
                    info = SDMItemUniqueInfo.parseFrom(src);
                } catch (InvalidProtocolBufferException e1) {
                    e1.printStackTrace();
                }

                if (info != null) {
                    String SYSTEM_SOURCE_ID = "_id";
                    StringBuilder smsSelection =
                            new StringBuilder(SYSTEM_SOURCE_ID + " = ?");
                    resolver.delete(
                            CallLog.Calls.CONTENT_URI,
                            smsSelection.toString(),
                            new String[]{info.getUniqueInfo()}
                    );
                }

            } else {
                try {
                    calllog = SDMCallLog.parseFrom(src);
                } catch (InvalidProtocolBufferException e1) {
                    e1.printStackTrace();
                    StorageUtil.appendLog(e1.getMessage());
                    res = -1;
                }
                // A payload that cannot be parsed returns -1 without sending any reply.
                if (calllog == null) {
                    return -1;
                }
                if (opt == SDMHeader.OptType.SDM_ADD) {

                    try {
                        // An nParam1 of 1 asks only whether the entry exists; no row is inserted.
                        boolean dupcheck = header.getNParam1() == 1;
                        SDMItemUniqueInfo.Builder infoBuilder = SDMItemUniqueInfo.newBuilder();
                        res = insertCallLog(calllog, infoBuilder, dupcheck);
                        replyInfo = infoBuilder.hasUniqueInfo() ? infoBuilder.build() : null;
                        // succ is true only when the entry already existed, and it is sent as 1 in
                        // the reply parameter that follows payloadSize.
                        if (res == 1) {
                            succ = true;
                        }
                    } catch (Exception e) {
                        StorageUtil.logException(e, " CallLog SDM_ADD");
                    }
                } else if (opt == SDMHeader.OptType.SDM_SET_REQUIRED_DATA_INFO) {
                    // An nParam1 of 0 starts a new list and any other value appends. For example,
                    // three messages with nParam1 0, 1, 1 leave three pending entries for the next
                    // get.
                    if (header.getNParam1() == 0) {
                        cachedLogs.clear();
                    }
                    cachedLogs.add(calllog);
                }
            }

            long payloadSize = 0;
            byte[] payload = null;
            if (replyInfo != null) {
                payloadSize = replyInfo.getSerializedSize();
                payload = replyInfo.toByteArray();
            }

            // The payload is the new row id when one was inserted, else empty. The last parameter
            // is -1 when StorageUtil.receiverStopped is set.
            SDMHeader.Builder sendHead = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
                    header.getNType(), header.getNOptType(),
                    SDMHeader.ErrType.SUCCESS, 0,
                    payloadSize, succ ? 1 : 0, 0, StorageUtil.receiverStopped ? -1 : 0);
            session.send(sendHead.build(), payload);
            // The reply is sent without checking its result, and res is reset to 0 whatever
            // insertCallLog returned.
            res = 0;

        }
        return res;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Writes a CallHistoryRecords root with one callhistory element per row; rows with a null
     * number are skipped. Returns true once the document is ended and the writer closed, which
     * also happens when the listener stops the loop early. Returns false when the query returns
     * null or writing throws.
     */
    public boolean exportToXml(String fileName) {

        XmlSerializer serializer;
        boolean suc = false;

        Uri callUri = CallLog.Calls.CONTENT_URI;
        Cursor _cursor = resolver.query(callUri, // uri
                null, // projection
                null, // selection
                null, // selection args
                null);
        if (_cursor != null) {
            try {
                serializer = Xml.newSerializer();
                File file = new File(fileName);
                FileWriter writer = new FileWriter(file);
                serializer.setOutput(writer);

                serializer.setFeature(
                        "http://xmlpull.org/v1/doc/features.html#indent-output",
                        true);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "CallHistoryRecords");

                while (_cursor.moveToNext()) {

                    String num = _cursor.getString(_cursor
                            .getColumnIndex(CallLog.Calls.NUMBER));
                    if (num == null) continue;
                    String date = String.valueOf(_cursor.getLong(_cursor
                            .getColumnIndex(CallLog.Calls.DATE)));
                    String duration = String.valueOf(_cursor.getLong(_cursor
                            .getColumnIndex(CallLog.Calls.DURATION)));

                    int calltype = _cursor.getInt(_cursor
                            .getColumnIndex(CallLog.Calls.TYPE));

                    // Type numbers outside 1 to 3 are written as 3. For example, a stored type 5
                    // appears as 3.
                    if (calltype > 3 || calltype < 1) {
                        calltype = 3;
                    }
                    serializer.startTag("", "callhistory");

                    //record num
                    serializer.startTag("", "address");
                    serializer.text(num);
                    serializer.endTag("", "address");

                    serializer.startTag("", "date");
                    serializer.text(date);
                    serializer.endTag("", "date");

                    serializer.startTag("", "duration");
                    serializer.text(duration);
                    serializer.endTag("", "duration");

                    serializer.startTag("", "type");
                    serializer.text(String.valueOf(calltype));
                    serializer.endTag("", "type");

                    serializer.endTag("", "callhistory");
                    // The listener gets the zero-based position and the total row count. For
                    // example, with 10 rows the first call is shouldContinue(0, 10), and returning
                    // false ends the loop after that row's element.
                    if (listener != null && !listener.shouldContinue(_cursor.getPosition(), _cursor.getCount())) {
                        break;
                    }
                }
                serializer.endTag("", "CallHistoryRecords");
                serializer.endDocument();
                writer.close();
                suc = true;
            } catch (java.lang.IllegalArgumentException e) {
                suc = false;
                e.printStackTrace();
            } catch (java.lang.IllegalStateException e) {
                suc = false;
                e.printStackTrace();
            } catch (java.io.IOException e) {
                suc = false;
                e.printStackTrace();
            }
            if (!_cursor.isClosed()) {
                _cursor.close();
            }
        }
        return suc;
    }

    /**
     * With no pending entries, every row matches. Otherwise the first entry whose date and type
     * number equal the row's is removed and true is returned; the number argument is not compared.
     * For example, with one pending entry (date 1000, type 1), the first such row matches and
     * empties the list, and a second identical row gets false.
     */
    protected boolean matchesPendingLog(String number, long clogdate, int calltypei) {
        if (cachedLogs.size() > 0) {
            for (int i = 0; i < cachedLogs.size(); ++i) {
                SDMCallLog curlog = cachedLogs.get(i);
                if (curlog.getCallDateMSec() == clogdate && curlog.getCallType().getNumber() == calltypei) {
                    cachedLogs.remove(i);
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Deletes all rows in batches of up to 990 ids joined with OR, sending one SDM_DELETE_ALL
     * reply per batch. Setting StorageUtil.cancelRequested stops it between rows. Always returns 0; a
     * null cursor or any failure is only logged.
     */
    public int deleteAllCallLogs() {
        try {
            Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, //uri
                    null, //projection
                    null,//selection
                    null,//selectionArgs
                    null
            );
            // Rows other than the first are counted into batches, and a batch is flushed at the
            // 990th id or on the last row. For example, 2000 rows give batches of rows 2–991,
            // 992–1981 and 1982–2000, then row 1 is deleted alone, which sends three replies.
            int maxOnceDel = 990;
            int curOnceDel = 0;
            long firstId = -1;
            StringBuilder whereBuilder = new StringBuilder();
            // the first row is kept until the end and deleted on its own
            while (cursor.moveToNext() && !StorageUtil.cancelRequested) {
                // With a single row, nothing is batched and that row is removed only by the delete
                // after the loop.
                if (cursor.isFirst()) {
                    firstId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
                    continue;
                }
                curOnceDel++;
                if (cursor.isLast() || curOnceDel == maxOnceDel) {
                    // The closing id has no trailing OR, which completes the clause built from the
                    // earlier rows.
                    whereBuilder.append(CallLog.Calls._ID + "=" + cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID)));
                    int dres = resolver.delete(CallLog.Calls.CONTENT_URI, whereBuilder.toString(), null);
                    Log.v(LOG_TAG, "delete " + dres);
                    // The builder is emptied so that the next batch starts a new clause.
                    whereBuilder.delete(0, whereBuilder.length());

                    if (session != null) {// report each deleted batch
                        SDMItemUniqueInfo.Builder infoBuilder = SDMItemUniqueInfo.newBuilder();
                        // The payload is an empty unique-info string and does not carry the
                        // deleted count.
                        infoBuilder.setUniqueInfo("");
                        SDMItemUniqueInfo replyInfo = infoBuilder.build();

                        long payloadSize = replyInfo.getSerializedSize();
                        byte[] payload = replyInfo.toByteArray();

                        SDMHeader.Builder sendHead = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
                                SDMHeader.MsgType.SD_TYPE_CALLLOG, SDMHeader.OptType.SDM_DELETE_ALL,
                                SDMHeader.ErrType.SUCCESS, 0,
                                payloadSize, 0, 0);
                        session.send(sendHead.build(), payload);
                    }
                    curOnceDel = 0;
                } else
                    whereBuilder.append(CallLog.Calls._ID + "=" + cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID)) + " OR ");
            }
            // If the cancel flag ends the loop, ids gathered since the last flush are not deleted,
            // but the first row is still deleted below.
            if (!cursor.isClosed()) {
                cursor.close();
            }
            if (firstId != -1) {
                int dres = resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=" + firstId, null);
                Log.v(LOG_TAG, "delete " + dres);
            }

        } catch (Exception e) {
            e.printStackTrace();
            StorageUtil.appendLog(e.getMessage());
        }
        return 0;
    }

    /**
     * Returning false stops exportToXml after the current row, and the file is still finished and
     * closed.
     */
    public static interface ProgressListener {
        public boolean shouldContinue(int current, int total);
    }
}
