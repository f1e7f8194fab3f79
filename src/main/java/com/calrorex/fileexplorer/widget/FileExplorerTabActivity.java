/*
 * Hosts the send screen: one fragment container, a custom action-bar title and return button, and
 * the selections and scan results that its fragments read back through getters. onCreate reads the
 * "tab" and "category" intent extras, loads the media store's video file names and adds the
 * category selection fragment as the root screen. Later screens come in through replaceFragment,
 * which pushes a back-stack entry and records currentFragment for back handling. scanCategory and
 * loadInstalledApps refill the per-category folder lists, folder-to-files maps and app list that
 * getFolderList, getGroupMap and getAppList return. A full wake lock is held from onResume to
 * onPause, and onDestroy disconnects the shared DataSender.
 */
package com.calrorex.fileexplorer.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrorex.fileexplorer.model.FileCategoryHelper;
import com.calrorex.fileexplorer.model.ExplorerSettings;
import com.calrorex.fileexplorer.model.FileInfo;
import com.calrorex.fileexplorer.model.FolderInfo;
import com.calrorex.fileexplorer.model.QueryFilter;
import com.calrorex.fileexplorer.model.StorageHelper;
import com.calrorex.fileexplorer.model.category.Category;
import com.calrorex.fileexplorer.util.FileUtil;
import com.galvador.panfone.R;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.transfer.DataSender;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public class FileExplorerTabActivity extends Activity {
	private static final String TAG = FileExplorerTabActivity.class.getSimpleName();
	
	/**
	 * Read by onBackPressed and QuitDialog to decide who handles back; it is only as current as
	 * the last call that set it.
	 */
	Fragment currentFragment;
	ActionMode actionMode;

	private TextView titleView;
	private Button returnButton;
	
	private CategorySelectFragment tabFragment; 
	private MainFragment mainFragment;
	private ScanFragment scanFragment;
	private SendingProgressFragment sendingFragment;
	private StorageHelper storageHelper;
	private List<String> videoNames;
	/**
	 * Filled from the "tab" and "category" intent extras in onCreate, with FileUtil.DEFAULT_TAB
	 * and 0 as the defaults.
	 */
	private int tabIndex = FileUtil.DEFAULT_TAB;
	private int categoryIndex = 0;
	
	/**
	 * Returning true consumes the back press; returning false lets Activity.onBackPressed run,
	 * which pops the fragment back stack.
	 */
	public interface BackInterceptor {
		boolean interceptBack();
	}
	
	/**
	 * Called by QuitDialog just before the activity finishes; its return value is ignored.
	 */
	public interface BackCallback {
		boolean isBackHandled();
	}

	PowerManager powerManager = null;
	/**
	 * Created in onCreate but held only between onResume and onPause.
	 */
	PowerManager.WakeLock wWakeLock = null;

	/**
	 * Per-category selection state written by setCategoryState and read by isCategoryChecked and
	 * getCategoryValue.
	 */
	private boolean smsSelected = false;
	private int smsValue = 0;

	private boolean bookmarkSelected = false;
	private int bookmarkValue = 0;

	private boolean callLogSelected = false;
	private int callLogValue = 0;

	private boolean contactSelected = false;
	private boolean apkSelected = false;
	private boolean pictureSelected = false;
	private boolean musicSelected = false;
	private boolean videoSelected = false;
	private int contactValue = 0;

	/**
	 * Its selection string is passed to every category query in scanCategory.
	 */
	private QueryFilter fileFilter = new QueryFilter();

	private ArrayList<FileInfo> appList = new ArrayList<FileInfo>();

	/**
	 * Picture (p), music (m) and video (v) scan results; each map is keyed by a folder's absolute
	 * path, the same string as that folder's FolderInfo path.
	 */
	private ArrayList<FolderInfo> pFolderList = new ArrayList<FolderInfo>();

	private HashMap<String, ArrayList<FileInfo>> pMapList = new HashMap<String, ArrayList<FileInfo>>();

	private ArrayList<FolderInfo> mFolderList = new ArrayList<FolderInfo>();

	private HashMap<String, ArrayList<FileInfo>> mMapList = new HashMap<String, ArrayList<FileInfo>>();

	private ArrayList<FolderInfo> vFolderList = new ArrayList<FolderInfo>();

	private HashMap<String, ArrayList<FileInfo>> vMapList = new HashMap<String, ArrayList<FileInfo>>();

	/**
	 * Reached only through getMapByCategory; nothing in this class fills them.
	 */
	private HashMap<String, FileInfo> apkFileMap = new HashMap<String, FileInfo>();

	private HashMap<String, FileInfo> musicFileMap = new HashMap<String, FileInfo>();

	private HashMap<String, FileInfo> videoFileMap = new HashMap<String, FileInfo>();

	private HashMap<String, FileInfo> pictureFileMap = new HashMap<String, FileInfo>();

	private QuitDialog quitDialog;

	/**
	 * Returns null for any category other than Apk, Music, Video and Picture.
	 */
	public HashMap<String, FileInfo> getMapByCategory(Category category) {
		HashMap<String, FileInfo> map = null;
		switch (category) {
		case Apk:
			map = apkFileMap;
			break;
		case Music:
			map = musicFileMap;
			break;
		case Video:
			map = videoFileMap;
			break;
		case Picture:
			map = pictureFileMap;
			break;
		}

		return map;
	}

	/**
	 * Confirming dismisses the dialog, lets the current fragment run its BackCallback, then
	 * finishes the activity; declining leaves everything as it was. The activity must be given
	 * through setActivity, and without it confirming only dismisses.
	 */
	public static class QuitDialog extends ConfirmDialogFragment {
		private FileExplorerTabActivity activity;

		@Override
		public void onConfirm() {
			dismiss();
			if (activity != null && activity.currentFragment instanceof BackCallback) {
				BackCallback callback = (BackCallback) activity.currentFragment;
				callback.isBackHandled();
			}
			if (activity != null) {
				activity.finish();
			}
		}

		@Override
		public void onDecline() {
		}

		public void setActivity(FileExplorerTabActivity activity) {
			this.activity = activity;
		}

	}

	private void showQuitDialog() {
		// A new dialog is built only when none is showing, so repeated back presses do not stack
		// dialogs.
		if ((quitDialog == null) || (!quitDialog.isVisible())) {
			Bundle bundle = new Bundle();
			bundle.putString("msg", getString(R.string.clone_progress_finish_receive_dialog_title));
			quitDialog = new QuitDialog();
			quitDialog.setActivity(this);
			quitDialog.setArguments(bundle);
			quitDialog.show(getFragmentManager(), "quit");
		}
	}

	/**
	 * The back-stack entry lets the default back handling pop to the previous screen. A failing
	 * commit is logged and swallowed, and currentFragment is still set to the new fragment.
	 */
	public void replaceFragment(Fragment fragment) {
		Assert.assertNotNull(fragment);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.fragment_container, fragment);
		ft.addToBackStack(null);
		try {
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
			StorageUtil.appendLog(TAG + "  replaceFragment Exception " + e.getMessage());
		}
		currentFragment = fragment;

	}

	/**
	 * Adds without a back-stack entry, so this fragment stays as the root that the back stack pops
	 * down to; the tag lets it be found by CategorySelectFragment.TAG.
	 */
	private void showTabFragment() {
		if (tabFragment == null) {
			tabFragment = new CategorySelectFragment();
		}
		getFragmentManager().beginTransaction().add(R.id.fragment_container, tabFragment, CategorySelectFragment.TAG)
				.commit();
		currentFragment = tabFragment;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * currentFragment is set by replaceFragment and showTabFragment, and the root screen sets it
	 * again in its onStart, so after a pop back to the root it names the root. A fragment that is
	 * not a BackInterceptor always gets the quit dialog.
	 */
	@Override
	public void onBackPressed() {
		if (currentFragment instanceof BackInterceptor) {
			BackInterceptor fragment = (BackInterceptor) currentFragment;
			boolean intercepted = fragment.interceptBack();
			if (!intercepted) {
				super.onBackPressed();
			}
		} else {
			showQuitDialog();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pager);
		powerManager = (PowerManager) getSystemService(Activity.POWER_SERVICE);   
		wWakeLock = this.powerManager. newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		ActionBar bar = getActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(R.layout.common_view_title_bar);
		// Options 0 with this mask clears only the home and title flags, leaving the custom view
		// as the bar's sole content.
		bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		titleView  = (TextView) findViewById(R.id.title_text);
		titleView.setText(R.string.exchange_send_title);
		returnButton = (Button) findViewById(R.id.return_view);
		// The on-screen return button goes through the same path as the hardware back key.
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		storageHelper = new StorageHelper(StorageUtil.context);
		Bundle bundle = getIntent().getExtras();
		if(null != bundle){
			tabIndex = bundle.getInt("tab", FileUtil.DEFAULT_TAB);
			categoryIndex = bundle.getInt("category", 0);
		}
		// Loaded before the first fragment appears, because scanCategory for Video filters against
		// this list.
		videoNames = loadVideoNames();
		showTabFragment();
	}

	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        DataSender.getInstance(getContentResolver()).disconnect();
    }

	@Override
	protected void onPause() {
		super.onPause();
		wWakeLock.release();
	}

	/**
	 * 从媒体库中读取所有视频的文件名
	 * 
	 * @return
	 */
	public List<String> loadVideoNames() {
		List<String> videoNameList = new ArrayList<String>();
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = getContentResolver().query(uri, new String[] {
			MediaStore.Video.VideoColumns.DATA
		}, null, null, null);

		while (cursor.moveToNext()) {
			String pathName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
			String videoName = pathName.substring(pathName.lastIndexOf("/") + 1);
			videoNameList.add(videoName);
		}
		cursor.close();
		return videoNameList;
	}

	@Override
	protected void onResume() {
		super.onResume();
		wWakeLock.acquire();
	}

	/**
	 * Groups the category's files by folder and returns the total file count. Music and Video fill
	 * their own lists; every other category refills the picture list and map. The cursor only
	 * finds folders: each folder's files come from listing it with the category filter, so files
	 * the cursor did not return are counted too. Example: rows /a/1.jpg, /a/2.jpg, /b/3.jpg list
	 * /a on the first row with cover /a/1.jpg, skip the second row, then list /b.
	 */
	public int scanCategory(Category categoryType) {
		FileCategoryHelper fileHelper = new FileCategoryHelper(this);
		Set<String> set = new HashSet<String>();
		int totalCount = 0;
		List<FolderInfo> folderList = null;
		HashMap<String, ArrayList<FileInfo>> mapList = null;
		switch (categoryType) {
		case Picture:
			folderList = pFolderList;
			mapList = pMapList;
			break;
		case Music:
			folderList = mFolderList;
			mapList = mMapList;
			break;
		case Video:
			folderList = vFolderList;
			mapList = vMapList;
			break;
		default:
			folderList = pFolderList;
			mapList = pMapList;
			break;
		}
		// Cleared first so a rescan replaces, not extends, the previous result that getters have
		// handed out.
		folderList.clear();
		mapList.clear();
		if (set == null) {
			set = new HashSet<String>();
		} else {
			set.clear();
		}
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver mContentResolver = getContentResolver();

		Cursor mCursor = fileHelper.query(categoryType, fileFilter.getSelection());
		String firstImage = null;
		while (mCursor.moveToNext()) {
			// 获取文件的路径
			String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			if (firstImage == null) {
				firstImage = path;
			}
			// 获取该文件的父路径名
			File fileElement = new File(path);
			File parentFile = fileElement.getParentFile();
			// A path with no parent directory cannot be grouped, so it is skipped.
			if (parentFile == null) {
				continue;
			}
			String dirPath = parentFile.getAbsolutePath();
			// 利用一个HashSet防止多次扫描同一个文件夹
			if (set.contains(dirPath)) {
				continue;
			} else {
				set.add(dirPath);
			}
			FolderInfo folder = new FolderInfo();
			folder.setPath(dirPath);
			folder.setCoverPath(path);

			File[] files = parentFile.listFiles(fileHelper.getCategoryFilter(categoryType));
			// listFiles returns null when the path is not a readable directory; such folders, and
			// folders with no matching files, are not added. A folder can still be added with a
			// count of 0 when every listed file is filtered out below.
			if (files != null && files.length > 0) {
				ArrayList<FileInfo> categoryFileList = new ArrayList<FileInfo>();
				int count = 0;
				for (File file : files) {
					String fileName = file.getAbsolutePath();
					if (FileUtil.isNormalFile(fileName) && FileUtil.shouldShowFile(fileName)) {
						FileInfo fileInfo = FileUtil.createFileInfo(file, fileHelper.getFilter(),
								ExplorerSettings.getInstance().getDisplayOption());
						if (fileInfo == null) {
							continue;
						}
						// A video file is kept only if the media store knows a video with the same
						// file name.
						if (categoryType.toString().equals("Video")) {
							if (videoNames.contains(fileInfo.fileName)) {
								categoryFileList.add(fileInfo);
								count++;
							}
						} else {
							categoryFileList.add(fileInfo);
							count++;
						}
					}
				}
				totalCount += count;
				folder.setCount(count);
				mapList.put(folder.getPath(), categoryFileList);
				folderList.add(folder);
			}
		}

		mCursor.close();
		return totalCount;
	}

	public ArrayList<FileInfo> getAppList() {
		return appList;
	}

	
	/**
	 * Returns the live list, not a copy, so a later scanCategory changes what the caller holds;
	 * categories other than the three listed give null.
	 */
	public ArrayList<FolderInfo> getFolderList(Category pictureType) {
		ArrayList<FolderInfo> folderList = null;
		switch (pictureType) {
		case Picture:
			folderList = pFolderList;
			break;
		case Music:
			folderList = mFolderList;
			break;
		case Video:
			folderList = vFolderList;
			break;
		}
		return folderList;
	}

	public HashMap<String, ArrayList<FileInfo>> getGroupMap(Category pictureType) {
		HashMap<String, ArrayList<FileInfo>> mapList = null;
		switch (pictureType) {
		case Picture:
			mapList = pMapList;
			break;
		case Music:
			mapList = mMapList;
			break;
		case Video:
			mapList = vMapList;
			break;
		}
		return mapList;
	}

	public StorageHelper getStorageHelper() {
		return storageHelper;
	}

	public void setActionMode(ActionMode actionMode) {
		this.actionMode = actionMode;
	}

	public ActionMode getActionMode() {
		return actionMode;
	}

	/**
	 * Sms, Bookmark, CallLog and Contact store flag and value apart. Apk, Music, Picture and Video
	 * store only their flag.
	 */
	public void setCategoryState(Category categoryType, boolean selected, int value) {
		switch (categoryType) {
		case Sms:
			smsSelected = selected;
			smsValue = value;
			break;
		case Bookmark:
			bookmarkSelected = selected;
			bookmarkValue = value;
			break;
		case CallLog:
			callLogSelected = selected;
			callLogValue = value;
			break;
		case Contact:
			contactSelected = selected;
			contactValue = value;
			break;
		case Apk:
			apkSelected = selected;
			break;
		case Music:
			musicSelected = selected;
			break;
		case Picture:
			pictureSelected = selected;
			break;
		case Video:
			videoSelected = selected;
			break;
		}
	}

	/**
	 * Categories not listed in the switch report false.
	 */
	public boolean isCategoryChecked(Category categoryType) {
		boolean selected = false;
		switch (categoryType) {
		case Sms:
			selected = smsSelected;
			break;
		case Bookmark:
			selected = bookmarkSelected;
			break;
		case CallLog:
			selected = callLogSelected;
			break;
		case Contact:
			selected = contactSelected;
			break;
		case Apk:
			selected = apkSelected;
			break;
		case Music:
			selected = musicSelected;
			break;
		case Picture:
			selected = pictureSelected;
			break;
		case Video:
			selected = videoSelected;
			break;
		}
		return selected;
	}

	/**
	 * Only Sms, Bookmark, CallLog and Contact store a value; every other category gives 0.
	 */
	public int getCategoryValue(Category categoryType) {
		int value = 0;
		switch (categoryType) {
		case Sms:
			value = smsValue;
			break;
		case Bookmark:
			value = bookmarkValue;
			break;
		case CallLog:
			value = callLogValue;
			break;
		case Contact:
			value = contactValue;
			break;
		}
		return value;
	}

	/**
	 * With system true it collects system and updated system apps, with false only the others.
	 * When the package query fails or returns nothing it returns 0 and leaves the previous appList
	 * unchanged; otherwise it rebuilds the list and returns how many entries were added.
	 */
	public int loadInstalledApps(boolean system) {
		Context context = StorageUtil.context;
		int appCounts = 0;
		PackageManager pkgMgt = context.getPackageManager();
		List<PackageInfo> packageList = null;
		try {
			packageList = pkgMgt.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (RuntimeException e) {
			StorageUtil.appendLog(TAG + " " + e.getMessage());
		}

		if (null == pkgMgt || null == packageList || packageList.size() <= 0) {
			return 0;
		}
		appList.clear();
		for (PackageInfo packageInfo : packageList) {
			ApplicationInfo app = packageInfo.applicationInfo;
			// An updated system app counts as system even if FLAG_SYSTEM is not set.
			boolean isSystem = (((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
			if (app.flags == 262144) {
			}

			if (system == isSystem) {
				CharSequence appLabel = app.loadLabel(pkgMgt);
				String name = appLabel.toString();
				// An empty label falls back to the package name.
				if (TextUtils.isEmpty(name)) {
					name = packageInfo.packageName;
				}

				String sourceExt = app.publicSourceDir;
				File sourceFile = new File(sourceExt);
				// Apps whose public APK path does not exist on disk are skipped.
				if (sourceFile == null || !sourceFile.exists()) {
					continue;
				}
				String sourcePath = sourceFile.getAbsolutePath();
				if (!FileUtil.isNormalFile(sourcePath)) {
					continue;
				}

				if (!FileUtil.shouldShowFile(sourcePath)) {
					continue;
				}
				FileInfo fileInfo = FileUtil.getFileInfo(sourcePath);
				if (fileInfo != null) {
					// The file entry is renamed to the app's label and tagged with its uid, so
					// list code shows the app and not the APK file name.
					fileInfo.fileName = name;
					fileInfo.uid = app.uid;
					appList.add(fileInfo);
					appCounts++;
				}

			}
		}
		return appCounts;
	}

	/**
	 * Created once and reused, so switching back to a screen shows the same fragment instance.
	 */
	public Fragment getMainFragment() {
		if (mainFragment == null) {
			mainFragment = new MainFragment();
		}
		return mainFragment;
	}

	public Fragment getScanFragment() {
		if (scanFragment == null) {
			scanFragment = new ScanFragment();
		}
		return scanFragment;
	}

	public Fragment getSendingFragment() {
		if (sendingFragment == null) {
			sendingFragment = new SendingProgressFragment();
		}
		return sendingFragment;
	}
	
	/**
	 * An overload taking String: it writes into the custom title bar view, not the action bar's
	 * own title.
	 */
	public void setTitle(String str) {
		titleView.setText(str);
	}
	
	public View getReturnView() {
		return returnButton;
	}
	
	public void onTabReselected() {
	}
	
	public void setActionBarVisible(boolean visible) {
        ActionBar actionBar = getActionBar();
        if (!visible) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
