package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sends the copied message database, its optional journal files and a media tree through
 * FileSaver. currentFile is the per-file state that the begin, data and finish message builders
 * read.
 */
public class WhatsAppBackup extends FileSaver  {

	public WhatsAppBackup(ContentResolver resolver, TcpSession session)
	{
		super(resolver, session);
	}
	
	/**
	 * Copies the content at uri into filePath in 1024-byte chunks and overwrites any file already
	 * at that path.
	 */
	private void copyUriToFile(Uri uri, String filePath) throws IOException
	{
		FileInputStream fis;
		int readCount;
		byte[] buffer = new byte[1024];
		
		AssetFileDescriptor aFd = resolver.openAssetFileDescriptor(uri, "r");
        fis = aFd.createInputStream();
        FileOutputStream fos = new FileOutputStream(filePath);
        
        while(-1 != (readCount = fis.read(buffer)))
        {
        	fos.write(buffer, 0, readCount);
        }
        fis.close();
        fos.close();
	}
	
	/**
	 * Sends msgstore.db, then its -wal and -shm files, then every non-hidden file under the media
	 * folder. Returns 0 if nothing throws and -1 on any exception. Files sent before the failure
	 * stay sent.
	 */
	public int backupWhatsApp(SDProtocol.SDMHeader header)
	{
		File dbFolder;
		try {
			dbFolder = new File(Environment.getExternalStorageDirectory() + "/" + StorageUtil.appDirName + 
										"/whatsApp/databases");
			File dbFile = new File(dbFolder + "/msgstore.db");
			if(dbFile.exists())
			{			
				// currentFile must be set before sendFile, because createBeginMessage,
				// createDataMessage and createFinishMessage all read it.
				currentFile = MessageFactory.buildGeneralFile(dbFile.getName(), dbFile.getAbsolutePath(), SDProtocol.SDMGeneralFile.FileType.OTHER_TYPE, null, 0, dbFile.length());
				sendFile(header, dbFile.getAbsolutePath());
			}
			File walFile = new File(dbFolder + "/msgstore.db-wal");
			if(walFile.exists())
			{
				currentFile = MessageFactory.buildGeneralFile(walFile.getName(), walFile.getAbsolutePath(), SDProtocol.SDMGeneralFile.FileType.OTHER_TYPE, null, 0, walFile.length());
				sendFile(header, walFile.getAbsolutePath());
			}
			File shmFile = new File(dbFolder + "/msgstore.db-shm");
			if(shmFile.exists())
			{
				currentFile = MessageFactory.buildGeneralFile(shmFile.getName(), shmFile.getAbsolutePath(), SDProtocol.SDMGeneralFile.FileType.OTHER_TYPE, null, 0, shmFile.length());
				sendFile(header, shmFile.getAbsolutePath());
			}

			// The media path sits directly under external storage, not under the app directory
			// that holds the database copies.
			scanDirectory(header, Environment.getExternalStorageDirectory().getAbsolutePath() +
					                         "/WhatsApp/Media");
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * Sends every non-hidden file under path recursively, depth first. Returns quietly when path
	 * is missing, unlistable or empty, and logs the last two cases.
	 */
	private void scanDirectory(SDProtocol.SDMHeader header, String path)
	{
		File root = new File(path);
		if(!root.exists())
			return;
		
		File[] entries = root.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				return !pathname.isHidden();
			}});
        if(entries == null)
        {
		    StorageUtil.appendLog("WhatsAppPart list files is null");
		    return;
        }
        if(entries.length == 0)
        {
		    StorageUtil.appendLog("no sub folder of " + path);
		    return;
        }
        
        for (File entry: entries)
        {
            // Once cancelRequested is true the scan ends. This level returns, and each caller level hits
            // the same check on its next entry.
            if(StorageUtil.cancelRequested)
            {
	            return;
            }
            
            if(entry.isDirectory())
            {
            	scanDirectory(header, entry.getAbsolutePath());
            }
            else {
	            
	            if(entry.exists())
	            {
	            	currentFile = MessageFactory.buildGeneralFile(entry.getName(),
	            			                                        entry.getAbsolutePath(), SDProtocol.SDMGeneralFile.FileType.OTHER_TYPE, null, 0, entry.length());
	                sendFile(header, entry.getAbsolutePath());
	            }
            }
        }
	}
	
	@Override
	protected GeneratedMessage createBeginMessage() {
		
		return currentFile;
	}
	
	SDProtocol.SDMGeneralFile currentFile;
	@Override
	protected GeneratedMessage createDataMessage(ByteString buffer, int lenRead) {
		SDProtocol.SDMGeneralFile.Builder fileBuilder = SDProtocol.SDMGeneralFile.newBuilder();
		fileBuilder.setFileName(currentFile.getFileName());
		fileBuilder.setFilePathName(currentFile.getFilePathName());
		fileBuilder.setBtDataLen(lenRead);
		fileBuilder.setBtData(buffer);
		
		return fileBuilder.build();
	}

	@Override
	protected GeneratedMessage createFinishMessage() {
		
		return currentFile;
	}

	@Override
	public boolean deleteMediaEntry(String path) {
		return false;
	}
	
	/**
	 * Copies the database and its journal files from the content provider into the app's database
	 * folder. Returns -1 if the main database can't be copied. Otherwise it returns 1, even when a
	 * journal copy fails.
	 */
	public int copyDatabases()
	{
		File dbFolder;
		dbFolder = new File(Environment.getExternalStorageDirectory() + "/" + StorageUtil.appDirName + 
										"/whatsApp/databases");
		if(!dbFolder.exists())
			dbFolder.mkdirs();
		try {
    		Uri uri = Uri.parse("content://com.shc.AppFileProvider.whatsapp/databases/msgstore.db");
			copyUriToFile(uri, dbFolder.getAbsolutePath() + "/msgstore.db");
			
		} catch (IOException e2) {
			e2.printStackTrace();
			return -1;
		}

		// the journal files are optional
		try {
    		final Uri uri = Uri.parse("content://com.shc.AppFileProvider.whatsapp/databases/msgstore.db-wal");
			copyUriToFile(uri, dbFolder.getAbsolutePath() + "/msgstore.db-wal");

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
    		final Uri uri = Uri.parse("content://com.shc.AppFileProvider.whatsapp/databases/msgstore.db-shm");
			copyUriToFile(uri, dbFolder.getAbsolutePath() + "/msgstore.db-shm");

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return 1;
	}
	
	/**
	 * Opens the local copy made by copyDatabases and returns the number of rows in chat_list.
	 * openDatabase throws if the copy is missing.
	 */
	public int countChats()
	{
		File dbFolder = new File(Environment.getExternalStorageDirectory() + "/" + StorageUtil.appDirName + 
									"/whatsApp/databases");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFolder + "/msgstore.db", null, SQLiteDatabase.OPEN_READWRITE);
		db.isOpen();
		Cursor cursor = db.query("chat_list", null, null, null, null, null, null);
		int count = cursor.getCount();
		
		db.close();
		return count;
	}

	@Override
	protected String defaultSavePath() {
		return null;
	}
}
