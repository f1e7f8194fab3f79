package com.galvador.syncdroid.apps;

import com.galvador.syncdroid.StorageUtil;

/**
 * Creates each source lazily on its first get and returns the same instance afterwards.
 * StorageUtil.context must be set before any get. The has methods only report whether that get has
 * happened and never create anything.
 */
public class SourceRegistry {

	MmsManager sms = null;
	BookmarkSource bookmarks = null;
	CallLogSource callLogs = null;
	ContactSelector contacts = null;
	FileSelectionSource audio = null;
	FileSelector photos = null;
	FolderSelector photoDcim = null;
	AppSelector videos = null;
	
	public MmsManager getSms() {
		if(sms == null) {
			sms = new MmsManager(StorageUtil.context.getContentResolver(), null);
		}
		return sms;
	}
	
	public BookmarkSource getBookmarks() {
		if(bookmarks == null) {
			bookmarks = new BookmarkSource(StorageUtil.context.getContentResolver());
		}
		return bookmarks;
	}
	
	public CallLogSource getCallLogs() {
		if(callLogs == null) {
			callLogs = new CallLogSource(StorageUtil.context.getContentResolver());
		}
		return callLogs;
	}
	
	public ContactSelector getContacts() {
		if(contacts == null) {
			contacts = new ContactSelector(StorageUtil.context.getContentResolver());
		}
		return contacts;
	}
	
	public FileSelectionSource getAudio() {
		if(audio == null) {
			audio = new FileSelectionSource(StorageUtil.context.getContentResolver());
		}
		return audio;
	}
	
	public FileSelector getPhotos() {
		if(photos == null) {
			photos = new FileSelector(StorageUtil.context.getContentResolver());
		}
		return photos;
	}
	
	public FolderSelector getPhotoDcim() {
		if(photoDcim == null) {
			photoDcim = new FolderSelector(StorageUtil.context.getContentResolver());
		}
		return photoDcim;
	}

	public AppSelector getVideos() {
		if(videos == null) {
			videos = new AppSelector(StorageUtil.context.getContentResolver());
		}
		return videos;
	}

	public boolean hasSms() {
		return sms != null;
	}
	
	public boolean hasBookmarks() {
		return bookmarks != null;
	}
	
	public boolean hasCallLogs() {
		return callLogs != null;
	}
	
	public boolean hasContacts() {
		return contacts != null;
	}
	
	public boolean hasAudio() {
		return audio != null;
	}
	
	public boolean hasPhotos() {
		return photos != null;
	}
	
	public boolean hasPhotoDcim() {
		return photoDcim != null;
	}
	
	public boolean hasVideos() {
		return videos != null;
	}
}
