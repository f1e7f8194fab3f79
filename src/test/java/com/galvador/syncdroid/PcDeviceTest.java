/*
 * Checks the phone-information, default-SMS and service-control requests, using the pc peer and
 * the content resolver that PcSyncTestBase provides. Each test writes a request frame with pc.send
 * and reads the reply with pc.read. Requests that make the phone open a system screen are checked
 * through the next activity the application started, which nextStartedActivity waits for. The
 * broadcast test needs no peer traffic and only watches the services the application starts and
 * stops.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SyncDroid.SDProtocol.SDMBatteryInfo;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMPHONEINFO;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Build;
import android.os.Looper;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class PcDeviceTest extends PcSyncTestBase {

	/**
	 * The service starts these activities asynchronously, so each poll first drains the main
	 * looper and then peeks; the start is only consumed once it has appeared.
	 */
	private Intent nextStartedActivity() throws Exception {
		Phone.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void phoneInfoBatteryAndDefaultSmsCheck() throws Exception {
		// param1 0 returns the basic phone record, whose OS, maker and internal size come from
		// Build and storage.
		pc.send(MsgType.SD_TYPE_PHONEINFO, OptType.SDM_GET, 0, 0, 0, null);
		SDMPHONEINFO info = SDMPHONEINFO.parseFrom(pc.read().body);
		assertEquals(Build.VERSION.RELEASE, info.getOsVersion());
		assertEquals(Build.MANUFACTURER, info.getPhoneManufacturer());
		assertTrue(info.getInternalCardSizeMB() > 0);

		// param1 3 answers with a battery record instead.
		pc.send(MsgType.SD_TYPE_PHONEINFO, OptType.SDM_GET, 3, 0, 0, null);
		assertTrue(SDMBatteryInfo.parseFrom(pc.read().body).hasBatteryIsCharging());

		// param1 1 reports 0 in nParam2 while another app is the default SMS app, and also starts
		// the system's change-default screen.
		pc.send(MsgType.SD_TYPE_PHONEINFO, OptType.SDM_GET, 1, 0, 0, null);
		assertEquals(0, pc.read().header.getNParam2());
		Intent request = nextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());

		// After this app is made the default SMS app, the same request reports 1.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
		pc.send(MsgType.SD_TYPE_PHONEINFO, OptType.SDM_GET, 1, 0, 0, null);
		assertEquals(1, pc.read().header.getNParam2());
	}

	/**
	 * Inserts a media row with only a path, a folder name and a byte size; a null folder leaves
	 * the row outside any bucket.
	 */
	private void media(Uri table, String path, String folder, long size) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder);
		values.put(MediaStore.MediaColumns.SIZE, size);
		resolver.insert(table, values);
	}

	@Test
	public void phoneInfoCountsMediaOutsideAnyFolder() throws Exception {
		String root = Environment.getExternalStorageDirectory().getPath();
		// 3 << 20 and 2 << 20 are 3 MiB and 2 MiB, so the video total must be 5 MB, which counts
		// clip.mp4 even though it has no folder.
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, root + "/Movies/trip.mp4", "Movies", 3 << 20);
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, root + "/clip.mp4", null, 2 << 20);
		// A single 1 << 20 image, so the picture total is 1 MB.
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, root + "/scan.png", null, 1 << 20);
		pc.send(MsgType.SD_TYPE_PHONEINFO, OptType.SDM_GET, 0, 0, 0, null);
		SDMPHONEINFO info = SDMPHONEINFO.parseFrom(pc.read().body);
		assertEquals(5, info.getInternalVideoSizeMB());
		assertEquals(1, info.getInternalPictureSizeMB());
	}

	@Test
	public void pcSwitchesTheDefaultSmsAppBothWays() throws Exception {
		String app = RuntimeEnvironment.getApplication().getPackageName();
		// param1 1 asks for this app to become the default; param1 0 hands the role back to
		// com.android.mms.
		pc.send(MsgType.SD_TYPE_CHANGE_SMS, OptType.SDM_UPDATE, 1, 0, 0, null);
		assertEquals(app, nextStartedActivity().getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		pc.send(MsgType.SD_TYPE_CHANGE_SMS, OptType.SDM_UPDATE, 0, 0, 0, null);
		assertEquals("com.android.mms", nextStartedActivity().getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
	}

	@Test
	public void broadcastsStartAndStopTheService() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Earlier service starts are cleared so that only the broadcast's start can satisfy the
		// check.
		app.clearStartedServices();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("NotifySyncDroidServiceStart"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TransferService.class.getName(), app.getNextStartedService().getComponent().getClassName());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("NotifySyncDroidServiceStop"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TransferService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		// The stop broadcast must not start the service again.
		assertNull(app.getNextStartedService());
	}
}
