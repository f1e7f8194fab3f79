package com.galvador.syncdroid.transfer;

import SyncDroid.SDProtocol.SDMApp;
import SyncDroid.SDProtocol.SDMAudio;
import SyncDroid.SDProtocol.SDMBookmark;
import SyncDroid.SDProtocol.SDMCallLog;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMHeaderTag;
import SyncDroid.SDProtocol.SDMMessage;
import SyncDroid.SDProtocol.SDMPHONEINFO;
import SyncDroid.SDProtocol.SDMPhoto;
import SyncDroid.SDProtocol.SDMVideo;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.apps.BookmarkSource;
import com.galvador.syncdroid.apps.BookmarkSync;
import com.galvador.syncdroid.apps.CallLogSource;
import com.galvador.syncdroid.apps.ContactSelector;
import com.galvador.syncdroid.apps.ContactSyncHandler;
import com.galvador.syncdroid.apps.MessageFactory;
import com.galvador.syncdroid.apps.MmsManager;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends this phone's data to another phone's TcpServer in the frames a PC restore sends: records
 * one SDM_ADD each, files as begin, chunks and end. The sending screen's handler hears 257 (the
 * file's name), 258 (its progress), 259 (an item done, arg1 the MsgType number, arg2 its size:
 * 1 for a record) and 261 (the receiver is gone).
 */
public class DataSender {

	private static final int CHUNK = 100 * 1024;

	private static DataSender instance = null;

	private final ContentResolver resolver;
	private Socket socket = null;
	private Handler handler = null;

	private DataSender(ContentResolver resolver) {
		this.resolver = resolver;
	}

	public static synchronized DataSender getInstance(ContentResolver resolver) {
		if (instance == null) {
			instance = new DataSender(resolver);
		}
		return instance;
	}

	/** Connects to the receiver, closing the link that an earlier, unfinished send left open. */
	public boolean connect(String ip, int port) {
		if (socket != null) {
			close();
		}
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), 5000);
			socket.setTcpNoDelay(true);
			return true;
		} catch (IOException e) {
			StorageUtil.logException(e, "connect " + ip);
			return false;
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** 1 when the receiver is the default SMS app, 0 when it is not (it is then asked), -1 when it is gone. */
	public int requestDeviceInfo() {
		SDMHeader reply = request(header(MsgType.SD_TYPE_PHONEINFO, OptType.SDM_GET, ErrType.SUCCESS, 1, 0, 0, 0), null);
		return reply == null ? -1 : (int) reply.getNParam2();
	}

	/** The receiver's free internal storage in MB, or -1 when it is gone. */
	public long getInternalCardAvailableSize() {
		try {
			send(header(MsgType.SD_TYPE_PHONEINFO, OptType.SDM_GET, ErrType.SUCCESS, 0, 0, 0, 0), null);
			SDMHeader reply = readHeader();
			byte[] body = new byte[(int) reply.getNDataLen()];
			new DataInputStream(socket.getInputStream()).readFully(body);
			return SDMPHONEINFO.parseFrom(body).getInternalCardAvaiableSizeMB();
		} catch (Exception e) {
			StorageUtil.logException(e, "device info");
			return -1;
		}
	}

	/** Tells the receiver that the transfer starts or ends. */
	public void sendSyncState(boolean start) {
		request(header(MsgType.SD_TYPE_STATUS, OptType.SDM_ADD, ErrType.SUCCESS, start ? 0 : 2, 0, 0, 0), null);
	}

	/**
	 * Sends one category: its records, or the files whose media store ids (app uids for APKs) are
	 * given. Stops when the user stops the transfer.
	 */
	public void syncCategory(MsgType type, long[] ids, long total) {
		List<GeneratedMessage> records = ids == null ? readRecords(type) : null;
		int count = ids == null ? records.size() : ids.length;
		request(header(MsgType.SD_TYPE_STATUS, OptType.SDM_ADD, ErrType.ALL_SUCCESS, type.getNumber(), count, total, 0), null);
		for (int i = 0; i < count && !StorageUtil.cancelRequested; i++) {
			boolean sent = ids == null ? sendRecord(type, records.get(i)) : sendFile(type, ids[i]);
			if (socket == null) {
				return;
			}
			if (sent) {
				post(259, type.getNumber(), ids == null ? 1 : (int) Math.min(Integer.MAX_VALUE, lastFileSize), null);
			}
		}
	}

	public void disconnect() {
		if (socket != null) {
			send(header(MsgType.SD_TYPE_STATUS, OptType.SDM_GET, ErrType.SUCCESS, 100, 0, 0, 0), null);
			close();
		}
	}

	private List<GeneratedMessage> readRecords(MsgType type) {
		List<GeneratedMessage> records = new ArrayList<GeneratedMessage>();
		File xml = new File(StorageUtil.context.getCacheDir(), "clone.xml");
		if (type == MsgType.SD_TYPE_SMS) {
			MmsManager sms = new MmsManager(resolver, null);
			sms.loadSmsEntries();
			for (int i = 0; i < sms.getEntryCount(); i++) {
				MmsManager.MessageRecord r = sms.getEntry(i).record;
				records.add(SDMMessage.newBuilder().setIsMms(0).setChatId(-1).setAddress(r.address).setBody(r.body)
						.setDateMSec(r.date).setType(r.type).setMmsReaded(r.read).build());
			}
		} else if (type == MsgType.SD_TYPE_BOOKMARK) {
			BookmarkSource bookmarks = new BookmarkSource(resolver);
			if (new BookmarkSync(resolver, null).exportToXml(xml.getPath())) {
				bookmarks.loadFromFile(xml.getPath());
			}
			for (int i = 0; i < bookmarks.getBookmarkCount(); i++) {
				BookmarkSource.Bookmark b = bookmarks.getBookmark(i).bookmark;
				records.add(SDMBookmark.newBuilder().setBookmark(1).setTitle(b.name == null ? "" : b.name).setUrl(b.url).build());
			}
		} else if (type == MsgType.SD_TYPE_CALLLOG) {
			CallLogSource calls = new CallLogSource(resolver);
			calls.loadFromCallLog();
			for (int i = 0; i < calls.getCallCount(); i++) {
				CallLogSource.CallRecord r = calls.getCall(i).record;
				SDMCallLog.CallType callType = SDMCallLog.CallType.valueOf(r.type);
				records.add(SDMCallLog.newBuilder().setCallNum(r.address).setCallDateMSec(r.date).setCallDurationSec(r.duration)
						.setCallType(callType == null ? SDMCallLog.CallType.MISSED_TYPE : callType).build());
			}
		} else if (type == MsgType.SD_TYPE_CONTACT) {
			ContactSelector contacts = new ContactSelector(resolver);
			if (new ContactSyncHandler(resolver, null).exportXml(xml.getPath())) {
				contacts.loadFromFile(xml.getPath());
			}
			for (int i = 0; i < contacts.getCount(); i++) {
				records.add(contacts.getItem(i).contact);
			}
		}
		xml.delete();
		return records;
	}

	private boolean sendRecord(MsgType type, GeneratedMessage record) {
		long param2 = type == MsgType.SD_TYPE_SMS ? 2 : 0;
		long param3 = type == MsgType.SD_TYPE_CONTACT ? 3 : 0;
		return request(header(type, OptType.SDM_ADD, ErrType.SUCCESS, 0, param2, param3, record.getSerializedSize()),
				record.toByteArray()) != null;
	}

	private long lastFileSize = 0;

	private boolean sendFile(MsgType type, long id) {
		String[] file = findFile(type, id);
		if (file == null) {
			return false;
		}
		File source = new File(file[0]);
		lastFileSize = source.length();
		post(257, 0, 0, type == MsgType.SD_TYPE_APP ? file[1] : file[0]);
		byte[] head = begin(type, file[0], file[1], lastFileSize);
		if (!send(header(type, OptType.SDM_ADD, ErrType.SUCCESS, 0, 1, 2, head.length), head)) {
			return false;
		}
		try (InputStream input = new FileInputStream(source)) {
			byte[] buffer = new byte[CHUNK];
			long sent = 0;
			int n;
			while ((n = input.read(buffer)) > 0 && !StorageUtil.cancelRequested) {
				if (request(header(type, OptType.SDM_ADD, ErrType.SUCCESS, 1, 1, 20, 0), chunk(type, ByteString.copyFrom(buffer, 0, n), n)) == null) {
					return false;
				}
				sent += n;
				post(258, (int) Math.max(1, Math.min(Integer.MAX_VALUE, sent)), 0, lastFileSize);
			}
		} catch (IOException e) {
			StorageUtil.logException(e, "read " + file[0]);
		}
		return request(header(type, OptType.SDM_ADD, ErrType.SUCCESS, 2, 1, 0, 0), head) != null;
	}

	/** The file's path and name: from the media store for media, from the package manager for an app's uid. */
	private String[] findFile(MsgType type, long id) {
		if (type == MsgType.SD_TYPE_APP) {
			PackageManager pm = StorageUtil.context.getPackageManager();
			String[] packages = pm.getPackagesForUid((int) id);
			try {
				ApplicationInfo app = pm.getApplicationInfo(packages[0], 0);
				return new String[] { app.publicSourceDir, app.loadLabel(pm).toString() };
			} catch (Exception e) {
				return null;
			}
		}
		Uri uri = type == MsgType.SD_TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
				: type == MsgType.SD_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA },
				MediaStore.MediaColumns._ID + " = ?", new String[] { String.valueOf(id) }, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? new String[] { cursor.getString(0), new File(cursor.getString(0)).getName() } : null;
		} finally {
			cursor.close();
		}
	}

	private static byte[] begin(MsgType type, String path, String name, long size) {
		switch (type) {
		case SD_TYPE_APP:
			return SDMApp.newBuilder().setAppLabel(name).setAppApkPathName(path).setAppFileSize(size).build().toByteArray();
		case SD_TYPE_AUDIO:
			return SDMAudio.newBuilder().setTitle(name).setPathName(path).setFileSize(size).build().toByteArray();
		case SD_TYPE_VIDEO:
			return SDMVideo.newBuilder().setVideoTitle(name).setVideoPath(path).setVideoFileSize(size).build().toByteArray();
		default:
			return SDMPhoto.newBuilder().setTitle(name).setPath(path).setFileSize(size).build().toByteArray();
		}
	}

	private static byte[] chunk(MsgType type, ByteString data, int len) {
		switch (type) {
		case SD_TYPE_APP:
			return SDMApp.newBuilder().setAppData(data).setAppDataLen(len).build().toByteArray();
		case SD_TYPE_AUDIO:
			return SDMAudio.newBuilder().setData(data).setDataLen(len).build().toByteArray();
		case SD_TYPE_VIDEO:
			return SDMVideo.newBuilder().setVideoData(data).setVideoDataLen(len).build().toByteArray();
		default:
			return SDMPhoto.newBuilder().setData(data).setDataLen(len).build().toByteArray();
		}
	}

	private static SDMHeader header(MsgType type, OptType opt, ErrType err, long param1, long param2, long param3, long dataLen) {
		return MessageFactory.buildHeader(SDMHeader.MsgFlag.Req, type, opt, err, 0, dataLen, param1, param2, param3).build();
	}

	/** Sends a frame and reads the receiver's reply, whose body is skipped; null when the link fails. */
	private SDMHeader request(SDMHeader header, byte[] body) {
		if (!send(header.toBuilder().setNDataLen(body == null ? 0 : body.length).build(), body)) {
			return null;
		}
		try {
			SDMHeader reply = readHeader();
			new DataInputStream(socket.getInputStream()).skipBytes((int) reply.getNDataLen());
			if (reply.getNParam3() == -1) {
				// the receiver's Stop ends the sending as this phone's own Stop does
				StorageUtil.cancelRequested = true;
			}
			return reply;
		} catch (Exception e) {
			StorageUtil.logException(e, "read reply");
			lost();
			return null;
		}
	}

	private boolean send(SDMHeader header, byte[] body) {
		if (socket == null) {
			return false;
		}
		try {
			OutputStream output = socket.getOutputStream();
			output.write(SDMHeaderTag.newBuilder().setHeadLen(header.getSerializedSize()).build().toByteArray());
			output.write(header.toByteArray());
			if (body != null) {
				output.write(body);
			}
			output.flush();
			return true;
		} catch (IOException e) {
			StorageUtil.logException(e, "send");
			lost();
			return false;
		}
	}

	private SDMHeader readHeader() throws IOException {
		DataInputStream input = new DataInputStream(socket.getInputStream());
		byte[] tag = new byte[5];
		input.readFully(tag);
		byte[] header = new byte[SDMHeaderTag.parseFrom(tag).getHeadLen()];
		input.readFully(header);
		return SDMHeader.parseFrom(header);
	}

	private void close() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}

	/** The receiver is gone: the sending screen closes. */
	private void lost() {
		close();
		post(261, 0, 0, null);
	}

	private void post(int what, int arg1, int arg2, Object obj) {
		if (handler != null) {
			handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		}
	}
}
