/*
 * Moves SMS and MMS between the Android telephony provider and a peer on a TcpSession, and between
 * the provider and an XML backup file. getMessages streams conversations, then SMS rows, then MMS
 * rows with their parts copied into .bkp files under the app's mms_tmp folder. It pauses after
 * each batch to read a peer header that may cancel, and StorageUtil.cancelRequested is the cancel
 * flag shared by every loop. handleRequest dispatches peer requests; an MMS restore arrives as an
 * ordered series of SDM_ADD steps (nParam2 4, then 5 and 6 for each part) that share
 * lastMessageId, lastPartUri and lastMessageDate. insertMessage writes one message, splitting MMS
 * text on U+FFFC and building a SMIL part when none is sent, and it uses messageDates to skip
 * messages already on the device. exportToXml, parseXmlEntries and importFromXml round-trip the
 * XML, and chatEntries holds the selectable list that decides which messages importFromXml
 * restores.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol.SDMChat;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;
import SyncDroid.SDProtocol.SDMMessage;
import SyncDroid.SDProtocol.SDMMessage.SDMAttachent;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract.Data;
import android.provider.Telephony;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Threads;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.TcpServer.TcpSession;
import com.galvador.syncdroid.sendSms.SmsSender;
import com.galvador.syncdroid.xml.XmlWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The resolver and session fields used throughout are not declared here; they come from the
 * FileSaver constructor called with the same arguments.
 */
public class MmsManager extends FileSaver {
	/**
	 * Plain holder for one message's display fields. loadSmsEntries fills every field from an SMS
	 * row, while parseXmlEntries sets only address and body.
	 */
	public static class MessageRecord {
		public String address;
		public String body;
		public long date;
		public int type;
		public int read;
		public int seen;
	}

	/**
	 * Pairs a record with a selection flag that starts true. importFromXml restores a parsed
	 * message only when the entry at the same position is still selected.
	 */
	public static class SelectableEntry {
		public MessageRecord record;
		public boolean selected = true;
	}

	/**
	 * Returning false from onProgress aborts importFromXml at once and ends exportToXml's chat
	 * loop after the current chat.
	 */
	public interface ProgressListener {
		public boolean onProgress(int index, int total);
	}

	private final static String TAG = MmsManager.class.getSimpleName();

	/**
	 * Used only for verbose log lines when a send on the session fails.
	 */
	private final String logTag = "SDMmsManager";

	/**
	 * Root tag that exportToXml opens and closes; importFromXml matches it but takes no action on
	 * it.
	 */
	private final String rootElement = "SmsRecords";
	private final String keyIsMms = "isMms";
	private final String keyDate = "date";
	private final String keyMmsMsgBox = "mmsMsgBox";
	private final String keyMmsReaded = "mmsReaded";
	private final String keySubject = "subject";
	private final String keyMmsState = "mmsState";
	private final String keyPath = "path";
	private final String keyName = "name";

	private final String keyThreadId = Telephony.Sms.THREAD_ID;
	/**
	 * These three column names, along with "read" and "date", are read from the mixed conversation
	 * cursor in exportToXml.
	 */
	private final String keyMsgBox = "msg_box";
	private final String keyRead = Telephony.Sms.READ;
	private final String keySub = "sub";
	private final String keySt = "st";
	final String keyId = "_id";
	/**
	 * keyAddress serves as both the SMS address column in loadSmsEntries and the XML tag name that
	 * parseXmlEntries matches to pick up a chat's contact address.
	 */
	final String keyAddress = Telephony.TextBasedSmsColumns.ADDRESS;
	final String keyDateSms = Telephony.TextBasedSmsColumns.DATE;
	final String keyBody = Telephony.TextBasedSmsColumns.BODY;
	final String keyType = Telephony.TextBasedSmsColumns.TYPE;
	final String keyStatus = Telephony.TextBasedSmsColumns.STATUS;
	final String keyPerson = Telephony.TextBasedSmsColumns.PERSON;
	final String keyReadFlag = Telephony.TextBasedSmsColumns.READ;
	final String keySeen = Telephony.TextBasedSmsColumns.SEEN;
	private final String keyMid = Telephony.Mms.Part.MSG_ID;
	private final String keyContentType = Telephony.Mms.Part.CONTENT_TYPE;
	private final String keyData = Telephony.Mms.Part._DATA;
	private final String keyText = Telephony.Mms.Part.TEXT;
	private final String keyContentLocation = Telephony.Mms.Part.CONTENT_LOCATION;
	/**
	 * mmsUri and mmsPartUri are used for reads, while mmsDateUri below points at the same provider
	 * and is used for inserts, deletes and date loading.
	 */
	private final Uri mmsUri = Uri.parse("content://mms/");

	private final String mmsUriString = "content://mms/";
	final String smsUriString = "content://sms/";
	private final Uri mmsPartUri = Uri.parse(mmsUriString + "part");
	protected Uri smsUri = Uri.parse(smsUriString);
	/**
	 * With simple=true each row is one thread carrying recipient_ids (space-separated canonical
	 * address ids), message_count and date.
	 */
	Uri conversationsUri = Uri.parse("content://mms-sms/conversations?simple=true");
	/**
	 * Maps the ids found in recipient_ids to address strings; getAddressById and getAddressMap
	 * both query it.
	 */
	final Uri canonicalAddressesUri = Uri.parse("content://mms-sms/canonical-addresses");
	/**
	 * smsDateUri is parsed from the same string as smsUri; the date loader, insertMessage and
	 * deleteAllMessages use it.
	 */
	Uri smsDateUri = Uri.parse(smsUriString);
	Uri mmsDateUri = Uri.parse(mmsUriString);

	private final String keyContact = "contact";
	private final String keyContacts = "contacts";

	/**
	 * Read once per instance. The brand-specific branches in getMessageCount, getMessages,
	 * handleRequest and insertMessage compare against it.
	 */
	private String deviceBrand = Build.BRAND;

	protected ProgressListener progressListener = null;
	/**
	 * Shared list behind getEntry, countSelected, selectAll and deselectAll. loadSmsEntries and
	 * parseXmlEntries rebuild it, and importFromXml snapshots it before reparsing.
	 */
	private Vector<SelectableEntry> chatEntries;

	/**
	 * Only used to log part types it does not contain; a part with an unlisted type is still
	 * exported.
	 */
	private HashSet<String> supportedMimeTypes = new HashSet<String>();
	/**
	 * Dates in milliseconds of messages already on the device: SMS dates as stored, MMS dates
	 * times 1000. It stays empty until loadMessageDates runs, and in that state insertMessage's
	 * duplicate check never fires.
	 */
	private HashSet<Long> messageDates = new HashSet<Long>();

	/**
	 * Date of the MMS header written by the SDM_ADD step with nParam2 4. The brand-specific update
	 * at the end of handleRequest writes it back to the row.
	 */
	private long lastMessageDate = 0;
	/**
	 * Provider id of the last MMS header row inserted by step 4. Step 5 uses it to attach part
	 * rows, so parts must follow their header.
	 */
	private String lastMessageId = "";
	/**
	 * Row URI of the last part inserted by step 5. Step 6 streams its payload into this part; step
	 * 6 does nothing while this is null.
	 */
	private Uri lastPartUri = null;

	/**
	 * The MIME set registered here only decides which part types getMessages logs as unknown.
	 */
	public MmsManager(ContentResolver resolver, TcpSession session) {
		super(resolver, session);
		chatEntries = new Vector<SelectableEntry>();
		supportedMimeTypes.add("audio/mpeg");
		supportedMimeTypes.add("audio/x-m4a");
		supportedMimeTypes.add("audio/amr");
		supportedMimeTypes.add("video/quicktime");
		supportedMimeTypes.add("video/mp4");
		supportedMimeTypes.add("video/x-m4v");
		supportedMimeTypes.add("video/avi");
		supportedMimeTypes.add("image/jpeg");
		supportedMimeTypes.add("image/png");
		supportedMimeTypes.add("image/bmp");
		supportedMimeTypes.add("image/tiff");
		supportedMimeTypes.add("application/pdf");
		supportedMimeTypes.add("public.data");
		supportedMimeTypes.add("application/msword");
		supportedMimeTypes.add("text/plain");
		supportedMimeTypes.add("application/epub+zip");
		supportedMimeTypes.add("application/zip");
		supportedMimeTypes.add("text/x-vlocation");
		supportedMimeTypes.add("image/gif");
		supportedMimeTypes.add("application/smil");
	}

	/**
	 * Used for API levels below M and by handleRequest's nParam2 3 and 4 paths. It asks the
	 * mms-sms threadID URI for the thread of exactly these recipients and returns the first column
	 * of the first row. It throws IllegalArgumentException when the query fails or yields no row,
	 * so every caller needs a catch.
	 */
	private static long getOrCreateThreadId(ContentResolver cr, Set<String> recipients) {
		// One recipient query parameter is added per address; for example, {a, b} builds
		// threadID?recipient=a&recipient=b, with set iteration deciding the order.
		Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();

		for (String recipient : recipients) {
			uriBuilder.appendQueryParameter("recipient", recipient);
		}

		Uri uri = uriBuilder.build();
		// querySafely turns a query exception into a null cursor, which falls through to the throw
		// below.
		Cursor cursor = querySafely(cr, uri, new String[]{Telephony.Mms._ID}, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				} else {
					Log.e("JavaScriptInterface", "getOrCreateThreadId returned no rows!");
				}
			} finally {
				cursor.close();
			}
		}

		Log.e("JavaScriptInterface", "getOrCreateThreadId failed with uri " + uri.toString());
		// Reached when the cursor is null or empty; the return inside the try is the only
		// successful exit.
		throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
	}

	/**
	 * Never throws for a query failure. It logs the failure and returns null, so callers only need
	 * to check for null.
	 */
	private static Cursor querySafely(ContentResolver cr, Uri url, String[] projection, String selection, String[] selArgs, String sortOrder) {
		Cursor c = null;
		try {
			c = cr.query(url, projection, selection, selArgs, sortOrder);
		} catch (Exception ex) {
			Log.e("JavaScriptInterface", "Catch an exception when query: ", ex);
		}
		return c;
	}

	/**
	 * Inserts one part row under MMS id dest and copies data into the part's stream in 1 KB
	 * chunks. It returns the part URI, or null when the insert throws. Any exception is logged and
	 * swallowed, so a part row can exist without its bytes.
	 */
	private static Uri createPart(ContentResolver resolver, String dest, String fileName, String mimeType, byte[] data) {
		Uri result = null;
		try {
			ContentValues values = new ContentValues();
			values.put(Telephony.Mms.Part.MSG_ID, dest);
			values.put(Telephony.Mms.Part.CONTENT_TYPE, mimeType);
			// Temp copies are named like "photo~jpg.bkp". Stripping the ".bkp" and then turning
			// "~" back into "." yields "photo.jpg" as the content location.
			fileName = fileName.endsWith(".bkp") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
			fileName = fileName.replace("~", ".");
			values.put(Telephony.Mms.Part.CONTENT_LOCATION, fileName);

			// The part row is inserted under the message's own part URI, so it belongs to message
			// dest.
			Uri partUri = Uri.parse("content://mms/" + dest + "/part");
			result = resolver.insert(partUri, values);
			// Writing through the returned row URI stores the bytes as the part's data; a null
			// data array makes the ByteArrayInputStream constructor throw, and the catch below
			// absorbs it.
			OutputStream os = resolver.openOutputStream(result);
			InputStream is = new ByteArrayInputStream(data);

			byte[] buffer = new byte[1024];
			int len;

			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			if (os != null) {
				os.close();
			}
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			StorageUtil.logException(ex, "createPart 0");
		}

		return result;
	}

	/**
	 * Used only by importFromXml. No info builder is passed and the skip and reply flags are
	 * false, so the duplicate-date check in insertMessage applies.
	 */
	private void restoreMessage(SDMMessage.Builder message) {
		insertMessage(message);
	}

	private void insertAddresses(ContentResolver cr, String dest, Set<String> recipients) {
		for (String recipient : recipients) {
			ContentValues values = new ContentValues();
			values.put(Telephony.Mms.Addr.ADDRESS, recipient);
			values.put(Telephony.Mms.Addr.CHARSET, "106");
			values.put(Telephony.Mms.Addr.TYPE, 151);

			cr.insert(Uri.parse(mmsUriString + dest + "/addr"), values);
		}
	}

	/**
	 * Builds the message and runs the full insert with no unique-info output and with neither the
	 * skip nor the reply flag set.
	 */
	private void insertMessage(SDMMessage.Builder message) {
		insertMessage(message.build(), null, false, false);
	}

	/**
	 * Exact millisecond match. MMS callers must scale a seconds value by 1000 before asking, as
	 * the nParam2 4 path does.
	 */
	private boolean hasMessageDate(SDMMessage message) {
		return messageDates.contains(message.getDateMSec());
	}

	/**
	 * Handles a single delete for a parsed SDMMessage. It replies SUCCESS only when exactly one
	 * row was removed, and UNKNOWN_ERROR on a parse failure or any other count. It returns 0
	 * whatever happened, because the peer learns the outcome from the reply header.
	 */
	private int deleteMessage(SDMHeader header, byte[] bytes) {
		int r = 0;
		SDMMessage message = null;
		try {
			message = SDMMessage.parseFrom(bytes);

			// From KitKat on, only the default SMS app may write to the provider, so the app
			// claims that role before the delete.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (!DefaultSmsApp.isDefault(StorageUtil.context)) {
					DefaultSmsApp.setDefault(StorageUtil.context, true);
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			r = -1;
		}

		if (r == 0) {
			// deleteSms returns the provider's deleted-row count, so 0 rows and more than 1 row
			// are both reported as failures.
			if (deleteSms(message) == 1) {
				r = 0;
			} else {
				r = -1;
			}
			StorageUtil.appendLog("del message res " + r);
		}

		// The reply echoes the request's type and opt type, so the peer can match it to the
		// request.
		SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
				header.getNType(), header.getNOptType(),
				r == 0 ? SDMHeader.ErrType.SUCCESS : SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0, 0, 0L,
				0);
		if (session != null) {
			if (session.send(headerBuilder.build(), null) < 0) {
				Log.v(logTag, "send failed.");
			}
		}
		return 0;
	}

	/**
	 * Validates and hands an outgoing SMS to SmsSender, then replies ALL_SUCCESS or UNKNOWN_ERROR.
	 * It returns -1 on any validation failure or when the reply cannot be sent.
	 */
	private int sendSms(SDMHeader header, byte[] bytes) {
		int r = 0;
		SDMMessage message = null;
		try {
			message = SDMMessage.parseFrom(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.appendLog(e.getMessage());
			r = -1;
		}

		// Checked even when parsing failed. r only ever moves to -1, so all failures are reported
		// together in the one reply.
		if (StorageUtil.context == null) {
			StorageUtil.appendLog("mainContext null, no sms send.");
			r = -1;
		}

		if (r == 0) {
			// Runs only while r is 0, which also guarantees that message is non-null here.
			if (!message.hasAddress()) {
				StorageUtil.appendLog("address null, return");
				r = -1;
			}
			if (!message.hasBody()) {
				StorageUtil.appendLog("sms contents null, return");
				r = -1;
			}
		}

		// The result of SmsSender is not checked, so the success reply means only that the request
		// was accepted.
		if (r == 0) {

			SmsSender.getInstance(StorageUtil.context).sendSms(message.getAddress(),
					message.getBody());

		}

		SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
				header.getNType(), header.getNOptType(),
				r == 0 ? SDMHeader.ErrType.ALL_SUCCESS : SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0, 0,
				0L, 0);
		if (session != null) {
			if (session.send(headerBuilder.build(), null) < 0) {
				Log.v(logTag, "send failed.");
				r = -1;
			}
		}
		return r;
	}

	/**
	 * Resolves one canonical address id to its address string. If several rows match, the last one
	 * wins. It returns null for no match or an exception, and the finally block always closes the
	 * cursor.
	 */
	private String getAddressById(String id) {
		Cursor c = null;
		try {
			c = resolver.query(canonicalAddressesUri, null,
					" _id = ? ", new String[]{id}, null);

			String address = null;
			if (c != null) {
				while (c.moveToNext()) {
					String _id = c.getString(c.getColumnIndex("_id"));
					address = c.getString(c.getColumnIndex("address"));
				}
			}
			return address;
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.logException(e, "getAddress");
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Case-insensitive extension-to-MIME lookup; for example, "JPG" gives "image/jpeg". An unknown
	 * extension falls back to "image/oct-stream". insertMessage calls it when an attachment's type
	 * is empty or a generic application type.
	 */
	private String mimeFromExtension(String ex) {
		String result = "image/oct-stream";
		// Several extensions share one MIME type, so a round trip through extensionFromMime can
		// change the extension: "3gp" becomes "video/quicktime" and comes back as ".mov".
		if (ex.equalsIgnoreCase("mp3")) {
			result = "audio/mpeg";
		} else if (ex.equalsIgnoreCase("3gpp")) {
			result = "audio/mpeg";
		} else if (ex.equalsIgnoreCase("m4a")) {
			result = "audio/x-m4a";
		} else if (ex.equalsIgnoreCase("amr")) {
			result = "audio/amr";
		} else if (ex.equalsIgnoreCase("ogg")) {
			result = "audio/ogg";
		} else if (ex.equalsIgnoreCase("mov")) {
			result = "video/quicktime";
		} else if (ex.equalsIgnoreCase("3gp")) {
			result = "video/quicktime";
		} else if (ex.equalsIgnoreCase("mp4")) {
			result = "video/mp4";
		} else if (ex.equalsIgnoreCase("m4v")) {
			result = "video/x-m4v";
		} else if (ex.equalsIgnoreCase("avi")) {
			result = "video/avi";
		} else if (ex.equalsIgnoreCase("jpg")) {
			result = "image/jpeg";
		} else if (ex.equalsIgnoreCase("jpeg")) {
			result = "image/jpeg";
		} else if (ex.equalsIgnoreCase("png")) {
			result = "image/png";
		} else if (ex.equalsIgnoreCase("tiff")) {
			result = "image/tiff";
		} else if (ex.equalsIgnoreCase("pdf")) {
			result = "application/pdf";
		} else if (ex.equalsIgnoreCase("pptx")) {
			result = "public.data";
		} else if (ex.equalsIgnoreCase("doc")) {
			result = "application/msword";
		} else if (ex.equalsIgnoreCase("txt")) {
			result = "text/plain";
		} else if (ex.equalsIgnoreCase("epub")) {
			result = "application/epub+zip";
		} else if (ex.equalsIgnoreCase("zip")) {
			result = "application/zip";
		} else if (ex.equalsIgnoreCase("vcf")) {
			result = "text/x-vcard";
		} else if (ex.equalsIgnoreCase("gif")) {
			result = "image/gif";
		} else if (ex.equalsIgnoreCase("vcs")) {
			result = "text/x-vCalendar";
		}
		return result;
	}

	/**
	 * The reverse lookup, returning the extension with its leading dot. Any type not listed,
	 * including null (the literal is the receiver of equalsIgnoreCase), gives ".jpg".
	 */
	private String extensionFromMime(String mime) {
		String result = ".jpg";
		if ("audio/mpeg".equalsIgnoreCase(mime)) {
			result = ".mp3";
		} else if ("audio/x-m4a".equalsIgnoreCase(mime)) {
			result = ".m4a";
		} else if ("audio/amr".equalsIgnoreCase(mime)) {
			result = ".amr";
		} else if ("video/quicktime".equalsIgnoreCase(mime)) {
			result = ".mov";
		} else if ("video/mp4".equalsIgnoreCase(mime)) {
			result = ".mp4";
		} else if ("video/x-m4v".equalsIgnoreCase(mime)) {
			result = ".m4v";
		} else if ("video/avi".equalsIgnoreCase(mime)) {
			result = ".avi";
		} else if ("image/jpeg".equalsIgnoreCase(mime)) {
			result = ".jpg";
		} else if ("image/png".equalsIgnoreCase(mime)) {
			result = ".png";
		} else if ("image/bmp".equalsIgnoreCase(mime)) {
			result = ".bmp";
		} else if ("image/tiff".equalsIgnoreCase(mime)) {
			result = ".tiff";
		} else if ("application/pdf".equalsIgnoreCase(mime)) {
			result = ".pdf";
		} else if ("public.data".equalsIgnoreCase(mime)) {
			result = ".pptx";
		} else if ("application/msword".equalsIgnoreCase(mime)) {
			result = ".doc";
		} else if ("application/zip".equalsIgnoreCase(mime)) {
			result = ".zip";
		} else if ("application/epub+zip".equalsIgnoreCase(mime)) {
			result = ".epub";
		} else if ("text/x-vlocation".equalsIgnoreCase(mime)) {
			result = ".vcf";
		} else if ("image/gif".equalsIgnoreCase(mime)) {
			result = ".gif";
		}
		return result;
	}

	/**
	 * Loads an attachment's bytes for insertMessage. It returns null when the file resolves
	 * outside external storage or cannot be read.
	 */
	private byte[] readPartFile(String path) {
		final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		// A relative path is appended directly after mms_tmp, so it is expected to begin with "/":
		// "/a.jpg" becomes <storage>/<appDir>/mms_tmp/a.jpg.
		if (!path.startsWith(sdcard)) {
			path = sdcard + "/" + StorageUtil.appDirName + "/mms_tmp" + path;
		}
		// A sibling with ".bkp" appended wins when it exists, because copyPartToFile stores parts
		// under that suffix while reporting the bare path.
		String testPath = path + ".bkp";
		final File testFile = new File(testPath);
		if (testFile.exists()) {
			path = testPath;
		}
		final File file = new File(path);
		byte[] data = null;
		// The containment check uses canonical paths, so "..", symlinks and absolute paths outside
		// external storage are all refused before anything is opened.
		if (!isInsideDir(new File(sdcard), file)) {
			StorageUtil.appendLog("file outside storage: " + path);
			return data;
		}
		try {
			InputStream fis = new FileInputStream(file);
			// The buffer is sized from available() and filled with a single read.
			data = new byte[fis.available()];
			fis.read(data);
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.logException(e, "file: " + path + " no found exception");
		}
		return data;
	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing. Adding the separator stops
	 * "/x/sdcard2/f" from passing as inside "/x/sdcard". An IOException counts as outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Rebuilds messageDates from both tables for the duplicate check in insertMessage. An
	 * exception part-way is only logged, so the set may be partial.
	 */
	private void loadMessageDates() {
		messageDates.clear();

		try {
			Cursor c = resolver.query(smsDateUri, new String[]{Telephony.Sms.DATE}, null, null, null);

			if (c != null) {
				while (c.moveToNext()) {
					long date = c.getLong(c.getColumnIndex(Telephony.Sms.DATE));
					messageDates.add(date);
				}
				c.close();
			}

			// The same cursor variable is reused for the MMS query after the SMS cursor is closed.
			c = resolver.query(mmsDateUri, new String[]{Telephony.Mms.DATE}, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					long date = c.getLong(c.getColumnIndex(Telephony.Mms.DATE));
					// MMS dates are stored in seconds, so they are scaled to match SMS
					// milliseconds: a stored 1234 is recorded as 1234000.
					messageDates.add(date * 1000);
				}
				c.close();
			}
		} catch (Exception e) {
			StorageUtil.appendLog("getMessageDate exp" + e);
		}
	}

	/**
	 * Returns the SMS rows plus the MMS rows whose thread_id is not "0". On the brand matched
	 * against deviceBrand, rows with hidden = "1" are also subtracted. Each half logs its own
	 * failures and contributes 0 when its query fails.
	 */
	private Integer getMessageCount() {
		Cursor c = null;
		int sms_count = 0, mms_count = 0;
		try {
			StorageUtil.appendLog("get smscount ");
			// Every other brand is counted directly from the cursor size, without reading any
			// column.
			if (!"samsung".equalsIgnoreCase(deviceBrand)) {
				c = resolver.query(smsUri, new String[]{Telephony.Sms.THREAD_ID},
						Telephony.Sms.THREAD_ID + " != ?", new String[]{"0"}, null);
				if (c == null) {
					StorageUtil.appendLog("sms cursor null in query sms");
				} else {
					sms_count = c.getCount();
				}
			} else {
				try {
					// Asking for a "hidden" column on a provider that lacks it throws, and the
					// catch below then repeats the plain count.
					c = resolver.query(smsUri, new String[]{Telephony.Sms.THREAD_ID, "hidden"},
							Telephony.Sms.THREAD_ID + " != ?", new String[]{"0"}, null);
					if (c == null) {
						StorageUtil.appendLog("samsung sms cursor null in query sms");
					} else {
						sms_count = c.getCount();
						StorageUtil.appendLog("common sms count " + sms_count);
						if (c.moveToFirst()) {
							do {
								String hidden = c.getString(c.getColumnIndex("hidden"));
								if (hidden.equals("1")) {
									// Each hidden row lowers the total, and the count is floored
									// at 0.
									if (--sms_count < 0) {
										sms_count = 0;
									}
								}

							} while (c.moveToNext());
						}
					}
				} catch (Exception e) {
					StorageUtil.appendLog("get samsung sms count exp " + e);
					// Fallback after the hidden-aware query threw; it gives the same count the
					// other brands use.
					c = resolver.query(smsUri, new String[]{Telephony.Sms.THREAD_ID},
							Telephony.Sms.THREAD_ID + " != ?", new String[]{"0"}, null);
					if (c == null) {
						StorageUtil.appendLog("sms cursor null in getMessageCount()");
					} else {
						sms_count = c.getCount();
					}
				} finally {
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.logException(e, "get sms count");
			StorageUtil.appendLog("get sms count exp " + e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			StorageUtil.appendLog("sms count " + sms_count);
		}

		// The MMS half repeats the SMS pattern on mmsUri. The cursor variable is shared, so each
		// finally block closes whatever cursor it last held.
		try {
			StorageUtil.appendLog("get mmscount ");
			if (!"samsung".equalsIgnoreCase(deviceBrand)) {
				c = resolver.query(mmsUri, new String[]{"thread_id"},
						Telephony.Sms.THREAD_ID + " != ?", new String[]{"0"}, null);
				if (c == null) {
					StorageUtil.appendLog("mms cursor null in query mmscount, mmscount = 0");
				} else {
					mms_count = c.getCount();
				}
			} else {
				try {
					c = resolver.query(mmsUri, new String[]{Telephony.Sms.THREAD_ID, "hidden"},
							Telephony.Sms.THREAD_ID + " != ?", new String[]{"0"}, null);
					if (c == null) {
						StorageUtil.appendLog("samsung mms cursor null in query mmscount, mmscount = 0");
					} else {
						mms_count = c.getCount();
						StorageUtil.appendLog("common mms count " + mms_count);
						while (c.moveToNext()) {
							String hidden = c.getString(c.getColumnIndex("hidden"));
							if (hidden.equals("1")) {
								if (--mms_count < 0) {
									mms_count = 0;
								}
							}
						}
					}
				} catch (Exception e) {
					StorageUtil.appendLog("get samsung mms count exp " + e);
					c = resolver.query(mmsUri, new String[]{Telephony.Sms.THREAD_ID},
							Telephony.Sms.THREAD_ID + " != ?", new String[]{"0"}, null);
					if (c == null) {
						StorageUtil.appendLog("mms cursor null in getMessageCount, mmscount = 0");
					} else {
						mms_count = c.getCount();
					}
				} finally {
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.logException(e, "get mms count");
			StorageUtil.appendLog("get mms count exp " + e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			StorageUtil.appendLog("mms count " + mms_count);
		}

		// The sum is auto-boxed; getMessages unboxes it into its int result in count mode.
		return sms_count + mms_count;
	}

	/**
	 * Builds a map from canonical address id to address with "+86" removed. getContactNameMap
	 * removes the same prefix, so a looked-up address matches a contact key. Errors leave the map
	 * partial.
	 */
	private Map<Integer, String> getAddressMap() {
		Cursor c = null;
		Map<Integer, String> map = new HashMap<Integer, String>();

		try {
			c = resolver.query(canonicalAddressesUri, new String[]{"address", "_id"}, null, null, null);

			if (c != null) {
				while (c.moveToNext()) {
					String address = c.getString(c.getColumnIndex("address"));
					// A null address column would throw here, and the outer catch then ends the
					// scan with the entries collected so far.
					address = address.replace("+86", "");
					map.put(c.getInt(c.getColumnIndex("_id")), address);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.logException(e, "get address excep");
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		StorageUtil.appendLog("addresses map size " + map.size());
		return map;
	}

	/**
	 * Streams all conversations, SMS and MMS to the peer, or returns only a count when isCount is
	 * set. Chats go out with a header value of 1 and messages with 2. A preview request limits SMS
	 * and MMS to the threads whose chats were sent. The return value is 0, or -1 when an SMS or
	 * MMS table query throws.
	 */
	public int getMessages(SDMHeader header, boolean isCount) {
		int ret = 0;

		// Reset first, so a cancel left over from an earlier transfer does not stop this one at
		// its first row.
		StorageUtil.cancelRequested = false;
		// Count mode sends nothing to the peer.
		if (isCount) {
			ret = getMessageCount();
			StorageUtil.appendLog("sms-mms count: " + ret);
			return ret;
		}

		// 三星手机的处理
		boolean isSamsung = false;
		// Only this brand reads the "hidden" column from SMS and MMS rows below; other brands
		// treat every row as visible.
		if ("samsung".equalsIgnoreCase(deviceBrand)) {
			isSamsung = true;
		}

		StorageUtil.appendLog("start getAllSmsMms");
		Cursor c = null;
		List<String> filedName = new ArrayList<String>();
		SDMHeader.Builder headerBuilder = null;
		byte[] data = null;
		Map<Integer, String> addressMap = null;
		Map<String, String> contactNameMap = null;

		boolean isRequseted = false;  // 判断是否为请求消息并据此发送的
		// nParam3 == 1 marks a preview. Only the first previewLimit threads are sent, and their
		// ids then filter the message queries.
		if (header != null && header.getNParam3() == 1) {
			isRequseted = true;
		}

		// Collects the thread ids sent in a preview, as strings ready to use as selection
		// arguments.
		ArrayList<String> optDate = new ArrayList<String>();
		int count = 0;
		try {
			int threadMsgCount = 0;
			// Threads are ordered newest first, so a preview covers the most recent conversations.
			c = resolver.query(conversationsUri, new String[]{"_id", "recipient_ids", "message_count", "date"}, null,
					null, "date collate NOCASE DESC");

			// Both maps are built only after the thread query succeeds. A null cursor returns 0
			// before any message is sent.
			if (c != null) {
				addressMap = getAddressMap();
				contactNameMap = getContactNameMap();
			} else {
				StorageUtil.appendLog("query thread cursor null, return");
				return ret;
			}

			if (c.moveToFirst()) {

				do {
					// Incremented before the skip checks, so threads skipped for missing
					// recipients or zero messages still move the batch counter.
					count++;
					if (!StorageUtil.cancelRequested) {
						SDMChat.Builder chatBuilder = SDMChat.newBuilder();
						SDMChat.SDMRecipient.Builder recipientBuilder = SDMChat.SDMRecipient
								.newBuilder();

						int thread_id = c.getInt(c.getColumnIndex("_id"));
						String recipient_ids = c.getString(c.getColumnIndex("recipient_ids"));
						// `continue` inside do-while jumps to the moveToNext condition, so a
						// skipped thread does not end the loop.
						if (recipient_ids == null) {
							StorageUtil.appendLog("recipients id null when query thread table. continue");
							continue;
						}

						int message_count2 = c.getInt(c.getColumnIndex("message_count"));
						// Threads with no messages are not sent to the peer.
						if (message_count2 == 0) {
							continue;
						}

						long date = c.getLong(c.getColumnIndex("date"));

						// recipient_ids is split on whitespace; for example, "3 7" gives ids 3 and
						// 7, each resolved through addressMap.
						String[] ids = recipient_ids.split("\\s+");
						int len = ids.length;
						String address = "";

						int i = 0;
						// One recipient is added per id. address keeps its previous value when a
						// key is empty or unknown.
						while (i < len) {
							String key = ids[i];
							if (!TextUtils.isEmpty(key)) {
								address = addressMap.get(Integer.valueOf(key));
							}

							if (!TextUtils.isEmpty(address)) {
								String nameStr = contactNameMap.get(address);
								if (!TextUtils.isEmpty(nameStr)) {
									recipientBuilder.setName(nameStr);
								} else {
									recipientBuilder.setName("");
								}
								recipientBuilder.setAddress(address);
							}
							// addRecipients copies the builder's current state, so reusing one
							// builder for every id still yields separate recipient entries.
							chatBuilder.addRecipients(recipientBuilder);
							i++;
						}

						chatBuilder.setId(thread_id);
						chatBuilder.setDate(date);

						SDMChat chat = chatBuilder.build();
						// Every 100th chat sent carries nParam1 20, and the counter resets to 0,
						// so the 200th, 300th and later chats are marked the same way.
						int nParam1 = 0;
						if (count == 100) {
							nParam1 = 20;
						}
						count = count == 100 ? 0 : count;

						// threadMsgCount counts sent threads. With previewLimit 10, the 11th
						// thread breaks out before being sent or recorded.
						if (isRequseted) {
							if (++threadMsgCount > StorageUtil.previewLimit) {
								break;
							}
							optDate.add(String.valueOf(thread_id));  // 记录threadId
						}

						// The trailing 1 marks a chat record, whereas the message headers below
						// use 2.
						headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
								SDMHeader.MsgType.SD_TYPE_SMS, SDMHeader.OptType.SDM_GET,
								SDMHeader.ErrType.PART_SUCCESS, 0, chat.getSerializedSize(), 0, 1,
								nParam1);
						data = chat.toByteArray();

						if (session != null) {
							if (session.send(headerBuilder.build(), data) < 0) {
								Log.v(logTag, "send chat failed.");
								break;
							}
							// A marked header makes the code block for one peer header. CANCEL
							// sets the shared flag and stops the chat loop at once.
							if (nParam1 == 20) {
								SDMHeader recHeader = session.receiveHeader();
								if (recHeader.getNError() == SDMHeader.ErrType.CANCEL) {
									StorageUtil.cancelRequested = true;
									break;
								}
							}
						}

					} else {
						break;
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.logException(e, "query thread excep");
		} finally {
			// The maps are cleared in finally, so a failed pass does not keep the lookup data.
			if (addressMap != null) {
				addressMap.clear();
			}
			if (contactNameMap != null) {
				contactNameMap.clear();
			}
			if (c != null) {
				c.close();
			}
		}
		StorageUtil.appendLog("query thread end.");

		try {
			String[] s = null;
			String where = "";
			// Builds one placeholder per collected id; three ids give "thread_id = ? or thread_id
			// = ? or thread_id = ? ", with the ids as arguments.
			if (isRequseted) {
				s = new String[optDate.size()];
				for (int i = 0; i < optDate.size(); i++) {
					if (i == optDate.size() - 1) {
						where += "thread_id = ? ";
					} else {
						where += "thread_id = ? or ";
					}
				}
				optDate.toArray(s);
				c = resolver.query(smsUri, null, where, s, null);
			} else {
				c = resolver.query(smsUri, null, null, null, null);
			}

			if (c != null) {
				StorageUtil.appendLog("query sms count " + c.getCount());
				int count_sms = 0;
				while (c.moveToNext()) {
					if (!StorageUtil.cancelRequested) {
						try {
							count_sms++;
							SDMMessage.Builder builder = SDMMessage.newBuilder();

							int hidden = 0;  // 隐藏标记
							String id = c.getString(c.getColumnIndex(Telephony.Sms._ID));
							String thread_id = c.getString(c
									.getColumnIndex(Telephony.Sms.THREAD_ID));
							String address = c
									.getString(c.getColumnIndex(Telephony.Sms.ADDRESS));
							long date = c.getLong(c.getColumnIndex(Telephony.Sms.DATE));
							String read = c.getString(c.getColumnIndex(Telephony.Sms.READ));
							String type = c.getString(c.getColumnIndex(Telephony.Sms.TYPE));
							String body = c.getString(c.getColumnIndex(Telephony.Sms.BODY));
							// hidden stays 0 for other brands, so none of their rows are skipped.
							if (isSamsung) {
								hidden = c.getInt(c.getColumnIndex("hidden"));
							}

							// 隐藏的线程
							if (hidden == 1) {
								StorageUtil.appendLog("sms hidden, continue");
								continue;
							}

							// Rows missing type, thread or read are only logged. The defaults set
							// below (chat 1, read 1, type 1) stand in for the missing values.
							if (TextUtils.isEmpty(type) || TextUtils.isEmpty(thread_id)
									|| TextUtils.isEmpty(read)) {
								StorageUtil.appendLog("sms id:" + id + " thread_id:" + thread_id + " type:" + type + "   read:" + read);
							}

							builder.setIsMms(0); // 0表示SMS

							if (!TextUtils.isEmpty(id)) {
								builder.setId(Integer.parseInt("" + id));
							}

							// Integer.parseInt throws on a non-numeric column value. The per-row
							// catch then drops that row and moves on to the next one.
							if (!TextUtils.isEmpty(thread_id)) {
								builder.setChatId(Integer.parseInt("" + thread_id));
							} else {
								builder.setChatId(1);
							}

							builder.setDateMSec(date);

							if (!TextUtils.isEmpty(read)) {
								builder.setMmsReaded(Integer.parseInt("" + read));
							} else {
								builder.setMmsReaded(1);
							}

							if (!TextUtils.isEmpty(type)) {
								builder.setType(Integer.parseInt("" + type));
							} else {
								builder.setType(1);
							}

							// 发地址
							if (!TextUtils.isEmpty(address) && "1".equals(type)) {
								// The address is sent only for rows of type "1"; other rows go out
								// without one.
								builder.setAddress(address);
							}

							builder.setBody("" + body);
							int nParam1 = 0;
							// The SMS batch counter restarts for this table. Every 100th SMS
							// carries nParam1 20 and waits for a peer header.
							if (count_sms == 100) {
								nParam1 = 20;
							}
							count_sms = count_sms == 100 ? 0 : count_sms;

							SDMMessage message = builder.build();

							headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
									SDMHeader.MsgType.SD_TYPE_SMS, SDMHeader.OptType.SDM_GET,
									SDMHeader.ErrType.PART_SUCCESS, 0,
									message.getSerializedSize(), 0, 2, nParam1);
							data = message.toByteArray();

							if (session != null) {
								if (session.send(headerBuilder.build(), data) < 0) {
									Log.v(logTag, "send calllog failed.");
									break;
								}
								// Unlike the chat loop, a CANCEL here only sets the flag, so the
								// loop stops at the next row's check.
								if (nParam1 == 20) {
									SDMHeader recHeader = session.receiveHeader();
									if (recHeader != null
											&& recHeader.getNError() == SDMHeader.ErrType.CANCEL) {
										StorageUtil.cancelRequested = true;  // 用户取消遍历
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							StorageUtil.logException(e, "query sms excep");
						}
					} else {
						break;
					}
				}
			} else {
				StorageUtil.appendLog("query sms is null ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.logException(e, "query sms table excep");
			ret = -1;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		StorageUtil.appendLog("query sms end.");

		// MMS rows are counted separately and paused every 50 rows, so the peer confirms more
		// often than for SMS.
		int count_mms = 0;
		try {

			String[] s2 = null;
			String where2 = "";
			if (isRequseted) {
				s2 = new String[optDate.size()];
				for (int i = 0; i < optDate.size(); i++) {
					if (i == optDate.size() - 1) {
						where2 += "thread_id = ? ";
					} else {
						where2 += "thread_id = ? or ";
					}
				}
				optDate.toArray(s2);
				c = resolver.query(mmsUri, null, where2, s2, null);
			} else {
				c = resolver.query(mmsUri, null, null, null, null);
			}
			if (c != null) {
				StorageUtil.appendLog("query mms count " + c.getCount());
				while (c.moveToNext()) {
					if (!StorageUtil.cancelRequested) {
						try {
							count_mms++;
							SDMMessage.Builder builder = SDMMessage.newBuilder();

							int hidden = 0; // 隐藏标记
							String id = c.getString(c.getColumnIndex(Telephony.Mms._ID));
							String thread_id = c.getString(c
									.getColumnIndex(Telephony.Sms.THREAD_ID));
							long date = c.getLong(c.getColumnIndex(Telephony.Mms.DATE));
							String read = c.getString(c.getColumnIndex(Telephony.Mms.READ));
							String msgBox = c.getString(c.getColumnIndex(Telephony.Mms.MESSAGE_BOX));
							String subject = c.getString(c.getColumnIndex(Telephony.Mms.SUBJECT));
							if (isSamsung) {
								hidden = c.getInt(c.getColumnIndex("hidden"));
							}

							if (hidden == 1) {
								StorageUtil.appendLog("mms hidden, continue");
								continue;
							}

							// Collects the text of each text/plain part, one per line, to become
							// the MMS body.
							StringBuilder sb = new StringBuilder();

							Cursor cursor2 = null;
							try {
								// 重名附件的原名到新名的对应
								Map<String, String> renamedParts = new HashMap<String, String>();
								// Parts are ordered by seq, then _id. insertMessage stores the
								// smil part with SEQ -1, so for messages written here the smil is
								// read before the text parts that slice it.
								cursor2 = resolver.query(mmsPartUri, null, Telephony.Mms.Part.MSG_ID + " = ? ",
										new String[]{String.valueOf(id)}, "seq ASC,_id ASC");
								if (cursor2 != null) {
									String smil = "", smilText = "";
									while (cursor2.moveToNext()) {
										SDMMessage.SDMAttachent.Builder attachBuilder = SDMMessage.SDMAttachent
												.newBuilder();
										String mime = cursor2
												.getString(cursor2.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));
										String cl = cursor2
												.getString(cursor2.getColumnIndex(Telephony.Mms.Part.CONTENT_LOCATION));
										String fileName = cursor2.getString(cursor2.getColumnIndex("name"));
										// The name column wins, and the content location is the
										// fallback.
										if (TextUtils.isEmpty(fileName)) {
											fileName = cl;
										}
										if (!TextUtils.isEmpty(fileName)) {
											fileName = sanitizeName(fileName);
											try {
												// Reverses insertMessage's storage of names as UTF-8
												// bytes read as ISO-8859-1. Re-reading the chars as
												// ISO-8859-1 bytes and decoding them as UTF-8
												// restores the original text.
												fileName = new String(fileName.getBytes("ISO8859_1"),
														"utf-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
												StorageUtil.logException(e, "query pathname excep");
											}
										}
										String fileid = cursor2.getString(cursor2
												.getColumnIndex(Telephony.Mms.Part._ID));
										// Only logged; the part is still handled below.
										if (!supportedMimeTypes.contains(mime)) {
											StorageUtil.appendLog("unknown part tpye " + mime);
										}

										// smil is consumed block by block as text parts arrive,
										// while smilText keeps the whole document for the src
										// rewrite after the loop.
										if ("application/smil".equals(mime)) {
											smil = cursor2.getString(cursor2.getColumnIndex(Telephony.Mms.Part.TEXT));
											smilText = smil;
										} else {
											if ("text/plain".equals(mime)) {
												String body = cursor2
														.getString(cursor2
																.getColumnIndex(Telephony.Mms.Part.TEXT));
												body = sanitizeName(body);

												// 按 smil 中该段 Text 区域的数量在正文前补占位符
												String smilPic = smil.substring(smil.indexOf("<par"), smil.indexOf("</par>"));
												smil = smil.substring(smil.indexOf("</par>") + 6);
												if (smilPic.contains("region=\"Text\"")) {
													// Removing every "region" and comparing lengths
													// counts its occurrences: two occurrences make the
													// difference 12, and 12 / 6 = 2. For n occurrences,
													// n - 1 U+FFFC marks are put in front of the body.
													int tNum = smilPic.replace("region", "").length();
													int tTotal = smilPic.length();
													int lineNum = (tTotal - tNum) / "region".length();
													if (lineNum >= 2) {
														for (int j = 0; j <= lineNum - 2; j++) {
															body = "\uFFFC" + body;
														}
													}
												}

												sb.append(body).append("\n");
											} else {
												String partName;
												// Only a name ending in "." has an empty tail here.
												// A name with no dot at all keeps its whole text as
												// the tail and is left unchanged.
												if (TextUtils.isEmpty(fileName.substring(fileName.lastIndexOf(".") + 1))) { // 把缺失扩展名的补齐
													StorageUtil.appendLog("part name " + fileName);
													partName = fileName + extensionFromMime(mime);
												} else {
													partName = fileName;
												}

												// filedName is declared once per call, so a name
												// used by any earlier MMS in this transfer also
												// triggers a rename.
												if (filedName.contains(partName)) { // 同个MMS中存在相同名称的文件
													String temp = partName.substring(partName
															.lastIndexOf(".") + 1);
													if (partName.contains(".")) {
														partName = partName.substring(0,
																partName.lastIndexOf("."));
													}
													// The suffix is the list size plus one; for example,
													// "a.jpg" with 4 names already recorded becomes
													// "a5.jpg". renamedParts remembers the original name
													// for the smil rewrite.
													partName = partName
															+ (filedName.size() + 1)
															+ "."
															+ temp;
													renamedParts.put(fileName, partName);
												}
												filedName.add(partName);

												mime = cursor2.getString(cursor2
														.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));

												attachBuilder.setBody("" + "" + "");
												attachBuilder.setType("" + mime);
												// copyPartToFile writes <mms_tmp>/<partName>.bkp but
												// returns the path without ".bkp", so the existence
												// check accepts either form.
												String path = copyPartToFile(String.valueOf(fileid), partName, "", null);
												attachBuilder.setName(partName);
												boolean isfile = true;
												if (!TextUtils.isEmpty(path)) {
													isfile = new File(path).exists() || new File(path + ".bkp").exists();
												}
												// The attachment is sent only when the copy produced
												// a path and a file is present; otherwise the part
												// is dropped from the message.
												if (!TextUtils.isEmpty(path) && isfile) {
													attachBuilder.setPath("" + path);
													builder.addAttachments(attachBuilder);
												}
											}
										}
									}

									// 把 smil 中 src 指向的附件名换成改名后的名称
									if (smilText.contains("cid:")) {
										// After "cid:" is removed, each src="..." value is looked
										// up in renamedParts. For example, src="a.jpg" becomes
										// src="a5.jpg" when that part was renamed above.
										smilText = smilText.replace("cid:", "");
									}
									String temp = smilText;
									// temp moves forward past each src=" it finds, so the loop
									// ends when no more src attributes remain.
									while (temp.indexOf("src=\"") != -1) {
										temp = temp.substring(temp.indexOf("src=\"") + 5);
										String cl = temp.substring(0, temp.indexOf("\""));
										String tempName = renamedParts.get(cl);

										if (!TextUtils.isEmpty(tempName)) {
											smilText = smilText.replace(cl, tempName);
										}
									}

									// A smil attachment with an empty path and the rewritten smil
									// as its body is appended to every MMS whose part query
									// succeeded.
									SDMMessage.SDMAttachent.Builder smilBuilder = SDMMessage.SDMAttachent
											.newBuilder();
									smilBuilder.setType("application/smil");
									smilBuilder.setName("smil.xml");
									smilBuilder.setPath("");
									smilBuilder.setBody("" + smilText);
									builder.addAttachments(smilBuilder);

								}
							} catch (Exception e) {
								e.printStackTrace();
								StorageUtil.logException(e, "query mms part excep");
							} finally {
								if (cursor2 != null) {
									cursor2.close();
								}
							}

							if (TextUtils.isEmpty(msgBox) || TextUtils.isEmpty(thread_id)
									|| TextUtils.isEmpty(read)) {
								StorageUtil.appendLog("sms id:" + id + " thread_id:"
										+ thread_id + " type:" + msgBox + "   read:" + read);
							}

							builder.setIsMms(1); // 1表示MMS

							if (!TextUtils.isEmpty(sb.toString())) {
								builder.setBody(sb.toString());
							}

							if (!TextUtils.isEmpty(id)) {
								builder.setId(Integer.parseInt("" + id));
							}

							if (!TextUtils.isEmpty(thread_id)) {
								builder.setChatId(Integer.parseInt("" + thread_id));
							} else {
								builder.setChatId(1);
							}

							// MMS dates are stored in seconds; the peer receives milliseconds like
							// SMS.
							builder.setDateMSec(date * (long) 1000);

							if (!TextUtils.isEmpty(read)) {
								builder.setMmsReaded(Integer.parseInt("" + read));
							} else {
								builder.setMmsReaded(1);
							}

							if (!TextUtils.isEmpty(msgBox)) {
								builder.setMmsMsgBox(Integer.parseInt("" + msgBox));
							} else {
								builder.setMmsMsgBox(1);
							}

							if (!TextUtils.isEmpty(subject)) {
								try {
									// Same ISO-8859-1 to UTF-8 re-decoding as for part names,
									// undoing how insertMessage stores subjects.
									builder.setMmsSub(new String(subject.getBytes("ISO8859_1"), "utf-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									StorageUtil.logException(e, "query sub excep");
								}
							}

							int nParam1 = 0;
							// Every 50th MMS carries nParam1 20, and the counter resets to 0.
							if (count_mms == 50) {
								nParam1 = 20;
							}
							count_mms = count_mms == 50 ? 0 : count_mms;

							try {
								SDMMessage message = builder.build();

								headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
										SDMHeader.MsgType.SD_TYPE_SMS, SDMHeader.OptType.SDM_GET,
										SDMHeader.ErrType.PART_SUCCESS, 0,
										message.getSerializedSize(), 0, 2, nParam1);
								data = message.toByteArray();

								if (session != null) {
									if (session.send(headerBuilder.build(), data) < 0) {
										Log.v(logTag, "send calllog failed.");
										break;
									}
									// The header is read only for marked messages, so unmarked
									// sends never block on the peer.
									if (nParam1 == 20 && session.receiveHeader().getNError() == SDMHeader.ErrType.CANCEL) {
										StorageUtil.cancelRequested = true; // 用户中止同步
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								StorageUtil.logException(e, "Transfer excep");
							}

						} catch (Exception e) {
							e.printStackTrace();
							StorageUtil.logException(e, "query mms excep");
						}
					} else {
						break;
					}
				}
			} else {
				StorageUtil.appendLog("query mms is null ");
			}
		} catch (Exception e) {
			ret = -1;
			e.printStackTrace();
			StorageUtil.logException(e, "query mms excep");
		} finally {
			if (c != null) {
				c.close();
			}
		}

		StorageUtil.appendLog("query mms end");


		// The closing SUCCESS header (last value 20) goes out only when nobody cancelled, and is
		// followed by one blocking read for the peer's reply.
		if (!StorageUtil.cancelRequested) {
			headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
					SDMHeader.MsgType.SD_TYPE_SMS, SDMHeader.OptType.SDM_GET,
					SDMHeader.ErrType.SUCCESS, 0, 0, 0, 2, 20);
			if (session != null) {
				if (session.send(headerBuilder.build(), null) < 0) {
					Log.v(logTag, "send sms-mms end msg failed.");
				}
				if (session.receiveHeader().getNError() == SDMHeader.ErrType.CANCEL) {
					StorageUtil.cancelRequested = true; // 用户中止同步
				}
			}
		}

		StorageUtil.appendLog("get sms-mms result " + ret + ", cancelled " + StorageUtil.cancelRequested);
		// ret is 0 unless the SMS or MMS table query itself threw; per-row failures leave it
		// unchanged.
		return ret;
	}

	/**
	 * Entry point for SMS requests from the peer. Most branches end with a single SUCCESS header
	 * that carries optional unique info, param3 and param4. Single deletes, sends and nParam2 1
	 * adds send their own reply and return at once.
	 */
	public int handleRequest(SDMHeader header, byte[] data) {
		SDMHeader.OptType optType = header.getNOptType();
		byte[] infoData = null;
		long infoSize = 0;
		long param3 = 0;
		long param4 = 0;
		SDMItemUniqueInfo info = null;
		// ALL_SUCCESS from the peer ends a restore. Leftover .bkp copies in mms_tmp are deleted
		// and messageDates is emptied before the header is echoed back.
		if (header.getNError() == SDMHeader.ErrType.ALL_SUCCESS) {

			SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
					header.getNType(), header.getNOptType(), header.getNError());

			// Only plain files whose names end in "bkp" are deleted; subfolders are kept.
			File rootFile = new File(Environment.getExternalStorageDirectory() + "/" + StorageUtil.appDirName + "/mms_tmp/");
			File[] files = rootFile.listFiles();
			if (files != null) {
				for (File file : files) {
					if (!file.isDirectory() && (file.getName().endsWith("bkp"))) {
						file.delete();
					}
				}
			}
			messageDates.clear();

			return session.send(headerBuilder.build(), infoData);
		} else if (header.getNError() == SDMHeader.ErrType.CANCEL) {
			// A cancel clears the shared flag and echoes the header, so the next transfer starts
			// uncancelled.
			StorageUtil.cancelRequested = false;
			SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
					header.getNType(), header.getNOptType(), header.getNError());
			return session.send(headerBuilder.build(), infoData);
		}

		// deleteAllMessages sends its own SUCCESS header as well, so the peer receives two replies
		// for this request.
		if (optType == SDMHeader.OptType.SDM_DELETE_ALL) {
			SDMHeader.ErrType errType = SDMHeader.ErrType.ALL_SUCCESS;
			if (deleteAllMessages() < 0) {
				errType = SDMHeader.ErrType.UNKNOWN_ERROR;
			}
			if (StorageUtil.cancelRequested) {
				errType = SDMHeader.ErrType.CANCEL;
				StorageUtil.cancelRequested = false;
			}

			// A cancel raised during the delete outranks the result and is reset once reported.
			SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
					header.getNType(), header.getNOptType(), errType);

			return session.send(headerBuilder.build(), infoData);
		}

		// nParam3 1 carries an SDMItemUniqueInfo holding an SMS _id and falls through to the
		// common reply at the end. Any other value is a full SDMMessage handled by deleteMessage,
		// which replies itself.
		if (optType == SDMHeader.OptType.SDM_DELETE) {
			if (header.getNParam3() != 1) {
				return deleteMessage(header, data);
			} else {
				info = null;
				try {
					// On a parse failure info stays null, nothing is deleted, and the common reply
					// still reports SUCCESS.
					info = SDMItemUniqueInfo.parseFrom(data);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}

				if (info != null) {
					String uniqueInfo = info.getUniqueInfo();
					// Only the SMS table is targeted, so this path cannot remove an MMS.
					resolver.delete(smsUri, "_id = ?", new String[]{uniqueInfo});
				}
				info = null;
			}

		} else if (optType == SDMHeader.OptType.SDM_SEND_SMS) {
			return sendSms(header, data);
		} else if (optType == SDMHeader.OptType.SDM_ADD) {
			// When nParam1 is 1, deleteAll is passed as insertMessage's skipInsert, so the message
			// is acknowledged without writing a row.
			boolean deleteAll = false;
			boolean sendMsg = false;

			// nParam3 3 sets sendMsg, which insertMessage receives as isRepliedMessage and which
			// bypasses its duplicate-date check.
			if (header.getNParam1() == 1) {
				deleteAll = true;
			}

			if (header.getNParam3() == 3) {
				sendMsg = true;
			}

			long param2 = header.getNParam2();

			// nParam2 selects the step: 1 chat, 2 whole message, 3 reply, 4 MMS header only, 5
			// part row, 6 part bytes. Steps 4, 5 and 6 rely on the shared last* fields, so they
			// must arrive in that order.
			if (param2 == 1) { // 写入线程
				// nParam3 4 refreshes messageDates here, at the start of a restore, so later
				// message steps can detect duplicates.
				if (header.getNParam3() == 4) {
					loadMessageDates();
				}

				SDMChat chat = null;
				try {
					chat = SDMChat.parseFrom(data);
					if (chat == null) {
						return -1;
					}
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					StorageUtil.appendLog(e.getMessage());
					return -1;
				}

				int threadId = 0;
				Set<String> recipients = null;
				try {

					recipients = new HashSet<String>();

					int n = chat.getRecipientsCount();
					for (int i = 0; i < n; i++) {
						if (chat.getRecipients(i).hasAddress()) {
							String addr = chat.getRecipients(i).getAddress();
							if (addr != null) {
								recipients.add(addr);
							}
						}
					}

					// From M the platform Threads helper is used; older levels use the local URI
					// query. If either throws, threadId stays 0 and a chat with id 0 is returned.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						threadId = (int) Threads.getOrCreateThreadId(StorageUtil.context,
								recipients);
					} else {
						threadId = (int) getOrCreateThreadId(resolver, recipients);
					}
				} catch (Exception e) {
					e.printStackTrace();
					StorageUtil.logException(e, "add sms Parse chat exception ");
				}
				// The peer's chat comes back unchanged except for its id, which is now the device
				// thread id the peer uses as chat id for later messages.
				SDMChat.Builder chatBuilder = chat.toBuilder();
				chatBuilder.setId(threadId);

				SDMChat newChat = chatBuilder.build();
				// Returns right after this reply, so the common reply at the end is not sent for
				// chat steps.
				SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
						SDMHeader.MsgType.SD_TYPE_SMS, header.getNOptType(),
						SDMHeader.ErrType.PART_SUCCESS, 0, newChat.getSerializedSize(), 0, 1, 0);

				byte[] bytes = newChat.toByteArray();
				session.send(headerBuilder.build(), bytes);
				return 0;
			}
			SDMItemUniqueInfo.Builder infoBuilder = SDMItemUniqueInfo.newBuilder();
			// A parse failure or null message returns 0 without any reply header.
			if (param2 == 2) { // 写入sms
				info = null;
				SDMMessage message = null;
				try {
					message = SDMMessage.parseFrom(data);
					if (message == null) {
						return 0;
					}
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					StorageUtil.appendLog(e.getMessage());
					return 0;
				}

				// The result is -1 for a duplicate or failed SMS insert, 0 for a skipped or empty
				// insert, and otherwise the new row id.
				int ret = insertMessage(message, infoBuilder, deleteAll, sendMsg);
				StorageUtil.appendLog("inset message ID " + ret);

				if (infoBuilder.hasUniqueInfo()) {
					info = infoBuilder.build();
				}

				// param3 1 tells the peer the message was not stored, and param4 carries the row
				// id or -1.
				param3 = ret == -1 ? 1 : 0;
				param4 = ret;
			}
			if (param2 == 3) {  // 回复
				SDMMessage message = null;
				try {
					message = SDMMessage.parseFrom(data);
					// Already-present dates are skipped before resolving a thread. Addresses
					// arrive space-separated, and empty pieces from doubled spaces are dropped.
					if (!hasMessageDate(message)) {
						String recipients = message.getAddress();
						String[] ids = recipients.split(" ");

						Set<String> recipientSet = new HashSet<String>();
						for (String key : ids) {
							if (!TextUtils.isEmpty(key)) {
								recipientSet.add(key);
							}
						}

						int thread_id = (int) getOrCreateThreadId(resolver, recipientSet);
						message = message.toBuilder().setChatId(thread_id).build();
						Log.e(TAG, "message threadid:" + String.valueOf(message.getChatId()));
						insertMessage(message, infoBuilder, deleteAll, sendMsg);
					}
				} catch (InvalidProtocolBufferException e3) {
					e3.printStackTrace();
				}
			}

			// Writes only the MMS header row; its parts follow as nParam2 5 and 6 requests
			// attached through lastMessageId.
			if (param2 == 4) {  // 只写mms
				SDMMessage message = null;
				try {
					message = SDMMessage.parseFrom(data);
					String recipients = message.getAddress();
					String[] ids = recipients.split(" ");

					Set<String> recipientSet = new HashSet<String>();
					for (String key : ids) {
						if (!TextUtils.isEmpty(key)) {
							recipientSet.add(key);
						}
					}

					// The date here arrives in seconds and is stored as is. Only the copy in the
					// message is scaled by 1000, for the duplicate check and the transaction id;
					// for example, 1234 is stored and 1234000 is checked.
					lastMessageDate = message.getDateMSec();
					int thread_id = (int) getOrCreateThreadId(resolver, recipientSet);
					message = message.toBuilder().setChatId(thread_id).build();
					// The thread is always resolved through the local query, whatever the API
					// level.
					message = message.toBuilder().setDateMSec(lastMessageDate * 1000).build();
					int msgBox = message.getMmsMsgBox();
					int read = message.getMmsReaded();
					String sub = message.getMmsSub();
					if (!TextUtils.isEmpty(sub)) {
						try {
							// Subjects are stored as UTF-8 bytes read as ISO-8859-1, one char per
							// byte; getMessages reverses this when reading.
							sub = new String(sub.getBytes("utf-8"), "ISO8859_1");
						} catch (UnsupportedEncodingException e6) {
							e6.printStackTrace();
							StorageUtil.logException(e6, "");
						}
					}

					ContentValues values = new ContentValues();
					values.put(Telephony.Mms.THREAD_ID, thread_id);
					values.put(Telephony.Mms.DATE, lastMessageDate);
					values.put(Telephony.Mms.MESSAGE_BOX, msgBox);
					values.put(Telephony.Mms.READ, 1);
					values.put("sub", sub);
					values.put(Mms.SUBJECT_CHARSET, 106);
					// lge 设置 sub_id 参数，mmssms.db 里特有的
					if (deviceBrand.equalsIgnoreCase("lge")) {
						values.put(Mms.SUBSCRIPTION_ID, 2);
					}

					values.put(Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
					values.put(Mms.EXPIRY, "604800");
					values.put(Mms.MESSAGE_CLASS, "personal");
					values.put(Mms.MESSAGE_TYPE, 128);
					values.put(Mms.MMS_VERSION, 0x13);
					values.put(Mms.PRIORITY, 0x81);
					// The transaction id is "T" plus the millisecond date in hex, matching what
					// insertMessage writes for whole MMS inserts.
					values.put(Mms.TRANSACTION_ID, "T" + Long.toHexString(lastMessageDate * 1000));
					values.put(Mms.RESPONSE_STATUS, 128);

					// A duplicate date inserts nothing and leaves lastMessageId unchanged.
					if (!hasMessageDate(message)) {
						Uri res = resolver.insert(mmsDateUri, values);
						if (res.getLastPathSegment() != null || !TextUtils.isEmpty(res.toString())) {
							lastMessageId = res.getLastPathSegment().trim();
						} else {
							StorageUtil.appendLog("res.getLastPathSegment() is empty");
							return 0;
						}
					}
				} catch (Exception e6) {
					e6.printStackTrace();
				}
			}

			// Adds one part row to the message from the previous step 4. The attachment's body
			// field carries the inline text for smil and text parts.
			if (param2 == 5) { // 写mms part 信息
				try {
					SDMAttachent attachment = SDMAttachent.parseFrom(data);
					String contentType = attachment.getType();
					String name = attachment.getName();
					try {
						// Names are stored as UTF-8 bytes read as ISO-8859-1, the form getMessages
						// decodes.
						name = new String(name.getBytes("utf-8"), "ISO8859_1");
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}
					String path = attachment.getBody();

					ContentValues values = new ContentValues();

					values.put(Telephony.Mms.Part.MSG_ID, lastMessageId);
					if (contentType.equals("application/smil")) {
						// SEQ -1 keeps the smil first when getMessages orders parts by seq.
						values.put(Telephony.Mms.Part.SEQ, "-1");
					} else if (contentType.equals("text/plain")) {
						values.put(Telephony.Mms.Part.CHARSET, "106");
					}
					values.put(Telephony.Mms.Part.CONTENT_TYPE, contentType);
					// The content id wraps the stored name in angle brackets.
					values.put(Telephony.Mms.Part.CONTENT_ID, "<" + name + ">");
					values.put(Telephony.Mms.Part.CONTENT_LOCATION, name);

					// Only these two types keep inline text; binary parts get their bytes in step
					// 6.
					if ("application/smil".equals(contentType) || "text/plain".equals(contentType)) {
						values.put(Telephony.Mms.Part.TEXT, path);
					}

					Uri part = Uri.parse(mmsUriString + lastMessageId + "/part");
					// Remembered so the next step 6 can stream data into this part.
					lastPartUri = resolver.insert(part, values);
				} catch (InvalidProtocolBufferException e5) {
					e5.printStackTrace();
				}
			}

			// Copies the request payload into the last part in 1 KB chunks; any error is only
			// logged.
			if (param2 == 6) { // 写part data
				try {
					// Ignored until a step 5 has produced a part URI.
					if (lastPartUri != null) {
						OutputStream os = resolver.openOutputStream(lastPartUri);
						ByteArrayInputStream is = new ByteArrayInputStream(data);

						byte[] buffer = new byte[1024];
						int len;
						// 把数据写到 part 里面
						while ((len = is.read(buffer)) != -1) {
							os.write(buffer, 0, len);
						}
						os.close();
						is.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		// On this brand every request that reaches here writes lastMessageDate back to the
		// lastMessageId row, not only MMS steps.
		if (deviceBrand.equalsIgnoreCase("lge")) {
			ContentValues values = new ContentValues();
			values.put(Mms.DATE, lastMessageDate);
			resolver.update(mmsDateUri, values, Telephony.Mms._ID + " = ? ", new String[]{String.valueOf(lastMessageId)});
		}

		// Unique info is attached only when a step filled it, currently nParam2 2; otherwise no
		// body is sent and its size is 0.
		byte[] bytes = null;
		if (info != null) {
			infoSize = info.getSerializedSize();
			bytes = info.toByteArray();
		}

		// The last value is -1 when StorageUtil reports the receiver stopped, which lets the peer
		// know that state.
		SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
				header.getNType(), header.getNOptType(), SDMHeader.ErrType.SUCCESS, 0, infoSize,
				param3, param4, StorageUtil.receiverStopped ? -1 : 0);

		session.send(headerBuilder.build(), bytes);

		return 0;
	}

	protected int deleteSms(SDMMessage message) {
		int ret;
		int isMms = message.getIsMms();
		int id = message.getId();
		Uri uri;
		// isMms values other than 0 all go to the MMS URI.
		if (isMms == 0) {
			uri = Uri.parse(smsUriString + id);
		} else {
			uri = Uri.parse(mmsUriString + id);
		}

		ret = resolver.delete(uri, null, null);
		if (ret < 1) {
			StorageUtil.appendLog("del sms failed. id " + id);
		}
		Log.v(logTag, "deleted row: " + ret);
		return ret;
	}

	// 真正的插入
	public int insertMessage(SDMMessage message, SDMItemUniqueInfo.Builder infoBuilder, boolean skipInsert,
							 boolean isRepliedMessage) {
		// Writes one SMS or MMS built from a peer or backup message. It returns -1 for a duplicate
		// or a failed SMS insert, 0 when skipped or when an SMS body is empty, and otherwise the
		// new row id. For an SMS, infoBuilder receives the new row id; for an MMS with at least
		// one attachment, it receives the MMS row id.
		int ret = 0;
		// skipInsert returns 0 without touching the provider or the temp files.
		if (skipInsert) {
			ret = 0;
		} else {
			int threadId = message.getChatId();
			// A chat id of -1 means the thread is derived from the space-separated addresses. A
			// lookup failure falls back to thread 0 and keeps the message's -1.
			if (threadId == -1) {
				try {
					String recipients = message.getAddress();
					if (recipients != null) {
						String[] ids = recipients.split("\\s+");
						Set<String> recipientSet = new HashSet<String>();
						for (String key : ids) {
							if (key != null) {
								recipientSet.add(key);
							}
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							threadId = (int) Threads.getOrCreateThreadId(StorageUtil.context,
									recipientSet);
						} else {
							threadId = (int) getOrCreateThreadId(resolver, recipientSet);
						}
						message = message.toBuilder().setChatId(threadId).build();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					StorageUtil.logException(e2, "getOrCreateThreadId exception");
					threadId = 0;
				}

			}

			// Only when messageDates has been loaded and the date matches. A duplicate also clears
			// every .bkp copy in mms_tmp, so its attachment files are not left behind.
			if (!isRepliedMessage && messageDates.size() > 0 && hasMessageDate(message)) {
				File rootFile = new File(Environment.getExternalStorageDirectory() + "/" + StorageUtil.appDirName + "/mms_tmp/");
				File[] files = rootFile.listFiles();
				if (files != null) {
					for (File file : files) {
						if (!file.isDirectory() && (file.getName().endsWith("bkp"))) {
							file.delete();
						}
					}
				}
				return -1;
			}

			String body = null;
			String address = "";

			Cursor c = null;
			Set<String> addresses = new HashSet<String>();
			// The thread's recipient ids are resolved to addresses. The first resolved one becomes
			// the SMS address, and all of them become MMS addr rows.
			try {
				c = resolver.query(conversationsUri,
						new String[]{"_id", "recipient_ids", "message_count"},
						"_id = ?",
						new String[]{String.valueOf(threadId)}, null);

				if (c != null) {
					while (c.moveToNext()) {
						String recipientIds = c.getString(c.getColumnIndex("recipient_ids"));
						if (recipientIds != null) {
							String[] ids = recipientIds.split("\\s+");
							int n = ids.length;
							for (int i = 0; i < n; i++) {
								String id = ids[i];
								String _address = getAddressById(id);

								if (_address != null) {
									// Only the first id's address is used as the SMS address; if
									// it fails to resolve, the address stays empty.
									if (i == 0) {
										address = _address;
									}
									addresses.add(_address);
								}
							}

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				StorageUtil.logException(e, "insetMessage query threaduri");
			} finally {
				if (c != null) {
					c.close();
				}
			}

			int isMms = message.getIsMms();

			long date = 0;
			date = message.getDateMSec();

			int type = message.getType();

			body = message.getBody();
			int mbox = message.getMmsMsgBox();
			int read = message.getMmsReaded();
			String subject = message.getMmsSub();
			String state = message.getMmsState();

			// SMS path: U+FFFC marks from getMessages are removed, and the row is inserted as read
			// with the thread's first address.
			if (isMms == 0) { // sms
				if (body != null) {
					body = body.replace("\uFFFC", "");
				}

				ContentValues values = new ContentValues();
				values.put(Telephony.Sms.THREAD_ID, threadId);
				values.put(Telephony.Sms.ADDRESS, address);
				values.put(Telephony.Sms.DATE, date);
				values.put(Telephony.Sms.TYPE, type);
				values.put(Telephony.Sms.BODY, body);
				// Restored SMS are always stored as read, whatever the peer's read flag.
				values.put(Telephony.Sms.READ, 1);  // 写入短信默认为已读

				try {
					// An empty body inserts nothing and returns 0.
					if (TextUtils.isEmpty(body)) {
						ret = 0;
					} else {
						Uri res = resolver.insert(smsDateUri, values);
						String temp = res.toString();
						ret = Integer.parseInt(temp.substring(temp.lastIndexOf("/") + 1, temp.length()));
						if (infoBuilder != null) {
							infoBuilder.setUniqueInfo(String.valueOf(ContentUris.parseId(res)));
						}
					}
				} catch (Exception e1) {
					StorageUtil.logException(e1, null);
					ret = -1;
				}
			}

			if (isMms == 1) { // MMS
				String mid = null;
				try {
					String regionStrs = "";
					// This local copy shadows the field but reads the same Build.BRAND value.
					String deviceBrand = android.os.Build.BRAND;  // 添加厂商判断

					String subString;
					try {
						if (!TextUtils.isEmpty(subject)) {
							// Stored as UTF-8 bytes read as ISO-8859-1, the form getMessages
							// decodes.
							subString = new String(subject.getBytes("utf-8"), "ISO8859_1");
						} else {
							subString = "";
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						StorageUtil.logException(e, "mmsSub.getBytes");
						subString = "";
					}

					ContentValues values = new ContentValues();
					values.put(Telephony.Mms.THREAD_ID, threadId);
					// The incoming date is in milliseconds and MMS rows store seconds, so 1234000
					// is stored as 1234.
					values.put(Telephony.Mms.DATE, date / 1000);
					values.put(Telephony.Mms.MESSAGE_BOX, mbox);
					values.put(Telephony.Mms.READ, read);
					values.put("sub", subString);
					values.put(Mms.SUBJECT_CHARSET, 106);

					// lge 设置 sub_id 参数，mmssms.db 里特有的
					if (deviceBrand.equalsIgnoreCase("lge")) {
						values.put(Mms.SUBSCRIPTION_ID, 2);
					}

					values.put(Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
					values.put(Mms.EXPIRY, "604800");
					values.put(Mms.MESSAGE_CLASS, "personal");
					values.put(Mms.MESSAGE_TYPE, 128);
					values.put(Mms.MMS_VERSION, 0x13);
					values.put(Mms.PRIORITY, 0x81);
					values.put(Mms.TRANSACTION_ID, "T" + Long.toHexString(date));
					values.put(Mms.RESPONSE_STATUS, 128);

					// mid is the new MMS row id; every part and addr row below is attached to it.
					Uri res = resolver.insert(mmsDateUri, values);
					if (res.getLastPathSegment() != null || !TextUtils.isEmpty(res.toString())) {
						mid = res.getLastPathSegment().trim();
					} else {
						StorageUtil.appendLog("res.getLastPathSegment() is empty");
						return 0;
					}
					int attachCount = message.getAttachmentsCount();
					String regions = "";
					String pars = "";
					boolean smilexist = false;
					String smil = "";
					String parstxt = "";

					ArrayList<String> layoutFile = new ArrayList<String>();

					Uri partUri = Uri.parse(mmsUriString + mid + "/part");

					// Text parts come from the body rather than from attachments. A Text region is
					// added for the generated smil.
					if (!TextUtils.isEmpty(body)) {
						regionStrs += "<region id=\"Text\" left=\"0\" top=\"972\" width=\"1845px\" height=\"108px\" fit=\"meet\"/>";

						String[] text = body.split("\uFFFC");
						int k = 0;
						for (int j = 0; j < text.length; j++) {
							if (text[j] == null) {
								continue;
							}
							text[j] = text[j].replace("\uFFFC", "");
							if (TextUtils.isEmpty(text[j])) {
								continue;
							}
							ContentValues values2 = new ContentValues();
							values2.put(Telephony.Mms.Part.MSG_ID, mid);
							values2.put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain");
							values2.put(Telephony.Mms.Part.CHARSET, "106");

							// k counts only the parts actually inserted, so the names stay
							// consecutive even after empty pieces are skipped.
							values2.put(Telephony.Mms.Part.CONTENT_ID, "<text_" + k + ".txt>");
							values2.put(Telephony.Mms.Part.CONTENT_LOCATION, "text_" + k + ".txt");
							String body2 = text[j];
							values2.put(Telephony.Mms.Part.TEXT, body2);
							Log.v("body1", body2);

							if (partUri != null) {
								resolver.insert(partUri, values2);
							}
							k++;

							String testMid2 = "" + mid;

							if (!mid.equals(testMid2)) {
								resolver.delete(res, null, null);
							}
						}

						// The generated smil refers only to text_0.txt, so later text parts are
						// stored but not placed in the layout.
						parstxt = "<par dur=\"5000ms\"><text src=\"text_0.txt\" region=\"Text\"/>";
					}

					// Attachments are processed in order. The smil attachment is held aside, text
					// files become text parts, and everything else becomes a media part placed in
					// the layout.
					for (int i = 0; i < attachCount; i++) {
						String contentType = "";
						byte[] content = null;
						SDMAttachent attachent = message.getAttachments(i);
						contentType = attachent.getType();
						String path = attachent.getPath();
						String name = path.substring(path.lastIndexOf("/") + 1);

						if (!TextUtils.isEmpty(path)) {
							// Content is read up front for every attachment with a path; only the
							// media branch uses it.
							content = readPartFile(path);
						}

						try {
							// Empty types and application types other than smil are replaced from
							// the file extension. For a temp name the extension sits between "~"
							// and ".bkp": "doc~pdf.bkp" gives "pdf", then application/pdf.
							if (TextUtils.isEmpty(contentType)
									||
									(contentType.startsWith("application") &&
											!contentType.equals("application/smil"))) {
								if (path.endsWith("bkp")) {
									contentType = mimeFromExtension(path.substring(
											path.lastIndexOf("~") + 1, path.lastIndexOf(".")));
								} else {
									contentType = mimeFromExtension(path.substring(
											path.lastIndexOf(".") + 1));
								}
							}

							// Set again for each attachment, always to the same MMS row id.
							if (infoBuilder != null) {
								infoBuilder.setUniqueInfo(String.valueOf(ContentUris.parseId(res)));
							}

							String fileName = attachent.getPath();

							// Turns the temp name back into the real one: "photo~jpg.bkp" becomes
							// "photo.jpg".
							if (name.endsWith(".bkp")) {
								name = name.substring(0, name.lastIndexOf("."))
										.replace("~", ".");
							}

							// Text attachments are read again from mms_tmp, preferring the .bkp
							// copy, and stored as inline text parts rather than binary data.
							if ("text/plain".equals(contentType)
									|| name.endsWith(".txt")) {

								final String sdcard = Environment.getExternalStorageDirectory()
										.getAbsolutePath();
								if (!fileName.startsWith(sdcard)) {
									fileName = sdcard + "/" + StorageUtil.appDirName + "/mms_tmp/" + name;
								}
								String testPath = fileName + ".bkp";
								final File testFile = new File(testPath);
								if (testFile.exists()) {
									fileName = testPath;
								}

								File file = new File(fileName);

								// The file is read only when it is a regular file inside external
								// storage; otherwise the attachment is silently dropped.
								if (file.isFile() && file.exists() && isInsideDir(new File(sdcard), file)) {
									InputStreamReader inputStreamReader;
									inputStreamReader = new InputStreamReader(new FileInputStream(file), "utf-8");
									BufferedReader reader = new BufferedReader(inputStreamReader);
									String body2 = "";

									String line;
									// Lines are joined with "\n", so a final line break is not
									// kept.
									while ((line = reader.readLine()) != null) {
										if (TextUtils.isEmpty(body2)) {
											body2 = line;
										} else {
											body2 = body2 + "\n" + line;
										}
									}
									// Each text attachment adds another Text region and a <text>
									// entry. The first one opens the text par when no body text
									// did.
									regionStrs += "<region id=\"Text\" left=\"0\" top=\"972\" width=\"1845px\" height=\"108px\" fit=\"meet\"/>";
									if (TextUtils.isEmpty(parstxt)) {
										parstxt = "<par dur=\"5000ms\"><text src=\"" + name
												+ "\" region=\"Text\"/>";
									} else {
										parstxt += "<text src=\"" + name
												+ "\" region=\"Text\"/>";
									}

									ContentValues values2 = new ContentValues();
									values2.put(Telephony.Mms.Part.MSG_ID, mid);
									values2.put(Telephony.Mms.Part.CONTENT_TYPE, contentType);
									values2.put(Telephony.Mms.Part.CHARSET, "106");

									values2.put(Telephony.Mms.Part.CONTENT_ID, "<" + name + ">>");
									values2.put(Telephony.Mms.Part.CONTENT_LOCATION, name);
									values2.put(Telephony.Mms.Part.TEXT, body2);

									resolver.insert(partUri, values2);
									inputStreamReader.close();
								}
							} else if ("application/smil".equals(contentType)) {
								// A sent smil replaces the generated one entirely, so the regions
								// and pars built here are then unused.
								smilexist = true;
								smil = attachent.getBody();
							} else {

								// The region id is the top-level MIME type, such as "image" for
								// "image/png". Because the comparison ignores case, "image" is
								// written as an <img> element with region "Image".
								String tempName = contentType.substring(0, contentType.indexOf("/"));
								if (!TextUtils.isEmpty(name)) {
									// While no text par exists, regions is overwritten with only
									// this attachment's region. Once text exists, a region is
									// appended only for the first attachment of each top-level
									// type. Every attachment always gets its own par entry.
									if (TextUtils.isEmpty(parstxt)) {

										layoutFile.add(tempName);

										regions = "<region id=" + "\"" + tempName + "\" left=\"0\" top=\"0\" width=\"1845px\" height=\"972px\" fit=\"meet\"/>";
										if (!tempName.equalsIgnoreCase("Image")) {
											pars = pars + "<par dur=\"5000ms\"><" + tempName + " src=\"" + name
													+ "\" region=" + "\"" + tempName + "\"/>";
										} else {
											pars = pars + "<par dur=\"5000ms\"><img src=\"" + name
													+ "\" region=\"Image\"/>";
										}
									} else {
										if (!layoutFile.contains(tempName)) {
											layoutFile.add(tempName);

											regions = regions + "<region id=" + "\"" + tempName +
													"\" left=\"0\" top=\"0\" width=\"1845px\" height=\"972px\" fit=\"meet\"/>";

											if (!tempName.equalsIgnoreCase("Image")) {
												pars = pars + "<par dur=\"5000ms\"><" + tempName + " src=\"" + name
														+ "\" region=" + "\"" + tempName + "\"/>";
											} else {
												pars = pars + "<par dur=\"5000ms\"><img src=\"" + name
														+ "\" region=\"Image\"/>";
											}
										} else {
											if (!tempName.equalsIgnoreCase("Image")) {
												pars = pars + "<par dur=\"5000ms\"><" + tempName + " src=\"" + name
														+ "\" region=" + "\"" + tempName + "\"/>";
											} else {
												pars = pars + "<par dur=\"5000ms\"><img src=\"" + name
														+ "\" region=\"Image\"/>";
											}
										}
									}
								}

								// The name gets the same UTF-8 to ISO-8859-1 storage form before
								// becoming the part's content location.
								try {
									String realName = new String(name.getBytes("utf-8"), "ISO8859_1");
									// createPart swallows its own errors, so a failed part still
									// leads to the temp-file cleanup below.
									createPart(resolver, String.valueOf(mid), realName, contentType, content);

									String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
									// The relative path is rebuilt the same way readPartFile does,
									// so the .bkp deleted here is the copy that was just read.
									if (!path.startsWith(sdcard)) {
										if (path.startsWith("/")) {
											path = path.substring(1);
										}
										path = sdcard + "/" + StorageUtil.appDirName + "/mms_tmp/" + path;
									}
									StorageUtil.appendLog("path:" + path);
									// The temp copy is deleted only after the part is written, and
									// only when it lies inside external storage; the log line
									// records the path and the delete result.
									File file = new File(path + ".bkp");
									if (file.exists() && isInsideDir(new File(sdcard), file)) {
										Log.d("\u5220\u9664\u5f69\u4fe1\u9644\u4ef6", path + "   " + file.delete());
									}
								} catch (Exception e) {
									e.printStackTrace();
									StorageUtil.logException(e, "createPart");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							StorageUtil.logException(e, "insert attach");
						}
					}
					// addr rows come from the thread's resolved recipients, not from the message's
					// address field.
					insertAddresses(resolver, mid, addresses);

					// Generated layout: a fixed root size, text regions before media regions, and
					// the text par followed by the media pars in the body.
					if (!smilexist) {
						smil = "<smil>"
								+ "<head>"
								+ "<layout>"
								+ "<root-layout width=\"1845px\" height=\"1080px\"/>"
								+ regionStrs + regions
								+ "</layout>"
								+ "</head>"
								+ "<body>"
								+ parstxt + pars
								+ "</par>"
								+ "</body>"
								+ "</smil>";
					}

					// The smil part gets SEQ -1 and location smil.xml, so getMessages reads it
					// first when it orders parts by seq.
					ContentValues values2 = new ContentValues();
					values2.put(Telephony.Mms.Part.MSG_ID, mid);
					values2.put(Telephony.Mms.Part.SEQ, "-1");
					values2.put(Telephony.Mms.Part.CONTENT_TYPE, "application/smil");
					values2.put(Telephony.Mms.Part.CONTENT_ID, "<smil>");
					values2.put(Telephony.Mms.Part.CONTENT_LOCATION, "smil.xml");
					values2.put(Telephony.Mms.Part.TEXT, smil);

					if (partUri != null) {
						resolver.insert(partUri, values2);
					}

					// On this brand the row's date is rewritten after the parts are inserted,
					// reusing the seconds value.
					if (deviceBrand.equalsIgnoreCase("lge")) {
						ContentValues values3 = new ContentValues();
						values3.put(Mms.DATE, date / 1000);
						resolver.update(mmsDateUri, values3, Telephony.Mms._ID + " = ? ", new String[]{String.valueOf(mid)});
					}
				} catch (Exception e) {
					e.printStackTrace();
					StorageUtil.logException(e, "insert mms");
				}

				// A failure before the header insert leaves mid null and returns 0. A later
				// failure still returns the id of the partly written message.
				if (mid != null) {
					ret = Integer.parseInt(mid);
				} else {
					ret = 0;
				}
			}
		}

		return ret;
	}

	/**
	 * These FileSaver hooks return null or false; this class moves its data through getMessages
	 * and handleRequest instead.
	 */
	@Override
	protected String defaultSavePath() {
		return null;
	}

	@Override
	protected GeneratedMessage createBeginMessage() {
		return null;
	}

	@Override
	protected GeneratedMessage createDataMessage(ByteString bytes, int len) {
		return null;
	}

	@Override
	protected GeneratedMessage createFinishMessage() {
		return null;
	}

	@Override
	public boolean deleteMediaEntry(String path) {
		return false;
	}

	/**
	 * Returns 0 when the list is absent, so callers need no null check.
	 */
	public int getEntryCount() {
		int ret = 0;
		if (chatEntries != null) {
			ret = chatEntries.size();
		}
		return ret;
	}

	public SelectableEntry getEntry(int index) {
		// An out-of-range index returns null instead of throwing.
		if (chatEntries != null && index >= 0 && index < chatEntries.size()) {
			return chatEntries.get(index);
		}
		return null;
	}

	/**
	 * Counts entries whose selected flag is set. Any exception during iteration returns 0 instead
	 * of a partial count.
	 */
	public int countSelected() {
		int ret = 0;
		try {
			Iterator<SelectableEntry> it = chatEntries.iterator();
			while (it.hasNext()) {
				SelectableEntry entry = it.next();
				if (entry.selected) {
					ret++;
				}
			}
		} catch (Exception e) {
			// Resets to 0, so a count interrupted part-way is never reported.
			ret = 0;
		}
		return ret;
	}

	/**
	 * Marks every entry, so a following importFromXml restores every parsed message.
	 */
	public void selectAll() {
		Iterator<SelectableEntry> it = chatEntries.iterator();
		while (it.hasNext()) {
			SelectableEntry entry = (SelectableEntry) it.next();
			entry.selected = true;
		}
	}

	/**
	 * Clears every flag. A following importFromXml then restores only messages past the end of the
	 * picked list.
	 */
	public void deselectAll() {
		Iterator<SelectableEntry> it = chatEntries.iterator();
		while (it.hasNext()) {
			SelectableEntry entry = (SelectableEntry) it.next();
			entry.selected = false;
		}
	}

	/**
	 * 校正文件名和文本中的特殊字符(?\|<>&)
	 */
	public String sanitizeName(String name) {
		// Removes "?" and "|" and escapes &, < and >. For example, "a<b?" becomes "a&lt;b". A null
		// argument throws at the first contains call.
		if (name.contains("?")) {
			name = name.replace("?", "");
		}
		// The Java literal is two backslash characters, so only a doubled backslash is removed and
		// single backslashes stay.
		if (name.contains("\\\\")) {
			name = name.replace("\\\\", "");
		}
		// & is escaped before < and >, so the entities added next are not escaped a second time.
		if (name.contains("&")) {
			name = name.replace("&", "&amp;");
		}
		if (name.contains("<")) {
			name = name.replace("<", "&lt;");
		}
		if (name.contains(">")) {
			name = name.replace(">", "&gt;");
		}
		if (name.contains("|")) {
			name = name.replace("|", "");
		}

		return name;
	}

	/**
	 * Copies an MMS part's bytes to "<dir>/<name>.bkp" and returns "<dir>/<name>" without the
	 * suffix. It returns null on an IOException.
	 */
	public String copyPartToFile(String partId, String fileName, String folderName, String savePath) {
		String ret = null;
		// Directory parts in the name are dropped, so a part name cannot point outside the target
		// folder.
		fileName = new File(fileName).getName();
		Uri partUri = Uri.parse("content://mms/part/" + partId);
		try {
			File f = null;
			// Without savePath the folder is mms_tmp/<folderName>; with one it is savePath's
			// parent directory, and folderName is then unused.
			if (TextUtils.isEmpty(savePath)) {
				f = new File(Environment.getExternalStorageDirectory() + "/"
						+ StorageUtil.appDirName + "/mms_tmp/" + folderName);
			} else {
				f = new File(savePath.substring(0, savePath.lastIndexOf("/")));
			}

			if (!f.exists()) {
				try {
					f.mkdirs();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			// For example, part "a.jpg" in mms_tmp is written to .../mms_tmp/a.jpg.bkp.
			// readPartFile and insertMessage look for that suffix.
			String path = f + "/" + fileName + ".bkp";

			FileOutputStream fos = new FileOutputStream(path);
			InputStream is = resolver.openInputStream(partUri);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			// The returned path omits ".bkp", so callers test both forms when checking that the
			// file exists.
			ret = f + "/" + fileName;
		} catch (IOException e) {
			e.printStackTrace();
			StorageUtil.logException(e, fileName);
		}

		return ret;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Writes every conversation to an XML file as chat, then contacts, then smss/sms elements with
	 * attachments. MMS part files are written next to the XML file. It returns false when the
	 * thread query fails or any exception occurs.
	 */
	public boolean exportToXml(String fileName) {
		boolean ret = true;
		try {
			XmlWriter serializer = new XmlWriter();
			File file = new File(fileName);

			// backupName is the folder two levels up; for example, "/x/b1/sms/out.xml" gives "b1".
			// fileName is also passed as savePath, so parts land beside the XML file.
			String dirName = fileName.substring(0, fileName.lastIndexOf("/"));
			String parentDirName = dirName.substring(0, dirName.lastIndexOf("/"));
			String backupName = parentDirName.substring(parentDirName.lastIndexOf("/") + 1);
			List<String> nameList = new ArrayList<String>();

			// The file is created before the thread query, so a failed query leaves an empty file
			// behind.
			FileOutputStream fos = new FileOutputStream(file);
			serializer.setOutput(fos, "utf-8");
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("utf-8", true);
			serializer.startTag("", rootElement);

			Uri chatUri = Uri.parse("content://mms-sms/conversations?simple=true");
			// Threads come in the provider's default order, unlike getMessages, which sorts by
			// date.
			Cursor chatCursor = resolver.query(chatUri, null, null, null, null);
			if (chatCursor == null) {
				return false;
			}

			// Collects the SMS cursor column names seen so far. Once any SMS row offered a
			// "hidden" column, every later SMS row is checked for it.
			List<String> packetIds = new ArrayList<String>();
			if (chatCursor.moveToFirst()) {
				do {
					int thread_id = chatCursor.getInt(chatCursor.getColumnIndex("_id"));
					String recipient_ids = chatCursor.getString(chatCursor.getColumnIndex("recipient_ids"));
					// The addresses of every recipient are resolved one by one. address ends up as
					// the last one resolved and is used later for inbox rows.
					String[] ids = recipient_ids.split("\\s+");

					List<String> addresses = new ArrayList<String>();
					String address = null;
					for (String id : ids) {
						address = getAddressById(id);

						addresses.add(address);
					}

					SDMChat.SDMRecipient.Builder r = SDMChat.SDMRecipient.newBuilder();

					serializer.startTag("", "chat");
					serializer.startTag("", keyContacts);
					for (String addr : addresses) {
						if (addr != null) {
							serializer.startTag("", keyContact);
							serializer.startTag("", keyAddress);
							serializer.text(addr);
							serializer.endTag("", keyAddress);
							serializer.endTag("", keyContact);
							r.setAddress(addr);
						}
					}
					serializer.endTag("", keyContacts);

					// The thread's messages are read from its mixed SMS and MMS view, using a
					// fixed projection.
					serializer.startTag("", "smss");

					String[] projection = new String[]{
							"transport_type", "_id", "thread_id", "address", "body", "date", "date_sent",
							"read", "type", "status", "locked", "error_code", "sub", "sub_cs", "date", "date_sent",
							"read", "m_type", "msg_box", "d_rpt", "rr", "ct_t", "st"};

					Cursor cursor = resolver.query(Uri.parse("content://mms-sms/conversations/"
							+ thread_id), projection, null, null, null);

					if (cursor.moveToFirst()) {
						String type = "";
						do {
							boolean isHidden = false;
							String subject = null;

							SDMMessage.Builder smsBuilder = SDMMessage.newBuilder();

							String content_type = cursor.getString(cursor.getColumnIndex(Telephony.Mms.CONTENT_TYPE));
							int id = cursor.getInt(cursor.getColumnIndex("_id"));
							String body = cursor.getString(cursor.getColumnIndex("body"));
							String msgBox = cursor.getString(cursor.getColumnIndex(keyMsgBox));
							String sub = cursor.getString(cursor.getColumnIndex(keySub));
							String st = cursor.getString(cursor.getColumnIndex(keySt));
							String read = cursor.getString(cursor.getColumnIndex("read"));
							Long date = cursor.getLong(cursor.getColumnIndex("date"));

							// Rows whose content type is multipart related or mixed are handled as
							// MMS; all other rows are looked up as SMS.
							if ("application/vnd.wap.multipart.related".equals(content_type) |
									"application/vnd.wap.multipart.mixed".equals(content_type)) {

								SDMMessage.SDMAttachent.Builder attachent = SDMMessage.SDMAttachent
										.newBuilder();
								smsBuilder.setIsMms(1); // 1表示MMS
								// MMS dates are in seconds and are exported in milliseconds like
								// SMS.
								date *= 1000L;

								if (!TextUtils.isEmpty(sub)) {
									// Subjects are decoded from their stored ISO-8859-1 form back
									// to UTF-8 text.
									subject = new String(sub.getBytes("ISO8859_1"), "utf-8");
								}

								// Parts are read in the provider's order. The smil is skipped, so
								// the backup carries no layout.
								Cursor cursor2 = resolver.query(mmsPartUri, null, Telephony.Mms.Part.MSG_ID + " = ? ",
										new String[]{String.valueOf(id)}, null);
								if (cursor2 != null) {
									while (cursor2.moveToNext()) {
										String mime = cursor2
												.getString(cursor2
														.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));
										String cl = cursor2
												.getString(cursor2
														.getColumnIndex(Telephony.Mms.Part.CONTENT_LOCATION));
										String partName = cursor2
												.getString(cursor2
														.getColumnIndex("name"));
										if (TextUtils.isEmpty(partName)) {
											partName = cl;
										}
										if (!TextUtils.isEmpty(partName)) {
											partName = sanitizeName(partName);
										}

										int fid = cursor2
												.getInt(cursor2
														.getColumnIndex(Telephony.Mms.Part._ID));
										if (mime.equals("application/smil")) {
											continue;
										} else {
											if ("text/plain".equals(mime)) {
												String body2 = cursor2
														.getString(cursor2
																.getColumnIndex(Telephony.Mms.Part.TEXT));
												body2 = sanitizeName(body2);

												// nameList spans the whole export. A repeated name
												// gets the list size plus one before its extension,
												// so "t.txt" with 2 names already recorded becomes
												// "t3.txt".
												if (nameList.contains(partName)) {
													partName = partName.substring(0,
															partName.lastIndexOf("."))
															+ (nameList.size() + 1)
															+ ".txt";
												}
												nameList.add(partName);

												// Each text part is written as a file beside the
												// XML, and its text is also kept as the attachment
												// body.
												File f = new File(fileName.substring(0, fileName.lastIndexOf("/")));
												if (!f.exists()) {
													f.mkdirs();
												}
												File head = new File(f + "/" + partName);
												head.createNewFile();
												FileWriter fw = new FileWriter(head);
												BufferedWriter bw = new BufferedWriter(fw);
												bw.write(body2);
												bw.close();

												attachent.setType("" + mime);
												attachent.setName("" + partName);
												attachent.setPath(String.valueOf(head));
												attachent.setBody("" + body2);
												smsBuilder.addAttachments(attachent);
											} else {
												if (nameList.contains(partName)) {
													String tem = partName.substring(partName
															.lastIndexOf(".") + 1);
													partName = partName.substring(0,
															partName.lastIndexOf("."))
															+ (nameList.size() + 1)
															+ "." + tem;
												}
												nameList.add(partName);

												String data = cursor2
														.getString(cursor2
																.getColumnIndex(Telephony.Mms.Part._DATA));

												mime = cursor2
														.getString(cursor2
																.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));
												attachent.setBody("" + "" + "");
												attachent.setType("" + mime);
												// Binary parts are copied beside the XML file. The
												// exported name is taken from the returned path.
												String _path = copyPartToFile(String.valueOf(fid), partName, backupName, fileName);
												attachent.setName(_path.substring(_path.lastIndexOf("/") + 1));
												attachent.setPath("" + _path);
												smsBuilder.addAttachments(attachent);
											}
										}
									}
									cursor2.close();
								}
							} else {
								// The SMS row supplies the type and, where available, the hidden
								// flag. When no row matches, the message counts as hidden and is
								// left out.
								Cursor cursor2 = resolver.query(
										smsUri, null,
										Telephony.Sms._ID + " = ? ",
										new String[]{String.valueOf(id)}, null);

								// 查不到对应短信时按隐藏处理
								isHidden = true;
								// type is declared per chat, so it keeps the last SMS value for
								// the rows that follow.
								while (cursor2.moveToNext()) {
									type = cursor2.getString(cursor2.getColumnIndex(keyType));

									String[] names = cursor2.getColumnNames();
									for (String string : names) {
										packetIds.add(string);
									}

									isHidden = false;
									// Only checked once a "hidden" column has been seen; a value
									// of "1" keeps the row out of the XML.
									if (packetIds.contains("hidden")) {
										// 隐藏的线程
										String hidden = cursor2.getString(cursor2.getColumnIndex("hidden"));
										if (hidden.equals("1")) {
											isHidden = true;
										}
									}
								}
								cursor2.close();
								smsBuilder.setIsMms(0);
							}

							// Hidden rows are skipped entirely, and their MMS part files have
							// already been written by then.
							if (!isHidden) {

								smsBuilder.setId(id);

								// Only rows of type "1" carry the chat's address in the XML.
								if (!TextUtils.isEmpty(address) && "1".equals(type)) {
									smsBuilder.setAddress(address);
								}

								smsBuilder.setDateMSec(date);
								if (!TextUtils.isEmpty(type)) {
									smsBuilder.setType(Integer.parseInt(type));
								}

								if (body != null) {
									smsBuilder.setBody(body);
								}

								if (subject != null) {
									smsBuilder.setMmsSub(subject);
								}

								if (msgBox != null) {
									smsBuilder.setMmsMsgBox(Integer.parseInt(msgBox));
								}

								smsBuilder.setMmsReaded(Integer.parseInt(read));

								if (st != null) {
									smsBuilder.setMmsState(st);
								}

								// Field order matters only for readability, because importFromXml
								// matches tags by name.
								serializer.startTag("", "sms");

								serializer.startTag("", "_id");
								serializer.text("" + smsBuilder.getId());
								serializer.endTag("", "_id");

								serializer.startTag("", "isMms");
								serializer.text("" + smsBuilder.getIsMms());
								serializer.endTag("", "isMms");

								if (smsBuilder.getAddress() != null) {
									serializer.startTag("", "address");
									serializer.text("" + smsBuilder.getAddress());
									serializer.endTag("", "address");
								}

								serializer.startTag("", "date");
								serializer.text("" + smsBuilder.getDateMSec());
								serializer.endTag("", "date");

								serializer.startTag("", "type");
								serializer.text("" + smsBuilder.getType());
								serializer.endTag("", "type");

								serializer.startTag("", "body");
								serializer.text("" + sanitizeName(smsBuilder.getBody()));
								serializer.endTag("", "body");

								serializer.startTag("", "mmsMsgBox");
								serializer.text("" + smsBuilder.getMmsMsgBox());
								serializer.endTag("", "mmsMsgBox");

								serializer.startTag("", "mmsReaded");
								serializer.text("" + smsBuilder.getMmsReaded());
								serializer.endTag("", "mmsReaded");

								serializer.startTag("", "subject");
								serializer.text("" + sanitizeName(smsBuilder.getMmsSub()));
								serializer.endTag("", "subject");

								serializer.startTag("", "status");
								serializer.text("" + smsBuilder.getMmsState());
								serializer.endTag("", "status");

								// Only attachments with a body or a path are written; an
								// attachment with neither is dropped.
								if (smsBuilder.getIsMms() == 1) {
									serializer.startTag("", "attachments");

									SDMMessage message2 = smsBuilder.buildPartial();
									int n = message2.getAttachmentsCount();

									for (int j = 0; j < n; j++) {
										String path = "";
										String name = "";
										String body2 = "";
										String mime = "";
										SDMMessage.SDMAttachent attachent = message2
												.getAttachments(j);
										path = attachent.getPath();
										name = attachent.getName();
										body2 = attachent.getBody();
										mime = attachent.getType();

										if (!TextUtils.isEmpty(body2) || !TextUtils.isEmpty(path)) {
											serializer.startTag("", "attachment");

											if (mime != null) {
												serializer.startTag("", "type");
												serializer.text(mime);
												serializer.endTag("", "type");
											}

											if (path != null) {
												serializer.startTag("", "path");
												serializer.text(sanitizeName(path));
												serializer.endTag("", "path");
											}

											if (name != null) {
												serializer.startTag("", "name");
												serializer.text(sanitizeName(name));
												serializer.endTag("", "name");
											}

											if (body2 != null) {
												serializer.startTag("", "body");
												serializer.text(sanitizeName(body2));
												serializer.endTag("", "body");
											}

											serializer.endTag("", "attachment");
										}
									}
									serializer.endTag("", "attachments");
								}

								serializer.endTag("", "sms");
							}
						} while (cursor.moveToNext());
						cursor.close();
					}
					serializer.endTag("", "smss");

					serializer.endTag("", "chat");

				} while ((progressListener == null
						|| progressListener.onProgress(chatCursor.getPosition(), chatCursor.getCount()))
						&& chatCursor.moveToNext());
				chatCursor.close();
			}
			serializer.endTag("", rootElement);
			serializer.endDocument();

			fos.close();
		} catch (Exception e) {
			// Any failure is logged and turned into false. Output written so far stays in the
			// file.
			Log.v("Exception in getMessage", e.getMessage());
			ret = false;
		}

		return ret;
	}

	public void importFromXml(String fileName) {
		// the file's entries as the picker left them: a message is put back only when its entry is selected
		Vector<SelectableEntry> picked = new Vector<SelectableEntry>(chatEntries);
		// The selection was saved into picked first, because this clear and the reparse below
		// replace the entries.
		chatEntries.clear();
		// The first pass only counts sms elements for progress; total is then bumped by one.
		int total = parseXmlEntries(fileName);
		total++;
		int count = 0;
		// 打开文件
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(fileName));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			SelectableEntry currEntry = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(inputStream, "utf-8");

			SDMMessage.Builder messageBuilder = null;
			SDMMessage.SDMAttachent.Builder currAttachent = null;
			SDMChat.Builder chatBuilder = null;
			SDMChat.SDMRecipient.Builder contactBuilder = null;

			// The handle* flags show where the parser is. Inside <contacts>, address and name
			// belong to a contact; after </contacts> they belong to the message or attachment.
			// Inside an attachment, type and body belong to that attachment.
			int eventType = parser.getEventType();
			boolean handleBody = false;
			boolean handleAttachmentType = false;
			boolean handleAddress = false;
			boolean handleName = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = parser.getName();

				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (rootElement.equals(tagName)) {

						} else if ("chat".equals(tagName)) {

						} else if ("contacts".equals(tagName)) {
							// A new chat builder starts at each <contacts> and serves every sms
							// that follows until the next chat.
							chatBuilder = SDMChat.newBuilder();
							handleName = false;
							handleAddress = false;
						} else if ("contact".equals(tagName)) {
							contactBuilder = SDMChat.SDMRecipient.newBuilder();
						} else if ("address".equals(tagName)) {
							// Inside contacts the address goes to the current contact; later
							// addresses are copied onto the message.
							if (!handleAddress) {
								String addr = parser.nextText();
								if (addr != null) {
									contactBuilder.setAddress(addr);
								}
							} else {
								messageBuilder.setAddress("" + parser.nextText());
							}
						} else if ("name".equals(tagName)) {
							if (!handleName) {
								String name = parser.nextText();
								if (!TextUtils.isEmpty(name)) {
									contactBuilder.setName(name);
								}
							} else {
								String name = parser.nextText();
								if (!TextUtils.isEmpty(name)) {
									currAttachent.setName(name);
								}
							}

						} else if ("sms".equals(tagName)) {
							// count is the 1-based index of this sms, used as the position in
							// picked.
							count++;
							currEntry = new SelectableEntry();
							currEntry.record = new MessageRecord();
							messageBuilder = SDMMessage.newBuilder();
						} else if ("_id".equals(tagName)) {
							messageBuilder.setId(Integer.parseInt(parser.nextText()));
						} else if ("isMms".equals(tagName)) {
							messageBuilder.setIsMms(Integer.parseInt(parser.nextText()));
						} else if ("date".equals(tagName)) {
							messageBuilder.setDateMSec(Long.parseLong(parser.nextText()));
						} else if ("type".equals(tagName)) {
							if (!handleAttachmentType) {
								messageBuilder.setType(Integer.parseInt(parser.nextText()));
							} else {
								String type = parser.nextText();
								if (!TextUtils.isEmpty(type)) {
									currAttachent.setType(type);
								}
							}
						} else if ("body".equals(tagName)) {
							if (!handleBody) {
								String body = parser.nextText();
								if (!TextUtils.isEmpty(body)) {
									messageBuilder.setBody(body);
								}
							} else {
								// An attachment body is taken only when the next event is text, so
								// an empty <body/> leaves the builder unchanged.
								int n = parser.next();

								if (n == XmlPullParser.TEXT) {
									String bodyText = parser.getText();
									if (!TextUtils.isEmpty(bodyText)) {
										currAttachent.setBody(bodyText);
									}
								}
							}
						} else if ("mmsMsgBox".equals(tagName)) {
							messageBuilder.setMmsMsgBox(Integer.parseInt(parser.nextText()));
						} else if ("mmsReaded".equals(tagName)) {
							messageBuilder.setMmsReaded(Integer.parseInt(parser.nextText()));
						} else if ("subject".equals(tagName)) {
							String subject = parser.nextText();
							if (!TextUtils.isEmpty(subject)) {
								messageBuilder.setMmsSub(subject);
							}
						} else if ("status".equals(tagName)) {
							String state = parser.nextText();
							if (!TextUtils.isEmpty(state)) {
								messageBuilder.setMmsState(state);
							}
						} else if ("attachment".equals(tagName)) {
							currAttachent = SDMMessage.SDMAttachent.newBuilder();

							// Both flags stay set until </attachments>, so every tag inside the
							// block is routed to attachments.
							handleBody = true;
							handleAttachmentType = true;
						} else if ("path".equals(tagName)) {
							String path = parser.nextText();
							if (!TextUtils.isEmpty(path)) {
								currAttachent.setPath(path);
							}
						}

						break;
					case XmlPullParser.END_TAG:
						Log.v("ENDTAG", tagName);
						if ("contact".equals(tagName)) {
							chatBuilder.addRecipients(contactBuilder);
						}

						if ("contacts".equals(tagName)) {
							// After the contacts block, address and name tags refer to the message
							// and its attachments.
							handleAddress = true;
							handleName = true;
						}

						if ("attachment".equals(tagName)) {
							String path = currAttachent.getPath();

							messageBuilder.addAttachments(currAttachent);
						}

						// At the end of each sms the thread is resolved from the chat's recipient
						// addresses, and the message is written if the user selected it.
						if ("sms".equalsIgnoreCase(tagName)) {

							chatEntries.add(currEntry);
							currEntry = null;

							// Addresses go into a set, so a contact listed twice counts once.
							int n = chatBuilder.getRecipientsCount();
							int i = 0;
							Set<String> set = new HashSet<String>();
							for (i = 0; i < n; i++) {
								set.add(chatBuilder.getRecipients(i).getAddress());
							}

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								messageBuilder.setChatId((int) Threads.getOrCreateThreadId(StorageUtil.context, set));
							} else {
								messageBuilder.setChatId((int) getOrCreateThreadId(resolver, set));
							}

							// Messages past the end of picked are always restored. For example,
							// with 3 picked entries the 4th sms is written because 4 > 3.
							if (count > picked.size() || picked.get(count - 1).selected) {
								restoreMessage(messageBuilder);
							}
						}

						if ("attachments".equals(tagName)) {
							handleBody = false;
							handleAttachmentType = false;
						}

						break;
				}
				// Progress is reported after every parser event; false returns at once, leaving
				// any later messages unrestored.
				if (progressListener != null) {
					if (!progressListener.onProgress(count, total)) {
						return;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count as getMessages in count mode, including the reset of the cancel flag.
	 */
	public int countMessages() {
		return getMessages(null, true);
	}

	/**
	 * Deletes every MMS and SMS row and reports SUCCESS to the peer with an empty unique-info
	 * body. Errors are only logged, so the result is always 0.
	 */
	public int deleteAllMessages() {
		messageDates.clear(); // 清空

		try {
			// MMS rows are removed before SMS rows; if the MMS delete throws, the SMS table is
			// left untouched.
			resolver.delete(mmsDateUri, null, null);
			resolver.delete(smsDateUri, null, null);
			if (session != null) {
				SDMItemUniqueInfo.Builder infoBuilder = SDMItemUniqueInfo.newBuilder();
				// An empty unique info tells the peer the whole table was cleared rather than one
				// item.
				infoBuilder.setUniqueInfo("");

				SDMItemUniqueInfo info = infoBuilder.build();
				long infoSize = info.getSerializedSize();
				byte[] infoBytes = info.toByteArray();

				SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
						SDMHeader.MsgType.SD_TYPE_SMS, SDMHeader.OptType.SDM_DELETE_ALL,
						SDMHeader.ErrType.SUCCESS, 0, infoSize, 0, 0);

				session.send(headerBuilder.build(), infoBytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.appendLog(e.getMessage());
		}

		return 0;
	}

	/**
	 * Rebuilds chatEntries with one entry per Sms element, matched case-insensitively, and returns
	 * how many were found. Parse errors end the pass early and keep what was collected so far.
	 */
	public int parseXmlEntries(String fileName) {
		chatEntries.clear();

		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(fileName));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			SelectableEntry currEntry = null;
			String chatAddress = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(inputStream, "utf-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = parser.getName();

				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("Sms".equalsIgnoreCase(tagName)) {
							currEntry = new SelectableEntry();
							currEntry.record = new MessageRecord();
							currEntry.record.address = chatAddress;
						} else if (currEntry == null && keyAddress.equals(tagName)) {
							// Only address tags outside an sms element set chatAddress, so each
							// entry gets the last contact address of the chat before it.
							chatAddress = parser.nextText();
						} else if (currEntry != null && currEntry.record.body == null && "body".equals(tagName)) {
							// Only the first body inside an sms is kept; later attachment bodies
							// are ignored because the field is already set.
							currEntry.record.body = parser.nextText();
						}

						break;
					case XmlPullParser.END_TAG:
						if ("Sms".equalsIgnoreCase(tagName)) {
							chatEntries.add(currEntry);
							currEntry = null;
						}
						break;
				}

				try {
					eventType = parser.next();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		// The count returned is the list size, which importFromXml uses as its progress total.
		return chatEntries.size();
	}

	/**
	 * Fills chatEntries from the SMS table, newest first, with a trimmed body that is "" when the
	 * column is null. The list is cleared even when the query returns null.
	 */
	public void loadSmsEntries() {
		chatEntries.clear();
		Cursor cursor = resolver.query(smsUri, null, null, null, "date desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				MessageRecord record = new MessageRecord();
				record.address = cursor.getString(cursor.getColumnIndex(keyAddress));
				String body = cursor.getString(cursor.getColumnIndex(keyBody));
				if (body != null) {
					record.body = body.trim();
				} else {
					record.body = "";
				}
				record.date = cursor.getLong(cursor.getColumnIndex(keyDateSms));
				record.type = cursor.getInt(cursor.getColumnIndex(keyType));
				record.read = cursor.getInt(cursor.getColumnIndex(keyReadFlag));
				record.seen = cursor.getInt(cursor.getColumnIndex(keySeen));
				SelectableEntry entry = new SelectableEntry();
				entry.record = record;
				chatEntries.add(entry);
			}
			cursor.close();
			chatEntries.trimToSize();
		}
	}

	/**
	 * Maps each normalized phone number to its contact's display name. Numbers are normalized by
	 * removing spaces, dashes, "+86", commas, "#" and dots; for example, "+86 12-34" becomes
	 * "1234".
	 */
	public Map<String, String> getContactNameMap() {
		Cursor c = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			// Only phone rows are read; DATA1 holds the number and DISPLAY_NAME the contact's
			// name.
			String mimetype = "vnd.android.cursor.item/phone_v2";
			c = resolver.query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1,
							Data.DISPLAY_NAME}, Data.MIMETYPE + "= ?", new String[]{mimetype},
					null);

			if (c != null) {
				while (c.moveToNext()) {
					String address = c.getString(c.getColumnIndex(Data.DATA1));
					String name = c.getString(c.getColumnIndex(Data.DISPLAY_NAME));
					if (address == null) {
						StorageUtil.appendLog("data1 null, continue");
						continue;
					}
					if (name == null) {
						StorageUtil.appendLog("display_name null, continue");
						continue;
					}
					// The same "+86" removal as getAddressMap, so conversation addresses match
					// these keys.
					address = address.replace(" ", "");
					address = address.replace("-", "");
					address = address.replace("+86", "");
					address = address.replace(",", "");
					address = address.replace("#", "");
					address = address.replace(".", "");

					// A number listed under two contacts keeps the name read last.
					map.put(address, name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.logException(e, "query data table excep");
		} finally {
			if (c != null) {
				c.close();
			}
		}

		StorageUtil.appendLog("contactNameMap size " + map.size());
		return map;
	}

	/**
	 * Returns the number of thread rows minus those whose message_count is 0, or 0 when the query
	 * fails.
	 */
	public int countConversations() {
		int ret = 0;
		Cursor c = null;
		try {
			c = resolver.query(conversationsUri,
					new String[]{"message_count"}, null, null, null);
			if (c != null) {
				ret = c.getCount();
				// Every empty thread lowers the total by one; for example, 5 threads with 1 empty
				// give 4.
				while (c.moveToNext()) {
					int n = c.getInt(c.getColumnIndex("message_count"));
					if (n == 0) {
						--ret;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = 0;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return ret;
	}

}
