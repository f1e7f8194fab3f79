/*
 * Runs the receiving side of a clone transfer: it brings up a Wi-Fi hotspot, shows the network as
 * a QR code with the launcher icon in its centre, and asks the user to accept a connecting device
 * before opening FileExplorerTabActivity. Before Android 8.0 the hotspot is made through
 * WifiApAdmin and hidden WifiManager methods reached by reflection, and WifiManagerHelper
 * callbacks post messages 1003 and 1004 to UiHandler, which updates the screen. From Android 8.0
 * on, location permission and location services are checked first,
 * WifiApService.startHotspotService is called, and the network name and key arrive in an
 * "Android8.0WifiAp" broadcast. onCreate creates the handler before registering as a listener and
 * calling startHotspot, because those callbacks post to it.
 */
package com.calrorex.fileexplorer.widget;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.calrorex.fileexplorer.helper.FileExplorerHelper;
import com.galvador.panfone.R;
import com.galvador.syncdroid.StorageUtil;
import com.zennora.WifiApAdmin;
import com.zennora.WifiEventListener;
import com.zennora.WifiManagerHelper;
import com.zennora.connection.DeviceInfo;
import com.zennora.connection.WifiHostManager;
import com.zennora.role.WifiRoles;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for both FileExplorerHelper and WifiManagerHelper; the WifiEventListener
 * callbacks drive the hotspot and the client-connection flow, while several FileExplorerHelper
 * callbacks are left empty.
 */
public class CloneHostActivity extends BaseFragmentActivity implements FileExplorerHelper.Listener,
        WifiEventListener {
    private static final String logTag = CloneHostActivity.class
            .getSimpleName();

    private FileExplorerHelper fileExplorerHelper;
    private TextView connectNameView;
    /**
     * Holds the five device slots item0 to item4, which onCreate hides and gives the target-device
     * background.
     */
    private View[] itemViews = new View[5];
    private TextView infoText;
    private ImageView hotSpotImage;
    private ImageView userIcon;
    private RadarScannerSurfaceView radarView;
    private View rootView;
    // confirm dialog when quit;
    private QuitConfirmDialog quitDialog = null;
    private ConnectRequestDialog requestDialog = null;

    /**
     * When true, showQuitDialog finishes the activity at once instead of asking.
     */
    private boolean finishRequested = false;

    /**
     * The client found on the latest 1004 message, or null; UiHandler resets it before each scan
     * of WifiApAdmin.clientSockets.
     */
    private DeviceInfo connectedClient = null;
    /**
     * Gates the connection prompt: ConnectRequestDialog.onConfirm clears it so one connection is
     * prompted only once, and onRestart sets it again when the user comes back from the explorer.
     */
    private boolean requestAllowed = true;

    PowerManager powerManager = null;
    /**
     * Created in onCreate as a full wake lock; onResume acquires it and onPause releases it, so it
     * is held only while the activity is in the foreground.
     */
    PowerManager.WakeLock wakeLock = null;

    WifiManagerHelper hotspotManager = null;
    WifiApAdmin hotspotHelper = null;
    WifiApStateReceiver apStateReceiver = null;
    /**
     * Starts as UNKNOWN and is set to AP_SERVER by startHotspot.
     */
    WifiRoles.Role apState = WifiRoles.Role.UNKNOWN;
    WifiManager wifiManager = null;

    /**
     * A UiHandler assigned in onCreate and nulled in onDestroy; listener callbacks post messages
     * 1003 and 1004 to it.
     */
    Handler handler;
    WifiApReceiver wifiApReceiver;

    /**
     * Handles the broadcast that carries the Android 8.0+ hotspot details, used in place of the
     * 1003 message's QR path, which only runs below Android 8.0.
     */
    private class WifiApReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The SDK check below repeats the guard in startHotspot, which registers this receiver
            // only on Android 8.0 and later.
            if ("Android8.0WifiAp".equals(action)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    String SSID = intent.getExtras().getString("SSID");
                    String preSharedKey = intent.getExtras().getString("preSharedKey");

                    Log.e(logTag, "SSID:" + SSID);

                    // Builds the standard Wi-Fi network QR payload, which camera apps turn into a
                    // join prompt; e.g. SSID "AP1" and key "k" give
                    // "WIFI:T:WPA;S:AP1;P:k;H:false;".
                    String content = "WIFI:T:WPA;S:" + SSID + ";P:"
                            + preSharedKey + ";H:false;";


                    Bitmap qrCode = createQrCode(content, 600, 600);
                    Bitmap logoImg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

                    Bitmap logoQrCode = overlayLogo(qrCode, logoImg);
                    userIcon.setImageBitmap(logoQrCode);


                    // Unlike the pre-8.0 path in UiHandler, the text here also shows the password,
                    // since these extras are the only source of it.
                    String msg = getResources().getString(R.string.scan_QR_or_join_WiFi) + "\nWifi：" + SSID + "\n" + getResources().getString(R.string.Password) + ": " + preSharedKey;
                    infoText.setText(msg);
                    infoText.setTextColor(getResources().getColor(R.color.anyshare_common_mask_background_color));

                    // Restarts the host connection manager now that the hotspot exists, so clients
                    // joining it can reach this device.
                    WifiHostManager manager = WifiHostManager.getInstance(StorageUtil.context);
                    manager.restart();

                }

            }
        }
    }

    /**
     * Draws the QR bitmap into a new ARGB bitmap of the same size and paints the logo, shrunk by
     * powers of two, at its centre.
     */
    private Bitmap overlayLogo(Bitmap qrCodeBitmap, Bitmap logoBitmap) {
        int qrCodeWidth = qrCodeBitmap.getWidth();
        int qrCodeHeight = qrCodeBitmap.getHeight();

        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();

        Bitmap result = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(qrCodeBitmap, 0, 0, null);

        // The save and restore pair limits the scale transform to the logo draw.
        canvas.save(Canvas.ALL_SAVE_FLAG);
        float scale = 1;

        // shrink the logo until it fits into a fifth of the code
        int screenWidth = qrCodeWidth / 5;
        int screenHeight = qrCodeHeight / 5;
        // Doubles the divisor until both logo sides fit a fifth of the code; for a 600x600 code
        // the limit is 120, so a 192x192 logo stops at scale 2 and is drawn 96x96.
        while (logoWidth / scale > screenWidth || logoHeight / scale > screenHeight) {
            scale *= 2;
        }

        // Scaling about the centre keeps the logo centred: it is drawn at the offsets that centre
        // it at full size, here (600 - 192) / 2 = 204, and the transform pulls it in toward the
        // middle.
        canvas.scale(1 / scale, 1 / scale, qrCodeWidth / 2, qrCodeHeight / 2);

        canvas.drawBitmap(logoBitmap, (qrCodeWidth - logoWidth) / 2, (qrCodeHeight - logoHeight) / 2, null);

        canvas.restore();
        return result;
    }

    /**
     * 生成二维码图片
     *
     * @param url    识别后的信息
     * @param width  生成的二维码图片的宽
     * @param height 生成的二维码图片的高
     */

    private Bitmap createQrCode(String url, int width, int height) {
        // Encodes the text with ZXing's QR writer using UTF-8, so non-ASCII network names survive,
        // and returns null when encoding throws WriterException.
        QRCodeWriter writer = new QRCodeWriter();

        Map<EncodeHintType, String> hst = new HashMap<EncodeHintType, String>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

        Bitmap map = null;
        try {
            BitMatrix m = writer.encode(url, BarcodeFormat.QR_CODE, width, height, hst);
            // One int per pixel in row-major order, so pixel (x, y) sits at index y * width + x.
            int[] colorData = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (m.get(x, y)) {
                        // A set module becomes 0 and a clear one -1 (all bits set); stored as
                        // RGB_565 without alpha these read as black and white.
                        colorData[y * width + x] = 0;
                    } else {
                        colorData[y * width + x] = -1;
                    }
                }
            }
            map = Bitmap.createBitmap(colorData, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Opens the quit confirmation unless one is already showing, so repeated back presses do not
     * stack dialogs.
     */
    private void showQuitDialog() {
        if (finishRequested) {
            finish();
        } else if (quitDialog == null || !quitDialog.isVisible()) {
            Bundle bundle = new Bundle();
            bundle.putString("msg", getString(R.string.clone_progress_finish_receive_dialog_title));
            quitDialog = new CloneHostActivity.QuitConfirmDialog();
            quitDialog.setHost(CloneHostActivity.this);
            quitDialog.setArguments(bundle);
            quitDialog.show(getFragmentManager(), "quit");
        }
    }

    /**
     * Shows the initialising text and, after a 2000 ms delay on a local Handler, starts the
     * hotspot path for the running platform version, then listens for hotspot state broadcasts.
     */
    private void startHotspot() {

        infoText.setText(R.string.clone_clone_host_initing);
        prepareUi();


        //创建热点
        apState = WifiRoles.Role.AP_SERVER;

        // This local Handler shadows the field of the same name; the delayed task runs on the
        // thread that called startHotspot.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // The null checks keep a receiver from being registered twice if startHotspot
                    // runs more than once.
                    if (wifiApReceiver == null) {
                        wifiApReceiver = new WifiApReceiver();
                        registerAppReceiver(wifiApReceiver, new IntentFilter("Android8.0WifiAp"));
                    }

                    // On Android 8.0+ the hotspot is started only after the permission and
                    // location checks, which end in stopHotspot.
                    checkLocationPermission();

                } else {
                    hotspotHelper.createWifiAp();
                }

                if (apStateReceiver == null) {
                    // Registered with plain registerReceiver because this is a system broadcast,
                    // not an app-local one.
                    apStateReceiver = new WifiApStateReceiver();
                    // 注册Receiver
                    registerReceiver(apStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
                }

            }
        }, 2000);

        //两秒的延时


    }

    /**
     * Android 13 and later require an export flag on dynamic receivers; RECEIVER_NOT_EXPORTED
     * accepts only broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks for fine location, request code 1, and continues in onRequestPermissionsResult; if
     * already granted it goes straight to ensureGpsEnabled.
     */
    private void checkLocationPermission() {

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        int i = ContextCompat.checkSelfPermission(this, permissions[0]);

        if (i != PackageManager.PERMISSION_GRANTED) {
            //返回值：
            //PackageManager.PERMISSION_GRANTED
            //PackageManager.PERMISSION_DENIED

            ActivityCompat.requestPermissions(this, permissions, 1);

        } else {
            ensureGpsEnabled();
        }
    }

    /**
     * If location is off, a non-cancelable dialog either finishes the activity or opens location
     * settings with request code 2, which onActivityResult checks again; if location is on, the
     * hotspot step runs now.
     */
    private void ensureGpsEnabled() {
        if (!isGpsEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("GPS").setMessage(R.string.openGPS).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 2);

                }
            });

            builder.setCancelable(false).show();
        } else {
            stopHotspot();
        }
    }

    private void prepareUi() {

    }

    /**
     * Shows the closing text and asks WifiApAdmin to close the hotspot; both null checks let it
     * run during teardown.
     */
    private void closeHotspotUi() {
        Log.v(logTag, "关闭热点");
        if (infoText != null) {
            infoText.setText(R.string.clone_clone_host_closing);
        }

        if (hotspotHelper != null) {
            hotspotHelper.closeWifiAp();
        }
    }

    /**
     * Calls the hidden isWifiApEnabled method by reflection; any lookup or invoke failure counts
     * as false.
     */
    private boolean isWifiApEnabled() {
        boolean result = false;
        try {
            WifiManager manager = (WifiManager) this
                    .getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
            if (manager != null) {
                Method method = manager.getClass().getMethod("isWifiApEnabled");
                result = (Boolean) method.invoke(manager);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            result = false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            result = false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Only while the hotspot is on, pushes WifiApAdmin's configuration through the hidden
     * setWifiApConfiguration method; every exception is printed and ignored.
     */
    private void applyWifiApConfig() {
        try {
            boolean on = isWifiApEnabled();
            if (on) {
                WifiManager manager = (WifiManager) this
                        .getApplicationContext().getSystemService(
                                Context.WIFI_SERVICE);
                if (manager != null) {
                    Method method = manager.getClass().getMethod(
                            "setWifiApConfiguration", WifiConfiguration.class);
                    method.invoke(manager, hotspotHelper.getApConfig());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onNameChanged(String name) {
    }

    @Override
    public void onHostChanged(boolean host) {
    }

    /**
     * Sends a 1003 message with arg1 = 1 only when the hotspot is on, after reapplying its
     * configuration; other Wi-Fi state changes only log.
     */
    @Override
    public void onWifiStateChanged() {
        Message msg = handler.obtainMessage(1003);
        if (isWifiApEnabled()) {
            applyWifiApConfig();
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }

        Log.v(logTag, "wifi status changed.");
    }

    @Override
    protected void onReturnClick() {
        showQuitDialog();
    }

    /**
     * Handles hotspot and client messages on the thread it was created on; the weak reference
     * keeps the handler from holding the activity alive.
     */
    public static class UiHandler extends Handler {
        WeakReference<CloneHostActivity> activityRef;

        UiHandler(CloneHostActivity activity) {
            activityRef = new WeakReference<CloneHostActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CloneHostActivity activity = activityRef.get();
            switch (msg.what) {
                // Sent by onApCreated with arg1 1 or 0 and by onWifiStateChanged with 1.
                case 1003:
                    // arg1: 1 = hotspot on, 2 = already initialised, otherwise failed
                    Log.v(logTag, "create ap result : " + msg.arg1);
                    // On Android 8.0+ arg1 = 1 matches no branch here, so the screen is left to
                    // WifiApReceiver.
                    if (msg.arg1 == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        WifiConfiguration configuration = activity.getWifiApConfig();
                        // getWifiApConfig returns null when the hotspot is off or the reflective
                        // call fails.
                        if (configuration == null) {
                            // the helper reported the AP it created with its own configuration
                            configuration = activity.hotspotHelper.getApConfig();
                        }
                        DisplayMetrics metrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        // A null key gives an open network payload, e.g.
                        // "WIFI:T:nopass;S:AP1;P:;H:false;".
                        String content = "WIFI:T:" + (configuration.preSharedKey == null ? "nopass" : "WPA")
                                + ";S:" + configuration.SSID + ";P:"
                                + (configuration.preSharedKey == null ? "" : configuration.preSharedKey) + ";H:false;";

                        Bitmap qrCode = activity.createQrCode(content, 600, 600);
                        Bitmap logoImg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);

                        Bitmap logoQrCode = activity.overlayLogo(qrCode, logoImg);
                        activity.userIcon.setImageBitmap(logoQrCode);

                        String SSID = configuration.SSID;
                        // When the name starts with this prefix, the first nine characters are cut
                        // from the displayed text; the QR code keeps the full SSID.
                        if (SSID.startsWith("mytestap")) {
                            SSID = SSID.substring(9);
                        }

                        String msg1 = activity.getResources().getString(R.string.scan_QR_or_join_WiFi) + "\nWifi：" + SSID;
                        activity.infoText.setText(msg1);
                        activity.infoText.setTextColor(activity.getResources().getColor(R.color.anyshare_common_mask_background_color));


                    } else if (msg.arg1 == 2) {
                        activity.infoText.setText(R.string.clone_clone_host_inited);
                    } else if (msg.arg1 != 1) {
                        activity.infoText.setText(R.string.manually_open_hotspot);

                    }

                    break;
                // Sent by onApClosed; rebuilds connectedClient from WifiApAdmin.clientSockets,
                // which onCreate clears.
                case 1004:
                    Log.v(logTag, "devicesConnectionChanged. print: ");
                    // clean the previous host and nick pairs
                    activity.connectedClient = null;
                    Set<Socket> keys = WifiApAdmin.clientSockets.keySet();
                    Iterator<Socket> iterator = keys.iterator();
                    // Each client overwrites the last, so only the one visited last in the map's
                    // iteration order is kept.
                    while (iterator.hasNext()) {
                        DeviceInfo client = (DeviceInfo) WifiApAdmin.clientSockets
                                .get(iterator.next());
                        Log.v(logTag, "client: " + client.toString());
                        /**
                         * TODO: pay attention to a situation, multi-devices connected
                         */
                        activity.connectedClient = client;
                    }

                    if (activity.connectedClient != null) {
                        // When prompting is not allowed, a new request is declined at once through
                        // WifiHostManager.
                        if (activity.requestAllowed) {
                            // Skips a new dialog while one is still visible.
                            if (activity.requestDialog == null || !activity.requestDialog.isVisible()) {
                                Object[] param1 = {activity.connectedClient.getName()};
                                Log.v(logTag, " Device requested for connection ：" + activity.connectedClient.getName());
                                String msg1 = activity.getResources().getString(R.string.anyshare_connect_request, param1);
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", msg1);
                                activity.requestDialog = new CloneHostActivity.ConnectRequestDialog();
                                activity.requestDialog.setHost(activity);
                                activity.requestDialog.setArguments(bundle);
                                activity.requestDialog.show(activity.getFragmentManager(), "quit");
                            }
                        } else {
                            WifiHostManager.getInstance(StorageUtil.context)
                                    .reply(false);
                        }
                    }

                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * dialog that shown when a device connected to this host, ask the user
     * confirm.
     */
    public static class ConnectRequestDialog extends ConfirmDialogFragment {
        private CloneHostActivity host;

        @Override
        public void onConfirm() {
            dismiss();
            if (host != null) {
                WifiHostManager.getInstance(StorageUtil.context).reply(true);

                Intent intent = new Intent();
                intent.setClass(host, FileExplorerTabActivity.class);
                // Request code 1 brings the result back to onActivityResult, which closes the
                // hotspot and finishes on RESULT_OK.
                host.startActivityForResult(intent, 1);

                // make sure that in one connection process, request
                // dialog only occurs once
                host.requestAllowed = false;
            }
        }

        public void setHost(CloneHostActivity activity) {
            host = activity;
        }

        @Override
        public void onDecline() {
            dismiss();
            if (host != null) {
                WifiHostManager.getInstance(StorageUtil.context)
                        .reply(false);
            }
        }

    }

    /**
     * confirmation dialog shown when the return button is clicked.
     */
    public static class QuitConfirmDialog extends ConfirmDialogFragment {
        private CloneHostActivity host;

        @Override
        public void onConfirm() {
            dismiss();
            WifiHostManager.getInstance(StorageUtil.context).stop();
            if (host != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    host.shutdownHotspot();
                } else {
                    host.closeHotspotUi();

                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignored
                }
                host.finish();
            }
        }

        @Override
        public void onDecline() {
        }

        public void setHost(CloneHostActivity activity) {
            host = activity;
        }

    }

    /**
     * When the flag is false and the hotspot is still on, the host connection manager is
     * restarted.
     */
    @Override
    public void onWifiEnabledChanged(boolean enabled) {
        Log.v(logTag, "host confirm reply result: " + enabled);
        if (!enabled) {
            if (isWifiApEnabled()) {
                WifiHostManager.getInstance(StorageUtil.context).restart();
            }
        }
    }

    @Override
    public void onScanResultsAvailable() {
    }

    @Override
    protected void onRightClick() {

    }

    @Override
    public void onScanTimeout() {
        Log.v(logTag, "search wifi ap time out");
    }

    /**
     * Reports the result as 1 or 0 in a 1003 message and restarts the host connection manager on
     * success.
     */
    @Override
    public void onApCreated() {
        boolean created = hotspotHelper.isApCreated();
        boolean result = isWifiApEnabled();
        // fall back to the helper's result when the AP is not reported as enabled
        if (!result) {
            result = created;
        }


        Log.v(logTag, "create wifi ap finished. res: " + result);
        Message msg = handler.obtainMessage(1003);

        msg.arg1 = result ? 1 : 0;

        handler.sendMessage(msg);

        if (result) {
            WifiHostManager manager = WifiHostManager
                    .getInstance(StorageUtil.context);
            manager.restart();
        }
    }

    @Override
    public void onNetworkStateChanged() {
    }

    @Override
    public void onApClosed() {
        Message msg = handler.obtainMessage(1004);
        handler.sendMessage(msg);
    }

    /**
     * Before KitKat it asks LocationManager about the GPS provider; from KitKat on, any location
     * mode other than off counts, and a missing setting defaults to 0, which equals
     * LOCATION_MODE_OFF.
     */
    public boolean isGpsEnabled() {
        boolean isOpen;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            int locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
            isOpen = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }

        return isOpen;
    }

    /**
     * Reads the current hotspot configuration through the hidden getWifiApConfiguration method;
     * returns null if the hotspot is off, the service is missing or the call throws.
     */
    public WifiConfiguration getWifiApConfig() {
        boolean on = this.isWifiApEnabled();
        if (!on)
            return null;
        WifiConfiguration result = null;
        WifiManager manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null)
            return result;

        try {
            Method method = manager.getClass().getMethod("getWifiApConfiguration");
            method.setAccessible(true);
            result = (WifiConfiguration) method.invoke(manager);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Reached once location is allowed and on: if a hotspot is already on, the user is told to
     * close it by hand; otherwise WifiApService's hotspot is started.
     */
    public void stopHotspot() {
        if (isWifiApEnabled()) {
            infoText.setText(R.string.manually_close_hotspot);
        } else {
            WifiApService.startHotspotService();
        }
    }

    /**
     * Closes the Android 8.0+ hotspot: releases WifiApService's reservation, cancels the
     * local-only request through a hidden method, stops the service and WifiHostManager, then
     * turns Wi-Fi back on.
     */
    public void shutdownHotspot() {
        if (null != WifiApService.hotspotReservation) {
            WifiApService.hotspotReservation.close();
            // Clearing the static field keeps a later call from closing the same reservation
            // again.
            WifiApService.hotspotReservation = null;

        }

        WifiManager manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {
            // Any failure of this reflective call is ignored, so the rest of the shutdown still
            // runs.
            Method method = manager.getClass().getDeclaredMethod("cancelLocalOnlyHotspotRequest");
            method.invoke(manager);
        } catch (Exception e) {
        }

        stopService(new Intent(StorageUtil.context, WifiApService.class));
        WifiHostManager hostManager = WifiHostManager.getInstance(StorageUtil.context);
        hostManager.stop();
        Log.v(logTag, "8.0 ap closed.");

        hotspotManager.enableWifi();

    }


    /**
     * Code 1 is the explorer started from ConnectRequestDialog; code 2 is the location settings
     * screen opened by ensureGpsEnabled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                shutdownHotspot();
            } else {
                closeHotspotUi();
            }

            finish();
        }

        if (requestCode == 2) {
            // If location is still off on return, nothing happens and the screen stays as it was.
            if (isGpsEnabled()) {
                stopHotspot();
            }
        }
    }

    @Override
    public void onBackPressed() {
        showQuitDialog();
        // do not call super method to prevent finish this activity.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clone_host_activity);

        powerManager = ((PowerManager) this.getSystemService(POWER_SERVICE));
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

        // Clears clients left over in the shared static map so the first 1004 message does not
        // report them.
        WifiApAdmin.clientSockets.clear();
        setTitleText(R.string.clone_clone_host_title);
        getRightButton().setVisibility(View.GONE);

        // Resets the shared cancel flag before a new session starts.
        StorageUtil.cancelRequested = false;
        itemViews[0] = findViewById(R.id.item0);
        itemViews[1] = findViewById(R.id.item1);
        itemViews[2] = findViewById(R.id.item2);
        itemViews[3] = findViewById(R.id.item3);
        itemViews[4] = findViewById(R.id.item4);

        for (int i = 0; i < 5; ++i) {
            View iv = itemViews[i];
            iv.setVisibility(View.INVISIBLE);
            View imageIcon = iv.findViewById(R.id.img_avatar);

            imageIcon.setBackgroundResource(R.drawable.target_device);
        }

        connectNameView = (TextView) findViewById(R.id.connect_name);
        infoText = (TextView) findViewById(R.id.info_text);
        hotSpotImage = (ImageView) findViewById(R.id.hot_spot);
        userIcon = (ImageView) findViewById(R.id.user_icon);
        radarView = (RadarScannerSurfaceView) findViewById(R.id.radar_scan);
        // Aligns the radar animation with the user icon, which is later replaced by the QR image.
        radarView.setAlignView(findViewById(R.id.user_icon));

        findViewById(R.id.user_icon).setBackgroundResource(
                R.drawable.local_host_device);

        String currentNick = Build.MODEL;
        ((TextView) findViewById(R.id.user_name))
                .setText(getString(R.string.clone_receive_nickname,
                        currentNick));

        rootView = (View) findViewById(R.id.suroot);

        fileExplorerHelper = new FileExplorerHelper(this);
        IntentFilter filter = new IntentFilter(
                "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast");
        // Listens for the sending-progress broadcast, whose finish message closes the hotspot and
        // ends the activity.
        registerAppReceiver(progressReceiver, filter);

        // Must exist before the listener registration and startHotspot below, since their
        // callbacks post to it.
        handler = new UiHandler(this);

        WifiManagerHelper.listeners.add(CloneHostActivity.this);
        hotspotManager = WifiManagerHelper.getInstance(StorageUtil.context);
        hotspotHelper = WifiApAdmin.getInstance(StorageUtil.context);

        // Takes the Wi-Fi lock through WifiManagerHelper; onDestroy calls renewWifiLock on the
        // same helper.
        this.hotspotManager.acquireWifiLock();
        startHotspot();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the handler drops the reference to UiHandler once the activity is destroyed.
        handler = null;
        this.radarView.stopScan();
        WifiManagerHelper.listeners.remove(CloneHostActivity.this);

        if (hotspotManager != null) {
            hotspotManager.renewWifiLock();
        }
        // Unregistering runs in a single try block, so an exception is printed and any receiver
        // after the one that threw stays registered.
        try {
            unregisterReceiver(progressReceiver);
            unregisterReceiver(apStateReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) unregisterReceiver(wifiApReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
    }

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast")) {
                String msg = intent
                        .getStringExtra("com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast");

                // Only the finish message acts; other progress messages are ignored.
                if (msg.equals("com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast.finish")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        shutdownHotspot();
                    } else {
                        closeHotspotUi();
                    }
                    finish();
                }
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any other request code, or a denied or empty result, shows the permission toast and
        // starts no hotspot.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ensureGpsEnabled();
        } else {
            Toast.makeText(this, getResources().getString(R.string.position_permissions), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onRestart()//从界面return 返回
    {
        super.onRestart();

        Log.e(logTag, "onRestart");
        // Runs when the user returns, e.g. from the file explorer, so the next connection request
        // can be prompted again and the host connection manager is restarted.
        requestAllowed = true;
        WifiHostManager manager = WifiHostManager.getInstance(this);
        manager.restart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    /**
     * Reads the hotspot state from the "wifi_state" extra, with 0 when absent, and finishes the
     * activity on the states below.
     */
    private class WifiApStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra("wifi_state", 0);
                Log.i(logTag, "state= " + state);
                if (state == 13) {
                    // Only on motorola devices does state 13 reapply the configuration and finish;
                    // other brands ignore it.
                    if (Build.BRAND.equals("motorola")) {
                        applyWifiApConfig();
                        finish();
                    }

                } else if (state == 11) {
                    infoText.setText("wifiap close");
                    finish();
                    Log.i(logTag, "热点关闭 " + state);

                }
            }
        }
    }


}
