/*
 * Serves the video side of a sync protocol over a TCP session. It lists MediaStore videos to the
 * client, receives uploaded video files in chunks, deletes and renames videos, and returns
 * single-video records with thumbnails. handleRequest is the single entry point: it checks error
 * codes and operation types and routes adds to handleTransfer. handleTransfer keeps one upload's
 * state in outputStream, documentFile and dstPath across its begin (0), data (1) and end (2/3)
 * phases, so those phases must arrive in that order on the same instance. Outgoing file sends set
 * currentVideo before calling the inherited sendFile, and the create*Message overrides read that
 * field.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.FileLogger;
import com.galvador.syncdroid.LocalBackupService;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.files.FileDeleter;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extends FileSaver with video-specific message builders, a default save path and MediaStore video
 * row deletion. resolver and session come from the superclass; static methods such as
 * queryVideoById also use resolver, so it is a static member there.
 */
public class VideoSyncHandler extends FileSaver {
    private static final String TAG = VideoSyncHandler.class.getSimpleName();
    /**
     * Sink for the upload in progress. It is opened in the begin phase, written by each data
     * chunk, and closed and nulled at the end phase or on CANCEL. While it is null, incoming
     * chunks are discarded.
     */
    OutputStream outputStream = null;
    /**
     * Set only when the destination needed the document API. At the end phase, a non-null value
     * decides that the ".tmp" suffix is dropped through DocumentFile.renameTo rather than
     * File.renameTo.
     */
    DocumentFile documentFile = null;
    /**
     * Final destination of the current upload. Bytes go to dstPath + ".tmp" until the end phase
     * renames the file, and CANCEL deletes that same ".tmp" path.
     */
    public String dstPath = null;
    public String videoTitle = null;
    public long totalSize = 0;
    /**
     * Overwritten with the length of the latest chunk on every data message rather than summed.
     */
    public long receivedSize = 0;
    /**
     * Client-supplied filter entries collected through SDM_SET_REQUIRED_DATA_INFO and consumed by
     * removeMatchingVideo during an outgoing sync. sendVideoList clears it afterwards, so each
     * filter applies to one sync.
     */
    ArrayList<SDProtocol.SDMVideo> videoList = new ArrayList<SDProtocol.SDMVideo>();
    /**
     * Metadata of the file being sent by sendFile. It must be assigned before sendFile runs,
     * because the begin, data and finish message builders all read it.
     */
    SDProtocol.SDMVideo currentVideo;

    public VideoSyncHandler(ContentResolver contentResolver, TcpSession s) {
        super(contentResolver, s);
    }

    /**
     * Renames a video to the client's title while keeping its folder and extension. For example,
     * path /sdcard/Movies/a.mp4 with title "b" becomes /sdcard/Movies/b.mp4. Returns the number of
     * MediaStore rows updated, which is 0 when no title is present.
     */
    private int renameVideo(SDProtocol.SDMVideo video) {
        int result = 0;
        int videoId = video.getVideoId();
        if (video.hasVideoTitle()) {
            // getName keeps only the last path segment of the title, so a title containing slashes
            // cannot move the file into another folder.
            String newName = new File(video.getVideoTitle()).getName();
            String oldPath = video.getVideoPath();
            // The extension is everything after the last dot. If the path has no dot, lastIndexOf
            // returns -1 and ext becomes the whole path.
            String ext = oldPath.substring(oldPath.lastIndexOf(".") + 1);
            String folder = oldPath.substring(0, oldPath.lastIndexOf("/"));
            String name = newName + "." + ext;
            String targetPath = folder + "/" + newName + "." + ext;

            android.net.Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, newName);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Video.Media.DATA, targetPath);

            // The row update, keyed by _id, runs before the file is moved and independently of it.
            // The return value reflects only the update; whether renameTo succeeded is only
            // logged.
            result = resolver.update(uri, values, "_id = ? ", new String[] {videoId + ""});

            boolean renameResult = new File(oldPath).renameTo(new File(targetPath));
            StorageUtil.appendLog("Video" + oldPath + " reNameResult " + renameResult);

            // Re-reads the row by its new path and sends it with SDM_UPDATE, so the client gets
            // the stored values rather than the requested ones.
            sendVideoInfo(true, targetPath);
        }

        return result;
    }

    /**
     * Looks up one video including its thumbnail. A non-empty path is also matched against _data,
     * so an id that now belongs to a different file yields null. Callers turn null into an
     * UNKNOWN_ERROR reply.
     */
    protected static SDProtocol.SDMVideo queryVideoById(long videoId, String videoPath) {
        SDProtocol.SDMVideo bookmarkConfig = null;
        String sql = MediaStore.Video.Media._ID + " = ? ";
        String[] args = new String[] {String.valueOf(videoId)};
        if (!TextUtils.isEmpty(videoPath)) {
            sql = MediaStore.Video.Media._ID + " = ? AND " + MediaStore.Video.Media.DATA + " = ?";
            args = new String[] {String.valueOf(videoId), videoPath};
        }
        // The cursor is closed on both branches. Only the first matching row is used.
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, sql, args, null);
        if (cursor != null && cursor.moveToFirst()){
            bookmarkConfig = cursorToVideo(cursor, true);
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }else{
            if (cursor != null) {
                cursor.close();
            }
            StorageUtil.appendLog("query video by id failed, not found " + videoPath);
        }
        return bookmarkConfig;
    }

    // column -> object
    private static SDProtocol.SDMVideo cursorToVideo(Cursor cursor, boolean getThumbnail) {
        // Builds an SDMVideo from the row the cursor currently points at, so the caller must have
        // positioned it first. The extension comes from the display name after its last dot. The
        // added and modified dates are read as strings and parsed as base-10 longs.
        ByteString bitImage = null;
        int videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        String videoTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
        String videoDisplayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
        String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
        String videoExt = videoDisplayName.substring(videoDisplayName.lastIndexOf(".")+1);
        long videoSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
        String audio_added = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
        String audio_modified = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
        String audio_outverig = null;
        String audio_inverig = null;
        // WIDTH and HEIGHT are read only on API 16 and later; otherwise both stay null. Note that
        // buildVideo below receives the height value before the width value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            audio_outverig = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
            audio_inverig = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
        }
        int videoDuration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));

        long videoDurationIDInt = Long.valueOf(audio_added, 10);
        long videoDurationmdInt = Long.valueOf(audio_modified, 10);

        // Thumbnails are costly, so listing passes false and only single lookups pass true. It
        // first looks for a stored thumbnail file in the Thumbnails table by video id and sends
        // that file's raw bytes.
        if (getThumbnail) {
            android.net.Uri uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            Cursor thumbCursor = resolver.query(uri, new String[] {MediaStore.Video.Thumbnails.DATA},
                    MediaStore.Video.Thumbnails.VIDEO_ID + " = ?",
                    new String[] {String.valueOf(videoId)}, null);
            if (thumbCursor != null) {
                if (thumbCursor.moveToFirst()) {
                    String strPathThumbTail = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    Log.v(TAG, "strPathThumbTail:" + strPathThumbTail);
                    bitImage = fileToBytes(strPathThumbTail);
                }
                thumbCursor.close();
            }

            // When no stored thumbnail exists or it could not be read, a MINI_KIND frame is
            // generated from the video itself and JPEG-encoded. Any failure leaves the thumbnail
            // null, and the record is still built without it.
            if (bitImage == null) {
                try {
                    Bitmap bt = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                    bitImage = bitmapToBytes(bt);
                } catch (Exception e) {
                    bitImage = null;
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }
            }
        }

        Log.v(TAG, " id: " + videoId + " title: " + videoTitle + " display name: "
                + videoDisplayName + " path: " + videoPath + " size: " + videoSize + "\tstrType:" + videoExt
                + "     strDuration：" + videoDuration);
        return MessageFactory.buildVideo(videoId, videoTitle, videoDisplayName, videoPath, videoExt,
                videoDurationIDInt, videoDurationmdInt, audio_inverig, audio_outverig,
                videoDuration, null, null, 0, videoSize, bitImage);
    }

    /**
     * JPEG-encodes the bitmap at quality 100. A null bitmap, as createVideoThumbnail returns when
     * it cannot decode the file, gives null.
     */
    private static ByteString bitmapToBytes(Bitmap bm) {
        ByteArrayOutputStream baos = null;
        ByteString otPut = null;
        if (bm != null) {
            try {
                baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                otPut = ByteString.copyFrom(baos.toByteArray());
            }
            catch (Exception e) {
                e.printStackTrace();
                StorageUtil.logException(e, null);
            }
        }
        return otPut;
    }

    /**
     * Reads a whole file into a ByteString, using an array sized from File.length cast to int and
     * a single read call. A null path or any exception gives null.
     */
    private static ByteString fileToBytes(String path) {
        ByteString bitmap = null;
        if (path != null) {
            File video = new File(path);
            byte[] bitmapData = new byte[(int) video.length()];
            try{
                FileInputStream imageInFile = new FileInputStream(video);
                imageInFile.read(bitmapData);
                imageInFile.close();
                bitmap = ByteString.copyFrom(bitmapData);
            }catch (Exception e) {
                e.printStackTrace();
                StorageUtil.logException(e, path);
            }
        }
        return bitmap;
    }

    /**
     * Clears any leftover filter, then streams every non-camera video record to the client.
     * Returns how many records were sent.
     */
    public int sendAllVideos(SDProtocol.SDMHeader header) {
        videoList.clear();
        return sendVideoList(header, true);
    }

    /**
     * Handles one upload message; the phase comes from NParam1. In the begin phase NParam3 is the
     * overwrite mode. In data messages, NParam3 == 20 asks for a per-chunk acknowledgement. Always
     * returns 0, so failures reach the client only through the replies built here.
     */
    protected int handleTransfer(SDProtocol.SDMHeader sdmHeader, SDProtocol.SDMVideo sdmVideo) {
        long type = sdmHeader.getNParam1();
        long overwrite = sdmHeader.getNParam3();
        String folder = null;

        switch ((int) type) {
            case 0:
                dstPath = null;
                videoTitle = sdmVideo.getVideoTitle();
                totalSize = sdmVideo.getVideoFileSize();
                folder = resolveSavePath(sdmHeader, sdmVideo.getVideoPath(), "Video");
                String pathWithTitle = folder + "/" + sdmVideo.getVideoTitle();
                // Overwrite mode 1 is downgraded to 0 (unique name) when an existing file's size
                // differs. Example: an existing 2000-byte file and a 1000-byte upload get a new
                // name. Equal sizes keep the original path, which then hits the exists check
                // below: no stream is opened and the incoming chunks are discarded.
                if (overwrite == 1) {
                    File file = new File(pathWithTitle);
                    if (file.exists()) {
                        if (file.length() != sdmVideo.getVideoFileSize()) {
                            overwrite = 0;
                        }
                    }
                }
                // Modes 0 and 2, and mode 1 after the downgrade, write to a fresh name from
                // uniqueFileName. Any other value writes to the titled path as-is.
                if(overwrite == 0 || overwrite == 2) {
                    //rename dstPath
                    dstPath = uniqueFileName(pathWithTitle);
                }
                else {
                    dstPath = pathWithTitle;
                }
                if (StorageUtil.verboseLog) {
                    StorageUtil.appendLog("add dst file: " + dstPath);
                }

                // Reset before the early breaks below, so a rejected upload leaves a null stream
                // instead of the previous upload's stream.
                outputStream = null;
                documentFile = null;
                // The title comes from the client and could contain "..". Canonical containment
                // rejects such a destination, so nothing is written outside the chosen save
                // folder.
                if (!isInsideFolder(folder, dstPath)) {
                    StorageUtil.appendLog("dst file outside save folder. break. " + dstPath);
                    break;
                }
                File dstFile1 = new File(dstPath);
                if (dstFile1.exists()) {
                    StorageUtil.appendLog("file exist. break. " + dstPath);
                    break;
                }

                // Data is written under a ".tmp" name and only renamed at the end phase. A stale
                // ".tmp" is deleted first because the document stream opens in "wa" (append) mode
                // and would otherwise extend old bytes.
                File dstFile = new File(dstPath + ".tmp");
                if (dstFile.exists()) {
                    FileDeleter.deleteFile(dstFile.getAbsolutePath());
                }

                // Storage that needs the document API gets a stream from the content resolver for
                // a found or created DocumentFile. Other paths use a plain FileOutputStream. On
                // failure the stream stays null.
                if (StorageUtil.isDocumentApiRequired(dstFile.getAbsolutePath())) {
                    DocumentFile df = StorageUtil.findOrCreateDocumentFile(dstFile, false);
                    if (df != null) {
                        documentFile = df;
                        try {
                            outputStream = StorageUtil.context.getContentResolver().openOutputStream(df.getUri(), "wa");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            StorageUtil.logException(e, dstFile.getAbsolutePath());
                        }
                    }
                } else {
                    try {
                        outputStream = new FileOutputStream(dstFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        StorageUtil.logException(e, null);
                    }
                }
                break;
            case 1:
                try {
                    if (outputStream != null) {
                        // Only the first getVideoDataLen bytes of the payload are written.
                        outputStream.write(sdmVideo.getVideoData().toByteArray(), 0, sdmVideo.getVideoDataLen());
                    }
                    receivedSize = sdmVideo.getVideoDataLen();

                    // The acknowledgement carries PART_SUCCESS and the chunk length. Its last
                    // field is -1 when the receiver has been stopped, which the client can read as
                    // a request to stop sending.
                    if (sdmHeader.getNParam3() == 20) {
                        SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(
                                SDProtocol.SDMHeader.MsgFlag.Res,
                                sdmHeader.getNType(),
                                sdmHeader.getNOptType(),
                                SDProtocol.SDMHeader.ErrType.PART_SUCCESS,
                                0,
                                0,
                                sdmVideo.getVideoDataLen(),
                                0,
                                StorageUtil.receiverStopped ? -1 : 0);
                        session.send(builder.build(), null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                    try {
                        session.socket.close();
                        outputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            case 2:
            case 3:
                // The result is sent first, with dstPath as the item's unique info and a status
                // from uploadResult on the still-open stream. Closing and renaming happen
                // afterwards.
                try {
                    SDProtocol.SDMItemUniqueInfo.Builder builder = SDProtocol.SDMItemUniqueInfo.newBuilder();
                    builder.setUniqueInfo(dstPath);
                    SDProtocol.SDMItemUniqueInfo info = builder.build();

                    long infoLen = 0;
                    byte[] infoData = null;
                    if (info != null) {
                        infoLen = info.getSerializedSize();
                        infoData = info.toByteArray();
                    }

                    SDProtocol.SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
                            sdmHeader.getNOptType(), uploadResult(outputStream, dstPath), 0, infoLen);
                    session.send(headerBuilder.build(), infoData);
                } catch (Exception e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }

                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    outputStream = null;
                    Log.v(TAG, "add end, renaming " + dstPath);
                    dstFile = new File(dstPath + ".tmp");
                    // A DocumentFile is renamed by cutting the last four characters of its name.
                    // For example, "clip.mp4.tmp" becomes "clip.mp4".
                    if (documentFile != null) {
                        if (documentFile.exists()) {
                            String name = documentFile.getName();
                            name = name.substring(0, name.length() - 4);
                            if (!documentFile.renameTo(name)) {
                                StorageUtil.appendLog("rename failed " + dstFile.getAbsolutePath());
                            }
                        }
                        documentFile = null;
                    }
                    else if (dstFile.exists()) {
                        if (!dstFile.renameTo(new File(dstPath))) {
                            StorageUtil.appendLog("rename failed. " + dstPath);
                        }
                    } else {
                        StorageUtil.appendLog("tmp file not exist. " + dstPath);
                    }
                    // Files under primary external storage are handed to scanMediaFile. Files
                    // elsewhere get a MediaStore row inserted directly with values computed here.
                    if (dstPath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                        scanMediaFile(dstPath);
                    }
                    else {
                        android.net.Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        File file = new File(dstPath);
                        long duration = 0l;
                        MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                        try{
                            mRetriever.setDataSource(dstPath);
                            // Duration in seconds is estimated as bits divided by bitrate. For
                            // example, 10,000,000 bytes at 8,000,000 bit/s gives 80,000,000 /
                            // 8,000,000 = 10 s, stored below as 10000 ms. A missing bitrate or any
                            // error leaves it 0.
                            duration = file.length()*8L/Long.parseLong(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                        }catch (Exception e){
                        }

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
                        values.put(MediaStore.Video.Media.TITLE, file.getName().substring(0, file.getName().lastIndexOf(".")));
                        values.put(MediaStore.Video.Media.DURATION, duration * 1000);
                        values.put(MediaStore.Video.Media.SIZE, file.length());
                        // DATE_ADDED receives File.lastModified, which is in milliseconds.
                        values.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified());
                        values.put(MediaStore.Video.Media.DATA, dstPath);
                        resolver.insert(uri, values);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }

                // Phase 3 also sends the new record back. It polls MediaStore up to five times,
                // one second apart, for a row with this _data, then calls sendVideoInfo whether or
                // not the row appeared.
                if (sdmHeader.getNParam1() == 3) {
                    // 多设一轮耗时的操作，通知客户端添加成功
                    android.net.Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    Cursor cursor = null;
                    for (int i=0;i<5;i++) {
                        try { Thread.sleep(1000);} catch (InterruptedException e) { e.printStackTrace(); }
                        // The previous attempt's cursor is closed before each new query, and the
                        // last one is closed after the loop.
                        if (cursor!=null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        cursor = resolver.query(uri, null, "_data = ? ", new String[] { dstPath }, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            Log.i(TAG, "added db. " + dstPath);
                            break;
                        }
                    }
                    if (cursor!=null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    sendVideoInfo(false, dstPath);
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
     * the base so that "/x/Video2/a" does not count as inside "/x/Video". An IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            StorageUtil.logException(e, path);
            return false;
        }
    }

    /**
     * Walks all videos outside the "Camera", "camera" and "100ANDRO" buckets. With toClient, each
     * record is sent as SDM_GET_COUNT with a running itemsCount, and the method returns the count.
     * Otherwise each record that passes the filter is sent as a file through sendFile, and the
     * method returns 0. It returns 0 without sending when storage is not mounted or the query
     * fails.
     */
    public int sendVideoList(SDProtocol.SDMHeader sdmHeader, boolean toClient) {
        if (!StorageUtil.isExternalStorageMounted()) {
            return 0;
        }

        int count = 0;
        android.net.Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, null,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " <> ? AND " +
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " <> ? AND " +
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " <> ?",
                new String[] { "Camera", "camera", "100ANDRO" }, null);
        if (cursor == null) {
            StorageUtil.appendLog("getAllVideos() cursor is null");
            return 0;
        }

        // On a first sync (NParam3 == 1), file sending stops after previewLimit files. For
        // example, with a limit of 3, the loop breaks right after the third successful sendFile.
        boolean firstSync = sdmHeader != null && sdmHeader.getNParam3() == 1;
        int recordCount = 0;
        SDProtocol.SDMVideo video = null;
        StorageUtil.index = 0;
        // The cancel flag is checked before each row, so a cancel takes effect between files, not
        // in the middle of one.
        while (cursor.moveToNext() && !StorageUtil.cancelRequested) {
            video = cursorToVideo(cursor, false);
            if (toClient) {
                //send video list to client
                count++;
                SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO, SDProtocol.SDMHeader.OptType.SDM_GET_COUNT, SDProtocol.SDMHeader.ErrType.SUCCESS, 0, video.getSerializedSize(), 0, 0, 1);
                builder.setItemsCount(count);
                // A negative send result means the session failed, so listing stops. count has
                // already been incremented for that record.
                if (session != null && session.send(builder.build(), video.toByteArray()) < 0) {
                    break;
                }
            } else {
                // Rows rejected by the client's filter are skipped and do not count toward the
                // preview limit.
                if (!removeMatchingVideo(video.getVideoDisplayName(), video.getVideoFileSize())) {
                    continue;
                }

                //send video data to client
                currentVideo = MessageFactory.buildVideo(video.getVideoTitle(), video.getVideoPath(), null, 0, video.getVideoFileSize(), video.getVideoId());
                // A negative result from sendFile stops the whole sync.
                int ret = sendFile(sdmHeader, video.getVideoPath());

                if (ret < 0) {
                    break;
                }

                recordCount++;
                if (firstSync && recordCount >= StorageUtil.previewLimit) {
                    break;
                }
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // Clearing here makes each SDM_SET_REQUIRED_DATA_INFO list apply to a single sync.
        videoList.clear();

        return toClient ? count : 0;
    }

    /**
     * Dispatches one request. Error-code checks come first: ALL_SUCCESS is echoed, and CANCEL
     * aborts any open upload. Then the operation types are checked in turn: SDM_DELETE,
     * SDM_DELETE_ALL, and finally those that need the body parsed as an SDMVideo. Returns the send
     * result or 0; -1 from FIND signals a failed send.
     */
    public int handleRequest(SDProtocol.SDMHeader sdmHeader, byte[] bodyData) {
        if (sdmHeader.getNError() == SDProtocol.SDMHeader.ErrType.ALL_SUCCESS) {
            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(), sdmHeader.getNOptType(), sdmHeader.getNError());
            return session.send(builder.build(), null);
        }

        if (sdmHeader.getNError() == SDProtocol.SDMHeader.ErrType.CANCEL) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                    // Cancelling an upload in progress closes its stream and removes the partial
                    // ".tmp" file along with any media entry for it.
                    boolean result = deleteFileAndMediaEntry(dstPath + ".tmp");
                    Log.i(TAG,"del result " + result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
            // The cancel flag is reset here so later listings and deletions are not stopped by
            // this cancel.
            StorageUtil.cancelRequested = false;

            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(), sdmHeader.getNOptType(), sdmHeader.getNError());
            return session.send(builder.build(), null);
        }

        if (sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_DELETE) {
            // With NParam3 == 1, the body is an SDMItemUniqueInfo holding the path to delete.
            // Otherwise it is an SDMVideo whose path is used.
            if (sdmHeader.getNParam3() == 1) {
                SDProtocol.SDMItemUniqueInfo itemUniqueInfo = null;
                try {
                    itemUniqueInfo = SDProtocol.SDMItemUniqueInfo.parseFrom(bodyData);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }
                if(itemUniqueInfo != null){
                    boolean result = deleteFileAndMediaEntry(itemUniqueInfo.getUniqueInfo());
                    Log.i(TAG, "del result " + result);

                    SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(), sdmHeader.getNOptType(), sdmHeader.getNError());
                    return session.send(builder.build(), null);
                }
                // An unparseable unique-info body gets no reply at all.
                return 0;
            }
            else {
                SDProtocol.SDMVideo sdmVideo = null;
                try {
                    sdmVideo = SDProtocol.SDMVideo.parseFrom(bodyData);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }

                // An unparseable SDMVideo body leaves result true, so the client is told SUCCESS
                // even though nothing was deleted.
                boolean result = true;
                if(sdmVideo != null){
                    result = deleteFileAndMediaEntry(sdmVideo.getVideoPath());
                    Log.i(TAG,"del result " + result);
                }
                SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res,
                        sdmHeader.getNType(), sdmHeader.getNOptType(),
                        result ? SDProtocol.SDMHeader.ErrType.SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR);
                return session.send(builder.build(), null);
            }
        }

        // Deletes every non-camera video, streaming one notice per file. A cancel during the loop
        // turns the final reply into CANCEL and clears the flag.
        if (sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_DELETE_ALL) {
            SDProtocol.SDMHeader.ErrType ret = SDProtocol.SDMHeader.ErrType.ALL_SUCCESS;
            if (deleteVideos(false) < 0)
                ret = SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR;
            if (StorageUtil.cancelRequested) {
                ret = SDProtocol.SDMHeader.ErrType.CANCEL;
                StorageUtil.cancelRequested = false;
            }
            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(), sdmHeader.getNOptType(), ret);
            return session.send(builder.build(), null);
        }

        // Parsing failure leaves sdmVideo null. ADD and SET_REQUIRED_DATA_INFO pass or store it
        // unchanged, while UPDATE and FIND check for null.
        SDProtocol.SDMVideo sdmVideo = null;
        try {
            sdmVideo = SDProtocol.SDMVideo.parseFrom(bodyData);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            StorageUtil.logException(e, null);
        }
        SDProtocol.SDMHeader.OptType optType = sdmHeader.getNOptType();
        if (optType == SDProtocol.SDMHeader.OptType.SDM_ADD) {
            return handleTransfer(sdmHeader, sdmVideo);
        } else if (optType == SDProtocol.SDMHeader.OptType.SDM_SET_REQUIRED_DATA_INFO) {
            // NParam1 == 0 starts a new filter list, and other values append to it. Duplicate
            // entries are kept.
            if (sdmHeader.getNParam1() == 0) {
                videoList.clear();
            }
            videoList.add(sdmVideo);
            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
                    sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0, 0, 0, 0, 0);
            if (session != null) {
                session.send(builder.build(), null);
            }
        } else {
            if (optType == SDProtocol.SDMHeader.OptType.SDM_UPDATE) {
                if (sdmVideo != null) {
                    return renameVideo(sdmVideo);
                }
            }
            else if (optType == SDProtocol.SDMHeader.OptType.SDM_FIND) {
                // Thumbnail lookup: the video id comes from NParam3 and the path from the body.
                // The reply carries the full record with its thumbnail, or UNKNOWN_ERROR with no
                // body when nothing matched.
                SDProtocol.SDMVideo bookmarkConfig = null;
                if (sdmVideo != null) {
                    StorageUtil.appendLog("get video thumb. id " + sdmHeader.getNParam3() + ". " + sdmVideo.getVideoPath());
                    bookmarkConfig = queryVideoById(sdmHeader.getNParam3(), sdmVideo.getVideoPath());
                }
                SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
                        sdmHeader.getNOptType(), bookmarkConfig != null ? SDProtocol.SDMHeader.ErrType.SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR, 0,
                        bookmarkConfig != null ? bookmarkConfig.getSerializedSize() : 0, 0, 0, 0);
                if (session != null) {
                    StorageUtil.appendLog("video thumb sendSDM. " + sdmVideo.getVideoPath());
                    if (session.send(builder.build(), bookmarkConfig != null ? bookmarkConfig.toByteArray() : null) < 0) {
                        return -1;
                    }
                }
            }
        }

        return 0;
    }

    public int deleteVideos(boolean camera) {
        // Read once before the loop. When a document tree is in use, files outside primary
        // external storage are deleted as well.
        boolean useDocumentTree = StorageUtil.isUsingDocumentTree(false);
        try {
            android.net.Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String where = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " != ? and " +
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " != ? and " +
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " != ? ";
            // With camera set, the same three bucket names are selected instead of excluded.
            if (camera) {
                where = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? or " +
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? or " +
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
            }
            Cursor cursor = resolver.query(uri, new String[]{MediaStore.Video.Media.DATA}
                    , where
                    , new String[]{"Camera", "camera", "100ANDRO"}, null);
            if (cursor == null) {
                return 0;
            }

            // Walks from the last row to the first. For example, a count of 3 visits positions 2,
            // 1, 0. The cancel flag is checked before each file.
            for (int i = cursor.getCount(); i > 0 && !StorageUtil.cancelRequested; i--) {
                cursor.moveToPosition(i - 1);
                String savedAt = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                if (useDocumentTree || savedAt.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    boolean result = deleteFileAndMediaEntry(savedAt);
                    Log.i(TAG, "del result " + result);

                    // Every attempted deletion is reported as SUCCESS with its path, whatever
                    // deleteFileAndMediaEntry returned.
                    if (session != null) {
                        SDProtocol.SDMItemUniqueInfo.Builder builderInfo = SDProtocol.SDMItemUniqueInfo.newBuilder();
                        builderInfo.setUniqueInfo(savedAt);
                        SDProtocol.SDMItemUniqueInfo itemUniqueInfo = builderInfo.build();
                        long infoSize = itemUniqueInfo.getSerializedSize();
                        byte[] info = itemUniqueInfo.toByteArray();

                        SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO,
                                SDProtocol.SDMHeader.OptType.SDM_DELETE_ALL, SDProtocol.SDMHeader.ErrType.SUCCESS, 0, infoSize, 0, 0);
                        session.send(builder.build(), info);
                    }
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            StorageUtil.logException(e, null);
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Sends the stored record for a path, without a thumbnail. The operation is SDM_UPDATE when
     * called after a rename and SDM_GET otherwise. Returns -1 when the row is missing or the send
     * fails, and 0 otherwise.
     */
    public int sendVideoInfo(boolean rename, String path) {
        android.net.Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, null, "_data = ? ", new String[] { path }, null);
        if (cursor != null && cursor.moveToFirst()) {
            SDProtocol.SDMVideo sdmVideo = cursorToVideo(cursor, false);
            if (!cursor.isClosed()) {
                cursor.close();
            }

            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO,
                    rename ? SDProtocol.SDMHeader.OptType.SDM_UPDATE : SDProtocol.SDMHeader.OptType.SDM_GET, SDProtocol.SDMHeader.ErrType.SUCCESS, 0, sdmVideo.getSerializedSize(), 0, 0, 0);

            if (session != null && session.send(builder.build(), sdmVideo.toByteArray()) < 0) {
                StorageUtil.appendLog("sendVideoInfo failed. " + path);
                return -1;
            }
        }
        else {
            if (cursor!=null) {
                cursor.close();
            }

            // A missing row is still reported with SUCCESS, but with no body and a last header
            // field of 3.
            StorageUtil.appendLog("query failed, not found " + path);
            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO,
                    rename ? SDProtocol.SDMHeader.OptType.SDM_UPDATE : SDProtocol.SDMHeader.OptType.SDM_GET,
                    SDProtocol.SDMHeader.ErrType.SUCCESS, 0, 0, 0, 0, 3);
            if (session != null) {
                session.send(builder.build(), null);
            }
            return -1;
        }

        return 0;
    }

    /**
     * The begin message of an outgoing file is the full currentVideo record, without thumbnail or
     * data.
     */
    @Override
    protected GeneratedMessage createBeginMessage() {
        return currentVideo;
    }

    /**
     * Each data message carries only the video id and the chunk, which keeps per-chunk overhead
     * small.
     */
    @Override
    protected GeneratedMessage createDataMessage(ByteString data, int dataLength) {
        SDProtocol.SDMVideo.Builder builder = SDProtocol.SDMVideo.newBuilder();
        builder.setVideoId(currentVideo.getVideoId());
        builder.setVideoData(data);
        builder.setVideoDataLen(dataLength);
        return builder.build();
    }

    /**
     * Parses a backup XML into a map from path to md5. A stack of open tag names attributes each
     * text node to its innermost tag. Each <video> start clears the shared entry, and each
     * </video> end stores it. A later duplicate path overwrites an earlier one. A parse or read
     * error returns whatever was collected so far.
     */
    public Map<String, String> readVideoXml(String savePathXml) {
        Map<String, String> vs = new HashMap<String, String>();
        XmlPullParser parser;
        String xmlTitle = "video";
        String pathTag = "path";
        String hashTag = "md5";
        LocalBackupService.FileEntry fe = new LocalBackupService.FileEntry();
        try {
            File xmlfile = new File(savePathXml);
            Reader input = null;
            input = new FileReader(xmlfile);
            XmlPullParserFactory factory = null;
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
            parser.setInput(input);
            int curType = parser.getEventType();
            Stack<String> pathStack = new Stack<String>();
            while (curType != XmlPullParser.END_DOCUMENT) {
                if (curType == XmlPullParser.START_DOCUMENT) {
                    FileLogger.getInstance().verbose(TAG, " Start document");
                } else if (curType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    FileLogger.getInstance().verbose(TAG, "startTag " + tag);
                    pathStack.push(tag);
                    if (tag.equals(xmlTitle)) {
                        fe.clear();
                    }
                } else if (curType == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    FileLogger.getInstance().verbose(TAG, "endTag " + tag);
                    if (tag.equals(xmlTitle)) {
                        // Assert.assertNotNull throws AssertionFailedError, which is not caught
                        // here, when a video element has no non-empty path.
                        Assert.assertNotNull(fe.path);
                        vs.put(fe.path, fe.md5);
                    }
                    pathStack.pop();
                } else if (curType == XmlPullParser.TEXT) {
                    String curTag = pathStack.peek();
                    String text = parser.getText().trim();
                    FileLogger.getInstance().verbose(TAG, "text: " + text);
                    // Whitespace-only text between tags is ignored, so it cannot overwrite a path
                    // or md5 already read.
                    if (text.length() > 0) {
                        if (curTag.equals(pathTag)) {
                            fe.path = text;
                        } else if (curTag.equals(hashTag)) {
                            fe.md5 = text;
                        }
                    }
                }

                curType = parser.next();
            }

            if (input != null) {
                input.close();
            }
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            StorageUtil.logException(e, null);
        }
        catch (IOException e) {
            e.printStackTrace();
            StorageUtil.logException(e, null);
        }

        return vs;
    }

    /**
     * Decides whether a device video is wanted by the client's filter. An empty list means no
     * filter, so everything passes. A match needs the title to equal the display name and the
     * sizes to be equal.
     */
    protected boolean removeMatchingVideo(String displayName, long fileLen) {
        if (videoList.size() > 0) {
            for (int i = 0; i < videoList.size(); i++) {
                SDProtocol.SDMVideo video = videoList.get(i);
                if (video.getVideoTitle().equals(displayName) && video.getVideoFileSize() == fileLen) {
                    // Matched entries are removed so each one matches once, except the last
                    // remaining entry, which stays. For example, with [A, B], a match on A leaves
                    // [B], and B then keeps matching. The list never empties here, so it does not
                    // fall back to match-all.
                    if (videoList.size() > 1) {
                        videoList.remove(i);
                    }
                    return true;
                }
            }
        }
        else {
            return true;
        }

        return false;
    }

    /**
     * The finish message repeats the begin record so the client can match it to the same file.
     */
    @Override
    protected GeneratedMessage createFinishMessage() {
        return currentVideo;
    }

    /**
     * Returns only the path keys of readVideoXml; the md5 values are dropped.
     */
    public String[] readPathsFromXml(String xmlPath) {
        return readVideoXml(xmlPath).keySet().toArray(new String[1]);
    }

    /**
     * Deletes MediaStore video rows whose _data equals the path. Returns true only when at least
     * one row was removed, and false when there is no resolver. A result of zero rows is always
     * logged, even without verbose logging.
     */
    @Override
    public boolean deleteMediaEntry(String dstPath) {
        boolean success = false;
        if (resolver !=null) {
            String sql = android.provider.MediaStore.Video.Media.DATA + " = ?";
            int ret = resolver.delete(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, sql, new String[] { dstPath });
            if (StorageUtil.verboseLog || ret <= 0) {
                StorageUtil.appendLog("del from video db: " + dstPath + " ok: " + ret);
            }

            if(ret >0){
                success = true;
            }
        }

        return success;
    }

    /**
     * Unlike the listing methods, this includes camera buckets and returns the _data of every
     * video row. It returns an empty array when storage is not mounted or the query fails.
     */
    public String[] queryVideoPaths() {
        Vector<String> pathList = new Vector<String>();
        if (StorageUtil.isExternalStorageMounted()) {
            android.net.Uri uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cusor = resolver.query(uri, null, null, null, null);
            if (cusor != null) {
                while (cusor.moveToNext()) {

                    String path = cusor.getString(cusor.getColumnIndex(android.provider.MediaStore.Video.Media.DATA));
                    pathList.add(path);
                }

                if (!cusor.isClosed()) {
                    cusor.close();
                }
            }
        }

        return pathList.toArray(new String[pathList.size()]);
    }

    public String[] getVideoPaths() {
        return queryVideoPaths();
    }

    /**
     * Sums the SIZE column over every video row, camera buckets included. For example, rows of 100
     * and 250 bytes give 350.
     */
    public long getTotalVideoSize() {
        android.net.Uri uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, new String[] {MediaStore.Video.Media.SIZE}, null, null, null);
        long totol = 0;
        while (cursor.moveToNext()) {
            totol += cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return totol;
    }

    /**
     * The directory used for videos when no other save path is chosen.
     */
    @Override
    protected String defaultSavePath() {
        return StorageUtil.getVideoPath();
    }
}
