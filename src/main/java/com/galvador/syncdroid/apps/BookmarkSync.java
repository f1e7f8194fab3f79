package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Syncs browser bookmarks over the session. StorageUtil.cancelRequested is used here as a shared stop
 * flag: the loops check it, a CANCEL reply sets it, and handleCommand clears it.
 */
public class BookmarkSync extends SyncBase {
	static public String tag = BookmarkSync.class.getSimpleName();

	/**
	 * Called by exportToXml once per written bookmark; returning false stops the export early, but
	 * the document is still closed and counts as written.
	 */
	public interface ProgressListener {
		public boolean onProgress(int pos, int total);
	}

	/**
	 * Stays null unless setListener is called, in which case exportToXml reports no progress.
	 */
	protected ProgressListener listener = null;

	/**
	 * When folder is non-null, addBookmark stores every new bookmark with folder "0"; the string's
	 * own value is never read here.
	 */
	static class FolderConfig {
		public String folder = null;
	}

	protected FolderConfig folderConfig = new FolderConfig();

	public BookmarkSync(ContentResolver resolver, TcpSession session) {
		super(resolver, session);
	}

	public int countBookmarks() {
		// A null header means no preview limit and no sending, so this returns the number of rows
		// whose bookmark column is 1, including rows with a null url.
		return sendBookmarks(null, true);
	}

	protected int addBookmark(SDProtocol.SDMBookmark bookmark) {
		return addBookmark(bookmark, null, false);
	}

	/**
	 * Returns 1 when a bookmark with the same url already exists, 0 when checkOnly is set and none
	 * exists or when the insert succeeds, and -1 when the insert fails. A bookmark with no url
	 * skips the duplicate check and is always inserted unless checkOnly is set.
	 */
	protected int addBookmark(SDProtocol.SDMBookmark bookmark, SDProtocol.SDMItemUniqueInfo.Builder uniqueInfo, boolean checkOnly) {
		if (bookmark.hasUrl()) {
			if (bookmarkExists(bookmark.getUrl()))
				return 1;
		}
		if (checkOnly)
			return 0;

		ContentValues values = new ContentValues();
		Uri uri = null;
		Integer isBookmark = 1;
		values.put("bookmark", isBookmark);
		
		if (bookmark.hasTitle()) {
			values.put("title", bookmark.getTitle());
		}
		if (bookmark.hasUrl()) {
			values.put("url", bookmark.getUrl());
		}

		if (folderConfig.folder != null) {
			values.put("folder", "0");
		}

		try {
			uri = resolver.insert(Uri.parse("content://browser/bookmarks"), values);
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.appendLog("add bookmark err. " + e.getMessage());
		}

		// A failed insert can show up either as an exception or as a null Uri; both end up here.
		if (uri == null) {
			StorageUtil.appendLog("error: add bookmark failed");
			return -1;
		} else {
			if (uniqueInfo != null) {
				// The new row id is parsed from the returned Uri, e.g. ".../bookmarks/42" gives
				// "42", which handleCommand returns to the peer.
				uniqueInfo.setUniqueInfo(String.valueOf(ContentUris.parseId(uri)));
			}
			Log.v(tag, uri.toString());
		}

		return 0;
	}

	/**
	 * @return 0 if success, -1 if error, count if countOnly is set
	 */
	public int sendBookmarks(SDProtocol.SDMHeader headerReq, boolean countOnly) {
		Uri uri = Uri.parse("content://browser/bookmarks");

		int count = 0;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.logException(e, "bookmark");
		}

		if (cursor == null)
			return -1;

		boolean ifTest = false;
		if (headerReq != null) {
			// When NParam3 is 1, at most StorageUtil.previewLimit bookmarks are sent.
			if (headerReq.getNParam3() == 1)
				ifTest = true;
		}

		// In send mode each bookmark is one request/response exchange: it sends one header plus
		// payload, then blocks on receiveHeader before reading the next row.
		try {
			// The loop stops as soon as the peer cancels, because the CANCEL reply sets cancelRequested.
			while (cursor.moveToNext() && !StorageUtil.cancelRequested) {
				int isBookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
				// type = 0 for history, type = 1 for bookmark
				if (isBookmark == 1) {
					if (countOnly)
						count++;
					else {
						String title = cursor.getString(cursor.getColumnIndex("title"));
						String url = cursor.getString(cursor.getColumnIndex("url"));
						Log.d(tag, "bookmark: " + url + " title: " + title);
						// In send mode rows with a null url are skipped and not counted, unlike
						// count mode.
						if (url != null) {
							SDProtocol.SDMBookmark.Builder sdmBuilder = SDProtocol.SDMBookmark.newBuilder();
							sdmBuilder.setBookmark(isBookmark);
							if (title != null)
								sdmBuilder.setTitle(title);
							if (url != null)
								sdmBuilder.setUrl(url);
							SDProtocol.SDMBookmark sdmBookmark = sdmBuilder.build();

							SDProtocol.SDMHeader.Builder hBuilder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_BOOKMARK,
									SDProtocol.SDMHeader.OptType.SDM_GET, SDProtocol.SDMHeader.ErrType.SUCCESS, 0, sdmBookmark.getSerializedSize());

							if (session != null) {

								int ret = session.send(hBuilder.build(), sdmBookmark.toByteArray());

								// A negative send result ends the loop, but the method still
								// returns 0.
								if (ret < 0)
									break;
								SDProtocol.SDMHeader response = session.receiveHeader();
								if (response.getNError() == SDProtocol.SDMHeader.ErrType.CANCEL) {
									StorageUtil.cancelRequested = true;
								}
							}
							count++;
							// With a preview request and a previewLimit of 5, the loop stops right
							// after the fifth bookmark is sent and acknowledged.
							if (ifTest && count >= StorageUtil.previewLimit)
								break;

						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure during the loop is only logged; the caller still gets 0, or the partial
			// count in count mode.
			StorageUtil.appendLog("bookmark exception: " + e.getMessage());
		} finally {
			if (!cursor.isClosed())
				cursor.close();
		}
		
		return (countOnly ? count : 0);
	}

	public int handleCommand(SDProtocol.SDMHeader header, byte[] data) {
		SDProtocol.SDMHeader headerRes = null;
		// uniqueInfo, addRcd and storage are filled in by the add path and go into the common
		// SUCCESS reply at the end; the ALL_SUCCESS, CANCEL and delete-all paths return earlier
		// with their own replies.
		SDProtocol.SDMHeader.OptType cmd = header.getNOptType();
		long uniqueInfoLen = 0;
		SDProtocol.SDMItemUniqueInfo uniqueInfo = null;
		long addRcd = 0;
		long delRcd = 0;
		long storage = 0;
		
		// 1. Cancel operation. Update
		if ((header.getNError() == ErrType.ALL_SUCCESS)) { // Operation all end SUCCESS.
			headerRes = MessageFactory.buildHeader(MsgFlag.Res, header.getNType(), header.getNOptType(), header.getNError()).build();
			return session.send(headerRes, null);
		} else if (header.getNError() == ErrType.CANCEL) { //Operation cancel, PC no more data to send.
			// Clearing the flag here lets the next streaming or deleting loop run again after the
			// peer cancelled.
			StorageUtil.cancelRequested = false;
			headerRes = MessageFactory.buildHeader(MsgFlag.Res, header.getNType(), header.getNOptType(), header.getNError()).build();
			return session.send(headerRes, null);
		}
		// --2.  delete single message
		else if (cmd == OptType.SDM_DELETE) {
			SDProtocol.SDMItemUniqueInfo uniqueObj = null;
			try {
				uniqueObj = SDProtocol.SDMItemUniqueInfo.parseFrom(data);
			} catch (InvalidProtocolBufferException of) {
				of.printStackTrace();
			}

			// A payload that does not parse is ignored, and the peer still gets the common SUCCESS
			// reply below.
			if (uniqueObj != null) {
				String where = "_id" + " = ?";
				// The unique info is treated as the row _id, the same value addBookmark hands back
				// after an insert.
				resolver.delete(Uri.parse("content://browser/bookmarks"), where, new String[] { uniqueObj.getUniqueInfo() });
			}
		}
		// --3. delete all messages
		else if (cmd == OptType.SDM_DELETE_ALL) {
			SDProtocol.SDMHeader.ErrType delStatus = SDProtocol.SDMHeader.ErrType.ALL_SUCCESS;

			if (deleteAllBookmarks() < 0)
				delStatus = SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR;

			// A cancel seen during deleteAllBookmarks overrides any error status, and the flag is
			// cleared so later operations are not stopped.
			if (StorageUtil.cancelRequested) {
				delStatus = SDProtocol.SDMHeader.ErrType.CANCEL;
				StorageUtil.cancelRequested = false;
			}
			SDProtocol.SDMHeader.Builder hbuilder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), delStatus);

			return session.send(hbuilder.build(), null);
		}
		// 4. Both add or modify.
		else {
			SDProtocol.SDMBookmark bookmark = null;
			try {
				bookmark = SDProtocol.SDMBookmark.parseFrom(data);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}

			if (bookmark == null)
				return -1;

			if (cmd == OptType.SDM_ADD) {
				boolean onlyCheck = false;
				// When nParam1 is 1 the peer only asks whether the bookmark exists; nothing is
				// inserted and no unique info is returned.
				if (header.getNParam1() == 1)
					onlyCheck = true;

				SDProtocol.SDMItemUniqueInfo.Builder uniqueBuilder = SDProtocol.SDMItemUniqueInfo.newBuilder();
				// addBookmark
				int ret = addBookmark(bookmark, uniqueBuilder, onlyCheck);
				if (ret < 0)
					return -1;
				if (uniqueBuilder.hasUniqueInfo()) {
					uniqueInfo = uniqueBuilder.build();
				}
				// addRcd is 1 only when the bookmark already existed, so the peer can tell
				// duplicates from new inserts.
				addRcd = ret == 1 ? 1 : 0;
			}
		}

		byte[] uniqueInfoData = null;
		if (uniqueInfo != null) {
			uniqueInfoLen = uniqueInfo.getSerializedSize();
			uniqueInfoData = uniqueInfo.toByteArray();
		}
		
		// ~0 is the int -1, so storage is -1 (all bits set) when the receiver has stopped and 0
		// otherwise.
		storage = StorageUtil.receiverStopped ? (~0) : 0;
		headerRes = MessageFactory.buildHeader(MsgFlag.Res, header.getNType(), header.getNOptType(), ErrType.SUCCESS, 0, uniqueInfoLen, addRcd, delRcd, storage).build();
		
		session.send(headerRes, uniqueInfoData);
		// Returns 0 whatever session.send returns on this path.
		return 0;
	}

	public void setListener(ProgressListener l) {
		this.listener = l;
	}

	public boolean exportToXml(String path) {
		boolean rc = false;
		Uri uri = Uri.parse("content://browser/bookmarks");
		Cursor cursor = resolver.query(uri, null, null, null, null);

		if (cursor != null) {
			try {
			XmlSerializer serializer = Xml.newSerializer();
			File f = new File(path);
			FileWriter out = new FileWriter(f);
			serializer.setOutput(out);

			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "BookmarkRecords");
			// Only bookmark rows are written; each record gets url and name, empty parent and type
			// elements, and a folder element only when the provider has a folder column.
			while (cursor.moveToNext()) {
				int isBookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
				if (isBookmark != 1)
					continue;

				String title = cursor.getString(cursor.getColumnIndex("title"));
				String url = cursor.getString(cursor.getColumnIndex("url"));

				int folderIdx = cursor.getColumnIndex("folder");

				serializer.startTag("", "bookmark");

				serializer.startTag("", "url");
				if (url != null) {
					serializer.text(url);
				}
				serializer.endTag("", "url");

				serializer.startTag("", "name");
				if (title != null) {
					serializer.text(title);
				}
				serializer.endTag("", "name");

				serializer.startTag("", "parent");
				serializer.endTag("", "parent");

				serializer.startTag("", "type");
				serializer.endTag("", "type");

				if (folderIdx >= 0) {
					serializer.startTag("", "folder");
					serializer.text(cursor.getString(folderIdx));
					serializer.endTag("", "folder");
				}

				serializer.endTag("", "bookmark");

				if (listener != null) {
					// getPosition is zero-based, so the last row reports a position of getCount()
					// minus 1.
					if (!listener.onProgress(cursor.getPosition(), cursor.getCount()))
						break;
				}
			}

			serializer.endTag("", "BookmarkRecords");
			serializer.endDocument();

			out.close();
			rc = true;
			} catch (IllegalArgumentException e) {
				rc = false;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				rc = false;
				e.printStackTrace();
			} catch (IOException e) {
				rc = false;
				e.printStackTrace();
			} catch (Exception e) {
				rc = false;
				e.printStackTrace();
			}

			// The cursor is closed on both success and failure, since the catch blocks do not
			// return.
			if (!cursor.isClosed())
				cursor.close();
		}

		return rc;
	}

	/**
	 * Returns 0, or -1 when a delete fails or the query gives no cursor, which throws inside the
	 * try block.
	 */
	public int deleteAllBookmarks() {
		int count = 0;

		try {
			Cursor cursor = resolver.query(Uri.parse("content://browser/bookmarks"), null, null, null, null);
			StringBuilder whereClause = new StringBuilder();
			long firstChildId = -1;

			// The first row, if it is a bookmark, is held back in firstChildId and deleted only
			// after every batch. Each other bookmark adds its _id to an OR list that is deleted at
			// the last row or at 990 ids. Example with ids 1 to 5, all bookmarks: id 1 is held,
			// ids 2 to 4 are appended with " OR ", and at id 5 (isLast) "_id=2 OR _id=3 OR _id=4
			// OR _id=5" is deleted, then "_id=1".
			while (cursor.moveToNext() && !StorageUtil.cancelRequested) {
				int isBookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));

				if (isBookmark != 1)
					continue;

				if (cursor.isFirst()) {
					firstChildId = cursor.getLong(cursor.getColumnIndex("_id"));
					continue;
				}

				// Delete in batches of at most 990 ids
				count++;
				// count reaches 990 on the 990th queued id, so a full batch holds exactly 990 ids;
				// count is reset after each delete.
				if (cursor.isLast() || (count == 990)) {
					whereClause.append("_id=" + cursor.getLong(cursor.getColumnIndex("_id")));

					count = resolver.delete(Uri.parse("content://browser/bookmarks"), whereClause.toString(), null);
					Log.v(tag, "deleted " + count);

					whereClause.delete(0, whereClause.length());
					count = 0;
					
					// After each batch the peer is sent a SUCCESS header with an item-unique-info
					// payload, one per batch.
					if (session != null) {
						SDMItemUniqueInfo.Builder uniqeInfoBuilder = SDMItemUniqueInfo.newBuilder();
						uniqeInfoBuilder.setUniqueInfo("");
						SDMItemUniqueInfo uniqueMmsInfo = uniqeInfoBuilder.build();
						long count1 = uniqueMmsInfo.getSerializedSize();
						byte[] data1 = uniqueMmsInfo.toByteArray();

						SDProtocol.SDMHeader.Builder hBuilder =
								MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_BOOKMARK, OptType.SDM_DELETE_ALL, ErrType.SUCCESS, 0, count1, 0, 0);

						session.send(hBuilder.build(), data1);
					}
				} else {
					whereClause.append("_id=" + cursor.getLong(cursor.getColumnIndex("_id"))).append(" OR ");
				}
			}
			if (!cursor.isClosed())
				cursor.close();

			// Delete a batch left open when the last row is not a bookmark
			if (whereClause.length() > 0) {
				// An open batch always ends with a trailing " OR ", which is cut off before the
				// delete; this also covers a batch left open when a cancel stops the loop.
				whereClause.setLength(whereClause.length() - " OR ".length());
				count = resolver.delete(Uri.parse("content://browser/bookmarks"), whereClause.toString(), null);
				Log.v(tag, "deleted " + count);
			}

			if (firstChildId != -1) {
				count = resolver.delete(Uri.parse("content://browser/bookmarks"), "_id=" + firstChildId, null);
				Log.v(tag, "deleted " + count);
			}
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.appendLog(e.getMessage());
			return -1;
		}

		return 0;
	}

	public boolean bookmarkExists(String url) {
		boolean exists = false;
		try {
			// A query failure, including a null cursor, is caught below and reported as not
			// existing.
			Cursor cursor = resolver.query(Uri.parse("content://browser/bookmarks"), null, "url=?", new String[] { url }, null);

			while (cursor.moveToNext()) {
				// A matching url only counts if that row's bookmark column is 1, so history rows
				// with the same url do not block an add.
				if (cursor.getInt(cursor.getColumnIndex("bookmark")) == 1) {
					Log.v(tag, "exist: " + url);
					exists = true;
				}
			}
			if (!cursor.isClosed())
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.appendLog(e.getMessage());
		}
		
		return exists;
	}
}
