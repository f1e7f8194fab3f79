/*
 * Lets the user pick the storage volume the app uses, listing each volume with its free and total
 * space. Choosing a different volume and pressing OK notifies LocalBackupService, switches
 * SdcardPathManager to the new path and rescans backups. It then saves the choice in the default
 * preferences and calls an optional listener.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.galvador.panfone.R;
import com.galvador.syncdroid.path.SdcardPathManager;

import java.io.File;
import java.util.Collection;

public class SwitchSdcardDlgFragment extends DialogFragment
{
	static final String TAG = SwitchSdcardDlgFragment.class.getSimpleName();
	
	public interface ChangeListener
	{
		void onChanged();
	}
	
	/**
	 * Set only by tapping an item, so OK does nothing until the user taps, even when the current
	 * volume is preselected.
	 */
	int			  selected = -1;
	SwitchSdcardDlgFragment.ChangeListener   listener = null;
	String[] paths;
	String[] labels;
	
	public void setListener(SwitchSdcardDlgFragment.ChangeListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// paths and labels are indexed in the map's iteration order, which matches the list rows.
		Collection<File> volumes = StorageVolumes.getStorageVolumes(getContext()).values();
		int size = volumes.size();
		int index = 0;
		int selectedIdx = -1;
		labels = new String[size];
		paths = new String[size];
		String currentPath    = SdcardPathManager.getInstance().getSdcardPath();
		for(File f : volumes)
		{
			// A null volume still advances the index, leaving its slots null so later entries stay
			// aligned.
			if (f != null)
			{
				paths[index] = f.getAbsolutePath(); 
				// Preselects the active volume, matched without regard to case; with no match, no
				// row is checked.
				if (paths[index].equalsIgnoreCase(currentPath))
				{
					selectedIdx = index;
				}
				StatFs stat = new StatFs(f.getAbsolutePath());
				// Sizes are block counts times block size, so 250,000 free blocks of 4,096 bytes
				// give 1,024,000,000 bytes before formatting.
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				long totalBlocks = stat.getBlockCount();
				String availString = FileUtils.formatSize(availableBlocks * blockSize); 
				String totalString = FileUtils.formatSize(totalBlocks * blockSize);
				labels[index] = "Available:" + availString;
				labels[index] = labels[index] + "\nTotal:" + totalString;
			}
			index++;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.switch_sdcard))
		.setSingleChoiceItems(labels, selectedIdx, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				selected = which;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				if (selected >= 0) {
					String oldPath = SdcardPathManager.getInstance().getSdcardPath();
					String newPath = paths[selected];
					
					// Picking the volume already in use changes nothing and skips the listener.
					if (!oldPath.equals(newPath)) {
						Intent intent = new Intent();
						intent.setClass(StorageUtil.context, LocalBackupService.class);
						intent.putExtra("action", "com.galvador.syncdroid.storagePathChanged");
						getActivity().startService(intent);
						SdcardPathManager.getInstance().setSdcardPath(newPath);
						BackupNameRegistry.getInstance().scanBackups();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    		if(prefs != null){
			    			SharedPreferences.Editor editor = prefs.edit();
			    			editor.putString("sdcard_list_preference", newPath);
			    			editor.commit();
			    		}
			    		if (listener != null)
			    			listener.onChanged();
					}
				}
			}
		});
		return builder.create();
	}
}
