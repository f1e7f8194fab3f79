package com.galvador.syncdroid.sendSms;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;

/**
 * Sends a text message through the default SMS subscription, split into parts where it is too
 * long for one.
 */
public class SmsSender {

	private static SmsSender instance = null;

	public static synchronized SmsSender getInstance(Context context) {
		if (instance == null) {
			instance = new SmsSender();
		}
		return instance;
	}

	public void sendSms(String address, String body) {
		SmsManager smsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
				? SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()) : SmsManager.getDefault();
		smsManager.sendMultipartTextMessage(address, null, smsManager.divideMessage(body), null, null);
	}
}
