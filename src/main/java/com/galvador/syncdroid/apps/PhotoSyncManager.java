/*
 * Serves the photo side of a device-to-PC sync protocol over a TCP session, working on MediaStore
 * rows and the files behind them. Incoming requests enter through handleRequest, which answers
 * ALL_SUCCESS and CANCEL at once and otherwise dispatches on the option type to upload, rename,
 * move or copy, delete, find, or pending-list setup. An upload is a sequence of addPhoto calls:
 * step 0 opens a ".tmp" file, step 1 appends chunks, and step 2 or 3 closes and renames it.
 * Outgoing syncs run getCameraPhotos, which hands each row to addPhotoFromCursor; that method
 * either sends metadata or, if the row matches pendingPhotos, streams the file through the
 * inherited sendFile, using currentPhoto as the begin and finish message. The fields outputStream,
 * documentFile and dstPath carry one upload across calls, and loops poll
 * StorageUtil.cancelRequested to stop early.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;
import SyncDroid.SDProtocol.SDMPhoto;
import SyncDroid.SDProtocol.SDMVideo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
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
import com.galvador.syncdroid.TcpServer;
import com.galvador.syncdroid.files.FileDeleter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;


/**
 * Helper class for managing syncing photos between device and PC.
 */
public class PhotoSyncManager extends FileSaver {

    private final static String TAG = PhotoSyncManager.class.getSimpleName();
    /**
     * Extensions are stored upper case and without the dot, because getPhotoPaths upper-cases each
     * path's extension with Locale.ENGLISH before looking it up here; a lower-case entry would
     * never match.
     */
    public static LinkedList<String> SUPPORTED_EXTENSIONS = new LinkedList<>();

    /**
     * Chooses the camera buckets or every other bucket in queries, the default save path, and the
     * SD_TYPE_PHOTO or SD_TYPE_PICTURE message type; syncCameraPhotos overwrites it for later
     * calls as well.
     */
    public boolean isCamera = true;
    /**
     * When true, addPhotoFromCursor sends only a metadata record per row; when false, it streams
     * the file itself, but only for rows accepted by matchPendingPhoto.
     */
    public boolean sendInfoMode = false;
    /**
     * Running count of records sent in info mode; it is reset by syncPhotos, written into each
     * record's items count, and returned by syncPhotos.
     */
    private int photoCount = 0;
    /**
     * Built by addPhotoFromCursor just before sendFile and returned by both createBeginMessage and
     * createFinishMessage, so it must be assigned before every sendFile call.
     */
    SDProtocol.SDMPhoto currentPhoto;


    /**
     * Photos the client asked for, matched by title and size; an empty list makes
     * matchPendingPhoto accept every row.
     */
    ArrayList<SDProtocol.SDMPhoto> pendingPhotos = new ArrayList<>();

    /**
     * Open only between upload step 0 and step 2 or 3; it stays null when opening failed or the
     * target already existed, and step 1 then drops the chunk data.
     */
    OutputStream outputStream = null;
    /**
     * Set only when the temp file needs the document API; step 2 or 3 then renames through it
     * instead of through java.io.File.
     */
    DocumentFile documentFile = null;
    /**
     * Final path of the current upload, chosen in step 0; the data is written to this path plus
     * ".tmp", and the CANCEL handler deletes that temp file.
     */
    public String dstPath = null;
    /**
     * title and fileSize are copied from the step 0 message, and dataLength is set to the length
     * of the latest chunk in step 1.
     */
    public String title = null;
    public long fileSize = 0;
    public long dataLength = 0;


    static {

        Log.v(TAG, "photo manager static part init");
        // The list is cleared before filling so it holds exactly these six entries.
        SUPPORTED_EXTENSIONS.clear();
        SUPPORTED_EXTENSIONS.add("JPEG");
        SUPPORTED_EXTENSIONS.add("JPG");
        SUPPORTED_EXTENSIONS.add("PNG");
        SUPPORTED_EXTENSIONS.add("GIF");
        SUPPORTED_EXTENSIONS.add("BMP");
        SUPPORTED_EXTENSIONS.add("PSD");
    }


    /**
     * The resolver and session go to FileSaver; isCamera also decides defaultSavePath until a
     * later sync changes it.
     */
    public PhotoSyncManager(ContentResolver resolver, TcpServer.TcpSession session, boolean isCamera) {
        super(resolver, session);
        this.isCamera = isCamera;
    }

    @Override
    protected String defaultSavePath() {
        // Read on every call, so changing isCamera also changes where later uploads default to.
        return isCamera ? StorageUtil.getCurrentCameraPath() : StorageUtil.getPicturePath();
    }


    //update photo info
    private int updatePhoto(SDProtocol.SDMPhoto fileHead) {
        // Renames one image: the new title is cut to its last path segment, and the folder and
        // extension come from the current path. For example, path "/s/DCIM/Camera/a.jpg" with
        // title "b" gives DATA "/s/DCIM/Camera/b.jpg" and DISPLAY_NAME "b.jpg". The return value
        // is the number of rows updated, or 0 when the message has no title.
        int result = 0;
        int id = fileHead.getId();

        if (fileHead.hasTitle()) {
            String title = new File(fileHead.getTitle()).getName();
            String path = fileHead.getPath();
            boolean bCamera = fileHead.getBCamera();
            int orientation = fileHead.getOrientation();
            long takenDate = fileHead.getTakenDate();

            // With no dot in the path, lastIndexOf returns -1 and ext becomes the whole path.
            String ext = path.substring(path.lastIndexOf(".") + 1);

            String savePath = path.substring(0, path.lastIndexOf("/"));

            String titleSuffix = title + "." + ext;
            String newPath = savePath + "/" + title + "." + ext;
            Uri uriB = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.TITLE, title);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, titleSuffix);
            values.put(MediaStore.Images.ImageColumns.DATA, newPath);

            // The row is matched by the client-supplied id, not by path.
            result = resolver.update(
                    uriB,
                    values,
                    "_id = ?" + " ",
                    new String[]{id + ""});

            File oldFile = new File(path);
            File newFile = new File(newPath);

            // The row is changed before sendPhotoInfo runs, so getMediaId, which queries by DATA,
            // already finds the row under newPath.
            oldFile.renameTo(newFile);

            // updateMode is false here, so the client gets an SDM_GET_ONE record with a fresh
            // thumbnail for the renamed file.
            sendPhotoInfo(newPath, bCamera, fileHead.getIsDCIMVideo(), takenDate, orientation, false);

        }


        return result;
    }


    /**
     * Rotates clockwise by the given degrees about the origin, with filtering on. The caller must
     * not use original afterwards when a new bitmap comes back, because it is recycled here.
     */
    public static Bitmap rotateBitmap(Bitmap original, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        //create Bitmap
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // On OutOfMemoryError the unrotated original is returned and kept alive; only a successful
        // copy makes the original redundant.
        if (bitmap == null) bitmap = original;
        if (original != bitmap) original.recycle();
        return bitmap;
    }

    /**
     * Encodes the bitmap as JPEG at quality 90 into an in-memory buffer; null is returned when
     * compression or the copy throws.
     */
    private ByteString compressToByteString(Bitmap bitmap) {
        ByteString bytes = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            bytes = ByteString.copyFrom(baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            StorageUtil.logException(e, null);
        }

        return bytes;
    }

    /**
     * Copies first and touches the source only when the copy succeeded, so a failed copy leaves
     * the source file and its media row in place. The scan broadcast makes MediaStore index the
     * new file, and the return value is the copy result.
     */
    private boolean moveFileAndScan(String dstPath, String srcPath, boolean deleteSrc) {
        boolean ret = copyFile(dstPath, srcPath);

        if (ret && deleteSrc) {
            File srcFile = new File(srcPath);
            srcFile.delete();
            deleteMediaEntry(srcPath);
        }
        if (ret) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(dstPath));
            mediaScanIntent.setData(contentUri);
            // Relies on StorageUtil.context being set before any move or copy request arrives.
            StorageUtil.context.sendBroadcast(mediaScanIntent);
        }

        return ret;
    }


    /**
     * Uses the inherited resolveSavePath unless NParam3 is not 2 and the photo is flagged as a
     * camera shot. For example, NParam3 1 with bCamera true gives the current camera path, while
     * NParam3 2 keeps the resolved path.
     */
    private String getDstDir(SDProtocol.SDMHeader fileHeader, SDProtocol.SDMPhoto fileHead) {
        String dstDir = resolveSavePath(fileHeader, fileHead.getPath(), "");


        if (fileHeader.getNParam3() != 2 && fileHead.getBCamera()) {
            dstDir = StorageUtil.getCurrentCameraPath();
        }

        return dstDir;
    }

    /**
     * The argument order is destination first, then source. Bytes are copied in 1444-byte reads;
     * FileOutputStream replaces any existing destination. It returns false when the source is
     * missing or any exception occurs.
     */
    private boolean copyFile(String newPath, String oldPath) {
        boolean bcopy = false;

        try {
            File oldfile = new File(oldPath);
            System.out.println("移动文件的路径" + oldfile + "\t\t" + "新文件路径：" + newPath);
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(oldPath); // 读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                int length;
                while ((length = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, length);
                }
                inStream.close();
                fs.close();

                bcopy = true;
            } else {
                StorageUtil.appendLog(oldfile + " not exist ");

            }

        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
            StorageUtil.appendLog("moveImage excp " + e);
        }

        return bcopy;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees (90, 180 or 270). A null path, an
     * unreadable file, a missing tag, or any other tag value, such as normal or mirrored, gives 0.
     */
    public static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;

        if (filepath == null) {
            return degree;
        }

        try {
            exif = new ExifInterface(filepath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }

            }
        }

        return degree;
    }

    private ByteString createThumbnail(String path) {
        Bitmap bitmap = null;
        try {
            // looked up by reflection, the call is made with MINI_KIND (1)
            java.lang.reflect.Method m = ThumbnailUtils.class.getMethod("createImageThumbnail", String.class, int.class);
            // Any reflection failure leaves bitmap null, so the method returns null and no
            // thumbnail is sent.
            bitmap = (Bitmap) m.invoke(null, path, 1);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        ByteString thumbBytes = null;

        if (bitmap != null) {
            // The thumbnail is turned upright using the file's EXIF orientation before it is
            // encoded.
            int rotation = getExifOrientation(path);
            Bitmap bmpRotated = (rotation != 0) ? rotateBitmap(bitmap, rotation) : bitmap;
            if (rotation != 0) {
                bitmap.recycle();
            }

            // Compression has to happen before the recycle below, because it reads the bitmap's
            // pixels.
            thumbBytes = compressToByteString(bmpRotated);

            //recycle
            bmpRotated.recycle();
        }

        return thumbBytes;
    }

    /**
     * Only names ending in exactly ".jpg", ".jpeg", ".JPG" or ".JPEG" are examined; any other
     * name, such as ".png", returns 0.
     */
    private long getPhotoDate(String photo) {
        long date = 0;
        if (photo.endsWith(".jpg") || photo.endsWith(".jpeg") || photo.endsWith(".JPG") || photo.endsWith(".JPEG")) {
            try {
                ExifInterface exif = new ExifInterface(photo);
                String fdate = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (fdate != null && fdate.length() > 0) {
                    // EXIF DateTime uses colons in the date part and carries no zone, so it is
                    // parsed in the default time zone.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    Log.v(TAG, "date: " + fdate);
                    return formatter.parse(fdate).getTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
                StorageUtil.appendLog(photo + ": " + e.getMessage());
            }
            // Reached when the tag is missing or parsing throws; the file's modification time is
            // used instead.
            File file = new File(photo);
            date = file.lastModified();
        }
        return date;
    }

    /**
     * In camera mode it reads images from the three fixed bucket names, newest taken first, then
     * camera videos by modification date. Otherwise it reads images outside those buckets that
     * have one of five image MIME types, in no set order. Every row goes to addPhotoFromCursor,
     * and the method always returns 0.
     */
    public int getCameraPhotos(SDProtocol.SDMHeader fileHeader) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor;

        if (isCamera) {
            cursor = resolver.query(uri,
                    null,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? " + "or bucket_display_name = ? " + "or bucket_display_name = ?",
                    new String[]{"Camera", "camera", "100ANDRO"},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
        } else {
            cursor = resolver.query(uri,
                    null,
                    "bucket_display_name != ? and bucket_display_name != ? and bucket_display_name != ? and (mime_type = ? or mime_type = ? or mime_type = ? or mime_type = ? or mime_type = ?)",
                    new String[]{"Camera", "camera", "100ANDRO",
                            "image/jpeg", "image/png", "image/bmp", "image/x-ms-bmp", "image/gif"},
                    null);

        }

        // NParam3 1 caps photos and videos together at StorageUtil.previewLimit; the null header
        // passed by syncPhotos means no cap.
        boolean mobSync = fileHeader != null && fileHeader.getNParam3() == 1;

        if (cursor != null) {
            StorageUtil.appendLog("get Camera photo isCamera " + isCamera);
            int syncCount = 0;

            while (cursor.moveToNext()) {

                // The flag is only read here; the CANCEL branch of handleRequest clears it.
                if (StorageUtil.cancelRequested) {
                    break;
                }


                addPhotoFromCursor(fileHeader, cursor, false);

                syncCount++;
                // The photo loop counts before checking, and the video loop checks before adding.
                // With previewLimit 10 and 8 photos, only 2 videos follow; with 10 or more photos,
                // no videos are added.
                if (mobSync && syncCount >= StorageUtil.previewLimit) {
                    break;
                }

            }
            if (!cursor.isClosed()) {
                cursor.close();
            }

            StorageUtil.appendLog("get Camera video isCamera " + isCamera);

            //Get DCIM videos
            if (isCamera) {
                cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? " + "or bucket_display_name = ? " + "or bucket_display_name = ?",
                        new String[]{"Camera", "camera", "100ANDRO"},
                        MediaStore.Video.Media.DATE_MODIFIED + " DESC");

                // A null video cursor returns at once, after the photos were already processed.
                if (cursor == null) {
                    StorageUtil.appendLog("getDcimVideos cursor is null");
                    return 0;
                }

                while (cursor.moveToNext()) {
                    if (StorageUtil.cancelRequested) {
                        break;
                    }

                    if (mobSync && syncCount >= StorageUtil.previewLimit) {
                        break;
                    }

                    addPhotoFromCursor(fileHeader, cursor, true);
                    syncCount++;

                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return 0;
    }

    //add a photo
    protected int addPhoto(SDProtocol.SDMHeader fileHeader, SDProtocol.SDMPhoto fileHead) {
        // NParam1 selects the step: 0 opens the target, 1 appends a chunk, and 2 or 3 closes,
        // renames and replies, with 3 also sending the new photo's info. Steps must arrive in that
        // order on the same instance, because the stream and path live in fields. NParam3 is the
        // name option, and the method always returns 0.
        int nResult = 0;
        long opt = fileHeader.getNParam1();
        long option = fileHeader.getNParam3();


        StorageUtil.appendLog("addPhoto " + fileHead.getPath());

        switch ((int) opt) {
            case 0: {
                this.dstPath = null;
                String name = new File(fileHead.getTitle()).getName();
                String strdir = getDstDir(fileHeader, fileHead);

                String strfile = strdir + "/" + name;
                String strFinalPath;


                // an existing file of another size is not overwritten
                if (option == 1) {
                    File f = new File(strfile);
                    if (f.exists() && f.length() != fileHead.getFileSize()) {
                        option = 0;
                    }
                }


                // With option 0 or 2 the name always goes through uniqueFileName; option 1 keeps
                // the plain name. For example, with option 1 and an existing 1000-byte file, an
                // incoming size of 1000 keeps the name, while a size of 999 switched option to 0
                // above.
                if (option == 0 || option == 2) {
                    strFinalPath = uniqueFileName(strfile);
                } else {
                    strFinalPath = strfile;
                }

                this.dstPath = strFinalPath;


                if (StorageUtil.verboseLog) {
                    StorageUtil.appendLog("add dst file: " + this.dstPath);
                }

                // These are cleared before any early break, so a stream left from an earlier
                // upload is never written by this one.
                this.outputStream = null;
                this.documentFile = null;

                this.title = fileHead.getTitle();
                this.fileSize = fileHead.getFileSize();

                // An existing target ends step 0 with no stream, so later chunks are discarded and
                // step 2 or 3 reports through uploadResult with a null stream.
                if (new File(this.dstPath).exists()) {
                    StorageUtil.appendLog("file exist, break. " + this.dstPath);
                    break;
                }

                File file = new File(this.dstPath + ".tmp");

                // The document path below opens in "wa" (write-append) mode, so a leftover temp
                // file from an interrupted upload would otherwise be extended rather than
                // replaced.
                if (file.exists()) {
                    FileDeleter.deleteFile(file.getAbsolutePath());
                }


                // The break keeps the plain FileOutputStream from being opened for document-API
                // targets; when df is null the stream stays null.
                if (StorageUtil.isDocumentApiRequired(file.getAbsolutePath())) {
                    DocumentFile df = StorageUtil.findOrCreateDocumentFile(file, false);
                    if (df != null) {
                        this.documentFile = df;
                        try {
                            this.outputStream = StorageUtil.context.getContentResolver()
                                    .openOutputStream(df.getUri(), "wa");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            StorageUtil.logException(e, file.getAbsolutePath());
                        }
                    }

                    break;
                }


                try {
                    // An open failure is only logged, leaving outputStream null so later chunks
                    // are skipped.
                    outputStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }

                break;
            }
            case 1: {
                // writing a file may be interrupted
                try {
                    // Only the first getDataLen bytes of the chunk are written, and each chunk is
                    // flushed so an interrupted transfer keeps what arrived.
                    if (this.outputStream != null) {
                        this.outputStream.write(fileHead.getData().toByteArray(),
                                0, fileHead.getDataLen());
                        this.outputStream.flush();
                    }

                    this.dataLength = fileHead.getDataLen();

                    //send delta.
                    if (fileHeader.getNParam3() == 20) {
                        SDMHeader.Builder barStatus = MessageFactory.buildHeader(
                                SDMHeader.MsgFlag.Res, fileHeader.getNType(),
                                fileHeader.getNOptType(),
                                SDMHeader.ErrType.PART_SUCCESS,
                                0, 0,
                                fileHead.getDataLen(),
                                fileHeader.getNParam2(), StorageUtil.receiverStopped ? -1 : 0);

                        this.session.send(barStatus.build(), null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                    try {
                        // On a write error the session socket is closed before the stream, which
                        // ends the transfer for the client.
                        this.session.socket.close();
                        this.outputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }

                break;
            }
            case 2:
            case 3: {
                SDMHeader.Builder builder = null;
                byte[] binData = null;
                try {
                    // The reply's payload is the final path, so the client learns the name
                    // actually used after uniqueFileName.
                    SDMItemUniqueInfo.Builder item = SDMItemUniqueInfo.newBuilder();
                    item.setUniqueInfo(this.dstPath);
                    //send back real deal path.
                    SDMItemUniqueInfo sdmItem = item.build();

                    long datalen = 0;
                    if (sdmItem != null) {
                        datalen = sdmItem.getSerializedSize();
                        binData = sdmItem.toByteArray();
                    }

                    // uploadResult is evaluated here, before the stream is closed below, so it
                    // sees the stream and path as step 1 left them.
                    builder = MessageFactory.buildHeader(
                            SDMHeader.MsgFlag.Res,
                            fileHeader.getNType(),
                            fileHeader.getNOptType(),
                            uploadResult(this.outputStream, this.dstPath),
                            0,                            //param1
                            datalen,                        //param2
                            0,     //param3
                            fileHeader.getNParam2());
                } catch (Exception e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }


                try {

                    // The stream is closed before the rename so every byte is on disk under the
                    // temp name first.
                    if (this.outputStream != null) {
                        this.outputStream.close();
                        this.outputStream = null;
                    }


                    Log.v(TAG, "add end. rename " + this.dstPath);

                    File tempFile = new File(this.dstPath + ".tmp");

                    if (this.documentFile != null) {
                        if (this.documentFile.exists()) {
                            String name = this.documentFile.getName();
                            // Drops the last four characters, the ".tmp" suffix; for example
                            // "a.jpg.tmp" becomes "a.jpg".
                            name = name.substring(0, name.length() - 4);
                            if (!this.documentFile.renameTo(name)) {
                                StorageUtil.appendLog("rename failed " + tempFile.getAbsolutePath());
                            }
                        }

                        this.documentFile = null;
                    } else {

                        if (tempFile.exists()) {
                            boolean renamed = tempFile.renameTo(new File(this.dstPath));
                            if (!renamed) {
                                StorageUtil.appendLog("rename failed. " + this.dstPath);
                            }
                        } else {
                            StorageUtil.appendLog("tmp file not exist. " + this.dstPath);
                        }
                    }


                    // The scan runs after the rename, so the media scanner indexes the final name
                    // rather than the temp name.
                    scanMediaFile(this.dstPath);
                    StorageUtil.appendLog("add succeed " + this.dstPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }

                //send item info.
                session.send(builder.build(), binData);

                // Step 3 polls MediaStore up to five times, one second apart, for a row whose DATA
                // equals dstPath, so this thread can block about five seconds. If no row appears,
                // dateTaken stays 0 and sendPhotoInfo falls back to getPhotoDate.
                if (fileHeader.getNParam1() == 3) {
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Cursor cursor = null;

                    long dateTaken = 0;
                    int orientation = 0;

                    int count = 0;
                    int maxRetryCount = 5;
                    //query with interval and retry count, the media store may not know the file yet
                    while (count++ < maxRetryCount) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Each retry opens a new cursor, so the previous one is closed first.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }

                        cursor = resolver.query(uri,
                                null,
                                MediaStore.Images.ImageColumns.DATA + " = ? ",
                                new String[]{this.dstPath},
                                null);

                        if (cursor != null && cursor.getCount() > 0) {
                            try {
                                cursor.moveToFirst();

                                // A failing column read resets only orientation; dateTaken keeps
                                // whatever was read before the error.
                                dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                                orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                StorageUtil.logException(e1, "get photo info FromCursor err.");
                                orientation = 0;
                            }
                            break;
                        }
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    //notify client update its album view.
                    sendPhotoInfo(this.dstPath, isCamera, fileHead.getIsDCIMVideo(), dateTaken, orientation, false);
                }

                break;
            }
            default:
                break;
        }

        return nResult;
    }


    //返回首张图的id  专辑  名字  拍摄时间  全部
    public int addPhotoFromCursor(SDMHeader fileHeader, Cursor cursor, boolean isVideo) {

        // Reads one row from a cursor that the caller positioned. Images also read EXIF camera
        // fields, and videos read display name, date added and duration. The row is then either
        // sent as a metadata record or streamed as a file. The method returns -1 only when a send
        // fails, and 0 otherwise, including skipped rows.
        String strPath = "";
        int nResult = 0;

        // general properties
        int id = 0;
        String bucketDisplayName = "";
        int width = 0;
        int height = 0;

        // camera properties
        int orientation = 0;
        long dateTaken = 0;
        String cameraModel = "";
        String aperture = "";
        String exposureTime = "";
        String exposureBias = "";
        int flashMode = 0;
        String focalLength = "";

        // video properties
        String videoName = "";
        long date_added = 0;
        String duration = "";


        try {
            // Image column names are used for video rows too; for _ID, DATA and
            // BUCKET_DISPLAY_NAME they match the video columns.
            int catIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            id = cursor.getInt(catIndex);

            catIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            strPath = cursor.getString(catIndex);
            catIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            bucketDisplayName = cursor.getString(catIndex);

            StorageUtil.appendLog("get Photo or Video path " + strPath);

            if (!isVideo) {
                dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

                // camera properties
                catIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                orientation = cursor.getInt(catIndex);

                ExifInterface exif = new ExifInterface(strPath);
                aperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
                // A missing width or length tag makes parseInt throw, which jumps to the catch, so
                // every field read after it keeps its default.
                width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

                cameraModel = exif.getAttribute(ExifInterface.TAG_MAKE) + exif.getAttribute(ExifInterface.TAG_MODEL);

                exposureTime = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);

                //API 24 only
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    exposureBias = exif.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
                }

                if (!TextUtils.isEmpty(exif.getAttribute(ExifInterface.TAG_FLASH)))
                    flashMode = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_FLASH));

                focalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            } else {
                videoName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
                // DATE_ADDED is read as text and parsed in base 10.
                date_added = Long.valueOf(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED)), 10);
                duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));

            }


        } catch (Exception exception) {
            exception.printStackTrace();
            StorageUtil.logException(exception, "getPhotoFromCursor err.");
            // After any read error these two are forced empty, while the values read before the
            // error are kept.
            focalLength = "";
            duration = "";
        }

        Log.i(TAG, " id: " + id + " path: " + strPath);

        long total = 0;
        File file = null;
        try {
            // A null path makes the File constructor throw, which skips the row and returns 0.
            file = new File(strPath);
            total = file.length();
        } catch (Exception e) {
            e.printStackTrace();
            StorageUtil.logException(e, strPath);
            return 0;
        }

        String fileName = file.getName();
        String fullPath = file.getAbsolutePath();
        long lDateModified = file.lastModified();


        StorageUtil.appendLog("name:" + fileName);

        // Video rows never read DATE_TAKEN, so they always take the file's modification time here.
        if (dateTaken <= 0) {
            dateTaken = lDateModified; //when error, use last modified time
        }

        // Info mode sends one SDM_GET_COUNT record per row, with the running photoCount as items
        // count, so the client can track progress while the list arrives.
        if (sendInfoMode) {
            photoCount++;
            System.out.println("strPath " + fullPath + "\t" + "mbCamera  " + this.isCamera);
            Log.e("时间", "name:" + fileName + "\t  lDateModified:" + lDateModified + "\tlPhotoTakenDate:" + dateTaken);

            SDMPhoto.Builder photoBuilder = MessageFactory.buildPhotoBuilder(isCamera, isVideo, fileName, fullPath,
                    lDateModified, height, width, null, 0, total, null, id, dateTaken, orientation);

            if (!TextUtils.isEmpty(bucketDisplayName)) {
                photoBuilder.setBucketDisplayName(bucketDisplayName);
            }
            if (!TextUtils.isEmpty(cameraModel)) {
                photoBuilder.setCameraModel(cameraModel);
            }
            if (!TextUtils.isEmpty(aperture)) {
                photoBuilder.setAperture(aperture);
            }
            if (!TextUtils.isEmpty(exposureTime)) {
                photoBuilder.setExposureTime(exposureTime);
            }
            if (!TextUtils.isEmpty(exposureBias)) {
                photoBuilder.setExposureBias(exposureBias);
            }
            photoBuilder.setFlashMode(flashMode);
            if (!TextUtils.isEmpty(focalLength)) {
                photoBuilder.setFocalLength(focalLength);
            }

            SDMPhoto sdmPhoto = photoBuilder.build();
            // For videos, the message built from the same builder by addDcimVideo replaces the
            // plain photo message.
            if (isVideo) {
                sdmPhoto = MessageFactory.addDcimVideo(photoBuilder, videoName, date_added, duration);
            }


            SDMHeader.Builder builder = MessageFactory.buildHeader(
                    SDMHeader.MsgFlag.Res, isCamera ? SDMHeader.MsgType.SD_TYPE_PHOTO : SDMHeader.MsgType.SD_TYPE_PICTURE,
                    SDMHeader.OptType.SDM_GET_COUNT, SDMHeader.ErrType.SUCCESS,
                    0, sdmPhoto.getSerializedSize(), 0, 0, 1);

            builder.setItemsCount(photoCount);

            // With no session nothing is sent and the result stays 0.
            if (this.session != null && this.session.send(builder.build(), sdmPhoto.toByteArray()) == -1) {
                nResult = -1;
            }

        } else {


            // Transfer mode streams only rows whose file name and size match a pending request.
            if (!matchPendingPhoto(fileName, total)) {
                StorageUtil.appendLog("no need trans, return. " + strPath);
                return 0;
            }

            // Assigned before sendFile because the begin and finish messages return this object.
            currentPhoto = MessageFactory.buildPhoto(isCamera, isVideo, fileName, fullPath,
                    null, 0, total, dateTaken, orientation);

            //send File
            if (sendFile(fileHeader, fullPath) < 0) {
                nResult = -1;
            }
        }


        return nResult;
    }


    /**
     * The mode flags stay set on the instance after the call. Clearing pendingPhotos afterwards
     * means a pending list applies to one sync only. The method always returns 0.
     */
    public int syncCameraPhotos(SDMHeader fileHeader, boolean isCamera, boolean sendInfoMode) {
        this.isCamera = isCamera;
        this.sendInfoMode = sendInfoMode;

        getCameraPhotos(fileHeader);

        pendingPhotos.clear();
        return 0;
    }

    /**
     * Handle the photo or video request depending on different opt type
     *
     * @param fileHeader
     * @param binData
     * @return the send or handler result, 0 when nothing was sent
     */
    public int handleRequest(SDMHeader fileHeader, byte[] binData) {

        // The error field is checked before the option type: ALL_SUCCESS is simply echoed, and
        // CANCEL aborts an upload in progress and replies.
        if (fileHeader.getNError() == SDMHeader.ErrType.ALL_SUCCESS) {
            SDMHeader.Builder builder = MessageFactory.buildHeader(
                    SDMHeader.MsgFlag.Res, fileHeader.getNType(),
                    fileHeader.getNOptType(),
                    fileHeader.getNError(),
                    0, 0, 0, fileHeader.getNParam2());

            return session.send(builder.build(), null);
        } else if (fileHeader.getNError() == SDMHeader.ErrType.CANCEL) {
            // Closes the open upload and removes its ".tmp" file and media row; dstPath is left as
            // it was.
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                    boolean del = deleteFileAndMediaEntry(this.dstPath + ".tmp");
                    Log.i(TAG, "del result " + del);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.outputStream = null;
            }

            // The flag is cleared here so the next sync or delete loop is not stopped by this
            // cancel.
            StorageUtil.cancelRequested = false;


            SDMHeader.Builder builder = MessageFactory.buildHeader(
                    SDMHeader.MsgFlag.Res, fileHeader.getNType(),
                    fileHeader.getNOptType(),
                    fileHeader.getNError(),
                    0, 0, 0, fileHeader.getNParam2());
            return session.send(builder.build(), null);
        }
        int result = 0;
        // For SDM_DELETE, NParam3 1 means binData holds an SDMItemUniqueInfo path, and any other
        // value means an SDMPhoto whose path is used. A parse failure sends no reply and returns
        // 0.
        if (fileHeader.getNOptType() == SDMHeader.OptType.SDM_DELETE) {
            if (fileHeader.getNParam3() == 1) {
                SDMItemUniqueInfo recvData = null;
                try {
                    recvData = SDMItemUniqueInfo.parseFrom(binData);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }

                if (recvData != null) {
                    boolean del = deleteFileAndMediaEntry(recvData.getUniqueInfo());
                    Log.i(TAG, "del result " + del);


                    SDMHeader.Builder builder = MessageFactory.buildHeader(
                            SDMHeader.MsgFlag.Res, fileHeader.getNType(),
                            fileHeader.getNOptType(),
                            fileHeader.getNError(),
                            0, 0, 0, fileHeader.getNParam2());
                    result = session.send(builder.build(), null);
                }
            } else {


                try {
                    SDMPhoto fileHead = SDMPhoto.parseFrom(binData);

                    boolean del = deleteFileAndMediaEntry(fileHead.getPath());
                    Log.i(TAG, "del result " + del);


                    SDMHeader.Builder builder = MessageFactory.buildHeader(
                            SDMHeader.MsgFlag.Res, fileHeader.getNType(),
                            fileHeader.getNOptType(),
                            fileHeader.getNError(),
                            0, 0, 0, fileHeader.getNParam2());
                    result = session.send(builder.build(), null);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }
            }


        } else if (fileHeader.getNOptType() == SDMHeader.OptType.SDM_DELETE_ALL) {

            // A cancel seen after deletion overrides the result, and the flag is cleared so the
            // next request runs normally.
            SDMHeader.ErrType ret = SDMHeader.ErrType.ALL_SUCCESS;
            if (deleteAllPhotos(isCamera) < 0) {
                ret = SDMHeader.ErrType.UNKNOWN_ERROR;
            }

            if (StorageUtil.cancelRequested) {
                ret = SDMHeader.ErrType.CANCEL;
                StorageUtil.cancelRequested = false;
            }

            {
                SDMHeader.Builder builder = MessageFactory.buildHeader(
                        SDMHeader.MsgFlag.Res, fileHeader.getNType(),
                        fileHeader.getNOptType(),
                        ret,
                        0, 0, 0, fileHeader.getNParam2());
                result = session.send(builder.build(), null);

            }
        } else {
            // NParam1 picks the update: 1 renames an album, 2 moves an image, 3 copies it, and
            // these paths return early. A parse failure in 2 or 3, or any other NParam1, falls
            // through to the switch below, where SDM_UPDATE calls updatePhoto unless NParam1 is 1.
            if (fileHeader.getNOptType() == SDMHeader.OptType.SDM_UPDATE) {
                if (fileHeader.getNParam1() == 1) {
                    //rename album
                    String newAlbum = fileHeader.getNewAlbumName();
                    SDMItemUniqueInfo item = null;

                    try {
                        item = SDMItemUniqueInfo.parseFrom(binData);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        StorageUtil.logException(e, null);
                    }

                    boolean renamed = renameAlbum(item.getUniqueInfo(), newAlbum);

                    SDMHeader.ErrType sdmError = SDMHeader.ErrType.SUCCESS;
                    if (!renamed) {
                        sdmError = SDMHeader.ErrType.UNKNOWN_ERROR;
                    }

                    // This reply copies the request's flag instead of Res and zeroes all
                    // parameters.
                    SDMHeader.Builder builder = MessageFactory.buildHeader(fileHeader.getNFlag(),
                            fileHeader.getNType(), fileHeader.getNOptType(), sdmError, 0, 0, 0, 0, 0);

                    return session.send(builder.build(), null);


                } else if (fileHeader.getNParam1() == 2) {
                    //move image
                    String newAlbum = fileHeader.getNewAlbumName();
                    try {
                        SDMPhoto photo = SDMPhoto.parseFrom(binData);
                        // newAlbum serves as the full destination file path. Its camera test only
                        // sets nParam3 in sendPhotoInfo, since the message type there follows the
                        // isCamera field. The return is -1 when the destination does not exist
                        // afterwards.
                        moveFileAndScan(newAlbum, photo.getPath(), true);
                        return sendPhotoInfo(newAlbum, newAlbum.contains("Camera") || newAlbum.contains("camera"), false, photo.getTakenDate(), photo.getOrientation(), true);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }

                } else if (fileHeader.getNParam1() == 3) {
                    //copy image
                    String newAlbum = fileHeader.getNewAlbumName();
                    try {
                        SDMPhoto photo = SDMPhoto.parseFrom(binData);
                        moveFileAndScan(newAlbum, photo.getPath(), false);
                        return sendPhotoInfo(newAlbum, newAlbum.contains("Camera") || newAlbum.contains("camera"), false, photo.getTakenDate(), photo.getOrientation(), true);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }

                }
            }

            SDMPhoto fileHead = null;
            try {
                // Every remaining option type expects binData to be an SDMPhoto; a parse failure
                // is logged and the result stays 0.
                fileHead = SDMPhoto.parseFrom(binData);
                SDMHeader.OptType opt = fileHeader.getNOptType();
                switch (opt) {
                    case SDM_DELETE:
                        break;
                    case SDM_ADD:
                        result = addPhoto(fileHeader, fileHead);
                        break;

                    case SDM_UPDATE:
                        if (fileHeader.getNParam1() != 1) {
                            result = updatePhoto(fileHead);
                        }
                        break;

                    case SDM_SET_REQUIRED_DATA_INFO:

                        // NParam1 0 starts a new list and other values append to it. For example,
                        // three requests sent with NParam1 0, 1, 1 leave three entries, and each
                        // one gets its own SUCCESS reply.
                        if (fileHeader.getNParam1() == 0) {
                            pendingPhotos.clear();
                        }

                        pendingPhotos.add(fileHead);

                        SDMHeader.Builder builder = MessageFactory.buildHeader(
                                SDMHeader.MsgFlag.Res, fileHeader.getNType(),
                                fileHeader.getNOptType(),
                                SDMHeader.ErrType.SUCCESS,
                                0, 0, 0, 0, 0);

                        if (this.session != null) {
                            this.session.send(builder.build(), null);
                        }
                        break;
                    case SDM_FIND:
                        // NParam3 carries the media id, narrowed to int.
                        int mediaId = (int) fileHeader.getNParam3();
                        sendFindResult(fileHead.getPath(), mediaId);
                        break;

                    default:
                        break;
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                StorageUtil.logException(e, null);
            } catch (Exception e) {
                e.printStackTrace();
                StorageUtil.logException(e, null);
            }
        }

        return result;
    }

    /**
     * Answers SDM_FIND with one record for the path, using the client's media id. If
     * VideoSyncHandler finds a video for that id and path, its stored thumbnail is used and the
     * record is marked as a DCIM video; otherwise an image thumbnail is built. The header's last
     * field repeats mediaId, and the return is -1 only when the send fails.
     */
    public int sendFindResult(String photoPath, int mediaId) {

        File file = null;
        try {
            // A null path makes the constructor throw, so the method returns 0 without replying.
            file = new File(photoPath);
        } catch (Exception e) {

            e.printStackTrace();
            StorageUtil.logException(e, null);
            return 0;
        }


        String fullPath = file.getAbsolutePath();
        String fileName = file.getName();
        long total = file.length();
        ByteString thumbnailByte = null;

        long lDateModified = file.lastModified();


        SDMVideo dcimVideo = VideoSyncHandler.queryVideoById(mediaId, fullPath);
        boolean isDcimVideo = false;
        if (dcimVideo != null) {
            isDcimVideo = true;
            thumbnailByte = dcimVideo.getVideoThumbnail();
            StorageUtil.appendLog("getted dcimVideo thumb. " + photoPath);
        } else {
            thumbnailByte = createThumbnail(fullPath);
        }

        //send result
        SDMPhoto.Builder photoB = MessageFactory.buildPhotoBuilder(isCamera, isDcimVideo, fileName, fullPath,
                lDateModified, 0, 0, null, 0, total, thumbnailByte, mediaId, 0, 0);
        SDMPhoto phto = photoB.build();

        SDMHeader.Builder builder = MessageFactory.buildHeader(
                SDMHeader.MsgFlag.Res, isCamera ? SDMHeader.MsgType.SD_TYPE_PHOTO : SDMHeader.MsgType.SD_TYPE_PICTURE,
                SDMHeader.OptType.SDM_FIND, SDMHeader.ErrType.SUCCESS,
                0, phto.getSerializedSize(), 0, 0, mediaId);

        int result = 0;
        if (this.session != null && this.session.send(builder.build(), phto.toByteArray()) == -1) {
            result = -1;
        }

        return result;
    }


    /**
     * Sends one photo record after an import, move, copy or rename. A missing file gets an
     * UNKNOWN_ERROR reply and returns -1. The message type follows the isCamera field, while the
     * isCamera parameter only sets nParam3 to 1 or 0. updateMode switches the option to SDM_UPDATE
     * and skips the thumbnail.
     */
    public int sendPhotoInfo(String photo, boolean isCamera, boolean isVideo, long photoDate, int orientation, boolean updateMode) {
        int result = 0;
        File file = new File(photo);
        if (!file.exists()) {
            StorageUtil.appendLog("file not exit when sendPhotoInfo(). " + photo);
            SDMHeader.Builder builder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res,
                    this.isCamera ? SDMHeader.MsgType.SD_TYPE_PHOTO : SDMHeader.MsgType.SD_TYPE_PICTURE,
                    updateMode ? SDMHeader.OptType.SDM_UPDATE : SDMHeader.OptType.SDM_GET_ONE,
                    SDMHeader.ErrType.UNKNOWN_ERROR,
                    0, 0, 0, 0, 0);

            if (this.session != null) {
                this.session.send(builder.build(), null);
            }

            return -1;
        }

        // A date of 0 or less falls back to EXIF and then to the modification time, but only for
        // JPEG names; other files keep 0.
        if (photoDate <= 0) {
            photoDate = getPhotoDate(photo);
        }

        StorageUtil.appendLog("send photo info after imported. " + photo + "takenDate: " + photoDate);

        File filePhoto = new File(photo);

        String fullPath = filePhoto.getAbsolutePath();
        String fileName = filePhoto.getName();
        long total = filePhoto.length();
        ByteString thumbnailByte = null;

        //thumb
        if (!updateMode) {
            thumbnailByte = createThumbnail(fullPath);
        }

        //lock camera if from camera
        long nParam3 = isCamera ? 1 : 0;


        long lDateModified = filePhoto.lastModified();

        String make = "";
        String photoType = "";
        String exposureTag = "";
        String exposureBiasValueTag = "";
        String focalLengthTag = "";
        int flashTag = 0;

        // The album is the last segment of the parent folder; for example
        // "/s/Pictures/Trips/a.jpg" gives "Trips".
        String catPath = filePhoto.getParent();
        String albumName = catPath.substring(catPath.lastIndexOf("/") + 1);
        int imageHeight = 0;
        int imageWidth = 0;


        try {
            ExifInterface exif = new ExifInterface(photo);
            photoType = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
            // As in addPhotoFromCursor, a missing dimension tag throws, and the fields after it
            // stay at their defaults.
            imageWidth = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            imageHeight = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

            make = exif.getAttribute(ExifInterface.TAG_MAKE) + exif.getAttribute(ExifInterface.TAG_MODEL);

            exposureTag = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);

            //API 24 only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                exposureBiasValueTag = exif.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
            }

            if (!TextUtils.isEmpty(exif.getAttribute(ExifInterface.TAG_FLASH)))
                flashTag = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_FLASH));

            focalLengthTag = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
        } catch (Exception excp) {
            // missing or unreadable EXIF data is ignored
        }
        // The media id is looked up by absolute path, first in external and then in internal
        // storage.
        SDMPhoto.Builder photoB = MessageFactory.buildPhotoBuilder(this.isCamera, isVideo, fileName, fullPath,
                lDateModified, imageHeight, imageWidth, null, 0, total, thumbnailByte, getMediaId(fullPath), photoDate, orientation);
        if (!TextUtils.isEmpty(albumName)) {
            photoB.setBucketDisplayName(albumName);
        }
        if (!TextUtils.isEmpty(make)) {
            photoB.setCameraModel(make);
        }
        if (!TextUtils.isEmpty(photoType)) {
            photoB.setAperture(photoType);
        }
        if (!TextUtils.isEmpty(exposureTag)) {
            photoB.setExposureTime(exposureTag);
        }
        if (!TextUtils.isEmpty(exposureBiasValueTag)) {
            photoB.setExposureBias(exposureBiasValueTag);
        }
        photoB.setFlashMode(flashTag);
        if (!TextUtils.isEmpty(focalLengthTag)) {
            photoB.setFocalLength(focalLengthTag);
        }

        SDMPhoto phto = photoB.build();

        SDMHeader.Builder builder = MessageFactory.buildHeader(
                SDMHeader.MsgFlag.Res, this.isCamera ? SDMHeader.MsgType.SD_TYPE_PHOTO : SDMHeader.MsgType.SD_TYPE_PICTURE,
                updateMode ? SDMHeader.OptType.SDM_UPDATE : SDMHeader.OptType.SDM_GET_ONE,
                SDMHeader.ErrType.SUCCESS,
                0, phto.getSerializedSize(), 0, nParam3, 0);

        if (this.session != null && this.session.send(builder.build(), phto.toByteArray()) == -1) {
            result = -1;
        }

        return result;
    }

    /**
     * FileSaver uses the same currentPhoto for the begin and the finish message, so both describe
     * the file being sent.
     */
    @Override
    protected GeneratedMessage createBeginMessage() {
        return currentPhoto;
    }

    @Override
    protected GeneratedMessage createDataMessage(ByteString data, int length) {
        // Each chunk travels as a photo message with no names or sizes, only the data and its
        // length.
        return MessageFactory.buildPhoto(isCamera, false, null, null, data, length, 0, 0);
    }

    @Override
    protected GeneratedMessage createFinishMessage() {
        return currentPhoto;
    }


    /**
     * Pull-parses the file and maps each photo element's path text to its md5 text. A stack of
     * open element names attributes each text node to the innermost element. One entry object is
     * reused and cleared at every photo start; a repeated path keeps the last md5. On a parse or
     * IO error the entries gathered so far are returned.
     */
    public Map<String, String> parsePhotoXml(String path) {
        String tag = null;
        Map<String, String> entries = new HashMap<>();
        LocalBackupService.FileEntry entry = new LocalBackupService.FileEntry();
        try {
            Reader reader = new FileReader(new File(path));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(reader);

            int eventType = xmlPullParser.getEventType();
            Stack<String> namesStack = new Stack<>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    FileLogger.getInstance().verbose(TAG, " Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    tag = xmlPullParser.getName();
                    FileLogger.getInstance().verbose(TAG, "startTag " + tag);
                    namesStack.push(tag);

                    if (tag.equals("photo")) {
                        entry.clear();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tag = xmlPullParser.getName();
                    FileLogger.getInstance().verbose(TAG, "endTag " + tag);

                    if (tag.equals("photo")) {
                        //output to hashmap
                        Assert.assertNotNull(entry.path);
                        entries.put(entry.path, entry.md5);
                    }


                    namesStack.pop();
                } else if (eventType == XmlPullParser.TEXT) {
                    tag = namesStack.peek();
                    // Text is trimmed and empty text is ignored, so whitespace between elements
                    // never overwrites a value.
                    String value = xmlPullParser.getText().trim();
                    FileLogger.getInstance().verbose(TAG, "text: " + value);
                    if (value.length() > 0 && tag.equals("path")) {
                        entry.path = value;
                    } else if (value.length() > 0 && tag.equals("md5")) {
                        entry.md5 = value;
                    }
                }

                eventType = xmlPullParser.next();
            }

            if (reader != null) {
                reader.close();
            }
        } catch (XmlPullParserException excp) {
            excp.printStackTrace();
            StorageUtil.logException(excp, null);
        } catch (IOException e) {
            e.printStackTrace();
            StorageUtil.logException(e, null);
        }
        return entries;
    }

    protected boolean matchPendingPhoto(String photo, long length) {
        // An empty list accepts everything; otherwise the title must equal the file name and the
        // size must match exactly. For example, with [a.jpg 100, b.jpg 200], a.jpg 100 matches and
        // is removed, leaving [b.jpg 200], which keeps matching b.jpg 200 until the list is
        // cleared.
        if (pendingPhotos.size() > 0) {
            //search in list
            for (int pos = 0; pos < pendingPhotos.size(); pos++) {
                SDMPhoto photoItem = pendingPhotos.get(pos);
                if (photoItem.getTitle().equals(photo) && photoItem.getFileSize() == length) {
                    //remove from queue, the last entry is kept so the list has to be cleared for every sync
                    if (pendingPhotos.size() > 1) {
                        pendingPhotos.remove(pos);
                    }
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * srcAlbum is a folder path, renamed to newAlbum inside the same parent. Every image row whose
     * bucket name equals srcAlbum's last segment is then updated, whether or not the folder rename
     * succeeded. For example, "/s/Pictures/Old" with "New" makes a row "x.jpg" point to
     * "/s/Pictures/New/x.jpg". The return value is the folder rename result.
     */
    public boolean renameAlbum(String srcAlbum, String newAlbum) {
        boolean suc = false;


        File oldFile = new File(srcAlbum);
        if (oldFile.exists()) // 文件存在时
        {
            String srcPath = oldFile.getParent();

            String newPath = srcPath + "/" + newAlbum;
            File newFile = new File(newPath);
            suc = oldFile.renameTo(newFile);

            String result = suc ? "成功" : "失败";
            System.out.println(result);
        } else {
            System.out.println("不存在");
        }

        String oldAlbum = srcAlbum.substring(srcAlbum.lastIndexOf("/") + 1);
        System.out.println("旧相册：" + oldAlbum);
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Rows are matched on bucket name alone, not on the folder path.
        Cursor cursornew = resolver.query(
                uri,
                null,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "= ?",
                new String[]{oldAlbum},
                null);
        if (cursornew != null) {
            while (cursornew.moveToNext()) {
                String path = cursornew.getString(cursornew.getColumnIndex(MediaStore.Images.Media.DATA)); //图片的路径
                String name = cursornew.getString(cursornew.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                String id = cursornew.getString(cursornew.getColumnIndex(MediaStore.Images.Media._ID));
                String finalAlbum = cursornew.getString(cursornew.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                System.out.println("图片路径：" + path + "  " + finalAlbum);
                String newStrPath = srcAlbum.substring(0, srcAlbum.lastIndexOf("/") + 1) + newAlbum + "/" + name;
                System.out.println("新路径：" + newStrPath);

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, newAlbum);

                values.put(MediaStore.Images.Media.DATA, newStrPath);

                resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values, "_id = ? ", new String[]{id});
            }

            cursornew.close();
        }

        return suc;
    }


    /**
     * Get all photo file paths of the given kind.
     *
     * @param isCamera can be camera or not
     * @return The list of file path stored in Strings
     */
    public String[] getPhotoPathsForMode(boolean isCamera) {
        // Delegates to getPhotoPaths with the given mode.
        return getPhotoPaths(isCamera);
    }

    public String[] getPhotoPathsFromXml(String path) {
        Map<String, String> entries = parsePhotoXml(path);
        // toArray reuses this one-slot array when the map is empty, so an empty result is an array
        // holding a single null.
        String[] keyArray = new String[1];
        return entries.keySet().toArray(keyArray);
    }


    /**
     * Get photo file path from database by browsing in all photo directories.
     *
     * @return The list of file path stored in Strings
     */
    public String[] getPhotoPaths(boolean isCamera) {
        // Lists external images larger than 1024 bytes with a supported extension, split by camera
        // folder. Missing files report length 0 and are skipped too. For example, "/x/a.jpeg"
        // yields the extension "JPEG"; a path without a dot upper-cases the whole path and never
        // matches. A storage volume that is not mounted gives an empty array.
        Vector<String> paths = new Vector<>();

        if (StorageUtil.isExternalStorageMounted()) {
            Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if(cursor != null){
                while(cursor.moveToNext()){
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                    File file = new File(path);

                    long length = file.length();

                    if(length <= 1024) continue;

                    int pos = path.lastIndexOf('.');
                    String finalExt = path.substring(pos+1).toUpperCase(Locale.ENGLISH);

                    if(SUPPORTED_EXTENSIONS.contains(finalExt)){

                        //check dcim
                        List<String> cameraPath = StorageUtil.getCameraPaths();
                        List<Boolean> tmp = new ArrayList<>();
                        for(String cp : cameraPath){
                            tmp.add(path.startsWith(cp));
                        }
                        boolean inCamera = tmp.contains(true);

                        // Keeps camera files in camera mode and all other files otherwise.
                        if(isCamera ? inCamera : !inCamera){
                            paths.add(path);
                        }

                    }

                }
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }
        }

        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Send the info of all photos of the given kind to the PC.
     *
     * @return Number of photos
     */
    public int syncPhotos(boolean camera) {
        //clear pending

        pendingPhotos.clear();

        // Runs an info-mode sync with a null header, so there is no preview cap. The returned
        // count includes camera videos in camera mode.
        photoCount = 0;
        syncCameraPhotos(null, camera, true);
        return photoCount;
    }

    /**
     * Deletes the images row whose DATA equals the path, and tries the video table only when no
     * image row was removed. It returns true when either delete removed a row, and false when
     * there is no resolver.
     */
    @Override
    public boolean deleteMediaEntry(String path) {
        boolean ret = false;
        if (resolver != null) {
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String where = MediaStore.Images.ImageColumns.DATA + " = ?";
            String[] whereArgs = new String[]{path};
            int count = resolver.delete(contentUri, where, whereArgs);
            // Logs every deletion in verbose mode, and otherwise only when nothing was deleted.
            if (StorageUtil.verboseLog || count <= 0) {
                StorageUtil.appendLog("del from images db: " + resolver + " ok: " + count);
            }

            // remove corresponding video
            if (count <= 0) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                count = resolver.delete(contentUri, MediaStore.Video.VideoColumns.DATA + " = ?", whereArgs);
            }

            if (count > 0) {
                ret = true;
            }

        }

        return ret;
    }

    /**
     * Deletes every image of the chosen kind and reports each path to the client as an
     * SDM_DELETE_ALL message with the path as payload. Camera mode then deletes camera videos
     * through a VideoSyncHandler that has no session. Exceptions stop the loop and are logged, and
     * the method always returns 0.
     */
    public int deleteAllPhotos(boolean isCamera) {
        boolean sdcardUsed = StorageUtil.isUsingDocumentTree(false);

        try {
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = resolver.query(
                    contentUri,
                    new String[]{
                            MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    },
                    null,
                    null,
                    null);

            if (cursor != null) {
                int len = cursor.getCount();
                int i;
                String path;
                // Rows are visited from the last position down to 0 through moveToPosition(i - 1).
                for( i = len ; i > 0  ; i --) {
                    if(StorageUtil.cancelRequested){
                        break;
                    }

                    cursor.moveToPosition(i - 1);
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                    boolean isCameraPath = false;
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                    // Here only a bucket named "camera", in any letter case, counts as camera.
                    if (album != null && album.length() > 0 && album.compareToIgnoreCase("camera") == 0) {
                        isCameraPath = true;
                    }


                    if (isCamera && !isCameraPath) {
                        continue;
                    }

                    if (!isCamera && isCameraPath) {
                        continue;
                    }

                    // Without a document tree in use, only paths under the primary external
                    // storage directory are deleted.
                    if (!sdcardUsed && !path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        continue;
                    }

                    boolean del = deleteFileAndMediaEntry(path);
                    Log.i(TAG, "del result " + del);

                    if (session != null) {
                        SDMItemUniqueInfo.Builder item = SDMItemUniqueInfo.newBuilder();
                        item.setUniqueInfo(path);
                        //send back real deal path.
                        SDMItemUniqueInfo sdmItem = item.build();

                        long datalen = sdmItem.getSerializedSize();
                        byte[] binData = sdmItem.toByteArray();
                        SDMHeader.Builder builder = MessageFactory.buildHeader(
                                SDMHeader.MsgFlag.Res,
                                isCamera ? SDMHeader.MsgType.SD_TYPE_PHOTO : SDMHeader.MsgType.SD_TYPE_PICTURE,
                                SDMHeader.OptType.SDM_DELETE_ALL,
                                SDMHeader.ErrType.SUCCESS,
                                0,                            //param1
                                datalen,                        //param2
                                0,     //param3
                                0);

                        session.send(builder.build(), binData);
                    }
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            if(isCamera){
                new VideoSyncHandler(resolver, null).deleteVideos(true);
            }


        }catch (Exception exception) {
            StorageUtil.logException(exception, null);
            exception.printStackTrace();
        }

        return 0;
    }

    /**
     * Sums the SIZE column over the camera buckets, or over every other bucket with no MIME type
     * filter; no rows give 0.
     */
    public long getPhotoTotalSize(boolean isCameraPhoto) {
        long totalSize = 0;
        Cursor cur;
        if (isCameraPhoto) {
            cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.SIZE},
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? " + "or bucket_display_name = ? " + "or bucket_display_name = ?",
                    new String[]{"Camera", "camera", "100ANDRO"},
                    null);

            while (cur.moveToNext()) {
                long size = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.SIZE));
                totalSize = totalSize + size;
            }

            if (!cur.isClosed()) {
                cur.close();
            }
        } else {
            cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.SIZE},
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ? " + "and bucket_display_name != ? " + "and bucket_display_name != ?",
                    new String[]{"Camera", "camera", "100ANDRO"},
                    null);

            while (cur.moveToNext()) {
                long size = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.SIZE));
                totalSize = totalSize + size;
            }

            if (!cur.isClosed()) {
                cur.close();
            }
        }

        return totalSize;
    }


    /**
     * Looks in external storage first and then internal storage; it returns 0 when neither has a
     * row for the path.
     */
    public int getMediaId(String photoPath) {
        int imageId;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(
                uri,
                new String[]{MediaStore.Images.ImageColumns._ID},
                MediaStore.Images.ImageColumns.DATA + " = ? ",
                new String[]{photoPath},
                null);

        if (cursor.moveToFirst()) {
            imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            cursor.close();
        } else {
            //not in external storage, try internal
            if (cursor != null) {
                cursor.close();
            }


            Uri uri2 = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            Cursor cursorInternal = resolver.query(
                    uri2,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    MediaStore.Images.ImageColumns.DATA + " = ? ",
                    new String[]{photoPath},
                    null);

            if (cursorInternal.moveToFirst()) {
                imageId = cursorInternal.getInt(cursorInternal.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            } else {
                //not found
                imageId = 0;
            }
            cursorInternal.close();
        }

        return imageId;
    }

}
