/*
 * Receiving side of a phone-clone screen: it scans for Wi-Fi hotspots whose SSID contains
 * "mytestap-" or "AndroidShare", shows up to five of them as tappable avatars, joins the chosen
 * one, and then starts a WifiClient and the transfer service. Wi-Fi callbacks arrive through the
 * static WifiManagerHelper.listeners list, which onCreateView joins and onDestroy leaves.
 * Callbacks post numbered messages (1000–1006) to CloneMessageHandler, which switches between the
 * scan, connecting, timeout and progress views. messageHandler is only created in onViewCreated,
 * after the fragment is already registered as a listener. supplicantReceiver watches the
 * supplicant state after a password is submitted and finishes the activity once a second
 * DISCONNECTED arrives.
 */
package com.calrorex.fileexplorer.widget;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.panfone.R;
import com.zennora.WifiApAdmin;
import com.zennora.WifiEventListener;
import com.zennora.WifiManagerHelper;
import com.zennora.WifiScanManager;
import com.zennora.connection.DeviceInfo;
import com.zennora.connection.NetworkHelper;
import com.zennora.connection.WifiClient;
import com.zennora.role.WifiRoles.Role;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 克隆界面 文件接收端
 */
public class CloneClientFragment extends Fragment implements WifiEventListener {
	/**
	 * 日志标签
	 */
	public static final String TAG = CloneClientFragment.class.getSimpleName();
	/**
	 * Set from getActivity() in onCreateView; the cast means this fragment must be hosted by a
	 * CloneClientActivity.
	 */
	private CloneClientActivity activity;
	private View discoverView;
	private View connectView;
	private View foundOldPhoneView;
	private RadarScannerSurfaceView radarScannerSurfaceView;
	private LinearLayout scanCenterLayout;
	private AnimationDrawable sendLineAnimation;
	private TextView textViewInfo;
	private LinearLayout emptyResultLayout;
	private Button rescanBtn;
	private View rescanView;
	private View suRootView;
	/** 主机条目视图 */
	private View[] itemViews = new View[5];
	/**
	 * 处理 WiFi 事件消息的 handler
	 */
	private CloneMessageHandler messageHandler;

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Null until onViewCreated assigns it from the send-line background.
		if (sendLineAnimation != null) {
			sendLineAnimation.stop();
		}
		// Drops any hotspot this screen joined before the fragment goes away.
		wifiConnector.disconnectAp();
		// This removes the entries of this fragment that onCreateView added to the static listener
		// list.
		while (WifiManagerHelper.listeners.remove(this)) {
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Registers this instance as the activity's current fragment each time it becomes visible.
		activity.currentFragment=this;
	}

	/** 延时显示雷达扫描视图的 handler */
	private Handler scanHandler = new ScanHandler(this);
	/**
	 * Only what 0 is handled: it reveals the radar view once the delay posted by
	 * scheduleScanTimeout has passed.
	 */
	public class ScanHandler extends Handler {

		private CloneClientFragment fragment;

		public ScanHandler(CloneClientFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			View view = getView();
			// The message can outlive the view, so a delivery after the view is destroyed is
			// ignored.
			if (view == null) {
				return;
			}

			switch (msg.what) {
			case 0:
				radarScannerSurfaceView.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	/**
	 * 手机热点管理类
	 */
	WifiManagerHelper hotspotManager = null;
	WifiApAdmin hotspotService = null;
	WifiScanManager wifiConnector = null;
	WifiManager wifiManager = null;
	/**
	 * Becomes WIFI_CLIENT in prepareWifiClient; onScanResultsAvailable ignores results until then.
	 */
	Role connectionState = Role.UNKNOWN;
	/** 选中的主机热点扫描结果 */
	ScanResult selectedResult = null;
	/**
	 * Stays 1 until onCreateView reads the display density; showCloneProgress uses it to scale the
	 * top padding.
	 */
	private float density = 1;

	/**
	 * Builds a password dialog for a host that needs one; a non-empty password joins result.SSID
	 * with it, while an empty one leaves the dialog open and shows a toast.
	 */
	private String showPasswordDialog(final ScanResult result) {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		View view = View.inflate(getActivity(), R.layout.dialog_confirm_psd, null);
		final View dialogView=view;
		((TextView)view.findViewById(R.id.wifiappsw)).setText(R.string.enter_password);
		dialog.setView(view);
		dialog.show();

		Button yesBtn = (Button)view.findViewById(R.id.bt_submit);
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
		Button noBtn = (Button)view.findViewById(R.id.bt_cancel);
		
		// Checking the box shows the typed password in plain text, and unchecking masks it again.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText editText = (EditText)dialogView.findViewById(R.id.et_confirm_psd);
				if(isChecked){
					editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		
		yesBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resets the supplicant state for this attempt, so one DISCONNECTED is tolerated
				// and COMPLETED only counts after a new ASSOCIATING.
				retryCount = 1;
				connecting = false;
				// The receiver is registered on every submit and unregisters itself on COMPLETED
				// or after the second DISCONNECTED.
				getActivity().registerReceiver(supplicantReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
				final EditText editText = (EditText)dialogView.findViewById(R.id.et_confirm_psd);
				String psw = editText.getText().toString();
				if (!TextUtils.isEmpty(psw)) {
					wifiConnector.connectAp(result.SSID, psw);
					selectedResult = result;
					String hostNickname = result.SSID;
					// "mytestap-" is nine characters, so substring(9) keeps the text after the
					// dash; for example "mytestap-Bob" becomes "Bob".
					if (hostNickname.startsWith("mytestap")) {
						hostNickname = hostNickname.substring(9);
					}
					// connect to corresponding wifi
					connectToHost(hostNickname);
					dialog.dismiss();
				} else {
					Toast.makeText(getActivity(), R.string.emptypassword, Toast.LENGTH_SHORT).show();
					return;
				}
			}
		});
		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		return "";
	}

	/**
	 * 跳转Activity方法
	 * @param activity
	 * @param hasBtn
	 */
	public static void startCloneClient(Context activity, boolean hasBtn) {
		// Relaunches CloneClientActivity with the "has_btn" extra set to hasBtn.
		Intent intent = new Intent(activity, CloneClientActivity.class);
		intent.putExtra("has_btn", hasBtn);
		activity.startActivity(intent);
	}

	/**
	 * 显示接收动画方法
	 * @param hostName
	 */
	private void showCloneProgress(String hostName) {
		// Replaces the radar and connecting views with the discover view, where the send-line
		// animation links this device to the host.
		radarScannerSurfaceView.stopScan();
		radarScannerSurfaceView.setVisibility(View.INVISIBLE);
		connectView.setVisibility(View.INVISIBLE);
		discoverView.setVisibility(View.VISIBLE);
		// The density is truncated to an int; for example, 2.75 gives 2, so the padding is 300 px,
		// and a density below 1 gives 0 px.
		int statusBarHeight = (int) (density > 0 ? density : 1);
		int padding = 150 * statusBarHeight;
		scanCenterLayout.setPadding(0, padding, 0, 0);
		final ImageView sendLineView = (ImageView) discoverView.findViewById(R.id.clone_send_line);
		sendLineView.setVisibility(View.VISIBLE);
		if (sendLineAnimation != null) {
			sendLineAnimation.start();
		}

		// Only slot 0 stays visible; it shows the host name and is made non-clickable, so no new
		// connection can start during the clone.
		for (int i = 0; i < itemViews.length; i++) {
			itemViews[i].setVisibility(View.INVISIBLE);
		}
		itemViews[0].setVisibility(View.VISIBLE);
		Button avatar = (Button) itemViews[0].findViewById(R.id.img_avatar);
		avatar.setClickable(false);
		TextView txt_nickname = (TextView) itemViews[0].findViewById(R.id.txt_nickname);
		txt_nickname.setText(hostName);
		textViewInfo.setVisibility(View.VISIBLE);

		textViewInfo.setText(R.string.clone_progress_title_cloning);
		activity.setTitleResId(R.string.clone_progress_title_cloning);
		activity.setRightImageVisible(false);
		// The view changes above are already made, so this check only logs whether the activity is
		// still alive.
		if (getActivity() == null || getActivity().isFinishing()) {
			Log.v(TAG, "activity has been destroy");
			return;
		} else {
			Log.v(TAG, "activity has enable");
		}
	}

	/**
	 * 重新加载扫描View
	 */
	private void resetScanView() {
		// Undoes the layout of showCloneProgress: the radar restarts, the send line is hidden and
		// stopped, and the top padding returns to 0.
		emptyResultLayout.setVisibility(View.GONE);
		discoverView.setVisibility(View.VISIBLE);
		radarScannerSurfaceView.startScan();
		textViewInfo.setVisibility(View.VISIBLE);
		rescanView.setVisibility(View.INVISIBLE);
		connectView.setVisibility(View.INVISIBLE);
		if (sendLineAnimation != null) {
			sendLineAnimation.stop();
		}
		ImageView imageView = (ImageView) discoverView.findViewById(R.id.clone_send_line);
		imageView.setVisibility(View.GONE);
		scanCenterLayout.setPadding(0, 0, 0, 0);
	}

	/**
	 * 当扫描结果超时的时候，显示提示界面
	 */
	private void showScanTimeout() {
		// Hides the scan, connecting and info views and shows the empty-result layout with a
		// rescan prompt; rescanBtn leads back to scanning.
		discoverView.setVisibility(View.INVISIBLE);
		connectView.setVisibility(View.INVISIBLE);
		textViewInfo.setVisibility(View.INVISIBLE);
		foundOldPhoneView.setVisibility(View.GONE);
		emptyResultLayout.setVisibility(View.VISIBLE);
		rescanView.setVisibility(View.VISIBLE);
		TextView rescanInfoText = (TextView) rescanView.findViewById(R.id.rescan_info);
		rescanInfoText.setText(activity.getResources().getString(R.string.clone_discover_timeout_tip));
	}
	/**
	 * 更新主机列表方法，筛选系统热点搜索结果中的克隆主机
	 */
	private void updateHostList() {
		// Keeps only scan results whose SSID contains "mytestap-" or "AndroidShare", in the order
		// the helper returns them.
		List<ScanResult> results = hotspotManager.getScanResults();
		List<ScanResult> hosts = new ArrayList<ScanResult>();
		for (int i = 0; i < results.size(); ++i) {
			ScanResult res = results.get(i);
			if (res.SSID.contains("mytestap-") || res.SSID.contains("AndroidShare")) {
				hosts.add(res);
			}
		}
		int total = hosts.size();
		int j = 0;
		// Slot i shows filtered host i; slots from total onward are hidden, and hosts past the
		// fifth are never shown.
		for (int i = 0; i < itemViews.length; i++) {
			final View itemView = itemViews[i];
			if (i >= total) {
				itemViews[i].setVisibility(View.INVISIBLE);
				continue;
			}
			final ScanResult hostResult = hosts.get(i);
			// While wifiConnector reports a connection in progress, no slot is updated or counted,
			// so its visibility is left as it was.
			if (hostResult != null && (hostResult.SSID.contains("mytestap-") || hostResult.SSID.contains("AndroidShare")) && !wifiConnector.isConnecting()) {

				itemView.setVisibility(View.VISIBLE);
				TextView nicknameTxt = (TextView) itemView.findViewById(R.id.txt_nickname);
				// The label is the text after the last dash, so "mytestap-Bob" gives "Bob"; an
				// SSID with no dash gives lastIndexOf −1, and the whole SSID is shown.
				String nameString = hostResult.SSID.substring(hostResult.SSID.lastIndexOf("-") + 1);
				nicknameTxt.setText(nameString);
				Button btnAvatar = (Button) itemView.findViewById(R.id.img_avatar);
				btnAvatar.setClickable(true);
				btnAvatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						itemView.setTag(hostResult);
						if (!wifiConnector.isConnecting()) {
							// Hosts named "mytestap-" are joined with a null password; any other
							// listed host ("AndroidShare") asks for one first.
							if (!hostResult.SSID.contains("mytestap-")) {
								showPasswordDialog(hostResult);
							} else {
								wifiConnector.connectAp(hostResult.SSID, null);
								selectedResult = hostResult;
								String hostNickname = hostResult.SSID;
								if (hostNickname.startsWith("mytestap")) {
									hostNickname = hostNickname.substring(hostNickname.lastIndexOf("-") + 1);
								}
								// connect to corresponding wifi
								connectToHost(hostNickname);
							}
						}
					}
				});
				j++;
			}
		}
		// j counts the slots that were filled; for example, three hosts give the format argument
		// "3" in the "choose host" text.
		if (j > 0) {
			wifiConnector.setHostFound(true);
			Object[] formatArgs = {String.valueOf(j)};
			if (activity != null) {
				String hostsString = activity.getString(R.string.clone_client_choice_host, formatArgs);
				textViewInfo.setText(hostsString);
				textViewInfo.setTextColor(getResources().getColor(R.color.anyshare_common_mask_background_color));
				activity.setTitleResId(R.string.clone_client_choice_title);
			}
		} else {
			textViewInfo.setText(R.string.clone_client_searching_clone);
			textViewInfo.setTextColor(getResources().getColor(R.color.anyshare_common_mask_background_color));
			wifiConnector.setHostFound(false);
		}
	}

	@Override
	public void onScanTimeout() {
		// A scan timeout is handled as message 1000 on the handler's thread.
		Message msg = messageHandler.obtainMessage(1000);
		messageHandler.sendMessage(msg);
	}
	@Override
	public void onScanResultsAvailable() {
		// Results are only used in the client role while no WifiClient is running, so scans that
		// end after the client starts are ignored.
		if (connectionState == Role.WIFI_CLIENT && !WifiClient.getInstance(activity).isRunning()) {
			if (!wifiConnector.hasTargetAp()) {
				wifiConnector.setHostFound(false);
				// Another scan is only requested while the connector still reports that it is
				// scanning.
				if (wifiConnector.isScanning()) {
					wifiConnector.scan();
				}
			} else {
				if (wifiConnector.isScanning()) {
					wifiConnector.scan();
				}
				// arg1 = 1 makes case 1001 refresh the host list.
				Message msg = messageHandler.obtainMessage(1001);
				msg.arg1 = 1;
				messageHandler.sendMessage(msg);
				Log.v(TAG, "wifi ap exists.");
			}
		}
	}
	@Override
	public void onApCreated() {
		
	}
	@Override
	public void onWifiEnabledChanged(boolean wifiApRunning) {
		Log.v(TAG, "host confirm reply result: "+wifiApRunning);
		Message msg = messageHandler.obtainMessage(1005);
		// The flag is sent as arg1, 1 for true and 0 for false; case 1005 treats it as the host's
		// confirmation.
		msg.arg1 = wifiApRunning?1:0;
		messageHandler.sendMessage(msg);
		
	}
	@Override
	public void onNetworkStateChanged() { }
	@Override
	public void onApClosed() {
		Log.v(TAG, "devicesConnectionChanged. print: ");
		// Only this callback checks for a null handler; without a handler the event is dropped.
		if(messageHandler!=null){
			Message msg = messageHandler.obtainMessage(1006);
			messageHandler.sendMessage(msg);
		}
	}
	@Override
	public void onConnectResult(boolean success) {
		// Case 1002 starts the WifiClient when arg1 is 1.
		Message msg = messageHandler.obtainMessage(1002);
		msg.arg1 = success?1:0;
		messageHandler.sendMessage(msg);
	}
	@Override
	public void onWifiStateChanged() {
		Log.v(TAG, "wifi status changed.");
	}
	/**
	 * Reads the hidden isWifiApEnabled method of WifiManager by reflection; a missing method,
	 * denied access or an exception from the call all give false.
	 */
	private boolean isHotspotEnabled() {
		boolean isEnabled = false;
		try {
			WifiManager manager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (manager != null) {
				Method method = manager.getClass().getMethod("isWifiApEnabled");
				isEnabled = (Boolean) method.invoke(manager);
			}
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
			isEnabled = false;
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
			isEnabled = false;
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
			isEnabled = false;
		}
		return isEnabled;
	}
	/**
	 * 开启扫描的延时
	 * @param delay
	 */
	public void scheduleScanTimeout(int delay) {
		// Disconnects, sets the title and the searching text (or a "close the hotspot manually"
		// text on one brand while its hotspot is on), then shows the radar after delay ms.
		wifiConnector.disconnectAp();
		activity.setTitleResId(R.string.clone_clone_client_title);
		WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		boolean enabled = WifiManagerHelper.isWifiApEnabled(manager);
		if (enabled && Build.BRAND.equals("motorola")) {
			textViewInfo.setText(R.string.manually_close_hotspot);
		} else {
			textViewInfo.setText(R.string.clone_client_searching_clone);
			textViewInfo.setTextColor(getResources().getColor(R.color.anyshare_common_mask_background_color));
		}

		scanHandler.sendEmptyMessageDelayed(0, delay);
	}
	/**
	 * 连接到指定主机并显示连接界面
	 * @param deviceName
	 */
	public void connectToHost(String deviceName) {
		// When this device's own hotspot is on, the AP and client are stopped and the timeout
		// screen is shown instead of the connecting view below.
		if (isHotspotEnabled()) {
			Toast.makeText(getActivity(), R.string.wifiapopened, Toast.LENGTH_LONG).show();
			if (hotspotService != null) {
				hotspotService.closeWifiAp();
			}
			WifiClient.getInstance(activity).stop();
			wifiConnector.disconnectAp();
					showScanTimeout();
					return;
			}
		// Switches from the scan view to the connecting view, with deviceName shown in the status
		// text.
		discoverView.setVisibility(View.INVISIBLE); // 扫描
		textViewInfo.setVisibility(View.INVISIBLE);
		emptyResultLayout.setVisibility(View.GONE);
		rescanView.setVisibility(View.INVISIBLE);
		connectView.setVisibility(View.VISIBLE);
		foundOldPhoneView.setVisibility(View.GONE);
		TextView textView = (TextView) connectView.findViewById(R.id.connect_info);
		Object[] formatArgs = {deviceName};
		textView.setText(activity.getResources().getString(R.string.clone_client_connecting, formatArgs));
		activity.setRightImageVisible(false);
	}
	boolean connecting = false;
	int retryCount = 1; // DISCONNECTED 时允许重试一次
	/**
	 * Tracks the join started from the password dialog through the supplicant states named in the
	 * broadcast's new-state extra.
	 */
	private BroadcastReceiver supplicantReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				Log.e("intent.getAction()","SUPPLICANT_STATE_CHANGED_ACTION");
				int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR,123);
				Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				Log.e("ERROR", supl_error + "  " + parcelableExtra +" Connecting:"+connecting);
				// The first DISCONNECTED only raises retryCount from 1 to 2; a second one shows
				// the wrong-password toast, unregisters and finishes the activity.
				if(parcelableExtra.toString().equals("DISCONNECTED")) {
					if(retryCount <= 1) {
						retryCount++;
					} else{
						if(getActivity()!=null){
							Toast.makeText(getActivity(), R.string.erropsw, Toast.LENGTH_SHORT).show();
							if(getActivity()!=null){
								getActivity().unregisterReceiver(supplicantReceiver);
							}
							getActivity().finish();
						}
					}
				}
					// ASSOCIATING marks that this attempt really started, so a later COMPLETED
					// counts as success and ends the watch.
					if (parcelableExtra.toString().equals("ASSOCIATING")) {
						connecting = true;
					}
					if (parcelableExtra.toString().equals("COMPLETED") && connecting) {
						Log.e("ERROR", "连接成功");
						getActivity().unregisterReceiver(supplicantReceiver);
					}
			}
		}
	};
	private void prepareWifiClient(){
		// Sets the client role, clears the host flag and starts a scan; results then come in
		// through onScanResultsAvailable.
		connectionState = Role.WIFI_CLIENT;
		wifiConnector.setHostFound(false);
		wifiConnector.scan();
		WifiManager wifi = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
		boolean enabled = WifiManagerHelper.isWifiApEnabled(wifi);
		if(enabled && Build.BRAND.equals("motorola")){
			textViewInfo.setText(R.string.manually_close_hotspot);
		}else{
			textViewInfo.setText(R.string.clone_client_searching_clone);
			textViewInfo.setTextColor(getResources().getColor(R.color.anyshare_common_mask_background_color));
		}
	}
	private View rootView = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registration happens here, before messageHandler exists; the instance is removed again
		// in onDestroy.
		rootView = inflater.inflate(R.layout.clone_discover_fragment, null);
		WifiManagerHelper.listeners.add(this);
		activity = (CloneClientActivity) getActivity();
		hotspotManager = WifiManagerHelper.getInstance(activity);
		// On API 26 and above the helper's disableWifi is called before the scan manager is
		// fetched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			hotspotManager.disableWifi();
		}

		wifiConnector = WifiScanManager.getInstance(activity);
		// The Wi-Fi lock is acquired here; this class never releases it.
		hotspotManager.acquireWifiLock();
		wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		density = getResources().getDisplayMetrics().density;

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 画面未显示前时，初始化
		itemViews[0] = view.findViewById(R.id.item0);
		itemViews[1] = view.findViewById(R.id.item1);
		itemViews[2] = view.findViewById(R.id.item2);
		itemViews[3] = view.findViewById(R.id.item3);
		itemViews[4] = view.findViewById(R.id.item4);
		for (int i = 0; i < itemViews.length; i++) {
			itemViews[i].setVisibility(View.INVISIBLE);
		}

		discoverView = view.findViewById(R.id.discover);
		connectView = view.findViewById(R.id.connect);
		rescanView = view.findViewById(R.id.rescan);
		radarScannerSurfaceView = (RadarScannerSurfaceView) view.findViewById(R.id.radar_scan);
		radarScannerSurfaceView.setCircleMode(false);
		radarScannerSurfaceView.setAlignView(view.findViewById(R.id.user_icon));
		view.findViewById(R.id.user_icon).setBackgroundResource(R.drawable.local_client_device);
		scanCenterLayout = (LinearLayout) view.findViewById(R.id.scan_center);
		final ImageView lineImageView = (ImageView) discoverView.findViewById(R.id.clone_send_line);
		lineImageView.setBackgroundResource(R.drawable.anim_exchange_connect_line);
		sendLineAnimation = (AnimationDrawable) lineImageView.getBackground();
		rescanBtn = (Button) view.findViewById(R.id.rescan_btn);
		// Rescan hides all slots, restores the scan layout, shows the radar after 100 ms and
		// starts a new client scan.
		rescanBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < itemViews.length; i++) {
					itemViews[i].setVisibility(View.INVISIBLE);
				}
				resetScanView();
				scheduleScanTimeout(100);
				prepareWifiClient();
				activity.setRightImageVisible(true);
				Log.e("UI.CloneClientFragment", "restart");
			}
		});
		foundOldPhoneView = view.findViewById(R.id.found_old_phone);
		foundOldPhoneView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the "found old phone" view starts a new CloneClientActivity with has_btn
				// set to false.
				startCloneClient(activity, false);
			}
		});

		textViewInfo = (TextView) view.findViewById(R.id.info_text);
		emptyResultLayout = (LinearLayout) view.findViewById(R.id.layout_empty_result);
		TextView textViewName = (TextView) view.findViewById(R.id.user_name);
		textViewName.setText(getString(R.string.clone_receive_nickname, Build.MODEL));
		suRootView = view.findViewById(R.id.suroot);
		// The radar appears after 5000 ms, and the scan below starts at once.
		scheduleScanTimeout(5000);

		messageHandler = new CloneMessageHandler();
		prepareWifiClient();
	}
	/**
	 * Created on the main thread in onViewCreated, so it uses that thread's looper, and every view
	 * change it makes runs there.
	 */
	public class CloneMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1000:
					Log.v(TAG, "search wifi ap time out");
					// On a timeout the client is stopped and the hotspot left before the rescan
					// prompt is shown.
					WifiClient.getInstance(activity).stop();
					wifiConnector.disconnectAp();
					showScanTimeout();
					break;
				case 1001:
					boolean connectSuccess = msg.arg1 == 1;
					Log.v(TAG, "one wifi scan finished :"+msg.arg1);
					if(connectSuccess){
						updateHostList();
					}
					break;
				case 1002:
					boolean result = msg.arg1 == 1;
					if (result) {
						// On success, if the ARP list holds at least two addresses, the one at
						// index 1 is shown as a toast before the WifiClient starts.
						ArrayList<String> ipAddresses = WifiManagerHelper.getArpIpAddresses();
						if (ipAddresses.size() > 1) {
							String hostAddr = ipAddresses.get(1);
							if (activity != null) {
								Toast.makeText(activity, hostAddr, Toast.LENGTH_SHORT).show();
							}
						}
						WifiClient.getInstance(activity).start();
					}
					break;
				case 1005:
					boolean newConfirmResult = msg.arg1 == 1;
					Log.v(TAG, "WIFI Host confirm reply: "+msg.arg1);
					if(newConfirmResult){
						WifiClient client = WifiClient.getInstance(activity);
						if(client.isRunning()){
							NetworkHelper.getLocalInfo();
							// Sleeps this handler's thread for one second between reading the
							// local and the remote device info.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							DeviceInfo hostDevice = NetworkHelper.getRemoteInfo();
							// A null remote device leaves the connecting view as it is, and no
							// transfer starts.
							if(hostDevice!=null){
								showCloneProgress(hostDevice.getName());
								activity.startTransferService();
							}
						}else{
							showScanTimeout();
						}
					}else{
						// A negative reply tears the connection down the same way as a scan
						// timeout.
						WifiClient.getInstance(activity).stop();
						wifiConnector.disconnectAp();
						showScanTimeout();
					}
					break;
				case 1006:
					// The timeout view is shown only while retryCount is below 2, that is, before
					// any DISCONNECTED has been counted for the current password attempt.
					if(retryCount < 2) {
						showScanTimeout();
					}
					break;
			}
			super.handleMessage(msg);
		}

	}
}
