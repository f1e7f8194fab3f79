package com.galvador.syncdroid.apps;

import android.content.ContentResolver;

import java.io.File;
import java.util.Vector;

/**
 * Keeps a selectable list of file paths, and every loaded item starts selected.
 */
public class FileSelectionSource extends AudioHandler {

	
	public static class FileEntry {
		public String name;
		public String path;
	}
	public static class SelectableItem {
		public FileEntry file;
		public boolean selected = true;
	}	
	
	public FileSelectionSource(ContentResolver resolver) {
		super(resolver, null);
	}


	private Vector<SelectableItem> items = new Vector<SelectableItem>();
	

	
	public SelectableItem getItem(int i) {
		if(i >= 0 && i < items.size()) {
			return items.get(i);
		} else {
			return null;
		}
		
	}
	
	@Override
	public String[] getAllPaths() {
		Vector<String> vFiles = new Vector<String>();
		for(int i=0;i<items.size();++i) {
			if(items.get(i).selected) {
				vFiles.add(items.get(i).file.path);
			}
		}
		// With no selected items this returns a one-element array holding null, not an empty
		// array. With three selected, it returns a new array of three.
		return vFiles.toArray(new String[1]);
	}
	
	/**
	 * Replaces the list with the non-null paths parsed from the XML content and returns the new
	 * count. The name is the last path segment, e.g. "/sdcard/a.mp3" gives "a.mp3".
	 */
	public int loadPaths(String content) {
		String[] paths = super.getPathsFromXml(content);
		items.clear();
		for(String path : paths) {
			if(path != null) {
				SelectableItem item = new SelectableItem();
		    	item.file = new FileEntry();
		    	item.file.path = path;
		    	item.file.name = new File(path).getName();
		    	items.add(item);
			}
		}
		
		return items.size();
	}
	
	/**
	 * Same as loadPaths, but the paths come from the audio path list and no count is returned.
	 */
	public void loadDefaultPaths() {
		String[] paths = super.getAudioPaths();
		items.clear();
		for(String path : paths) {
			if(path != null) {
				SelectableItem item = new SelectableItem();
		    	item.file = new FileEntry();
		    	item.file.path = path;
		    	item.file.name = new File(path).getName();
		    	items.add(item);
			}
		}
	}
	
	public int getItemCount() {
		return items.size();
	}
	
	
	public void deselectAll() {
		for(SelectableItem item : items)
			item.selected = false;
	}
	
	public int getSelectedCount() {
		int count = 0;
		for(SelectableItem item : items) {
			if(item.selected)
				++count;
		}
		return count;
	}
	
	public void selectAll() {
		for(SelectableItem item : items)
			item.selected = true;
	}
}
