// Stand-in for the Dropbox Core SDK v1, which no registry serves: only the members this app calls.
package com.dropbox.client2;

/** Told of a transfer's progress in bytes. */
public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
