/*
 * Asks the user to confirm switching away from the current Dropbox link, and shows the linked path
 * once a background task has read it. The dialog opens with a placeholder path and a spinner. The
 * task fetches the path off the UI thread, then fills in the text and hides the spinner.
 * Confirming calls unlink on the helper, deletes the local Dropbox cache folder and then tells an
 * optional listener.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvador.panfone.R;
import com.galvador.syncdroid.path.DropboxPaths.CacheDropboxPath;

import java.io.File;

public class SwitchDropboxDlgFragment  extends DialogFragment
{
	static final String TAG = SwitchDropboxDlgFragment.class.getSimpleName();
	
	public interface ConfirmListener
	{
		void onConfirmed();
	}
	
	DropboxHelper            source   = null;
	SwitchDropboxDlgFragment.ConfirmListener     listener = null;
	/**
	 * Placeholder shown until the path loads, and kept if the helper returns an empty path.
	 */
	String path = "???";
	
	String hintPre = "";
	String hintPost = "";
	
	ProgressBar    progressBar = null;
	TextView    messageView = null;
	
	/**
	 * For the framework's re-creation of the dialog: it asks a helper of its own.
	 */
	public SwitchDropboxDlgFragment()
	{
		this(new DropboxHelper());
	}

	public SwitchDropboxDlgFragment(DropboxHelper source)
	{
		this.source = source;
	}
	
	public void setListener(SwitchDropboxDlgFragment.ConfirmListener listener)
	{
		this.listener = listener;
	}
	
	class SummaryLoadTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			return loadPath(params);
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			showPath(result);
		}
		
		/**
		 * Runs on a worker thread and only writes the path field, which showPath reads after the
		 * task finishes.
		 */
		protected Void loadPath(Void... params)
		{
			if(source.getPath().length() > 0)
				path = source.getPath();
			return null;
		}
		
		/**
		 * Runs on the UI thread after loadPath, which is where view updates have to happen.
		 */
		protected void showPath(Void result)
		{
			messageView.setText(hintPre + path + "\n" + hintPost);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		hintPre = getString(R.string.switch_dropbox_hint_pre);
		hintPost = getString(R.string.switch_dropbox_hint_post);
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View progressview = inflater.inflate(R.layout.switch_dropbox_progress_dialog_layout, null);
		messageView = (TextView) progressview.findViewById(R.id.progressbar_message);
		messageView.setText(hintPre + path + "\n" + hintPost);
		
		progressBar = (ProgressBar) progressview.findViewById(R.id.progressBar1);
		
		// Started after both views are found, since showPath uses them when the task completes.
		new SummaryLoadTask().execute();
		
		builder.setView(progressview)
		// Add action buttons
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				// Unlink comes first, then the cache is deleted, and only after both steps does
				// the listener run.
				source.unlink();
				CacheDropboxPath cacheDropboxPath = new CacheDropboxPath();
				FileUtils.deleteRecursively(new File(cacheDropboxPath.getRootPath()));
				if (listener != null)
					listener.onConfirmed();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return builder.create();
	}
}
