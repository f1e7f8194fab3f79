/*
 * Static helpers that put Robolectric into the state the app expects and wait for work done on the
 * app's threads. `prepare` must run first in each test, before any service or screen starts. The
 * app keeps static flags, singletons and listener lists across tests in one JVM, and `prepare`
 * resets them. `addSms` and `insertCard` seed data after it, and `await` polls for results.
 */
package com.galvador.syncdroid;

import android.content.pm.PackageManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

/** The test phone: mounted storage with free space, and the app's flags at rest. */
public class Phone {
	public static void prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers plenty of free and available blocks, so free-space checks on external storage
		// pass.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		// These flags are shared between the app's threads and the tests; a cancel or stop left by
		// an earlier test would otherwise carry into the next one.
		StorageUtil.cancelRequested = false;
		StorageUtil.receiverStopped = false;
		StorageUtil.pcConnected = false;
		StorageUtil.handler = null;
		StorageUtil.checkExtCardExists(false);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
		// the app's singletons outlive a test: start each test with fresh ones
		for (Class<?> singleton : new Class<?>[] { ScheduleStore.class, FileLogger.class, ObjectCache.class,
				BackupNameRegistry.class, com.galvador.syncdroid.transfer.DataSender.class, com.zennora.WifiManagerHelper.class,
				com.zennora.WifiScanManager.class, com.zennora.WifiApAdmin.class, com.zennora.connection.WifiClient.class }) {
			// Each listed class must have a static field named "instance"; setting it to null
			// makes the next `getInstance` build a new one.
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
		com.galvador.syncdroid.path.SdcardPathManager.getInstance().setSdcardPath(Environment.getExternalStorageDirectory().getPath());
		// Static collections that also outlive a test, emptied so that listeners and sockets from
		// an earlier test are gone.
		com.zennora.WifiManagerHelper.listeners.clear();
		com.zennora.WifiApAdmin.clientSockets.clear();
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		// Both managers report subscription 1, the one the SMS test reads back through
		// `getSmsManagerForSubscriptionId(1)`.
		org.robolectric.shadows.ShadowSmsManager.setDefaultSmsSubscriptionId(1);
		org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
	}

	/** A removable card with free space, mounted beside the phone's storage. */
	public static java.io.File insertCard() {
		java.io.File card = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "card");
		card.mkdirs();
		// The card gets its own, much smaller, block counts beside the phone's storage.
		ShadowStatFs.registerStats(card, 1000, 500, 500);
		org.robolectric.shadows.ShadowStorageManager volumes = org.robolectric.shadow.api.Shadow.extract(
				RuntimeEnvironment.getApplication().getSystemService(android.os.storage.StorageManager.class));
		// The volume is removable and in the "mounted" state.
		volumes.addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("card", card, "SD card",
				android.os.Process.myUserHandle(), "mounted").setIsRemovable(true).build());
		return card;
	}

	/** One received SMS "hello" from 5550100 in conversation 1, as the phone's providers hold it. */
	public static void addSms(android.content.ContentResolver resolver) {
		android.content.ContentValues thread = new android.content.ContentValues();
		// recipient_ids "1" points to the canonical address row added next, the first in its
		// table.
		thread.put("recipient_ids", "1");
		thread.put("message_count", 1);
		thread.put("date", 1000L);
		resolver.insert(android.net.Uri.parse("content://mms-sms/conversations"), thread);
		android.content.ContentValues address = new android.content.ContentValues();
		address.put("address", "5550100");
		resolver.insert(android.net.Uri.parse("content://mms-sms/canonical-addresses"), address);
		android.content.ContentValues sms = new android.content.ContentValues();
		// thread_id 1 ties the SMS to the conversation inserted above.
		sms.put("thread_id", 1);
		sms.put("address", "5550100");
		sms.put("date", 1000L);
		sms.put("read", 1);
		sms.put("seen", 1);
		sms.put("type", 1);
		sms.put("body", "hello");
		resolver.insert(android.net.Uri.parse("content://sms/"), sms);
	}

	/** Waits up to 5 s for what another thread of the phone does. */
	public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 250 polls 20 ms apart make the 5 s; the final check after the loop means a timeout
		// returns false rather than throwing.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}
}
