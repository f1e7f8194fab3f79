/*
 * Lists the device's storage volumes by calling StorageManager.getVolumeList and the StorageVolume
 * methods getPath and isRemovable through reflection. It returns them in a map keyed by a label
 * and a running number.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class StorageVolumes {
	static public Map<String,File> volumes = null;

	
	public static Map<String,File> getStorageVolumes(Context context) {
		Map<String,File> mapVolumes = new HashMap<String,File>();
		StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		try {
			
            Class<?> svClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getPath = svClass.getMethod("getPath");
            Method isRemovable = svClass.getMethod("isRemovable");
            Object result = getVolumeList.invoke(sm);
            final int length = Array.getLength(result);
            System.out.println(length);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                if(removable) {
                    StatFs statFs = new StatFs(path);
                    // Casting to long before multiplying matters: 4096-byte blocks times 1,000,000
                    // blocks is 4,096,000,000, above the int maximum. The product is the volume's
                    // total size, and a removable volume is kept only when it is positive.
                    long available = (long) statFs.getBlockSize() * statFs.getBlockCount();
                    if(available > 0) {
                        // The number is the map size at insertion and is shared by both labels, so
                        // an internal volume followed by a card gives SD_CARD_0 and
                        // EXTERNAL_SD_CARD_1.
                        mapVolumes.put("EXTERNAL_SD_CARD_"+mapVolumes.size(), new File(path));
                    }                        
                } else {
                    mapVolumes.put("SD_CARD_"+mapVolumes.size(), new File(path));
                }
            }      
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        // After any reflection or StatFs failure, the map holds only the volumes found before
	        // it.
	        return mapVolumes;
	}
}
