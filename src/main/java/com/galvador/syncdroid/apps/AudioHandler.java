/*
 * Serves the audio side of the sync protocol over a TcpSession, answering client requests against
 * the device's MediaStore audio table. handleRequest is the entry point: it reads each SDMHeader
 * and its payload, then routes to listing (queryAudioList and sendAudioList with readAudio),
 * lookups (findAudioById, sendAudioInfo), renames, deletions, and the phased upload in
 * handleAddData. An upload keeps its state in fields across calls. The begin phase fixes dstPath
 * and opens a .tmp stream, data phases append to it, and the finish phase renames the temp file
 * into place and registers it with the media database. Sending files back reuses the inherited
 * sendFile, which builds its messages from currentAudio through the create*Message overrides,
 * while audioList carries the client's required items into the next listing.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.FileLogger;
import com.galvador.syncdroid.ImageItem;
import com.galvador.syncdroid.LocalBackupService;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.TcpServer;
import com.galvador.syncdroid.files.FileDeleter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AudioHandler extends FileSaver {

    private static final String logTag = AudioHandler.class.getSimpleName();
    /**
     * Audio being streamed by sendFile. sendAudioList sets it just before each send, and
     * createBeginMessage, createDataMessage and createFinishMessage all read it, so it must be
     * non-null before sendFile runs.
     */
    SDProtocol.SDMAudio currentAudio;
    /**
     * Upload sink opened in the begin phase of handleAddData. It is null when the target already
     * existed or opening failed; data chunks are then read but not written.
     */
    OutputStream outputStream = null;
    /**
     * Set only when the temp file lives where the Document API is required. When it is set, the
     * finish phase renames through DocumentFile instead of File.
     */
    DocumentFile documentFile = null;
    /**
     * Final target path of the current upload, without the .tmp suffix. The temp file is always
     * dstPath plus ".tmp", and the cancel branch of handleRequest relies on that to find it.
     */
    public String dstPath = null;
    public String title = null;
    public long fileSize = 0;
    /**
     * Holds the length of the most recent data chunk; each chunk assigns it rather than adding to
     * it.
     */
    public long dataWritten = 0;
    /**
     * Items the client asked for through SDM_SET_REQUIRED_DATA_INFO. While the list is empty,
     * matchAndRemove accepts every audio, and queryAudioList clears it after each listing.
     */
    ArrayList<SDProtocol.SDMAudio> audioList = new ArrayList();

    public AudioHandler(ContentResolver resolver, TcpServer.TcpSession session) {
        super(resolver, session);
    }

    //rename one by title
    private int renameAudioTitle(SDProtocol.SDMAudio sdmAudio) {
        // Renames both the MediaStore row and the file on disk, keeping the directory and
        // extension. Example: path /sdcard/Music/a.mp3 with new title b gives postfix mp3, parent
        // /sdcard/Music and new path /sdcard/Music/b.mp3. Returns the number of rows updated. It
        // returns 0 when the message has no title, and then nothing is touched and no reply is
        // sent.
        int renameResult = 0;
        int id = sdmAudio.getId();//_id
        if (sdmAudio.hasTitle()) {
            String newTitle = sdmAudio.getTitle();
            String oldPath = sdmAudio.getPathName();//_data
            // The path must contain a slash, because a -1 from lastIndexOf makes the parent
            // substring throw. Without a dot, the whole path becomes the postfix.
            String oldPostfix = oldPath.substring(oldPath.lastIndexOf(".") + 1);
            String oldParentPath = oldPath.substring(0, oldPath.lastIndexOf("/"));
            String oldDisplayName = newTitle + "." + oldPostfix;
            String newPath = oldParentPath + "/" + newTitle + "." + oldPostfix;
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, newTitle);//TITLE
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, oldDisplayName);//_DISPLAY_NAME
            values.put(MediaStore.Audio.Media.DATA, newPath);
            // The row update does not depend on the file rename; only the rename outcome is
            // logged.
            renameResult = resolver.update(uri, values, MediaStore.Audio.Media._ID + " = ? ", new String[]{"" + id});
            boolean result = false;
            File file = new File(oldPath);
            result = file.renameTo(new File(newPath));
            StorageUtil.appendLog("Audio" + oldPath + " reNameResult " + result);
            // Replies with the row now stored under newPath as an SDM_UPDATE message. If the
            // lookup finds nothing, sendAudioInfo sends an empty reply instead.
            sendAudioInfo(true, newPath);
        }
        return renameResult;
    }

    /**
     * Converts the cursor's current row into an SDMAudio. Column indices are looked up on every
     * call, so the cursor must sit on a row and carry the full audio projection. Returns null when
     * the recorded size is not positive or the file at DATA no longer exists, and every caller
     * treats null as "skip" or "not found".
     */
    private SDProtocol.SDMAudio readAudio(Cursor cursor, boolean addImage) {
        int colId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int colTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int colDisplayName = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
        int colAlbum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int colAlbumID = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int colArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int colData = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int colSize = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
        int colDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int colDateModified = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);


        int id = cursor.getInt(colId);
        String title = cursor.getString(colTitle);
        String displayName = cursor.getString(colDisplayName);
        String album = cursor.getString(colAlbum);
        int albumId = cursor.getInt(colAlbumID);
        String artist = cursor.getString(colArtist);
        String data = cursor.getString(colData);
        long size = cursor.getLong(colSize);
        int duration = cursor.getInt(colDuration);
        long dateModified = cursor.getLong(colDateModified);


        // Cover art is collected only when addImage is true, which in this class is the
        // findAudioById path. Listings and info replies pass false.
        ByteString imageBS = null;
        if (addImage) {
            try {

                // First source is the album art the media provider keeps for albumId, re-encoded
                // to JPEG at quality 100. Any failure here is swallowed and leaves imageBS null.
                Uri artWorkUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);

                InputStream in = resolver.openInputStream(artWorkUri);
                //Create a bitmap from it
                if (in != null) {
                    Bitmap image = BitmapFactory.decodeStream(in);
                    //Compress it to JPEG bytes
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    imageBS = ByteString.copyFrom(out.toByteArray());
                    out.close();
                    image.recycle();
                }
            } catch (Exception e) {
                //ignore
            }

            // Fallback when album art is absent or failed: the picture embedded in the file
            // itself, passed through without re-encoding.
            if (imageBS == null) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(data);
                    byte[] imageInByte = mmr.getEmbeddedPicture();
                    if (imageInByte != null) {
                        imageBS = ByteString.copyFrom(imageInByte);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }
            }
        }

        SDProtocol.SDMAudio sdmAudio = null;
        // This check runs after the image work, so a row whose file is missing still pays for the
        // art lookup when addImage is set.
        if (size <= 0 || !new File(data).exists()) {
            StorageUtil.appendLog("file " + data + " is null or not exist. return");
        } else {
            Log.v(logTag, " id: " + id + " title: " + title
                    + " display name: " + displayName + " album: " + album
                    + " artist: " + artist + " path: " + data);
            sdmAudio = MessageFactory.buildAudio(id, title, data, dateModified, null, 0, size, displayName, album, artist, duration, imageBS);
        }
        return sdmAudio;
    }

    /**
     * Full listing that pushes every audio to the client. The matching-and-streaming mode of
     * queryAudioList is reached by calling it with send set to false.
     */
    public int queryAudios(SDProtocol.SDMHeader sdmHeader) {
        return queryAudioList(sdmHeader, true);
    }

    /**
     * Runs one phase of an upload, chosen by nParam1: 0 opens the destination, 1 appends a chunk,
     * 2 finishes, and 3 finishes, waits for the media database and replies with the stored row.
     * The phases share dstPath, outputStream and documentFile through fields, so they must arrive
     * in order on the same handler. Always returns 0; results reach the client only through
     * session.send.
     */
    protected int handleAddData(SDProtocol.SDMHeader sdmHeader, SDProtocol.SDMAudio sdmAudio) {
        long dataType = sdmHeader.getNParam1();
        // In the begin phase nParam3 selects overwrite behaviour: 1 keeps the requested name,
        // while 0 and 2 pass it through uniqueFileName.
        long nCover = sdmHeader.getNParam3();
        switch ((int) dataType) {
            case 0:
                dstPath = null;
                dstPath = resolveSavePath(sdmHeader, sdmAudio.getPathName(), "Audio");
                // Only the last name component of the sent title is used, so a title of x/y.mp3
                // lands as y.mp3 in the resolved folder.
                dstPath = dstPath + "/"+ new File(sdmAudio.getTitle()).getName();

                // Overwrite becomes a unique name when a file already sits at the target with a
                // different length. With the same length the name is kept, and the existence check
                // below then skips the upload.
                if (nCover == 1) {
                    File filetemp = new File(dstPath);
                    if (filetemp.exists() && filetemp.length() != sdmAudio.getFileSize()) {
                        nCover = 0;
                    }
                }
                if (nCover == 0 || nCover == 2) {
                    dstPath = uniqueFileName(dstPath);
                }

                if (StorageUtil.verboseLog)
                    StorageUtil.appendLog("add dst file: " + dstPath);
                outputStream = null;
                documentFile = null;
                title = sdmAudio.getTitle();
                fileSize = sdmAudio.getFileSize();

                // Reached when the target still exists after naming. The stream stays null, so
                // later data chunks are discarded and the finish phase finds no temp file.
                if (new File(dstPath).exists()) {
                    StorageUtil.appendLog("file exist. break. " + dstPath);
                    break;
                }

                // Data goes to a .tmp sibling that is renamed on finish, so a partly received file
                // never appears under its final name. A stale temp file from an earlier attempt is
                // removed first.
                String tempPath = dstPath + ".tmp";
                File file = new File(tempPath);
                if (file.exists()) {
                    FileDeleter.deleteFile(file.getAbsolutePath());
                }

                // Where direct file access is not allowed, the temp file is created through
                // DocumentFile and opened in append mode. On either route an open failure is only
                // logged and leaves outputStream null.
                if (StorageUtil.isDocumentApiRequired(file.getAbsolutePath())) {
                    DocumentFile df = StorageUtil.findOrCreateDocumentFile(file, false);
                    if (df != null) {
                        documentFile = df;
                        try {
                            outputStream = StorageUtil.context.getContentResolver().openOutputStream(documentFile.getUri(), "wa");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            StorageUtil.logException(e, file.getAbsolutePath());
                        }
                    }
                } else {
                    try {
                        outputStream = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        StorageUtil.logException(e, null);
                    }
                }

                break;
            case 1:
                try {
                    // Chunks that arrive with no open stream are accepted silently and are still
                    // acknowledged below.
                    if (outputStream != null) {
                        outputStream.write(sdmAudio.getData().toByteArray(), 0, sdmAudio.getDataLen());
                    }
                    dataWritten = sdmAudio.getDataLen();
                    // nParam3 of 20 requests a per-chunk PART_SUCCESS acknowledgement carrying the
                    // chunk length. Its last parameter is -1 when StorageUtil.receiverStopped is
                    // set, which signals the sender to stop.
                    if (sdmHeader.getNParam3() == 20) {
                        SDProtocol.SDMHeader.Builder sdmHeaderBuilder = MessageFactory.buildHeader(
                                SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(), sdmHeader.getNOptType(),
                                SDProtocol.SDMHeader.ErrType.PART_SUCCESS,
                                0, 0, sdmAudio.getDataLen(), 0, StorageUtil.receiverStopped ? -1 : 0);
                        session.send(sdmHeaderBuilder.build(), null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                    // A write failure closes the socket, ending the whole session instead of
                    // letting the client keep sending.
                    try {
                        session.socket.close();
                        outputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            // Phases 2 and 3 share the finish work; 3 adds the wait and the info reply at the end.
            case 3:
            case 2:
                try {
                    // The final dstPath goes back to the client as the item's unique info, the
                    // same string that SDM_DELETE with nParam3 of 1 later accepts.
                    SDProtocol.SDMItemUniqueInfo.Builder builder = SDProtocol.SDMItemUniqueInfo.newBuilder();
                    builder.setUniqueInfo(dstPath);
                    SDProtocol.SDMItemUniqueInfo sdmItemUniqueInfo = builder.build();
                    long uniqueSize = 0;
                    byte[] uinqueBuffer = null;
                    if (sdmItemUniqueInfo != null) {
                        uniqueSize = sdmItemUniqueInfo.getSerializedSize();
                        uinqueBuffer = sdmItemUniqueInfo.toByteArray();
                    }
                    // The reply status comes from uploadResult, which is evaluated while the
                    // stream is still open, before the close below.
                    SDProtocol.SDMHeader.Builder sdmHeaderBuilder = MessageFactory.buildHeader(
                            SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(), sdmHeader.getNOptType(),
                            uploadResult(outputStream, dstPath),
                            0, uniqueSize);
                    session.send(sdmHeaderBuilder.build(), uinqueBuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }
                // The stream is closed before the rename so that all buffered bytes are in the
                // temp file when it takes its final name.
                try {
                    if (outputStream != null)
                        outputStream.close();
                    outputStream = null;
                    StorageUtil.appendLog("add end, renaming " + dstPath);
                    file = new File(dstPath + ".tmp");
                    if (documentFile != null) {
                        if (documentFile.exists()) {
                            String tmpName = documentFile.getName();
                            // Strips the four-character ".tmp" suffix: "song.mp3.tmp", of length
                            // 12, becomes "song.mp3".
                            tmpName = tmpName.substring(0, tmpName.length() - 4);
                            if (!documentFile.renameTo(tmpName))
                                StorageUtil.appendLog("rename failed " + file.getAbsolutePath());
                        }
                        documentFile = null;
                    } else if (file.exists()) {
                        if (!file.renameTo(new File(dstPath)))
                            StorageUtil.appendLog("rename failed. " + dstPath);
                    } else {
                        StorageUtil.appendLog("tmp file not exist. " + dstPath);
                    }
                    // Files under the primary external storage directory go to scanMediaFile.
                    // Anything else is inserted into MediaStore by hand, using metadata read from
                    // the file here.
                    if (dstPath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                        scanMediaFile(dstPath);
                    } else {
                        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        file = new File(dstPath);
                        ContentValues values = new ContentValues();
                        // The seek lands on the last 128 bytes, where an ID3v1 tag would sit. For
                        // a shorter file the negative position throws an IOException, which skips
                        // the insert.
                        RandomAccessFile f = new RandomAccessFile(file, "r");
                        byte[] bytes = new byte[128];
                        f.seek(f.length() - 128);
                        f.read(bytes);
                        String artist = "";
                        String album = "";
                        String year = "";
                        long songTime = 0;
                        // read the ID3v1 tag from the last 128 bytes
                        if (new String(bytes, 0, 3).equalsIgnoreCase("TAG")) {
                            // In that block, artist starts at byte 33 and album at byte 63, each
                            // 30 bytes decoded as GBK, and year is 4 bytes at byte 93. Without the
                            // TAG marker all three stay empty strings.
                            artist = new String(bytes, 33, 30, "GBK").trim();
                            album = new String(bytes, 63, 30, "GBK").trim();
                            year = new String(bytes, 93, 4).trim();
                        }
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(dstPath);
                            // Duration in seconds is bits divided by bitrate. A 4,000,000-byte
                            // file is 32,000,000 bits, and at a bitrate of 128000 that gives 250,
                            // stored below as 250000 ms. A missing or unparsable bitrate leaves
                            // songTime at 0. This local shadows the fileSize field.
                            long fileSize = file.length() * 8;
                            songTime = fileSize / Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                        } catch (Exception ex) {
                            //ignore
                        }

                        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
                        // Title is the file name up to its last dot.
                        values.put(MediaStore.Audio.Media.TITLE, file.getName().substring(0, file.getName().lastIndexOf(".")));
                        values.put(MediaStore.Audio.Media.DURATION, songTime * 1000);
                        values.put(MediaStore.Audio.Media.ARTIST, artist);
                        values.put(MediaStore.Audio.Media.SIZE, file.length());
                        values.put(MediaStore.Audio.Media.DATE_ADDED, file.lastModified());
                        values.put(MediaStore.Audio.Media.ALBUM, album);
                        values.put(MediaStore.Audio.Media.DATA, dstPath);
                        values.put(MediaStore.Audio.Media.YEAR, year);
                        resolver.insert(uri, values);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }

                // Polls the media table by path once a second, for up to five tries, so that
                // sendAudioInfo can find the row the scan or insert just created. The reply is
                // sent even if all five tries fail.
                if (sdmHeader.getNParam1() == 3) {
                    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    Cursor cursor = null;
                    for (int i = 0; i < 5; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Each retry closes the previous cursor before querying again, and the
                        // last cursor is closed after the loop.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                            cursor = null;
                        }
                        cursor = resolver.query(uri, null, MediaStore.Audio.Media.DATA + " = ? ", new String[]{dstPath}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            Log.i(logTag, "audio had added db. " + dstPath);
                            break;
                        }
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                        cursor = null;
                    }

                    StorageUtil.appendLog("addAudio end, send info " + dstPath);
                    sendAudioInfo(false, dstPath);
                }
                break;
        }
        return 0;
    }

    /**
     * Lists the media table through sendAudioList. With send true, every readable audio is pushed
     * to the client and the sent count is returned. With send false, only items matching audioList
     * are streamed via sendFile and 0 is returned. Returns 0 without sending when external storage
     * is not mounted, there is no resolver, or the query yields no cursor.
     */
    public int queryAudioList(SDProtocol.SDMHeader sdmHeader, boolean send) {
        int ret = 0;
        if (!StorageUtil.isExternalStorageMounted())
            return ret;
        if (resolver == null) {
            return ret;
        }
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null) {
            StorageUtil.appendLog("getAllAudios() cursor is null");
            return ret;
        }
        ret = sendAudioList(sdmHeader, send, cursor, 0);

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        // Both branches clear audioList, so a required list applies to exactly one listing and
        // must be set again before the next.
        if (send) {
            audioList.clear();
        } else {
            audioList.clear();
            ret = 0;
        }

        return ret;
    }

    /**
     * Walks the cursor from its current position, skips rows that readAudio rejects, and stops
     * early on StorageUtil.cancelRequested. count is the running total sent so far, and each item
     * message carries it as itemsCount, so the client sees 1, 2, 3 and so on.
     */
    protected int sendAudioList(SDProtocol.SDMHeader sdmHeader, boolean send, Cursor cursor, int count) {
        boolean handleFullLimit = false;
        int messageCount = 0;
        // nParam3 of 1 caps the number of files streamed in the send-false mode at
        // StorageUtil.previewLimit.
        if (sdmHeader != null && sdmHeader.getNParam3() == 1) {
            handleFullLimit = true;
        }

        while (cursor.moveToNext()) {
            if (StorageUtil.cancelRequested) {
                break;
            }
            SDProtocol.SDMAudio sdmAudio = readAudio(cursor, false);
            if (sdmAudio == null) {
                continue;
            }
            if (send) {
                count++;
                SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO,
                        SDProtocol.SDMHeader.OptType.SDM_GET_COUNT, SDProtocol.SDMHeader.ErrType.SUCCESS,
                        0, sdmAudio.getSerializedSize(), 0, 0, 1);
                builder.setItemsCount(count);
                // A missing session counts as success, so the walk continues; a negative send
                // result stops the loop.
                if (this.session == null || this.session.send(builder.build(), sdmAudio.toByteArray()) >= 0) {
                    continue;
                }
                break;
            }
            /* If this audio is not in the required list, continue. */
            if (!matchAndRemove(sdmAudio.getDisplayName(), sdmAudio.getFileSize())) {
                continue;
            }
            currentAudio = sdmAudio;
            // Qualified call to the inherited sendFile. It streams the file using the currentAudio
            // set on the line above, and a negative result ends the walk.
            if (AudioHandler.this.sendFile(sdmHeader, sdmAudio.getPathName()) >= 0) {
                messageCount++;
                if (!handleFullLimit) {
                    continue;
                }
                //throttle messages...
                if (messageCount >= StorageUtil.previewLimit) {
                    break;
                }
                continue;
            }
            break;
        }
        return count;
    }

    /**
     * Entry point for audio requests. The header's error field is checked first, so ALL_SUCCESS
     * and CANCEL are handled whatever the operation type. Delete and delete-all are then served
     * from their own payloads, and every other operation parses buf as an SDMAudio. Returns the
     * session send result, 0 when nothing was sent, or -1 from a failed find reply.
     */
    public int handleRequest(SDProtocol.SDMHeader sdmHeader, byte[] buf) {
        int ret = 0;
        if (sdmHeader.getNError() == SDProtocol.SDMHeader.ErrType.ALL_SUCCESS) {
            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
                    sdmHeader.getNOptType(), sdmHeader.getNError());
            ret = this.session.send(builder.build(), null);
        } else if (sdmHeader.getNError() == SDProtocol.SDMHeader.ErrType.CANCEL) {
            // Cancel aborts an upload in progress: the open stream is closed, and the temp file is
            // removed together with any media row at its path. The shared cancel flag is then
            // reset so later listings and deletions run normally.
            boolean result = false;
            if (outputStream != null) {
                try {
                    outputStream.close();
                    result = deleteFileAndMediaEntry(dstPath + ".tmp");
                    Log.i(logTag, "del result " + result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
            StorageUtil.cancelRequested = false;
            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
                    sdmHeader.getNOptType(), sdmHeader.getNError());
            ret = this.session.send(builder.build(), null);
        } else if (sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_DELETE) {
            // nParam3 of 1 means the payload is an SDMItemUniqueInfo whose string is the path, as
            // returned by the finish phase of an upload. Otherwise it is an SDMAudio whose
            // pathName is used. If the unique-info parse fails, no reply is sent at all.
            if (sdmHeader.getNParam3() == 1) {
                SDProtocol.SDMItemUniqueInfo sdmItemUniqueInfo = null;
                try {
                    sdmItemUniqueInfo = SDProtocol.SDMItemUniqueInfo.parseFrom(buf);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }
                if (sdmItemUniqueInfo != null) {
                    boolean result = deleteFileAndMediaEntry(sdmItemUniqueInfo.getUniqueInfo());
                    Log.i(logTag, "del result " + result);
                    SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
                            sdmHeader.getNOptType(), sdmHeader.getNError());
                    ret = this.session.send(builder.build(), null);
                }

            } else {
                SDProtocol.SDMAudio sdmAudio = null;
                try {
                    sdmAudio = SDProtocol.SDMAudio.parseFrom(buf);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                    return ret;
                }

                boolean result = deleteFileAndMediaEntry(sdmAudio.getPathName());
                Log.i(logTag, "del result " + result);

                // This reply sets the last header parameter to 3; the unique-info branch does not
                // pass it.
                SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
                        sdmHeader.getNOptType(), sdmHeader.getNError(),
                        0, 0, 0, 0, 3);
                ret = this.session.send(builder.build(), null);
            }
        } else if (sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_DELETE_ALL) {
            // deleteAllAudios reports each deleted path as it goes. This final reply is
            // UNKNOWN_ERROR only for a negative count, and CANCEL overrides both outcomes when the
            // flag was raised, which also resets the flag.
            SDProtocol.SDMHeader.ErrType deleteAllResult = SDProtocol.SDMHeader.ErrType.ALL_SUCCESS;
            if (deleteAllAudios() < 0)
                deleteAllResult = SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR;
            if (StorageUtil.cancelRequested) {
                deleteAllResult = SDProtocol.SDMHeader.ErrType.CANCEL;
                StorageUtil.cancelRequested = false;
            }
            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
                    sdmHeader.getNOptType(), deleteAllResult);
            ret = this.session.send(builder.build(), null);
        } else {

            SDProtocol.SDMAudio sdmAudio = null;
            try {
                sdmAudio = SDProtocol.SDMAudio.parseFrom(buf);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                StorageUtil.logException(e, null);
                return ret;
            }
            switch (sdmHeader.getNOptType()) {
                case SDM_ADD:
                    ret = handleAddData(sdmHeader, sdmAudio);
                    break;
                case SDM_UPDATE:
                    ret = renameAudioTitle(sdmAudio);
                    break;
                case SDM_SET_REQUIRED_DATA_INFO:
                    // nParam1 of 0 starts a fresh required list, and other values append to the
                    // current one, so a client sends its items one message at a time.
                    if (sdmHeader.getNParam1() == 0) {
                        audioList.clear();
                    }
                    audioList.add(sdmAudio);
                    SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
                            sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS,
                            0, 0, 0, 0, 0);
                    if (this.session != null) {
                        this.session.send(builder.build(), null);
                    }
                    break;
                case SDM_FIND:
                    // The lookup uses the id in nParam3; the payload's path appears only in the
                    // not-found log line. A found item includes cover art, because findAudioById
                    // reads with images.
                    sdmAudio = findAudioById(sdmHeader.getNParam3(), sdmAudio.getPathName());
                    builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
                            sdmHeader.getNOptType(), (sdmAudio != null) ? SDProtocol.SDMHeader.ErrType.SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR,
                            0, (sdmAudio != null) ? sdmAudio.getSerializedSize() : 0, 0, 0, 0);
                    if (this.session != null && this.session.send(builder.build(), (sdmAudio != null) ? sdmAudio.toByteArray() : null) < 0) {
                        ret = -1;
                    }
                    break;
            }
        }
        return ret;
    }

    /**
     * Looks up the media row at path and sends it as an SDM_ADD or SDM_UPDATE reply. When no row
     * matches, a SUCCESS header with no payload and last parameter 2 is sent, and -1 is returned
     * whatever the send result. Otherwise -1 means the send failed. readAudio can still return
     * null for a found row whose file is gone; the header then goes out with size 0 and no body.
     */
    public int sendAudioInfo(boolean update, String path) {
        int ret = 0;

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, null, MediaStore.Audio.Media.DATA + " = ? ", new String[]{path}, null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            StorageUtil.appendLog("query failed, not found " + path);
            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO,
                    update ? SDProtocol.SDMHeader.OptType.SDM_UPDATE : SDProtocol.SDMHeader.OptType.SDM_ADD, SDProtocol.SDMHeader.ErrType.SUCCESS,
                    0, 0, 0, 0, 2);
            if (this.session != null && this.session.send(builder.build(), null) < 0)
                ret = -1;
            ret = -1;
        } else {
            SDProtocol.SDMAudio sdmAudio = readAudio(cursor, false);
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO,
                    update ? SDProtocol.SDMHeader.OptType.SDM_UPDATE : SDProtocol.SDMHeader.OptType.SDM_ADD, SDProtocol.SDMHeader.ErrType.SUCCESS,
                    0, sdmAudio != null ? sdmAudio.getSerializedSize() : 0, 0, 0, 0);
            if (this.session != null && this.session.send(builder.build(), sdmAudio != null ? sdmAudio.toByteArray() : null) < 0)
                ret = -1;
        }

        return ret;
    }

    /**
     * Fetches one row by _ID, including cover art. Returns null when no row matches or readAudio
     * rejects it; path only feeds the not-found log line.
     */
    protected SDProtocol.SDMAudio findAudioById(long id, String path) {
        SDProtocol.SDMAudio sdmAudio = null;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, null, MediaStore.Audio.Media._ID + " = ? ", new String[]{String.valueOf(id)}, null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            StorageUtil.appendLog("query failed, not found " + path);
        } else {
            sdmAudio = readAudio(cursor, true);
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return sdmAudio;
    }

    /**
     * The begin and finish messages of a sendFile transfer are the full audio record, so the
     * receiver gets the metadata at both ends.
     */
    @Override
    protected GeneratedMessage createBeginMessage() {
        return currentAudio;
    }

    /**
     * Each chunk message carries only the audio id, the bytes and their length. The receiver ties
     * chunks to the record from the begin message.
     */
    @Override
    protected GeneratedMessage createDataMessage(ByteString data, int dataLen) {
        SDProtocol.SDMAudio.Builder builder = SDProtocol.SDMAudio.newBuilder();
        builder.setId(currentAudio.getId());
        builder.setData(data);
        builder.setDataLen(dataLen);
        return builder.build();
    }

    /**
     * Reads a backup list in which each audio element contains path and md5 children, and returns
     * a map from path to md5. A stack of open tags attributes each text event to its innermost
     * element. One FileEntry is reused and cleared at each audio start tag, so an element without
     * md5 stores null. Duplicate paths keep the later md5, and parse or I/O errors are logged and
     * return what was collected so far.
     */
    public Map<String, String> parseAudioXml(String xmlPath) {
        Map<String, String> result = new HashMap<>();

        Reader reader = null;
        LocalBackupService.FileEntry entry = new LocalBackupService.FileEntry();
        try {
            reader = new FileReader(new File(xmlPath));
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(reader);
            int eventType = parser.getEventType();
            String currentTag = null;

            Stack<String> stack = new Stack<String>();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        FileLogger.getInstance().verbose(logTag, " Start document");
                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        FileLogger.getInstance().verbose(logTag, "startTag " + currentTag);

                        stack.push(currentTag);
                        if (currentTag.equals("audio")) {
                            entry.clear();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        FileLogger.getInstance().verbose(logTag, "endTag " + name);
                        if (name.equals("audio")) {
                            // An audio element without a path fails this assertion. The resulting
                            // error is not one of the caught exceptions, so it propagates to the
                            // caller.
                            Assert.assertNotNull(entry.path);
                            result.put(entry.path, entry.md5);
                        }
                        stack.pop();
                        break;
                    case XmlPullParser.TEXT:
                        // Whitespace between tags also arrives as text, and trimming it to empty
                        // skips it.
                        name = stack.peek();
                        String text = parser.getText().trim();
                        FileLogger.getInstance().verbose(logTag, "text: " + text);
                        if (text.length() > 0) {
                            if (name.equals("path")) {
                                entry.path = text;
                            } else if (name.equals("md5")) {
                                entry.md5 = text;
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            StorageUtil.logException(e, null);
        } catch (IOException e) {
            e.printStackTrace();
            StorageUtil.logException(e, null);
        }
        return result;
    }

    /**
     * Decides whether an audio is in the client's required list by comparing each entry's title
     * with the audio's display name and the sizes exactly. An empty list matches everything. A
     * matched entry is removed so it is not served twice, except the last remaining one, which
     * stays in the list and keeps matching.
     */
    protected boolean matchAndRemove(String audioName, long audioSize) {
        boolean ret = false;
        if (audioList.size() > 0) {
            for (int i = 0; i < audioList.size(); i++) {
                SDProtocol.SDMAudio audio = audioList.get(i);
                if (audio.getTitle().equals(audioName) && audio.getFileSize() == audioSize) {
                    if (audioList.size() > 1) {
                        audioList.remove(i);
                    }
                    ret = true;
                    break;
                }
            }
        } else {
            ret = true;
        }
        return ret;
    }


    @Override
    protected GeneratedMessage createFinishMessage() {
        return currentAudio;
    }

    /**
     * Only the keys of the parsed map are returned, in HashMap order, which is unspecified.
     */
    public String[] getPathsFromXml(String xmlPath) {
        Map<String, String> result = parseAudioXml(xmlPath);
        return result.keySet().toArray(new String[0]);
    }

    /**
     * Removes every MediaStore audio row whose DATA equals path and leaves the file itself in
     * place. Returns true when at least one row was removed. A zero count is always logged; other
     * counts are logged only in verbose mode.
     */
    @Override
    public boolean deleteMediaEntry(String path) {
        boolean deleted = false;
        if (resolver != null) {
            String[] selectionArgs = new String[]{path};
            String selection = MediaStore.Audio.Media.DATA + " = ? ";
            int delCount = resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    selection,
                    selectionArgs);
            if (StorageUtil.verboseLog || delCount <= 0) {
                StorageUtil.appendLog("del from audio db: " + path + " ok: " + delCount);
            }

            if (delCount > 0) {
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * Returns the DATA path of every audio row. The array is empty when storage is not mounted or
     * the query returns no cursor.
     */
    public String[] getAudioPaths() {
        Vector<String> paths = new Vector<>();
        if (StorageUtil.isExternalStorageMounted()) {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                int colData = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                while (cursor.moveToNext()) {
                    paths.add(cursor.getString(colData));
                }
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return paths.toArray(new String[paths.size()]);
    }

    public String[] getAllPaths() {
        return getAudioPaths();
    }

    /**
     * Builds one ImageItem per audio row from its album art, title and album. Returns null, not an
     * empty list, when storage is not mounted or the query yields no cursor. A row whose art
     * cannot be opened or decoded gets a null bitmap, and the error is logged with its path.
     */
    public List<ImageItem> getAudioInfos() {
        List<ImageItem> audioInfos = null;
        if (StorageUtil.isExternalStorageMounted()) {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = resolver.query(uri, null, null, null, null);
            List<ImageItem> items = new ArrayList<>();
            int count = 0;
            if (cursor == null) {
                StorageUtil.appendLog("getAudios() cursor is null");
            } else {
                int colId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int colTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int colDisplayName = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                int colAlbum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int colAlbumID = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int colArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int colData = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int colSize = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                int colDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(colId);
                    String title = cursor.getString(colTitle);
                    String displayName = cursor.getString(colDisplayName);
                    String album = cursor.getString(colAlbum);
                    int albumId = cursor.getInt(colAlbumID);
                    String artist = cursor.getString(colArtist);
                    String data = cursor.getString(colData);
                    long size = cursor.getLong(colSize);
                    int duration = cursor.getInt(colDuration);
                    ByteString imageBS = null;
                    Bitmap bitmap = null;
                    try {
                        Uri artWorkUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);

                        InputStream in = resolver.openInputStream(artWorkUri);
                        //Create a bitmap from it
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        //Compress it to JPEG bytes
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        imageBS = ByteString.copyFrom(out.toByteArray());
                    } catch (Exception e) {
                        StorageUtil.logException(e, data);
                    }
                    count++;
                    items.add(new ImageItem(bitmap, title, album));
                }
                cursor.close();
                audioInfos = items;
            }
        }
        return audioInfos;
    }

    @Override
    protected String defaultSavePath() {
        return StorageUtil.getAudioPath();
    }

    /**
     * Deletes audio files with their media rows, walking the cursor from the last row to the
     * first. A row is handled only when a document tree is in use or its path lies under the
     * primary external storage directory; other rows are skipped. Each deletion is announced to
     * the client with its path as unique info. Returns the number of deletions attempted, stopping
     * early with the current count on cancel or on any exception, and the cursor is closed in
     * every case.
     */
    public int deleteAllAudios() {
        int deleteCount = 0;
        boolean useDocument = StorageUtil.isUsingDocumentTree(false);
        Cursor cursor = null;
        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor == null) {
                return deleteCount;
            }
            int count = cursor.getCount();
            while (count > 0) {
                cursor.moveToPosition(count - 1);
                if (StorageUtil.cancelRequested) {
                    return deleteCount;
                }
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                if (useDocument || path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    boolean result = deleteFileAndMediaEntry(path);
                    // The row is counted whether or not the delete succeeded.
                    deleteCount++;
                    Log.i(logTag, "del result " + result);
                    if (session != null) {
                        SDProtocol.SDMItemUniqueInfo.Builder builder = SDProtocol.SDMItemUniqueInfo.newBuilder();
                        builder.setUniqueInfo(path);
                        SDProtocol.SDMItemUniqueInfo sdmItemUniqueInfo = builder.build();
                        long uniqueSize = sdmItemUniqueInfo.getSerializedSize();
                        byte[] uinqueBuffer = sdmItemUniqueInfo.toByteArray();
                        SDProtocol.SDMHeader.Builder sdmHeaderBuilder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO,
                                SDProtocol.SDMHeader.OptType.SDM_DELETE_ALL, SDProtocol.SDMHeader.ErrType.SUCCESS,
                                0, uniqueSize, 0, 0);
                        session.send(sdmHeaderBuilder.build(), uinqueBuffer);
                    }
                }
                count--;
            }
        } catch (Exception e) {
            StorageUtil.logException(e, null);
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            cursor = null;
        }
        return deleteCount;
    }

    /**
     * Sums the SIZE column over all audio rows and returns 0 when the query gives no cursor. Only
     * SIZE is projected, so the query fetches no other columns.
     */
    public long getTotalSize() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Media.SIZE}, null, null, null);
        long totalSize = 0;
        if (cursor != null) {
            int colSize = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            while (cursor.moveToNext()) {
                totalSize += cursor.getLong(colSize);
            }
            if (!cursor.isClosed())
                cursor.close();
        }
        return totalSize;
    }
}
