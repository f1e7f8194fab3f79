package com.galvador.syncdroid;

/**
 * Same shape as FileUtils.ProgressCallback, but a distinct type.
 */
public interface ProgressListener {
	
	boolean shouldContinue2(long cursor, long max);
}
