/*
 * Drives ActivityOption and LocalBackupService for the screen tests under Robolectric. The
 * controller from the last `open` is kept in a static field, so `comeBack` and `rotate` act on
 * that screen and need `open` to have run first. Every helper idles the main looper, so posted
 * fragment transactions and handler messages finish before the test looks at the result.
 */
package com.galvador.syncdroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Opens the app's tool screens and runs the work they ask LocalBackupService for. */
public class Screens {

	public static ActivityOption open(String fragmentType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOption.class);
		intent.putExtra("fragmentType", fragmentType);
		// `setup` takes the activity through create, start and resume.
		opened = Robolectric.buildActivity(ActivityOption.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return opened.get();
	}

	/**
	 * Null until `open` runs; `comeBack` and `rotate` dereference it.
	 */
	private static ActivityController<ActivityOption> opened;

	/** The user comes back to the screen last opened, as from the Dropbox sign-in. */
	public static void comeBack() {
		opened.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen last opened, built again as the phone does on a rotation. */
	public static ActivityOption rotate() {
		opened.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		return opened.get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T shown(ActivityOption activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return (T) activity.getSupportFragmentManager().findFragmentById(com.galvador.panfone.R.id.fragment_container);
	}

	/** Runs the request that a screen sent to LocalBackupService; returns the toast it ends with. */
	public static String runService() throws InterruptedException {
		// Takes the intent the screen started most recently.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Clearing toasts first keeps an older toast from passing for the end of this request.
		ShadowToast.reset();
		Robolectric.buildService(LocalBackupService.class, request).create().startCommand(0, 1);
		Phone.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowToast.getLatestToast() != null;
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs a request of the service's own, such as the splash's prepare, until it replies. */
	public static void runService(String action) throws InterruptedException {
		run(new Intent(RuntimeEnvironment.getApplication(), LocalBackupService.class)
				.putExtra("action", "com.galvador.syncdroid." + action));
	}

	/** Runs a request that a screen or an alarm sent without a Messenger, until it is done. */
	public static void run(Intent request) throws InterruptedException {
		final boolean[] done = { false };
		// The Messenger's handler runs on the main looper, so its reply only arrives when `settle`
		// idles that looper; the one-element array lets the lambda record it.
		request.putExtra("EXTRA_MESSENGER", new Messenger(new Handler(Looper.getMainLooper(), message -> done[0] = true)));
		Robolectric.buildService(LocalBackupService.class, request).create().startCommand(0, 1);
		settle(() -> done[0]);
	}

	/** Waits for what a screen loads off the main thread. */
	public static void settle(java.util.function.BooleanSupplier loaded) throws InterruptedException {
		// Gives up after `await`'s 5 s without failing, so callers must check the outcome
		// themselves.
		Phone.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return loaded.getAsBoolean();
		});
	}
}
