package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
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

/**
 * Keeps a selectable list of call records loaded from the device call log or from XML, which can
 * be exported or sent over the protocol.
 */
public class CallLogSource extends CallLogSync {
	public static class CallItem {
		public CallRecord record;
		public boolean selected = true;
	}
	
	public static class CallRecord {
		public String address;
		public long duration;
		public long date;	
		
		public int type;
	}
	
	public CallItem getCall(int i) {
		if(i < 0 || i >= calls.size())
			return null;
		else
		    return calls.get(i);
	}
	

	
	private Vector<CallItem> calls = new Vector<CallItem>();

	public CallLogSource(ContentResolver resolver) {
		super(resolver, null);
	}

	@Override
	public boolean exportToXml(String path) {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			File file = new File(path); 
			FileWriter writer = new FileWriter(file); 
		 	serializer.setOutput(writer); 
		 	serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true); 
		 	serializer.startDocument("UTF-8", true);
		 	
		 	serializer.startTag("", "CallHistoryRecords");
			 		
		 	
	 		int selectedCount = 0, exported = 0;
	 		for(CallItem call : calls) {
	 			if(call.selected)
	 				++selectedCount;
	 		}
	 		for(int i=0; i<calls.size(); ++i)
	 		{	
	 			if(!calls.get(i).selected)
	 				continue;
	 			
	 			CallRecord call = calls.get(i).record;
	 			serializer.startTag("", "callhistory");

	 			serializer.startTag("", "address");
		 		serializer.text(call.address); 
		 		serializer.endTag("", "address");
		 		
		 		serializer.startTag("", "date");
		 		serializer.text(String.valueOf(call.date)); 
		 		serializer.endTag("", "date");


		 		serializer.startTag("", "duration");
		 		serializer.text(String.valueOf(call.duration)); 
		 		serializer.endTag("", "duration");

		 		serializer.startTag("", "type");
		 		serializer.text(String.valueOf(call.type)); 
		 		serializer.endTag("", "type");
		 		
		 		serializer.endTag("", "callhistory");
		 		
		 		// the listener may cancel the export
		 		if(listener != null)
		 			if(!listener.shouldContinue(++exported, selectedCount))
		 				break;
		 		
	 		}
	 		serializer.endTag("", "CallHistoryRecords");
		 	
		 	serializer.endDocument();
		 	
		 	writer.close();
		 	
		 	return true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
	 
		} catch (IllegalStateException e) {
			e.printStackTrace();
	 
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false; 
	}
	
	

	/**
	 * Replaces the list with the callhistory elements read from the file and returns the count. A
	 * missing file gives 0. The reader is closed in finally on every path after opening.
	 */
	public int loadFromFile(String path) {
		calls.clear();
	    Reader reader;
		try {
			reader = new FileReader(new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return calls.size();

		}		
		Assert.assertNotNull(reader);
		
		try {
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);
			int eventType = parser.getEventType();

			Stack<String> currentTag = new Stack<String>();
			CallItem callItem = null;
			
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_DOCUMENT)
				{
					// Do nothing
				}
				else if (eventType == XmlPullParser.START_TAG)
				{
					String tagName = parser.getName();
					currentTag.push(tagName);
					if (tagName.compareTo("callhistory") == 0)
					{
						callItem = new CallItem();
						callItem.record = new CallRecord();
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					if (callItem != null && (parser.getName().compareTo("callhistory") == 0))
					{
						calls.add(callItem);
						callItem = null;
					}
					
					currentTag.pop();
				}
				else if (eventType == XmlPullParser.TEXT)
				{						
					String val = parser.getText().trim(); // Value
					String lastTag = currentTag.peek(); // The last tag we saw
					if (callItem != null) {
						if(val.length() > 0){
							if (lastTag.compareTo("address") == 0)
							{
								// The stored address is the untrimmed text. The trimmed copy only
								// decides whether the text is blank.
								callItem.record.address = parser.getText();
							}
							else if (lastTag.compareTo("date") == 0)
							{
								callItem.record.date = Long.valueOf(parser.getText());
							}
							else if (lastTag.compareTo("duration") == 0)
							{
								callItem.record.duration = Long.valueOf(parser.getText());
							}
							else if (lastTag.compareTo("type") == 0)
							{
								
								callItem.record.type = Integer.valueOf(parser.getText());
							}
							
						}
					}
				}
				eventType = parser.next();                  
			}  
		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		return calls.size();
	}

	/**
	 * Reads the whole device call log and skips rows without a number. A null cursor leaves the
	 * list empty.
	 */
	public void loadFromCallLog() {
		calls.clear();
		Uri uri = CallLog.Calls.CONTENT_URI;
		
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if(cursor != null)
		{
			while (cursor.moveToNext()) {
				String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
				if(number != null) {
					CallItem item = new CallItem();
					item.record = new CallRecord();
					item.record.address = number;
					item.record.date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
					item.record.duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
					item.record.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
					// Types outside INCOMING_TYPE..MISSED_TYPE (1..3) are stored as MISSED_TYPE,
					// so 4 or 5 becomes 3.
					if(item.record.type > CallLog.Calls.MISSED_TYPE || item.record.type < CallLog.Calls.INCOMING_TYPE)
						item.record.type = CallLog.Calls.MISSED_TYPE;
					calls.add(item);
				}
				
			}

			if(!cursor.isClosed())
				cursor.close();
			calls.trimToSize();
			
		}
	}

	/**
	 * Sends each selected call through insertCallLog with id 0 and reports progress as n of the
	 * selected total. A false from the listener stops the loop. A null address is sent as
	 * "unknown".
	 */
	public void sendCalls()
	{	
		int n = 0;
		Vector<CallItem> selectedCalls = new Vector<CallItem>();
		for(int i=0;i<calls.size();++i) {
			if(calls.get(i).selected) {
				selectedCalls.add(calls.get(i));
			}
		}
		int n_size = selectedCalls.size();
		for(n=0; n<n_size; ++n)
		{
			CallRecord call = selectedCalls.get(n).record;
			SDProtocol.SDMCallLog.Builder builder = SDProtocol.SDMCallLog.newBuilder();
			builder.setId(0);
			if (null != call.address)
				builder.setCallNum(call.address);
			else
				builder.setCallNum("unknown");
			
			builder.setCallDateMSec(call.date);
			builder.setCallDurationSec(call.duration);						
			// Types loaded from a file are not range-mapped the way loadFromCallLog maps them, so
			// the value must be a number that CallType defines.
			builder.setCallType(SDProtocol.SDMCallLog.CallType.valueOf(call.type));
			
			insertCallLog(builder.build(), null,false);

			if(listener != null)
				if(!listener.shouldContinue(n, n_size))
					break;	
	
		}
	}
	
	public int getCallCount() {
		return calls.size();
	}
	
	public void deselectAll() {
		for(CallItem call : calls)
			call.selected = false;
	}
	
	public int getSelectedCount() {
		int count = 0;
		for(CallItem call : calls) {
			if(call.selected)
				++count;
		}
		return count;
	}
	
	public void selectAll() {
		for(CallItem call : calls)
			call.selected = true;
	}
	
}
