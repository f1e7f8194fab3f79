/*
 * Shows a splash screen for at least three seconds while startup work runs in the background, then
 * opens PagerMain and finishes itself. onCreate logs storage, version and device details and
 * starts SplashTask. Off the UI thread, the task starts LocalBackupService, scans backups and
 * reads the storage volumes. When it completes, it either opens the main screen at once or posts
 * this activity as a Runnable for the rest of the three seconds.
 */
package com.galvador.syncdroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;

import com.galvador.panfone.R;

public class WelcomeActivity extends Activity implements Runnable{
	static class SplashTask extends AsyncTask{
		WelcomeActivity activity = null;
		long startTime = 0;
		
		protected Void runInitialization(Void... params){
			final Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			startTime = time.toMillis(false);
			activity.prepareService();
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runInitialization((Void[])params);
		}
		
		public void setActivity(WelcomeActivity activity){
			this.activity = activity;
		}
		
		/**
		 * Keeps the splash up for 3000 ms from the task's start: if startup took 1200 ms, the
		 * activity is posted with an 1800 ms delay, and past 3000 ms it opens at once.
		 */
		protected void finishStartup(Void result){
			final Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			long endTime = time.toMillis(false);
			long duration = endTime - startTime;
			if(duration > 3000)
				activity.openPagerMain();
			else{
				// Created in onPostExecute on the UI thread, so run fires on the main looper.
				Handler h = new Handler();
				final long delay = 3000 - duration;
				h.postDelayed(activity, delay);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			finishStartup((Void)result);
		}
	}

	private void prepareService(){
    	Intent intent = new Intent();
    	intent.setClass(StorageUtil.context, LocalBackupService.class);
		intent.putExtra("action", "com.galvador.syncdroid.prepare");
		this.startService(intent);
		BackupNameRegistry.getInstance().scanBackups();
		StorageVolumes.getStorageVolumes(this);
    }
	
	private void openPagerMain(){
		Intent intent = new Intent(this, com.galvador.syncdroid.PagerMain.class);
        WelcomeActivity.this.startActivity(intent);
        // Finishing removes the splash from the back stack, so back does not return to it.
        finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			setContentView(R.layout.welcome);
		else
			setContentView(R.layout.welcome);
		StorageUtil.appendStorageRoot(new StringBuffer(), false);
		StorageUtil.appendLog("start log  logpath " + StorageUtil.getLogFilePath());
	    PackageManager pm =  this.getPackageManager();
	    PackageInfo info = null;
		try {
			info = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    if(info != null){
	    	String ver = info.versionName;
	    	// A missing version name is logged as the word null.
	    	if(ver == null)
	    		ver = "null";
	    	String vercode = "" + info.versionCode;
		    StorageUtil.appendLog(ver + " " + vercode);
	    }
	    StorageUtil.appendLog(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
		
	    SplashTask t = new SplashTask();
		t.setActivity(this);
		t.execute(new Void[0]);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void run() {
		openPagerMain();
	}

}
