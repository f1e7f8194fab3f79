/*
 * Progress hook: given bytes done and total, returns whether to continue.
 */
package com.galvador.syncdroid;

public interface ProgressListener {
	
	boolean shouldContinue(long cursor, long max);
}
