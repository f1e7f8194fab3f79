/*
 * Builds the protobuf messages exchanged with the peer: headers and app, audio, general-file,
 * photo and video records. Each builder copies an object argument only when it is non-null, since
 * generated protobuf setters reject null, so a null leaves that field unset, while numeric and
 * boolean arguments are always written. Shorter overloads delegate to the fullest form with zero
 * or null for the omitted values. buildHeader returns an unbuilt builder, so callers can read
 * fields such as the type, or still change it, before building.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;

import com.google.protobuf.ByteString;

public class MessageFactory
{
  /**
   * dataLen is set apart from data, so a metadata-only record carries dataLen 0 with no data
   * field; fileSize, version and the two flags are always written.
   */
  public static SDProtocol.SDMApp buildApp(String label, String apkPath, String packageName, String dataDir, ByteString data, int dataLen, long fileSize, int version, ByteString icon, String versionName, boolean systemApp, boolean inSdCard)
  {
    SDProtocol.SDMApp.Builder builder = SDProtocol.SDMApp.newBuilder();
    if (label != null) {
      builder.setAppLabel(label);
    }
    if (apkPath != null) {
      builder.setAppApkPathName(apkPath);
    }
    if (packageName != null) {
      builder.setAppPackageName(packageName);
    }
    if (dataDir != null) {
      builder.setAppDataDir(dataDir);
    }
    if (data != null) {
      builder.setAppData(data);
    }
    builder.setAppDataLen(dataLen);
    builder.setAppFileSize(fileSize);
    builder.setAppVersion(version);
    if (icon != null) {
      builder.setAppIco(icon);
    }
    if (versionName != null) {
      builder.setAppVersionName(versionName);
    }
    builder.setBSystemApp(systemApp);
    builder.setBInSDCard(inSdCard);
    return builder.build();
  }
  
  /**
   * duration is set only when positive, so 0 or a negative value leaves it unset; every other
   * numeric field is always written.
   */
  public static SDProtocol.SDMAudio buildAudio(int id, String title, String path, long date, ByteString data, int dataLen, long fileSize, String displayName, String album, String artist, int duration, ByteString albumArt)
  {
    SDProtocol.SDMAudio.Builder builder = SDProtocol.SDMAudio.newBuilder();
    builder.setId(id);
    if (title != null) {
      builder.setTitle(title);
    }
    if (path != null) {
      builder.setPathName(path);
    }
    if (displayName != null) {
      builder.setDisplayName(displayName);
    }
    if (album != null) {
      builder.setAlbum(album);
    }
    if (artist != null) {
      builder.setArtist(artist);
    }
    if (duration > 0) {
      builder.setDuration(duration);
    }
    if (data != null) {
      builder.setData(data);
    }
    builder.setDataLen(dataLen);
    builder.setFileSize(fileSize);
    if (albumArt != null) {
      builder.setAlbumArt(albumArt);
    }
    builder.setDate(date);
    return builder.build();
  }
  
  /**
   * Short form for plain transfers: id 0, no display name, album, artist or art, and duration 0,
   * which leaves duration unset.
   */
  public static SDProtocol.SDMAudio buildAudio(String title, String path, long date, ByteString data, int dataLen, long fileSize)
  {
    return buildAudio(0, title, path, date, data, dataLen, fileSize, null, null, null, 0, null);
  }
  
  /**
   * fileType is set unconditionally and so must be non-null. FileSender passes a path with no data
   * for begin and finish messages and data with no path for chunks.
   */
  public static SDProtocol.SDMGeneralFile buildGeneralFile(String fileName, String filePath, SDProtocol.SDMGeneralFile.FileType fileType, ByteString data, int dataLen, long fileSize)
  {
    SDProtocol.SDMGeneralFile.Builder builder = SDProtocol.SDMGeneralFile.newBuilder();
    if (fileName != null) {
      builder.setFileName(fileName);
    }
    if (filePath != null) {
      builder.setFilePathName(filePath);
    }
    builder.setFileType(fileType);
    if (data != null) {
      builder.setBtData(data);
    }
    builder.setBtDataLen(dataLen);
    builder.setFileSize(fileSize);
    return builder.build();
  }
  
  /**
   * All header overloads end in the nine-argument form; this one zeroes seqNo, dataLen and the
   * three params.
   */
  public static SDProtocol.SDMHeader.Builder buildHeader(SDProtocol.SDMHeader.MsgFlag flag, SDProtocol.SDMHeader.MsgType type, SDProtocol.SDMHeader.OptType optType, SDProtocol.SDMHeader.ErrType error)
  {
    return buildHeader(flag, type, optType, error, 0L, 0L, 0L, 0L, 0L);
  }
  
  /**
   * Zeroes the three params.
   */
  public static SDProtocol.SDMHeader.Builder buildHeader(SDProtocol.SDMHeader.MsgFlag flag, SDProtocol.SDMHeader.MsgType type, SDProtocol.SDMHeader.OptType optType, SDProtocol.SDMHeader.ErrType error, long seqNo, long dataLen)
  {
    return buildHeader(flag, type, optType, error, seqNo, dataLen, 0L, 0L, 0L);
  }
  
  /**
   * Zeroes only param3.
   */
  public static SDProtocol.SDMHeader.Builder buildHeader(SDProtocol.SDMHeader.MsgFlag flag, SDProtocol.SDMHeader.MsgType type, SDProtocol.SDMHeader.OptType optType, SDProtocol.SDMHeader.ErrType error, long seqNo, long dataLen, long param1, long param2)
  {
    return buildHeader(flag, type, optType, error, seqNo, dataLen, param1, param2, 0L);
  }
  
  /**
   * Every header gets magic ID 1. The method is synchronized across threads, but each call creates
   * a fresh builder, so results share no state.
   */
  public static synchronized SDProtocol.SDMHeader.Builder buildHeader(SDProtocol.SDMHeader.MsgFlag flag, SDProtocol.SDMHeader.MsgType type, SDProtocol.SDMHeader.OptType optType, SDProtocol.SDMHeader.ErrType error, long seqNo, long dataLen, long param1, long param2, long param3)
  {
    return SDProtocol.SDMHeader.newBuilder().setNMagicID(1).setNFlag(flag).setNType(type).setNOptType(optType).setNError(error).setNSeqNo(seqNo).setNDataLen(dataLen).setNParam1(param1).setNParam2(param2).setNParam3(param3);
  }
  
  /**
   * Attaches a DCIM video sub-message to an existing photo builder and builds the photo, so later
   * changes to that builder are not in the returned message.
   */
  public static SDProtocol.SDMPhoto addDcimVideo(SDProtocol.SDMPhoto.Builder photo, String displayName, long dateAdded, String duration)
  {
    SDProtocol.SDMPhoto.SDMDcimVideo.Builder builder = SDProtocol.SDMPhoto.SDMDcimVideo.newBuilder();
    if (displayName != null) {
      builder.setDisplayName(displayName);
    }
    builder.setDateAdded(dateAdded);
    if (duration != null) {
      builder.setDuration(duration);
    }
    return photo.setDcimVideo(builder).build();
  }
  
  /**
   * Defaults dateModified, height, width, id and takenDate to 0 and thumbnail to null.
   */
  public static SDProtocol.SDMPhoto buildPhoto(boolean camera, boolean dcimVideo, String title, String path, ByteString data, int dataLen, long fileSize, int orientation)
  {
    return buildPhotoBuilder(camera, dcimVideo, title, path, 0L, 0, 0, data, dataLen, fileSize, null, 0, 0L, orientation).build();
  }
  
  /**
   * Same defaults as the form above, except that the taken date is passed through.
   */
  public static SDProtocol.SDMPhoto buildPhoto(boolean camera, boolean dcimVideo, String title, String path, ByteString data, int dataLen, long fileSize, long takenDate, int orientation)
  {
    return buildPhotoBuilder(camera, dcimVideo, title, path, 0L, 0, 0, data, dataLen, fileSize, null, 0, takenDate, orientation).build();
  }
  
  /**
   * Returns the builder rather than a message so callers can add more before building, for example
   * through addDcimVideo.
   */
  public static SDProtocol.SDMPhoto.Builder buildPhotoBuilder(boolean camera, boolean dcimVideo, String title, String path, long dateModified, int height, int width, ByteString data, int dataLen, long fileSize, ByteString thumbnail, int id, long takenDate, int orientation)
  {
    SDProtocol.SDMPhoto.Builder builder = SDProtocol.SDMPhoto.newBuilder();
    builder.setBCamera(camera);
    builder.setIsDCIMVideo(dcimVideo);
    if (title != null) {
      builder.setTitle(title);
    }
    if (path != null) {
      builder.setPath(path);
    }
    if (data != null) {
      builder.setData(data);
    }
    builder.setDataLen(dataLen);
    builder.setFileSize(fileSize);
    builder.setDateModified(dateModified);
    builder.setHeigth(height);
    builder.setWidth(width);
    if (thumbnail != null) {
      builder.setThumbnail(thumbnail);
    }
    builder.setId(id);
    builder.setTakenDate(takenDate);
    builder.setOrientation(orientation);
    return builder;
  }
  
  /**
   * Defaults fileSize and id to 0.
   */
  public static SDProtocol.SDMVideo buildVideo(String title, String path, ByteString data, int dataLen)
  {
    return buildVideo(title, path, data, dataLen, 0L, 0);
  }
  
  public static SDProtocol.SDMVideo buildVideo(String title, String path, ByteString data, int dataLen, long fileSize, int id)
  {
    SDProtocol.SDMVideo.Builder builder = SDProtocol.SDMVideo.newBuilder();
    if (title != null) {
      builder.setVideoTitle(title);
    }
    if (path != null) {
      builder.setVideoPath(path);
    }
    if (data != null) {
      builder.setVideoData(data);
    }
    builder.setVideoDataLen(dataLen);
    builder.setVideoFileSize(fileSize);
    builder.setVideoId(id);
    return builder.build();
  }
  
  /**
   * Full video record; height, width and bitRate are strings left unset when null, while the
   * dates, duration, dataLen and fileSize are always written.
   */
  public static SDProtocol.SDMVideo buildVideo(int id, String title, String displayName, String path, String mimeType, long dateAdded, long dateModified, String height, String width, int duration, String bitRate, ByteString data, int dataLen, long fileSize, ByteString thumbnail)
  {
    SDProtocol.SDMVideo.Builder builder = SDProtocol.SDMVideo.newBuilder();
    builder.setVideoId(id);
    if (title != null) {
      builder.setVideoTitle(title);
    }
    if (displayName != null) {
      builder.setVideoDisplayName(displayName);
    }
    if (path != null) {
      builder.setVideoPath(path);
    }
    if (mimeType != null) {
      builder.setMimeType(mimeType);
    }
    builder.setVideoDateAdded(dateAdded);
    builder.setVideoDateModified(dateModified);
    if (height != null) {
      builder.setVideoHeight(height);
    }
    if (width != null) {
      builder.setVideoWidth(width);
    }
    builder.setVideoDuration(duration);
    if (bitRate != null) {
      builder.setVideoBitRate(bitRate);
    }
    if (data != null) {
      builder.setVideoData(data);
    }
    if (thumbnail != null) {
      builder.setVideoThumbnail(thumbnail);
    }
    builder.setVideoDataLen(dataLen);
    builder.setVideoFileSize(fileSize);
    return builder.build();
  }
}
