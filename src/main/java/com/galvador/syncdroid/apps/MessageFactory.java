package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;

import com.google.protobuf.ByteString;

public class MessageFactory
{
  public static SDProtocol.SDMApp buildApp(String paramString1, String paramString2, String paramString3, String paramString4, ByteString paramByteString1, int paramInt1, long paramLong, int paramInt2, ByteString paramByteString2, String paramString5, boolean paramBoolean1, boolean paramBoolean2)
  {
    SDProtocol.SDMApp.Builder localBuilder = SDProtocol.SDMApp.newBuilder();
    if (paramString1 != null) {
      localBuilder.setAppLabel(paramString1);
    }
    if (paramString2 != null) {
      localBuilder.setAppApkPathName(paramString2);
    }
    if (paramString3 != null) {
      localBuilder.setAppPackageName(paramString3);
    }
    if (paramString4 != null) {
      localBuilder.setAppDataDir(paramString4);
    }
    if (paramByteString1 != null) {
      localBuilder.setAppData(paramByteString1);
    }
    localBuilder.setAppDataLen(paramInt1);
    localBuilder.setAppFileSize(paramLong);
    localBuilder.setAppVersion(paramInt2);
    if (paramByteString2 != null) {
      localBuilder.setAppIco(paramByteString2);
    }
    if (paramString5 != null) {
      localBuilder.setAppVersionName(paramString5);
    }
    localBuilder.setBSystemApp(paramBoolean1);
    localBuilder.setBInSDCard(paramBoolean2);
    return localBuilder.build();
  }
  
  public static SDProtocol.SDMAudio buildAudio(int paramInt1, String paramString1, String paramString2, long paramLong, ByteString paramByteString1, int paramInt2, long paramLong1, String paramString3, String paramString4, String paramString5, int paramInt3, ByteString paramByteString2)
  {
    SDProtocol.SDMAudio.Builder localBuilder = SDProtocol.SDMAudio.newBuilder();
    localBuilder.setId(paramInt1);
    if (paramString1 != null) {
      localBuilder.setTitle(paramString1);
    }
    if (paramString2 != null) {
      localBuilder.setPathName(paramString2);
    }
    if (paramString3 != null) {
      localBuilder.setDisplayName(paramString3);
    }
    if (paramString4 != null) {
      localBuilder.setAlbum(paramString4);
    }
    if (paramString5 != null) {
      localBuilder.setArtist(paramString5);
    }
    if (paramInt3 > 0) {
      localBuilder.setDuration(paramInt3);
    }
    if (paramByteString1 != null) {
      localBuilder.setData(paramByteString1);
    }
    localBuilder.setDataLen(paramInt2);
    localBuilder.setFileSize(paramLong1);
    if (paramByteString2 != null) {
      localBuilder.setAlbumArt(paramByteString2);
    }
    localBuilder.setDate(paramLong);
    return localBuilder.build();
  }
  
  public static SDProtocol.SDMAudio buildAudio(String paramString1, String paramString2, long paramLong1, ByteString paramByteString, int paramInt, long paramLong2)
  {
    return buildAudio(0, paramString1, paramString2, paramLong1, paramByteString, paramInt, paramLong2, null, null, null, 0, null);
  }
  
  public static SDProtocol.SDMGeneralFile buildGeneralFile(String paramString1, String paramString2, SDProtocol.SDMGeneralFile.FileType paramFileType, ByteString paramByteString, int paramInt, long paramLong)
  {
    SDProtocol.SDMGeneralFile.Builder localBuilder = SDProtocol.SDMGeneralFile.newBuilder();
    if (paramString1 != null) {
      localBuilder.setFileName(paramString1);
    }
    if (paramString2 != null) {
      localBuilder.setFilePathName(paramString2);
    }
    localBuilder.setFileType(paramFileType);
    if (paramByteString != null) {
      localBuilder.setBtData(paramByteString);
    }
    localBuilder.setBtDataLen(paramInt);
    localBuilder.setFileSize(paramLong);
    return localBuilder.build();
  }
  
  public static SDProtocol.SDMHeader.Builder buildHeader(SDProtocol.SDMHeader.MsgFlag paramMsgFlag, SDProtocol.SDMHeader.MsgType paramMsgType, SDProtocol.SDMHeader.OptType paramOptType, SDProtocol.SDMHeader.ErrType paramErrType)
  {
    return buildHeader(paramMsgFlag, paramMsgType, paramOptType, paramErrType, 0L, 0L, 0L, 0L, 0L);
  }
  
  public static SDProtocol.SDMHeader.Builder buildHeader(SDProtocol.SDMHeader.MsgFlag paramMsgFlag, SDProtocol.SDMHeader.MsgType paramMsgType, SDProtocol.SDMHeader.OptType paramOptType, SDProtocol.SDMHeader.ErrType paramErrType, long paramLong1, long paramLong2)
  {
    return buildHeader(paramMsgFlag, paramMsgType, paramOptType, paramErrType, paramLong1, paramLong2, 0L, 0L, 0L);
  }
  
  public static SDProtocol.SDMHeader.Builder buildHeader(SDProtocol.SDMHeader.MsgFlag paramMsgFlag, SDProtocol.SDMHeader.MsgType paramMsgType, SDProtocol.SDMHeader.OptType paramOptType, SDProtocol.SDMHeader.ErrType paramErrType, long paramLong1, long paramLong2, long paramLong3, long paramLong4)
  {
    return buildHeader(paramMsgFlag, paramMsgType, paramOptType, paramErrType, paramLong1, paramLong2, paramLong3, paramLong4, 0L);
  }
  
  public static synchronized SDProtocol.SDMHeader.Builder buildHeader(SDProtocol.SDMHeader.MsgFlag paramMsgFlag, SDProtocol.SDMHeader.MsgType paramMsgType, SDProtocol.SDMHeader.OptType paramOptType, SDProtocol.SDMHeader.ErrType paramErrType, long paramLong1, long paramLong2, long paramLong3, long paramLong4, long paramLong5)
  {
    return SDProtocol.SDMHeader.newBuilder().setNMagicID(1).setNFlag(paramMsgFlag).setNType(paramMsgType).setNOptType(paramOptType).setNError(paramErrType).setNSeqNo(paramLong1).setNDataLen(paramLong2).setNParam1(paramLong3).setNParam2(paramLong4).setNParam3(paramLong5);
  }
  
  public static SDProtocol.SDMPhoto addDcimVideo(SDProtocol.SDMPhoto.Builder paramBuilder, String paramString1, long paramLong, String paramString2)
  {
    SDProtocol.SDMPhoto.SDMDcimVideo.Builder localBuilder = SDProtocol.SDMPhoto.SDMDcimVideo.newBuilder();
    if (paramString1 != null) {
      localBuilder.setDisplayName(paramString1);
    }
    localBuilder.setDateAdded(paramLong);
    if (paramString2 != null) {
      localBuilder.setDuration(paramString2);
    }
    return paramBuilder.setDcimVideo(localBuilder).build();
  }
  
  public static SDProtocol.SDMPhoto buildPhoto(boolean paramBoolean1, boolean paramBoolean2, String paramString1, String paramString2, ByteString paramByteString, int paramInt1, long paramLong, int paramInt2)
  {
    return buildPhotoBuilder(paramBoolean1, paramBoolean2, paramString1, paramString2, 0L, 0, 0, paramByteString, paramInt1, paramLong, null, 0, 0L, paramInt2).build();
  }
  
  public static SDProtocol.SDMPhoto buildPhoto(boolean paramBoolean1, boolean paramBoolean2, String paramString1, String paramString2, ByteString paramByteString, int paramInt1, long paramLong1, long paramLong2, int paramInt2)
  {
    return buildPhotoBuilder(paramBoolean1, paramBoolean2, paramString1, paramString2, 0L, 0, 0, paramByteString, paramInt1, paramLong1, null, 0, paramLong2, paramInt2).build();
  }
  
  public static SDProtocol.SDMPhoto.Builder buildPhotoBuilder(boolean paramBoolean1, boolean paramBoolean2, String paramString1, String paramString2, long paramLong1, int paramInt1, int paramInt2, ByteString paramByteString1, int paramInt3, long paramLong2, ByteString paramByteString2, int paramInt4, long paramLong3, int paramInt5)
  {
    SDProtocol.SDMPhoto.Builder localBuilder = SDProtocol.SDMPhoto.newBuilder();
    localBuilder.setBCamera(paramBoolean1);
    localBuilder.setIsDCIMVideo(paramBoolean2);
    if (paramString1 != null) {
      localBuilder.setTitle(paramString1);
    }
    if (paramString2 != null) {
      localBuilder.setPath(paramString2);
    }
    if (paramByteString1 != null) {
      localBuilder.setData(paramByteString1);
    }
    localBuilder.setDataLen(paramInt3);
    localBuilder.setFileSize(paramLong2);
    localBuilder.setDateModified(paramLong1);
    localBuilder.setHeigth(paramInt1);
    localBuilder.setWidth(paramInt2);
    if (paramByteString2 != null) {
      localBuilder.setThumbnail(paramByteString2);
    }
    localBuilder.setId(paramInt4);
    localBuilder.setTakenDate(paramLong3);
    localBuilder.setOrientation(paramInt5);
    return localBuilder;
  }
  
  public static SDProtocol.SDMVideo buildVideo(String paramString1, String paramString2, ByteString paramByteString, int paramInt)
  {
    return buildVideo(paramString1, paramString2, paramByteString, paramInt, 0L, 0);
  }
  
  public static SDProtocol.SDMVideo buildVideo(String paramString1, String paramString2, ByteString paramByteString, int paramInt1, long paramLong, int paramInt2)
  {
    SDProtocol.SDMVideo.Builder localBuilder = SDProtocol.SDMVideo.newBuilder();
    if (paramString1 != null) {
      localBuilder.setVideoTitle(paramString1);
    }
    if (paramString2 != null) {
      localBuilder.setVideoPath(paramString2);
    }
    if (paramByteString != null) {
      localBuilder.setVideoData(paramByteString);
    }
    localBuilder.setVideoDataLen(paramInt1);
    localBuilder.setVideoFileSize(paramLong);
    localBuilder.setVideoId(paramInt2);
    return localBuilder.build();
  }
  
  public static SDProtocol.SDMVideo buildVideo(int paramInt1, String paramString1, String paramString2, String paramString3, String paramString4, long paramLong1, long paramLong2, String paramString5, String paramString6, int paramInt2, String paramString7, ByteString paramByteString1, int paramInt3, long paramLong3, ByteString paramByteString2)
  {
    SDProtocol.SDMVideo.Builder localBuilder = SDProtocol.SDMVideo.newBuilder();
    localBuilder.setVideoId(paramInt1);
    if (paramString1 != null) {
      localBuilder.setVideoTitle(paramString1);
    }
    if (paramString2 != null) {
      localBuilder.setVideoDisplayName(paramString2);
    }
    if (paramString3 != null) {
      localBuilder.setVideoPath(paramString3);
    }
    if (paramString4 != null) {
      localBuilder.setMimeType(paramString4);
    }
    localBuilder.setVideoDateAdded(paramLong1);
    localBuilder.setVideoDateModified(paramLong2);
    if (paramString5 != null) {
      localBuilder.setVideoHeight(paramString5);
    }
    if (paramString6 != null) {
      localBuilder.setVideoWidth(paramString6);
    }
    localBuilder.setVideoDuration(paramInt2);
    if (paramString7 != null) {
      localBuilder.setVideoBitRate(paramString7);
    }
    if (paramByteString1 != null) {
      localBuilder.setVideoData(paramByteString1);
    }
    if (paramByteString2 != null) {
      localBuilder.setVideoThumbnail(paramByteString2);
    }
    localBuilder.setVideoDataLen(paramInt3);
    localBuilder.setVideoFileSize(paramLong3);
    return localBuilder.build();
  }
}
