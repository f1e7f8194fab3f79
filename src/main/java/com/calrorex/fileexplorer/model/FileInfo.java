/*
 * A plain mutable record filled by FileUtil.getFileInfo, shown by the list adapters and toggled
 * through its selected flag.
 */
package com.calrorex.fileexplorer.model;

/**
 * One file as the clone screens list and send it. categoryId is the file's media store id, 0
 * until it is looked up; uid is an app's uid for an APK.
 */
public class FileInfo {
	public String fileName;
	public String filePath;
	public long fileSize;
	public long modifiedDate;
	public boolean isDirectory;
	public int categoryId;
	public int uid;
	public boolean selected;
}
