/*
 * Keeps a process-wide map from string keys to arbitrary objects behind a lazily created single
 * instance. Callers must cast what get returns, and get gives null for an absent key.
 */
package com.galvador.syncdroid;

import java.util.HashMap;
import java.util.Map;

public class ObjectCache {
	
	private static ObjectCache instance = null;
	private Map<String, Object> entries = new HashMap<String, Object>();
	
	private ObjectCache() {}
	
	public static ObjectCache getInstance() {
		if (instance == null) {
			instance = new ObjectCache();
		}
		return instance;
	}
	
	public void remove(String key) {
		// Removing an absent key does nothing.
		if (this.entries.containsKey(key)) {
			this.entries.remove(key);
		}
	}
	
	public void put(String key, Object value) {
		
		this.entries.put(key, value);
	}
	
	public Object get(String key) {
		return this.entries.get(key);
	}

}
