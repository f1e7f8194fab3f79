/*
 * Settings screen for choosing the storage volume and for granting document-tree access to an
 * external card. onCreate fills the volume list from StorageVolumes, labelling each entry with its
 * free and total size and storing its absolute path as the value. A new pick, seen by the
 * preference listener that is active between onResume and onPause, updates SdcardPathManager,
 * notifies LocalBackupService and rescans backups. On Lollipop and later, tapping the permission
 * item opens the system tree picker. Its result finds or creates the app folder, stores both URIs
 * under "Settings" and keeps the grant across restarts.
 */
package com.galvador.syncdroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.Toast;

import com.galvador.panfone.R;
import com.galvador.syncdroid.path.SdcardPathManager;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public class SpPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Map<String, File> storagePaths;
    /**
     * Request code that onActivityResult matches against the tree picker launched in
     * onPreferenceTreeClick.
     */
    private int treeRequestCode = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Cancelled or failed picker results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri uri = null;
            if (requestCode == treeRequestCode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Perform operations on the document using its URI.
                    uri = resultData.getData();
                    DocumentFile df = DocumentFile.fromTreeUri(this, uri);
                    // An existing app folder under the chosen tree is reused, and one is created
                    // only when none exists. If creation fails, nothing is saved and no permission
                    // is kept.
                    DocumentFile docUri = df.findFile(StorageUtil.appDirName);
                    if (docUri == null) {
                        docUri = df.createDirectory(StorageUtil.appDirName);
                        if (docUri == null) {
                            Log.d("preferenceActivity", "创建目录失败");
                            StorageUtil.appendLog("create program folder failed on extcard");
                            return;
                        }
                    }
                    uri = docUri.getUri();

                    SharedPreferences.Editor edit = getSharedPreferences("Settings", Activity.MODE_PRIVATE).edit();
                    if (uri != null) {
                        edit.putString("docUri", uri.toString());
                    }
                    // rootDocUri keeps the tree the user picked, and docUri keeps the app folder
                    // inside it.
                    edit.putString("rootDocUri", resultData.getData().toString());
                    // commit is synchronous, so both values are stored before the refresh call
                    // below runs.
                    edit.commit();
                    StorageUtil.isUsingDocumentTree(false);//refresh


                    try {
                        // Only the read and write grant bits returned with the result are passed
                        // on. If takePersistableUriPermission throws, the error is logged and the
                        // saved URIs stay.
                        int flags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        StorageUtil.context.getContentResolver().takePersistableUriPermission(resultData.getData(), flags);
                    } catch (Exception e) {
                        e.printStackTrace();
                        StorageUtil.appendLog(e.getMessage());
                    }

                }

            }


        }

    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

        ListPreference sdcardSelector = (ListPreference) this.findPreference("sdcard_list_preference");
        // The summary shows the current path even if no volume list can be built.
        sdcardSelector.setSummary(SdcardPathManager.getInstance().getSdcardPath());

        this.storagePaths = StorageVolumes.getStorageVolumes(this);
        if (this.storagePaths != null) {
            Collection<File> values = this.storagePaths.values();
            int i = 0;
            // Both arrays are sized to the volume count. i also advances for a null File, so that
            // slot stays null in both arrays; three volumes with the middle one null give [x,
            // null, z].
            String[] entries = new String[values.size()];
            String[] entryValues = new String[values.size()];
            for (File f:values) {
                if (f != null) {
                    entryValues[i] = f.getAbsolutePath();
                    StatFs fs = new StatFs(f.getAbsolutePath());
                    long blockSize = fs.getBlockSize();
                    long avail = fs.getAvailableBlocks();
                    long total = fs.getBlockCount();
                    // Byte counts are block counts times block size, formatted as
                    // "available/total".
                    entries[i] = FileUtils.formatSize(avail * blockSize) + "/" + FileUtils.formatSize(total * blockSize);
                }
                i++;
            }
            sdcardSelector.setEntries(entries);
            sdcardSelector.setEntryValues(entryValues);
            // Preselects the entry whose path equals the current SdcardPathManager path. With no
            // match, the stored value is left as it was.
            for (String s : entryValues) {
                if (s != null && s.equals(SdcardPathManager.getInstance().getSdcardPath())) {
                    sdcardSelector.setValue(s);
                }
            }
        }

        Preference pfGetExtcardPermission = this.findPreference("extcard_permission");

	}

	@Override
	public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        //判断SDK版本是否不低于5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the "extcard_permission" key reacts here: it opens the picker when a card is
            // present, and otherwise shows a no-card toast. Below Lollipop nothing happens, and
            // every click still reaches the superclass.
            if (StorageUtil.checkExtCardExists(true)) {
                if (preference.getKey().equals("extcard_permission")) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, treeRequestCode);
                }
            } else {
                if (preference.getKey().equals("extcard_permission")) {
                    Toast.makeText(this, R.string.noSDcrd, Toast.LENGTH_SHORT)
                            .show();
                }
            }

        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
	public void onResume() {
		super.onResume();
		// Paired with unregistering in onPause, so preference changes are handled only while this
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("sdcard_list_preference")) {
			ListPreference sdcardSelector = (ListPreference) this
					.findPreference(key);
			// The summary shows the newly chosen path.
			sdcardSelector.setSummary(sdcardSelector.getValue());

			// LocalBackupService gets the storagePathChanged action before SdcardPathManager is
			// given the new path and the backup list is rescanned.
			Intent intent = new Intent();
			intent.setClass(StorageUtil.context, LocalBackupService.class);
			intent.putExtra("action", "com.galvador.syncdroid.storagePathChanged");
			this.startService(intent);

            SdcardPathManager.getInstance().setSdcardPath(sdcardSelector.getValue());
			// 备份文件路径,同时更新备份历史项路径
			BackupNameRegistry.getInstance().scanBackups();
		}

	}



}
