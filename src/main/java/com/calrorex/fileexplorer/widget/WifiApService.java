/*
 * A started service that asks WifiManager for a local-only hotspot and broadcasts the network name
 * and passphrase to this app's own package with the action "Android8.0WifiAp". startHotspotService
 * starts it through a static app context. Each onStartCommand closes any earlier reservation
 * before requesting a new one. HotspotCallback stores the granted reservation in a static field,
 * and onDestroy closes it. The binder returned from onBind has no methods of its own.
 */
package com.calrorex.fileexplorer.widget;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.galvador.syncdroid.StorageUtil;

@TargetApi(26)
public class WifiApService extends Service {
    /**
     * The static context is taken from StorageUtil when the class is initialised, and
     * startHotspotService needs it to be non-null.
     */
    public static Context appContext = StorageUtil.context;
    private final String tag = "WifiApService";
    WifiConfiguration wifiConfig = null;
    private WifiManager wifiManager;
    /**
     * Static and shared by all instances. Holding the reservation keeps the hotspot up, and
     * closing it releases the hotspot.
     */
    public static WifiManager.LocalOnlyHotspotReservation hotspotReservation = null;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(tag, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(tag, "onDestroy()");
        // Releases the hotspot when the service goes away.
        if (hotspotReservation != null) {
            hotspotReservation.close();
            hotspotReservation = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(tag, "onStartCommand()");
        // Only one reservation is kept. An earlier one is closed first, so a repeated start asks
        // for a fresh hotspot.
        if (hotspotReservation != null) {
            hotspotReservation.close();
            hotspotReservation = null;
        }
        this.wifiManager = (WifiManager) WifiApService.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // The result arrives later on the callback. With a null Handler, the callbacks run on
            // the main thread.
            this.wifiManager.startLocalOnlyHotspot(new WifiApService.HotspotCallback(), null);
        } catch (SecurityException e) {
            Log.d(tag, "start hotspot exception.");
            e.printStackTrace();
        }
        // Returns the default start mode from the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    private class HotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
        @Override
        public void onFailed(int reason) {
            // reason is one of WifiManager's error codes. A failure is only logged, and no
            // broadcast is sent.
            Log.v(tag, "start hotspot failed. " + reason);
        }

        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            Log.v(tag, "hotspot started. " + reservation.toString());
            // Kept in the static field so a later start command or onDestroy can close it.
            hotspotReservation = reservation;
            wifiConfig = hotspotReservation.getWifiConfiguration();
            Intent intent = new Intent();
            intent.setAction("Android8.0WifiAp");
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(WifiApService.this.getPackageName());
            intent.putExtra("SSID", wifiConfig.SSID);
            intent.putExtra("preSharedKey", wifiConfig.preSharedKey);
            sendBroadcast(intent);
        }

        @Override
        public void onStopped() {
            Log.v(tag, "hotspot stop. ");
        }
    }
    public static void startHotspotService() {
        // An explicit intent for this service. Each call triggers onStartCommand again, which
        // replaces any running hotspot.
        Intent intent = new Intent(appContext, WifiApService.class);
        intent.putExtra("flag", 1);
        appContext.startService(intent);
    }
}
