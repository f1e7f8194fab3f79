/*
 * Drives the splash screen, the main pager screen, settings, the tools grid and the update flow,
 * and checks the intents, services, dialogs and toasts that each user action produces. Every test
 * starts from setUp, which calls Phone.prepare, starts a loopback HTTP server that plays the
 * update server and points StorageUtil.versionUrl at it; tearDown stops that server again. The
 * main() helper builds PagerMain and drains the main looper, wifi() fakes the Wi-Fi state, and
 * drawer() fires navigation items. Tests that need the service's PC link open a PcPeer and wait
 * for the screen with Screens.settle.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.preference.ListPreference;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.galvador.panfone.R;
import com.galvador.syncdroid.path.SdcardPathManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

/** The launcher, the main screen and its controls. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Bound to an ephemeral loopback port, so the tests build every URL from
	 * getAddress().getPort() rather than a fixed number.
	 */
	private HttpServer updates;
	/**
	 * Version code served in apk_version.xml; most tests leave it at 1, and the update test raises
	 * it to 2 before building the screen, then expects the new-version dialog.
	 */
	private int serverVersion = 1;
	private ActivityController<PagerMain> controller;

	/**
	 * Runs before each test, so every test gets a fresh update server and a fresh versionUrl.
	 */
	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		// the update server is this machine's: the version file and the APK it names
		updates = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		updates.createContext("/apk_version.xml", exchange -> {
			// The XML embeds the server's own port, so when the app follows the url element, its
			// download comes back to the /app.apk context below.
			byte[] xml = ("<update><versionCode>" + serverVersion + "</versionCode><url>http://127.0.0.1:"
					+ updates.getAddress().getPort() + "/app.apk</url><name>2.0</name></update>").getBytes();
			exchange.sendResponseHeaders(200, xml.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(xml);
			}
		});
		updates.createContext("/app.apk", exchange -> {
			// Serves 4096 zero bytes with a declared length of 4096; the update test checks the
			// downloaded file has exactly that length.
			exchange.sendResponseHeaders(200, 4096);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(new byte[4096]);
			}
		});
		updates.start();
		// Every update check the app makes during these tests therefore reaches this loopback
		// server.
		StorageUtil.versionUrl = "http://127.0.0.1:" + updates.getAddress().getPort() + "/apk_version.xml";
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once; the update test also stops it early to force a
		// failed download.
		updates.stop(0);
	}

	/**
	 * setup() carries the activity through create, start and resume; the 300 ms sleep lets
	 * background threads started there post their results, and idle() then runs what they posted
	 * on the main looper.
	 */
	private PagerMain main() throws InterruptedException {
		controller = Robolectric.buildActivity(PagerMain.class).setup();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * A null ip means Wi-Fi off: the manager is disabled, the connection info carries no address
	 * and the Wi-Fi network info reads DISCONNECTED. Any other ip turns it on, gives that address
	 * and reports CONNECTED.
	 */
	private static void wifi(String ip) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(ip != null);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ip != null) {
			shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		}
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				ip != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, ip != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * performIdentifierAction runs the item's handler the same way a tap in the navigation drawer
	 * would, without the drawer having to open.
	 */
	private static void drawer(PagerMain main, int item) {
		NavigationView navigation = (NavigationView) main.findViewById(R.id.nav_view);
		navigation.getMenu().performIdentifierAction(item, 0);
	}

	@Test
	public void splashPreparesAndOpensTheMainScreenAfterThreeSeconds() throws Exception {
		WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// the splash's background work asks the service to prepare, then schedules the hand-over
		Screens.settle(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		assertEquals("com.galvador.syncdroid.prepare",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("action"));
		// 2900 ms keeps the clock just short of three seconds, so no activity may have started
		// yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		// The extra 200 ms brings the total to 3100 ms, past the three seconds, so the hand-over
		// to PagerMain must have happened and the splash must be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(PagerMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	/** The PC leaves (0), asks the phone to close the link (1), or is killed and resets it (2). */
	@Test
	public void mainScreenShowsThePcLinkAndExitsWhenThePcLeavesClosesOrResetsIt() throws Exception {
		// The service is started once, in the foreground, for the whole loop and destroyed only
		// after it; each pass builds its own screen because the previous one finishes.
		org.robolectric.android.controller.ServiceController<TransferService> service =
				Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		for (int ending = 0; ending < 3; ending++) {
			PagerMain main = main();
			TabLayout tabs = (TabLayout) main.findViewById(R.id.toolbar_tab);
			assertEquals(main.getString(R.string.tab_title_sync_pc), tabs.getTabAt(0).getText().toString());
			Button state = (Button) main.findViewById(R.id.btnOpenWifi);
			assertEquals(main.getString(R.string.usb_unconnected), state.getText().toString());
			// try-with-resources closes the peer on every path, which is the whole ending for case
			// 0, where the PC simply leaves.
			try (PcPeer pc = PcPeer.connect()) {
				// A status GET is answered with a status frame, and only after that exchange does
				// the button switch to the connected text.
				pc.send(MsgType.SD_TYPE_STATUS, OptType.SDM_GET, 0, 0, 0, null);
				assertEquals(MsgType.SD_TYPE_STATUS, pc.read().header.getNType());
				Screens.settle(() -> state.getText().toString().equals(main.getString(R.string.usb_connected)));
				if (ending == 1) {
					// A status GET with param1 100 makes the phone end the link, so the following
					// read yields nothing.
					pc.send(MsgType.SD_TYPE_STATUS, OptType.SDM_GET, 100, 0, 0, null);
					assertNull(pc.read());
				} else if (ending == 2) {
					pc.reset();
				}
			}
			// Whichever way the link ended, the screen must finish, show the unconnected text
			// again and stop TransferService.
			Screens.settle(() -> main.isFinishing());
			assertEquals(main.getString(R.string.usb_unconnected), state.getText().toString());
			assertEquals(TransferService.class.getName(),
					shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		}
		service.destroy();
	}

	@Test
	public void qrCodeOfThePcSendsThisPhonesAddressToEachOfItsAddressesOnlyOnItsSubnet() throws Exception {
		PagerMain main = main();
		// With Wi-Fi off, a scanned code gets no further than the dialog asking to connect to
		// Wi-Fi.
		wifi(null);
		shadowOf(main).clickMenuItem(R.id.action_qrcode);
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		String code = "http://pc.local/qr.html?ip=127.0.0.1@127.0.0.2";
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		assertEquals(main.getString(R.string.msg_conn_wifi), dialogMessage());

		wifi("192.168.7.20");
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		assertEquals(main.getString(R.string.wifi_not_same_netsegment), dialogMessage());

		wifi("127.0.0.1");
		// The phone now matches the PC's subnet, but text that is not the PC's address URL must
		// start no service.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "just text"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// One UDP socket per listed address, both on port 8225; the 5 s timeouts make a missing
		// packet fail the test instead of blocking it.
		try (DatagramSocket pc = new DatagramSocket(8225, InetAddress.getLoopbackAddress());
				DatagramSocket second = new DatagramSocket(8225, InetAddress.getByName("127.0.0.2"))) {
			pc.setSoTimeout(5000);
			second.setSoTimeout(5000);
			// The drawer's QR item starts the same scan as the menu item, and its result is fed
			// back the same way.
			drawer(main, R.id.navigation_item_qrcode);
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("SCAN_RESULT", code));
			assertEquals(TransferService.class.getName(),
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
			for (DatagramSocket listed : new DatagramSocket[] { pc, second }) {
				DatagramPacket packet = new DatagramPacket(new byte[256], 256);
				listed.receive(packet);
				assertEquals("127.0.0.1|" + Build.SERIAL, new String(packet.getData(), 0, packet.getLength()));
			}
		}

		// With a PC already marked as connected, another scan is ignored and only raises a toast.
		StorageUtil.pcConnected = true;
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		assertEquals(main.getString(R.string.ignore_duplicate_wifi_scan), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void crashOfTheLastRunIsOfferedByMailWithTheLog() throws Exception {
		// The crash log is written before main(), so the screen finds it while starting and offers
		// to mail it.
		File crash = new File(StorageUtil.getCrashLogPath());
		crash.getParentFile().mkdirs();
		java.nio.file.Files.write(crash.toPath(), "boom".getBytes());
		PagerMain main = main();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.send_crash_msg), dialogMessage());
		// The positive button posts the send work to the main looper; idle() runs it so the
		// chooser has been started.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The chooser wraps the mail intent in EXTRA_INTENT; its streams list the crash log first
		// and the general log second, both as file URIs.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		java.util.ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.parse("file://" + crash.getPath()), files.get(0));
		assertEquals(Uri.parse("file://" + StorageUtil.getLogFilePath()), files.get(1));

		// Once the crash log is gone, sending the log from the drawer attaches a single file.
		crash.delete();
		drawer(main, R.id.navigation_icon_sendlog);
		mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void settingsSwitchTheBackupVolumeAndAskForTheCardsTree() throws Exception {
		File card = Phone.insertCard();
		PagerMain main = main();
		drawer(main, R.id.navigation_item_setting);
		Intent open = shadowOf(main).getNextStartedActivity();
		SpPreferenceActivity settings = Robolectric.buildActivity(SpPreferenceActivity.class, open).setup().get();
		ListPreference volume = (ListPreference) settings.findPreference("sdcard_list_preference");
		// Picking the card's path as the preference value must switch SdcardPathManager to it and
		// send the storagePathChanged action to the service.
		volume.setValue(card.getPath());
		assertEquals(card.getPath(), SdcardPathManager.getInstance().getSdcardPath());
		assertEquals("com.galvador.syncdroid.storagePathChanged",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("action"));

		StorageUtil.checkExtCardExists(false);
		// Tapping the extcard_permission preference must ask the system for a document tree.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("extcard_permission"));
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void backTwiceWithinTwoSecondsExitsAndDrawerExitToo() throws Exception {
		PagerMain main = main();
		// A first back press only shows the press-again tip.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.dclick_exit_app_tip), ShadowToast.getTextOfLatestToast());
		// Idling 2100 ms lets the two-second window lapse, so the next press counts as a first
		// press again and must not exit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		// This press falls within two seconds of the previous one, so the screen finishes, stops
		// TransferService and sends the appExit action.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertEquals(TransferService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals("com.galvador.syncdroid.appExit",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("action"));

		// A fresh screen is needed because the previous one is already finishing; the drawer's
		// exit item must finish it at once.
		main = main();
		drawer(main, R.id.navigation_item_exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void newerVersionOnTheServerIsDownloadedAndInstalled() throws Exception {
		serverVersion = 2;
		PagerMain main = main();
		// The version check runs in the background, so the test waits for the dialog instead of
		// reading it right away.
		Screens.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.new_ver_msg), dialogMessage());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download also runs in the background; the install intent is started on the
		// application, not on the activity.
		Screens.settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved package must hold all 4096 bytes that the server sent.
		assertEquals(4096, new File(install.getData().getPath()).length());

		// With the server stopped the next download must fail; the toasts are reset so the wait
		// below sees only the new one.
		updates.stop(0);
		ShadowToast.reset();
		// The dialog is reopened directly rather than through another version check.
		main.showUpdateDialog();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.download_msg), shadowOf(progress).getMessage().toString());
		Screens.settle(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
		// After the failure the progress dialog must close on its own.
		Screens.settle(() -> !progress.isShowing());
	}

	@Test
	public void toolsOpenFromTheTabWhenWifiIsOnAndEachCellOpensItsScreen() throws Exception {
		PagerMain main = main();
		// With Wi-Fi off, the tab button only asks for Wi-Fi to be turned on; once connected, it
		// opens ActivityOption showing the tool grid.
		wifi(null);
		main.findViewById(R.id.btnOpenWifi).performClick();
		assertEquals(main.getString(R.string.need_enable_wifi_msg), dialogMessage());
		wifi("192.168.7.20");
		main.findViewById(R.id.btnOpenWifi).performClick();
		Intent tools = shadowOf(main).getNextStartedActivity();
		assertEquals(FragmentToolGrid.TAG, tools.getStringExtra("fragmentType"));

		ActivityOption grid = Robolectric.buildActivity(ActivityOption.class, tools).setup().get();
		RecyclerView cells = (RecyclerView) grid.findViewById(R.id.list_tools);
		// The grid gets a size and a layout so the RecyclerView binds its cells; without that,
		// findViewHolderForAdapterPosition finds no holder.
		cells.measure(0, 0);
		cells.layout(0, 0, 480, 800);
		// Tags in cell order: position i must start a screen whose fragmentType is screens[i].
		String[] screens = { BackupOptionFragment.TAG, FragmentItemsToRestore.TAG, FragmentItemsSchedule.TAG,
				FragmentPackagesToManage.LOG_TAG, FragmentSync.TAG, FragmentExchangeAssist.className };
		for (int i = 0; i < screens.length; i++) {
			cells.findViewHolderForAdapterPosition(i).itemView.performClick();
			assertEquals(screens[i], shadowOf(grid).getNextStartedActivity().getStringExtra("fragmentType"));
		}
	}
}
