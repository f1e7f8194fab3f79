/*
 * Shows a progress dialog for a backup, restore or package delete, with a 0 to 100 bar and a
 * message that callers update while the work runs. The operation name picks the opening message.
 * When the user cancels, it also picks which cancel action goes to LocalBackupService. The back
 * key first opens a confirmation, and only that prompt's yes button cancels. A dim-screen wake
 * lock is taken when the dialog is built and released when it is dismissed, so creation and
 * dismissal must pair up; dismissal also notifies an optional listener.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvador.panfone.R;

public class SpProgressDialog extends DialogFragment
{
    private static final String TAG = SpProgressDialog.class.getSimpleName();
	
    /**
     * Held from onCreateDialog to onDismiss; each build of the dialog acquires a fresh lock.
     */
    PowerManager.WakeLock wakeLock;

	public interface DismissListener{
		public void onDismissed();
	}
	
	DismissListener dismissListener = null;
	
	String operation = null;

	boolean cancelable = true;
	
	ProgressBar progressBar = null;
	
	TextView   messageView = null;
	
	String message = "";
	
	/**
	 * The no-argument constructor always assumes the "backup" operation. A dialog the framework
	 * re-creates gets its own back in onCreateDialog.
	 */
	public SpProgressDialog(){
		operation = "backup";
		if(operation.equals("backup"))
			message = "Backup ...";
		else if(operation.equals("restore"))
			message = "Restore ...";
		else if(operation.equals("delete_package"))
			message = "Delete ...";
	};

	/**
	 * An operation other than the three known names leaves the message empty, and a later cancel
	 * then sends no action.
	 */
	SpProgressDialog(String operation){
		this.operation = operation;
		if(this.operation.equals("backup"))
			message = "Backup ...";
		else if(this.operation.equals("restore"))
			message = "Restore ...";
		else if(this.operation.equals("delete_package"))
			message = "Delete ...";
	}

	/**
	 * Builds the prompt shown for the back key. Yes closes the prompt, then gives the progress
	 * dialog a back press, which cancels it when it is cancelable and so reaches onCancel. The
	 * other button only closes the prompt.
	 */
	private AlertDialog.Builder buildCancelConfirm(final AlertDialog alertDialog) {
		  final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		  builder.setMessage(R.string.cancelProgram);
		  builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		    	  dialog.cancel();
		    	  alertDialog.onBackPressed();
		    }
		  });
		  builder.setNegativeButton(R.string.operation_cancel, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		      dialog.dismiss();
		    }
		  });
		  return builder;
	}
	
	/**
	 * Takes a percentage, since the bar's maximum is 100, so 40 fills 40 percent; calls made
	 * before the view exists are ignored.
	 */
	public void setProgress(int value){
		if(this.progressBar != null)
			this.progressBar.setProgress(value);
	}
	
	public void setDismissListener(DismissListener listener){
		this.dismissListener = listener;
	}
	
	/**
	 * Stores the text so a dialog built later starts with it, and shows it now if the view already
	 * exists.
	 */
	public void setMessage(String message){
		Log.i(TAG, "to setMessage[" + message + "]");
		this.message = message;
		if(this.messageView != null){
			this.messageView.setText(message);
			Log.i(TAG, "setMessage[" + message + "]------------ok");
		}
	}
	
	/**
	 * Turns a user cancel into a service start carrying the matching cancel action, so restore
	 * sends cancelRestore; an unknown operation sends nothing.
	 */
	public void onCancel(DialogInterface dialog){
		super.onCancel(dialog);
		Log.d(this.getClass().getSimpleName(), "onCancel");
		if(operation.equals("backup")){
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplication(), LocalBackupService.class);
			intent.putExtra("action", "com.galvador.syncdroid.cancelBackup");
			getActivity().startService(intent);
		} else if(operation.equals("restore")){
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplication(), LocalBackupService.class);
			intent.putExtra("action", "com.galvador.syncdroid.cancelRestore");
			getActivity().startService(intent);
		} else if(operation.equals("delete_package")){
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplication(), LocalBackupService.class);
			intent.putExtra("action", "com.galvador.syncdroid.cancelDeletePackage");
			getActivity().startService(intent);				
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("operation", operation);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// a dialog the framework built again keeps the operation it was shown for
			operation = savedInstanceState.getString("operation");
		}
	   	PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
    	wakeLock = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "syncdroidwakelock");
    	wakeLock.acquire();
    	
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View longdlg = inflater.inflate(R.layout.progress_dialog_layout, null);
		builder.setView(longdlg);

		this.progressBar = (ProgressBar)longdlg.findViewById(R.id.adprogress_progressBar);
		this.progressBar.setMax(100);
		this.messageView = (TextView) longdlg.findViewById(R.id.progressbar_message);
		this.messageView.setText(message);
		
	    final AlertDialog dialog = builder.create();
	    // Touches outside the dialog do not cancel it, which leaves the confirmed back key as the
	    // way to cancel.
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
		            @Override
		            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event){
		                // Consuming the key-down keeps the back key from cancelling directly, so
		                // the confirmation always comes first.
		                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		                {
		                	AlertDialog.Builder b = buildCancelConfirm(dialog);
		                    b.create().show();
		                    return true ;
		                }
		                return false ;
		            }
	      });
		
		return dialog;
    }

	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Log.d(TAG, "onDismiss");
		if(this.dismissListener != null)
			this.dismissListener.onDismissed();
		wakeLock.release();
	}

}
