/*
 * Streams an APK from a URL into SyncDroid.apk under the storage root, updates a progress dialog
 * in kilobytes as bytes arrive, and returns the written file.
 */
package com.galvador.syncdroid.update;

import android.app.ProgressDialog;

import com.galvador.syncdroid.StorageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader {
	
	static public File download(String url, ProgressDialog dialog) throws IOException {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
		conn.setConnectTimeout(5000);
		// Progress is counted in KiB; an unknown length of -1 divides to a max of 0.
		dialog.setMax(conn.getContentLength()/1024);
		InputStream is = conn.getInputStream();
		StringBuffer x = new StringBuffer();
		StorageUtil.appendStorageRoot(x, true);
		File file = new File(x + "SyncDroid.apk");
		// An existing SyncDroid.apk is truncated and overwritten.
		FileOutputStream fos = new FileOutputStream(file);
		BufferedInputStream bis = new BufferedInputStream(is);
				
		byte[] buf = new byte[1024];
		int len = 0;
		int total = 0;
		while((len = bis.read(buf))!=-1){
			fos.write(buf, 0, len);
			total += len;
			dialog.setProgress(total/1024);
		}
		fos.close();
		bis.close();
		is.close();
		
		return file;
		
	}
}
