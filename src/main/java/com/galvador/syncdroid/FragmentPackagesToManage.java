/*
 * Lists backup packages in one screen, with SD card backups first and Dropbox backups second, each
 * section under its own header row. Both lists are rebuilt by parsing each package's XML info
 * file, and they live in two shared vectors that the adapter, onResume and the background loader
 * all read and change. Picking a row opens a detail fragment and records which package was opened,
 * so onResume can drop that row if its info file is gone. Deletion is handed to
 * LocalBackupService, which reports back through messageHandler, and closing the progress dialog
 * reloads both lists.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.panfone.R;
import com.galvador.syncdroid.path.PathManager;
import com.galvador.syncdroid.path.SdcardPathManager;
import com.galvador.syncdroid.path.DropboxPaths.CacheDropboxPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentPackagesToManage extends ListFragment implements SpProgressDialog.DismissListener{
	public static final String LOG_TAG = FragmentPackagesToManage.class.getSimpleName();
	static int SWITCH_SDCARD_ID = 1;
	static int SWITCH_DROPBOX_ID = 2;
	/**
	 * Starts null and is set by deleteSelected; a weak reference so the handler does not keep a
	 * closed dialog alive.
	 */
	WeakReference<SpProgressDialog> progressDialogRef = null;
	
	private LayoutInflater inflater = null;
	/**
	 * Dropbox packages are read from this local cache location; the background loader empties it
	 * and downloads info files into it.
	 */
	PathManager backupStorage = new CacheDropboxPath();
	
	private DropboxHelper dropboxHelper = new DropboxHelper();
	/**
	 * Set with lastBackupName on each row click, so onResume knows which list to check and which
	 * package name to look for.
	 */
	int lastItemType = 0;
	String lastBackupName = "";
	
	/**
	 * Receives the delete service's replies through the Messenger built in deleteSelected. Each
	 * code listed below (-1 to -4, -11, -12 and 100) ends the operation with a toast and closes
	 * the dialog; any other arg1 is taken as a progress value, e.g. arg1 40 with a String obj sets
	 * progress to 40 and shows that text.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String displayText = null;
			if(msg.arg1 == -1){
				displayText = getString(R.string.hint_user_cancel);
			}else if(msg.arg1 == -2){
				displayText = getString(R.string.hint_error);
			}else if(msg.arg1 == -3){
				displayText = getString(R.string.hint_backup_nothing);
			}else if(msg.arg1 == -4){
				displayText = getString(R.string.hint_exist_same_name_package);
			}else if(msg.arg1 == -11){
				displayText = getString(R.string.hint_device_connect_to_pc);
			}else if(msg.arg1 == -12){
				displayText = getString(R.string.hint_sdcard_removed);
			}else if(msg.arg1 == 100){
				displayText = getString(R.string.hint_delete_complete);
			}
			if(displayText != null){
				Toast.makeText(getActivity(), displayText, Toast.LENGTH_SHORT).show();
				SpProgressDialog dialog = progressDialogRef.get();
				if(dialog != null){
					dialog.dismiss();
				}				
			}else{
				SpProgressDialog dialog = progressDialogRef.get();
				if(dialog != null){
					dialog.setProgress(msg.arg1);
					if(msg.obj instanceof String){
						dialog.setMessage((String)msg.obj);
					}
				}
			}
		};
	};
	
	@Override
	public void onDismissed() {
		// Runs when the delete progress dialog closes, so both lists are reloaded from storage
		// after the service has removed packages.
		BackupListAdapter adapter = (BackupListAdapter)(getListAdapter());
		adapter.refresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView topText = (TextView)getActivity().findViewById(R.id.optiontext);
		// The option text is hidden on this screen even though its text is still set.
		topText.setVisibility(View.INVISIBLE);
		topText.setText(getString(R.string.menu_backup_to));
		inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		
		// The adapter's constructor loads both lists at once, so they are filled before the list
		// is first drawn.
		setListAdapter(new BackupListAdapter());	
	}
	
	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
		menu.add(android.view.Menu.NONE,SWITCH_SDCARD_ID,0,"Switch Sdcard").setIcon(R.drawable.ic_switch_sdcard).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(android.view.Menu.NONE,SWITCH_DROPBOX_ID,0,"Switch Dropbox").setIcon(R.drawable.ic_switch_dropbox).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		BackupListAdapter adapter = (BackupListAdapter)getListAdapter();
		// Header rows have no item, and getItem returns null for them, so clicks on them are
		// ignored.
		if(adapter.getItem(position) == null){
			return;
		}
		BackupInfo info = (BackupInfo)adapter.getItem(position);
		FragmentActivity currentActivity = getActivity();
		FragmentDesignatedPackage fragmentDesignatedPackage = new FragmentDesignatedPackage();
		int fromType = adapter.getItemViewType(position);
		
		// Remembered for onResume, which removes this row if the package was deleted while the
		// detail fragment was shown.
		lastItemType = fromType;
		lastBackupName = info.name;
		
		// The storage strategy passed along is 1 for SD card and 2 for Dropbox, the same values
		// deleteSelected sends to the service.
		if(fromType == BackupListAdapter.BACKUP_FROM_SDCARD){
			fragmentDesignatedPackage.setPathResolver(SdcardPathManager.getInstance());
			fragmentDesignatedPackage.setStorageStrategy(1);
		}else if(fromType == BackupListAdapter.BACKUP_FROM_DROPBOX){
			fragmentDesignatedPackage.setPathResolver(backupStorage);
			fragmentDesignatedPackage.setStorageStrategy(2);
		}
		
		Bundle arg = new Bundle();
		arg.putString("backupName", info.name);
		arg.putString("backupNote", info.note);
		arg.putString("backupTime", info.backupTime);
		arg.putLong("smsBytes", info.smsBytes);
		arg.putLong("bookmarkBytes", info.bookmarkBytes);
		arg.putLong("callLogBytes", info.callLogBytes);
		arg.putLong("contactBytes", info.contactBytes);
		arg.putLong("audioBytes", info.audioBytes);
		arg.putLong("photoBytes", info.photoBytes);
		arg.putLong("photoDcimBytes", info.photoDcimBytes);
		arg.putLong("videoBytes",  info.videoBytes);
		fragmentDesignatedPackage.setArguments(arg);
		((ActivityOption)currentActivity).showFragment(fragmentDesignatedPackage);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// After a new SD card is chosen, only the SD card section is reloaded from the registry.
		if (itemId == SWITCH_SDCARD_ID) {
			final SwitchSdcardDlgFragment fragment = new SwitchSdcardDlgFragment();
			fragment.setListener(new SwitchSdcardDlgFragment.ChangeListener() {
				@Override
				public void onChanged() {
					BackupListAdapter adapter= ((BackupListAdapter) getListAdapter());
					adapter.loadSdcardBackups();
					adapter.notifyDataSetChanged();
				}
			});
			fragment.show(getActivity().getSupportFragmentManager(), "SwitchSdcardDlgFragment");
			return true;
		} else if (itemId == SWITCH_DROPBOX_ID) {
			// Switching Dropbox needs a login, so without one only a toast is shown and the item
			// still counts as handled.
			if (!dropboxHelper.isAuthenticated()) {
				Toast.makeText(getActivity(), "No dropbox account is login",Toast.LENGTH_SHORT).show();
				return true;
			} else {
				SwitchDropboxDlgFragment fragment = new SwitchDropboxDlgFragment(dropboxHelper);
				fragment.setListener(new SwitchDropboxDlgFragment.ConfirmListener() {
					@Override
					public void onConfirmed() {
						BackupListAdapter adapter = ((BackupListAdapter) getListAdapter());
						adapter.loadDropboxBackups();
						adapter.notifyDataSetChanged();
					}
				});
				fragment.show(getActivity().getSupportFragmentManager(),"SwitchDropboxDlgFragment");
				return true;
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * One backup package as read from its info file. The note starts empty rather than null,
	 * because getView checks its length; selected holds the row's checkbox state.
	 */
	private static class BackupInfo {
		String name = null;
		String note = "";
		String backupTime = "";
		boolean selected = false;
		long smsBytes = 0;
		long bookmarkBytes = 0;
		long callLogBytes = 0;
		long contactBytes = 0;
		long audioBytes = 0;
		long photoBytes = 0;
		long photoDcimBytes = 0;
		long videoBytes = 0;
	}
	
	private static class BackupItemHolder {
		TextView nameView;
		TextView noteView;
		CheckBox checkBox;
	}

	@Override
	public void onResume() {
		Log.i(LOG_TAG,"onResume");
		// A login started by a header button is completed here on return to the fragment, and the
		// listener that button set is cleared afterwards.
		if(!dropboxHelper.isAuthenticated()){
			dropboxHelper.finishAuthentication();
		}
		dropboxHelper.setAuthListener(null);
		boolean removeItem = false;
		// The search stops at the first entry with the remembered name, so at most one row is
		// removed; breaking right after remove also avoids walking indexes that have shifted.
		if(lastBackupName.length() > 0){
			if(lastItemType == BackupListAdapter.BACKUP_FROM_SDCARD){
				for(int i=0;i<sdcardBackups.size();i++){
					BackupInfo info = sdcardBackups.get(i);
					if(info != null){
						if(info.name.equals(lastBackupName)){
							File backupFile = new File(SdcardPathManager.getInstance().getBackupInfoPath(lastBackupName));
							if(!backupFile.exists()){
								sdcardBackups.remove(i);
								removeItem = true;
							}
							break;
						}						
					}
				}
			}else if(lastItemType == BackupListAdapter.BACKUP_FROM_DROPBOX){
				for(int i=0;i<dropboxBackups.size();i++){
					BackupInfo info = dropboxBackups.get(i);
					if(info != null){
						if(info.name.equals(lastBackupName)){
							File backupFile = new File(backupStorage.getBackupInfoPath(lastBackupName));
							if(!backupFile.exists()){
								dropboxBackups.remove(i);
								removeItem = true;
							}
							break;
						}						
					}
				}
			}
		}
		if(removeItem){
			((BackupListAdapter)getListAdapter()).notifyDataSetChanged();
		}
		super.onResume();
	}
	
	/**
	 * Shared by the adapter, onResume and the loader task; changes from the background thread are
	 * posted to the UI thread first.
	 */
	private Vector<BackupInfo> sdcardBackups = new Vector<BackupInfo>();
	private Vector<BackupInfo> dropboxBackups = new Vector<BackupInfo>();
	
	/**
	 * Rows are laid out as: position 0 is the SD card header, positions 1 to n are SD card
	 * backups, n+1 is the Dropbox header, and the Dropbox backups follow. With 3 SD card and 2
	 * Dropbox backups there are 7 rows and the Dropbox header is at position 4.
	 */
	class BackupListAdapter extends BaseAdapter implements DropboxHelper.DropboxAuthListener{
		/**
		 * View type values run from 0 to 3, matching getViewTypeCount's 4 as ListView requires.
		 */
		private static final int BACKUP_FROM_SDCARD = 0;
		private static final int BACKUP_FROM_DROPBOX = 2;		
		private static final int ACCOUNT_HEADER = 1;		
		private static final int DROPBOX_ACCOUNT_HEADER = 3;
		
		/**
		 * Created while the fragment is being built, so posted runnables run on the UI thread,
		 * where the lists and notifyDataSetChanged may be touched.
		 */
		private Handler uiHandler = new Handler();
		
		/**
		 * Records what to do after a login from a header button finishes: 1 fetches Dropbox
		 * backups, 2 deletes the selected Dropbox ones.
		 */
		int mode = 1;
		
		public BackupListAdapter() {
			loadSdcardBackups();
			loadDropboxBackups();
		}
		
		/**
		 * Returns null when the file does not exist or cannot be read or parsed. The package name
		 * is the name of the folder holding the info file.
		 */
		private BackupInfo parseBackupInfo(String infoFile) {
			File file = new File(infoFile);
			if (!file.exists())
				return null;
			BackupInfo info = new BackupInfo();
			info.name = file.getParentFile().getName();

			XmlPullParserFactory f;
			Reader reader;
			try {
				reader = new FileReader(file);
				f = XmlPullParserFactory.newInstance();
				XmlPullParser parser = f.newPullParser();
				parser.setInput(reader);
				int event = parser.getEventType();
				String name = "";
				// Text belongs to the innermost open tag, so a stack of open tag names is kept;
				// the top of the stack names the value being read.
				Stack<String> nameStack = new Stack<String>();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_DOCUMENT) {
						Log.v(LOG_TAG, " Start document");
					} else if (event == XmlPullParser.START_TAG) {
						name = parser.getName();
						nameStack.push(name);
					} else if (event == XmlPullParser.END_TAG) {
						name = parser.getName();
						nameStack.pop();
					} else if (event == XmlPullParser.TEXT) {
						name = nameStack.peek();
						String content = parser.getText();
						// Whitespace between tags trims to empty and is skipped; for example "
						// 2048 " inside SmsBytes gives smsBytes 2048.
						content = content.trim();
						if (content.length() > 0) {
							if (name.equals("backupDate"))
								info.backupTime = content;
							else if (name.equals("note"))
								info.note = content;
							else if (name.equals("SmsBytes"))
								info.smsBytes = Long.parseLong(content);
							else if (name.equals("BookmarkBytes"))
								info.bookmarkBytes = Long.parseLong(content);
							else if (name.equals("CallLogBytes"))
								info.callLogBytes = Long.parseLong(content);
							else if (name.equals("ContactBytes"))
								info.contactBytes = Long.parseLong(content);
							else if (name.equals("AudioBytes"))
								info.audioBytes = Long.parseLong(content);
							else if (name.equals("PhotoBytes"))
								info.photoBytes = Long.parseLong(content);
							else if (name.equals("PhotoDcimBytes"))
								info.photoDcimBytes = Long.parseLong(content);
							else if (name.equals("VideoBytes"))
								info.videoBytes = Long.parseLong(content);
						}
					}
					event = parser.next();
				}
				reader.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return info;
		}

		/**
		 * Asks the backup service to delete the selected packages of the given storage.
		 */
		private void deleteSelected(boolean fromSdcard) {
			// Works only on rows whose checkbox is set; with none selected, no dialog or service
			// call happens.
			Vector<BackupInfo> from;
			if (fromSdcard)
				from = sdcardBackups;
			else
				from = dropboxBackups;
			Vector<String> selectedNames = new Vector<String>();						
			for (int i = 0; i < from.size(); i++)
				if (from.get(i).selected) {
					selectedNames.add(from.get(i).name);
				}
			if (selectedNames.size() > 0) {
				SpProgressDialog progressDialog = new SpProgressDialog("delete_package");
				progressDialog.show(getFragmentManager(), "delete progress dialog");
				// Closing this dialog calls onDismissed, which reloads both lists from storage.
				progressDialog.setDismissListener(FragmentPackagesToManage.this);
				progressDialogRef = new WeakReference<SpProgressDialog>(progressDialog);
				
				Intent intent = new Intent();
				intent.setClass(StorageUtil.context, LocalBackupService.class);
				intent.putExtra("backupNameToDelete", selectedNames.toArray(new String[1]));
				intent.putExtra("action", "com.galvador.syncdroid.deleteBackupPackage");
				// The service replies through this Messenger, so its progress and result codes
				// arrive at messageHandler.
				intent.putExtra("EXTRA_MESSENGER", new Messenger(messageHandler));
				intent.putExtra("backupOption", 0xff);
				// The same 1 for SD card and 2 for Dropbox that onListItemClick gives the detail
				// fragment.
				int storageStrategy = 1;
				if(!fromSdcard){
					storageStrategy = 2;
				}
				intent.putExtra("StorageStrategy", storageStrategy);
				getActivity().startService(intent);				
			}
		}

		private void loadSdcardBackups() {
			sdcardBackups.clear();
			
			// Only names known to the registry are read; a name whose info file is missing or
			// fails to parse is left out.
			for (String name : BackupNameRegistry.getInstance().getNames()) {
				BackupInfo info = parseBackupInfo(SdcardPathManager.getInstance().getBackupInfoPath(name));
				if(info != null){
					sdcardBackups.add(info);
				}				
			}
			
			//sort by backup date
			Collections.sort(sdcardBackups, new Comparator<BackupInfo>() {
				@Override
				public int compare(BackupInfo lhs, BackupInfo rhs) {
					long lhsTime = Long.parseLong(lhs.backupTime);
					long rhsTime = Long.parseLong(rhs.backupTime);
					return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
				}
			});			
		}
		
		private void loadDropboxBackups(){
			dropboxBackups.clear();
			
			// An empty root path means there is no Dropbox location, and the section stays empty.
			String rootPath = backupStorage.getRootPath();
			if(rootPath.length() == 0){
				return;
			}
			// Each entry under the cache root is taken as a package name, and the list keeps
			// directory order without sorting.
			String[] names = new File(rootPath).list();
			if (names != null) {
				for (String name : names) {
					if (name != null) {
						File backupDir = new File(backupStorage.getBackupInfoPath(name));
						BackupInfo info = parseBackupInfo(backupDir.getAbsolutePath());
						if(info != null)
							dropboxBackups.add(info);
					}
				}
			}			
		}
		
		/**
		 * Unlike loadDropboxBackups, which reads only the local cache, this clears the cache and
		 * downloads info files again on a background thread.
		 */
		private void fetchDropboxBackups() {
			DropboxLoadTask loadTask = new DropboxLoadTask();
			loadTask.execute();
		}

		public void refresh(){
			loadSdcardBackups();
			loadDropboxBackups();
			notifyDataSetChanged();
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			int viewType = getItemViewType(position);
			if (viewType == ACCOUNT_HEADER) {
				return false;
			} else if (viewType == DROPBOX_ACCOUNT_HEADER) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public void onFinishAuthentication() {
			if(mode == 1){
				fetchDropboxBackups();
			}else if (mode == 2){
				deleteSelectedDropbox();
			}			
		}
		
		private class DropboxLoadTask extends AsyncTask<Void, Void, Void> {					
			/**
			 * Dismissing the cancelable spinner sets cancelSignal, which the background work
			 * checks between deletions and hands on to the download.
			 */
			SpinProgressDialogFragment progressFragment = new SpinProgressDialogFragment();
			CancelFlag cancelSignal = new CancelFlag(false);
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressFragment.setMessage("Please wait ...");
				progressFragment.setDismissListener(new SpinProgressDialogFragment.DismissCallback() {

					@Override
					public void onDismissed() {
						Log.i(LOG_TAG,"onDismiss, set cancel");
						cancelSignal.cancel();
					}
				});
				progressFragment.setCancelable(true);
				progressFragment.show(getFragmentManager(), "dropbox progress dialog");
			}
			protected void finishLoading(Void void1) {			
				super.onPostExecute(void1);
				// Allowing state loss lets the spinner close even if the loader finishes after the
				// fragment's state has been saved.
				progressFragment.dismissAllowingStateLoss();
				
				notifyDataSetChanged();
			}			
			/**
			 * Runs off the UI thread, so list changes are made and published through uiHandler.
			 */
			protected Void loadInBackground() {
				// Clearing is posted instead of done here, so the list changes only on the UI
				// thread, before any downloaded entries are added.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						dropboxBackups.clear();
						notifyDataSetChanged();
					}
				});
				if(cancelSignal.isCancelled()  || backupStorage.getRootPath().length() == 0){
					return null;
				}
				File root = new File(backupStorage.getRootPath());
				// Every cached package is deleted before downloading, so packages no longer on
				// Dropbox do not come back from the cache.
				File[] files = root.listFiles();
				if (files != null) {
					for (File file : files) {
						if (cancelSignal.isCancelled()){
							return null;
						}
						FileUtils.deleteRecursively(file);
					}
				}

				dropboxHelper.downloadBackupInfos(cancelSignal,new DropboxHelper.DropboxDownloadListener() {					
					@Override
					public void onBackupInfoDownloaded(String infoPath) {
						// Parsing runs on the background thread; only the add and the refresh are
						// posted, one for each info file as it arrives.
						final BackupInfo info = parseBackupInfo(infoPath);
						if(info != null){
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									dropboxBackups.add(info);
									notifyDataSetChanged();
								}
							});
						}
					}
				});
				return null;
			}
			
			@Override
			protected Void doInBackground(Void... arg0) {
				return loadInBackground();
			}
			
			@Override
			protected void onPostExecute(Void result) {
				finishLoading(result);
			}						
		}
		
		void deleteSelectedSdcard(){
			deleteSelected(true);
		}
		
		void deleteSelectedDropbox(){
			deleteSelected(false);
		}

		@Override
		public int getCount() {
			// The two extra rows are the SD card header and the Dropbox header.
			return sdcardBackups.size() + dropboxBackups.size() + 2;
		}

		@Override
		public Object getItem(int position) {
			int type = getItemViewType(position);
			if(type == BACKUP_FROM_SDCARD){
				return sdcardBackups.get(position - 1);
			}else if(type == BACKUP_FROM_DROPBOX){
				// For example, with 3 SD card backups, position 5 gives Dropbox index 5 - 2 - 3 =
				// 0.
				return dropboxBackups.get(position - 2 - sdcardBackups.size());
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			// Header positions are tested first, so the position <= size test below only sorts
			// backup rows.
			if(position == 0){
				return ACCOUNT_HEADER;
			}else if(position == sdcardBackups.size()+1){
				return DROPBOX_ACCOUNT_HEADER;
			}else{
				if(position <= sdcardBackups.size()){
					return BACKUP_FROM_SDCARD;
				}else{
					return BACKUP_FROM_DROPBOX;
				}
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			View content = convertView;
			if(type == ACCOUNT_HEADER){
				// Header views are reused only for the same view type, so their buttons get
				// listeners once, when the view is first inflated.
				if(content == null){
					content = inflater.inflate(R.layout.item_to_manage_common_header, null);					
					
					Button selectAllBtn = (Button)content.findViewById(R.id.button_select_all);
					selectAllBtn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							ArrayList<Boolean> checkList = new ArrayList<Boolean>();
							for(int i=0;i<sdcardBackups.size();i++){
								checkList.add(sdcardBackups.get(i).selected);
							}
							// If any row is unchecked, all become checked; only when all are
							// checked are they all cleared. An empty list has no false entry, so
							// the clearing branch runs over nothing.
							if(checkList.contains(false)){
								for(BackupInfo info : sdcardBackups){
									info.selected = true;
								}
							}else{
								for(BackupInfo info : sdcardBackups){
									info.selected = false;
								}
							}							
							notifyDataSetChanged();
						}
					});
					
					Button deleteBtn = (Button)content.findViewById(R.id.button_delete);
					deleteBtn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							ArrayList<String> selectedNames = new ArrayList<String>();
							// The service is started first; then, for each package still marked
							// selected, the files in its folder under mms_tmp are removed,
							// followed by the folder.
							deleteSelectedSdcard();
							for (int i =0; i < sdcardBackups.size(); i++){
								BackupInfo bufferInfo = sdcardBackups.get(i);
								if (bufferInfo.selected){
									String selectedName = bufferInfo.name;
									File tempDir = new File(Environment.getExternalStorageDirectory() + "/" + StorageUtil.appDirName + "/mms_tmp/" + selectedName);
									if (tempDir.exists()){
										File[] children = tempDir.listFiles();
										for (File child : children)
											child.delete();
										tempDir.delete();
									}
								}
							}
						}
					});
				}
			}else if(type == DROPBOX_ACCOUNT_HEADER){
				if(content == null){
					content = inflater.inflate(R.layout.item_to_manage_dropbox_header, null);															
					
					Button refreshButton = (Button)content.findViewById(R.id.button_refresh);
					refreshButton.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View arg0) {
							// Without a login, mode 1 is stored and this adapter becomes the auth
							// listener, so onFinishAuthentication fetches the list once the login
							// completes.
							if(dropboxHelper.isAuthenticated()){
								fetchDropboxBackups();
							}else{
								mode = 1;
								dropboxHelper.setAuthListener(BackupListAdapter.this);
								dropboxHelper.startAuthentication(getActivity());
							}
						}	
					});
					
					Button selectAllBtn = (Button)content.findViewById(R.id.button_select_all);
					selectAllBtn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							ArrayList<Boolean> checkList = new ArrayList<Boolean>();
							for(int i=0;i<dropboxBackups.size();i++){
								checkList.add(dropboxBackups.get(i).selected);
							}
							if(checkList.contains(false)){
								for(BackupInfo info : dropboxBackups){
									info.selected = true;
								}
							}else{
								for(BackupInfo info : dropboxBackups){
									info.selected = false;
								}
							}
							notifyDataSetChanged();
						}
					});
					
					Button deleteBtn = (Button)content.findViewById(R.id.button_delete);
					deleteBtn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							// Without a login, mode 2 makes onFinishAuthentication run the Dropbox
							// delete after the login completes.
							if(dropboxHelper.isAuthenticated()){
								deleteSelectedDropbox();
							}else{
								mode = 2;
								dropboxHelper.setAuthListener(BackupListAdapter.this);
								dropboxHelper.startAuthentication(getActivity());
							}
						}
					});					
				}
			}else if(type == BACKUP_FROM_SDCARD){
				// The SD card header is at position 0, so row 1 is index 0.
				final int index = position - 1;
				if(content == null){
					content = inflater.inflate(R.layout.item_to_manage, null);
					
					// The holder keeps the row's views, so a reused view skips the findViewById
					// lookups.
					BackupItemHolder holder = new BackupItemHolder();
					holder.nameView = (TextView)content.findViewById(R.id.backup_name);
					holder.noteView = (TextView)content.findViewById(R.id.backup_note);					
					holder.checkBox = (CheckBox)content.findViewById(R.id.check_box_id);
					content.setTag(holder);
				}
				BackupItemHolder holder = (BackupItemHolder)content.getTag();		
					
				holder.nameView.setText(sdcardBackups.get(index).name);
				// Without a note, backupTime is read as milliseconds and shown in local time; a
				// value that cannot be parsed leaves the line empty.
				if(sdcardBackups.get(index).note.length() > 0){
					holder.noteView.setText(sdcardBackups.get(index).note);
				}else{
					try {
						Time t=new Time(Time.getCurrentTimezone());
						t.set(Long.parseLong(sdcardBackups.get(index).backupTime));
						holder.noteView.setText(t.format("%Y.%m.%d %H:%M"));
					} catch (Exception e) {
						e.printStackTrace();
						holder.noteView.setText("");
					}
				}
				// The reused checkbox may still carry the listener for an earlier row; removing it
				// before setChecked keeps that old listener from writing this row's state into
				// another BackupInfo.
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setChecked(sdcardBackups.get(index).selected);
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						sdcardBackups.get(index).selected = isChecked;
					}
				});
			}else if(type == BACKUP_FROM_DROPBOX){
				// For example, with 3 SD card backups, position 5 is index 0, after the SD card
				// header, 3 SD card rows and the Dropbox header.
				final int index = position - sdcardBackups.size() - 2;
				if(content == null){
					content = inflater.inflate(R.layout.item_to_manage, null);

					BackupItemHolder holder = new BackupItemHolder();
					holder.nameView = (TextView)content.findViewById(R.id.backup_name);
					holder.noteView = (TextView)content.findViewById(R.id.backup_note);
					holder.checkBox = (CheckBox)content.findViewById(R.id.check_box_id);
					content.setTag(holder);
				}
				
				BackupItemHolder holder = (BackupItemHolder)content.getTag();
				holder.nameView.setText(dropboxBackups.get(index).name);
				if(dropboxBackups.get(index).note.length() > 0){
					holder.noteView.setText(dropboxBackups.get(index).note);
				}else{
					// Without a note, the backup time is shown, read as milliseconds as for SD
					// card rows, and a time that cannot be parsed leaves the line blank.
					try {
						Time t=new Time(Time.getCurrentTimezone());
						t.set(Long.parseLong(dropboxBackups.get(index).backupTime));
						holder.noteView.setText(t.format("%Y.%m.%d %H:%M"));
					} catch (Exception e) {
						e.printStackTrace();
						holder.noteView.setText("");
					}
				}
				// As with SD card rows, the old listener is removed before the state is restored,
				// so the restore writes to no other row.
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setChecked(dropboxBackups.get(index).selected);
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						dropboxBackups.get(index).selected = isChecked;
					}
				});
			}else {
				content = null;
			}
			return content;
		}
	}
}
