/*
 * Keeps the in-memory list of schedules and stores each one as an XML file, named after the
 * schedule, in the app's private schedule directory. initDirectory has to run first so that
 * dirPath points at that directory. reload then clears the list and parses every .xml file there
 * through loadSchedule. addSchedule only changes the list and saveSchedule only writes a file, so
 * callers that want both must call both, while removeSchedule drops the entry and deletes its
 * file.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ScheduleStore {
	
	private static final String TAG = ScheduleStore.class.getSimpleName();

	private static ScheduleStore instance = null;
	private Vector<Schedule> schedules = new Vector<Schedule>();
	private String dirPath = "";
	
	/**
	 * Element names shared by saveSchedule and loadSchedule. Renaming one makes existing files
	 * load with that field left at its default.
	 */
	public static class ScheduleTags{
		static String rootTag = "Schedule";
		static String nameTag = "name";
		static String noteTag = "note";
		static String optionTag = "option";
		static String periodTag = "period";
		static String setupTimeTag = "setupTime";
		static String firstExecuteTag = "firstExecute";
		static String flagsTag = "flags";
	}
	
	/**
	 * A schedule read from disk starts from these defaults, so a file that lacks an element keeps
	 * the default for that field. option 0 is also the value addSchedule rejects.
	 */
	public static class Schedule {
		public String name = null;
		public String note = "";
		public int option = 0;
		public long period = 0;
		public int flags;
		public long firstExecute = 0; 
		public long setupTime = 0;
	}
	
	public static ScheduleStore getInstance() {
		if (instance == null) {
			instance = new ScheduleStore();
		}
		return instance;
	}

	public Schedule getSchedule(int index) {
		// junit Assert throws AssertionFailedError for any index outside 0 to size minus one.
		Assert.assertTrue(index >= 0);
		Assert.assertTrue(index < schedules.size());
		
		return schedules.get(index);
	}
	
	public void initDirectory(Context context) {
		Assert.assertTrue(context != null);
		// Only the first call resolves the directory. Later calls keep the stored path, even when
		// given a different Context.
		if (dirPath.length() <= 0) {
			File container = context.getDir("schedule", Context.MODE_PRIVATE);
			if (!container.exists()) {
				container.mkdirs();
			}
			dirPath = container.getAbsolutePath();
		}
	}
	
	public void loadSchedule(String filePath) {
		Reader r = null;
		try {
			r = new FileReader(new File(filePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Assert.assertNotNull(r);
		Schedule sch = new Schedule();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(r);

			int eventType = parser.getEventType();
			// The stack holds the names of open elements, so each text event is assigned by its
			// innermost element. Whitespace-only text between elements trims to nothing and is
			// skipped.
			Stack<String> stack = new Stack<String>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					Log.v(TAG, "Start document");
				} else if (eventType == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					stack.push(tagName);
					Log.v(TAG, "startTag " + tagName);
				} else if (eventType == XmlPullParser.END_TAG) {
					String tag = parser.getName();
					Log.i(TAG, "endTag " + " " + tag);
					stack.pop();
				} else if (eventType == XmlPullParser.TEXT) {
					String topTag = stack.peek();
					String text = parser.getText();
					text = text.trim();
					Log.v(TAG, "text: " + text);
					if (text.length() > 0) {
						if (topTag.equals(ScheduleTags.nameTag)) {
							sch.name = text;
						} else if (topTag.equals(ScheduleTags.noteTag)) {
							sch.note = text;
						} else if (topTag.equals(ScheduleTags.optionTag)) {
							// Non-numeric text throws NumberFormatException, which is not caught
							// here and reaches the caller of loadSchedule or reload.
							sch.option = Integer.parseInt(text);
						} else if (topTag.equals(ScheduleTags.periodTag)) {
							sch.period = Long.parseLong(text);
						} else if(topTag.equals(ScheduleTags.firstExecuteTag)) {
							sch.firstExecute = Long.parseLong(text);
						}
						else if (topTag.equals(ScheduleTags.setupTimeTag)) {
							sch.setupTime = Long.parseLong(text);
						}
						else if (topTag.equals(ScheduleTags.flagsTag)) {
							sch.flags = Integer.parseInt(text);
						}
					}
				}
				eventType = parser.next();
			}
			if (r != null)
				r.close();
			// The schedule is added only after the whole document has parsed, so a malformed file
			// adds nothing.
			schedules.add(sch);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean saveSchedule(Schedule sch) {
		boolean ret = true;
		File path = new File(dirPath);
		if (!path.exists()) {
			path.mkdirs();
		}
		// The file name comes from the schedule name, so saving under an existing name overwrites
		// that schedule's file.
		String fileName = dirPath + "/" + sch.name + ".xml";
		try {
			XmlSerializer writer = Xml.newSerializer();
			File file = new File(fileName);
			FileWriter fw = new FileWriter(file);
			writer.setOutput(fw);
			writer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			writer.startDocument("UTF-8", true);
			writer.startTag("", ScheduleTags.rootTag);
			
			String note = sch.note;
			if (note == null) {
				note = "";
			}
			
			writer.startTag("", ScheduleTags.nameTag);
			writer.text(sch.name);
			writer.endTag("", ScheduleTags.nameTag);
			writer.startTag("", ScheduleTags.noteTag);
			writer.text(note);
			writer.endTag("", ScheduleTags.noteTag);
			writer.startTag("", ScheduleTags.optionTag);
			writer.text("" + sch.option);
			writer.endTag("", ScheduleTags.optionTag);
			writer.startTag("", ScheduleTags.periodTag);
			writer.text("" + sch.period);
			writer.endTag("", ScheduleTags.periodTag);
			writer.startTag("", ScheduleTags.setupTimeTag);
			writer.text("" + sch.setupTime);
			writer.endTag("", ScheduleTags.setupTimeTag);
			writer.startTag("", ScheduleTags.firstExecuteTag);
			writer.text("" + sch.firstExecute);
			writer.endTag("", ScheduleTags.firstExecuteTag);
			writer.startTag("", ScheduleTags.flagsTag);
			writer.text("" + sch.flags);
			writer.endTag("", ScheduleTags.flagsTag);
			
			writer.endTag("", ScheduleTags.rootTag);
			writer.endDocument();
			fw.close();
		} catch (IllegalArgumentException e) {
			ret = false;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			ret = false;
			e.printStackTrace();
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		} catch (Exception ex) {
			ret = false;
			ex.printStackTrace();
		}
		return ret;
	}

	public int size() {
		return schedules.size();
	}

	public void removeSchedule(int index) {
		if (index >= 0 && index < schedules.size()) {
			Schedule sch = schedules.get(index);
			if (sch != null) {
				// Uses the same name-to-file rule as saveSchedule. The list entry is removed even
				// when no file exists.
				String fileName = dirPath + "/" + sch.name + ".xml";
				File file = new File(fileName);
				if (file.exists()) {
					file.delete();
				}
				schedules.remove(index);
			}

		}
	}

	public void addSchedule(Schedule schedule) {
		// Requires a non-empty name and a nonzero option. Anything else is ignored without an
		// error.
		if (schedule != null
				&& schedule.name != null
				&& schedule.name.length() >= 1
				&& schedule.option != 0) {

			schedules.add(schedule);
		}
	}
	
	public boolean hasSchedule(String scheduleName) {
		for (Schedule sch : schedules) {
			// Matching ignores case, so Daily matches an existing daily.
			if (sch.name.equalsIgnoreCase(scheduleName)) {
				return true;
			}
		}
		return false;
	}
	
	public void reload() {
		File path = new File(dirPath);
		if (!path.exists()) {
			path.mkdirs();
		}
		// The list is cleared before reading, so reload replaces entries rather than merging them.
		// Files load in listFiles order, and that order sets the indexes getSchedule uses.
		schedules.clear();
		File[] fileList = path.listFiles();
		if (fileList != null) {
			for (File file : fileList) {
				String filePath = file.getName();
				if (filePath.endsWith(".xml")) {
					loadSchedule(file.getAbsolutePath());
				}
			}
		}
	}
}
