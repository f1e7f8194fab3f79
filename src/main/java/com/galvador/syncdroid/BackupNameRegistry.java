/*
 * Keeps one registry of backup names for the whole process, plus a separate list of excluded
 * names, and every read or write of either list happens under one lock. scanBackups refreshes the
 * registry from disk. It treats each subdirectory of the SdcardPathManager root that contains a
 * backupinfo.xml as a backup, adds names it has not seen yet and drops names whose folder is gone.
 * Single names can also be added, removed or checked directly, and exclusions are kept apart from
 * the registry.
 */
package com.galvador.syncdroid;

import android.util.Log;

import com.galvador.syncdroid.path.SdcardPathManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BackupNameRegistry {
	
	private static final String TAG = BackupNameRegistry.class.getSimpleName();

	private static BackupNameRegistry instance = new BackupNameRegistry();
	private Vector<String> names = new Vector<String>();
	private Vector<String> excludedNames = new Vector<String>();
	private Object lock = new Object();
	
	public static BackupNameRegistry getInstance() {
		if (instance == null) {
			instance = new BackupNameRegistry();
		}
		return instance;
	}
	
	private BackupNameRegistry() {
		Log.i(TAG, "construction");
	}
	
	public void addName(String name) {
		synchronized (lock) {
			if (!names.contains(name)) {
				names.add(name);
			}
		}
	}
	
	public void removeName(String name) {
		Log.v("kesy", "deleteName " + name);
		synchronized (lock) {
			if (names.contains(name)) {
				names.remove(name);
				Log.v("kesy", "delete ok! names=" + names.toString());
			} else {
				Log.v("kesy", "names=" + names.toString());
			}
		}
	}
	
	/**
	 * With an empty registry, toArray fills the one-slot array and sets its slot to null, so
	 * callers get [null] rather than an empty array. With two names they get a new two-element
	 * array.
	 */
	public String[] getNames() {
		synchronized (lock) {
			String[] ss = new String[1];
			
			return names.toArray(ss);
		}
	}
	
	public void scanBackups(){
		// This local list shadows the names field for the rest of the method: below, names means
		// the folders found on disk, while hasName, addName, getNames and removeName work on the
		// field.
		final List <String>names=new ArrayList<String>();
		final String rootPath=SdcardPathManager.getInstance().getRootPath();
		Log.i(TAG, "rootPath="+rootPath);
		File rootFile=new File(rootPath);
		// the filter only collects the backup folders, it never accepts an entry
		rootFile.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				Log.i(TAG, "filter file---filename="+filename);
				File bakupFile=new File(dir.getAbsolutePath()+ "/" + filename);
				if(bakupFile.isDirectory()){
				File infoFile=new File(bakupFile.getAbsolutePath()+"/backupinfo.xml");
					if(infoFile.exists()){
						names.add(filename);
					}
				}
				return false;
			}
		});

		
		Log.i(TAG, "names.size()="+names.size());
		for(int index=0;index<names.size();index++){
			if(names.get(index)!=null&&!hasName(names.get(index))){
				addName(names.get(index));
			}
		}
		
		//remove nonexist names
		String []names_array=getNames();
		// If the root cannot be listed, the scanned list stays empty and this loop removes every
		// registered name.
		for(int index=0;index<names_array.length;index++){
			if(names_array[index] !=null&&!names.contains(names_array[index])){
				removeName(names_array[index]);
			}
		}
	}

	/* 
	 * 判断备份名是否存在
	 */	
	public boolean hasName(String name) {
		if (name == null) {
			return false;
		} else {
			synchronized (lock) {
				return names.contains(name);
			}
		}
	}
	
	public void addExcluded(String name){
		synchronized (lock) {
			if (!excludedNames.contains(name)) {
				excludedNames.add(name);
			}
		}		
	}
	
	public boolean isExcluded(String name){
		if (name == null) {
			return false;
		} else {
			synchronized (lock) {
				return excludedNames.contains(name);
			}
		}
	}

}
