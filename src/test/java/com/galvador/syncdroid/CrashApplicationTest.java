/*
 * Checks that the default uncaught exception handler, installed while StorageUtil.context holds
 * the test Application, writes the exception's class and message into the file at
 * StorageUtil.getCrashLogPath(). External storage is made mounted first, with space registered, so
 * the handler has a volume to write to.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashApplicationTest {

	@Test
	public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
		assertSame(RuntimeEnvironment.getApplication(), StorageUtil.context);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100000 total blocks with 50000 free and 50000 available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		Thread.getDefaultUncaughtExceptionHandler()
				.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

		File crashLog = new File(StorageUtil.getCrashLogPath());
		String text = new String(Files.readAllBytes(crashLog.toPath()));
		assertTrue(text.contains("IllegalStateException: boom"));
	}
}
