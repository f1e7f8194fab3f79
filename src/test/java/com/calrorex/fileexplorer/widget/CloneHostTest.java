/*
 * Robolectric tests of CloneHostActivity, the old phone's screen. setUp clears the WifiHostManager
 * singleton, grants location permission and turns location on before starting the activity, and
 * checks that the activity started WifiApService. It then plays the broadcast that service sends
 * once the hotspot is up. Each test starts the real WifiClient, whose handshake travels over
 * loopback and raises the host's request dialog, tagged "quit". Accepting or declining in that
 * dialog decides what the client ends up holding. Native graphics mode draws real bitmaps, so the
 * QR code can be read back with ZXing.
 */
package com.calrorex.fileexplorer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvador.panfone.R;
import com.galvador.syncdroid.Phone;
import com.galvador.syncdroid.StorageUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zennora.connection.NetworkHelper;
import com.zennora.connection.WifiClient;
import com.zennora.connection.WifiHostManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.time.Duration;

/** The old phone's side of the clone handshake, with the new phone's real connector on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloneHostTest {

	private CloneHostActivity host;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		// The static instance is cleared through reflection, so each test builds a fresh host
		// manager and does not reuse the one the previous test stopped.
		ReflectionHelpers.setStaticField(WifiHostManager.class, "instance", null);
		WifiApService.appContext = StorageUtil.context;
		// Permission and location mode are set before the activity starts, so any location checks
		// it makes on the way to the hotspot pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = NetworkHelper.ipToInt("127.0.0.1");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);

		host = Robolectric.buildActivity(CloneHostActivity.class).setup().get();
		// Advancing the clock by two seconds lets the activity's delayed main-looper work run
		// before the started service is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent hotspot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WifiApService.class.getName(), hotspot.getComponent().getClassName());
		// what WifiApService broadcasts once the system has started the local-only hotspot
		Intent started = new Intent("Android8.0WifiAp").setPackage(host.getPackageName());
		started.putExtra("SSID", "AndroidShare_4821");
		started.putExtra("preSharedKey", "k3y-4821");
		host.sendBroadcast(started);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// the two phones' threads live on in the one JVM: free the ports for the next test
		WifiClient.getInstance(RuntimeEnvironment.getApplication()).stop();
		WifiHostManager.getInstance(RuntimeEnvironment.getApplication()).stop();
	}

	private static String decode(ImageView view) throws Exception {
		// This assumes the view holds a BitmapDrawable, which the QR screen sets.
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The ARGB pixels are turned into luminance, binarized and decoded. A bitmap without a
		// readable code makes decode throw, which fails the test.
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	/** Waits for the request dialog that a client's handshake raises on the host. */
	private DialogFragment request() throws InterruptedException {
		// A one-element array carries the result out of the lambda, since captured locals must be
		// effectively final.
		final DialogFragment[] shown = { null };
		// await's result is not checked here, so the method returns whatever was found, which is
		// null if the dialog never appeared.
		Phone.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			shown[0] = (DialogFragment) host.getFragmentManager().findFragmentByTag("quit");
			return shown[0] != null;
		});
		return shown[0];
	}

	@Test
	public void hotspotShowsItsQrAndAcceptsTheNewPhone() throws Exception {
		// The decoded payload must hold the SSID and key that setUp broadcast, with the hidden
		// flag false.
		assertEquals("WIFI:T:WPA;S:AndroidShare_4821;P:k3y-4821;H:false;", decode((ImageView) host.findViewById(R.id.user_icon)));
		String info = ((TextView) host.findViewById(R.id.info_text)).getText().toString();
		assertTrue(info.contains("AndroidShare_4821") && info.contains("k3y-4821"));

		// The new phone's real connector reaches the host through the loopback DHCP address.
		WifiClient.getInstance(RuntimeEnvironment.getApplication()).start();
		DialogFragment dialog = request();
		// The request names the connecting phone by its Build.MODEL.
		assertEquals(host.getString(R.string.anyshare_connect_request, Build.MODEL),
				((TextView) dialog.getView().findViewById(R.id.content)).getText().toString());
		// Accepting opens the file explorer for a result, and the client then sees an accepted
		// remote.
		dialog.getView().findViewById(R.id.quit_ok).performClick();
		assertEquals(FileExplorerTabActivity.class.getName(),
				shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(Phone.await(() -> NetworkHelper.getRemoteInfo() != null && NetworkHelper.getRemoteInfo().isAccepted()));
		assertTrue(WifiClient.getInstance(RuntimeEnvironment.getApplication()).isRunning());

		// Back raises a confirmation dialog under the same tag. Confirming finishes the screen,
		// stops the hotspot service, switches Wi-Fi back on and closes the listening port.
		host.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment quit = (DialogFragment) host.getFragmentManager().findFragmentByTag("quit");
		quit.getView().findViewById(R.id.quit_ok).performClick();
		assertTrue(host.isFinishing());
		assertEquals(WifiApService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(((WifiManager) host.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		// The connection is given one second; if it succeeds, the test fails.
		try (Socket refused = new Socket()) {
			refused.connect(new java.net.InetSocketAddress("127.0.0.1", 7335), 1000);
			org.junit.Assert.fail("the host still listens");
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void declinedPhoneHearsTheRefusal() throws Exception {
		WifiClient client = WifiClient.getInstance(RuntimeEnvironment.getApplication());
		client.start();
		// Declining makes the client stop, leaves the remote not accepted and opens no file
		// explorer.
		request().getView().findViewById(R.id.quit_cancel).performClick();
		assertTrue(Phone.await(() -> !client.isRunning()));
		assertFalse(NetworkHelper.getRemoteInfo().isAccepted());
		assertTrue(shadowOf(host).getNextStartedActivityForResult() == null);
	}
}
