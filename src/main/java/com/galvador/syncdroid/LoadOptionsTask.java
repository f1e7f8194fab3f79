/*
 * Runs a LoadListener's loadInBackground on AsyncTask's worker thread, then calls its
 * onLoadFinished on the main thread. attach and setLoadListener must both be called before
 * execute, because the callbacks use fragment and listener directly.
 */
package com.galvador.syncdroid;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * Runs a screen's loading off the main thread, then hands the result back on the main thread if
 * the screen is still attached.
 */
public class LoadOptionsTask extends AsyncTask<Void, Void, Void> {

	public interface LoadListener {
		void loadInBackground();

		void onLoadFinished();
	}

	private Fragment fragment;
	private LoadListener listener;

	public LoadOptionsTask attach(Fragment fragment) {
		this.fragment = fragment;
		return this;
	}

	public LoadOptionsTask setLoadListener(LoadListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	protected Void doInBackground(Void... params) {
		listener.loadInBackground();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// If the fragment was removed while loading, onLoadFinished is skipped and the loaded data
		// is not delivered.
		if (fragment.isAdded()) {
			listener.onLoadFinished();
		}
	}
}
