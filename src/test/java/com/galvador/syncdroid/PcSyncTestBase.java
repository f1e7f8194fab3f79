/*
 * Gives each test a phone with the app's static state reset, TableProvider registered for every
 * authority the phone queries, TransferService started and a PcPeer connected. The order matters:
 * providers must exist before the service starts, and `connect` retries until the service listens.
 */
package com.galvador.syncdroid;

import android.content.ContentResolver;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The phone with TransferService started as the app starts it, its providers replaced by
 * TableProviders, and a PC connected to it.
 */
public abstract class PcSyncTestBase {

	protected ServiceController<TransferService> service;
	protected PcPeer pc;
	protected ContentResolver resolver;

	@Before
	public void startPhone() throws Exception {
		Phone.prepare();
		for (String authority : new String[] { "browser", "call_log", "com.android.calendar", "sms", "mms", "mms-sms",
				"com.android.contacts", "media" }) {
			Robolectric.setupContentProvider(TableProvider.class, authority);
		}
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		service = Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
		pc = PcPeer.connect();
	}

	@After
	public void stopPhone() throws Exception {
		// The link is closed before the service is destroyed.
		pc.close();
		service.destroy();
	}
}
