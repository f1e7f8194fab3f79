package com.galvador.syncdroid.apps;

import android.content.Context;
import android.provider.Telephony;

import com.galvador.syncdroid.FileUtils;

/**
 * Whether this app holds the default SMS role, which writing to the SMS provider needs, and
 * asking for it or handing it back.
 */
public class DefaultSmsApp {

	public static boolean isDefault(Context context) {
		return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
	}

	public static void setDefault(Context context, boolean on) {
		if (on) {
			FileUtils.requestDefaultSms(context);
		} else {
			FileUtils.setDefaultSmsPackage(context);
		}
	}
}
