/*
 * Static helpers that decide where the app keeps its files and logs, measure free and total space,
 * and read some device states such as Wi-Fi, Bluetooth and the keyguard. The removable card is
 * found by reflection in findMountedVolumePath, which caches the card root in sdRootPath.
 * checkExtCardExists(false) and isUsingDocumentTree(false) refresh the cached flags that the
 * cached queries read, including isDocumentApiRequired, appendStorageRoot and the card space
 * methods, so they must run before those queries mean anything. The static context must be set
 * before any method that uses preferences or system services. Paths under the card root are mapped
 * onto a document tree saved in the "Settings" preferences, while other paths use java.io.File
 * directly.
 */
package com.galvador.syncdroid;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StorageUtil {

	public static int index = 0;
	public static boolean verboseLog = false;
	public static int notificationId = 123;
	public static String versionUrl = "http://updates.example/apk_version.xml";
	/**
	 * Read once at class initialization; it names the app folder and both log file names.
	 */
	public static String appDirName = SyncDirConfig.appDirName;
	/**
	 * Left null here and must be assigned before the first call that needs it.
	 */
	public static Context context = null;
	/**
	 * Used by appendStorageRoot when the app folder cannot be used; if it is still null, the text
	 * appended is "null/".
	 */
	public static String fallbackDir = null;
	public static String defaultSmsPackage = null;
	public static boolean cancelRequested = false;
	public static boolean receiverStopped = false;
	public static boolean pcConnected = false;
	public static Handler handler = null;
	public static int previewLimit = 5;
	
	/**
	 * Cached root of the removable card, or null when none has been found yet or it was cleared by
	 * getSdCardPath(true) or by a permission failure in appendLog.
	 */
	private static String sdRootPath = null;
	/**
	 * Stays false until checkExtCardExists(false) runs.
	 */
	private static boolean extCardExists = false;
	/**
	 * Set only by isUsingDocumentTree(false) and false until then.
	 */
	private static boolean usesDocumentTree = false;
	
	/**
	 * Returns the total size of primary external storage in whole MiB, truncated: 1,000,000 blocks
	 * of 4096 bytes gives 4,096,000,000 / 1024 / 1024 = 3906.
	 */
	public static long getTotalSpaceMb() {
		File file = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(file.getPath());
		long totalSpace = 0;
		long blockSize = 0;
		// The long getters are used from JELLY_BEAN_MR2 on, and older int results are widened into
		// longs, so the product is always computed in long.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = statFs.getBlockSizeLong();
			totalSpace = statFs.getBlockCountLong();
		} else {
			blockSize = statFs.getBlockSize();
			totalSpace = statFs.getBlockCount();
		}
		
		return (totalSpace * blockSize) / 1024 / 1024;
	}
	
	/**
	 * Finds, without creating anything, the DocumentFile at the same relative path under the tree
	 * saved as "rootDocUri". It walks one name at a time and returns null when no card root is
	 * cached, no tree is saved, the canonical path fails, or any segment is missing.
	 */
	public static DocumentFile findDocumentFile(File file) {
		DocumentFile df = null;
		
		if (sdRootPath == null) {
			return null;
		}
		
		String prefix = sdRootPath + "/";
		
		String path = null;
		try {
			path = file.getCanonicalPath().substring(prefix.length());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		if (sp == null) {
			return null;
		}
		
		String rootDocUri = sp.getString("rootDocUri", "");
		if (rootDocUri.isEmpty()) {
			return null;
		}
		
		Uri rootUri = Uri.parse(rootDocUri);
		df = DocumentFile.fromTreeUri(context, rootUri);
		
		String[] subdirs = path.split("/");
		for (String subdir : subdirs) {
			df = df.findFile(subdir);
			if (df == null) {
				return null;
			}
		}
		
		return df;
	}
	
	/**
	 * Walks the path the same way as findDocumentFile but creates missing entries. Every missing
	 * segment except the last becomes a directory, and the last becomes a directory when isDir is
	 * set or a file otherwise. For example, for "Sync/new/a.txt" with only Sync present and isDir
	 * false, it creates directory "new" and then file "a.txt".
	 */
	public static DocumentFile findOrCreateDocumentFile(File file, boolean isDir) {
		DocumentFile df = null;
		
		if (sdRootPath == null) {
			return null;
		}
		
		String prefix = sdRootPath + "/";
		
		String path = null;
		try {
			path = file.getCanonicalPath().substring(prefix.length());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		if (sp == null) {
			return null;
		}
		
		String rootDocUri = sp.getString("rootDocUri", "");
		if (rootDocUri.isEmpty()) {
			return null;
		}
		
		Uri rootUri = Uri.parse(rootDocUri);
		df = DocumentFile.fromTreeUri(context, rootUri);
		
		String[] subdirs = path.split("/");
		
		for (int i = 0; i < subdirs.length; i++) {
			DocumentFile df2 = df.findFile(subdirs[i]);
			if (df2 != null) {
				df = df2;
				continue;
			}
			
			if (i < subdirs.length - 1 || isDir) {
				df = df.createDirectory(subdirs[i]);
			} else {
				// A null MIME type is passed, so the document provider decides the type of the new
				// file.
				df = df.createFile(null, subdirs[i]);
			}
		}
		
		return df;
	}
	
	/**
	 * Returns the root of the first volume whose removable flag equals wantRemovable and whose
	 * state is mounted, and caches it in sdRootPath.
	 */
	private static String findMountedVolumePath(Context context, boolean wantRemovable) {
		
		// A cached path is returned whatever wantRemovable asks for; a path of one character or
		// less is treated as not cached.
		if (sdRootPath != null && sdRootPath.length() > 1) {
			return sdRootPath;
		}

		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		try {
			// The volume list and volume state are reached through reflection because
			// StorageManager does not publish these methods.
			Method getVolumeState = StorageManager.class.getMethod(
					"getVolumeState", String.class);
			
			Class<?> storageVolierClazz = Class
					.forName("android.os.storage.StorageVolume");
			
			Method getVolumeList = storageManager.getClass().getMethod(
					"getVolumeList");
			Method getPath = storageVolierClazz.getMethod("getPath");
			Method isRemovable = storageVolierClazz.getMethod("isRemovable");
			
			Object result = getVolumeList.invoke(storageManager);

			// getVolumeList is typed as Object here, so the array is read through
			// java.lang.reflect.Array.
			final int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String rootPath = (String) getPath.invoke(storageVolumeElement);
				
				boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
				String state = (String) getVolumeState.invoke(storageManager,
						rootPath);
				// States are compared ignoring case, and the first match ends the search.
				if (wantRemovable == removable
						&& state.compareToIgnoreCase(Environment.MEDIA_MOUNTED) == 0) {
					sdRootPath = rootPath;
					return rootPath;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * With forceUpdate it searches the volumes again; without it, it returns only the cached root,
	 * which is null until a search has found a card.
	 */
	public static String getSdCardPath(boolean forceUpdate) {
		File pathFile = null;
		String path = null;
		
		if (forceUpdate) {
			// Clearing the cache first stops findMountedVolumePath from returning the old value
			// unchanged.
			sdRootPath = null;
			
			// When primary storage is not mounted, the card is not searched and the result is
			// null.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Log.i("SDContant", "no sd.");
			} else {
				path = findMountedVolumePath(context, true);
				if (path != null) {
					pathFile = new File(path);
				} else {
					pathFile = null;
				}
				
				// A path is returned only if its directory exists, yet sdRootPath keeps whatever
				// root the search found.
				if (pathFile != null && pathFile.exists()) {
					Log.i("sd card: ", path);
				} else {
					path = null;
				}
			}
		} else {
			path = sdRootPath;
		}
		
		return path;
	}
	
	/**
	 * The result is one separator byte, then stdout and stderr as one stream, so that neither can
	 * fill up while the other is read, decoded with the platform charset. It is "" on failure, and
	 * the process is always destroyed.
	 */
	public static String runCommand(String[] cmd) {
		ProcessBuilder cmdBuilder = new ProcessBuilder(cmd);
		// Because the error stream is merged into stdout, reading getErrorStream below hits end of
		// stream at once.
		cmdBuilder.redirectErrorStream(true);
		String msg = "";

    	Process p = null;
    	InputStream errInput = null;
        InputStream stdInput = null;
        try {
        	ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
			p = cmdBuilder.start();
			errInput = p.getErrorStream();
			int ret = -1;
			while ((ret = errInput.read()) != -1) {
				byteArrayOutput.write(ret);
			}
			byteArrayOutput.write('n');
			stdInput = p.getInputStream();
			ret = -1;
			while ((ret = stdInput.read()) != -1) {
				byteArrayOutput.write(ret);
			}
			byte[] data = byteArrayOutput.toByteArray();
			msg = new String(data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (errInput != null) {
					errInput.close();
				}
				if (stdInput != null) {
					stdInput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (p != null) {
				p.destroy();
			}
		}

		// The result is also printed to standard output before it is returned.
		System.out.println(msg);
		return msg;
	}

	/**
	 * Builds a leading space, then msg and a newline when msg is given, then the full stack trace,
	 * and passes the result to appendLog. Both methods are synchronized on the class, so their
	 * writes do not interleave.
	 */
	public static synchronized void logException(Exception ex, String msg) {
		String str = " ";
		
		if (msg != null) {
			str += msg;
			str += "\n";
		}
		
		if (ex != null) {
			StringWriter sr = new StringWriter();
			
			PrintWriter pw= new PrintWriter(sr);
			ex.printStackTrace(pw);
			str += sr.toString();
			pw.close();
		}
		
		appendLog(str);
	}
	
	/**
	 * Appends one entry made of a timestamp, a space, the text and CRLF to the log file from
	 * getLogFilePath. A null log or a null path writes nothing.
	 */
	public static synchronized void appendLog(String log) {
    	if (log != null) {
			// The stamp has month, day and seconds but no year.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-HH:mm:ss");
			String timestamp = sdf.format(new Date());
			
			String path = getLogFilePath();
			if (path != null) {
				File file = new File(path);
				// Once the file exceeds 5 * 1024 * 1024 = 5,242,880 bytes it is deleted and begun
				// again, so all older entries are lost.
				if (file.exists() && file.length() > 5 * 1024 * 1024) {
					file.delete();
				}
				try {
					if (!file.exists()) {
						try {
							// A false result from createNewFile ends the call; an IOException is
							// only printed, and the open below then decides.
							if (!file.createNewFile()) {
								Log.e("SDConstant", "create log file failed");
								return;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception ex) {
					return;
				}

				FileOutputStream output = null;
				try {
					output = new FileOutputStream(file, true);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					Log.e("SDConstant", "error: " + e1.getMessage());
					// On a permission failure while a card root is cached, the root is cleared, so
					// later cached card queries give null and paths move back to primary storage.
					if (sdRootPath != null) {
						if (e1.getMessage().contains("Permission")) {
							sdRootPath = null;
						}
					}
					return;
				}
				try	{
					output.write(timestamp.getBytes());
					output.write(" ".getBytes());
					// getBytes uses the platform charset.
					output.write(log.getBytes());
					output.write("\r\n".getBytes());
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    public static boolean isWifiConnected(Context context) {
        // Only the Wi-Fi network's state is read; other connection types do not count.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info.isConnected();
    }
    
    /**
     * Appends the app folder's base to stringBuffer as root/appDirName/ and creates the folder if
     * it is missing. The card root is chosen only when localOnly is false, a card root is cached
     * and the cached document-tree flag is true; otherwise primary storage is used.
     */
    public static boolean appendStorageRoot(StringBuffer stringBuffer, boolean localOnly) {
		int start = stringBuffer.length();
		boolean pathAvailable = false;
		long total = 0;
		long displayMoney = 0;
		
		boolean sdcardExists = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// Primary storage must be mounted and have at least 20 MiB free; that space is measured on
		// primary storage even when the card root is chosen.
		if (sdcardExists) {
			total = getAvailableSpaceMb();
			displayMoney = 20;
			if (total < displayMoney) {
			} else {
				String sdCardPath = getSdCardPath(false);
				if (sdCardPath != null && !localOnly && StorageUtil.isUsingDocumentTree(true)) {
					stringBuffer.append(sdCardPath);
				} else {
					String path = Environment.getExternalStorageDirectory().getAbsolutePath();
					stringBuffer.append(path);
				}
				stringBuffer.append("/");
				stringBuffer.append(appDirName);
				stringBuffer.append("/");
				String ret = new String(stringBuffer);
				File file = new File(ret);
				if (file.exists()) {
					pathAvailable = true;
				} else if (file.mkdirs()) {
					pathAvailable = true;
				}
			}
		}
		
		if (!pathAvailable) {
			// setLength(start) drops only what this call appended, keeping the caller's earlier
			// text, before fallbackDir is added.
			stringBuffer.setLength(start);
			stringBuffer.append(fallbackDir);
			stringBuffer.append("/");
		}
		
		// The result is true on every path, so callers learn what happened only from the text
		// appended.
		return true;
	}
	
	/**
	 * Returns the space apps may use on primary external storage in whole MiB, truncated as in
	 * getTotalSpaceMb; available blocks exclude the blocks the file system keeps reserved.
	 */
	public static long getAvailableSpaceMb() {
		File file = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(file.getPath());
		long availableMss = 0;
		long blockSize = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = statFs.getBlockSizeLong();
			availableMss = statFs.getAvailableBlocksLong();
		} else {
			blockSize = statFs.getBlockSize();
			availableMss = statFs.getAvailableBlocks();
		}
		
		return (availableMss * blockSize) / 1024 / 1024;
	}
    
    public static boolean isInSdCardPath(String path) {
    	
    	// With no cached card root, no path counts as on the card.
    	if (sdRootPath == null) {
    		return false;
    	}
    	
    	if (path.startsWith(sdRootPath)) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * With useCache it returns the stored flag, which is false until a search has run; otherwise
     * it searches, stores and logs the result.
     */
    public static boolean checkExtCardExists(boolean useCache) {
    	boolean exists = true;
    	
    	if (useCache) {
    		exists = extCardExists;
    	} else {
    		// As a side effect, the search also fills sdRootPath.
    		exists = findMountedVolumePath(context, true) != null;
    		extCardExists = exists;
    		StorageUtil.appendLog("extcard exist: " + extCardExists);
    	}
    	
    	return exists;
    }
    
    /**
     * Uses only the cached flag and the cached card path. Returns 0 when the flag says there is no
     * card or no card path is cached.
     */
    public static long getSdCardTotalSpaceMb() {
    	long totalMb = 0;
    	
    	if (checkExtCardExists(true) && getSdCardPath(false) != null) {
    		String externalRoot = getSdCardPath(false);
			File externalFile = new File(externalRoot);
			StatFs externalStatFs = new StatFs(externalFile.getPath());
			long externalBlockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? externalStatFs.getBlockSizeLong() : externalStatFs.getBlockSize();
			long externalTotalSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? externalStatFs.getBlockCountLong() : externalStatFs.getBlockCount();
			// Block size times block count is computed in long and then truncated to whole MiB.
			totalMb = (externalBlockSize * externalTotalSize) / 1024 / 1024;
    	}
    	
    	return totalMb;
    }
    
    public static boolean isOnExternalStorage(String path) {
    	// A plain prefix test against the primary external storage directory's absolute path.
    	return path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
    
    /**
     * With useCache it returns the stored flag; otherwise it works the flag out from the platform
     * level, the cached card flag and the saved "docUri", then stores it.
     */
    public static boolean isUsingDocumentTree(boolean useCache) {
    	boolean usesDocTree = true;
    	
    	if (useCache) {
    		usesDocTree = usesDocumentTree;
    	} else {
    		// Before KitKat, and also when no card is cached, the answer is true and is stored.
    		if (!StorageUtil.isKitKatOrLater()) {
    			usesDocTree = true;
    			usesDocumentTree = usesDocTree;
    			return usesDocTree;
    		}
    	
    		if (!StorageUtil.checkExtCardExists(true)) {
    			usesDocTree = true;
    			usesDocumentTree = usesDocTree;
    			return usesDocTree;
    		}
    		
    		SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    		if (sp == null) {
    			// When preferences cannot be read, false is returned and the stored flag is left
    			// unchanged.
    			usesDocTree = false;
    			return usesDocTree;
    		}
    		
    		String docUri = sp.getString("docUri", "");
    		// An empty docUri, or a tree on the primary volume, means the card is not reached
    		// through a document tree.
    		if (docUri.isEmpty() || docUri.startsWith("content://com.android.externalstorage.documents/tree/primary")) {
    			usesDocTree = false;
    		} else {
    			usesDocTree = true;
    		}
    		
    		usesDocumentTree = usesDocTree;
    	}
    	
    	return usesDocTree;
    }
    
    /**
     * Same steps as getSdCardTotalSpaceMb, but counts available blocks, so it returns 0 in the
     * same cases.
     */
    public static long getSdCardAvailableMb() {
    	long availableMb = 0;
    	
    	if (checkExtCardExists(true) && getSdCardPath(false) != null) {
    		String externalRoot = getSdCardPath(false);
    		File externalFile = new File(externalRoot);
    		StatFs externalStatFs = new StatFs(externalFile.getPath());
    		long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? externalStatFs.getBlockSizeLong() : externalStatFs.getBlockSize();
    		long availableCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? externalStatFs.getAvailableBlocksLong() : externalStatFs.getAvailableBlocks();
    		availableMb = (blockSize * availableCount) / 1024 / 1024;
    	}
    	
    	return availableMb;
    }
    
    /**
     * Reads only cached state. It returns true when the platform is KitKat or later, the card flag
     * is set, the path starts with the card root, and the document-tree flag is set.
     */
    public static boolean isDocumentApiRequired(String path) {
    	if (!StorageUtil.isKitKatOrLater()) {
    		return false;
    	}
		
		if (!checkExtCardExists(true)) {
			return false;
		}
		
		if (!isInSdCardPath(path)) {
			return false;
		}
		
		if (!isUsingDocumentTree(true)) {
			return false;
		}
    	
    	return true;
    }
    
    public static boolean isExternalStorageMounted() {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    public static boolean makeDirs(String path) {
    	boolean result = false;
    	File dir = new File(path);
    	
    	Log.i("SDConstant", "mkDirsForAllAndroidVersion: " + path);
    	
		if (isDocumentApiRequired(path)) {
			// On the card, an existing directory counts as success; otherwise the whole chain is
			// created through the document tree.
			result = dir.exists() || findOrCreateDocumentFile(dir, true) != null;
		} else {
			// Outside the card, only paths under primary external storage are created; any other
			// path returns false and nothing is made.
			if (!isOnExternalStorage(path)) {
				result = false;
			} else {
				result = dir.exists() || dir.mkdirs();
			}
		}
    	
    	return result;
    }
    
	/**
	 * Returns the app folder's "Picture" directory and creates it if missing. A failed mkdirs is
	 * only logged, and the path is returned anyway.
	 */
	public static String getPicturePath() {
		String picturePath = null;
		StringBuffer stringBuffer = new StringBuffer();
		if (appendStorageRoot(stringBuffer, false)) {
			stringBuffer.append("Picture");
			
			picturePath = stringBuffer.toString();
			File pictureFile = new File(picturePath);
			if (!pictureFile.exists()) {
				if (!pictureFile.mkdirs()) {
					Log.e("picturePath", "mkdirs failed.");
				}
			}
		}
		return picturePath;
	}
	
	/**
	 * Because localOnly is true, the crash log never goes on the card; the file itself is not
	 * created here.
	 */
	public static String getCrashLogPath() {
		String crashlog = null;
		String name = appDirName + "_crash.log";
		
		StringBuffer stringBuffer = new StringBuffer();
		if (StorageUtil.appendStorageRoot(stringBuffer, true)) {
			stringBuffer.append(name);
			crashlog = new String(stringBuffer);
		}
		return crashlog;
	}
	
	/**
	 * Gives root/appDirName/appDirName.log on primary storage or under fallbackDir; FileLogger and
	 * appendLog both write here.
	 */
	public static String getLogFilePath() {
		String crashlog = null;
		String name = appDirName + ".log";
		
		StringBuffer stringBuffer = new StringBuffer();
		if (StorageUtil.appendStorageRoot(stringBuffer, true)) {
			stringBuffer.append(name);
			crashlog = new String(stringBuffer);
		}
		return crashlog;
	}
	
	/**
	 * For each storage root in the map's values, it ensures a DCIM/Camera directory and lists its
	 * path. Failed creation is only logged, and the path is still listed.
	 */
	public static List<String> getCameraPaths() {
		Map<String, File> storage = StorageVolumes.getStorageVolumes(context);
		List<String> paths = new ArrayList<String>();
		
		Iterator<File> it = storage.values().iterator();
		while (it.hasNext()) {
			File storageRoot = it.next();
			File cameraFile = new File(storageRoot + "/DCIM/Camera");
			if (!cameraFile.exists()) {
				if (!cameraFile.mkdirs()) {
					Log.e("cameraPath", "mkdirs failed.");
				}
			}
			
			paths.add(storageRoot + "/DCIM/Camera");
		}
		
		return paths;
	}
	
	/**
	 * Uses the card root only when a card root is cached and the cached document-tree flag is set,
	 * otherwise primary storage, and ensures DCIM/Camera under it.
	 */
	public static String getCurrentCameraPath() {
		String storageRoot = null;
		String sdCardPath = getSdCardPath(false);
		if (sdCardPath != null && StorageUtil.isUsingDocumentTree(true)) {
			storageRoot = sdCardPath;
		} else {
			storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		File cameraFile = new File(storageRoot + "/DCIM/Camera");
		if (!cameraFile.exists()) {
			if (!cameraFile.mkdirs()) {
				Log.e("curCameraPath", "mkdirs failed.");
			}
		}
		
		return storageRoot + "/DCIM/Camera";
	}

    /**
     * Same pattern as getPicturePath, with the "Video" directory.
     */
    public static String getVideoPath() {
    	String videoPath = null;
    	StringBuffer stringBuffer = new StringBuffer();
    	if (appendStorageRoot(stringBuffer, false)){
    		stringBuffer.append("Video");
    		videoPath = stringBuffer.toString();
    		File videoFile = new File(videoPath);
			if (!videoFile.exists()) {
				if (!videoFile.mkdirs()) {
					Log.e("videoPath", "mkdirs failed.");
				}
			}
    	}
    	return videoPath;
	}

    /**
     * Same pattern as getPicturePath, with the "File" directory.
     */
    public static String getFilePath() {
    	String filePath = null;
    	StringBuffer stringBuffer = new StringBuffer();
    	if (appendStorageRoot(stringBuffer, false)){
    		stringBuffer.append("File");
    		filePath = stringBuffer.toString();
    		File sdFileFile = new File(filePath);
    		if (!sdFileFile.exists()) {
    			if (!sdFileFile.mkdirs()) {
    				Log.e("filePath", "mkdirs failed.");
    			}
    		}
    	}
    	return filePath;
	}
	
    /**
     * Same pattern as getPicturePath, with the "Audio" directory.
     */
    public static String getAudioPath(){
    	String audioPath = null;
    	StringBuffer stringBuffer = new StringBuffer();
    	if (appendStorageRoot(stringBuffer, false)){
    		stringBuffer.append("Audio");
    		audioPath = stringBuffer.toString();
    		File audioFile = new File(audioPath);
    		if (!audioFile.exists()) {
    			if (!audioFile.mkdirs()) {
    				Log.e("audioPath", "mkdirs failed.");
    			}
    		}
    	}
    	return audioPath;
	}

	public static boolean isWifiEnabled() {
		boolean ret = false;
		WifiManager wifi = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
		ret = wifi.isWifiEnabled();
		return ret;
	}

	public static String getWifiIpAddress() {
		String ipAddress = null;
		
		WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifimanager.isWifiEnabled()) {
			WifiInfo wifiinfo = wifimanager.getConnectionInfo();
			int ipNum = wifiinfo.getIpAddress();
			
			ipAddress = String.format("%d.%d.%d.%d", ipNum & 0xff,
					(ipNum >> 8) & 0xff, (ipNum >> 16) & 0xff,
					(ipNum >> 24) & 0xff);
		}

		return ipAddress;
	}

	public static String getBluetoothName() {
		String name = null;

		try {
			// On a device without Bluetooth, getDefaultAdapter gives null; that failure ends in
			// the catch and the result is null.
			name = BluetoothAdapter.getDefaultAdapter().getName();
		} catch (Exception e) {
			e.printStackTrace();
			name = null;
		}

		return name;
	}
	
	public static boolean isKitKatOrLater() {
		boolean result = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Uses isKeyguardLocked from JELLY_BEAN on and inKeyguardRestrictedInputMode before that, and
	 * writes every result to the log file through appendLog.
	 */
	public static boolean isScreenLocked() {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		
		boolean locked = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			locked = keyguardManager.isKeyguardLocked();
		} else {
			locked = keyguardManager.inKeyguardRestrictedInputMode();
		}
		
		StorageUtil.appendLog("screen lock " + locked);
		
		return locked;
	}
}
