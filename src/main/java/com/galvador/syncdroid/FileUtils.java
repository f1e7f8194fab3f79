/*
 * Static helpers for copying files with a ProgressCallback that can stop a copy after any
 * 1024-byte chunk, and for formatting sizes and times, hashing files, deleting trees and handling
 * the default SMS app. Copies go straight through java.io when the destination lies under the
 * primary external storage path. copyFile sends any other destination through copyFileViaResolver,
 * which walks the document tree whose URI is saved as rootDocUri in the Settings preferences.
 * Several helpers use StorageUtil.context, so that static field must be set before they run.
 */
package com.galvador.syncdroid;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.support.v4.provider.DocumentFile;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;

public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();

	/**
	 * Sets a Time to now in the device's zone and converts it back, which gives milliseconds since
	 * the epoch in whole seconds.
	 */
	public static long currentTimeMillis() {
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();

		return time.toMillis(true);
	}

	/**
	 * Maps an absolute path onto the granted document tree by skipping the first three split
	 * segments and then descending one name at a time. For /storage/card/Backup/a.txt the split is
	 * empty, storage, card, Backup, a.txt, so the walk starts at Backup beneath the tree root.
	 */
	public static DocumentFile findDocumentFile(Context context, String rootPath, boolean createIfMissing) {

        SharedPreferences sp = StorageUtil.context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String docTreeUri =  sp.getString("rootDocUri", "");

        DocumentFile documentFile = DocumentFile.fromTreeUri(StorageUtil.context, Uri.parse(docTreeUri));

        String [] splitPath = rootPath.split("/");
        for(int i = 3; i < splitPath.length; ++i) {
            String subPath = splitPath[i];
            DocumentFile childDocumentFile = documentFile.findFile(subPath);
            if(null == childDocumentFile) {
                // A missing intermediate folder is created only when createIfMissing is true, and
                // otherwise the lookup returns null. A missing last segment goes to createFile
                // whatever the flag says.
                if(i < splitPath.length - 1) {
                    if(!createIfMissing) {
                        return null;
                    }

                    documentFile = documentFile.createDirectory(subPath);
                } else {
                    documentFile = documentFile.createFile("", subPath);
                }

            } else {
                documentFile = childDocumentFile;
            }
        }

        return documentFile;
	}

	/**
	 * Uses GB from 1 GB upward, MB from 1 MB upward and KB below that, always with two decimals:
	 * 1536 bytes gives 1.50KB and 3,221,225,472 bytes gives 3.00GB.
	 */
	public static String formatSize(long size) {

		long g = size / 1024 / 1024 / 1024;

		DecimalFormat df = new DecimalFormat("###.00");
		String ret;
		if (g <= 0) {
			if ((size / 1024) / 1024 <= 0) {
				ret = df.format((double) size / 1024) + "KB";
			} else {
				ret = df.format(((double) size / 1024) / 1024) + "MB";
			}
		} else {
			ret = df.format(((double) size / 1024) / 1024 / 1024) + "GB";
		}
		// The pattern drops a zero integer part, so 512 bytes formats as .50 and gets a leading 0
		// here, reading 0.50KB.
		if (ret.indexOf(".") == 0) {
			ret = "0" + ret;
		}
		return ret;
	}

	/**
	 * calc a file md5 value
	 * 
	 * @param filepath
	 * @return
	 */
	public static String md5ForFile(String filepath) {
		String ret = new String("");
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			File file = new File(filepath);
			InputStream in;
			in = new FileInputStream(file);
			DigestInputStream dis = new DigestInputStream(in, md);
			byte[] buffer = new byte[1024];
			int length;
			do {
				length = in.read(buffer);
				if (length > 0) {
					md.update(buffer, 0, length);
				}
			} while (length != -1);

			in.close();
			byte[] bytes = md.digest();
			for (int i = 0; i < bytes.length; ++i) {
				// Adding 0x100 forces three hex digits and substring(1) drops the first, so each
				// byte becomes exactly two: 0x0A gives 10a, then 0a.
				String str = Integer.toString((bytes[i] & 0xFF) + 0x100, 16)
						.substring(1);
				ret += str;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Interface that will be notified of the copy progress.
	 */
	public static interface ProgressCallback {

		/**
		 * Is called after each chunk of bytes copied.
		 * 
		 * @param cursor
		 *            Number of bytes copied so far
		 * @param max
		 *            Total number of bytes to copy
		 * @return Should the copy go on?
		 */
		public abstract boolean shouldContinue(long cursor, long max);
	}

	/**
	 * Delete a dir as rm -rf, remove all sub dirs and files under the specified file path.
	 */
	public static void deleteRecursively(File file) {
		// Children are deleted first because File.delete only removes a directory that is already
		// empty. A failed delete at any level is ignored.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					deleteRecursively(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * 判断app是否在后台运行
	 */
	public static boolean isAppInBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
		for (RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
			// Only the entry whose process name equals the package name decides the result. If
			// there is no such entry, the app counts as not in the background.
			if (runningAppProcessInfo.processName.equals(context.getPackageName())) {

				if ((runningAppProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
						|| (runningAppProcessInfo.importance == 230)) {
					Log.i(FileUtils.class.toString(),
							String.format("Background App:", runningAppProcessInfo.processName));
					return true;
				} else {
					Log.i(FileUtils.class.toString(),
							String.format("Foreground App:", runningAppProcessInfo.processName));
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Copy a file through the document tree granted in the settings.
	 * 
	 * @param fromFile
	 * @param toFile
	 * @return whether the copy succeeded
	 */
    public static boolean copyFileViaResolver(Context context, File fromFile, File toFile, ProgressCallback callback) {
        // Reads the source with java.io and writes through a content resolver stream opened on the
        // document that findDocumentFile finds or creates. When that document cannot be resolved,
        // nothing is written and the result is false.
        FileInputStream from = null;
        OutputStream to = null;
        try {
            long max = fromFile.length();
            from = new FileInputStream(fromFile);
            DocumentFile documentFile = findDocumentFile(context, toFile.getAbsolutePath(), true);
            if(null != documentFile) {
                to = context.getContentResolver().openOutputStream(documentFile.getUri());
            }

            boolean aborted = false;

            if (to != null) {

                byte[] buf = new byte[1024];
                int cursor = -1;

                long total = 0;
                while ((cursor = from.read(buf)) != -1) {
                    to.write(buf, 0, cursor);
                    total += cursor;
                    if (callback != null) {
                        if (!callback.shouldContinue(total, max)) {
                            // cancelled by user
                            aborted = true;
                            break;
                        }
                    }
                }
            }

            // A cancelled copy returns false but leaves the bytes already written in the
            // destination document.
            return to != null && !aborted;
        } catch (Exception e) {
            Log.e("Error when copying file from " + fromFile.getAbsolutePath() + " to " + toFile.getAbsolutePath(), e
                    + "");
            return false;
        } finally {
            // The catch-all around each close also absorbs the NullPointerException when a stream
            // was never opened, for example when the source file is missing.
            try {
                from.close();
            } catch (Exception e1) {
            }

            try {
                to.close();
            } catch (Exception e1) {
            }
        }
    }

	public static boolean copyFile(File fromFile, File toFile, ProgressCallback callback) {

		InputStream from = null;
		OutputStream to = null;

        // Any destination whose path does not start with the primary external storage path goes
        // through the document tree instead. The test is a plain string prefix check.
        final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(!toFile.getAbsolutePath().startsWith(externalStorageDir)) {
            return copyFileViaResolver(StorageUtil.context, fromFile, toFile, callback);
        }

        try {
            to = new FileOutputStream(toFile);

            from = new FileInputStream(fromFile);
            long max = fromFile.length();

            boolean aborted = false;

            byte[] buf = new byte[1024];
            int bytesRead;
            long cursor = 0;
            // read returns -1 at end of file, which ends the loop. A cancel leaves the partly
            // written destination in place, unlike copyFileAtomically.
            while ((bytesRead = from.read(buf)) > 0) {
                to.write(buf, 0, bytesRead);
                cursor += bytesRead;
                if (callback != null) {
                    if (!callback.shouldContinue(cursor, max)) {
                        // cancelled by user
                        aborted = true;
                        break;
                    }
                }
            }

            to.close();
            from.close();

            return !aborted;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (to != null) {
                try {
                    to.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * format time to display,yyyy.MM.dd HH:mm
	 */
	public static String formatTime(long time) {
		// Formats in the device's current time zone to the minute, as year.month.day hour:minute
		// with zero-padded 24-hour time.
		Time rtime = new Time(Time.getCurrentTimezone());
		rtime.set(time);

		return rtime.format("%Y.%m.%d %H:%M");
	}

	/**
	 * Opens the system prompt asking the user to make this app the default SMS app.
	 * FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an Activity.
	 */
	public static void requestDefaultSms(Context context) {

		final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	public static boolean isNetworkAvailable() {

		ConnectivityManager manager = (ConnectivityManager) StorageUtil.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (null != manager.getActiveNetworkInfo()) {
			return manager.getActiveNetworkInfo().isAvailable();
		} else {
			return false;
		}
	}

	/**
	 * Copy a file atomically.
	 * 
	 * <p>
	 * This will copy the file to a temporary location (file path plus ".tmp"), and rename the file eventually.
	 * 
	 * @param fromFile
	 * @param toFile
	 * @return whether the copy succeeded.
	 */
	public static boolean copyFileAtomically(File fromFile, File toFile, ProgressCallback callback) {
		// Writing to a sibling .tmp file means toFile changes only at the final rename, and the
		// temporary file is removed whenever the copy or the rename does not succeed.
		File tmpFile = new File(toFile.getAbsolutePath() + ".tmp");
		InputStream from = null;
		OutputStream to = null;
		boolean aborted = false;

		try {
			from = new FileInputStream(fromFile);
			to = new FileOutputStream(tmpFile);
			long max = fromFile.length();

			byte[] buf = new byte[1024];
			int bytesRead;
			long cursor = 0;
			while ((bytesRead = from.read(buf)) > 0) {
				to.write(buf, 0, bytesRead);
				cursor += bytesRead;
				if (callback != null) {
					if (!callback.shouldContinue(cursor, max)) {
						// cancelled by user
						aborted = true;
						break;
					}
				}
			}

			to.close();
			to = null;
			from.close();
			from = null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			aborted = true;
		} finally {
			if (from != null) {
				try {
					from.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (to != null) {
				try {
					to.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (aborted) {
			tmpFile.delete();
			return false;
		} else {
			boolean sucess = tmpFile.renameTo(toFile);
			if (!sucess) {
				tmpFile.delete();
			}
			return sucess;
		}
	}

	/**
	 * 验证是否是合法的文件名
	 */
	public static boolean isValidFileName(String fileName) {
		// A name is valid when it contains none of the characters in the set below. report 1
		// passes, and a:b fails at the colon. An empty name passes, and a null name throws
		// NullPointerException at length().
		boolean ret = true;
		int nLen = fileName.length();
		char[] a = new char[nLen];
		fileName.getChars(0, nLen, a, 0);
		for (int i = 0; i < nLen; i++) {
			String in = "|\\?*<\":>+/'";
			if (in.indexOf(a[i], 0) >= 0) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Counterpart of requestDefaultSms: it shows the same system prompt but proposes another
	 * package as the default SMS app. StorageUtil.defaultSmsPackage must be non-null, or the
	 * equals call throws.
	 */
	public static void setDefaultSmsPackage(Context context) {
		// If StorageUtil.defaultSmsPackage equals this app's package, the request goes to
		// com.android.contacts on HUAWEI devices and com.android.mms elsewhere. Otherwise it names
		// defaultSmsPackage itself.
		String packageName = StorageUtil.defaultSmsPackage;
		if (StorageUtil.defaultSmsPackage.equals(context.getPackageName())) {
			if (Build.MANUFACTURER.compareToIgnoreCase("HUAWEI") == 0)
				packageName = "com.android.contacts";
			else
				packageName = "com.android.mms";
		}

		final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
