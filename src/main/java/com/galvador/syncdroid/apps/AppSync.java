/*
 * Moves Android app packages over a TcpSession in both directions and lists the apps installed on
 * the device. Incoming APKs arrive through onAppMessage as begin, add and end parts, which
 * writeAppPart streams into a .tmp file under the App folder on external storage and then renames
 * into place. For outgoing apps, the peer first fills pendingApps through
 * SDM_SET_REQUIRED_DATA_INFO messages. listInstalledApps then either reports one descriptor per
 * user-installed app (count mode) or hands each requested APK to the inherited sendFile, which
 * builds its begin, data and finish messages from the overrides here. currentApp must be assigned
 * before each sendFile call, and pendingApps is emptied after every listing.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMApp;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.ApkInfo;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.files.FileDeleter;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppSync extends FileSender {
	private final static String TAG = AppSync.class.getSimpleName();
	/**
	 * Descriptor of the app being sent; both createBeginMessage and createFinishMessage return it,
	 * so it must be set before sendFile runs.
	 */
	SDProtocol.SDMApp currentApp;
	FileOutputStream fileStream = null;
	/**
	 * Destination path chosen by the begin part; the end part reports it as unique info and
	 * renames appFilePath plus ".tmp" onto it.
	 */
	public String appFilePath = null;
	public String appLabel = null; 
	public long appFileSize = 0;
	/**
	 * Holds only the length of the most recent add chunk, not a running total.
	 */
	public long writtenLength = 0;
	
	/**
	 * Open from a begin part until the end part closes it; if opening failed it stays null and add
	 * parts write nothing.
	 */
	OutputStream outputStream = null;
	/**
	 * Non-null only when the temp file was opened through the document API; this decides which
	 * rename path the end part takes.
	 */
	DocumentFile documentFile = null;
	/**
	 * Apps requested by the peer; an empty list means every listed app is wanted, as
	 * consumePendingApp shows.
	 */
	ArrayList<SDProtocol.SDMApp> pendingApps = new ArrayList<SDProtocol.SDMApp>();

	public AppSync(ContentResolver contentResolver, TcpSession session) {
        super(contentResolver, session);
    }
	
	/**
	 * Dispatches on nParam1: 0 opens a temp file, 1 appends one chunk, and 2 or 3 replies, closes
	 * and renames. It returns 0 in every case, and failures are only logged.
	 */
	private int writeAppPart(SDProtocol.SDMHeader sdmHeader, SDProtocol.SDMApp app){
		long partOpType = sdmHeader.getNParam1();
		long partLen = sdmHeader.getNParam3();  
		switch((int)partOpType){
		case 0:	//begin
			appFilePath = null;
			String appDirectory = getAppDirectory();
			String appName = app.getAppLabel();
            // Only the last path segment of the label is kept, so a label such as a/b yields b.apk
            // directly inside the App folder.
            String appFile = appDirectory + "/" + new File(appName).getName() + ".apk";
            appLabel = appName;
            appFileSize = app.getAppFileSize();
			
            appFilePath = appFile;
			// An APK already present under that name is left untouched, and no new temp file is
			// opened for this transfer.
			if(new File(appFilePath).exists()){
				StorageUtil.appendLog("file exist, break. " + appFilePath);
				break;
			}
			
            File tmpFile = new File(appFilePath + ".tmp");
			// A leftover temp file from an earlier transfer is removed first, so the append-mode
			// document stream below starts from an empty file.
			if(tmpFile.exists()){
				FileDeleter.deleteFile(tmpFile.getAbsolutePath());
			}

			// Paths that need the document API are written through a DocumentFile stream opened in
			// "wa" mode; all other paths use a plain FileOutputStream.
			if (StorageUtil.isDocumentApiRequired(tmpFile.getAbsolutePath())) {
				DocumentFile tmpDf = StorageUtil.findOrCreateDocumentFile(tmpFile, false);
				if (tmpDf != null) {
					this.documentFile = tmpDf;
					try {
						this.outputStream = StorageUtil.context.getContentResolver().openOutputStream(tmpDf.getUri(), "wa");
					}catch(FileNotFoundException e){
						e.printStackTrace();
						StorageUtil.logException(e, tmpFile.getAbsolutePath());
					}
				}
			} else {
				try {
					this.outputStream = new FileOutputStream(tmpFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					StorageUtil.logException(e, null);
				}
			}
			break;
		case 1:	//add
			try {
				if (this.outputStream != null) {
					// Writes appDataLen bytes of the chunk. The null check lets parts keep
					// arriving after a skipped or failed begin without throwing.
					this.outputStream.write(app.getAppData().toByteArray(), 0, app.getAppDataLen());
					this.outputStream.flush();
				}
				this.writtenLength = app.getAppDataLen();

				//response
				if (sdmHeader.getNParam3() == 20) {
					SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, sdmHeader.getNType(),
							sdmHeader.getNOptType(), ErrType.PART_SUCCESS, 0, 0, app.getAppDataLen(), sdmHeader.getNParam2(), StorageUtil.receiverStopped?-1:0);
					this.session.send(headerBuilder.build(), null);
				}
			} catch (IOException e) {
				e.printStackTrace();
				StorageUtil.logException(e, null);
			}
			break;
		case 2://fall through
		case 3:	//end
			try{	
				//end, send uniqueinfo
				byte[] stringData = null;
				long uinfolen = 0;
				
				// The end reply carries the destination path as a serialized SDMItemUniqueInfo,
				// and the header gives its size.
				SDMItemUniqueInfo.Builder uniqueInfoBuilder = SDMItemUniqueInfo.newBuilder();
				uniqueInfoBuilder.setUniqueInfo(appFilePath);
				SDMItemUniqueInfo uniqueInfo = uniqueInfoBuilder.build();
				
				if(uniqueInfo!=null){
					uinfolen = uniqueInfo.getSerializedSize();
					stringData = uniqueInfo.toByteArray();
				}
				
				// uploadResult is evaluated while outputStream is still open, before the close
				// below.
				SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, sdmHeader.getNType(), sdmHeader.getNOptType(), 
						uploadResult(outputStream, appFilePath), 0, uinfolen, 0, sdmHeader.getNParam2());

				session.send(headerBuilder.build(), stringData);
			}catch(Exception ex){
				ex.printStackTrace();
				StorageUtil.logException(ex, null);
			}
			
			// Runs even if building or sending the reply threw, because the catch above absorbs
			// that failure.
			try {
				if(outputStream != null){
					outputStream.close();
				}
				outputStream = null;

				Log.v(TAG, "add end. rename " + appFilePath);
				File finalFile = new File(appFilePath + ".tmp");

				if(this.documentFile != null){
					if ( this.documentFile.exists()) {
						String orgName = documentFile.getName();
						// Drops the last four characters, the ".tmp" suffix, so x.apk.tmp becomes
						// x.apk.
						String newName = orgName.substring(0, orgName.length() - 4);
						if (!this.documentFile.renameTo(newName)) {
							StorageUtil.appendLog("rename failed " + finalFile.getAbsolutePath());
						}
					}
					// Cleared so that the next transfer takes the document path only if its own
					// begin part sets it again.
					this.documentFile = null;
				}else if(finalFile.exists()){
					if(!finalFile.renameTo(new File(appFilePath))){
						StorageUtil.appendLog("rename failed. " + appFilePath);
					};
				}else{
					StorageUtil.appendLog("tmp file not exist. " + appFilePath);
				}
				
				// The scan uses the final path even when the rename failed or the temp file was
				// missing.
				FileSaver.scanMediaFile(appFilePath);
			} catch (IOException e) {
				e.printStackTrace();
				StorageUtil.logException(e, null);
			}
			break;
		}

		return 0;
	}
	
	/**
	 * Builds the path from the external storage root, StorageUtil.appDirName and "App", creating
	 * any missing directories.
	 */
	private String getAppDirectory()
    {
        File rootDir = Environment.getExternalStorageDirectory();
        String appDirectory = rootDir.getAbsolutePath() + "/" + StorageUtil.appDirName + "/App";
        File dir = new File(appDirectory);
        if (! dir.exists())
        {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
	
	/**
	 * Empties pendingApps, then runs listInstalledApps in count mode and returns the number of
	 * apps it reported.
	 */
	public int handleAppList(SDProtocol.SDMHeader sdmHeader) {
		pendingApps.clear();
		return listInstalledApps(sdmHeader, true);
	}

	/**
	 * Walks the installed packages and skips system apps, this app itself, and any app whose APK
	 * is missing or whose details fail to load. With fGetCount, each remaining app goes out as its
	 * own SDM_GET_COUNT reply and the count is returned. Otherwise only apps passing
	 * consumePendingApp are streamed with sendFile, and 0 is returned. A failed send stops the
	 * walk.
	 */
	public int listInstalledApps(SDProtocol.SDMHeader sdmHeader, boolean fGetCount) {
		int total = 0;
		int sent = 0;
		PackageManager pm = StorageUtil.context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		boolean simulator = sdmHeader.getNParam3() == 1;

		for (PackageInfo packageInfo : packages) {
			// While cancelRequested is set, the loop exits at once and nothing is listed or sent.
			if(StorageUtil.cancelRequested){
				break;
			}

			boolean isSystem = false;
			boolean isEnterprise = false;
			String appLabel;
			String appPackageName;
			String appFilename;
			String appFileDir;
			int appVersionCode;
			String appVersionStr;
			ByteString pngImage;
			File appFile = null;
			long appSize = 0;

			try{
				ApplicationInfo applicationInfo = packageInfo.applicationInfo;
				// FLAG_UPDATED_SYSTEM_APP is included, so updated system apps are skipped too; as
				// a result isSystem is false for every app that gets reported.
				isSystem = (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM |
						ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
				// True when the app is installed on external storage.
				isEnterprise = (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
				if(isSystem){
					continue;
				}

				appLabel = applicationInfo.loadLabel(pm).toString();
				if (TextUtils.isEmpty(appLabel)) {
					appLabel = packageInfo.packageName;
				}         
                appPackageName = applicationInfo.packageName;
				appFilename = applicationInfo.publicSourceDir;
                appFileDir = applicationInfo.dataDir;
                appVersionCode = packageInfo.versionCode;
                appVersionStr = packageInfo.versionName;

				Drawable drawable = applicationInfo.loadIcon(pm);
                // Icons are drawn at their intrinsic size, and an icon without one makes
                // createBitmap throw, so the outer catch skips that app. Opaque icons need no
                // alpha channel and use RGB_565.
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawable.draw(canvas);

                //convert bitmap to bytebuffer
                ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayStream);
                pngImage = ByteString.copyFrom(byteArrayStream.toByteArray());

				Log.v(TAG, "package name: " + appPackageName + " apk name: " + appFilename);
				// Skips any package whose name contains this app's own package name, not only an
				// exact match.
				if(appPackageName.contains(StorageUtil.context.getPackageName())){
					continue;
				}
				
				try{
					appFile = new File(appFilename);
					if(appFile.exists()){
						appSize = appFile.length();
					}else{
						continue;
					}
				}catch(Exception e){
					e.printStackTrace();
					StorageUtil.logException(e, null);
					continue;
				}
			}catch(Exception ex){
				ex.printStackTrace();
				StorageUtil.logException(ex, "getAllApp");
				continue;
			}
				
			if (fGetCount) {
				total++;
				SDMApp app = MessageFactory.buildApp(appLabel, appFilename, appPackageName, appFileDir, null, 0, appSize, appVersionCode, pngImage, appVersionStr, isSystem, isEnterprise);
				// Each reply holds one app, with itemsCount set to the running total: the third
				// app goes out with itemsCount 3. The last header field is 1.
				SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, SDMHeader.MsgType.SD_TYPE_APP, SDMHeader.OptType.SDM_GET_COUNT, SDProtocol.SDMHeader.ErrType.SUCCESS, 0, app.getSerializedSize(), 0, 0, 1);
				headerBuilder.setItemsCount(total);
				
				if(this.session != null){
					if(this.session.send(headerBuilder.build(), app.toByteArray()) < 0){
						Log.v(TAG, "send App begin receive msg failed.");
						break;
					}
				}
			} else {
				// In send mode, apps not on the pending list are passed over.
				if (!this.consumePendingApp(appPackageName)) {
					continue;
				}
				// find it!
				currentApp = MessageFactory.buildApp(appLabel, appFilename, appPackageName, appFileDir, null, 0, appSize, appVersionCode, pngImage, appVersionStr, isSystem, isEnterprise);
                if (sendFile(sdmHeader, appFile.getAbsolutePath()) < 0) {
                    break;
                } else {
                    sent++;
                    // In simulator mode (nParam3 == 1), no more than previewLimit files are sent per
                    // request.
                    if (simulator && sent >= StorageUtil.previewLimit) {
                        break;
                    }
                }
			}
		}

        // The request list serves a single pass; any entries left unconsumed are dropped here.
        pendingApps.clear();

		return fGetCount ? total : 0;
	}

	/**
	 * ALL_SUCCESS and CANCEL are echoed back before the body is parsed. CANCEL also clears
	 * cancelRequested so listing can run again.
	 */
	public int onAppMessage(SDMHeader sdmHeader, byte[] buffer) {
		if ( sdmHeader.getNError() == ErrType.ALL_SUCCESS) {
			SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, sdmHeader.getNType(), sdmHeader.getNOptType(), sdmHeader.getNError());
			return this.session.send(headerBuilder.build(), null);
		}

		if ( sdmHeader.getNError() == ErrType.CANCEL) {
			StorageUtil.cancelRequested = false;
			SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, sdmHeader.getNType(), sdmHeader.getNOptType(), sdmHeader.getNError());
			return this.session.send(headerBuilder.build(), null);
		}
		
		SDMApp app = null;
		try {
			app = SDMApp.parseFrom(buffer);
			
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			StorageUtil.logException(e, null);
		}
		SDProtocol.SDMHeader.OptType opType = sdmHeader.getNOptType();
		// Add parts are handled only when nParam2 is 1; any other value returns -1 and sends no
		// reply.
		if (opType == SDMHeader.OptType.SDM_ADD) {
			if (sdmHeader.getNParam2() == 1) {
				return this.writeAppPart(sdmHeader, app);
			}
			return -1;
		} else if (opType == SDMHeader.OptType.SDM_SET_REQUIRED_DATA_INFO) {
			if (sdmHeader.getNParam1() == 0) {
				this.pendingApps.clear();
			}

			this.pendingApps.add(app);

			SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, sdmHeader.getNType(), sdmHeader.getNOptType(), ErrType.SUCCESS, 0, 0, 0, 0, 0);
            if (this.session != null) {
                this.session.send(headerBuilder.build(), null);
            }
		}
		
        // Any other operation type is ignored and returns 0 without a reply.
        return 0;
	}
	
	/**
	 * Looks up one installed package by exact name and, if found, sends its descriptor as a single
	 * SDM_FIND reply with 3 in the last header field. System apps are not filtered out here.
	 * Returns -1 when the APK is missing or cannot be opened, and 0 otherwise, including when no
	 * package matches.
	 */
	public int findAppByPackage(String bundleid) {
		PackageManager pm = StorageUtil.context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		boolean found = false;
		PackageInfo packageInfo = null;
		ApplicationInfo applicationInfo = null;
		String packageName = null;
		
		for (PackageInfo packageInfoTmp : packages) {
			applicationInfo = packageInfoTmp.applicationInfo;
			packageName = applicationInfo.packageName;
			if ( bundleid.equals(packageName)) {
				found = true;
				packageInfo = packageInfoTmp;
				break;
			}
		}
		
		if (found) {
			String appLabel = applicationInfo.loadLabel(pm).toString();
			if (TextUtils.isEmpty(appLabel)) {
				appLabel = packageInfo.packageName;
			}
			String appFilename = applicationInfo.publicSourceDir;
            String appFileDir = applicationInfo.dataDir;
            int appVersionCode = packageInfo.versionCode;
            String appVersionStr = packageInfo.versionName;

			boolean isSystem = (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM |
					ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
			boolean isEnterprise = (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;

			Drawable drawable = applicationInfo.loadIcon(pm);
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);

            //convert bitmap to bytebuffer
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            // This icon is compressed as JPEG, unlike the PNG used when listing, though it fills
            // the same field.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayStream);
            ByteString pngImage = ByteString.copyFrom(byteArrayStream.toByteArray());

            Log.v(TAG, "package name: " + packageName + " apk name: " + appFilename);
				
			File appFile = new File(appFilename);
			if(!appFile.exists()){
				return -1;
			}
			FileInputStream input = null;
			int size = 0;
			try {
				input = new FileInputStream(appFile);
				// available() on a freshly opened FileInputStream serves as the APK size and is
				// held in an int.
				size = input.available();
			}catch(Exception e){
				e.printStackTrace();
				StorageUtil.logException(e, appFilename);
				return -1;
			}

            SDMApp app = MessageFactory.buildApp(appLabel, appFilename, packageName, appFileDir, null, 0, size, appVersionCode, pngImage, appVersionStr, isSystem, isEnterprise);
			
            SDMHeader.Builder headerBuilder = MessageFactory.buildHeader(SDMHeader.MsgFlag.Res, SDMHeader.MsgType.SD_TYPE_APP, SDMHeader.OptType.SDM_FIND, SDProtocol.SDMHeader.ErrType.SUCCESS, 0, app.getSerializedSize(), 0, 0, 3);
				
			if(this.session != null){
				if(this.session.send(headerBuilder.build(), app.toByteArray()) < 0){
					Log.v(TAG, "send App begin receive msg failed.");
					return 0;
				}
			}
			
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * The begin message for sendFile is the full descriptor held in currentApp.
	 */
	@Override
	protected GeneratedMessage createBeginMessage() {
        return currentApp;
	}

	@Override
	protected GeneratedMessage createDataMessage(ByteString byteString, int length) {
        SDProtocol.SDMApp.Builder builder = SDProtocol.SDMApp.newBuilder();
        builder.setAppData(byteString);
        builder.setAppDataLen(length);

		return builder.build();
	}

	/**
	 * The finish message repeats the same descriptor as the begin message.
	 */
	@Override
	protected GeneratedMessage createFinishMessage() {
		return currentApp;
	}

	/**
	 * Returns true for every package while the list is empty. A matched entry is removed only if
	 * another entry remains, so the last one stays and the list never empties mid-pass, which
	 * would let every later app through. With [a, b], a matches and leaves [b], b matches and
	 * stays, and c is rejected.
	 */
	protected boolean consumePendingApp(String packageName) {
		if (this.pendingApps.size() > 0) {
			for (int i = 0; i < this.pendingApps.size(); i++) {
				SDMApp app = this.pendingApps.get(i);
				if (app.getAppPackageName().equals(packageName)) {
					if (this.pendingApps.size() > 1)
						this.pendingApps.remove(i);
					return true;
				}
			}
			return false;
		} else
			return true;
	}

	/**
	 * Builds ApkInfo rows for local display from user-installed apps whose APK exists; nothing is
	 * sent over the session.
	 */
	public List<ApkInfo> getAppItems()
	{
		List<ApkInfo> apkInfoList = new ArrayList<ApkInfo>();
		int total = 0;
		PackageManager pm = StorageUtil.context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		for (PackageInfo packageInfo : packages) {
			
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			boolean isSystem = (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM |
					ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
			boolean isEnterprise = (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
			if(isSystem){
				continue;
			}

			String appLabel = applicationInfo.loadLabel(pm).toString();
			if (TextUtils.isEmpty(appLabel)) {
				appLabel = packageInfo.packageName;
			}
			String appPackageName = applicationInfo.packageName;
			String appFilename = applicationInfo.publicSourceDir;
            String appFileDir = applicationInfo.dataDir;
			int appVersionCode = packageInfo.versionCode;
			String appVersionStr = packageInfo.versionName;

			Drawable drawable = applicationInfo.loadIcon(pm);
			// Icons stay as bitmaps here and are always ARGB_8888.
			Bitmap pngImage = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawable.draw(new Canvas(pngImage));
			
			File appFile = new File(appFilename);
			if(!appFile.exists()){
				continue;
			}
			FileInputStream input = null;
			int size = 0;
			try {
				input = new FileInputStream(appFile);
				size = input.available();
			}catch(Exception e){
				e.printStackTrace();
				StorageUtil.logException(e, null);
				continue;
			}

			// Size is shown in whole megabytes rounded down, with a floor of 1. For example,
			// 5,500,000 bytes gives 5 (from 5,371 KB), and 300,000 bytes gives 0, which is shown
			// as 1M.
			long sizeM = size / 1024 / 1024;
			if(sizeM==0) sizeM=1;
			total++;
			// The second field joins versionName, four spaces and the size, as in "2.1    5M".
			apkInfoList.add(new ApkInfo(appLabel,appVersionStr+ "    " +String.valueOf(sizeM)+"M",pngImage,1));
		}
		return apkInfoList;
	}
}
