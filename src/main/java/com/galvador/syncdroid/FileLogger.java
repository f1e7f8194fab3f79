/*
 * Sends leveled log entries to Android's log and, when a log file could be opened, also appends
 * them as tab-separated lines to the file named by StorageUtil.getLogFilePath.
 * StorageUtil.appendLog writes to that same file in its own format. getInstance creates the single
 * instance lazily and opens the file once. If no path is available or opening fails, writer stays
 * null and entries reach only logcat.
 */
package com.galvador.syncdroid;

import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileLogger {
	
	private static FileLogger instance = null;
	FileOutputStream fileStream = null;
	OutputStreamWriter streamWriter = null;
	BufferedWriter writer = null;
	
	public static FileLogger getInstance() {
		if (instance == null) {
			instance = new FileLogger();
			// open runs only when the instance is first created, so a failed open is not tried
			// again later.
			instance.open();
		}
		return instance;
	}
	
	/** Appends to the app's log file, when there is one. */
	private void open() {
		// getLogFilePath keeps the log on primary storage or fallbackDir, never on the removable
		// card.
		String path = StorageUtil.getLogFilePath();
		if (path != null) {
			try {
				fileStream = new FileOutputStream(path, true);
				streamWriter = new OutputStreamWriter(fileStream);
				writer = new BufferedWriter(streamWriter);
			} catch (IOException e) {
				Log.w("FileLogger", "no log file: " + e.getMessage());
			}
		}
	}

	private void writeEntry(String level, String tag, String msg) {
		if (writer == null) {
			return;
		}
		// Stamps are to the minute, in month-day hour:minute form with no year, in the device's
		// current time zone.
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();
		try {
			writer.write(time.format("%m-%d %H:%M"));
			writer.write("\t");
			writer.write(level);
			writer.write("\t");
			writer.write(tag);
			writer.write("\t");
			writer.write(msg);
			writer.newLine();
			// Each line is flushed at once because the stream is never closed, so unflushed text
			// would otherwise stay in the buffer.
			writer.flush();
		} catch (IOException e) {
		}
	}
	
	public void verbose(String tag, String msg) {
		writeEntry("v", tag, msg);
		Log.v(tag, msg);
	}
	
	public void warn(String tag, String msg) {
		writeEntry("w", tag, msg);
		Log.w(tag, msg);
	}
	
	public void info(String tag, String msg) {
		writeEntry("i", tag, msg);
		Log.i(tag, msg);
	}
	
}
