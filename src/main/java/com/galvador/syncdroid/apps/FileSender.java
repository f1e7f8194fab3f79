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

public abstract class FileSender
  extends SyncBase
{
  private static final String TAG = FileSender.class.getSimpleName();
  
  public FileSender(ContentResolver paramContentResolver, TcpSession paramTcpSession)
  {
    super(paramContentResolver, paramTcpSession);
  }
  
  public final int sendFile(SDProtocol.SDMHeader paramSDMHeader, String paramString)
  {
    FileInputStream localFileInputStream;
    try
    {
      localFileInputStream = new FileInputStream(paramString);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      StorageUtil.logException(localException, paramString);
      return -1;
    }
    GeneratedMessage localGeneratedMessage1 = createBeginMessage();
    SDProtocol.SDMHeader.Builder localBuilder1 = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, localGeneratedMessage1.getSerializedSize(), 0L, 0L, 0L);
    int result;
    if ((this.session != null) && (this.session.send(localBuilder1.build(), localGeneratedMessage1.toByteArray()) < 0))
    {
      StorageUtil.appendLog("send begin msg failed. " + paramSDMHeader.getNType() + " file: " + paramString);
      try
      {
        localFileInputStream.close();
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        StorageUtil.logException(localIOException, "close err");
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
          localFileInputStream.close();
          localFileInputStream = null;
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
          StorageUtil.logException(localIOException, "close err");
        }
        skipData = true;
      }
      if (!skipData)
      {
        boolean waitForReply = true;
        int unacknowledged = 0;
        byte[] arrayOfByte = new byte[102400];
        try
        {
          for (;;)
          {
            int i = localFileInputStream.read(arrayOfByte);
            if ((i == -1) || (StorageUtil.useSdCard)) {
              break;
            }
            // audio and video only ask for a reply after every 2 MB
            if ((paramSDMHeader.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO) || (paramSDMHeader.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO))
            {
              unacknowledged += i;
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
            GeneratedMessage localGeneratedMessage2 = createDataMessage(ByteString.copyFrom(arrayOfByte, 0, i), i);
            // param3 20 asks the peer for a reply to this chunk
            SDProtocol.SDMHeader.Builder localBuilder2 = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, localGeneratedMessage2.getSerializedSize(), 1L, 0L, waitForReply ? 20L : 0L);
            if (this.session != null)
            {
              if (this.session.send(localBuilder2.build(), localGeneratedMessage2.toByteArray()) < 0)
              {
                Log.v(TAG, "send file data failed. " + paramSDMHeader.getNType() + " file: " + paramString);
                sent = false;
                break;
              }
              if ((waitForReply) && (this.session.receiveHeader().getNError() == SDProtocol.SDMHeader.ErrType.CANCEL)) {
                StorageUtil.useSdCard = true;
              }
            }
          }
          Log.v(TAG, "close: " + paramString);
          localFileInputStream.close();
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
          StorageUtil.logException(localIOException, paramString);
          sent = false;
        }
      }
      if (!sent)
      {
        result = -2;
      }
      else if (StorageUtil.useSdCard)
      {
        result = -1;
      }
      else
      {
        Log.v(TAG, "send finish msg");
        GeneratedMessage localGeneratedMessage3 = createFinishMessage();
        SDProtocol.SDMHeader.Builder localBuilder3 = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, localGeneratedMessage3.getSerializedSize(), 2L, 0L, 0L);
        if (this.session != null) {
          this.session.send(localBuilder3.build(), localGeneratedMessage3.toByteArray());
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
  protected static SDProtocol.SDMHeader.ErrType uploadResult(OutputStream paramOutputStream, String paramString)
  {
    return (paramOutputStream == null) && (!new File(paramString).exists()) ? SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR : SDProtocol.SDMHeader.ErrType.SUCCESS;
  }
  
  protected abstract GeneratedMessage createBeginMessage();
  
  protected abstract GeneratedMessage createDataMessage(ByteString paramByteString, int paramInt);
  
  public final int sendGeneralFile(SDProtocol.SDMHeader paramSDMHeader, byte[] paramArrayOfByte)
  {
    SDProtocol.SDMGeneralFile localSDMGeneralFile;
    try
    {
      localSDMGeneralFile = SDProtocol.SDMGeneralFile.parseFrom(paramArrayOfByte);
    }
    catch (InvalidProtocolBufferException localInvalidProtocolBufferException)
    {
      localInvalidProtocolBufferException.printStackTrace();
      StorageUtil.logException(localInvalidProtocolBufferException, null);
      return -1;
    }
    String str = localSDMGeneralFile.getFilePathName();
    boolean readFailed = false;
    if (new File(str).exists())
    {
      long l;
      FileInputStream localFileInputStream;
      try
      {
        localFileInputStream = new FileInputStream(str);
        l = new File(str).length();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        StorageUtil.logException(localException, str);
        SDProtocol.SDMHeader.Builder localBuilder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), StorageUtil.useSdCard ? SDProtocol.SDMHeader.ErrType.CANCEL : SDProtocol.SDMHeader.ErrType.ALL_SUCCESS);
        this.session.send(localBuilder.build(), null);
        StorageUtil.useSdCard = false;
        return 0;
      }
      SDProtocol.SDMGeneralFile localSDMGeneralFile1 = MessageFactory.buildGeneralFile(null, str, localSDMGeneralFile.getFileType(), null, 0, l);
      SDProtocol.SDMHeader.Builder localBuilder1 = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, localSDMGeneralFile1.getSerializedSize(), 0L, 0L, 0L);
      if ((this.session != null) && (this.session.send(localBuilder1.build(), localSDMGeneralFile1.toByteArray()) < 0))
      {
        Log.v(TAG, "send msg failed." + localBuilder1.getNType());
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
            localFileInputStream.close();
            localFileInputStream = null;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            StorageUtil.logException(localIOException, "close err");
          }
          skipData = true;
        }
        else
        {
          skipData = false;
        }
        if (!skipData)
        {
          byte[] arrayOfByte = new byte[102400];
          try
          {
            for (;;)
            {
              int i = localFileInputStream.read(arrayOfByte);
              if ((i == -1) || (StorageUtil.useSdCard)) {
                break;
              }
              ByteString localByteString = ByteString.copyFrom(arrayOfByte, 0, i);
              SDProtocol.SDMGeneralFile localSDMGeneralFile2 = MessageFactory.buildGeneralFile(null, null, localSDMGeneralFile.getFileType(), localByteString, i, l);
              SDProtocol.SDMHeader.Builder localBuilder2 = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, localSDMGeneralFile2.getSerializedSize(), 1L, 0L, 0L);
              if (this.session == null) {
                continue;
              }
              if (this.session.send(localBuilder2.build(), localSDMGeneralFile2.toByteArray()) < 0)
              {
                Log.v(TAG, "send file data failed.");
                sent = false;
                break;
              }
              if (this.session.receiveHeader().getNError() == SDProtocol.SDMHeader.ErrType.CANCEL) {
                StorageUtil.useSdCard = true;
              }
            }
            Log.v(TAG, "close: " + str);
            localFileInputStream.close();
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            StorageUtil.logException(localIOException, str);
            readFailed = true;
          }
        }
        if ((sent) && (!readFailed) && (!StorageUtil.useSdCard))
        {
          Log.v(TAG, "send finish msg");
          SDProtocol.SDMGeneralFile localSDMGeneralFile3 = MessageFactory.buildGeneralFile(null, str, localSDMGeneralFile.getFileType(), null, 0, 0L);
          SDProtocol.SDMHeader.Builder localBuilder3 = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, localSDMGeneralFile3.getSerializedSize(), 2L, 0L, 0L);
          if (this.session != null) {
            this.session.send(localBuilder3.build(), localSDMGeneralFile3.toByteArray());
          }
        }
      }
    }
    SDProtocol.SDMHeader.Builder localBuilder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), StorageUtil.useSdCard ? SDProtocol.SDMHeader.ErrType.CANCEL : readFailed ? SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR : SDProtocol.SDMHeader.ErrType.ALL_SUCCESS);
    this.session.send(localBuilder.build(), null);
    StorageUtil.useSdCard = false;
    return 0;
  }
  
  protected abstract GeneratedMessage createFinishMessage();
  
  public final void sendDatabaseFile(SDProtocol.SDMHeader paramSDMHeader)
  {
    long l = paramSDMHeader.getNParam1();
    String str = null;
    if (l == 15L) {
      str = new DatabaseBackup().backupContacts();
    } else if (l == 13L) {
      str = new DatabaseBackup().backupSms();
    } else if (l == 23L) {
      str = new DatabaseBackup().backupCalendar();
    } else if (l == 19L) {
      str = new DatabaseBackup().backupBookmarks();
    } else if (l == 27L) {
      str = new DatabaseBackup().backupWhatsApp();
    } else if (l == 16L) {
      str = new DatabaseBackup().backupCallLog();
    }
    boolean exists;
    if (str == null)
    {
      exists = false;
    }
    else if (!new File(str).exists())
    {
      StorageUtil.appendLog("db file not exist. " + str);
      exists = false;
    }
    else
    {
      exists = true;
    }
    SDProtocol.SDMGeneralFile localSDMGeneralFile = MessageFactory.buildGeneralFile(str == null ? null : str.substring(str.lastIndexOf("/") + 1), str, SDProtocol.SDMGeneralFile.FileType.OTHER_TYPE, null, 0, 0L);
    SDProtocol.SDMHeader.Builder localBuilder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), exists ? SDProtocol.SDMHeader.ErrType.ALL_SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR, 0L, localSDMGeneralFile.getSerializedSize(), 0L, 0L, 0L);
    if ((this.session != null) && (this.session.send(localBuilder.build(), localSDMGeneralFile.toByteArray()) < 0)) {
      Log.v(TAG, "send msg failed." + localBuilder.getNType());
    }
  }
  
  public final int deleteFiles(SDProtocol.SDMHeader paramSDMHeader, byte[] paramArrayOfByte)
  {
    boolean bool = true;
    try
    {
      String str = SDProtocol.SDMGeneralFile.parseFrom(paramArrayOfByte).getFilePathName();
      StorageUtil.appendLog("del.. " + str);
      File localFile1 = new File(str);
      File[] arrayOfFile = localFile1.listFiles();
      int i = arrayOfFile.length;
      bool = true;
      for (int j = 0; j < i; j++)
      {
        File localFile2 = arrayOfFile[j];
        if ((localFile2.exists()) && (!localFile2.isDirectory()))
        {
          FileDeleter.deleteFile(localFile2.getAbsolutePath());
          if (paramSDMHeader.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO) {
            bool = new AudioHandler(resolver, null).checkWritable(localFile2.getAbsolutePath());
          } else if ((paramSDMHeader.getNType() != SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO) && (paramSDMHeader.getNType() != SDProtocol.SDMHeader.MsgType.SD_TYPE_PICTURE)) {
            bool = new VideoSyncHandler(resolver, null).checkWritable(localFile2.getAbsolutePath());
          } else {
            bool = new PhotoSyncManager(resolver, null, paramSDMHeader.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO).checkWritable(localFile2.getAbsolutePath());
          }
          if (!bool) {
            break;
          }
        }
      }
      if (bool) {
        localFile1.delete();
      }
    }
    catch (InvalidProtocolBufferException localInvalidProtocolBufferException)
    {
      localInvalidProtocolBufferException.printStackTrace();
      StorageUtil.logException(localInvalidProtocolBufferException, null);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      StorageUtil.logException(localException, null);
    }
    StorageUtil.appendLog("del res " + bool);
    SDProtocol.SDMHeader.Builder localBuilder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), bool ? SDProtocol.SDMHeader.ErrType.ALL_SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR, 0L, 0L, 0L, 0L, 0L);
    if ((this.session != null) && (this.session.send(localBuilder.build(), null) < 0)) {
      Log.v(TAG, "send msg failed." + localBuilder.getNType());
    }
    return 0;
  }
  
  public int createFile(SDProtocol.SDMHeader paramSDMHeader, byte[] paramArrayOfByte)
  {
    boolean bool = false;
    try
    {
      String str = SDProtocol.SDMGeneralFile.parseFrom(paramArrayOfByte).getFilePathName();
      bool = StorageUtil.makeDirs(str);
      StorageUtil.appendLog("create " + str + " " + bool);
    }
    catch (InvalidProtocolBufferException localInvalidProtocolBufferException)
    {
      localInvalidProtocolBufferException.printStackTrace();
      StorageUtil.logException(localInvalidProtocolBufferException, null);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      StorageUtil.logException(localException, null);
    }
    SDProtocol.SDMHeader.Builder localBuilder = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res, paramSDMHeader.getNType(), paramSDMHeader.getNOptType(), bool ? SDProtocol.SDMHeader.ErrType.ALL_SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR, 0L, 0L, 0L, 0L, 0L);
    if ((this.session != null) && (this.session.send(localBuilder.build(), null) < 0)) {
      Log.v(TAG, "send msg failed." + localBuilder.getNType());
    }
    return 0;
  }
}
