package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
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

/**
 * Keeps a selectable list of bookmarks that can be written to XML, read back from it, or sent over
 * the protocol.
 */
public class BookmarkSource extends BookmarkSync {


	public static class Bookmark {
		public String url;
		public String name;
		/**
		 * -1 means no folder. Only values of 0 or more are written as a folder tag.
		 */
		public int folderId = -1; 

	}
	
	public static class BookmarkItem {
		public Bookmark bookmark;
		public boolean selected = true;
	}

	public BookmarkSource(ContentResolver resolver) {
		super(resolver, null);
	}
	
	Vector<BookmarkItem> bookmarks = new Vector<BookmarkItem>();
	public BookmarkItem getBookmark(int i) {
		if(i < 0 || i >= bookmarks.size())
			return null;
		else
		    return bookmarks.get(i);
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
		 	
		 	serializer.startTag("", "BookmarkRecords");
		 	
	 		int selectedCount = 0, exported = 0;
	 		for(BookmarkItem bookmark_item : bookmarks) {
	 			if(bookmark_item.selected)
	 				++selectedCount;
	 		}
	 		for(int i=0; i<bookmarks.size(); ++i)
	 		{
	 			if(bookmarks.get(i).selected)
	 			{
		 			Bookmark bookmark = bookmarks.get(i).bookmark;

		 			serializer.startTag("", "bookmark");
		 			
			 		serializer.startTag("", "url");
			 		if (null != bookmark.url)
			 			serializer.text(bookmark.url); 
			 		
			 		serializer.endTag("", "url");

			 		serializer.startTag("", "name");
			 		if (null != bookmark.name)
				 		serializer.text(bookmark.name); 
			 		
			 		serializer.endTag("", "name");

			 		serializer.startTag("", "parent");
			 		serializer.endTag("", "parent");
			 		serializer.startTag("", "type");
			 		serializer.endTag("", "type");
			 		if(bookmark.folderId >= 0) {
				 		serializer.startTag("", "folder");				 		
				 		serializer.text("" + bookmark.folderId);
				 		serializer.endTag("", "folder");
				 	}
		 			
			 		serializer.endTag("", "bookmark");
			 		// the listener may cancel the export
			 		if(listener != null) {
						if(!listener.onProgress(++exported, selectedCount)) {
							break;
						}
					}
		 		}
	 		}
	 		serializer.endTag("", "BookmarkRecords");	
		 	serializer.endDocument();
		 	writer.close();
		 	
		 	return true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
	 
		} catch (IllegalStateException e) {
			e.printStackTrace();
	 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Replaces the list with the bookmark elements read from the file and returns the count. A
	 * missing file gives 0. A parse error keeps the bookmarks completed before it.
	 */
	public int loadFromFile(String path) {
		bookmarks.clear();
	    Reader reader;
		try {
			reader = new FileReader(new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return bookmarks.size();

		}		
		Assert.assertNotNull(reader);		
				
		try {
			int eventType;


			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);
			eventType = parser.getEventType();

			Stack<String> currentTag = new Stack<String>();
			BookmarkItem bookmark = null;

				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType == XmlPullParser.START_DOCUMENT)
					{
						//document start
						Log.v(tag, "Start document");
					}
					else if (eventType == XmlPullParser.START_TAG)
					{
						String tagName = parser.getName();
						currentTag.push(tagName);
						Log.v(tag, "startTag " + tagName);
						if (tagName.equals("bookmark"))
						{
							folderConfig.folder = null;
							bookmark = new BookmarkItem();
							bookmark.bookmark = new Bookmark();
						}
					}
					else if (eventType == XmlPullParser.END_TAG)
					{
						Log.i(tag, "endTag  " + parser.getName());
						
						if (bookmark != null && parser.getName().equals("bookmark"))
						{
							bookmarks.add(bookmark);
							bookmark = null;
						}

						currentTag.pop();
					}
					else if (eventType == XmlPullParser.TEXT)
					{							
						// Text is matched against the innermost open tag, and whitespace-only text
						// is ignored.
						String lastTag = currentTag.peek();
						String val = parser.getText().trim();
						Log.v(tag, "text: " + val);
						if (bookmark != null && val.length() > 0)
						{
							if (lastTag.equals("name"))
								bookmark.bookmark.name = val;
							else if (lastTag.equals("url"))
								bookmark.bookmark.url = val;
							else if (lastTag.equals("folder")) {
								bookmark.bookmark.folderId = Integer.parseInt(val);
								}
						}
					}
					eventType = parser.next();                  
				}      
				
				if(reader != null)
					reader.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bookmarks.size();
	}

	/**
	 * Sends each selected bookmark that has a URL through addBookmark and reports progress as n of
	 * the selected total. A false from the listener stops the loop. An unnamed bookmark is sent
	 * titled "bookmark", and that title is written back into the item.
	 */
	public void sendBookmarks()
	{
		int n = 0;
		Vector<BookmarkItem> selectedBookmarks = new Vector<BookmarkItem>();
		for(int i=0;i<bookmarks.size();++i) {
			if(bookmarks.get(i).selected) {
				selectedBookmarks.add(bookmarks.get(i));
			}
		}
		int n_size = selectedBookmarks.size();		
		for(n=0; n<selectedBookmarks.size(); ++n)
		{
			folderConfig.folder = null;
			Bookmark bookmark = selectedBookmarks.get(n).bookmark;
			if(bookmark.url != null)
			{
				if(bookmark.name == null)
					bookmark.name = "bookmark";
				
				SDProtocol.SDMBookmark.Builder bkmBuilder = SDProtocol.SDMBookmark.newBuilder();
				bkmBuilder.setTitle(bookmark.name);
				bkmBuilder.setUrl(bookmark.url);
				
				// A folder id of 0 or more goes into folderConfig.folder. The default -1 leaves it
				// null from the reset at the top of the loop.
				if(bookmark.folderId >= 0)
				{
					folderConfig.folder = "" + bookmark.folderId;			
				}
				
				addBookmark(bkmBuilder.build());							
				if(listener != null)
					if(!listener.onProgress(n, n_size))
						break;	
			} 
		}
	}
				

	public int getBookmarkCount() {
		return bookmarks.size();
	}
	

	public void deselectAll() {
		for(BookmarkItem bk : bookmarks)
		{
			bk.selected = false;
		}
	}
	public int getSelectedCount() {
		int selectedCount = 0;
		for(BookmarkItem bk : bookmarks)
		{
			if(bk.selected)
				++selectedCount;
		}
		return selectedCount;
	}
	
	public void selectAll() {
		for(BookmarkItem bk : bookmarks) {			
			bk.selected = true;
		}
	}
}
