/*
 * Receives files pushed over a TcpSession, lists and deletes device paths, and renames files,
 * answering each request with an SDMHeader reply. handleRequest dispatches on the option type and
 * error code: delete, cancel, or parse an SDMGeneralFile and then add (handleTransferStep) or
 * update (renameFile). An add is a sequence of calls on the same instance: step 0 opens dstPath +
 * ".tmp", step 1 appends chunks, and steps 2 and 3 reply and rename the temporary file to dstPath.
 * The fields dstPath, outputStream and result carry state between those calls, so the steps must
 * arrive in that order, and a cancel relies on them to find the temporary file.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol.SDMAndroidEnumChunk;
import SyncDroid.SDProtocol.SDMAndroidFileNode;
import SyncDroid.SDProtocol.SDMGeneralFile;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.content.ContentResolver;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.files.FileDeleter;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileTransferHandler extends FileSaver{
    private String logTag = FileTransferHandler.class.getName();
    /**
     * Final destination chosen at step 0; the data is written to dstPath + ".tmp" and only renamed
     * to this path at the end step.
     */
    public String dstPath = null;
    public String fileName = null;
    public long  fileSize = 0;
    /**
     * Set at step 1 to the file size carried in the chunk message, not to a running sum of the
     * bytes written.
     */
    public long bytesWritten = 0;

    /**
     * Open only between step 0 and the end step or a cancel; when it is null, chunks are skipped
     * without error.
     */
    OutputStream outputStream = null;

    /**
     * Holds the DocumentFile of the temporary file when the document API path was taken; at the
     * end step it being non-null selects the DocumentFile rename over the File rename.
     */
    DocumentFile result = null;

    public FileTransferHandler(ContentResolver r, TcpSession s) {
        super(r, s);
    }

    /**
     * nParam1 selects the step, and nParam3 is read as the naming mode at step 0 and as the
     * acknowledge request at step 1. Always returns 0, whatever happened.
     */
    private int handleTransferStep(SDMHeader head, SDMGeneralFile file)
    {
        long transferStep = head.getNParam1();
        long nParam = head.getNParam3();
        switch ((int)transferStep)
        {
            case 0: {   // start: open a temporary file for the destination
                dstPath = null;

                fileName = file.getFileName();
                fileSize = file.getFileSize();
                String path = resolveSavePath(head, file.getFilePathName(), "") + "/" + fileName;
                // Mode 1 keeps the path only if an existing file has the same size. With 1000
                // bytes on disk and fileSize 1000 the path is kept, and the check below then ends
                // the step with no stream. With 900 bytes on disk the mode becomes 0 and a unique
                // name is used.
                if (nParam == 1) {
                    File f = new File(path);
                    if (f.exists()) {
                        long sz = f.length();
                        if (sz != fileSize) {
                            nParam = 0;
                        }
                    }
                }

                // Modes 0 and 2 pass the path through uniqueFileName; any other mode keeps it
                // unchanged.
                if (nParam == 0 || nParam == 2) {
                    path = uniqueFileName(path);
                }

                dstPath = path;

                if (StorageUtil.verboseLog) {
                    StorageUtil.appendLog("add dst file: " + dstPath);
                }

                // Cleared before any early break so a stream or DocumentFile from a previous
                // transfer is never reused.
                outputStream = null;
                result = null;

                File doBreak = new File(dstPath);
                // If the destination already exists, nothing is opened: chunks are dropped, and
                // the end step finds no temporary file and only logs it.
                if (doBreak.exists()) {
                    StorageUtil.appendLog("file exist. break. " + dstPath);
                    break;
                }

                // A leftover temporary file is removed first, because the document stream below
                // opens in "wa" (append) mode and would otherwise extend old data.
                File tmpFile = new File(dstPath + ".tmp");
                if (tmpFile.exists()) {
                    FileDeleter.deleteFile(tmpFile.getAbsolutePath());
                }

                if (StorageUtil.isDocumentApiRequired(tmpFile.getAbsolutePath())) {
                    DocumentFile documentFile = StorageUtil.findOrCreateDocumentFile(tmpFile, false);
                    if (documentFile != null) {
                        result = documentFile;
                        try {
                            outputStream = StorageUtil.context.getContentResolver().openOutputStream(documentFile.getUri(), "wa");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            StorageUtil.logException(e, tmpFile.getAbsolutePath());
                        }
                    }
                } else {
                    try {
                        outputStream = new FileOutputStream(tmpFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        StorageUtil.logException(e, null);
                    }
                }
                break;
            }

            case 1: {   // data chunk
                try {
                    if (outputStream != null) {
                        // Only the first getBtDataLen bytes of the payload are written.
                        outputStream.write(file.getBtData().toByteArray(), 0, file.getBtDataLen());
                    }
                    bytesWritten = file.getFileSize();

                    // acknowledge the chunk with a partial-success reply
                    if (head.getNParam3() == 20) {
                        SDMHeader.Builder proMsgHead = MessageFactory.buildHeader(MsgFlag.Res, head.getNType(), head.getNOptType(),
                                ErrType.PART_SUCCESS, 0, 0, file.getBtDataLen(), 0, StorageUtil.receiverStopped ? -1 : 0);
                        session.send(proMsgHead.build(), null);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    StorageUtil.logException(e1, null);
                    // A failed write ends the whole session by closing the socket. If that close
                    // throws, the stream close on the next line is skipped.
                    try {
                        session.socket.close();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            case 2:
            // The reply is built before the stream is closed, so uploadResult sees the open
            // stream. The reply body is an SDMItemUniqueInfo holding dstPath.
            case 3: {   // end of transfer: reply and rename the temporary file
                try {
                    SDMItemUniqueInfo.Builder builder = SDMItemUniqueInfo.newBuilder();
                    builder.setUniqueInfo(dstPath);
                    SDMItemUniqueInfo uniqueInfo = builder.build();
                    long serializedSize = uniqueInfo == null ? 0 : uniqueInfo.getSerializedSize();
                    byte[] btData = uniqueInfo == null ? null : uniqueInfo.toByteArray();

                    SDMHeader.Builder rspHead = MessageFactory.buildHeader(MsgFlag.Res, head.getNType(), head.getNOptType(),
                            uploadResult(outputStream, dstPath), 0, serializedSize);
                    session.send(rspHead.build(), btData);
                } catch (Exception e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }

                // Kept in its own try so the close and rename still run when building or sending
                // the reply failed.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    outputStream = null;

                    StorageUtil.appendLog("add end, renaming " + dstPath);

                    File tmpFile = new File(dstPath+ ".tmp");
                    // The DocumentFile is renamed by name only, dropping its last four characters;
                    // for example "a.jpg.tmp" becomes "a.jpg". A plain file is moved to dstPath
                    // instead.
                    if (result != null) {
                        if (result.exists()) {
                            String name = result.getName();
                            name = name.substring(0, name.length()-4);   // 去掉".tmp"
                            boolean succeed = result.renameTo(name);
                            if (!succeed) {
                                StorageUtil.appendLog("rename failed " + tmpFile.getAbsolutePath());
                            }
                        }
                        result = null;
                    } else if (tmpFile.exists()) {
                        boolean succeed = tmpFile.renameTo(new File(dstPath));
                        if (!succeed) {
                            StorageUtil.appendLog("rename failed. " + dstPath);
                        }
                    } else {
                        StorageUtil.appendLog("tmp file not exist. " + dstPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }
                break;
            }

            default:
                break;
        }

        return 0;
    }

    /**
     * Resolves newName inside filePath's parent directory. Returns false when the source is
     * missing or the rename fails, and prints the outcome to standard output.
     */
    private boolean renameFile(String filePath,String newName){
        File f = new File(filePath);
        boolean ok = false;
        if(f.exists()){
            String parent = f.getParent();
            File destFile = new File(parent+"/"+newName);
            ok = f.renameTo(destFile);

            System.out.println(ok?"成功":"失败");
        }else{
            System.out.println("不存在");
        }
        return ok;
    }

    /**
     * Returns -1 without sending anything when the path does not exist, and 0 otherwise, even if
     * the send fails. Hidden entries are skipped. A null from listFiles, as for a plain file,
     * yields an empty listing.
     */
    public int listDirectory(SDMHeader reqHead) {
        int error = -1;
        String dir = reqHead.getDeviceFilePath();
        File deviceDir = new File(dir);
        if (deviceDir.exists()) {
            error = 0;
            SDMAndroidEnumChunk.Builder node = SDMAndroidEnumChunk.newBuilder();
            node.setPath(dir);

            File[] subs = deviceDir.listFiles();
            if (subs != null) {
                for (File file : subs) {
                    if (!file.isHidden()) {
                        String subName = file.getName();
                        boolean isf = file.isFile();
                        SDMAndroidFileNode.Builder subnode = SDMAndroidFileNode.newBuilder();
                        subnode.setType(isf ? 1 : 2);  // 1-文件  2-文件夹
                        subnode.setSize(isf ? file.length() : 0);
                        subnode.setName(subName);
                        // The date is the last-modified time in milliseconds, sent as a decimal
                        // string.
                        subnode.setDateTime(String.valueOf(file.lastModified()));
                        node.addFileNodes(subnode.build());
                    }
                }
            }

            SDMAndroidEnumChunk nodeMsg = node.build();

            SDMHeader.Builder rspHead = MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_FILE_EXPLORER, OptType.SDM_GET,
                    ErrType.SUCCESS, 0, nodeMsg.getSerializedSize());
            // With no session the listing is built but not sent, and 0 is still returned.
            if (session!=null && session.send(rspHead.build(), nodeMsg.toByteArray()) < 0) {
                Log.v(logTag, "send fileNode failed.");
            }
        }

        return error;
    }

    /**
     * The order of the checks matters. Delete is matched before the error code is looked at, and a
     * CANCEL error is honoured for any other option type. Only after both checks is the body
     * parsed. A body that fails to parse returns 0 with no reply.
     */
    public int handleRequest(SDMHeader reqHead, byte[] reqData) {
        int err = 0;
        OptType optType = reqHead.getNOptType();

        if (optType == OptType.SDM_DELETE) {
            String del = reqHead.getDeviceFilePath();
            File f = new File(del);
            if (f.exists()) {
                deleteRecursively(f);
            }
            // The request header itself is echoed back as the reply, with no result of the delete.
            session.send(reqHead, null);
        } else if (reqHead.getNError() == ErrType.CANCEL) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                    // The temporary file is deleted only while a stream is still open, that is,
                    // between step 0 and the end step.
                    boolean dr = deleteFileAndMediaEntry(dstPath + ".tmp");
                    Log.i(logTag, "del result " + dr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }

            // Clears the shared cancel flag before acknowledging, echoing the request's error code
            // back.
            StorageUtil.cancelRequested = false;
            SDMHeader.Builder builder = MessageFactory.buildHeader(MsgFlag.Res, reqHead.getNType(), reqHead.getNOptType(), reqHead.getNError());
            err = session.send(builder.build(), null);
        } else {
            SDMGeneralFile reqFile = null;
            try {
                reqFile = SDMGeneralFile.parseFrom(reqData);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                StorageUtil.logException(e, null);
                return err;
            }

            if (optType == OptType.SDM_ADD) {
                err = handleTransferStep(reqHead, reqFile);
            } else if (optType == OptType.SDM_UPDATE) {
                // An update parses the same bytes a second time. uniqueInfo names the existing
                // file, and deviceFilePath is taken as the new name within that file's directory.
                SDMItemUniqueInfo fileInfo = null;
                try {
                    fileInfo = SDMItemUniqueInfo.parseFrom(reqData);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    StorageUtil.logException(e, null);
                }

                boolean renameResult = renameFile(fileInfo.getUniqueInfo(), reqHead.getDeviceFilePath());
                SDMHeader.Builder fileResHead = MessageFactory.buildHeader(reqHead.getNFlag(), reqHead.getNType(),
                        reqHead.getNOptType(), renameResult ? ErrType.SUCCESS : ErrType.UNKNOWN_ERROR, 0, 0, 0, 0, 0);
                // Option types other than add and update fall through with no reply and return 0.
                err = session.send(fileResHead.build(), null);
            }
        }

        return err;
    }

    /**
     * Depth-first, so children go before their directory, since File.delete does not remove a
     * non-empty directory. The delete results are ignored.
     */
    public void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        } else {
            file.delete();
        }
    }

    /**
     * This handler builds its replies directly, and these three builders only return null.
     */
    @Override
    protected GeneratedMessage createBeginMessage() {
        return null;
    }

    @Override
    protected GeneratedMessage createDataMessage(ByteString data, int length) {
        return null;
    }

    @Override
    protected GeneratedMessage createFinishMessage() {
        return null;
    }

    /**
     * Supplies StorageUtil.getFilePath() as the default save location.
     */
    @Override
    protected String defaultSavePath() {
        return StorageUtil.getFilePath();
    }

    /**
     * Always reports false and touches no media entry.
     */
    @Override
    public boolean deleteMediaEntry(String filePathName) {
        return false;
    }

}
