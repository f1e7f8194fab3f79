package com.galvador.syncdroid.apps;

import android.content.ContentResolver;

import com.galvador.syncdroid.ApkInfo;
import com.galvador.syncdroid.FileUtils;

import java.io.File;
import java.util.Vector;

/**
 * A selectable list of photos (other than the camera's), loaded from a backup's photo
 * backupinfo.xml or from the phone. Every loaded item starts selected.
 */
public class FileSelector extends PhotoSyncManager {

	public static class Item {
		public ApkInfo info;
		public String path;
		public boolean selected = true;
	}

	private Vector<Item> items = new Vector<Item>();

	public FileSelector(ContentResolver resolver) {
		this(resolver, false);
	}

	protected FileSelector(ContentResolver resolver, boolean isCamera) {
		super(resolver, null, isCamera);
	}

	/** Loads the photos listed in a backup's photo backupinfo.xml; returns their count. */
	public int loadFromFile(String xmlPath) {
		return load(getPhotoPathsFromXml(xmlPath));
	}

	public void loadLocalFiles() {
		load(getPhotoPaths(false));
	}

	protected int load(String[] paths) {
		items.clear();
		for (String path : paths) {
			if (path != null) {
				items.add(newItem(path));
			}
		}
		return items.size();
	}

	static Item newItem(String path) {
		Item item = new Item();
		item.path = path;
		File file = new File(path);
		item.info = new ApkInfo(file.getName(), FileUtils.formatSize(file.length()) + "  " + file.getParent(), null, 0);
		return item;
	}

	public int getCount() {
		return items.size();
	}

	public Item getItem(int i) {
		return items.get(i);
	}

	public void selectAll() {
		for (Item item : items)
			item.selected = true;
	}

	public void deselectAll() {
		for (Item item : items)
			item.selected = false;
	}

	public int getSelectedCount() {
		return selectedPaths(items).length;
	}

	/** The paths of the selected items. */
	public String[] getAllPaths() {
		return selectedPaths(items);
	}

	static String[] selectedPaths(Vector<Item> items) {
		Vector<String> paths = new Vector<String>();
		for (Item item : items) {
			if (item.selected)
				paths.add(item.path);
		}
		return paths.toArray(new String[paths.size()]);
	}
}
