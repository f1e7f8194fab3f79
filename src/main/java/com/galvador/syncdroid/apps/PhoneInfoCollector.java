/*
 * Answers device-information requests from the connected peer over a TcpSession, choosing a reply
 * by the request header's first parameter. A value of 1 reports default-SMS status, 3 sends a
 * battery snapshot, and anything else sends a full phone profile. The profile path zeroes eight
 * per-category megabyte counters, then the video, audio and photo scans fill them from MediaStore.
 * Each file is split by whether its path lies under primary external storage and whether its
 * bucket is a camera folder. Those totals, the installed APK size and StorageUtil capacity figures
 * give an "other" size per volume before everything is packed into protobuf messages and sent.
 */
package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.TcpServer.TcpSession;
import com.galvador.syncdroid.backup2.RootChecker;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class PhoneInfoCollector extends SyncBase {
    private static String TAG = PhoneInfoCollector.class.getSimpleName();
    /**
     * Media totals in whole MB for files under primary external storage. The scan methods write
     * them and the default branch of handleInfoRequest reads them, so they only hold meaningful
     * values during that request.
     */
    private int internalVideoSizeMB;
    private int internalAudioSizeMB;
    private int internalPhotoSizeMB;
    private int internalDcimSizeMB;

    /**
     * The same totals for paths outside primary external storage, which are reported as the
     * external card.
     */
    private int sdCardVideoSizeMB;
    private int sdCardAudioSizeMB;
    private int sdCardPhotoSizeMB;
    private int sdCardDcimSizeMB;

    public PhoneInfoCollector(ContentResolver contentResolver, TcpSession tcpSession) {
        super(contentResolver, tcpSession);
    }

    /**
     * Calls TelephonyManager.getImei(int) through reflection. Any failure, such as a missing
     * method or a rejected call wrapped by invoke, leaves the result "unknown". The invoked method
     * itself may still return null, which the caller checks.
     */
    public static String getImei(Context context, int slotId) {
        String imei = "unknown";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            Method getImei = tm.getClass().getMethod("getImei", int.class);
            imei = (String) getImei.invoke(tm, slotId);

        } catch (Exception e) {
        }
        return imei;
    }
    /**
     * Does a linear search of the installed package list for an exact name match. A null or empty
     * name, or an empty list, gives false.
     */
    private boolean hasPackageInstalled(Context context, String pkgName)
    {
        if (pkgName == null || pkgName.isEmpty())
        {
            return false;
        }

        List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(0);
        if (null == pkgList || pkgList.isEmpty())
        {
            return false;
        }
        for (int i = 0; i < pkgList.size(); i++)
        {
            if (pkgName.equals(pkgList.get(i).packageName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums MediaStore video sizes in bytes into four buckets: internal or external by path prefix,
     * and camera or not by a case-insensitive bucket name of "Camera" or "100ANDRO".
     */
    private void scanVideoSizes() {
        Cursor videoCursor;
        long videoSizeDCIM = 0L;
        long videoSizeNoDCIM = 0L;
        long videoSizeDCIMSDCard = 0l;
        long videoSizeNoDCIMSDCard = 0l;
        String videoSourcePath;
        try {
            Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
            videoCursor = resolver.query(videos, projection, null, null, null);
            if (null != videoCursor) {
                while (videoCursor.moveToNext()) {
                    videoSourcePath = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    String videobuketname = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    long videosize = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    // Rows without a file path cannot be placed on either volume, so they are
                    // skipped and counted nowhere.
                    if (videoSourcePath == null) {
                        continue;
                    }
                    if (videoSourcePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        if ("Camera".equalsIgnoreCase(videobuketname) || "100ANDRO".equalsIgnoreCase(videobuketname)) {
                            videoSizeDCIM += videosize;
                            Log.e("内置卡视频（dcim）:", videoSourcePath + "\n" + videosize / 1024 + " kb");
                        } else {
                            videoSizeNoDCIM += videosize;
                            Log.e("内置卡视频（不含dcim）:", videoSourcePath + "\n" + videosize / 1024 + " kb");
                        }
                    } else {
                        if ("Camera".equalsIgnoreCase(videobuketname) || "100ANDRO".equalsIgnoreCase(videobuketname)) {
                            videoSizeDCIMSDCard += videosize;
                            Log.e("外置卡视频（dcim）:", videoSourcePath + "\n" + videosize / 1024 + " kb");
                        } else {
                            Log.e("外置卡视频（不含dcim）:", videoSourcePath + "\n" + videosize / 1024 + " kb");
                            videoSizeNoDCIMSDCard += videosize;
                        }
                    }
                }
                videoCursor.close();
            }
            // Bytes become whole MB by integer division, which truncates: 3,500,000 bytes gives 3.
            // The DCIM fields use += because the photo scan adds its camera totals to the same
            // fields, so both scans rely on the reset in handleInfoRequest. The non-DCIM fields
            // are simply assigned.
            internalVideoSizeMB = (int) (videoSizeNoDCIM / 1024 / 1024);
            internalDcimSizeMB += (int) (videoSizeDCIM / 1024 / 1024);
            sdCardDcimSizeMB += (int) (videoSizeDCIMSDCard / 1024 / 1024);
            sdCardVideoSizeMB = (int) (videoSizeNoDCIMSDCard / 1024 / 1024);
            Log.e("sdCardDCIMSizeMB:", String.valueOf(sdCardDcimSizeMB));
        } catch (Exception ex) {
            // A failure is only printed; any field not yet assigned keeps its reset value of zero.
            ex.printStackTrace();
        }

    }

    /**
     * Audio has no camera split. Each row goes to internal or external purely by whether its path
     * starts with the primary external storage path.
     */
    private void scanAudioSizes() {
        long audiosizeInternal = 0L;
        long audiosizeExternal = 0L;
        Cursor audiocursor;
        String musicSourcePath;
        try {
            audiocursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE}, null, null, null);
            if (null != audiocursor) {
                while (audiocursor.moveToNext()) {
                    musicSourcePath = audiocursor.getString(audiocursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long audiosize = audiocursor.getLong(audiocursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    if (musicSourcePath == null) {
                        continue;
                    }

                    if (musicSourcePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        audiosizeInternal += audiosize;
                        Log.e("内置Audio path:", musicSourcePath + "\n" + audiosize / 1024 + " kb");
                    } else if (!musicSourcePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        audiosizeExternal += audiosize;
                        Log.e("外置Audio path:", musicSourcePath + "\n" + audiosize / 1024 + " kb");
                    }
                }
                audiocursor.close();
            }
            // Each total is truncated to whole MB independently, so many small files can sum to a
            // little more than the reported figure.
            internalAudioSizeMB = (int) (audiosizeInternal / 1024 / 1024);
            sdCardAudioSizeMB = (int) (audiosizeExternal / 1024 / 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same classification as the video scan, applied to images. Its camera totals are
     * added to the DCIM fields the video scan already filled, while the other-picture fields are
     * assigned outright.
     */
    private void scanPhotoSizes() {
        long photoSizeDCIM = 0L;
        long photoSizeNoDCIM = 0L;
        long photoDCIMSizesdcard = 0l;
        long photoNoDCIMSizesdcard = 0l;
        String photoSourcePath;
        Cursor photocursor;

        try {
            Uri internalphoto = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
            photocursor = resolver.query(internalphoto, projection, null, null, null);
            if (null != photocursor) {
                while (photocursor.moveToNext()) {
                    photoSourcePath = photocursor.getString(photocursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String photoBuketname = photocursor.getString(photocursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    long photoLen = photocursor.getLong(photocursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    if (photoSourcePath == null) {
                        continue;
                    }
                    if (photoSourcePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        if ("Camera".equalsIgnoreCase(photoBuketname) || "100ANDRO".equalsIgnoreCase(photoBuketname)) {
                            photoSizeDCIM += photoLen;
                            Log.e("内置卡照片", photoSourcePath + "   " + photoLen);
                        } else {
                            photoSizeNoDCIM += photoLen;
                            Log.e("内置卡图片", photoSourcePath + "   " + photoLen);
                        }
                    }
                    else {
                        if ("Camera".equalsIgnoreCase(photoBuketname) || "100ANDRO".equalsIgnoreCase(photoBuketname)) {
                            photoDCIMSizesdcard += photoLen;
                            Log.e("外置卡照片", photoSourcePath + "   " + photoLen);
                        } else {
                            photoNoDCIMSizesdcard += photoLen;
                            Log.e("外置卡图片", photoSourcePath + "   " + photoLen);
                        }
                    }
                }
                photocursor.close();
            }
            internalDcimSizeMB += (int) (photoSizeDCIM / 1024 / 1024);
            internalPhotoSizeMB = (int) (photoSizeNoDCIM / 1024 / 1024);
            sdCardDcimSizeMB += (int) (photoDCIMSizesdcard / 1024 / 1024);
            sdCardPhotoSizeMB = (int) (photoNoDCIMSizesdcard / 1024 / 1024);
            Log.e("sdCardDCIMSizeMB:", String.valueOf(sdCardDcimSizeMB));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Totals the on-disk size of each installed package's public APK and converts it to whole MB.
     * Packages whose APK file does not exist add nothing. Any exception makes the result -1.
     */
    private long getInstalledApkSizeMB() {
        long ApkSizeTotal = 0;
        /// 获取所有的应用程序包信息*/
        try {
            PackageManager packageManager = StorageUtil.context.getPackageManager();
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            ApkSizeTotal = 0L;
            for (PackageInfo packageInfo : packageInfos) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                //获取到安装包的基本信息
                boolean shouldInclude;

                //系统应用及已更新的系统应用不计算在内。
                shouldInclude = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;

                if ((applicationInfo.flags == ApplicationInfo.FLAG_EXTERNAL_STORAGE)) {
                }
                // shouldInclude is true for system packages, so only packages where it is false
                // are summed.
                if (!shouldInclude) {
                    String sourceDir = applicationInfo.publicSourceDir;
                    File fileApk = new File(sourceDir);
                    if (fileApk.exists()) {
                        String pkgName = applicationInfo.packageName;
                        String appLabel = applicationInfo.loadLabel(packageManager).toString();
                        String appName = TextUtils.isEmpty(appLabel) ? packageInfo.packageName : appLabel;
                        long apkLen = fileApk.length();
                        ApkSizeTotal += apkLen;
                        Log.e("APK", appName + "    " + pkgName + "    " + apkLen);
                    }
                }
            }
            // Integer division truncates the result: 157,286,400 bytes becomes 150 MB.
            ApkSizeTotal /= 1024 * 1024;
        } catch (Exception ex) {
            StorageUtil.appendLog("getInstallApkSize excp " + ex);
            ApkSizeTotal = -1;
        }
        return ApkSizeTotal;
    }

    /**
     * Computes the diagonal in inches from pixel counts divided by per-axis dpi. At 1080x1920 and
     * 440 dpi the sides are about 2.45 and 4.36 inches, and sqrt(6.03 + 19.04) is about 5.0. The
     * value is sent as an unrounded string, or "unknown" on failure.
     */
    private String getScreenSize(){
        String res;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)StorageUtil.context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Real metrics are not reduced by system decorations, so from API 17 the size reflects
            // the whole panel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(dm);
            } else {
                //旧版获取实际尺寸方式
                display.getMetrics(dm);
            }
            double x = Math.pow(dm.widthPixels/dm.xdpi,2);
            double y = Math.pow(dm.heightPixels/dm.ydpi,2);
            double screenInches = Math.sqrt(x+y);// 屏幕尺寸
            res = String.valueOf(screenInches);
            StorageUtil.appendLog("getScreenSize " + res);
        }
        catch (Exception ex)
        {
            StorageUtil.appendLog("getScreenSize exc " + ex);
            res = "unknown";
        }
        return res;
    }
    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, then computes
     * level*100/scale; 45 of 100 gives 45. A null intent or a zero scale throws, and the method
     * returns -1.
     */
    private int getBatteryLevel() {
        int level = -1;
        try {
            Intent batteryIntent = StorageUtil.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        } catch (Exception e) {
        }
        return level;
    }

    /**
     * Reads the design capacity through reflection on the PowerProfile class. If construction
     * fails, the instance stays null, the second invocation also throws, and the method returns 0.
     */
    public double getBatteryCapacity() {
        Object mPowerProfile = null;
        double batteryCapacity = 0;
        try {
            mPowerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(StorageUtil.context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            batteryCapacity = (Double) Class.forName("com.android.internal.os.PowerProfile").getMethod("getBatteryCapacity").invoke(mPowerProfile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return batteryCapacity;
    }

    /**
     * Replies to one request, echoing its flag, type, operation, error and sequence number so the
     * peer can match the reply. Returns -1 only when a send reports a negative result; with no
     * session nothing is sent and 0 is returned.
     */
    @SuppressLint("NewApi")
    public int handleInfoRequest(final SDProtocol.SDMHeader reqHeader) {
        // Default-SMS query. The reply's last header value is 1 if this app is already the default
        // SMS app. Otherwise a request to become default is started and 0 is sent at once, without
        // waiting for the outcome.
        if (reqHeader.getNParam1() == 1) {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(StorageUtil.context);
            long res = 0;
            if (StorageUtil.context.getPackageName().equals(defaultSmsPackage)) {
                res = 1;
            }
            else {
                FileUtils.requestDefaultSms(StorageUtil.context);
            }

            // This reply has no body, so the body size passed is 0.
            SDProtocol.SDMHeader.Builder buildHeader = MessageFactory.buildHeader(reqHeader.getNFlag(), reqHeader.getNType(), reqHeader.getNOptType(), reqHeader.getNError(),
                    reqHeader.getNSeqNo(), 0, reqHeader.getNParam1(), res);
            int ret = 0;
            if(session != null && session.send(buildHeader.build(), null) < 0)
            {
                Log.d(TAG, "send phone info failed.");
                ret = -1;
            }
            return ret;
        }

        else if (reqHeader.getNParam1() == 3) {
            // Battery branch. Fields start at zero or unknown, so an exception inside the try
            // still sends a message with whatever was gathered before it.
            SDProtocol.SDMBatteryInfo.Builder builder = SDProtocol.SDMBatteryInfo.newBuilder();
            double realbatterysize=0;
            double batterysize = 0;  //设计容量
            int batterylevel ; //当前电池电量百百分比

            double batterytemperature = 0; //电池温度
            int batteryStatus =  BatteryManager.BATTERY_STATUS_UNKNOWN; //充电状态
            double batteryvoltage =0;
            long batteryChargingTime;


            long batteryCurrent=0; //电池电流
            String batterystate="";
            try {

               batterysize = getBatteryCapacity();
                StorageUtil.appendLog("设计容量："+batterysize);
                Intent batteryIntent = StorageUtil.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                batterylevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // Scales design capacity by level/scale: level 50, scale 100 and capacity 3000
                // give 1500, and the state string for the same input is "50%". A zero scale makes
                // the integer percentage on the next line throw, which the catch handles.
                realbatterysize = (double) ((batterylevel * 100) * batterysize) / (scale * 100);
                batterystate= batterylevel*100 /scale+"%";

                 int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0); // 获得电池温度
                StorageUtil.appendLog("温度："+temperature);
                // The extra is in tenths of a degree, so 315 becomes 31.5.
                batterytemperature =temperature /10d;
                batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                batteryvoltage=  batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);//电压
               BatteryManager mBatteryManager = (BatteryManager)StorageUtil.context.getSystemService(Context.BATTERY_SERVICE);
                long  timestamp =    System.currentTimeMillis();  //当前时间
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                    // The first property read holds the instantaneous current in microamperes, not
                    // a capacity. While charging, its sign is forced positive. Below Lollipop the
                    // current stays 0.
                    long BATTERY_PROPERTY_CAPACITY = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);   //Instantaneous battery current in microamperes.
                    long BATTERY_PROPERTY_CHARGE = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                    boolean isCharging = (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING);
                    if (isCharging) {
                        if (BATTERY_PROPERTY_CAPACITY < 0) {
                            BATTERY_PROPERTY_CAPACITY = -BATTERY_PROPERTY_CAPACITY;
                        }
                        Log.i("总电量 ", BATTERY_PROPERTY_CAPACITY + "mAh");
                        Log.i("当前电量 ", BATTERY_PROPERTY_CHARGE + "vAh    当前时间 " + timestamp);
                        Log.i("当前电流 ", BATTERY_PROPERTY_CAPACITY / 1000 + "mA");
                          Log.i("充电时间 ",  0 + "s");
                    }

                    batteryCurrent = BATTERY_PROPERTY_CAPACITY;
                }

                // 按剩余电量比例估算充满时刻
                batteryChargingTime = timestamp;

                // Assumes a fixed 234,000 ms per percent still missing. At level 50 of 100 this
                // adds 0.5*100*234000 = 11,700,000 ms (195 minutes) to the current epoch time.
                batteryChargingTime += (long) ((1 - (batterylevel * 100.0 / (scale * 100.0))) * 100 * 234000);




            }
            catch (Exception ex)
            {
                StorageUtil.appendLog("get batteryinfo exc " + ex);
                // On failure only the charging time is zeroed; the other fields keep the values
                // already set.
                batteryChargingTime = 0;
            }

            // The divisions by 1000 convert units: charging time from ms to s, voltage from mV to
            // V, and current from µA to mA, with the long current truncated.
            builder.setBatteryHealthStatus(batterystate).setBatteryTemperature(batterytemperature).setBatteryChargingTime(batteryChargingTime/1000).setPowerOnVoltage(batteryvoltage/1000).
                    setBatteryCurrent(batteryCurrent/1000).setDesignCapacity(batterysize).setBatteryIsCharging(batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING).
                    setRealCapacity(realbatterysize);
            SDProtocol.SDMBatteryInfo batteryinfo = builder.build();
            // This header carries the serialized battery message size and echoes the request's
            // first parameter, with 0 as the last value.
            SDProtocol.SDMHeader.Builder buildHeader = MessageFactory.buildHeader(reqHeader.getNFlag(), reqHeader.getNType(), reqHeader.getNOptType(), reqHeader.getNError(),
                    reqHeader.getNSeqNo(), batteryinfo.getSerializedSize(), reqHeader.getNParam1(), 0);
            int ret = 0;
            if(session != null && session.send(buildHeader.build(), batteryinfo.toByteArray()) < 0)
            {
                Log.d(TAG, "send phone info failed.");
                ret = -1;
            }
            return ret;
        }  else{
        // Default branch: the full phone profile. The counters are zeroed right after this log
        // because the video and photo scans add to the DCIM totals instead of assigning them, so
        // leftovers from an earlier request would otherwise be counted again.
        StorageUtil.appendLog("get phoneinfo");
        // 内置存器大小，包括 internal
        internalVideoSizeMB = internalAudioSizeMB = internalPhotoSizeMB = internalDcimSizeMB =
                sdCardVideoSizeMB = sdCardAudioSizeMB = sdCardPhotoSizeMB = sdCardDcimSizeMB = 0;

        String phoneModel = Build.MODEL;
        // A non-null Bluetooth device name replaces Build.MODEL as the reported model.
        String systemstettingname = StorageUtil.getBluetoothName();
        if (systemstettingname != null) {
            phoneModel = systemstettingname;
        }

        String phoneSerial = phoneModel;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            phoneSerial = phoneModel;
        }

        // From API 9 the serial is Build.SERIAL; earlier releases report the model string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            phoneSerial = Build.SERIAL;
        }
        //文件路径
        String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Stays null when no external card is detected, which also leaves every external-card
        // field out of the reply.
        String externalCardPath = null;
        if (StorageUtil.checkExtCardExists(true)) {
            externalCardPath = StorageUtil.getSdCardPath(false);
        }
        long totolSizeMB;
        long availableSizeMB;
        long sdCardTotalSizeMB;
        long sdCardAvailableSizeMB;
        totolSizeMB = StorageUtil.getTotalSpaceMb();  //内部SD卡总容量
        availableSizeMB = StorageUtil.getAvailableSpaceMb();
        sdCardTotalSizeMB = StorageUtil.getSdCardTotalSpaceMb();
        sdCardAvailableSizeMB = StorageUtil.getSdCardAvailableMb();
        // The APK size and the media scans must run before the other-size arithmetic below, since
        // it reads the values they produce.
        long installApkSizeMB = getInstalledApkSizeMB();
        scanVideoSizes();
        scanAudioSizes();
        scanPhotoSizes();
        // "Other" is used space minus apps and media categories, floored at 0. With total 64000,
        // free 20000, apps 3000, video 5000, audio 1000, pictures 2000 and DCIM 4000, the result
        // is 29000 MB. The external figure is computed the same way without an app term.
        int internalOtherSizeMB = (int) (totolSizeMB - availableSizeMB - installApkSizeMB) - internalVideoSizeMB - internalAudioSizeMB -
                internalPhotoSizeMB - internalDcimSizeMB;
        if (internalOtherSizeMB < 0) internalOtherSizeMB = 0;
        int SDotherSize = (int) (sdCardTotalSizeMB - sdCardAvailableSizeMB) - sdCardVideoSizeMB - sdCardAudioSizeMB -
                sdCardPhotoSizeMB - sdCardDcimSizeMB;
        if (SDotherSize < 0) SDotherSize = 0;
        StorageUtil.appendLog("totalInternalMemorySizeMB :" + totolSizeMB +
                " availableInternalMemorySizeMB:" + availableSizeMB +
                "   internalVideoSize:" + internalVideoSizeMB + "  internalAudioSize:"
                + internalAudioSizeMB + "   internalPhotoSize:" + internalPhotoSizeMB +
                "  internalDCIMSize:" + internalDcimSizeMB +
                " installApkSize:" + installApkSizeMB + "  allMmsPartSize:" +
                "    internalOtherSize :" + internalOtherSizeMB);
        if (externalCardPath != null)
        {
            StorageUtil.appendLog( "externalCardPath :" + externalCardPath + "\n" +
                    "sdCardTotalSizeMB0:" + sdCardTotalSizeMB + "   sdCardAvailableSizeMB:"
                    + sdCardAvailableSizeMB + "   sdCardVideoSizeMB:" + sdCardVideoSizeMB +
                    "    sdCardCardAudioSizeMB: " + sdCardAudioSizeMB + "    sdCardPhotoSizeMB:" +
                    sdCardPhotoSizeMB +
                    "    sdCardDCIMSizeMB:" + sdCardDcimSizeMB + "  SDOtherSize:" + SDotherSize);
        }
        SDProtocol.SDMPHONEINFO.Builder builder = SDProtocol.SDMPHONEINFO.newBuilder();
        // The IMEI is sent as "unknown" when the reflective call returns null. The SMS flag
        // reports whether one fixed package name is installed. Battery level and screen size are
        // computed fresh during this build.
        builder.setOsVersion(Build.VERSION.RELEASE).setPhoneSerial(phoneSerial)
                .setPhoneModel(phoneModel).setPhoneManufacturer(Build.MANUFACTURER).setExtcardPermi(StorageUtil.isUsingDocumentTree(false) ? 1 : 0)
                .setInternalCardPath(internalPath).setInternalCardSizeMB(totolSizeMB)
                .setInternalCardAvaiableSizeMB(availableSizeMB).setInternalVideoSizeMB(internalVideoSizeMB)
                .setInternalAudioSizeMB(internalAudioSizeMB).setInternalPictureSizeMB(internalPhotoSizeMB)
                .setInternalDcimSizeMB(internalDcimSizeMB).setInternalAppSizeMB(installApkSizeMB)
                .setInternalOtherSizeMB(internalOtherSizeMB).setLogPathName(StorageUtil.getLogFilePath())
                .setBattery(getBatteryLevel()).setBrand(Build.BRAND).setBootLoader(Build.BOOTLOADER).
                setScreenSize(getScreenSize()).setImei(getImei(StorageUtil.context, 0) == null? "unknown" : getImei(StorageUtil.context, 0 )).
                setProcessor(Build.CPU_ABI).setSysSmsAppIsThrid(hasPackageInstalled(StorageUtil.context, "jp.softbank.mb.mail")).setBRooted(RootChecker.isRooted());
        // External-card fields are set only when a card path was found, so otherwise they stay
        // absent from the message.
        if (externalCardPath != null) {
            builder.setExternalCardPath(externalCardPath)
                    .setExternalCardSizeMB(sdCardTotalSizeMB).setExternalCardAvaiableSizeMB(sdCardAvailableSizeMB)
                    .setExternalCardVideoSizeMB(sdCardVideoSizeMB).setExternalCardAudioSizeMB(sdCardAudioSizeMB)
                    .setExternalCardPictureSizeMB(sdCardPhotoSizeMB).setExternalCardDcimSizeMB(sdCardDcimSizeMB)
                    .setExternalCardOtherSizeMB(SDotherSize);
        }

        StorageUtil.appendLog("send phone info");
        SDProtocol.SDMPHONEINFO phoneinfo = builder.build();
        
        // This header call passes only the serialized profile size after the sequence number, with
        // no trailing parameters.
        SDProtocol.SDMHeader.Builder buildHeader = MessageFactory.buildHeader(reqHeader.getNFlag(), reqHeader.getNType(), reqHeader.getNOptType(), reqHeader.getNError(),
                reqHeader.getNSeqNo(), phoneinfo.getSerializedSize());

        int ret = 0;
        // A negative result from send marks the request as failed. A null session skips sending
        // and still returns 0.
        if(session != null && session.send(buildHeader.build(), phoneinfo.toByteArray()) < 0)
        {
            Log.d(TAG, "send phone info failed.");
            ret = -1;
        }
        return ret;
           }
       }
}
