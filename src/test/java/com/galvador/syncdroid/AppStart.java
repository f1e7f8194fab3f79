/*
 * Launches the app the way the launcher does, under Robolectric with native graphics, and saves a
 * picture of the main screen. A loopback HTTP server answers the update check with version 1, and
 * its URL goes into StorageUtil.versionUrl before the splash activity is built. The main looper is
 * then pumped until the splash starts its next activity, and that intent is used to build
 * PagerMain. The decor view's visible texts are printed depth-first, then the view is laid out at
 * 480x800 and drawn into a PNG.
 */
package com.galvador.syncdroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * Starts the app in its host, as Android starts the launcher: {@code mvn test -Dtest=AppStart}. Prints what
 * the main screen shows and draws it into target/main-screen.png. Not a test: Surefire's default names
 * leave it out of {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// the update server is this machine's: it offers the version that runs, so no update
		HttpServer updates = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		updates.createContext("/apk_version.xml", exchange -> {
			byte[] xml = "<update><versionCode>1</versionCode><url></url><name>1.0</name></update>".getBytes();
			// The length sent is the exact byte count of the body, and closing the stream in the
			// try block ends the exchange.
			exchange.sendResponseHeaders(200, xml.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(xml);
			}
		});
		updates.start();
		StorageUtil.versionUrl = "http://127.0.0.1:" + updates.getAddress().getPort() + "/apk_version.xml";

		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
		Intent next = null;
		// Polls at most 100 times, each sleeping 50 ms of real time so background threads can
		// finish and advancing the looper clock 100 ms; if nothing starts, next stays null when
		// the loop ends.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		// The splash's own intent is handed on, so PagerMain gets whatever extras the splash put
		// in it.
		PagerMain main = Robolectric.buildActivity(PagerMain.class, next).setup().get();
		// Half a second of real time for background loading, then everything queued on the main
		// looper runs so the screen shows the loaded state.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		View screen = main.getWindow().getDecorView();
		System.out.println("Main screen:");
		print(screen);
		// EXACTLY specs force 480x800 whatever the content wants; without measure and layout the
		// views would have no size and nothing would be drawn.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Drawn into target/main-screen.png");
		// A delay of 0 closes the server without waiting for exchanges still open.
		updates.stop(0);
	}

	/**
	 * Depth-first in child order, printing only non-empty texts; a view that is not VISIBLE
	 * returns before the ViewGroup walk, so its whole subtree is skipped.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
