/*
 * Keeps FileSelector items built from the paths that readPathsFromXml from VideoSyncHandler
 * returns, and answers count, item, bulk-selection and selected-path queries from that one list.
 */
package com.galvador.syncdroid.apps;

import android.content.ContentResolver;

import java.util.Vector;

/**
 * A selectable list of videos, loaded from a backup's video backupinfo.xml.
 * Every loaded item starts selected.
 */
public class AppSelector extends VideoSyncHandler {

	private Vector<FileSelector.Item> items = new Vector<FileSelector.Item>();

	public AppSelector(ContentResolver resolver) {
		super(resolver, null);
	}

	/** Loads the videos listed in a backup's video backupinfo.xml; returns their count. */
	public int loadFromFile(String xmlPath) {
		// Each load replaces the earlier list.
		return load(readPathsFromXml(xmlPath));
	}

	/**
	 * Null paths are dropped, so the returned count can be lower than the number of paths read.
	 */
	private int load(String[] paths) {
		items.clear();
		for (String path : paths) {
			if (path != null) {
				items.add(FileSelector.newItem(path));
			}
		}
		return items.size();
	}

	public int getCount() {
		return items.size();
	}

	public FileSelector.Item getItem(int i) {
		return items.get(i);
	}

	public void selectAll() {
		for (FileSelector.Item item : items)
			item.selected = true;
	}

	public void deselectAll() {
		for (FileSelector.Item item : items)
			item.selected = false;
	}

	public int getSelectedCount() {
		// Builds the array of selected paths only to take its length.
		return FileSelector.selectedPaths(items).length;
	}

	/** The paths of the selected items. */
	public String[] getAllPaths() {
		return FileSelector.selectedPaths(items);
	}
}
