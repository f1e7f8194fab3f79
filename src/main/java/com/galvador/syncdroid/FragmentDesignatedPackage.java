/*
 * Shows one backup package as a list: a summary row, then eight rows for the data types, each with
 * a size, a delete button and a view of its items. onCreate reads the package name, note, time and
 * per-type byte counts from the arguments. It then probes the path resolver's info files to learn
 * which types exist, builds the rows and loads each existing type into backupData in the
 * background. A delete click clears its row, stores that type's bit in deleteOption and asks
 * LocalBackupService to delete it, on sdcard at once or on Dropbox after authorization. The
 * service reports progress back to messageHandler, which updates or closes the progress dialog.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.panfone.R;
import com.galvador.syncdroid.apps.BookmarkSource;
import com.galvador.syncdroid.apps.MmsManager;
import com.galvador.syncdroid.apps.SourceRegistry;
import com.galvador.syncdroid.path.PathManager;
import com.galvador.syncdroid.path.SdcardPathManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Vector;

import junit.framework.Assert;

/**
 * Implements DismissListener to refresh the list when the progress dialog closes, and
 * DropboxAuthListener to resume a Dropbox delete that was waiting for authorization.
 */
public class FragmentDesignatedPackage  extends ListFragment
implements SpProgressDialog.DismissListener, DropboxHelper.DropboxAuthListener{
	private static final String TAG = FragmentDesignatedPackage.class.getSimpleName();
	/**
	 * Bit set of the backup types found in the package:
	 * 1 sms, 2 bookmark, 4 call log, 8 contact, 16 photo, 32 audio, 64 video, 128 DCIM photo.
	 */
	private int          existingOptions = 0;
	/**
	 * Filled from the "backupName" argument; used for every info-file path lookup and sent to the
	 * service as the package to delete.
	 */
	private String       backupName = "";
	/**
	 * Shared by startDelete, which starts authorization, and onResume, which calls
	 * finishAuthentication whenever the helper is not yet authenticated.
	 */
	private DropboxHelper dropboxHelper = new DropboxHelper();
	
	private LayoutInflater inflater = null;
	/**
	 * Filled in the background by LocalBackupService.load; onListItemClick opens a type's items
	 * only when this registry reports that type present.
	 */
	private SourceRegistry backupData = new SourceRegistry();
	
	/**
	 * Resolves the paths of the backup files
	 */
	private PathManager pathResolver = SdcardPathManager.getInstance();
	
	/** 1 = sdcard, 2 = Dropbox */
	private int storageStrategy = 1;
	
	/**
	 * buildOptions reads this in onCreate to pick row descriptions, while startDelete reads it at
	 * click time, so a later change alters the delete route but not the text shown.
	 */
	public void setStorageStrategy(int strategy) {
		storageStrategy = strategy;
	}
	
	/**
	 * Replaces the default sdcard singleton; detectExistingOptions and the background loader both
	 * use it during onCreate, so it must be set before then.
	 */
	public void setPathResolver(PathManager pathResolver) {
		this.pathResolver = pathResolver;
	}

	
	/**
	 * Weak reference to the dialog shown by the last delete; stays null until the first delete
	 * starts.
	 */
	private WeakReference<SpProgressDialog> progressDialogRef = null;
	
	/**
	 * Receives the service's replies through the Messenger put in the delete intent. Values -1,
	 * -2, -3 and 100 in arg1 end the run: a toast is shown and the dialog dismissed. Any other
	 * value is progress, e.g. arg1 40 with a String obj sets the bar to 40 and shows that text.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {    		
			String toastContent = null;
			
			if (m.arg1 == -1) {
				toastContent = new String("user cancel");
			} else if (m.arg1 == -2) {
				toastContent = new String("error");
			} else if (m.arg1 == -3) {
				toastContent = new String("nothing to backup");
			} else if (m.arg1 == 100) {
				toastContent = new String("complete!");
			}
    		
			if (toastContent != null) {
        		// The toast needs the shared StorageUtil context; without it only the dialog is
        		// dismissed.
        		if (StorageUtil.context != null)
        			Toast.makeText(StorageUtil.context, toastContent, Toast.LENGTH_SHORT).show();
        		
        		SpProgressDialog progressDialog = progressDialogRef.get();
        		if (progressDialog != null) progressDialog.dismiss();
    		} else {
    			SpProgressDialog progressDialog = progressDialogRef.get();
    			if (progressDialog != null) {
    				progressDialog.setProgress(m.arg1);
    				Object obj = m.obj;
    				if (obj instanceof String)
    				progressDialog.setMessage((String)obj);
    			}
    		}
		};
	};
	
	/**
	 * State of one type row. A false enabled hides the delete button and stops the row from
	 * opening its items; optionBit is the matching existingOptions bit.
	 */
	private class OptionItem {
		int iconResId = 0;
		String title;
		String description;
		boolean enabled = true;
		int optionBit = 0;
		long sizeBytes = 0;
	}
	
	/**
	 * Indexed by list position minus one, in the order sms, bookmark, call log, contact, audio,
	 * photo, DCIM photo, video; this is not bit order, since audio (bit 32) sits before photo (bit
	 * 16).
	 */
	private OptionItem[] options = new OptionItem[8];
	Vector<OptionItem> optionList = new Vector<OptionItem>();
	
	/**
	 * Needs existingOptions and the byte fields set first. Each row takes its description from
	 * storageStrategy: 1 picks the sdcard text, 2 the Dropbox text, and any other value a fixed
	 * English string. Its size is copied only when its bit is set, so absent types show 0.
	 */
	private void buildOptions() {
		OptionItem optSms = new OptionItem();
		optSms.iconResId = R.drawable.icon_sms;
		optSms.title = getString(R.string.option_sms);
		
		if (1 == storageStrategy) {
			optSms.description = getString(R.string.delete_sms_sdcard_desc);
		} else if (2 == storageStrategy){
			optSms.description = getString(R.string.delete_sms_dropbox_desc);
		} else {
			optSms.description = "Delete sms";
		}
		
		// For example existingOptions 0x11 (sms and photo) enables only options[0] and options[5].
		if ((existingOptions & 1) > 0) {
			optSms.enabled = true;
			optSms.sizeBytes = this.smsBytes;
		} else
			optSms.enabled = false;
			
		optSms.optionBit = 1;
		options[0] = optSms;
		
		OptionItem  optBookmark = new OptionItem();
		optBookmark.iconResId = R.drawable.icon_bookmark;
		optBookmark.title = getString(R.string.option_bookmark);
		if (1 == storageStrategy) {
			optBookmark.description = getString(R.string.delete_bookmark_sdcard_desc);
		} else if (2 == storageStrategy){
			optBookmark.description = getString(R.string.delete_bookmark_dropbox_desc);
		} else {
			optBookmark.description = "Delete bookmark";
		}
		if ((existingOptions & 2) > 0) {
			optBookmark.sizeBytes = this.bookmarkBytes;
			optBookmark.enabled = true;
		} else {
			optBookmark.enabled = false;
		}
		
		optBookmark.optionBit = 2;
		options[1] = optBookmark;
		
		OptionItem optCallLog = new OptionItem();
		optCallLog.iconResId = R.drawable.icon_calllog;
		optCallLog.title = getString(R.string.option_callLog);
		if (1 == storageStrategy) {
			optCallLog.description = getString(R.string.delete_calllog_sdcard_desc);
		} else if (2 == storageStrategy){
			optCallLog.description = getString(R.string.delete_calllog_dropbox_desc);
		} else {
			optCallLog.description = "Delete call history";
		}
		if ((existingOptions & 4) > 0) {
			optCallLog.enabled = true;	
			optCallLog.sizeBytes = this.callLogBytes;
		} else
			optCallLog.enabled = false;
		optCallLog.optionBit = 4;
		options[2] = optCallLog;
		
		OptionItem optContact = new OptionItem();
		optContact.iconResId = R.drawable.icon_contact;
		optContact.title = getString(R.string.option_contact);
		if (1 == storageStrategy) {
			optContact.description = getString(R.string.delete_contact_sdcard_desc);
		} else if (2 == storageStrategy){
			optContact.description = getString(R.string.delete_contact_dropbox_desc);
		} else {
			optContact.description = "Delete contact";
		}
		 
		if ((existingOptions & 8) > 0) {	
			optContact.enabled = true;
			optContact.sizeBytes = this.contactBytes;
		} else
			optContact.enabled = false;
		optContact.optionBit = 8;
		options[3] = optContact;
		
		OptionItem optAudio = new OptionItem();
		optAudio.iconResId = R.drawable.icon_audio;
		optAudio.title = getString(R.string.option_audio);
		if (1 == storageStrategy) {
			optAudio.description = getString(R.string.delete_audio_sdcard_desc);
		} else if (2 == storageStrategy){
			optAudio.description = getString(R.string.delete_audio_dropbox_desc);
		} else {
			optAudio.description = "Delete audio";
		}
		if ((existingOptions & 0x20) > 0) {
			optAudio.enabled = true;
			optAudio.sizeBytes = this.audioBytes;
		} else
			optAudio.enabled = false;
		optAudio.optionBit = 32;
		options[4] = optAudio;
		
		OptionItem optPhoto = new OptionItem();
		optPhoto.iconResId = R.drawable.icon_photo;
		optPhoto.title = getString(R.string.option_photo);
		if (1 == storageStrategy) {
			optPhoto.description = getString(R.string.delete_photo_sdcard_desc);
		} else if (2 == storageStrategy){
			optPhoto.description = getString(R.string.delete_photo_dropbox_desc);
		} else {
			optPhoto.description = "Delete photo";
		}
		
		if ((existingOptions & 0x10) > 0) {
			optPhoto.enabled = true;
			optPhoto.sizeBytes = photoBytes;
		} else
			optPhoto.enabled = false;
		
		optPhoto.optionBit = 16;
		options[5] = optPhoto;
		
		OptionItem optPhotoDcim = new OptionItem();
		optPhotoDcim.iconResId = R.drawable.icon_photodcim;
		optPhotoDcim.title = getString(R.string.option_photo_dcim);
		if (1 == storageStrategy) {
			optPhotoDcim.description = getString(R.string.delete_photo_dcim_sdcard_desc);
		} else if (2 == storageStrategy){
			optPhotoDcim.description = getString(R.string.delete_photo_dcim_dropbox_desc);
		} else {
			optPhotoDcim.description = "Delete photo dcim";
		}
		
		if ((existingOptions & 0x80) > 0) {
			optPhotoDcim.enabled = true;
			optPhotoDcim.sizeBytes = photoDcimBytes;
		} else
			optPhotoDcim.enabled = false;
		
		optPhotoDcim.optionBit = 128;
		options[6] = optPhotoDcim;
		
		OptionItem optVideo = new OptionItem();
		optVideo.iconResId = R.drawable.icon_video;
		optVideo.title = getString(R.string.option_video);
		if (1 == storageStrategy) {
			optVideo.description = getString(R.string.delete_video_sdcard_desc);
		} else if (2 == storageStrategy){
			optVideo.description = getString(R.string.delete_video_dropbox_desc);
		} else {
			optVideo.description = "Delete video";
		}
		if ((existingOptions & 0x40) > 0) {
			optVideo.enabled = true;	
			optVideo.sizeBytes = videoBytes;
		} else
			optVideo.enabled = false;
		optVideo.optionBit = 64;
		options[7] = optVideo;
	}
	
	/**
	 * Sets one bit per type whose info file, as placed by the path resolver, exists on the local
	 * filesystem.
	 */
	private void detectExistingOptions() {
		// Cleared first so a repeated call does not keep bits for files that are gone.
		existingOptions = 0;
		
		// SMS
		String path = pathResolver.getBackupInfoPathForType(this.backupName, 1);
		File file = new File(path);
		if (file.exists()) {
			existingOptions |= 1;
		}
		
		// BOOKMARK
		path = pathResolver.getBackupInfoPathForType(this.backupName, 2);
		file = new File(path);
		if (file.exists()) {
			existingOptions |= 2;
		}
		
		// CONTACT
		path = pathResolver.getBackupInfoPathForType(this.backupName, 8);
		file = new File(path);
		if (file.exists()) {
			existingOptions |= 8;
		}
		
		// CALL LOG
		path = pathResolver.getBackupInfoPathForType(this.backupName, 4);
		file = new File(path);
		if (file.exists()) {
			existingOptions |= 4;
		}
		
		// AUDIO
		path = pathResolver.getBackupInfoPathForType(this.backupName, 32);
		file = new File(path);
		if (file.exists()) {
			existingOptions |= 0x20;
		}
		
		// PHOTO
		path = pathResolver.getBackupInfoPathForType(this.backupName, 16);
		file = new File(path);
		if (file.exists()) {
			existingOptions |= 0x10;
		}
		
		// PHOTOS FOR DCIM
		path = pathResolver.getBackupInfoPathForType(this.backupName, 128);
		file = new File(path);
		if (file.exists()) {
			existingOptions |= 0x80;
		}		
		
		// VIDEO
		path = pathResolver.getBackupInfoPathForType(this.backupName, 64);
		file = new File(path);
		if (file.exists()){
			existingOptions |= 0x40;
		}
	}
	
	/**
	 * Bit of the type chosen by the last delete click; it is sent as "backupOption" and must
	 * survive until Dropbox authorization finishes, so one request deletes one type.
	 */
	int deleteOption = 0;
	/**
	 * Sdcard deletes start at once; a Dropbox delete first needs authorization, and
	 * onFinishAuthentication continues it once that arrives.
	 */
	private void startDelete() {
		if (storageStrategy == 1) {
			deleteFromSdcard();
		} else if (storageStrategy == 2) {
			if (dropboxHelper.isAuthenticated() ) {
				deleteFromDropbox();
			} else {
				// The listener is set before authorization starts so onFinishAuthentication
				// reaches this fragment. For a strategy other than 1 or 2 no request is sent,
				// though the click handler has already cleared the row.
				dropboxHelper.setAuthListener(FragmentDesignatedPackage.this);
				dropboxHelper.startAuthentication(getActivity());
			}
		}
		
	}
	
	/**
	 * Shows the progress dialog before starting the service, so messageHandler has a dialog to
	 * update. The dismiss listener refreshes the list when the dialog closes.
	 */
	void deleteFromSdcard() {
		SpProgressDialog d = new SpProgressDialog("delete_package");
		d.show(getFragmentManager(), "delete progress dialog");
		d.setDismissListener(this);
		progressDialogRef = new WeakReference<SpProgressDialog>(d);
		
		Intent i = new Intent();
		i.setClass(StorageUtil.context, LocalBackupService.class);
		// The package name goes in a one-element array under this key.
		i.putExtra("backupNameToDelete", new String[]{backupName});
		i.putExtra("action", "com.galvador.syncdroid.deleteBackupPackage");
		// Lets the service post progress and result messages back to messageHandler.
		i.putExtra("EXTRA_MESSENGER", new Messenger(messageHandler));
		i.putExtra("backupOption", this.deleteOption);
		i.putExtra("StorageStrategy", 1);
		
		getActivity().startService(i);
	}

	/**
	 * Caches the summary row's size and time views so a recycled row can be refreshed without
	 * looking them up again.
	 */
	class SummaryViewHolder {
		public TextView sizeText;
		public TextView timeText;
	}
	
	/**
	 * Position 0 is the package summary; positions 1 to 8 show options[position - 1].
	 */
	class DesignatedPackageAdapter extends BaseAdapter {
		@Override
		public int getViewTypeCount() {
			// Two view types keep the ListView from recycling a summary view as a type row or the
			// other way round.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			if (0 == position) return 0;
			else return 1;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}
		
		@Override
		public int getCount() {
			// One summary row plus the eight entries of options.
			return 9;
		}

		@Override
		public Object getItem(int position) {
			// The option index of a type row; the summary row opens nothing.
			return position == 0 ? null : position - 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SummaryViewHolder holder = null;
			if (0  == getItemViewType(position)) {
				if (convertView == null) {
					holder = new SummaryViewHolder();
					convertView = inflater.inflate(R.layout.item_restore_summary, null);
					
					ImageView iconView = (ImageView)convertView.findViewById(R.id.image_package);
					iconView.setImageResource(R.drawable.restore_image);
					
					TextView nameView = ((TextView)convertView.findViewById(R.id.backup_name));
					nameView.setText(backupName);
					
					TextView noteView = ((TextView)convertView.findViewById(R.id.backup_note));
					noteView.setText(backupNote);
					// An empty note is hidden rather than left as a blank line.
					if (backupNote.length()  <= 0) {
						noteView.setVisibility(View.GONE);
					}
					
					Time t = new Time(Time.getCurrentTimezone());
					t.set(backupTimeMillis);
					holder.timeText = ((TextView)convertView.findViewById(R.id.backup_time));
					// Shown as year.month.day hour:minute in the device's current time zone.
					holder.timeText.setText(t.format("%Y.%m.%d %H:%M"));
					
					holder.sizeText = ((TextView)convertView.findViewById(R.id.backup_MB));
					holder.sizeText.setText(FileUtils.formatSize(totalBytes));
					
					convertView.setTag(holder);
				} else {
					holder = (SummaryViewHolder)convertView.getTag();
				}
				// Set again on every bind so a recycled summary shows totalBytes after a delete
				// has lowered it.
				holder.sizeText.setText(FileUtils.formatSize(totalBytes));
				
				Time t = new Time(Time.getCurrentTimezone());
				t.set(backupTimeMillis);
				holder.timeText.setText(t.format("%Y.%m.%d %H:%M"));
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_manage_designated_package_option, null);
				}
				
				// For example position 3 maps to options[2], the call log row.
				final int optionIndex = position - 1;
				ImageView optionIconView = (ImageView)convertView.findViewById(R.id.image_option);
				optionIconView.setImageResource(options[optionIndex].iconResId);
				
				TextView optionNameView = (TextView)convertView.findViewById(R.id.checkbox_item_name);
				optionNameView.setText(options[optionIndex].title);
				
				TextView descriptionView = (TextView)convertView.findViewById(R.id.extraText);
				descriptionView.setText(FileUtils.formatSize(options[optionIndex].sizeBytes));
				
				Button deleteButton = (Button)convertView.findViewById(R.id.button_delete);
				// INVISIBLE rather than GONE keeps the row layout the same width whether or not
				// the button shows.
				if (!options[optionIndex].enabled)
					deleteButton.setVisibility(View.INVISIBLE);
				else {
					deleteButton.setVisibility(View.VISIBLE);
					
					// A new listener is set on each bind so a recycled row acts on its current
					// optionIndex.
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The row is cleared and totalBytes lowered before the service runs.
							// For example, a total of 500 bytes with a 120-byte contact row shows
							// 380 at once.
							options[optionIndex].enabled = false;
							deleteOption = options[optionIndex].optionBit;
							totalBytes -= options[optionIndex].sizeBytes;
							options[optionIndex].sizeBytes = 0;
							DesignatedPackageAdapter.this.notifyDataSetChanged();
							
							startDelete();
						}
					});
				}
				
			}
			
			return convertView;
		}
	}
	
	/**
	 * Filled from the "backupNote" argument and shown under the name in the summary row.
	 */
	private String backupNote = "";
	private long   backupTimeMillis = 0;
	
	/**
	 * Per-type sizes from the arguments; buildOptions copies each into its row only when the
	 * type's bit is set.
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
	 * Sum of the eight sizes at onCreate, lowered by each delete click.
	 */
	long totalBytes  = 0;
	
	/**
	 * Rebuilds the rows once the delete dialog closes.
	 */
	@Override
	public void onDismissed() {
		((DesignatedPackageAdapter)this.getListAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Order matters: arguments first, then file detection, row building, the adapter and the
	 * background load, each step using what the one before set. Without a "backupName" argument
	 * the fields keep their defaults.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		
		Bundle bundle = getArguments();
		Assert.assertNotNull(bundle);
		if (bundle != null) {
			final String backupName = bundle.getString("backupName");
			if (backupName != null) {
				this.backupNote = bundle.getString("backupNote");
				final String strTime = bundle.getString("backupTime");
				
				this.backupName = backupName;
				Time t = new Time(Time.getCurrentTimezone());
				// The "backupTime" argument is parsed as a millisecond count, then passed through
				// Time to get the stored value.
				t.set(Long.parseLong(strTime));
				this.backupTimeMillis = t.toMillis(true);
				
				this.smsBytes = bundle.getLong("smsBytes");
				this.bookmarkBytes = bundle.getLong("bookmarkBytes");
				this.callLogBytes = bundle.getLong("callLogBytes");
				this.contactBytes = bundle.getLong("contactBytes");
				this.audioBytes = bundle.getLong("audioBytes");
				this.photoBytes = bundle.getLong("photoBytes");
				this.photoDcimBytes = bundle.getLong("photoDcimBytes");
				this.videoBytes = bundle.getLong("videoBytes");
				
				// For example sms 100, contact 300 and every other size 0 give a total of 400.
				this.totalBytes = this.smsBytes + this.bookmarkBytes + this.callLogBytes + this.contactBytes + this.audioBytes + this.photoBytes + this.photoDcimBytes + this.videoBytes;
			}
		}
	
		// Used by the adapter's getView to inflate both row layouts.
		inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		detectExistingOptions();
		buildOptions();
		setListAdapter(new DesignatedPackageAdapter());
		// Loads every existing type without blocking the UI thread; nothing further happens when
		// the load ends.
		new LoadOptionsTask().attach(this).setLoadListener(new LoadOptionsTask.LoadListener() {
			@Override
			public void loadInBackground() {
				// Index i of LocalBackupService.BITS is passed to load as the type, and only types
				// with their bit in existingOptions are read.
				for (int i = 0; i < LocalBackupService.BITS.length; i++) {
					if ((existingOptions & LocalBackupService.BITS[i]) != 0) {
						LocalBackupService.load(backupData, i, pathResolver.getBackupInfoPathForType(backupName, LocalBackupService.BITS[i]));
					}
				}
			}

			@Override
			public void onLoadFinished() {
			}
		}).execute();
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Null for the summary row, so a tap there opens nothing; otherwise an index from 0 to 7
		// into options.
		Integer index = (Integer)(getListAdapter().getItem(position));
		if (index != null ) {
			// the sms option
			if (index == 0) {
				// Each branch uses the same index order as options, so index 4 is audio and 5 is
				// photo. A branch opens its item fragment through the host ActivityOption only
				// when the row is still enabled and the data has been loaded.
				FragmentSmsItems fragItems = new FragmentSmsItems();
				FragmentActivity activity = getActivity();
				if (backupData.hasSms()) {
					MmsManager meta = backupData.getSms();
					// Rows cleared by a delete click no longer open their items.
					if (options[index].enabled) {
						fragItems.setSmsData(meta);
						
						((ActivityOption)activity).showFragment(fragItems);
					}
				}
			} else if (index == 1) {
				FragmentBookmarkItems fragItems = new FragmentBookmarkItems();
				FragmentActivity activity = getActivity();
				if (backupData.hasBookmarks()) {
					BookmarkSource meta = backupData.getBookmarks();
					if (options[index].enabled) {
						fragItems.setBookmarks(meta);
						
						((ActivityOption)activity).showFragment(fragItems);
					}
				}
			} else if (index == 2) {
				FragmentCallLogItems fragItems = new FragmentCallLogItems();
				FragmentActivity activity = getActivity();
				if (options[index].enabled && backupData.hasCallLogs()) {
					fragItems.setCallLogs(backupData.getCallLogs());	
					
					((ActivityOption)activity).showFragment(fragItems);
				}
			} else if (index == 3) {
				FragmentContactItems fragItems = new FragmentContactItems();
				FragmentActivity activity = getActivity();
				if (options[index].enabled && backupData.hasContacts()) {
					fragItems.setContacts(backupData.getContacts());
					((ActivityOption)activity).showFragment(fragItems);
				}
			} else if (index == 4) {
				FragmentAudioItems fragItems = new FragmentAudioItems();
				FragmentActivity activity = getActivity();
				if (options[index].enabled && backupData.hasAudio()) {
					fragItems.setAudio(backupData.getAudio());
					
					((ActivityOption)activity).showFragment(fragItems);
				}
			} else if (index == 5) {
				FragmentPhotoItems fragItems = new FragmentPhotoItems();
				FragmentActivity activity = getActivity();
				if (options[index].enabled && backupData.hasPhotos()) {
					fragItems.setPhotos(backupData.getPhotos());
					
					((ActivityOption)activity).showFragment(fragItems);
				}
			} else if (index == 6) {
				FragmentPhotoDcimItems fragItems = new FragmentPhotoDcimItems();
				FragmentActivity activity = getActivity();
				if (options[index].enabled && backupData.hasPhotoDcim()) {
					fragItems.setPhotos(backupData.getPhotoDcim());
					
					((ActivityOption)activity).showFragment(fragItems);
				}
			} else if (index == 7) {
				FragmentVideoItems fragItems = new FragmentVideoItems();
				FragmentActivity activity = getActivity();
				if (options[index].enabled && backupData.hasVideos()){
					fragItems.setItems(backupData.getVideos());
					
					((ActivityOption)activity).showFragment(fragItems);
				}
			}

		}
	}
	
	/**
	 * Called when Dropbox authorization completes; runs the delete that was waiting, using the
	 * deleteOption stored at click time.
	 */
	@Override
	public void onFinishAuthentication() {
		deleteFromDropbox();
	}
	
	/**
	 * Same request as deleteFromSdcard, but with storage strategy 2 so the service works on Dropbox.
	 */
	void deleteFromDropbox() {
		SpProgressDialog d = new SpProgressDialog("delete_package");
		
		d.show(getFragmentManager(), "delete progress dialog");
		d.setDismissListener(this);
		progressDialogRef = new WeakReference<SpProgressDialog>(d);
		
		Intent i = new Intent();
		i.setClass(StorageUtil.context, LocalBackupService.class);
		i.putExtra("backupNameToDelete", new String[]{backupName});
		i.putExtra("action", "com.galvador.syncdroid.deleteBackupPackage");
		i.putExtra("EXTRA_MESSENGER", new Messenger(messageHandler));
		i.putExtra("backupOption", this.deleteOption);
		i.putExtra("StorageStrategy", 2);
		
		getActivity().startService(i);
	}
	
	/**
	 * Called on every resume, so a Dropbox authorization started by startDelete is completed here
	 * while the helper is not yet authenticated.
	 */
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");

		if (!dropboxHelper.isAuthenticated()) {
			dropboxHelper.finishAuthentication();
		} 
		
		super.onResume();
	}
	
	
}
