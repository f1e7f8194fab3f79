/*
 * Runs first in the process: it sets StorageUtil's context and fallback folder, then chains a
 * crash logger in front of the previous default uncaught-exception handler.
 */
package com.galvador.syncdroid;

import android.app.Application;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Hands the application context to StorageUtil and records an uncaught exception's stack trace
 * in StorageUtil.getCrashLogPath(), which PagerMain offers to mail at the next start.
 */
public class CrashApplication extends Application {

	/** Set by PagerMain when the user chose to exit. */
	public static boolean normalExit = false;

	@Override
	public void onCreate() {
		super.onCreate();
		StorageUtil.context = getApplicationContext();
		StorageUtil.fallbackDir = getFilesDir().getAbsolutePath();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String crashPath = StorageUtil.getCrashLogPath();
				if (crashPath != null) {
					// The log is opened in append mode, so several crashes add up in one file.
					try (PrintWriter writer = new PrintWriter(new FileWriter(crashPath, true))) {
						ex.printStackTrace(writer);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Handing on to the earlier handler keeps the platform's normal crash handling; a
				// failed log write is only printed and does not stop it.
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}
}
