/*
 * Switches the default SMS app role on two custom actions, only on KitKat and later, where
 * Telephony.Sms.getDefaultSmsPackage exists. One action asks to make this package the default, and
 * only when it is not already the default. The other hands the role back through
 * FileUtils.setDefaultSmsPackage. Any other action, including ACTION_SMS_CHG, does nothing here.
 */
package com.galvador.syncdroid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

public class SmsChgBroadcastReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = SmsChgBroadcastReceiver.class.getSimpleName();
	
	public static String ACTION_SMS_CHG = "com.syncdroid.SmsChgBroadcastReceiver";
	public static String ACTION_CHG_TO_SYNCDROID = "com.syncdroid.chgToSyncDroidReceiver";
	public static String ACTION_CHG_TO_DEFAULT = "com.syncdroid.chgToDefaultReceiver";

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction(); 
		Boolean appInBackgroud = FileUtils.isAppInBackground(context);
		
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
			String defaultPackageName = Telephony.Sms.getDefaultSmsPackage(context);
			
			if (ACTION_CHG_TO_SYNCDROID.equalsIgnoreCase(action)) { //chg to syncdroid for sms read
				Log.v("sms boradcast receiver:", context.getPackageName());
				// Comparing package names avoids asking for the role when this app already holds
				// it.
				if (!context.getPackageName().equals(defaultPackageName)) {
					FileUtils.requestDefaultSms(context);
				}

			} else if (ACTION_CHG_TO_DEFAULT.equalsIgnoreCase(action)) {//chg to default package
				FileUtils.setDefaultSmsPackage(context);
			}
		}
		
	}

}
