/*
 * Shows the contents of one named backup as a list of eight restore options and starts a restore
 * of the checked ones, either from sdcard or from Dropbox. On start a LoadOptionsTask runs
 * loadOptionState, which probes each type's backup file, sets a bit per found type and loads that
 * file into the matching source in dataSource, and then initOptionList, which turns those bits and
 * loaded values into the options rows. Checkboxes and the per-type item screens change selection
 * in dataSource, and onResume copies it back into the rows. A restore builds a bit mask from the
 * checked rows and hands it, with dataSource and a Messenger, to LocalBackupService, whose replies
 * drive the progress dialog in messageHandler.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.panfone.R;
import com.galvador.syncdroid.apps.SourceRegistry;
import com.galvador.syncdroid.apps.MmsManager;
import com.galvador.syncdroid.apps.BookmarkSource;
import com.galvador.syncdroid.apps.CallLogSource;
import com.galvador.syncdroid.apps.FileSelectionSource;
import com.galvador.syncdroid.apps.ContactSelector;
import com.galvador.syncdroid.apps.FolderSelector;
import com.galvador.syncdroid.apps.FileSelector;
import com.galvador.syncdroid.apps.AppSelector;
import com.galvador.syncdroid.path.SdcardPathManager;
import com.galvador.syncdroid.path.PathManager;

import java.io.File;
import java.lang.ref.WeakReference;

import junit.framework.Assert;

/**
 * Is also the Dropbox authentication listener, so a restore that had to wait for login continues
 * in onFinishAuthentication.
 */
public class RestoreOptionFragment extends ListFragment implements DropboxHelper.DropboxAuthListener{
	private static final String logTag = RestoreOptionFragment.class.getSimpleName();
    /**
     * Bits per type: 1 sms, 2 bookmark, 4 call log, 8 contact, 0x10 photo, 0x20 audio, 0x40 video,
     * 0x80 photo DCIM; the same values are passed as type numbers to the path resolver.
     */
    private int validOptionMask = 0;			//valid option mask
	private String backupName = "";
	private TextView optionText;
	private DropboxHelper dropboxAuth = new DropboxHelper();
    private LayoutInflater layoutInflater = null;
    /**
     * Holds the loaded backup entries and their selection; it is put into ObjectCache and read by
     * the service, so selections made here decide what gets restored.
     */
    private SourceRegistry dataSource = new SourceRegistry();
    /**
     * Weakly held so a dismissed and collected dialog is not kept alive; progress messages that
     * arrive after that are dropped.
     */
    private WeakReference<SpProgressDialog> progressDialogRef = null;
    private PathManager pathResolver = SdcardPathManager.getInstance(); //defaut path resolver
	private int storageStrategy = 1;	//1: sdcard, 2: dropbox
	/**
	 * Non-null once onStart has created it, which stops the backup from being loaded a second
	 * time.
	 */
	LoadOptionsTask loadTask = null;
	
	/**
	 * Must run after loadOptionState, since it reads validOptionMask and the per-type sizes that
	 * method sets.
	 */
	private void initOptionList() {
		Log.v(logTag, "initDatas");
		
        BackupOption option;
        try {
	        option = new BackupOption();
	    	if(1==storageStrategy){
	    		option.summary = getString(R.string.restore_sms_from_sdcard_desc);
	        }
	        else if(storageStrategy==2){
	        	option.summary = getString(R.string.restore_sms_from_dropbox_desc);
	        }
	        else{
	        	option.summary = getString(R.string.restore_sms_desc);
	        }
	        // A type whose backup file was found starts enabled and checked; otherwise its row
	        // stays disabled and unchecked.
	        if((validOptionMask & 1) > 0){
	        	option.enabled = true;
	        	option.checked = true;
	        }
	        else{
	        	option.enabled = false;
	        	option.checked = false;
	        }		        
	        // A disabled row shows 0 in its title even if a size was left from an earlier load.
	        if(!option.enabled)
	        	smsSize = 0;
	        // For example, with 12 loaded entries the title reads as the sms label followed by
	        // "(12)".
	        option.title = getString(R.string.option_sms) + "(" + smsSize + ")";
	        option.iconRes = R.drawable.icon_sms;
	        // Array slots follow the list order: 0 sms, 1 bookmark, 2 call log, 3 contact, 4
	        // audio, 5 photo, 6 photo DCIM, 7 video.
	        options[0] = option;
	        
	        
	        option = new BackupOption();
	        if(1==storageStrategy){
	    		option.summary = getString(R.string.restore_bookmark_from_sdcard_desc);
	        }
	        else if(storageStrategy==2){
	        	option.summary = getString(R.string.restore_bookmark_from_dropbox_desc);
	        }
	        else{
	        	option.summary = getString(R.string.restore_sms_desc);
	        }
	        if((validOptionMask & 2)>0){
	        	option.enabled = true;
	        	option.checked = true;
	        }
	        else{
	        	option.checked = false;
	        	option.enabled = false;
	        }		        
	        if(!option.enabled)
	        	bookmarkSize = 0;   
	        option.title = getString(R.string.option_bookmark) + "(" + bookmarkSize + ")";
	        option.iconRes = R.drawable.icon_bookmark;
	        options[1] = option;
	        
	        option = new BackupOption();
	        if(1==storageStrategy){
	    		option.summary = getString(R.string.restore_calllog_from_sdcard_desc);
	        }
	        else if(storageStrategy==2){
	        	option.summary = getString(R.string.restore_calllog_from_dropbox_desc);
	        }
	        else{
	        	option.summary = getString(R.string.restore_calllog_desc);
	        }		        
	        if((validOptionMask & 4)>0){
	        	option.enabled = true;
	        	option.checked = true;
	        }
	        else{
	        	option.enabled = false;
	        	option.checked = false;
	        }					        
	        if(!option.enabled)
	        	callLogSize = 0;
	        option.title = getString(R.string.option_callLog) + "(" + callLogSize + ")";
	        option.iconRes = R.drawable.icon_calllog;
	        options[2] = option;
	        
	        option = new BackupOption();	        
	        if(1==storageStrategy){
	    		option.summary = getString(R.string.restore_contact_from_sdcard_desc);
	        }
	        else if(storageStrategy==2){
	        	option.summary = getString(R.string.restore_contact_from_dropbox_desc);
	        }
	        else{
	        	option.summary = getString(R.string.restore_contact_desc);
	        }	       
	        if((validOptionMask & 8)>0){
	        	option.enabled = true;
	        	option.checked = true;
	        }
	        else{
	        	option.enabled = false;
	        	option.checked = false;
	        }		        
	        if(!option.enabled)
	        	contactSize = 0;
	        option.title = getString(R.string.option_contact) + "(" + contactSize + ")";
	        option.iconRes = R.drawable.icon_contact;
	        options[3] = option;	
	        
	        option = new BackupOption();
	        if(1==storageStrategy){
	    		option.summary = getString(R.string.restore_audio_from_sdcard_desc);
	        }
	        else if(storageStrategy==2){
	        	option.summary = getString(R.string.restore_audio_from_dropbox_desc);
	        }
	        else{
	        	option.summary = getString(R.string.restore_audio_desc);
	        }		        
	        // Slot 4 is audio, so it tests 0x20, while slot 5 (photo) tests 0x10; slot order and
	        // bit order differ here and for video and DCIM.
	        if((validOptionMask & 0x20)>0){
	        	option.enabled = true;
	        	option.checked = true;
	        }
	        else{
	        	option.enabled = false;
	        	option.checked = false;
	        }		        
	        if(!option.enabled)
	        	audioSize = 0;		        
	        option.title = getString(R.string.option_audio) + "(" + audioSize + ")";
	        option.iconRes = R.drawable.icon_audio;
	        options[4] = option;        
	        
	        option = new BackupOption();
	        if(1==storageStrategy){
	    		option.summary = getString(R.string.restore_photo_from_sdcard_desc);
	        }
	        else if(storageStrategy==2){
	        	option.summary = getString(R.string.restore_photo_from_dropbox_desc);
	        }
	        else{
	        	option.summary = getString(R.string.restore_photo_desc);
	        }			        
	        if((validOptionMask & 0x10)>0){
	        	option.enabled = true;
	        	option.checked = true;
	        }
	        else{
	        	option.enabled = false;
	        	option.checked = false;	        		
	        }			        	
	        if(!option.enabled)
	        	photoSize = 0;		        
	        option.title = getString(R.string.option_photo) + "(" + photoSize + ")";
	        option.iconRes = R.drawable.icon_photo;
	        options[5] = option;
	        
	        option = new BackupOption();
	        if(1==storageStrategy){
	    		option.summary = getString(R.string.restore_photo_dcim_from_sdcard_desc);
	        }
	        else if(storageStrategy==2){
	        	option.summary = getString(R.string.restore_photo_dcim_from_sdcard_desc);
	        }
	        else{
	        	option.summary = getString(R.string.restore_photo_dcim_desc);
	        }		        
	        if((validOptionMask & 0x80)>0){
	        	option.enabled = true;
	        	option.checked = true;
	        }
	        else{
	        	option.enabled = false;
	        	option.checked = false;
	        }		        
	        if(!option.enabled)
	        	photoDcimSize = 0;		        
	        option.title = getString(R.string.option_photo_dcim) + "(" + photoDcimSize + ")";
	        option.iconRes = R.drawable.icon_photodcim;
	        options[6] = option;
	        
	        option = new BackupOption();
	        if(1==storageStrategy){
	    		option.summary = getString(R.string.restore_video_from_sdcard_desc);
	        }
	        else if(storageStrategy==2){
	        	option.summary = getString(R.string.restore_video_from_dropbox_desc);
	        }
	        else{
	        	option.summary = getString(R.string.restore_video_desc);
	        }		        
	        if((validOptionMask & 0x40)>0){
	        	option.enabled = true;
	        	option.checked = true;
	        }
	        else{
	        	option.enabled = false;
	        	option.checked = false;
	        }		        
	        if(!option.enabled)
	        	videoSize = 0;		        
	        option.title = getString(R.string.option_video) + "(" + videoSize + ")";
	        option.iconRes = R.drawable.icon_video;
	        options[7] = option;
        }
        catch(Exception e){
        	// Any exception while building the rows, such as getString after the fragment has lost
        	// its activity, cancels the load task.
        	loadTask.cancel(true);
        	
        }
	}
	
	/**
	 * Display and selection state of one option row; enabled decides whether the checkbox can be
	 * used, checked whether the type goes into the restore mask.
	 */
	private class BackupOption{
		String title;
		String summary;
		boolean enabled = true;	//item is enabled, user can click on the item
		boolean checked = false;	//item is checked
		int reservedA = 0;
		int reservedB = 0;
		int iconRes = 0;
	}
	
	/**
	 * Stays full of nulls until the load task finishes, which is why onResume checks each slot and
	 * buildOptionMask may hit a null.
	 */
	private BackupOption[] options = new BackupOption[8];
	private class OptionListAdapter extends BaseAdapter{		
		@Override
		public int getCount() {
			// One header row plus the eight option rows.
			return 9;
		}

		@Override
		public Object getItem(int position) {
			// Maps list positions to option slots: the header gives -1 and rows 1 to 8 give 0 to
			// 7, which onListItemClick uses as the slot index.
			return position-1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Type 0 is the summary header and type 1 an option row, so recycled views are only reused
		 * for rows of the same layout.
		 */
		public int getItemViewType(int position){
	        if(0==position)
	        	return 0;
	        return 1;
	    }

		public int getViewTypeCount(){
			return 2;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
            
            if(getItemViewType(position)==0){
            	// Header fields are filled only when the view is first inflated; a recycled header
            	// view keeps the text it already shows.
            	if(convertView == null){
            		convertView = layoutInflater.inflate(R.layout.item_restore_summary, null);
            		ImageView imageView = (ImageView) convertView.findViewById(R.id.image_package);
            		imageView.setImageResource(R.drawable.restore_image);
            		TextView nameView = (TextView) convertView.findViewById(R.id.backup_name);
                	nameView.setText(backupName);
                	TextView noteView = (TextView) convertView.findViewById(R.id.backup_note);
                	noteView.setText(backupNote);
                	// An empty note hides its view instead of leaving a blank line.
                	if(backupNote.length() <= 0)
                		noteView.setVisibility(View.GONE);
                	
                	TextView timeView = (TextView) convertView.findViewById(R.id.backup_time);
                	timeView.setText(FileUtils.formatTime(backupTimeMillis));
                	TextView sizeView = (TextView) convertView.findViewById(R.id.backup_MB);
                	sizeView.setText(FileUtils.formatSize(totalBytes));
            	}
            	
            }
            else{
            	if(convertView == null)
            		convertView = layoutInflater.inflate(R.layout.item_checkbox_backup_option, null);
            	// Row positions are one past the slot index, as in getItem.
            	final int optionIndex = position-1;
            	
            	ImageView imageView = (ImageView) convertView.findViewById(R.id.image_option);
            	imageView.setImageResource(options[optionIndex].iconRes);

            	TextView titleView = (TextView) convertView.findViewById(R.id.checkbox_item_name);
            	titleView.setText(options[optionIndex].title);

            	TextView summaryView = (TextView) convertView.findViewById(R.id.extraText);
            	summaryView.setText(options[optionIndex].summary);  
            	
            	CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.check_box_id);
            	// Clearing the listener before setChecked keeps a recycled checkbox from firing
            	// the previous row's listener and changing another option's selection.
            	checkBox.setOnCheckedChangeListener(null);	//remove old listener
            	// A disabled row keeps whatever checked state its recycled view already had, since
            	// setChecked is only called for enabled rows.
            	if(!options[optionIndex].enabled){
            		checkBox.setEnabled(false);
            	}
            	else{  
            		checkBox.setEnabled(true);
            		checkBox.setChecked(options[optionIndex].checked);
            		// Toggling a row selects or clears every item of that type, so the restore
            		// mask and the item-level selection agree.
            		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
    					@Override
    					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
    						Log.i(logTag, ""+isChecked);
    						// Updates the row first so buildOptionMask sees the change even when
    						// the type has no source in dataSource.
    						options[optionIndex].checked = isChecked;
    						switch(optionIndex){
    						case 0:	//sms/mms					
    							if(dataSource.hasSms()){
    								if(isChecked) dataSource.getSms().selectAll();
    								else dataSource.getSms().deselectAll();
    							}
    							break;
    						case 1:	//bookmark										
    							if(dataSource.hasBookmarks()){
    								if(isChecked) dataSource.getBookmarks().selectAll();
    								else dataSource.getBookmarks().deselectAll();
    							}
    							break;
    						case 2:	//call log					
    							if(dataSource.hasCallLogs()){
    								if(isChecked) dataSource.getCallLogs().selectAll();
    								else dataSource.getCallLogs().deselectAll();
    							}
    							break;
    						case 3:	//contact					
    							if(dataSource.hasContacts()){
    	    						if(isChecked) dataSource.getContacts().selectAll();
    								else dataSource.getContacts().deselectAll();
    							}
    							break;
    						case 4:	//audio	
    							if(dataSource.hasAudio()){
    								if(isChecked) dataSource.getAudio().selectAll();
    								else dataSource.getAudio().deselectAll();
    							}
    							break;
    						case 5:	//photo						
    							if(dataSource.hasPhotos()){
    								if(isChecked) dataSource.getPhotos().selectAll();
    								else dataSource.getPhotos().deselectAll();
    							}
    							break;
    						case 6:	//photodcim						
    							if(dataSource.hasPhotoDcim()){
    								if(isChecked) dataSource.getPhotoDcim().selectAll();
    								else dataSource.getPhotoDcim().deselectAll();
    							}
    							break;
    						case 7:	//video	
    							if(dataSource.hasVideos()){
    								if(isChecked) dataSource.getVideos().selectAll();
    								else dataSource.getVideos().deselectAll();
    							}
    							break;						
    						}
    					}
    	        	});
            	}
            }
            
            return convertView;
		}
		
	}
	
	/**
	 * Byte totals per type passed in the fragment arguments; only their sum, totalBytes, is used
	 * here.
	 */
	long smsBytes = 0;
	long bookmarkBytes = 0;
	long callLogBytes = 0;
	long contactBytes = 0;
	long audioBytes = 0;
	long photoBytes = 0;
	long photoDcimBytes = 0;
	long videoBytes = 0;
	/**
	 * Per-type values returned by the source loaders in loadOptionState, shown in parentheses in
	 * each row title.
	 */
	long smsSize = 0;
	long bookmarkSize = 0;
	long callLogSize = 0;
	long contactSize = 0;
	long audioSize = 0;
	long photoSize = 0;
	long photoDcimSize = 0;
	long videoSize = 0;
	/**
	 * Sum of the eight byte values from the arguments; it is shown in the header and 0 means there
	 * is nothing to restore.
	 */
	long totalBytes = 0;
	
	private String backupNote = "";
	private long backupTimeMillis = 0;
	/**
	 * Rebuilds validOptionMask from which backup files exist, and loads each found file into its
	 * source; a type without a file keeps its earlier size, which initOptionList then forces to 0.
	 */
	private void loadOptionState() {
		Log.v(logTag, "initOption");
		
		// Starting from 0 means only types found on this pass are enabled.
		validOptionMask = 0;
		//sms/mms
		String smsPath = pathResolver.getBackupInfoPathForType(backupName, 1);
		// The path comes from pathResolver, so a resolver set with setPathResolver before onStart
		// decides where backup files are looked for.
		File file = new File(smsPath);
		if(file.exists()){
			validOptionMask |= 1;
			smsSize = dataSource.getSms().parseXmlEntries(smsPath);		
		}		
		//bookmark
		String bookmarkPath = pathResolver.getBackupInfoPathForType(backupName, 2);
		file = new File(bookmarkPath);
		if(file.exists()){
			validOptionMask |= 2;
			bookmarkSize = dataSource.getBookmarks().loadFromFile(bookmarkPath);
		}
		//contact
		String contactPath = pathResolver.getBackupInfoPathForType(backupName, 8);
		file = new File(contactPath);
		if(file.exists()){
			validOptionMask |= 8;
			contactSize = dataSource.getContacts().loadFromFile(contactPath);
		}
		//call log
		String callLogFileName = pathResolver.getBackupInfoPathForType(backupName, 4);
		file = new File(callLogFileName);
		if(file.exists()){
			validOptionMask |= 4;
			callLogSize = dataSource.getCallLogs().loadFromFile(callLogFileName);
		}
		//audio
		String audioPath = pathResolver.getBackupInfoPathForType(backupName, 32);
		file = new File(audioPath);
		if(file.exists()){
			// The type number given to the resolver (32) equals the mask bit set here (0x20); the
			// same holds for the other types.
			validOptionMask |= 0x20;
			audioSize = dataSource.getAudio().loadPaths(audioPath);
		}
		
		//photo
		String photoPath = pathResolver.getBackupInfoPathForType(backupName, 16);
		file = new File(photoPath);
		if(file.exists()){
			validOptionMask |= 0x10;
			photoSize = dataSource.getPhotos().loadFromFile(photoPath);
		}
		
		//photo dcim
		String photoDCIMPath = pathResolver.getBackupInfoPathForType(backupName, 128);
		file = new File(photoDCIMPath);
		if(file.exists()){
			validOptionMask |= 0x80;
			photoDcimSize = dataSource.getPhotoDcim().loadFromFile(photoDCIMPath);
		}
		
		//video
		String videoPath = pathResolver.getBackupInfoPathForType(backupName, 64);
		file = new File(videoPath);
		if(file.exists()){
			validOptionMask |= 0x40;
			videoSize = dataSource.getVideos().loadFromFile(videoPath);
		}
	}
	
	/**
	 * With storage strategy 1 the restore starts at once; with 2 it waits for Dropbox login if
	 * needed; any other value does nothing.
	 */
	private void startRestore(){
		if(storageStrategy==1){
			restoreFromSdcard();
		}
		else if(storageStrategy==2){
			// When not yet logged in, this fragment is registered as listener before login starts
			// so onFinishAuthentication can resume the restore.
			boolean isAuth = dropboxAuth.isAuthenticated();
    		if(!isAuth){	//not yet authenticated
    			dropboxAuth.setAuthListener(this);
    			dropboxAuth.startAuthentication(getActivity());
    		}
    		else{
    			restoreFromDropbox();
    		}
		}		
	}
	
	/**
	 * Called by DropboxHelper after a login started from startRestore, and goes straight on to the
	 * Dropbox restore.
	 */
	@Override
	public void onFinishAuthentication(){
		Log.i(logTag, "onFinishAuthentication");
		restoreFromDropbox();
	}
	
	/**
	 * Only starts the service when at least one option is checked, and shows a hint otherwise.
	 */
	private void restoreFromSdcard(){
		Log.i(logTag, "restoreFromSdcard");
		// A mask of 0 also results when buildOptionMask meets an unloaded option array.
		int optionMask = buildOptionMask();
		if(optionMask==0)
			Toast.makeText(getActivity(), getString(R.string.hint_check_restore_option), Toast.LENGTH_SHORT).show();
		else{
			// The dialog is shown before the service starts so the first progress messages have a
			// target.
			SpProgressDialog dialog = new SpProgressDialog("restore");
			dialog.show(getFragmentManager(), "restore progress dialog");
			progressDialogRef = new WeakReference<SpProgressDialog>(dialog);
			//start background backup/restore.
			Intent intent = new Intent();
			intent.setClass(StorageUtil.context, LocalBackupService.class);
			intent.putExtra("backupName", backupName);
			intent.putExtra("backupOption", optionMask);
			intent.putExtra("action", "com.galvador.syncdroid.doRestore");
			// The Messenger wraps messageHandler so the service can post progress and result codes
			// back to this fragment.
			intent.putExtra("EXTRA_MESSENGER", new Messenger(messageHandler));
			intent.putExtra("StorageStrategy", storageStrategy);
			Time time = new Time();
			time.setToNow();
			// Uses the current time in milliseconds as the cache key; the intent carries only this
			// key and the service looks the source registry up by it.
			String key = ""+time.toMillis(false);
			ObjectCache.getInstance().put(key, dataSource);
			intent.putExtra("backupSpManager", key);
			// The restore runs in LocalBackupService, with the action extra telling it to restore
			// rather than back up.
			getActivity().startService(intent);
		}
	}
	/**
	 * Same start-up as restoreFromSdcard, except that it first requires a network and returns with
	 * a hint when none is available.
	 */
	private void restoreFromDropbox(){
		Log.i(logTag, "restoreFromDropbox");
		if(!FileUtils.isNetworkAvailable()){
			Toast.makeText(getActivity(), getString(R.string.hint_network_unavailable), Toast.LENGTH_SHORT).show();
			return ;
		}
		int optionMask = buildOptionMask();
		if(optionMask==0)
			Toast.makeText(getActivity(), getString(R.string.hint_check_restore_option), Toast.LENGTH_SHORT).show();
		else{
			SpProgressDialog dialog = new SpProgressDialog("restore");
			dialog.show(getFragmentManager(), "restore progress dialog");
			progressDialogRef = new WeakReference<SpProgressDialog>(dialog);
			//start background backup/restore.
			Intent intent = new Intent();
			intent.setClass(StorageUtil.context, LocalBackupService.class);
			intent.putExtra("backupName", backupName);
			intent.putExtra("backupOption", optionMask);
			intent.putExtra("action", "com.galvador.syncdroid.doRestore");
			intent.putExtra("EXTRA_MESSENGER", new Messenger(messageHandler));
			intent.putExtra("StorageStrategy", storageStrategy);
			Time time = new Time();
			time.setToNow();
			String key = ""+time.toMillis(false);
			ObjectCache.getInstance().put(key, dataSource);
			intent.putExtra("backupSpManager", key);
			getActivity().startService(intent);
		}
	}
	
	/**
	 * Interprets arg1 from the service: -1, -2, -3, -11, -12 and 100 end the restore with the
	 * matching hint and close the dialog; any other value is taken as progress.
	 */
	private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String doneMsg = null;
        	if(msg.arg1 == -1)
        		doneMsg = getString(R.string.hint_user_cancel);
        	else if(msg.arg1 == -2)
        		doneMsg = getString(R.string.hint_error);
        	else if(msg.arg1 == -3)
        		doneMsg = getString(R.string.hint_backup_nothing);
        	else if(msg.arg1 == -11)
        		doneMsg = getString(R.string.hint_device_connect_to_pc);
        	else if(msg.arg1 == -12)
        		doneMsg = getString(R.string.hint_sdcard_removed);
        	else if(msg.arg1 == 100){
        		doneMsg = getString(R.string.hint_restore_complete);
        		// After a completed restore that included sms, on KitKat or later,
        		// FileUtils.setDefaultSmsPackage is called with the activity.
        		if(options[0].checked && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)){
        			FileUtils.setDefaultSmsPackage(getActivity());
        		}
        	}
    		// Toasts go through StorageUtil.context rather than getActivity, so the message can
    		// still show when the fragment is detached.
    		if( doneMsg != null ) {
    			//make toast
    			if(StorageUtil.context != null)
    				Toast.makeText(StorageUtil.context, doneMsg, Toast.LENGTH_SHORT).show();
    			//dismiss dialog
    			SpProgressDialog dialog = progressDialogRef.get();
    			if(dialog != null)
    				dialog.dismissAllowingStateLoss();
    		}
    		else{
    			//set progress
    			SpProgressDialog dialog = progressDialogRef.get();
    			if(dialog != null){
    				dialog.setProgress(msg.arg1);
    				if(msg.obj instanceof String)
    					dialog.setMessage((String)msg.obj);
    			}
    		}        	  	
        }
    };
	
	/**
	 * Turns the checked rows into the type bit mask; for example sms, contact and video checked
	 * give 1 | 8 | 0x40 = 0x49 = 73.
	 */
	private int buildOptionMask(){
		int result = 0;
		try{
			// Plain assignment is enough here because sms is the first bit tested and result
			// starts at 0.
			if(options[0].checked)
				result = 1;
			if(options[1].checked)
				result |= 2;
			if(options[2].checked)
				result |= 4;
			if(options[3].checked)
				result |= 8;
			if(options[4].checked)
				result |= 0x20;
			if(options[5].checked)
				result |= 0x10;
			if(options[6].checked)
				result |= 0x80;
			if(options[7].checked)
				result |= 0x40;
		}
		catch(Exception e){
			// A null slot before loading has finished throws here, and the mask becomes 0 so
			// callers treat it as nothing selected.
			result = 0;
		}
		
		return result;
	}
	
	/**
	 * Expected to be set before the fragment starts, since row summaries and the choice of restore
	 * path both read it.
	 */
	public void setStorageStrategy(int strategy){
		storageStrategy = strategy;
	}
	
	/**
	 * Replaces the default sdcard resolver; it must be set before onStart so loadOptionState uses
	 * it.
	 */
	public void setPathResolver(PathManager pathResolver){
		this.pathResolver = pathResolver;
	}
	
	/**
	 * Needs the host activity to have a view with id optiontext and to give arguments with the
	 * backup details.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, "onCreate");
        
        // The restore action text lives in the activity layout, not in this fragment, and stays
        // invisible until the options are loaded.
        optionText = (TextView)getActivity().findViewById(R.id.optiontext);
        optionText.setText(getString(R.string.menu_restore));
        optionText.setVisibility(View.INVISIBLE);
        // Before restoring, the click checks in order that there is data, that sms restore has the
        // default sms app role, and that media restores have a stored sdcard document permission.
        optionText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//check if no option to do
				if(totalBytes == 0){
	    			Toast.makeText(getActivity(), R.string.hint_restore_complete, Toast.LENGTH_SHORT).show();
	    			return;
	    		}
				//check whether sms option is selected and we are not default sms
                if(options[0].checked && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                    // On KitKat and later only the default sms app can write sms, so the click
                    // requests that role and returns; the user must click again afterwards.
                    String default_app = Telephony.Sms.getDefaultSmsPackage(getActivity());
                    if(!getActivity().getPackageName().equals(default_app)) {
                        FileUtils.requestDefaultSms(getActivity());
                        return;
                    }
                }
                //check external card permission
                if(StorageUtil.checkExtCardExists(true)) {
                    // Slots 4 to 7 are the file based types (audio, photo, photo DCIM, video),
                    // which need the "rootDocUri" setting when an external card is present.
                    if(options[4].checked || options[7].checked || options[6].checked || options[5].checked) {
                        String extCard = StorageUtil.context.getSharedPreferences("Settings", 0).getString("rootDocUri", "");
                        if(TextUtils.isEmpty(extCard)) {
                            Toast.makeText(StorageUtil.context, R.string.settingSdcardpermission, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                startRestore();
			}
		});  
		
		// The arguments carry the backup name, note, time as a millisecond string, and the
		// per-type byte counts under fixed keys.
		Bundle args = getArguments();
		Assert.assertNotNull(args);
		if(args != null){
			String name = args.getString("backupName");
			if(name != null){
				// backupNote is read only when a name is present and is later used with length(),
				// so these arguments need both.
				backupNote = args.getString("backupNote");
				String sTime = args.getString("backupTime");
				backupName = name;
				// Converts the millisecond string into a Time in the current time zone and back to
				// milliseconds for the header.
				Time time = new Time(Time.getCurrentTimezone());
				time.set(Long.parseLong(sTime));
				backupTimeMillis = time.toMillis(true);
				smsBytes = args.getLong("smsBytes");
				bookmarkBytes = args.getLong("bookmarkBytes");
				callLogBytes = args.getLong("callLogBytes");
				contactBytes = args.getLong("contactBytes");
				audioBytes= args.getLong("audioBytes");
				photoBytes= args.getLong("photoBytes");
				photoDcimBytes= args.getLong("photoDcimBytes");
				videoBytes= args.getLong("videoBytes");		
				// For example 2000 bytes of sms and 3000 of photos, with all others 0, give
				// totalBytes = 5000.
				totalBytes = smsBytes + bookmarkBytes + callLogBytes + contactBytes + audioBytes + photoBytes + photoDcimBytes + videoBytes;		
			}	
		}
		
		// The inflater is used by the adapter's getView for both row layouts.
		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setHasOptionsMenu(true);
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu item id 1 is the one onOptionsItemSelected treats as start restore.
		menu.add(0, 1, 0, getString(R.string.menu_restore)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
	
	@Override
    public void onDestroy() {
		Log.i(logTag, "onDestroy");
		
		super.onDestroy();
	}
			
	/**
	 * Opens the item list for the tapped type so single entries can be chosen; nothing happens for
	 * the header or for a disabled or missing type.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
        ListAdapter adapter = getListAdapter();
        // The adapter returns position - 1, so the header maps to -1 and matches no branch below.
        Object item = adapter.getItem(position);
        if(item != null) {
            // The host activity is cast to ActivityOption to show the item fragment, so this
            // screen has to be hosted by it.
            Integer pos = (Integer)item;
            if (pos == 0) { //sms
            	FragmentSmsItems fragment = new FragmentSmsItems();
            	
            	FragmentActivity parentActivity = getActivity();
            	   	
        		if(dataSource.hasSms()){
        			MmsManager sms = dataSource.getSms();
	        		if(options[pos].enabled){
	        			// An unchecked type is cleared before its items are shown, so the list
	        			// opens with nothing selected instead of the full selection from loading.
	        			if(!options[pos].checked){
	        				sms.deselectAll();
	        			}
	        			fragment.setSmsData(sms);
	                    ((ActivityOption)parentActivity).showFragment(fragment);
	        		}
        		}
        		
            }
            else if (pos == 1) {   //bookmark   
            	FragmentBookmarkItems fragment = new FragmentBookmarkItems();
            	
            	FragmentActivity parentActivity = getActivity();            	
            	
        		if(dataSource.hasBookmarks()){
        			BookmarkSource bookmarkSource = dataSource.getBookmarks();
	        		if(options[pos].enabled){
	        			if(!options[pos].checked){
	        				bookmarkSource.deselectAll();
	        			}
	        			fragment.setBookmarks(bookmarkSource);
	                    ((ActivityOption)parentActivity).showFragment(fragment);
	        		}
        		}
        		
            }
            else if (pos == 2) {   //call log
            	FragmentCallLogItems fragment = new FragmentCallLogItems();
            	
            	FragmentActivity parentActivity = getActivity();           	
            	
            	// The later types check enabled together with the source's presence, giving the
            	// same result as the nested checks above.
            	if(options[pos].enabled && dataSource.hasCallLogs()){
            		CallLogSource callLogs = dataSource.getCallLogs();
        			if(!options[pos].checked){
        				callLogs.deselectAll();
        			}
        			fragment.setCallLogs(callLogs);
        			((ActivityOption)parentActivity).showFragment(fragment); 
        		}
            	
            }
            else if (pos == 3) {   //contact
            	FragmentContactItems fragment = new FragmentContactItems();
            	
            	FragmentActivity parentActivity = getActivity();           	            
            	
        		if(options[pos].enabled && dataSource.hasContacts()){
        			ContactSelector contactSource = dataSource.getContacts();
        			if(!options[pos].checked){
        				contactSource.deselectAll();
        			}
        			fragment.setContacts(contactSource);
        			((ActivityOption)parentActivity).showFragment(fragment); 
        		}
            	
            }
            else if (pos == 4) {   //audio
            	FragmentAudioItems fragment = new FragmentAudioItems();
            	
            	FragmentActivity parentActivity = getActivity();           	            
            	
        		if(options[pos].enabled && dataSource.hasAudio()){
        			FileSelectionSource audioSource = dataSource.getAudio();
        			if(!options[pos].checked){
        				audioSource.deselectAll();
        			}
        			fragment.setAudio(audioSource);
        			((ActivityOption)parentActivity).showFragment(fragment); 
        		}
            	
            }
            else if (pos == 5) {   //photo  
            	FragmentPhotoItems fragment = new FragmentPhotoItems();
            	
            	FragmentActivity parentActivity = getActivity();
            	            
            	
            	if(options[pos].enabled && dataSource.hasPhotos()){
            		FileSelector photoSource = dataSource.getPhotos();
        			if(!options[pos].checked)
        				photoSource.deselectAll();
        			fragment.setPhotos(photoSource);
        			((ActivityOption)parentActivity).showFragment(fragment); 
        		}
            	
            }
            else if (pos == 6) {   //photoDCIM 
            	FragmentPhotoDcimItems fragment = new FragmentPhotoDcimItems();
            	            	
            	FragmentActivity parentActivity = getActivity();            	            	
        		
            	if(options[pos].enabled && dataSource.hasPhotoDcim()){     
            		FolderSelector photoDcimSource = dataSource.getPhotoDcim();
        			if(!options[pos].checked)
        				photoDcimSource.deselectAll();
        			fragment.setPhotos(photoDcimSource);
        			((ActivityOption)parentActivity).showFragment(fragment); 
        		}
            	
            }
            else if (pos == 7) {   //video
            	FragmentVideoItems fragment = new FragmentVideoItems();
            	
            	FragmentActivity parentActivity = getActivity();
            	            
            	
            	if(options[pos].enabled && dataSource.hasVideos()){
            		AppSelector videoSource = dataSource.getVideos();
        			if(!options[pos].checked)
        				videoSource.deselectAll();
        			fragment.setItems(videoSource);
        			((ActivityOption)parentActivity).showFragment(fragment); 
            	}
            	
            }
        }
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Item id 1 is the menu entry added in onCreateOptionsMenu.
		if(item.getItemId() == 1){
			//start restore
				startRestore();	                
				return true;							            
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onResume() {
    	Log.i(logTag, "onResume");

    	// Whenever Dropbox is not yet authenticated, finishAuthentication is called each time the
    	// fragment resumes.
    	if(!dropboxAuth.isAuthenticated())
    		dropboxAuth.finishAuthentication();
    	
    	// Copies item-level selection back into the rows: a type counts as checked when at least
    	// one of its items is still selected, so changes in an item list show on return.
    	if(options[0]!=null && dataSource.hasSms()){
    		MmsManager smsSource = dataSource.getSms();
    		options[0].checked = (smsSource.countSelected() > 0);
    	}
    	
    	if(options[1] != null && dataSource.hasBookmarks()){
    		BookmarkSource bookmarkSource = dataSource.getBookmarks();
    		options[1].checked = (bookmarkSource.getSelectedCount() > 0);
    	}
    	
    	if(options[2] != null && dataSource.hasCallLogs()){
    		CallLogSource callLogSource = dataSource.getCallLogs();
    		options[2].checked = (callLogSource.getSelectedCount() > 0);
    	}
    	
    	if(options[3]!=null && dataSource.hasContacts()){
    		ContactSelector contactSource = dataSource.getContacts();
    		options[3].checked = (contactSource.getSelectedCount() > 0);
    	}
    	
    	if(options[4]!=null && dataSource.hasAudio()){
    		FileSelectionSource audioSource = dataSource.getAudio();
    		options[4].checked = (audioSource.getSelectedCount() > 0);
    	}
    	
    	if(options[5]!=null && dataSource.hasPhotos()){
    		FileSelector photoSource = dataSource.getPhotos();
    		options[5].checked = (photoSource.getSelectedCount() > 0);
    	}
    	
    	if(options[6]!=null && dataSource.hasPhotoDcim()){
    		FolderSelector photoDcimSource = dataSource.getPhotoDcim();
    		options[6].checked = (photoDcimSource.getSelectedCount() > 0);
    	}
    	
    	if(options[7]!=null && dataSource.hasVideos()){
    		AppSelector videoSource = dataSource.getVideos();
    		options[7].checked = (videoSource.getSelectedCount() > 0);
    	}
            
        super.onResume();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		Log.i(logTag, "onSaveInstanceState");
		// The selection is stored as the same bit mask used for the restore, under the key
		// "valideOpt".
		validOptionMask = buildOptionMask();	//save option selection
		if(outState != null){
			outState.putInt("valideOpt", validOptionMask);  
		}
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState){
		
		Log.i(logTag, "onViewStateRestored" + savedInstanceState);
		
		if(savedInstanceState != null){	
			// Reads back the mask written by onSaveInstanceState under the same key.
			validOptionMask = savedInstanceState.getInt("valideOpt"); 
		}
		
        super.onViewStateRestored(savedInstanceState);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Loaded once: returning from an item list keeps the user's item choices.
		if (loadTask != null) {
			return;
		}
		
		// The listener does the work: loadInBackground loads files and builds rows, onLoadFinished
		// shows them.
		loadTask = new LoadOptionsTask().attach(this).setLoadListener(new LoadOptionsTask.LoadListener() {
			
			@Override
			public void onLoadFinished() {
				// The adapter is set only now because its rows read the options array, which is
				// empty until the load has run.
				setListAdapter(new OptionListAdapter());
                optionText.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void loadInBackground() {
				// Order matters: loadOptionState sets the mask and sizes that initOptionList turns
				// into rows.
				loadOptionState();
				initOptionList();
			}
		});
		loadTask.execute();
        
	}

}
