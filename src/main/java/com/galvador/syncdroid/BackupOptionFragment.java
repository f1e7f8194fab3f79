package com.galvador.syncdroid;

import android.support.v4.app.ListFragment;

/**
 * The new backup screen.
 */
public class BackupOptionFragment extends ListFragment {
	public static final String TAG = BackupOptionFragment.class.getSimpleName();
}
