/*
 * A single-method callback, so an anonymous class or lambda can implement it.
 */
package com.galvador.syncdroid;

/**
 * Told of an upload's progress; returning false stops the upload.
 */
public interface TransferListener {
	boolean onTransferProgress(long bytes, long total);
}
