/*
 * Declares the contract for backup storages that keep copies of nine kinds of user data, chosen by
 * DataType, under paths resolved against a root set through setRootPath; the methods copy
 * originals into a cache, restore them, upload them and clear them per type.
 */
package com.galvador.syncdroid.backup;

import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.ProgressListener;
import com.galvador.syncdroid.TransferListener;

public interface BackupStorage {
	 enum DataType {
		  IT_SMS(1),IT_BOOKMARK(2),IT_CALLLOG(3),IT_CONTACT(4),
		  IT_AUDIO(5),IT_PHOTO(6),IT_PHOTO_DCIM(7),
		  IT_VIDEO(8),IT_PACKAGE(9);
			/**
			 * Each constant carries a distinct number from 1 to 9, following declaration order.
			 */
			private final int value;
			
			private DataType(int value) {
				this.value = value;
			}
	 }
	 
	 String getPath(DataType type);
	 void clearAll();
	 void setRootPath(String rootPath);
	 void deleteBackup(String name,DataType type);
    boolean uploadBackup(String src,DataType type, TransferListener listener);
    boolean uploadWithListener(String file,DataType type, ProgressListener listener);
    boolean cacheFromOrigin(String src, DataType type, FileUtils.ProgressCallback listener);
    long getCapacity();
    void removeEntry(String name);
    boolean clearType(DataType type);
    boolean restoreFromCache(String name, DataType type, FileUtils.ProgressCallback listener);
    boolean exists(String name);
}
