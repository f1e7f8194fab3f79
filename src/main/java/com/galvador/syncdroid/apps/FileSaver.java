/*
 * Abstract base for receivers that write incoming files to device storage. It picks a target
 * directory, avoids overwriting existing names, deletes a file together with its media-library
 * entry, and asks the system media scanner to index a path. Subclasses supply the fallback
 * directory and the media-store removal. resolveSavePath tries the requested location first, then
 * a folder in the external-card sync directory, and finally that subclass fallback.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.SyncDirConfig;
import com.galvador.syncdroid.TcpServer.TcpSession;
import com.galvador.syncdroid.files.FileDeleter;

import java.io.File;

/**
 * 访问系统API时,FileSaver是文件名,文件路径相关的方法的封装类.包括文件路径的优化、有效文件路径等功能。
 */
public abstract class FileSaver extends FileSender{
    private static final String TAG = FileSaver.class.getSimpleName();

    public FileSaver(ContentResolver contentResolver, TcpSession tcpSession) {
        super(contentResolver, tcpSession);
    }

    /**
     * 通知Android刷新文件
     */
    public static void scanMediaFile(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri data = Uri.fromFile(new File(path));
        intent.setData(data);
        // The broadcast goes out only once StorageUtil.context has been set; before that the call
        // does nothing.
        if (null != StorageUtil.context)
            StorageUtil.context.sendBroadcast(intent);
    }

    /**
     *  一个文件的储存路径，先尝试用原来的路径（含相对路径），再尝试默认的储存路径
     * @param path          原始路径
     * @param defaultname   外置SD卡上同步目录下的子目录名
     */
    public final String resolveSavePath(SDProtocol.SDMHeader header, String path, String defaultname) {
        File f = new File(path);
        String dir = f.getParent() + "/";
        File saveDir = new File(dir);
        // A bare file name has no parent, so dir becomes "null/"; directoryAvaliable is what
        // rejects that case below.
        boolean writable = saveDir.exists();
        boolean directoryAvaliable = f.getParent() != null;
        Log.v(TAG, "original save path: " + saveDir.getAbsolutePath());
        // A third header parameter of 2 forces the original parent directory, creating it if
        // needed. If creation fails, the normal checks below still run.
        if (header.getNParam3() == 2) {
            if (StorageUtil.makeDirs(saveDir.getAbsolutePath()))
                return saveDir.getAbsolutePath();
        }
        // Any exception here falls through to defaultSavePath, so the method always returns some
        // path.
        try {
            if (writable && directoryAvaliable)
                return f.getParent();
            if (StorageUtil.checkExtCardExists(true) && StorageUtil.isUsingDocumentTree(true)) {
                File saveDirFile = new File(StorageUtil.getSdCardPath(false) + "/" + SyncDirConfig.appFolderName + "/" + defaultname);
                if (!saveDirFile.exists())
                    saveDirFile.mkdirs();
                return saveDirFile.getAbsolutePath();
            }
        } catch (Exception ex) {
        }
        return defaultSavePath();
    }

    protected abstract String defaultSavePath();
    public abstract boolean deleteMediaEntry(String path);
    /**
     * 如果指定路径的文件已存在，生成一个新的唯一文件名
     * @param s 文件路径
     */
    public final String uniqueFileName(String s) {
        StringBuffer newfilename;
        File saveFile = new File(s);
        int i = 1;

        String filename = saveFile.getName();
        String extname = "";
        String parentdir = s.substring(0, s.length() - filename.length());
        // The extension starts at the last dot. "/a/b.tar.gz" splits into base "b.tar" and ".gz",
        // so the loop tries "/a/b.tar_1.gz", then "/a/b.tar_2.gz", and so on until a name is free.
        // A name with no dot just gets "_1", "_2" appended.
        int extindex = filename.lastIndexOf(".");
        if (extindex >= 0) {
            extname = filename.substring(extindex, filename.length());
            filename = filename.substring(0, extindex);
        }
        while (saveFile.exists()) {
            newfilename = new StringBuffer(parentdir + filename + "_" + i + extname);
            saveFile = new File(newfilename.toString());
            i++;
        }
        return saveFile.getPath();
    }

    /**
     * 删除已有文件及其媒体库记录
     */
    public final boolean deleteFileAndMediaEntry(String absoluteNamepath) {
        // The result reports only the file deletion; deleteMediaEntry runs whatever that outcome
        // is, and its own result is ignored.
        boolean deleted = FileDeleter.deleteFile(absoluteNamepath);
        deleteMediaEntry(absoluteNamepath);
        return deleted;
    }
}
