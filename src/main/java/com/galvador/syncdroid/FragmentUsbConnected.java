/*
 * Shows whether a PC link is up, with a button that either sends the user to Wi-Fi settings or
 * opens the tool grid. onActivityCreated installs messageHandler as StorageUtil.handler and looks
 * up the image and the button in the activity's layout. A message with what == 100 then refreshes
 * the display from StorageUtil.pcConnected, and a refresh that finds no connection broadcasts
 * EXIT_APP_INTENT_ACTION. The views must be found before any refresh, and onActivityCreated runs
 * ahead of onResume.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galvador.panfone.R;

public class FragmentUsbConnected extends Fragment{
    public static final String TAG = FragmentUsbConnected.class.getSimpleName();

    Button openWifiButton;
    ImageView connectImage;
    /**
     * One listener instance, shared with the button for the fragment's lifetime.
     */
    WifiButtonListener wifiClickListener = new WifiButtonListener();

    /**
     * Any code that posts to StorageUtil.handler reaches this handler. Only what == 100 is acted
     * on, and it is passed on as a socket-disconnect update, so a missing connection then exits
     * the app.
     */
    private Handler messageHandler=new Handler(){
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what==100) {
                updateConnectState(true);
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No views are looked up here; onActivityCreated finds them through the activity once this
        // layout is attached.
        return inflater.inflate(R.layout.activity_usb_connected, container, false);
    }

    /**
     * StorageUtil.pcConnected true shows connected. When it is false, exit is broadcast only if the
     * update came from a disconnect. onResume passes false, so resuming never exits.
     */
    private void updateConnectState(boolean bUpdateFromSockDisconn){
        if (StorageUtil.pcConnected){
            connectImage.setImageResource(R.drawable.deviceconnectd);
            openWifiButton.setText(R.string.usb_connected);
        }else {
            StorageUtil.appendLog("updateConnectState disconn. bUpdateFromSockDisconn "+bUpdateFromSockDisconn);
            connectImage.setImageResource(R.drawable.devicenotconnectd);
            openWifiButton.setText(R.string.usb_unconnected);
            if (bUpdateFromSockDisconn) {
                Intent i = new Intent("EXIT_APP_INTENT_ACTION");
                // A detached fragment has no activity to send the broadcast from, so the exit
                // request is only logged and dropped.
                if (getActivity() != null) {
                    getActivity().sendBroadcast(i);
                } else {
                    StorageUtil.appendLog("activity null, no intent send.");
                }
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        updateConnectState(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // From here on, messages sent through StorageUtil.handler reach this fragment. The views
        // below are assigned in the same call, before onResume first refreshes them.
        StorageUtil.handler=messageHandler;

        connectImage=(ImageView) getActivity().findViewById(R.id.connect_image);
        openWifiButton=(Button) getActivity().findViewById(R.id.btnOpenWifi);
        // Starts in the disconnected look; onResume corrects it from StorageUtil.pcConnected right
        // after.
        connectImage.setImageResource(R.drawable.devicenotconnectd);
        openWifiButton.setText(R.string.usb_unconnected);
        openWifiButton.setOnClickListener(wifiClickListener);
    }

    public class WifiButtonListener implements View.OnClickListener{
        public void onClick(View v){
            // The id check keeps the listener acting only for the open-Wi-Fi button.
            if (v.getId()==R.id.btnOpenWifi){
                // With Wi-Fi off, the user is offered the system Wi-Fi settings and the tool grid
                // is not opened; with Wi-Fi on, the tool grid opens directly.
                if (!StorageUtil.isWifiEnabled()) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.need_enable_wifi_msg);
                    builder.setTitle(R.string.need_enable_wifi_title);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else{
                    Intent intent=new Intent(getActivity(), ActivityOption.class);
                    // Asks ActivityOption to host FragmentToolGrid through the shared fragmentType
                    // extra.
                    intent.putExtra("fragmentType", FragmentToolGrid.TAG);
                    startActivity(intent);
                }
            }
        }
    }
}
