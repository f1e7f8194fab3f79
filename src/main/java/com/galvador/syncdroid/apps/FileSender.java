/*
 * Streams a local file to the connected peer as a begin message, a run of data chunks and a finish
 * message, all sent as responses on the session, and answers delete, create-folder and
 * database-backup requests. Subclasses supply the begin, data and finish payloads for sendFile
 * through the three abstract factory methods, while sendGeneralFile builds SDMGeneralFile payloads
 * itself. Both transfers share the static StorageUtil.cancelRequested flag: a CANCEL reply from
 * the peer sets it, the read loops stop on it, and only sendGeneralFile clears it afterwards, so
 * sendFile leaves a cancel set. Every header is built through MessageFactory.buildHeader and
 * echoes the request's type and option type.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.backup2.DatabaseBackup;
import com.galvador.syncdroid.files.FileDeleter;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Uses the resolver and session fields from SyncBase; session may be null, in which case sends and
 * reply reads are skipped but files are still opened and read.
 */
public abstract class FileSender
  extends SyncBase
{
  private static final String TAG = FileSender.class.getSimpleName();
  
  public FileSender(ContentResolver resolver, TcpSession session)
  {
    super(resolver, session);
  }
  
  /**
   * Returns 0 after the finish message is sent or when the peer declines the data, -1 when the
   * file cannot be opened, the begin send fails or a cancel is pending, and -2 when a chunk send
   * or a read fails. The begin, data and finish headers carry param1 0, 1 and 2, and their dataLen
   * is the payload's serialized size.
   */
  public final int sendFile(SDProtocol.SDMHeader header, String path)
  {
    FileInputStream input;
    try
    {
      input = new FileInputStream(path);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      StorageUtil.logException(e, path);
      // Nothing has been sent yet, so the peer gets no response for this request.
      return -1;
    }
    GeneratedMessage beginMessage = createBeginMessage();
    SDProtocol.SDMHeader.Builder beginHeader = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, beginMessage.getSerializedSize(), 0L, 0L, 0L);
    int result;
    // With a null session this test is false and the method goes on to read the whole file without
    // sending anything.
    if ((this.session != null) && (this.session.send(beginHeader.build(), beginMessage.toByteArray()) < 0))
    {
      StorageUtil.appendLog("send begin msg failed. " + header.getNType() + " file: " + path);
      try
      {
        input.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        StorageUtil.logException(e, "close err");
      }
      result = -1;
    }
    else
    {
      boolean sent = true;
      boolean skipData = false;
      // a SUCCESS reply to the begin message means no data has to be sent
      if ((this.session != null) && (this.session.receiveHeader().getNError() == SDProtocol.SDMHeader.ErrType.SUCCESS))
      {
        try
        {
          input.close();
          // Setting input to null matters because skipData keeps the read loop below from touching
          // the closed stream.
          input = null;
        }
        catch (IOException e)
        {
          e.printStackTrace();
          StorageUtil.logException(e, "close err");
        }
        skipData = true;
      }
      if (!skipData)
      {
        // Starts true, so for every type except audio and video each chunk waits for a reply.
        boolean waitForReply = true;
        int unacknowledged = 0;
        // Chunks are up to 102400 bytes; each one is copied into its own ByteString, which lets
        // the buffer be reused on the next read.
        byte[] buffer = new byte[102400];
        try
        {
          for (;;)
          {
            int length = input.read(buffer);
            // The cancel flag is checked before each read, so a CANCEL reply to one chunk stops
            // the loop before the next chunk is sent.
            if ((length == -1) || (StorageUtil.cancelRequested)) {
              break;
            }
            // audio and video only ask for a reply after every 2 MB
            if ((header.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO) || (header.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO))
            {
              unacknowledged += length;
              // With full 102400-byte chunks the count is 2048000 after 20 chunks, still under
              // 2097152, so those go without replies; the 21st brings it to 2150400, which asks
              // for a reply and resets the count to 0.
              if (unacknowledged < 2097152)
              {
                waitForReply = false;
              }
              else
              {
                unacknowledged = 0;
                waitForReply = true;
              }
            }
            GeneratedMessage dataMessage = createDataMessage(ByteString.copyFrom(buffer, 0, length), length);
            // param3 20 asks the peer for a reply to this chunk
            SDProtocol.SDMHeader.Builder dataHeader = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, dataMessage.getSerializedSize(), 1L, 0L, waitForReply ? 20L : 0L);
            if (this.session != null)
            {
              if (this.session.send(dataHeader.build(), dataMessage.toByteArray()) < 0)
              {
                Log.v(TAG, "send file data failed. " + header.getNType() + " file: " + path);
                sent = false;
                break;
              }
              // A reply header is read only for chunks that asked for one, keeping requests and
              // replies paired; any error other than CANCEL lets the transfer go on.
              if ((waitForReply) && (this.session.receiveHeader().getNError() == SDProtocol.SDMHeader.ErrType.CANCEL)) {
                StorageUtil.cancelRequested = true;
              }
            }
          }
          Log.v(TAG, "close: " + path);
          input.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
          StorageUtil.logException(e, path);
          sent = false;
        }
      }
      // A send or read failure takes precedence over a pending cancel in the return code.
      if (!sent)
      {
        result = -2;
      }
      else if (StorageUtil.cancelRequested)
      {
        result = -1;
      }
      else
      {
        Log.v(TAG, "send finish msg");
        GeneratedMessage finishMessage = createFinishMessage();
        // 0 is returned whatever the finish send returns.
        SDProtocol.SDMHeader.Builder finishHeader = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, finishMessage.getSerializedSize(), 2L, 0L, 0L);
        if (this.session != null) {
          this.session.send(finishHeader.build(), finishMessage.toByteArray());
        }
        result = 0;
      }
    }
    return result;
  }
  
  /**
   * The reply to the end of an upload: SUCCESS when its data had a stream to go to or the file was
   * already there, UNKNOWN_ERROR when the target could not be opened.
   */
  protected static SDProtocol.SDMHeader.ErrType uploadResult(OutputStream output, String path)
  {
    return (output == null) && (!new File(path).exists()) ? SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR : SDProtocol.SDMHeader.ErrType.SUCCESS;
  }
  
  protected abstract GeneratedMessage createBeginMessage();
  
  protected abstract GeneratedMessage createDataMessage(ByteString data, int length);
  
  /**
   * Serves a peer request for the file named in an SDMGeneralFile body with the same begin, data
   * and finish sequence as sendFile, then always ends with a bare status header: CANCEL if a
   * cancel is pending, else UNKNOWN_ERROR on a read failure, else ALL_SUCCESS. Returns -1 only
   * when the body cannot be parsed, and 0 otherwise.
   */
  public final int sendGeneralFile(SDProtocol.SDMHeader header, byte[] body)
  {
    SDProtocol.SDMGeneralFile request;
    try
    {
      request = SDProtocol.SDMGeneralFile.parseFrom(body);
    }
    catch (InvalidProtocolBufferException e)
    {
      e.printStackTrace();
      StorageUtil.logException(e, null);
      return -1;
    }
    String path = request.getFilePathName();
    boolean readFailed = false;
    // A missing file gets no begin or data messages, only the final status, which is ALL_SUCCESS
    // unless a cancel is pending.
    if (new File(path).exists())
    {
      long fileSize;
      FileInputStream input;
      try
      {
        input = new FileInputStream(path);
        fileSize = new File(path).length();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        StorageUtil.logException(e, path);
        // An open failure is answered like a missing file, with ALL_SUCCESS or CANCEL, and the
        // cancel flag is cleared before returning.
        SDProtocol.SDMHeader.Builder reply = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), StorageUtil.cancelRequested ? SDProtocol.SDMHeader.ErrType.CANCEL : SDProtocol.SDMHeader.ErrType.ALL_SUCCESS);
        this.session.send(reply.build(), null);
        StorageUtil.cancelRequested = false;
        return 0;
      }
      // The begin message carries the path and the size measured before any data is read; data
      // chunks repeat the size but leave the path out, and the finish message carries the path
      // with size 0.
      SDProtocol.SDMGeneralFile beginFile = MessageFactory.buildGeneralFile(null, path, request.getFileType(), null, 0, fileSize);
      SDProtocol.SDMHeader.Builder beginHeader = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, beginFile.getSerializedSize(), 0L, 0L, 0L);
      if ((this.session != null) && (this.session.send(beginHeader.build(), beginFile.toByteArray()) < 0))
      {
        // After a failed begin send the method falls through to the final status reply, which
        // still reports ALL_SUCCESS unless a cancel is pending.
        Log.v(TAG, "send msg failed." + beginHeader.getNType());
      }
      else
      {
        boolean sent = true;
        boolean skipData;
        // a SUCCESS reply to the begin message means no data has to be sent
        if ((this.session != null) && (this.session.receiveHeader().getNError() == SDProtocol.SDMHeader.ErrType.SUCCESS))
        {
          try
          {
            input.close();
            input = null;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            StorageUtil.logException(e, "close err");
          }
          skipData = true;
        }
        else
        {
          skipData = false;
        }
        if (!skipData)
        {
          byte[] buffer = new byte[102400];
          try
          {
            for (;;)
            {
              int length = input.read(buffer);
              if ((length == -1) || (StorageUtil.cancelRequested)) {
                break;
              }
              ByteString data = ByteString.copyFrom(buffer, 0, length);
              SDProtocol.SDMGeneralFile dataFile = MessageFactory.buildGeneralFile(null, null, request.getFileType(), data, length, fileSize);
              SDProtocol.SDMHeader.Builder dataHeader = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, dataFile.getSerializedSize(), 1L, 0L, 0L);
              // With no session, chunks are still built and the file is read to the end without
              // sending.
              if (this.session == null) {
                continue;
              }
              if (this.session.send(dataHeader.build(), dataFile.toByteArray()) < 0)
              {
                Log.v(TAG, "send file data failed.");
                sent = false;
                break;
              }
              // Every chunk is followed by one reply header, unlike the batched audio and video
              // replies in sendFile.
              if (this.session.receiveHeader().getNError() == SDProtocol.SDMHeader.ErrType.CANCEL) {
                StorageUtil.cancelRequested = true;
              }
            }
            Log.v(TAG, "close: " + path);
            input.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
            StorageUtil.logException(e, path);
            readFailed = true;
          }
        }
        // sent only decides whether the finish message goes out; the final status below looks only
        // at the cancel flag and read errors.
        if ((sent) && (!readFailed) && (!StorageUtil.cancelRequested))
        {
          Log.v(TAG, "send finish msg");
          SDProtocol.SDMGeneralFile finishFile = MessageFactory.buildGeneralFile(null, path, request.getFileType(), null, 0, 0L);
          SDProtocol.SDMHeader.Builder finishHeader = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, finishFile.getSerializedSize(), 2L, 0L, 0L);
          if (this.session != null) {
            this.session.send(finishHeader.build(), finishFile.toByteArray());
          }
        }
      }
    }
    SDProtocol.SDMHeader.Builder reply = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), StorageUtil.cancelRequested ? SDProtocol.SDMHeader.ErrType.CANCEL : readFailed ? SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR : SDProtocol.SDMHeader.ErrType.ALL_SUCCESS);
    this.session.send(reply.build(), null);
    // Clearing the shared flag here lets the next transfer start without a pending cancel.
    StorageUtil.cancelRequested = false;
    return 0;
  }
  
  protected abstract GeneratedMessage createFinishMessage();
  
  /**
   * Runs the DatabaseBackup method picked by the request's param1 and replies with one
   * SDMGeneralFile naming the resulting file; the file's content is not sent here. A param1
   * outside the six handled values leaves path null and yields an UNKNOWN_ERROR reply.
   */
  public final void sendDatabaseFile(SDProtocol.SDMHeader header)
  {
    long database = header.getNParam1();
    String path = null;
    if (database == 15L) {
      path = new DatabaseBackup().backupContacts();
    } else if (database == 13L) {
      path = new DatabaseBackup().backupSms();
    } else if (database == 23L) {
      path = new DatabaseBackup().backupCalendar();
    } else if (database == 19L) {
      path = new DatabaseBackup().backupBookmarks();
    } else if (database == 27L) {
      path = new DatabaseBackup().backupWhatsApp();
    } else if (database == 16L) {
      path = new DatabaseBackup().backupCallLog();
    }
    boolean exists;
    if (path == null)
    {
      exists = false;
    }
    else if (!new File(path).exists())
    {
      StorageUtil.appendLog("db file not exist. " + path);
      exists = false;
    }
    else
    {
      exists = true;
    }
    // The name is the text after the last slash, so /data/x/contacts.db gives contacts.db, and a
    // path with no slash gives lastIndexOf -1 and thus the whole string. A path whose file is
    // missing is still sent; only the error code changes.
    SDProtocol.SDMGeneralFile file = MessageFactory.buildGeneralFile(path == null ? null : path.substring(path.lastIndexOf("/") + 1), path, SDProtocol.SDMGeneralFile.FileType.OTHER_TYPE, null, 0, 0L);
    SDProtocol.SDMHeader.Builder reply = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), exists ? SDProtocol.SDMHeader.ErrType.ALL_SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR, 0L, file.getSerializedSize(), 0L, 0L, 0L);
    if ((this.session != null) && (this.session.send(reply.build(), file.toByteArray()) < 0)) {
      Log.v(TAG, "send msg failed." + reply.getNType());
    }
  }
  
  /**
   * Deletes the plain files directly inside the folder named in the body, removes each one's media
   * entry through the handler that matches the request type, and deletes the folder only if every
   * entry removal succeeded. Subfolders are left in place, and File.delete does not remove a
   * folder that still holds them. Always returns 0 and answers ALL_SUCCESS or UNKNOWN_ERROR from
   * the deleted flag.
   */
  public final int deleteFiles(SDProtocol.SDMHeader header, byte[] body)
  {
    boolean deleted = true;
    try
    {
      String path = SDProtocol.SDMGeneralFile.parseFrom(body).getFilePathName();
      StorageUtil.appendLog("del.. " + path);
      File folder = new File(path);
      File[] files = folder.listFiles();
      int fileCount = files.length;
      deleted = true;
      for (int j = 0; j < fileCount; j++)
      {
        File file = files[j];
        if ((file.exists()) && (!file.isDirectory()))
        {
          // The file is deleted before its media entry, so a failed entry removal leaves the file
          // gone but stops the loop and keeps the folder.
          FileDeleter.deleteFile(file.getAbsolutePath());
          if (header.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO) {
            deleted = new AudioHandler(resolver, null).deleteMediaEntry(file.getAbsolutePath());
          } else if ((header.getNType() != SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO) && (header.getNType() != SDProtocol.SDMHeader.MsgType.SD_TYPE_PICTURE)) {
            deleted = new VideoSyncHandler(resolver, null).deleteMediaEntry(file.getAbsolutePath());
          } else {
            deleted = new PhotoSyncManager(resolver, null, header.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO).deleteMediaEntry(file.getAbsolutePath());
          }
          if (!deleted) {
            break;
          }
        }
      }
      if (deleted) {
        folder.delete();
      }
    }
    catch (InvalidProtocolBufferException e)
    {
      e.printStackTrace();
      StorageUtil.logException(e, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      StorageUtil.logException(e, null);
    }
    StorageUtil.appendLog("del res " + deleted);
    SDProtocol.SDMHeader.Builder reply = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), deleted ? SDProtocol.SDMHeader.ErrType.ALL_SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR, 0L, 0L, 0L, 0L, 0L);
    if ((this.session != null) && (this.session.send(reply.build(), null) < 0)) {
      Log.v(TAG, "send msg failed." + reply.getNType());
    }
    return 0;
  }
  
  /**
   * Creates the directories for the path in the body through StorageUtil.makeDirs and answers
   * ALL_SUCCESS only when that call returned true; a parse failure or other exception leaves
   * created false and yields UNKNOWN_ERROR. Always returns 0.
   */
  public int createFile(SDProtocol.SDMHeader header, byte[] body)
  {
    boolean created = false;
    try
    {
      String path = SDProtocol.SDMGeneralFile.parseFrom(body).getFilePathName();
      created = StorageUtil.makeDirs(path);
      StorageUtil.appendLog("create " + path + " " + created);
    }
    catch (InvalidProtocolBufferException e)
    {
      e.printStackTrace();
      StorageUtil.logException(e, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      StorageUtil.logException(e, null);
    }
    SDProtocol.SDMHeader.Builder reply = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), created ? SDProtocol.SDMHeader.ErrType.ALL_SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR, 0L, 0L, 0L, 0L, 0L);
    if ((this.session != null) && (this.session.send(reply.build(), null) < 0)) {
      Log.v(TAG, "send msg failed." + reply.getNType());
    }
    return 0;
  }
}
