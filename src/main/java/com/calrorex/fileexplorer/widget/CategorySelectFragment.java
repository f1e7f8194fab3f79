/*
 * Shows a selectable list of phone data categories with their item counts and sends the chosen
 * ones to a connected device. onCreate starts a background thread that counts each category
 * (loadData) and then posts message 5 to the static handler, which copies the counts into the rows
 * on the UI thread (refreshView). Checkbox taps change the row flags and, for file categories, the
 * activity's per-category selection maps; computeTotalSize reads those maps back. Sending is a
 * chain of background calls, each posting a result code to MessageHandler: connect (2), optional
 * recipient check (1), free-space check (3), then a switch to the sending fragment.
 */
package com.calrorex.fileexplorer.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrorex.fileexplorer.model.FileCategoryHelper;
import com.calrorex.fileexplorer.model.category.Category;
import com.calrorex.fileexplorer.model.FileInfo;
import com.calrorex.fileexplorer.model.StorageHelper;
import com.calrorex.fileexplorer.util.FileUtil;
import com.galvador.panfone.R;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.apps.BookmarkSync;
import com.galvador.syncdroid.apps.CallLogSync;
import com.galvador.syncdroid.apps.ContactSyncHandler;
import com.galvador.syncdroid.apps.MmsManager;
import com.galvador.syncdroid.transfer.DataSender;
import com.zennora.WifiApAdmin;
import com.zennora.WifiManagerHelper;
import com.zennora.connection.DeviceInfo;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class CategorySelectFragment extends Fragment implements FileExplorerTabActivity.BackCallback{
	public final static String TAG = CategorySelectFragment.class.getSimpleName();
	
	private FileExplorerTabActivity activity;
	private View rootView;
	
	/**
	 * Mixed units: for SMS, bookmarks, call logs and contacts it adds selected item counts, and
	 * for apps, pictures, music and video it adds file bytes; it decides whether sending starts
	 * and is compared against the recipient's free space.
	 */
	long totalSize = 0;
	/**
	 * Stays false until the first onViewCreated, so only the first onCreateView shows the loading
	 * state; a rebuilt view shows the controls at once.
	 */
	boolean viewCreated = false;
	
	private ListView categoryList;
	private CategoryAdapter adapter;
	private FrameLayout loadingProgress;
	private TextView totalSizeText;
	private FrameLayout checkboxArea;
	private LinearLayout sendButton;
	
	/**
	 * Fixed slots: 0 SMS, 1 bookmark, 2 call log, 3 contact, 4 apps, 5 pictures, 6 music, 7 video,
	 * 8 the All entry. The list shows slots 0 to 7, but updateCheckboxAll reads all nine.
	 */
	private CategoryItem[] items = new CategoryItem[9];
	
	/**
	 * Filled by loadData on a worker thread and copied into items by refreshView; a negative
	 * result from a counting call is stored as 0.
	 */
	private int smsCount = 0;
	private int bookmarkCount = 0;
	private int callLogCount = 0;
	private int contactCount = 0;
	private int apkCount = 0;
	private int musicCount = 0;
	private int videoCount = 0;
	private int pictureCount = 0;
	private int pictureCountExtra = 0;
	private LoadTask loadTask = null;	 
	
	/**
	 * 数据处理handler
	 */
	public static Handler handler;

	/**
	 * Sends a broadcast carrying a finish action and returns true, so the back press always counts
	 * as handled here.
	 */
	@Override
	public boolean isBackHandled() {
		Intent intent = new Intent("com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast");
		intent.putExtra("com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast", "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast.finish");
		activity.sendBroadcast(intent);
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = (FileExplorerTabActivity)getActivity();

		// Made here, on the main thread, so messages from the worker threads are handled on the UI
		// thread. The field is static, so each new fragment replaces the previous handler.
		handler = new MessageHandler(this,activity);

		initItems();
		adapter = new CategoryAdapter();
		// Counting queries content providers and scans storage, so it runs off the UI thread.
		// Message 5 then runs refreshView, which uses views made in onCreateView.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadData();
				handler.sendEmptyMessage(5);
			}
		}).start();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		viewCreated = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		activity.currentFragment = this;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_huanji_select_main, container, false);
		activity.setActionBarVisible(true);
		
		categoryList = (ListView)rootView.findViewById(R.id.list_category);
		loadingProgress = (FrameLayout)rootView.findViewById(R.id.loading_progress);
		totalSizeText = (TextView)rootView.findViewById(R.id.text_mb_all);
		checkboxArea = (FrameLayout)rootView.findViewById(R.id.file_checkbox_area);
		ImageView cb = (ImageView)checkboxArea.findViewById(R.id.file_checkbox_all);
		cb.setImageResource(checkboxArea.isSelected() ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
		
		// Select-all toggles its own state and copies it to every listed row: selectedCount
		// becomes the full count or 0. File rows also rebuild their activity maps through
		// updateSelection, because computeTotalSize takes rows 4 to 7 from those maps.
		checkboxArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkboxArea.setSelected(!checkboxArea.isSelected());
				boolean selected = checkboxArea.isSelected();
				ImageView cb = (ImageView)checkboxArea.findViewById(R.id.file_checkbox_all);
				cb.setImageResource(selected ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
				
				for(int i = 0; i < adapter.getCount(); i++){
					CategoryItem item = (CategoryItem)adapter.getItem(i);
					item.selected = selected;
					item.selectedCount = selected ? item.count : 0;
					if(item.expandable){
						updateSelection(item);
					}
				}
				
				adapter.notifyDataSetChanged();
				updateCheckboxAll();
				refreshTotalSize();
			}
		});
		
		updateCheckboxAll();
		refreshTotalSize();
		
		
		sendButton = (LinearLayout)rootView.findViewById(R.id.btn_confirm_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// totalSize is 0 only when nothing is selected, because record rows add counts and
				// file rows add byte sizes. In that case a toast appears instead of a connection
				// attempt.
				if(totalSize> 0){
					//发送文件
					ContentResolver contentResolver = activity.getContentResolver();
					DataSender dataSender = DataSender.getInstance(contentResolver);
					sendSelectedFiles(dataSender, contentResolver);
				}
				else{
					Toast.makeText(getActivity(), R.string.select_at_least_one, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// While loading, the spinner is shown, the send button ignores taps and select-all is
		// hidden; refreshView reverses all three once the counts arrive.
		if(!viewCreated){
			loadingProgress.setVisibility(View.VISIBLE);
			sendButton.setClickable(false);
			checkboxArea.setVisibility(View.GONE);
		}
		else{
			loadingProgress.setVisibility(View.GONE);
			sendButton.setClickable(true);
			checkboxArea.setVisibility(View.VISIBLE);
		}
		
		categoryList.setAdapter(adapter);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}
	
	/**
	 * One list row. expandable marks categories backed by files (apps, pictures, music, video,
	 * All), whose selection lives in the activity's maps; the record rows keep only the selected
	 * flag and count.
	 */
	private class CategoryItem{
		String name;
		boolean expandable = true;
		boolean selected = false;
		int count = 0;
		int selectedCount = 0;
		int iconRes = 0;
		Category category = Category.All;
	}
	
	/**
	 * Builds the activity's selection map for one category from the row's flag. When selected, the
	 * map is cleared and refilled with every non-null file from the category's groups, keyed by
	 * filePath, so duplicate paths leave one entry. Apps come from the activity's app list
	 * instead. When unselected, the map is just cleared.
	 */
	private void updateSelection(CategoryItem item){
		
		HashMap<String, FileInfo> map = activity.getMapByCategory(item.category);
		if(item.selected){
			map.clear();
			if(item.category != Category.Apk){
				HashMap<String, ArrayList<FileInfo>> groups = activity.getGroupMap(item.category);
				StorageHelper helper = activity.getStorageHelper();
				for(ArrayList<FileInfo> files : groups.values()){
					for(FileInfo file : files){
						if(file != null){
							// A categoryId of 0 means it has not been resolved yet, so it is
							// looked up once per file and stored.
							if(file.categoryId == 0)
								file.categoryId = helper.getFileCategory(item.category, file.filePath);
							map.put(file.filePath, file);
						}
					}
				}
			}
			else{
				ArrayList<FileInfo> apps = activity.getAppList();
				for(FileInfo app : apps){
					map.put(app.filePath, app);
				}
			}
		}
		else{
			map.clear();
		}
	}
	
	private class CategoryAdapter extends BaseAdapter{

		public class ViewHolder{
			ImageView icon;
			LinearLayout infoLayout;
			TextView nameText;
			TextView countText;
			FrameLayout checkboxArea;
		}
		
		@Override
		public int getCount() {
			// Leaves out the last slot, the All entry, so only slots 0 to 7 appear as rows.
			return items.length - 1;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the ViewHolder stored in the view's tag. Click listeners
		 * are set again on every bind, so each one always acts on the item at the current
		 * position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) { 
			ViewHolder holder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(activity).inflate(R.layout.huanji_main_category_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.file_image);
				holder.infoLayout = (LinearLayout)convertView.findViewById(R.id.file_info_layout);
				holder.nameText = (TextView)convertView.findViewById(R.id.file_name);
				holder.countText = (TextView)convertView.findViewById(R.id.file_count);
				holder.checkboxArea = (FrameLayout)convertView.findViewById(R.id.file_checkbox_area);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			final CategoryItem item = items[position];
			if(item != null){
				holder.icon.setImageResource(item.iconRes);
				holder.nameText.setText(item.name);
				// A category with nothing in it hides its count and checkbox, so it can't be
				// selected.
				if(item.count == 0){
					holder.countText.setVisibility(View.GONE);
					
					holder.checkboxArea.setVisibility(View.GONE);
				}
				else{
					holder.countText.setVisibility(View.VISIBLE);
					// For example, 2 of 5 selected shows "(2/5)".
					holder.countText.setText(String.format("(%d/%d)", item.selectedCount, item.count));
					holder.checkboxArea.setVisibility(View.VISIBLE);
				}
				
				boolean selected = item.selected;
				ImageView cb = (ImageView)convertView.findViewById(R.id.file_checkbox);
				cb.setImageResource(item.selected ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
				holder.checkboxArea.setSelected(selected);
				
				// File rows open the scan fragment at that category so single files can be picked.
				// The All category opens the main fragment instead.
				if(item.expandable){
					holder.infoLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FileExplorerTabActivity activity = CategorySelectFragment.this.activity;
							if(item.category != Category.All){
								CategoryFragment fragment = (CategoryFragment)(activity.getScanFragment());
								if(fragment != null){
									activity.replaceFragment(fragment);
									fragment.showCategory(item.category);
								}
								
								// The flag is raised only when every app is selected, for example
								// selectedCount 12 with count 12.
								if(item.category == Category.Apk && item.selectedCount == item.count){
									CategoryFragment.allAppsSelected = true;
								}
							}
							else{
								Fragment fragment = activity.getMainFragment();
								if(fragment != null)
									activity.replaceFragment(fragment);
							}
							
						}
					});
					// Unlike the record rows below, this handler also rewrites the activity's
					// selection map before the total is recomputed, so the byte size shown matches
					// the new flag.
					holder.checkboxArea.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							item.selected = !item.selected;
							item.selectedCount = item.selected ? item.count : 0;
							ImageView cb = (ImageView)v.findViewById(R.id.file_checkbox);
							cb.setImageResource(item.selected ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
							
							updateSelection(item);
							notifyDataSetChanged();
							updateCheckboxAll();
							refreshTotalSize();
						}
					});
				}
				else{
					// Record rows have no backing map, so toggling changes only the flag and count
					// that computeTotalSize and saveSelectionState read.
					holder.checkboxArea.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							item.selected = !item.selected;
							item.selectedCount = item.selected ? item.count : 0;
							ImageView cb = (ImageView)v.findViewById(R.id.file_checkbox);
							cb.setImageResource(item.selected ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
							
							notifyDataSetChanged();
							updateCheckboxAll();
							refreshTotalSize();
						}
					});
				}
				
				
			}
			
			return convertView;
		}
		
	}
	
	
	
	/**
	 * Stops at the first unselected slot; the select-all box is checked only if every one of the
	 * nine slots is selected.
	 */
	private void updateCheckboxAll(){
		boolean all = true;
		for(CategoryItem item : items){
			all = item.selected;
			if(!all){
				break;
			}
		}
		ImageView cb = (ImageView)checkboxArea.findViewById(R.id.file_checkbox_all);
		cb.setImageResource(all ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
		checkboxArea.setSelected(all);
	}
	
	private void refreshTotalSize(){
		totalSize = computeTotalSize();
		String showSize = FileUtils.formatSize(totalSize);
		totalSizeText.setText(showSize);
	}
	
	/**
	 * Slots 0 to 3 add their selectedCount. For slots 4 to 7 the selection map decides:
	 * selectedCount becomes the map size, selected becomes true when it is non-empty, and each
	 * file adds its fileSize, with a negative size counted as 0. Example: 3 contacts plus two
	 * pictures of 1000 and 2000 bytes gives 3 + 3000 = 3003.
	 */
	private long computeTotalSize(){
		long totalSize = 0;
		
		totalSize += items[0].selectedCount;  // sms
		totalSize += items[1].selectedCount;  // bookmark
		totalSize += items[2].selectedCount;  // calllog
		totalSize += items[3].selectedCount;  // contact
		
		// Rewrites selectedCount and selected for slots 4 to 7, so selections made in the scan
		// fragment show up here.
		HashMap<String, FileInfo> appMap = activity.getMapByCategory(Category.Apk);
		items[4].selectedCount = appMap.size();  // apk
		items[4].selected = items[4].selectedCount > 0;
		long apkSize = 0;
		for(FileInfo file : appMap.values()){
			apkSize += file.fileSize > 0 ? file.fileSize : 0;
		}
		totalSize += apkSize;
		
		HashMap<String, FileInfo> musicMap = activity.getMapByCategory(Category.Music);
		items[6].selectedCount = musicMap.size();  // music
		items[6].selected = items[6].selectedCount > 0;
		long musicSize = 0;
		for(FileInfo file : musicMap.values()){
			musicSize += file.fileSize > 0 ? file.fileSize : 0;
		}
		totalSize += musicSize;
		
		HashMap<String, FileInfo> videoMap = activity.getMapByCategory(Category.Video);
		items[7].selectedCount = videoMap.size();  // video
		items[7].selected = items[7].selectedCount > 0;
		long videoSize = 0;
		for(FileInfo file : videoMap.values()){
			videoSize += file.fileSize > 0 ? file.fileSize : 0;
		}
		totalSize += videoSize;
		
		HashMap<String, FileInfo> picMap = activity.getMapByCategory(Category.Picture);
		items[5].selectedCount = picMap.size();  // picture
		items[5].selected = items[5].selectedCount > 0;
		long picSize = 0;
		for(FileInfo file : picMap.values()){
			picSize += file.fileSize > 0 ? file.fileSize : 0;
		}
		totalSize += picSize;
		
		return totalSize;
	}
	
	/**
	 * Builds the rows in the index order that computeTotalSize, refreshView and saveSelectionState
	 * rely on. Every row starts unselected except the All entry.
	 */
	private void initItems(){
		CategoryItem sms = new CategoryItem();
		sms.name = getString(R.string.option_sms);
		sms.expandable = false;
		sms.selected = false;
		sms.iconRes = R.drawable.icon_sms;
		sms.category = Category.Sms;
		items[0] = sms;
		
		CategoryItem bookmark = new CategoryItem();
		bookmark.name = getString(R.string.option_bookmark);
		bookmark.expandable = false;
		bookmark.selected = false;
		bookmark.iconRes = R.drawable.icon_bookmark;
		bookmark.category = Category.Bookmark;
		items[1] = bookmark;
		
		CategoryItem calllog = new CategoryItem();
		calllog.name = getString(R.string.option_callLog);
		calllog.expandable = false;
		calllog.selected = false;
		calllog.iconRes = R.drawable.icon_calllog;
		calllog.category = Category.CallLog;
		items[2] = calllog;
		
		CategoryItem contact = new CategoryItem();
		contact.name = getString(R.string.option_contact);
		contact.expandable = false;
		contact.selected = false;
		contact.iconRes = R.drawable.icon_contact;
		contact.category = Category.Contact;
		items[3] = contact;
		
		CategoryItem app = new CategoryItem();
		app.name = getString(R.string.option_apk);
		app.expandable = true;
		app.selected = false;
		app.iconRes = R.drawable.icon_app;
		app.category = Category.Apk;
		items[4] = app;
		
		CategoryItem picture = new CategoryItem();
		picture.name = getString(R.string.option_photo);
		picture.expandable = true;
		picture.selected = false;
		picture.iconRes = R.drawable.icon_photo;
		picture.category = Category.Picture;
		items[5] = picture;
		
		CategoryItem audio = new CategoryItem();
		audio.name = getString(R.string.option_audio);
		audio.expandable = true;
		audio.selected = false;
		audio.iconRes = R.drawable.icon_audio;
		audio.category = Category.Music;
		items[6] = audio;
		
		CategoryItem video = new CategoryItem();
		video.name = getString(R.string.option_video);
		video.expandable = true;
		video.selected = false;
		video.iconRes = R.drawable.icon_video;
		video.category = Category.Video;
		items[7] = video;
		
		CategoryItem file = new CategoryItem();
		file.name = getString(R.string.option_file);
		file.expandable = true;
		file.selected = true;
		file.iconRes = R.drawable.icon_video;
		file.category = Category.All;
		items[8] = file;
	}

	/**
	 * Runs on a worker thread and takes only the first entry of the access point's client table.
	 * Its integer IP is turned into a dotted address and connected on the shared server port, and
	 * the result goes to the handler as message 2. With no client, nothing is posted and the
	 * screen stays as it is.
	 */
	public void sendSelectedFiles(final DataSender dataSender, final ContentResolver contentResolver){
		new Thread(new Runnable() {
			@Override
			public void run() {
				DeviceInfo dInfo = null;
				// only the first connected client is used
				for(Iterator<Socket> it = WifiApAdmin.clientSockets.keySet().iterator(); it.hasNext();){
					Socket socket = it.next();
					dInfo = WifiApAdmin.clientSockets.get(socket);
					break;
				}
				if(dInfo != null) {
					String phoneIp = WifiManagerHelper.intToIp(dInfo.getIp());
					boolean connectFlag = dataSender.connect(phoneIp, FileUtil.serverPort);
					Message m = new Message();
					m.what = 2;
					m.obj = connectFlag;
					handler.sendMessage(m);				
				}
			}
		}).start();
		
	}

	/**
	 * Asks the recipient for its device info on a worker thread and posts the integer reply as
	 * message 1.
	 */
	private void checkRecipient(final DataSender dataSender)
	{
		new Thread(new Runnable(){	
			@Override
			public void run() {
				int res = dataSender.requestDeviceInfo();
				Message m = new Message();
				m.what = 1;
				m.obj = res;
				handler.sendMessage(m);
			}			
		}).start();
	}
	
	/**
	 * Asks for the recipient's free internal storage on a worker thread and posts the long result
	 * as message 3; the handler reads it as megabytes and reads -1 as the recipient being gone.
	 */
	private void checkAvailableSpace(final DataSender dataSender)
	{
		new Thread(new Runnable() {		
			@Override
			public void run() {
				long res = dataSender.getInternalCardAvailableSize();
				Message m = new Message();
				m.what = 3;
				m.obj = res;
				handler.sendMessage(m);
			}
		}).start();
	}
	
	
	 // 数据加载
	 void loadData(){
		// Runs on a worker thread. The category helper is refreshed only when the SD card is
		// ready.
		FileCategoryHelper categoryHelper = new FileCategoryHelper(activity);
		
		if(FileUtil.isSDCardReady()){
			categoryHelper.refresh();
		}
		
		
		// Each sync helper is called with a null target and true, and its return value is kept as
		// the category count; a negative value becomes 0 on the next line.
		MmsManager mmsManager = new MmsManager(activity.getContentResolver(), null);
		smsCount = mmsManager.getMessages(null, true);
		smsCount = smsCount >= 0?smsCount:0;
		
		BookmarkSync bookmarkSync = new BookmarkSync(activity.getContentResolver(), null);
		bookmarkCount = bookmarkSync.sendBookmarks(null, true);
		bookmarkCount = bookmarkCount >= 0?bookmarkCount:0;
		
		CallLogSync calllogSync = new CallLogSync(activity.getContentResolver(), null);
		callLogCount = calllogSync.getCallLogs(null, true);
		callLogCount = callLogCount >= 0?callLogCount:0;
		
		ContactSyncHandler contactSync = new ContactSyncHandler(activity.getContentResolver(), null);
		contactCount = contactSync.getAllContacts(null, true);
		contactCount = contactCount >= 0?contactCount:0;
		
		apkCount = activity.loadInstalledApps(false);
		apkCount = apkCount >= 0 ? apkCount : 0;
		
		// After scanning, each picture whose categoryId is still 0 is resolved now, so later
		// selection passes find it set. Music and video below follow the same steps.
		pictureCount = activity.scanCategory(Category.Picture);
		StorageHelper helper = activity.getStorageHelper();
		Collection<ArrayList<FileInfo>> gps = activity.getGroupMap(Category.Picture).values();
		for(ArrayList<FileInfo> g : gps){
			for(FileInfo f : g){
				if(f != null && f.categoryId == 0){
					f.categoryId = helper.getFileCategory(Category.Picture, f.filePath);
				}
			}
		}
		pictureCount = pictureCount >= 0 ? pictureCount : 0;
		pictureCountExtra = pictureCountExtra >= 0 ? pictureCountExtra : 0;
		musicCount = activity.scanCategory(Category.Music);
		helper = activity.getStorageHelper();
		gps = activity.getGroupMap(Category.Music).values();
		for(ArrayList<FileInfo> g : gps){
			for(FileInfo f : g){
				if(f != null && f.categoryId == 0){
					f.categoryId = helper.getFileCategory(Category.Music, f.filePath);
				}
			}
		}
		musicCount = musicCount >= 0 ? musicCount : 0;
		videoCount = activity.scanCategory(Category.Video);
		helper = activity.getStorageHelper();
		gps = activity.getGroupMap(Category.Video).values();
		for(ArrayList<FileInfo> g : gps){
			for(FileInfo f : g){
				if(f != null && f.categoryId == 0){
					f.categoryId = helper.getFileCategory(Category.Video, f.filePath);
				}
			}
		}
		videoCount = videoCount >= 0 ? videoCount : 0;
	}
	 
	 /**
	  * Must run on the UI thread, which message 5 ensures. It fills the counts, enables sending,
	  * hides the spinner, shows select-all and redraws the list. Slot 5 is pictures and slot 6 is
	  * music.
	  */
	 private void refreshView(){
		items[0].count = smsCount;
		items[1].count = bookmarkCount;
		items[2].count = callLogCount;
		items[3].count = contactCount;
		items[4].count = apkCount;
		items[6].count = musicCount;
		items[5].count = pictureCount;
		items[7].count = videoCount;
		
		sendButton.setClickable(true);
		loadingProgress.setVisibility(View.GONE);
		checkboxArea.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	 }
	 
	 // 保存页面上的选中状态
	 private void saveSelectionState(){
			// Passes each category's selected flag and full count to the activity before sending.
			// The picture count adds pictureCountExtra.
			boolean smsSelected = items[0].selected;
			activity.setCategoryState(Category.Sms, smsSelected, smsCount);
				
			boolean bookmarkSelected = items[1].selected;
			activity.setCategoryState(Category.Bookmark, bookmarkSelected, bookmarkCount);	
				
			boolean callLogSelected = items[2].selected;
			activity.setCategoryState(Category.CallLog, callLogSelected, callLogCount);
			
			boolean contactSelected = items[3].selected;
			activity.setCategoryState(Category.Contact, contactSelected, contactCount);
				
			boolean apkSelected = items[4].selected; 
			activity.setCategoryState(Category.Apk, apkSelected, apkCount);
			
			boolean musicSelected = items[6].selected;
			activity.setCategoryState(Category.Music, musicSelected, musicCount);
				
			boolean pictureSelected = items[5].selected;	
			activity.setCategoryState(Category.Picture, pictureSelected, pictureCount+pictureCountExtra);
					
			boolean videoSelected = items[7].selected;
			activity.setCategoryState(Category.Video, videoSelected, videoCount);
		}
	
	 /**
	  * Runs loadData in the background and refreshView on the UI thread. Its fragment field must
	  * be set before execute, and loadTask is cleared when it finishes.
	  */
	 private class LoadTask extends AsyncTask<Void,Integer,Void>{
		 CategorySelectFragment fragment;
		 
		@Override
		protected Void doInBackground(Void... voids) {
			return loadDataInBackground(voids);
		}
		 
		@Override
		protected void onPostExecute(Void result) {
			onPostLoad(result);
		}
		 
		 Void loadDataInBackground(Void... voids){
			fragment.loadData();
			return null;
		 }
		 
		 protected void onPostLoad(Void result){
			 super.onPostExecute(result);
			 fragment.refreshView();
			 loadTask = null;
		 }
	 }
	 
	 
	 /**
	  * message handler
	  */
	  class MessageHandler extends Handler{	
		  /**
		   * Weak references, so pending messages don't keep the fragment or activity alive.
		   * handleMessage reads both without a null check.
		   */
		  WeakReference<CategorySelectFragment> fragment;
		  WeakReference<FileExplorerTabActivity> activity;
			
			MessageHandler(CategorySelectFragment fragment,FileExplorerTabActivity a){
				this.fragment = new WeakReference<CategorySelectFragment>(fragment);
				this.activity = new WeakReference<FileExplorerTabActivity>(a);
			}
			
			/**
			 * Dispatches the result codes the worker threads post: 1 recipient check, 2 connect, 3
			 * free space, 4 close, 5 load finished. DataSender comes from the activity's content
			 * resolver each time.
			 */
			@Override
			public void handleMessage(Message msg) {
				CategorySelectFragment selectFragment = fragment.get();
				FileExplorerTabActivity fileExplorerTabActivity = activity.get();
				
				super.handleMessage(msg);
				DataSender dataSender = DataSender.getInstance(fileExplorerTabActivity.getContentResolver());
				
				switch(msg.what){
				// 1 means the recipient is ready, so the space check follows. 0 shows a
				// default-SMS-app notice and stops the chain. Any other value means the recipient
				// has left, and the activity closes.
				case 1:
					int res = (Integer)msg.obj;
					
					if(res == 1){  // OK
						selectFragment.checkAvailableSpace(dataSender);
					}
					else if(res == 0){
						Toast.makeText(fileExplorerTabActivity, R.string.change_defaultSMS_Galvador, Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(fileExplorerTabActivity, R.string.recipient_has_exited, Toast.LENGTH_LONG).show();
						Activity pFileSelecActivity = selectFragment.getActivity();
						if(pFileSelecActivity != null) pFileSelecActivity.finish();
						
					}
					break;
				// On a successful connection, the selection is saved first, because the SMS check
				// next reads category state back from the activity. Only an SMS selection needs
				// the recipient check before the space check. A failed connection closes the
				// activity.
				case 2:
					boolean connectFlag = (Boolean) msg.obj;	
					if(connectFlag){
						selectFragment.saveSelectionState();
						boolean smsSelected = fileExplorerTabActivity.isCategoryChecked(Category.Sms);
						if(smsSelected)
							selectFragment.checkRecipient(dataSender);
						else
							selectFragment.checkAvailableSpace(dataSender);
					}
					else{
						fileExplorerTabActivity.finish();
					}
					break;
				// The size is in megabytes, so it is scaled to bytes before comparing. Example:
				// 100 MB is 104,857,600 bytes, and a totalSize of 200,000,000 triggers the toast
				// with 190 MB. A size of 0 or less, other than -1, skips the comparison and goes
				// on to sending.
				case 3:
					long availableSize = (Long)msg.obj;
					if(availableSize == -1){
						Toast.makeText(fileExplorerTabActivity, R.string.recipient_has_exited, Toast.LENGTH_LONG).show();
						Activity cFileSelecActivity = selectFragment.getActivity();
						if(cFileSelecActivity != null) cFileSelecActivity.finish();
					}
					else{
						StorageUtil.appendLog("AvaiableSize:"+availableSize + "MB，"+"fileCategorySelectActivity.totalSize："+ selectFragment.totalSize/1024/1024 + "MB");
						if(availableSize > 0 && selectFragment.totalSize > availableSize*1024*1024){
							Toast.makeText(fileExplorerTabActivity, selectFragment.getResources().getString(R.string.free_space) + "：" + availableSize + "MB，"
									+ selectFragment.getResources().getString(R.string.totalsizeselectedfile) + "：" + selectFragment.totalSize/1024/1024 + "MB" , Toast.LENGTH_SHORT).show();
						}
						else{
							// Enough space: moves on to the sending screen.
							Fragment pFragment = fileExplorerTabActivity.getSendingFragment();
							if(pFragment != null)
								fileExplorerTabActivity.replaceFragment(pFragment);
						}
					}
					break;
				// Closes the hosting activity if the fragment is still attached to one.
				case 4:
					Activity dFileSelecActivity = selectFragment.getActivity();
					if(dFileSelecActivity != null) dFileSelecActivity.finish();
					break;
				// Posted by the loading thread from onCreate once the counts are ready.
				case 5:
					CategorySelectFragment.this.refreshView();
					break;
				default:
					break;
					
				}
			}
		}
}
