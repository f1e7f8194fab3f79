/*
 * Two mutable static folder names, both "SyncDroid" until some code assigns another value.
 */
package com.galvador.syncdroid;

/**
 * Names of the app's folders: appDirName under the storage root holds logs, backups and
 * downloads; appFolderName on the SD card holds files received from the PC.
 */
public class SyncDirConfig {
	public static String appDirName = "SyncDroid";
	public static String appFolderName = "SyncDroid";
}
