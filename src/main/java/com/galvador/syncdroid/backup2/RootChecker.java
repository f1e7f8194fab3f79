package com.galvador.syncdroid.backup2;

import java.io.File;

/**
 * Tells whether the phone has a su binary, that is whether it is rooted.
 */
public class RootChecker {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su" };

	public static boolean isRooted() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
