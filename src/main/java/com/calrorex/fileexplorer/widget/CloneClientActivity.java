/*
 * Runs the receiving side of a device-to-device clone: the user scans a QR code naming a Wi-Fi
 * network, the activity joins that network and asks the client fragment to connect to a host. It
 * starts and binds TransferService and registers itself as the service's protocol listener. Each
 * service callback is posted to the UI thread and forwarded to the receive progress fragment once
 * that fragment exists. onFinished switches the screen to that progress fragment. Received
 * categories can then be opened in a selection fragment filtered by Category. A full wake lock is
 * held from onResume to onPause.
 */
package com.calrorex.fileexplorer.widget;

import SyncDroid.SDProtocol.SDMHeader.MsgType;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calrorex.fileexplorer.model.category.Category;
import com.galvador.panfone.R;
import com.galvador.syncdroid.AnyOrientationCaptureActivity;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.TransferService;
import com.zennora.WifiManagerHelper;
import com.zennora.WifiScanManager;

import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.Assert;

public class CloneClientActivity extends Activity implements TransferService.ProtocolListener
{
  private final static String TAG = CloneClientActivity.class.getSimpleName();

  /**
   * onBackPressed asks the current fragment first when it implements this; returning false falls
   * through to the default activity back behaviour.
   */
  static public interface BackPressHandler
  {
    // return true if handled the backpress
    boolean handleBackPressed();
  }
  
  private CloneClientFragment clientFragment;
  private ReceiveProgressFragment receiveFragment;
  private ReceivedFileFragment selectionFragment;
  /**
   * Set by showClientFragment and showFragment to the fragment last shown, and checked by
   * onBackPressed to route the back key.
   */
  public Fragment currentFragment;

  private TextView titleText;
  private Button returnButton;
  private ImageView rightImageView;

  /*
   * wakelock
   */
  PowerManager powerManager = null;
  /**
   * Created in onCreate, acquired in onResume and released in onPause, so the screen stays on only
   * while the activity is in the foreground.
   */
  PowerManager.WakeLock wakeLock = null;

  //add discoverdialog
  private CloneDiscoverDialog discoverDialog;
  
  /**
   * Used by openCategory to turn a protocol message type into the Category the selection fragment
   * filters on; a type missing from the map yields a null category.
   */
  private static HashMap<MsgType, Category> categoryByType = new HashMap<MsgType, Category>();
  static
  {
    categoryByType.put(MsgType.SD_TYPE_SMS, Category.Sms);
    categoryByType.put(MsgType.SD_TYPE_BOOKMARK, Category.Bookmark);
    categoryByType.put(MsgType.SD_TYPE_CALLLOG, Category.CallLog);
    categoryByType.put(MsgType.SD_TYPE_CONTACT, Category.Contact);
    categoryByType.put(MsgType.SD_TYPE_APP, Category.Apk);
    categoryByType.put(MsgType.SD_TYPE_PHOTO, Category.Picture);
    categoryByType.put(MsgType.SD_TYPE_AUDIO, Category.Music);
    categoryByType.put(MsgType.SD_TYPE_VIDEO, Category.Video);
  }

  private TransferService transferService;
  /**
   * Records whether bindService succeeded, so stopTransferService unbinds only a connection that
   * was actually made.
   */
  private boolean isBound = false;
  
  /**
   * Looks the fragment up by tag before creating one, so a fragment restored with a recreated
   * activity is reused instead of being added a second time.
   */
  private void showClientFragment(){
    if (null == clientFragment)
      clientFragment = (CloneClientFragment) getFragmentManager().findFragmentByTag(CloneClientFragment.TAG);
    if (null == clientFragment)
      clientFragment = new CloneClientFragment();
    
    // The client fragment is added as the root screen and is not put on the back stack. A
    // recreated activity keeps the one restored with it.
    if (!clientFragment.isAdded())
      getFragmentManager().beginTransaction().add(R.id.fragment_container, clientFragment, CloneClientFragment.TAG).commit();
    currentFragment = clientFragment;
  }

  /**
   * Selected paths per file category, handed out by reference through getPathsByType so callers
   * fill these same lists; emptied by clearSelections.
   */
  private ArrayList<String> appPaths = new ArrayList<String>();
  private ArrayList<String> photoPaths = new ArrayList<String>();
  private ArrayList<String> audioPaths = new ArrayList<String>();
  private ArrayList<String> videoPaths = new ArrayList<String>();
  
  /**
   * Returns the live list for the app, photo, audio and video types only; every other type, such
   * as SMS or contacts, returns null, so callers must check.
   */
  public ArrayList<String> getPathsByType(MsgType type){
    ArrayList<String> paths = null;
    switch(type){
    case SD_TYPE_APP:
      paths = appPaths;
      break;
    case SD_TYPE_PHOTO:
      paths = photoPaths;
      break;
    case SD_TYPE_AUDIO:
      paths = audioPaths;
      break;
    case SD_TYPE_VIDEO:
      paths = videoPaths;
      break;
      
    default:
      break;
    }
    
    return paths;
  }

  public void clearSelections(){
    appPaths.clear();
    photoPaths.clear();
    audioPaths.clear();
    videoPaths.clear();
  }
  
  public void setTitleResId(int resid)
  {
    titleText.setText(resid);
  }
  
  /**
   * On connect, takes the service from the local binder and registers this activity as its
   * listener; transferService stays null until then, and disconnect leaves the old reference in
   * place.
   */
  ServiceConnection serviceConnection = new ServiceConnection()
  {

    @Override
    public void onServiceDisconnected(ComponentName name)
    {

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      TransferService.LocalBinder binder = (TransferService.LocalBinder) service;
      transferService = binder.getService();
      transferService.setListener(CloneClientActivity.this);
    }
  };

  /**
   * Reports the start of an item; the null check is needed because receiveFragment is created
   * lazily by getReceiveFragment.
   */
  @Override
  public void onMessage(final MsgType type, final long id, final long total)
  {
    runOnUiThread(new Runnable()
    {

      @Override
      public void run()
      {
        if (null != receiveFragment)
        {
          receiveFragment.onItemStart(type, id, total);
        }
        
      }
    });
  }
  
  
  /**
   * A cancel signal is handled exactly like completion, letting the progress fragment close out
   * the transfer.
   */
  @Override
  public void onCancelled()
  {
    Log.v(TAG, "Transfer receive finished signal.");
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (null != receiveFragment)
        {
          receiveFragment.onTransferComplete();
        }
      }
    });
    
  }

  /**
   * Marks one item as done in the progress fragment; the name argument is not forwarded.
   */
  @Override
  public void onDataMessage(final MsgType type, String name, final String uri, final long size)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (null != receiveFragment)
        {
          receiveFragment.onItemDone(type, uri, size);        
        }
      }
    });
  }
  

  /**
   * getSelectionFragment creates the fragment when needed, so the category filter and received
   * paths are set on it before it replaces the current screen.
   */
  public void openCategory(MsgType type, ArrayList<String> paths)
  {
    getSelectionFragment();
    if (null != selectionFragment)
    {
      Category category = categoryByType.get(type);
      selectionFragment.setFilterType(category);
      selectionFragment.setReceivedPaths(paths);
      showFragment(selectionFragment);
    }
  }

  /**
   * Replaces whatever is in the container and pushes the change onto the back stack, so Back
   * returns to the previous fragment; a null fragment fails the assertion.
   */
  public void showFragment(Fragment fragment)
  {
    Assert.assertNotNull(fragment);
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    transaction.replace(R.id.fragment_container, fragment);
    transaction.addToBackStack(null);
    transaction.commit();
    currentFragment = fragment;
  }

  /**
   * Forwards byte progress for the current type to the progress fragment on the UI thread.
   */
  @Override
  public void onSent(final MsgType type, final long size, final long total)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (null != receiveFragment)
        {
          receiveFragment.onProgress(type, size, total);
        }
      }
    });
  }

  /**
   * Forwards each received file's uri and size to the progress fragment; the name is only logged.
   */
  @Override
  public void onDataSent(final MsgType type, String name, final String uri, final long size)
  {
    Log.v(TAG, "File received: name: " + name + "  size: " + size);
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (null != receiveFragment)
        {
          receiveFragment.onFileReceived(type, uri, size);
        }
      }
    });
  }

  /**
   * Hides the discovery layout, dismisses any discover dialog, shows the progress fragment and
   * clears old selections. The progress fragment is created here, so the later null check passes
   * and its counters are reset.
   */
  @Override
  public void onFinished()
  {
    runOnUiThread(new Runnable()
    {

      @Override
      public void run()
      {
        FrameLayout layout = (FrameLayout) findViewById(R.id.clone_discover);
        layout.setVisibility(View.GONE);
        
        if(null != discoverDialog){
          discoverDialog.dismiss();
        }
        
        Fragment fragment = getReceiveFragment();
        if (null != fragment)
        {
          showFragment(fragment);
          clearSelections();
        }
        
        if (null != receiveFragment)
        {
          receiveFragment.resetCounters();
        }
      }
    });
  }
  
  /**
   * Errors end the transfer the same way as completion; the error type is only logged.
   */
  @Override
  public void onError(TransferService.TransferError error){
    Log.v(TAG, "Transfer error ended, error type:"+error);
    runOnUiThread(new Runnable()
    {

      @Override
      public void run()
      {
        if (null != receiveFragment)
        {
          receiveFragment.onTransferComplete();
        }
      }
    });
  }

  public void setTitleText(String title)
  {
    titleText.setText(title);
  }

  public void setButtonVisible(boolean visible)
  {
    returnButton.setVisibility(visible ? View.VISIBLE : View.GONE);
  }
  
  public void setRightImageVisible(boolean visible)
  {
    rightImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Starting the service before binding keeps it running past an unbind until stopService is
   * called; the extra marks the run as device-to-device with the value 1.
   */
  public void startTransferService(){
    Intent intent = new Intent();
    intent.setClass(StorageUtil.context, TransferService.class);
    intent.putExtra("bDeviceToDevice", 1);
    startService(intent);
    isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }
  /**
   * Unbinds before stopping, because a started service that is still bound does not stop; called
   * from onDestroy.
   */
  public void stopTransferService(){
    if(isBound){
      unbindService(serviceConnection);
    }
    isBound = false;
    
    Intent intent = new Intent();
    intent.setClass(StorageUtil.context, TransferService.class);
    stopService(intent);

  }

  /**
   * Created lazily and never looked up by tag, so a recreated activity gets a new instance.
   */
  public Fragment getReceiveFragment()
  {
    if (null == receiveFragment)
      receiveFragment = new ReceiveProgressFragment();
    return receiveFragment;
  }

  public Fragment getSelectionFragment()
  {
    if (null == selectionFragment)
      selectionFragment = new ReceivedFileFragment();
    return selectionFragment;
  }
  
  /**
   * parseActivityResult returns null for results that are not from the scanner, and those go to
   * super; null contents mean the user cancelled, so the scan icon is shown again.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
      if (scanResult != null) {
          String finalString = scanResult.getContents();
          if (finalString == null) {
              Log.d(TAG, "Cancelled scan");
              setRightImageVisible(true);
          } else {
              Log.d(TAG, "Scanned");
              // The payload is read as fields "S:", "P:" and "T:", each value running from just
              // after its two-letter prefix to the first ";" after it, or to the end. For example,
              // "S:net;T:WPA;P:pw;" gives ssid "net" and password "pw".
              if(finalString.contains("P:")&&finalString.contains("T:")&&finalString.contains("S:")){
                Log.d("扫描返回的结果----->", finalString);
                int psition=finalString.indexOf("P:");
                String password=finalString.substring(psition);
                password=password.substring(2).split(";", -1)[0];
                int tsition=finalString.indexOf("T:");
                String type=finalString.substring(tsition);
                type=type.substring(2).split(";", -1)[0];
                int ssition=finalString.indexOf("S:");
                String ssid=finalString.substring(ssition);
                ssid=ssid.substring(2).split(";", -1)[0];
                // Joins the scanned network with the parsed ssid and password; the parsed type is
                // not passed on.
                WifiScanManager.getInstance(this). connectAp(ssid, password);
                String ip=ssid;
                if(ssid.startsWith("mytestap")){
                  ip=ssid.substring(ssid.lastIndexOf("-")+1);
                }
                // clientFragment was set by showClientFragment in onCreate before any scan could
                // start.
                clientFragment.connectToHost(ip);
              }else{
                setRightImageVisible(true);
              }
          }
      } else {
          super.onActivityResult(requestCode, resultCode, intent);
      }
  }
   
  @Override
  public void onBackPressed()
  {
    if (currentFragment instanceof BackPressHandler)
    {
      if (!((BackPressHandler) currentFragment).handleBackPressed())
      {
        super.onBackPressed();
      }
    }
    else
    {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Log.e("UI.CloneClientActivity", "CloneClientActivity: onCreate()");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.clone_discover_activity);
    
    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);  
    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");     
    
    // Clears the shared cancel and stopped flags so a previous session's state does not end this
    // transfer early.
    StorageUtil.cancelRequested = false;
    StorageUtil.receiverStopped = false;
    
    {  // title bar //
      ActionBar actionBar = getActionBar();
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setCustomView(R.layout.common_view_title_bar);
      // Turns off the home icon and default title so only the custom title bar view is shown; its
      // views can be found only after setCustomView.
      actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
  
      titleText = (TextView) findViewById(R.id.title_text);
      returnButton = (Button) findViewById(R.id.return_view);
      rightImageView = (ImageView) findViewById(R.id.right_imageview);
  
      returnButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onBackPressed();
            }
          });
      setRightImageVisible(true);
      rightImageView.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              WifiManagerHelper.getInstance(CloneClientActivity.this);
              // While this device's own hotspot is on, scanning is refused and the user is asked
              // to turn it off by hand; otherwise the scan starts, the connector is marked as
              // scanning, and the icon stays hidden until onActivityResult restores it.
              boolean gone = WifiManagerHelper.isWifiApEnabled((WifiManager)CloneClientActivity.this.getSystemService(Context.WIFI_SERVICE));
              if (gone) {
                Toast.makeText(CloneClientActivity.this, R.string.manually_close_hotspot, Toast.LENGTH_SHORT)
                        .show();
              }else {
                scanBarcodeCustomLayout(null);
                clientFragment.wifiConnector.setScanning(true);
                setRightImageVisible(false);
              }
            }
          });
      
      setTitleResId(R.string.clone_clone_client_title);
    }
    
    showClientFragment();
  }
  
  @Override
  protected void onDestroy() {
    stopTransferService();
    super.onDestroy();
  }
  
  @Override
  protected void onPause() {
      super.onPause();
      // Releases the lock acquired in onResume; the two calls must stay paired.
      wakeLock.release();
      
  }
  
  @Override
  protected void onResume() {
      super.onResume();
      wakeLock.acquire();
  }
  
  
  /**
   * On confirm, calls FileUtils.requestDefaultSms with the application context on API 19 and
   * above, then dismisses; declining does nothing.
   */
  static public class CloneDiscoverDialog extends ConfirmDialogFragment{

    @Override
    public void onConfirm() {
      Context context = getActivity().getApplicationContext();
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
        FileUtils.requestDefaultSms(context);
      }
      
      dismiss();
    }

    @Override
    public void onDecline() {
   
    }
    
  }
  
  /**
   * Launches a QR-only scan with an orientation-free capture activity and no beep; the result
   * comes back through onActivityResult. The view argument is not read, and it is called with
   * null.
   */
  public void scanBarcodeCustomLayout(View v) {
    IntentIntegrator integrator = new IntentIntegrator(this);
    integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
    integrator.setPrompt(getResources().getString(R.string.Scanning));
    integrator.setOrientationLocked(false);
    integrator.setBeepEnabled(false);
    integrator.initiateScan();
}
}
