/*
 * Robolectric tests of CloneClientActivity, the new phone's screen. setUp points the shadow
 * WifiManager's DHCP server address at loopback and binds a ServerSocket on port 7335 to play the
 * old phone, so the activity's handshake lands in this test. answer() serves exactly one handshake
 * on a background thread and hands back what the new phone sent. The tests feed scan results and
 * network-state broadcasts through the shadows, start answer before calling associate, and pump
 * the main looper until the screen reacts.
 */
package com.calrorex.fileexplorer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvador.panfone.R;
import com.galvador.syncdroid.ActivityOption;
import com.galvador.syncdroid.AnyOrientationCaptureActivity;
import com.galvador.syncdroid.FragmentExchangeAssist;
import com.galvador.syncdroid.Phone;
import com.galvador.syncdroid.Screens;
import com.galvador.syncdroid.TransferService;
import com.google.gson.Gson;
import com.zennora.WifiManagerHelper;
import com.zennora.connection.DeviceInfo;
import com.zennora.connection.NetworkHelper;
import com.zennora.connection.WifiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/** The new phone's side: discovery, joining and the handshake with an old phone on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CloneClientTest {

	private WifiManager wifi;
	private ServerSocket oldPhone;
	private ActivityController<CloneClientActivity> controller;
	private CloneClientActivity client;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		// The DHCP server field is set to loopback, where oldPhone listens, so the client's
		// handshake reaches this test rather than a real gateway.
		dhcp.serverAddress = NetworkHelper.ipToInt("127.0.0.1");
		shadowOf(wifi).setDhcpInfo(dhcp);
		oldPhone = new ServerSocket();
		// Address reuse must be set before bind, so the port can be bound again while the previous
		// test's closed socket may still hold it.
		oldPhone.setReuseAddress(true);
		oldPhone.bind(new InetSocketAddress(7335));
		controller = Robolectric.buildActivity(CloneClientActivity.class).setup();
		client = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		// The client is stopped so its threads and connections end before the next test binds the
		// port again.
		WifiClient.getInstance(RuntimeEnvironment.getApplication()).stop();
		oldPhone.close();
	}

	/** The old phone's side of the handshake: reads the new phone's DeviceInfo, answers with its decision. */
	private CompletableFuture<DeviceInfo> answer(final boolean accept) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				// accept blocks until the activity connects. Any exception is wrapped, so the
				// future completes exceptionally and get() rethrows it in the test.
				Socket socket = oldPhone.accept();
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[2048];
				// A single read of at most 2048 bytes is taken as the whole JSON message from the
				// new phone.
				DeviceInfo newPhone = new Gson().fromJson(new String(buffer, 0, in.read(buffer)), DeviceInfo.class);
				DeviceInfo reply = new DeviceInfo();
				reply.setName("Old Pixel");
				reply.setAccepted(accept);
				// The reply names the host and carries the accept decision that the client screen
				// acts on.
				socket.getOutputStream().write(new Gson().toJson(reply).getBytes());
				return newPhone;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static ScanResult network(String ssid) {
		// Only SSID is filled in; the code under test reads only the name.
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		return result;
	}

	/** The radio joins the network that the app asked for. */
	private void associate(String ssid) {
		// The shadow's connection info is set first, so WifiScanManager's receiver finds the SSID
		// when the broadcast arrives.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// The extra marks the network as Wi-Fi and connected, which is the condition the receiver
		// checks with isConnected.
		changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		client.sendBroadcast(changed);
	}

	private boolean shown(int id) {
		// Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
		return client.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) client.findViewById(id)).getText().toString();
	}

	private void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Each poll drains the main looper first, so UI work posted by background threads has run
		// before the condition is checked. The test fails when Phone.await returns false.
		assertTrue(Phone.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return done.getAsBoolean();
		}));
	}

	@Test
	public void roleChoiceOpensTheNewOrTheOldPhonesScreen() {
		// getNextStartedActivity consumes the queued intent, so the second assertion sees only the
		// start caused by the second click.
		ActivityOption choice = Screens.open(FragmentExchangeAssist.className);
		choice.findViewById(R.id.btn_exchange_receiver).performClick();
		assertEquals(CloneClientActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
		choice.findViewById(R.id.btn_exchange_sender).performClick();
		assertEquals(CloneHostActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappedHostIsJoinedWithItsPasswordAndAcceptsThisPhone() throws Exception {
		// Two of the three names carry a host marker. The assertions below show "mytestap-Nexus"
		// listed as "Nexus", while "AndroidShare_4821" is listed whole.
		shadowOf(wifi).setScanResults(Arrays.asList(network("AndroidShare_4821"), network("HomeWifi"), network("mytestap-Nexus")));
		client.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// the app scans again on every result, as a phone's radio would pace it
		for (int i = 0; i < 20 && !shown(R.id.item1); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Later scans return nothing, so the pending rescans drain when the looper idles, and the
		// two hosts already found stay listed.
		shadowOf(wifi).setScanResults(Arrays.<ScanResult>asList());
		shadowOf(Looper.getMainLooper()).idle();
		View first = client.findViewById(R.id.item0);
		assertEquals("AndroidShare_4821", ((TextView) first.findViewById(R.id.txt_nickname)).getText().toString());
		assertEquals("Nexus", ((TextView) client.findViewById(R.id.item1).findViewById(R.id.txt_nickname)).getText().toString());
		assertTrue(!shown(R.id.item2));
		// The host count, 2, reaches the string resource as the text "2".
		assertEquals(client.getString(R.string.clone_client_choice_host, "2"), text(R.id.info_text));
		// the timeout's tip and rescan stay hidden while hosts are listed
		assertTrue(!shown(R.id.rescan) && !shown(R.id.layout_empty_result));

		// Tapping a host's avatar opens the password dialog for that network.
		first.findViewById(R.id.img_avatar).performClick();
		AlertDialog password = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) password.findViewById(R.id.et_confirm_psd)).setText("k3y-4821");
		password.findViewById(R.id.bt_submit).performClick();
		// The first element of the last enabled network is its id; the key was stored quoted, as
		// connectAp does.
		assertEquals("\"k3y-4821\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).preSharedKey);
		assertEquals(client.getString(R.string.clone_client_connecting, "AndroidShare_4821"), text(R.id.connect_info));

		// The real service's binder is registered, so the activity's bind to TransferService
		// succeeds under Robolectric.
		TransferService receiver = Robolectric.buildService(TransferService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(client, TransferService.class), receiver.onBind(null));
		CompletableFuture<DeviceInfo> handshake = answer(true);
		associate("AndroidShare_4821");
		settle(() -> handshake.isDone());
		// The new phone introduces itself by its Build.MODEL.
		assertEquals(Build.MODEL, handshake.get().getName());
		settle(() -> text(R.id.info_text).equals(client.getString(R.string.clone_progress_title_cloning)));
		// Once accepted, the first item shows the name from the host's reply.
		assertEquals("Old Pixel", ((TextView) client.findViewById(R.id.item0).findViewById(R.id.txt_nickname)).getText().toString());
		assertEquals(TransferService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// Leaving the screen stops the transfer service, and every screen removes its Wi-Fi
		// listener, leaving the shared list empty.
		client.onBackPressed();
		controller.pause().stop().destroy();
		assertEquals(TransferService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(WifiManagerHelper.listeners.isEmpty());
	}

	@Test
	public void scannedQrJoinsTheHostWhoseRefusalLeadsToRescanAndTimeout() throws Exception {
		// leaving the scanner gives the scan button back
		client.findViewById(R.id.right_imageview).performClick();
		// Taking the scanner's start intent and answering it with a cancel is enough to bring the
		// scan button back.
		ShadowActivity.IntentForResult scan = shadowOf(client).getNextStartedActivityForResult();
		shadowOf(client).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertTrue(shown(R.id.right_imageview));
		// the screen built again after a rotation holds one client screen
		controller.recreate();
		client = controller.get();
		// A single fragment shows that the rebuilt activity did not add a second client screen on
		// top of the restored one.
		assertEquals(1, client.getFragmentManager().getFragments().size());

		client.findViewById(R.id.right_imageview).performClick();
		scan = shadowOf(client).getNextStartedActivityForResult();
		assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		// a code whose last field has no closing semicolon
		Intent result = new Intent().putExtra("SCAN_RESULT", "WIFI:T:WPA;P:k3y-4821;S:AndroidShare_4821");
		shadowOf(client).receiveResult(scan.intent, Activity.RESULT_OK, result);
		assertEquals("\"AndroidShare_4821\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
		assertTrue(shown(R.id.connect));

		// The host will refuse this phone.
		CompletableFuture<DeviceInfo> handshake = answer(false);
		associate("AndroidShare_4821");
		// After the refusal the rescan view shows, and no transfer service was started.
		settle(() -> handshake.isDone() && shown(R.id.rescan));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Rescanning hides the rescan view. Idling five seconds of clock then reaches
		// WifiScanManager's 5000 ms timeout, and with no host found the rescan view shows again.
		client.findViewById(R.id.rescan_btn).performClick();
		assertTrue(shown(R.id.discover) && !shown(R.id.rescan));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shown(R.id.rescan));
	}
}
