/*
 * Runs as a foreground service hosting a TcpServer thread for transfers, with a listener interface
 * for protocol messages, sends, errors, completion and cancellation. Each start command shuts down
 * any running server, starts a new one, makes the mms_tmp folder on external storage and posts the
 * ongoing notification. Destroying the service shuts the server down and removes that
 * notification. Creation logs device and memory details and, from KitKat, records the default SMS
 * package. Clients in the same process bind to get the service object directly.
 */
package com.galvador.syncdroid;

import SyncDroid.SDProtocol;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Telephony;
import android.text.format.Formatter;
import android.util.Log;

import com.galvador.panfone.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TransferService extends Service {
    public enum TransferError{
        ERROR_SOCKET_CLOSED(-1),
        ERROR_READ_HEADER(-2),
        ERROR_READ_DATA(-3);
        private final int code;
        TransferError(int code){
            this.code = code;
        }
    }
    public interface ProtocolListener{
        void onMessage(SDProtocol.SDMHeader.MsgType type, long datatype , long dataLength);
        void onDataMessage(SDProtocol.SDMHeader.MsgType type, String param1, String param2, long datatype);
        void onSent(SDProtocol.SDMHeader.MsgType type, long datatype, long dataLength);
        void onDataSent(SDProtocol.SDMHeader.MsgType type, String param1, String param2, long datatype);
        void onError(TransferError err);
        void onFinished();
        void onCancelled();
    }
    private final String TAG = TransferService.class.getSimpleName();
    /**
     * Replaced on every onStartCommand and shut down in onDestroy; it stays null before the first
     * start.
     */
    TcpServer server = null;
    private ProtocolListener listener;
    public ProtocolListener getListener() {
        return listener;
    }

    public void setListener(ProtocolListener listener) {
        this.listener = listener;
    }
    public void showForegroundNotification(){
        Intent notificationIntent = new Intent(this, PagerMain.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing PagerMain to the front instead of stacking
        // a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = null;
        int notiIcon =  R.drawable.ic_launcher;
        // Lollipop and later get a separate icon on the builder path, while the pre-Jelly Bean
        // path below always uses the launcher icon.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            notiIcon = R.drawable.ic_alpha_launcher;
        }
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            notification = new Notification.Builder(this)
                    .setSmallIcon(notiIcon) // required
                    .setTicker(getText(R.string.app_name))
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(getText(R.string.app_name) + " is running")
                    .setContentIntent(pendingIntent)
                    .build();
        }
        else{
            notification = new Notification(R.drawable.ic_launcher, getText(R.string.app_name), System.currentTimeMillis());
            notification.icon = R.drawable.ic_launcher;

            // Before Jelly Bean the text is set through reflection; if that call fails, a warning
            // is logged and the notification is still posted without the text.
            Method method = null;
            try{
                method = notification.getClass().getMethod( "setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                method.invoke(notification, this, getText(R.string.app_name), null, pendingIntent);
            }
            catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e ){
                Log.w(TAG, "setLatestEventInfo Method not found", e);
            }
        }
        // Only when the screen is locked does posting also play sound and vibrate.
        if (StorageUtil.isScreenLocked()){
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        // Plain assignment replaces any flags set earlier, and then the ongoing, no-clear and
        // foreground flags are added.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(StorageUtil.notificationId, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, and every one returns this same service.
        return new LocalBinder();
    }
    @Override
    public void onCreate(){
        super.onCreate();
        Log.v(TAG, "onCreate()");
        StorageUtil.appendLog("transferservice onCreate.");

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            StorageUtil.defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
        StorageUtil.getSdCardPath(true);
        StorageUtil.appendLog(Build.MANUFACTURER + ",Model: " + Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE);
        ActivityManager sam=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo();
        sam.getMemoryInfo(mi);
        StorageUtil.appendLog("availmem: " + Formatter.formatFileSize(this.getBaseContext(), mi.availMem) + " is low: " + mi.lowMemory);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        StorageUtil.appendLog("TransferService onDestroy()");
        if(server != null){
            server.shutdown();
        }
        // Passing true also removes the notification posted by showForegroundNotification.
        stopForeground(true);
    }
    /**
     * A repeated start replaces the server rather than running two: the old one is shut down and
     * interrupted before the new one starts.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand()");
        StorageUtil.appendLog("transferservice onStartCommand. tcpServer is " + server);
        if (server != null){
            server.shutdown();
            server.interrupt();
            server = null;
        }
        server = new TcpServer(getContentResolver(), this);
        server.start();
        // mkdirs also creates the app folder if it is missing.
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + StorageUtil.appDirName + "/mms_tmp/");
        if (!dir.exists())
            dir.mkdirs();

        showForegroundNotification();

        // Returns the base class's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }
    public class LocalBinder extends Binder {
        public TransferService getService() {
            return TransferService.this;
        }
    }
}
