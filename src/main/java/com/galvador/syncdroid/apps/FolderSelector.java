package com.galvador.syncdroid.apps;

import android.content.ContentResolver;

/**
 * A selectable list of the camera's photos, loaded from a backup's DCIM photo backupinfo.xml or
 * from the phone.
 */
public class FolderSelector extends FileSelector {

	public FolderSelector(ContentResolver resolver) {
		super(resolver, true);
	}

	public void loadLocalFolders() {
		load(getPhotoPaths(true));
	}
}
