package com.galvador.syncdroid.apps;

import com.galvador.syncdroid.StorageUtil;

/**
 * Creates each source lazily on its first get and returns the same instance afterwards.
 * StorageUtil.context must be set before any get. The has methods only report whether that get has
 * happened and never create anything.
 */
public class SourceRegistry {

	MmsManager contacts = null;
	BookmarkSource bookmarks = null;
	CallLogSource callLogs = null;
	ContactSelector sms = null;
	FileSelectionSource files = null;
	FileSelector apps = null;
	FolderSelector notes = null;
	AppSelector media = null;
	
	public MmsManager getContacts() {
		if(contacts == null) {
			contacts = new MmsManager(StorageUtil.context.getContentResolver(), null);
		}
		return contacts;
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
	
	public ContactSelector getSms() {
		if(sms == null) {
			sms = new ContactSelector(StorageUtil.context.getContentResolver());
		}
		return sms;
	}
	
	public FileSelectionSource getFiles() {
		if(files == null) {
			files = new FileSelectionSource(StorageUtil.context.getContentResolver());
		}
		return files;
	}
	
	public FileSelector getApps() {
		if(apps == null) {
			apps = new FileSelector(StorageUtil.context.getContentResolver());
		}
		return apps;
	}
	
	public FolderSelector getNotes() {
		if(notes == null) {
			notes = new FolderSelector(StorageUtil.context.getContentResolver());
		}
		return notes;
	}

	public AppSelector getMedia() {
		if(media == null) {
			media = new AppSelector(StorageUtil.context.getContentResolver());
		}
		return media;
	}

	public boolean hasContacts() {
		return contacts != null;
	}
	
	public boolean hasBookmarks() {
		return bookmarks != null;
	}
	
	public boolean hasCallLogs() {
		return callLogs != null;
	}
	
	public boolean hasSms() {
		return sms != null;
	}
	
	public boolean hasFiles() {
		return files != null;
	}
	
	public boolean hasApps() {
		return apps != null;
	}
	
	public boolean hasNotes() {
		return notes != null;
	}
	
	public boolean hasMedia() {
		return media != null;
	}
}
