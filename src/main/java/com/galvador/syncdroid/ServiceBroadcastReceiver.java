/*
 * Starts or stops TransferService in response to two custom broadcast actions, matched
 * case-insensitively. A start request is skipped when the service already shows among running
 * services; a stop request is always passed on.
 */
package com.galvador.syncdroid;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class ServiceBroadcastReceiver extends BroadcastReceiver {
	private static String LOG_TAG = ServiceBroadcastReceiver.class
			.getSimpleName();

	public static String START_ACTION = "NotifySyncDroidServiceStart";
	public static String STOP_ACTION = "NotifySyncDroidServiceStop";

	boolean isServiceRunning(Context context){
		boolean serviceRunning = false;
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
	    // Looks at up to 200 running services and compares each class name with TransferService.
	    // On Android 8 and later, this call returns only the caller's own services.
	    List<ActivityManager.RunningServiceInfo> lrs = manager.getRunningServices(200);  
	    for(int i = 0; i < lrs.size(); i++){  
		    if(lrs.get(i).service.getClassName().equals(TransferService.class.getName())){  
		    	serviceRunning = true; 
		    	Log.v(LOG_TAG, "service is running.");
		    	break;
		    }  
	    }  
	    
	    return serviceRunning;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "onReceive(): " + intent.getAction());
		String action = intent.getAction();
		
		if(START_ACTION.equalsIgnoreCase(action)) {
			if (!isServiceRunning(context)) {
				Intent startServiceIntent = new Intent(context,
					TransferService.class);
				context.startService(startServiceIntent);
			}
		}else if(STOP_ACTION.equalsIgnoreCase(action)) {
			// No running check is needed here, because stopService on a stopped service just
			// returns false.
			Intent stopServiceIntent = new Intent(context,
					TransferService.class);
			context.stopService(stopServiceIntent);
		}
		
	}

}
