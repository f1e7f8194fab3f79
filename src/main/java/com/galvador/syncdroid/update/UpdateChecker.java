/*
 * Checks a server for a newer app build and can download and launch its installer. Constructing
 * the object immediately starts a background thread that fetches StorageUtil.versionUrl and parses
 * it into an UpdateInfo. That thread reports the outcome to the caller's Handler by message code:
 * 0 up to date, 1 update available, 2 check failed. downloadUpdate reads the download URL from
 * that parsed info, so it depends on a finished check, and it reports failure with code 4. The
 * static context has to be set before construction and before downloading.
 */
package com.galvador.syncdroid.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galvador.panfone.R;
import com.galvador.syncdroid.StorageUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker {
	private static String TAG = UpdateChecker.class.getSimpleName();
	private UpdateInfo info;
	int currentVersion;
	private Handler handler;
	public static Context context = null;
	
	public UpdateChecker(Handler handler, int currentVersion) {
		this.handler = handler;
		this.currentVersion = currentVersion;
		try {
			// If context is unset or the package lookup fails, the exception is caught and the
			// version passed in stays in use.
			this.currentVersion = getCurrentVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		UpdateCheckTask updateCheckTask = new UpdateCheckTask();
		Thread checkThread = new Thread(updateCheckTask);
		checkThread.start();
	}
	
	
	private int getCurrentVersion() throws PackageManager.NameNotFoundException {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		//current version  for syncdroid is 100 not a really version code
		if(context == StorageUtil.context)
			return 100;
		else 
			return packageInfo.versionCode;
		
	}
	
	
	public void downloadUpdate() {
		if (context == null) {
			Toast.makeText(StorageUtil.context, "download error", Toast.LENGTH_LONG).show();
			return ;
		}
		// The dialog is shown on the calling thread, while the download thread updates and
		// dismisses it.
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(context.getString(R.string.download_msg));
		dialog.show();
		
		new Thread() {
			@Override
			public void run() {
				try {
					File file = ApkDownloader.download(info.getUrl(), dialog);
					sleep(1000);
					installApk(file);
					dialog.dismiss();
				} catch (Exception e) {
					dialog.dismiss();
					Message msg = new Message();
					msg.what = 4;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	protected void installApk(File file) {
		// When no SD card space is reported, chmod 604 gives other users read access to the file
		// in addition to its owner.
		if(StorageUtil.getSdCardAvailableMb() <= 0){
			String command[] = {"chmod", "604", ""};
			command[2] = file.getAbsolutePath();
			Log.v(TAG, file.getAbsolutePath());
			StorageUtil.runCommand(command);
		}
			
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);  
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);

	}
	
	public class UpdateCheckTask implements Runnable{
		@Override
		public void run(){
			try {
				String path = StorageUtil.versionUrl;
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(5000);
				InputStream is = conn.getInputStream();
				
				info = UpdateParser.parse(is);
				// Only a strictly higher server version counts as an update; an equal or lower one
				// reports code 0.
				if(info.getVersionCode() > currentVersion){
					Log.i(TAG, "版本号不同 ,提示用户升级 ");
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				else {
					Log.i(TAG, "版本号相同无需升级");
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}
	
}
