package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {

	private ServiceController<TransferService> service;

	@Before
	public void start() {
		Phone.prepare();
		service = Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
	}

	@After
	public void stop() {
		service.destroy();
	}

	@Test
	public void pcStatusMarksTheLinkAndCloseEndsIt() throws Exception {
		final List<Integer> notices = new ArrayList<Integer>();
		StorageUtil.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				notices.add(msg.what);
			}
		};
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		try (PcPeer pc = PcPeer.connect()) {
			pc.send(MsgType.SD_TYPE_STATUS, OptType.SDM_GET, 0, 0, 0, null);
			assertEquals(MsgType.SD_TYPE_STATUS, pc.read().header.getNType());
			assertTrue(Phone.await(() -> StorageUtil.forceRetry));

			pc.send(MsgType.SD_TYPE_STATUS, OptType.SDM_GET, 100, 0, 0, null);
			assertNull(pc.read());
		}
		assertTrue(Phone.await(() -> !StorageUtil.forceRetry));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, notices.size());
	}
}
