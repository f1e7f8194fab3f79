package com.galvador.syncdroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;

/**
 * Indeterminate spinner dialog that is not cancelable by default and holds a dim-screen wake lock
 * until dismissed.
 */
public class SpinProgressDialogFragment extends DialogFragment {
	
    private static final String TAG=SpinProgressDialogFragment.class.getSimpleName();
    
    public interface DismissCallback{
    	public void onDismissed();
    }
    
    DismissCallback dismissListener = null;
    PowerManager.WakeLock wakeLock;
    
	String message = "";
	
	ProgressDialog progressDialog = null;
	
	boolean cancelable = false;

	public void setDismissListener(DismissCallback listener){
		this.dismissListener = listener;
	}
	
	/**
	 * A null message is stored but never pushed to a live dialog.
	 */
	public void setMessage(String msg){
		Log.i(TAG, "to setMessage[" + msg + "]");
		message = msg;
		if(msg != null && progressDialog != null)
			progressDialog.setMessage(msg);
	}
	
	public void onCancel(DialogInterface dialog){
		super.onCancel(dialog);
		Log.d(this.getClass().getSimpleName(), "onCancel");
	}
	
	/**
	 * Only records the flag, which onCreateDialog applies to the ProgressDialog and to this
	 * fragment. It has no effect on a dialog already shown.
	 */
	@Override
    public void setCancelable(boolean cancelable){
		this.cancelable = cancelable;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
    	wakeLock = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "syncdroidwakelock");
    	wakeLock.acquire();
    	
    	progressDialog = new ProgressDialog(getActivity());
    	
    	progressDialog.setMessage(message);
    	// With the default of false, the back key cannot close the spinner. The fragment applies
    	// its own flag to the dialog when it starts, so that flag must agree.
    	progressDialog.setCancelable(cancelable);
    	super.setCancelable(cancelable);
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.setIndeterminate(true);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	
        return progressDialog;
    }

	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Log.d(TAG, "onDismiss");
		if(this.dismissListener != null)
			this.dismissListener.onDismissed();
		// Release assumes onCreateDialog already acquired the lock.
		wakeLock.release();
	}

}
