/*
 * Maps a device id and a data kind to the folder or backupinfo.xml file that holds that kind's
 * backup. Every path is built as getRootPath() + "/" + device_id + "/" + a fixed folder name, so a
 * subclass changes the whole layout by overriding getRootPath() alone; this base class returns an
 * empty root. Callers pass either a DataType, which getPathForItem turns into a numeric flag, or
 * the flag itself to getPathForType and getBackupInfoPathForType.
 */
package com.galvador.syncdroid.path;

import com.galvador.syncdroid.backup.BackupStorage.DataType;

import junit.framework.Assert;

public class PathManager {

	private static PathManager instance = new PathManager();
	
	/**
	 * Protected, so instances come only from subclasses or from code in this package.
	 */
	protected PathManager() {}
	
	public String getRootPath() {
		return "";
	}
	
	/**
	 * Joins with a single slash, e.g. root "/Dropbox" and "abc" give "/Dropbox/abc".
	 */
	public String getSubPath(String subPath) {
		return getRootPath() + "/" + subPath;
	}
	
	/**
	 * Type flags: 1 sms, 2 bookmark, 4 call log, 8 contacts,
	 * 16 photo, 32 audio, 64 video, 128 DCIM photo.
	 * @param device_id
	 * @param type
	 * @return
	 */
	public String getPathForType(String device_id, int type) {
		// Flags are matched exactly, so a combined mask such as 3 (sms plus bookmark) matches no
		// branch.
		String path = "";
		if (type == 1) {
			path = getSmsPath(device_id);
		}
		else if (type == 2) {
			path = getBookmarkPath(device_id);
		}		
		else if (type == 4) {
			path = getCallHistoryPath(device_id);
		}		
		else if (type == 8) {
			path = getContactsPath(device_id);
		}		
		else if (type == 32) {
			path = getAudioPath(device_id);
		}		
		else if (type == 16) {
			path = getPhotoPath(device_id);
		}		
		else if (type == 128) {
			path = getDcimPhotoPath(device_id);
		}		
		else if (type == 64) {
			path = getVideoPath(device_id);
		}
		else {
			// Unknown flags fail here: assertNotNull(null) throws junit's AssertionFailedError
			// instead of returning the empty path.
			Assert.assertNotNull(null);
		}
		return path;
	}
	
	public String getPathForItem(String device_id, DataType type) {
		// anything not listed falls back to the sms flag
		int typeFlag = 1;
		// Example: IT_PHOTO with device "abc" sets flag 16, which getPathForType turns into root +
		// "/abc/Photo".
		switch (type) {
		case IT_PHOTO:
			typeFlag = 16;break;
		case IT_AUDIO:
			typeFlag = 32;break;
		case IT_VIDEO:
			typeFlag = 64;break;
		case IT_CALLLOG:
			typeFlag = 4;break;
		case IT_CONTACT:
			typeFlag = 8;break;
		case IT_BOOKMARK:
			typeFlag = 2;break;
		case IT_PHOTO_DCIM:
			typeFlag = 128;break;
		case IT_PACKAGE:
			// Packages skip the flag table and get the bare device folder, root + "/" + device_id.
			return getSubPath(device_id);
		default:
			break;
		}
		
		return getPathForType(device_id, typeFlag);
	}
	
	/**
	 * Every info-path method calls this, so overriding it renames all info files at once.
	 */
	public String getBackupInfoFileName() {
		return "backupinfo.xml";
	}
	
	/**
	 * Device-level info file, one level above the per-type folders, e.g. root/abc/backupinfo.xml.
	 */
	public String getBackupInfoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/" + getBackupInfoFileName();
	}
	
	/**
	 * Same flag table as getPathForType, but each branch returns the backupinfo.xml inside that
	 * type's folder; unknown flags fail the same way.
	 */
	public String getBackupInfoPathForType(String device_id,int type) {
		String path = "";
		if (type == 1) {
			path = getSmsInfoPath(device_id);
		}
		else if (type == 2) {
			path = getBookmarkInfoPath(device_id);
		}		
		else if (type == 4) {
			path = getCallHistoryInfoPath(device_id);
		}		
		else if (type == 8) {
			path = getContactsInfoPath(device_id);
		}		
		else if (type == 32) {
			path = getAudioInfoPath(device_id);
		}		
		else if (type == 16) {
			path = getPhotoInfoPath(device_id);
		}		
		else if (type == 128) {
			path = getDcimPhotoInfoPath(device_id);
		}		
		else if (type == 64) {
			path = getVideoInfoPath(device_id);
		}
		else {
			Assert.assertNotNull(null);
		}
		return path;
	}
	
	
	//
	// 格式: /rootpath/device_id/Sms
	//
	public String getSmsPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Sms";
	}
	
	//
	// 格式: /rootpath/device_id/Sms/backupinfo.xml
	//
	public String getSmsInfoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Sms/" + getBackupInfoFileName();
	}
	
	//
	// 格式: /rootpath/device_id/CallHistory
	//
	public String getCallHistoryPath(String device_id) {
		return getRootPath() + "/" + device_id + "/CallHistory";
	}	
	
	//
	// 格式: /rootpath/device_id/CallHistory/backupinfo.xml
	//
	public String getCallHistoryInfoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/CallHistory/" + getBackupInfoFileName();
	}	
	
	//
	// 格式: /rootpath/device_id/Contacts
	//
	public String getContactsPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Contacts";
	}
	
	//
	// 格式: /rootpath/device_id/Contacts/backupinfo.xml
	//
	public String getContactsInfoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Contacts/" + getBackupInfoFileName();
	}
	
	//
	// 格式: /rootpath/device_id/Bookmark
	//
	public String getBookmarkPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Bookmark";
	}
	
	//
	// 格式: /rootpath/device_id/Bookmark/backupinfo.xml
	//
	public String getBookmarkInfoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Bookmark/" + getBackupInfoFileName();
	}
	
	
	//
	// 格式: /rootpath/device_id/Photo
	//
	public String getPhotoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Photo";
	}
	
	//
	// 格式: /rootpath/device_id/Photo/backupinfo.xml
	//
	public String getPhotoInfoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Photo/" + getBackupInfoFileName();
	}
	
	//
	// 格式: /rootpath/device_id/DCIMPhoto
	//
	public String getDcimPhotoPath(String device_id) {
		// DCIM photos get a folder separate from Photo, matching flag 128 versus 16.
		return getRootPath() + "/" + device_id + "/DCIMPhoto";
	}
	
	//
	// 格式: /rootpath/device_id/DCIMPhoto/backupinfo.xml
	//
	public String getDcimPhotoInfoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/DCIMPhoto/" + getBackupInfoFileName();
	}
	
	//
	// 格式: /rootpath/device_id/Audio
	//
	public String getAudioPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Audio";
	}
	
	//
	// 格式: /rootpath/device_id/Audio/backupinfo.xml
	//
	public String getAudioInfoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Audio/" + getBackupInfoFileName();
	}
	
	//
	// 格式: /rootpath/device_id/Video
	//
	public String getVideoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Video";
	}
	
	//
	// 格式: /rootpath/device_id/Video/backupinfo.xml
	//
	public String getVideoInfoPath(String device_id) {
		return getRootPath() + "/" + device_id + "/Video/" + getBackupInfoFileName();
	}

}
