/*
 * Main screen activity. It hosts a one-page tab pager, a navigation drawer and a toolbar, and
 * sends user actions to QR scanning, log mailing, settings and exit. A scanned QR payload with an
 * "ip" query parameter is checked against the Wi-Fi subnet. TransferService is then started and
 * one IpBroadcastThread is launched per listed address. Exit can come from the drawer, a double
 * back press or an EXIT_APP_INTENT_ACTION broadcast, and each of these ends in exitApp. onCreate
 * wires the pager, drawer, update checker and exit receiver, while onResume and onPause pair
 * taking and releasing a partial wake lock.
 */
package com.galvador.syncdroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galvador.panfone.R;
import com.galvador.syncdroid.network.IpBroadcastThread;
import com.galvador.syncdroid.update.UpdateChecker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PagerMain extends AppCompatActivity {

	/**
	 * Inner (non-static) class so it can call stopService and exitApp on the enclosing activity.
	 * It is registered in onCreate and unregistered in onDestroy, so it only acts while the
	 * activity exists.
	 */
	class ExitAppReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("EXIT_APP_INTENT_ACTION")) {
                // While StorageUtil.pcConnected is set, TransferService is left running and only
                // the activity exits.
                if (!StorageUtil.pcConnected) {
                    Intent intent2 = new Intent(getApplicationContext(),
                            TransferService.class);
                    stopService(intent2);
                }
				exitApp();
			}
		}

	}

    private static final String LOG_TAG = PagerMain.class.getSimpleName();

	/**
	 * Created anew and acquired in each onResume, and released in onPause.
	 */
	PowerManager.WakeLock wakeLock;
	
	/* for update */
	private UpdateChecker updater;
	/**
	 * Set in onCreate to a MainHandler and handed to UpdateChecker. MainHandler reacts only to
	 * message codes 1 and 4.
	 */
	Handler uiHandler = null;

	/**
	 * Static, so it is shared across instances of the activity. It is set by the first back press
	 * and cleared by exitHandler two seconds later.
	 */
	private static boolean backPressedOnce = false;
	private ExitAppReceiver exitReceiver;

	private NavigationView navigationView;
	private DrawerLayout drawerLayout;
	private ViewPager viewPager;
	private TabLayout tabLayout;

	/**
	 * fragments and pageTitles are parallel lists: pageTitles[i] is the tab title of fragments[i].
	 * MainPagerAdapter reads both at the same position, so they must grow together; onCreate adds
	 * one entry to each.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private List<String> pageTitles = new ArrayList<String>();
	
	private int selectedTabIndex = 0;

    /**
	 * handle message
	 */
	static class MainHandler extends Handler {
		/**
		 * Weak reference so a queued message does not keep a finished activity alive.
		 * handleMessage drops the message once the activity is gone.
		 */
		WeakReference<PagerMain> activityRef;

		public MainHandler(PagerMain mainActivity) {
			activityRef = new WeakReference<PagerMain>(mainActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PagerMain theActivity = activityRef.get();
			if (theActivity == null) {
				return;
			}

			// Code 1 opens the update prompt, code 4 shows a download-failure toast, and any other
			// code is ignored.
			switch (msg.what) {
			case 1:
				theActivity.showUpdateDialog();
				break;
			case 4:
				Toast.makeText(theActivity.getApplicationContext(),
						"Download failed.", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Receives the delayed message posted by onKeyDown and closes the double-back window by
	 * clearing backPressedOnce.
	 */
	Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			backPressedOnce = false;
		}
	};

	/**
	 * Payloads without "qr.html?ip=" are ignored silently. A scan while StorageUtil.pcConnected is
	 * set only shows a toast.
	 */
	private void handleScanResult(final String scanRst) {
        if (scanRst.contains("qr.html?ip=")) {/* 扫到需要的才做处理 */
            if (StorageUtil.pcConnected) {
                StorageUtil.appendLog("tcp connected. ignore this scanning.");
                Toast.makeText(this, getResources().getString(R.string.ignore_duplicate_wifi_scan), Toast.LENGTH_LONG).show();
                return;
            }
            // '@' becomes '|' and '$' becomes '&' so the payload parses as a URI query. For
            // example, "...qr.html?ip=A@B$k=v" yields ip "A|B" plus a separate parameter k.
            String parseRst = scanRst.replace('@', '|');
            parseRst = parseRst.replace('$', '&');
            Uri uri = Uri.parse(parseRst);
            String deviceIP = uri.getQueryParameter("ip");
            if (!TextUtils.isEmpty(deviceIP)) {
                if (!StorageUtil.isWifiConnected(this)) {
                    StorageUtil.appendLog("no wifi connected. return");
                    showMessageDialog(getResources().getString(R.string.msgbox_title_tip), getString(R.string.msg_conn_wifi));
                } else {
                    // If the Wi-Fi address is empty, the scan ends here with no message.
                    String wifiIP = StorageUtil.getWifiIpAddress();
                    if (!TextUtils.isEmpty(wifiIP)) {
                        int idx = wifiIP.lastIndexOf('.');
                        // Keeps the Wi-Fi address up to and including its last dot, so "a.b.c.d"
                        // gives "a.b.c.". The device address must contain that prefix as a
                        // substring to count as the same network segment.
                        String prefixIP = wifiIP.substring(0, idx + 1);
                        if (!deviceIP.contains(prefixIP)) {
                            showMessageDialog(getResources().getString(R.string.msgbox_title_tip), getString(R.string.wifi_not_same_netsegment));
                        } else {
                            // The service is started before any address broadcast goes out.
                            Intent intent = new Intent(getApplicationContext(), TransferService.class);
                            startService(intent);

                            // split takes a regex, so the bar is escaped to split on a literal
                            // '|'. "A|B" gives two threads, named with suffixes 0 and 1.
                            String[] ips = deviceIP.split("\\|");
                            if (ips.length <= 0) {
                                StorageUtil.appendLog("err. no ips splitted.");
                            } else {
                                for (int i = 0; i < ips.length; i++) {
                                    IpBroadcastThread t = new IpBroadcastThread(
                                            "sendDeviceIpThread" + i, ips[i]);
                                    t.start();
                                    StorageUtil.appendLog("send to " + ips[i]);
                                }
                            }

                        }

                    }

                }

            }

        }

	}

	/**
	 * The OK button has no action of its own; pressing it just closes the dialog.
	 */
	private void showMessageDialog(String title, String text) {
		new AlertDialog.Builder(PagerMain.this).setTitle(title)
				.setMessage(text)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Every item marks itself checked and closes the drawer after acting. The exit item stops
	 * TransferService without checking StorageUtil.pcConnected, unlike the back-press and
	 * broadcast exits.
	 */
	private void setupNavigationMenu() {
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {

						switch (menuItem.getItemId()) {
						case R.id.navigation_item_qrcode:
							scanBarcodeCustomLayout(null);
							break;

						case R.id.navigation_icon_sendlog:
							sendLogByEmail();
							break;

						case R.id.navigation_item_setting:
                            Intent intent = new Intent(PagerMain.this, SpPreferenceActivity.class);
                            startActivity(intent);
							break;
							
						case R.id.navigation_item_exit:
                            Intent intent2 = new Intent(
                                    getApplicationContext(),
                                    TransferService.class);
                            stopService(intent2);
							exitApp();
							break;
							
						default:
							break;
						}
						menuItem.setChecked(true);
						drawerLayout.closeDrawer(Gravity.LEFT);
						return false;
					}
				});
	}

	/**
	 * 发送邮件日志前提示
	 */

	public void promptSendCrashReport() {
		// Prompts only when a crash log file exists. onCreate calls this method, and exitApp
		// deletes that file, so the question appears on the next start only after an exit that
		// skipped exitApp. The dialog is not cancelable, so the user must answer yes or no.
		String crashPath = StorageUtil.getCrashLogPath();
        if (crashPath != null && new File(crashPath).exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.send_crash_title)
                    .setMessage(R.string.send_crash_msg).setCancelable(false);
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendLogByEmail();
                        }
                    });
            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
	}

	public void sendLogByEmail() {
        File crashFile = null;
        String crashPath = StorageUtil.getCrashLogPath();
        if (crashPath != null) {
            crashFile = new File(crashPath);
        }
        String logPath = StorageUtil.getLogFilePath();

        if (logPath != null) {
            String[] TO = { "feedback@mail.example", "support@mail.example" };

            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (crashFile != null && crashFile.exists()) {
                uris.add(Uri.parse("file://" + crashPath));
            }
            uris.add(Uri.parse("file://" + logPath));

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // This type is replaced below by one chosen from the log file's extension, for example
            // ".gz" gives application/x-gzip and ".log" gives text/plain.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    "feedback and crash report");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "log");

            emailIntent.putExtra(Intent.EXTRA_STREAM, uris);

            if (logPath.endsWith(".gz")) {
                emailIntent.setType("application/x-gzip");
            } else if (logPath.endsWith(".log")) {
                emailIntent.setType("text/plain");
            } else {
                emailIntent.setType("application/octet-stream");
            }

            // The chooser lets the user pick which mail app receives the intent.
            startActivity(Intent.createChooser(emailIntent,
                    getString(R.string.choose_mail_client)));
        }
	}

	/**
	 * 提示更新对话框
	 */
	protected void showUpdateDialog() {

		// Shown by MainHandler on message code 1. "Yes" starts updater.downloadUpdate, and
		// "Cancel" only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_ver_title).setMessage(R.string.new_ver_msg);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updater.downloadUpdate();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.create().show();

	}

	/**
	 * 退出程序
	 */
	void exitApp() {
		// Callers decide whether to stop TransferService first; this method only flags a normal
		// exit, removes crash state, tells LocalBackupService and clears the notification.
		StorageUtil.appendLog("exit");
		// 程序正常退出设置此标志
		CrashApplication.normalExit = true;

		// 删除上次记录的崩溃堆栈记录文件
		File crashFile = new File(StorageUtil.getCrashLogPath());
		if (crashFile.exists()) {
			crashFile.delete();
		}

		// Tells LocalBackupService through its "action" extra that the app is exiting. Then the
		// notification that TransferService posts under the id StorageUtil.notificationId is removed.
		Intent intent2 = new Intent();
		intent2.setClass(StorageUtil.context, LocalBackupService.class);
		intent2.putExtra("action", "com.galvador.syncdroid.appExit");
		startService(intent2);
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(StorageUtil.notificationId);
		// finish ends only this activity.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that did not come from a scan, and those go
		// to the superclass. Null contents inside a result mean the user cancelled the scan.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			// handle scan result
			if (scanResult.getContents() == null) {// cancel
				Log.d("MainActivity", "Cancelled scan");
			} else { // accept result
				Log.d("MainActivity", "Scanned");
				handleScanResult(scanResult.getContents());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getExternalFilesDirs(null);
        }
		// Only one tab exists: the PC sync page paired with FragmentUsbConnected.
		pageTitles.add(getString(R.string.tab_title_sync_pc));
		
		fragments.add(new FragmentUsbConnected());
		
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.inflateHeaderView(R.layout.header_layout);
        ColorStateList lt = ColorStateList.valueOf(Color.WHITE);
        navigationView.setItemIconTintList(lt);
		viewPager = (ViewPager) this.findViewById(R.id.main_vp_container);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.FILL_PARENT,
                Gravity.CENTER);
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = mInflater.inflate(R.layout.action_bar_title, null, false);

		tabLayout = (TabLayout) this.findViewById(R.id.toolbar_tab);
		
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
		
        this.setupNavigationMenu();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer. syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,  toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

		// The adapter keeps references to the activity's own lists rather than copies.
		MainPagerAdapter adapter = new MainPagerAdapter(this.getSupportFragmentManager(),  pageTitles, fragments);
        viewPager.setAdapter(adapter);

		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabsFromPagerAdapter(adapter);
		
		// UpdateChecker's static context and the handler are set before the checker is built with
		// them.
		UpdateChecker.context = this;
        uiHandler = new MainHandler(this);
        updater = new UpdateChecker(this.uiHandler, 0);

		promptSendCrashReport();

		// 注册退出广播
		IntentFilter intentf = new IntentFilter();
		intentf.addAction("EXIT_APP_INTENT_ACTION");
		exitReceiver = new ExitAppReceiver();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(exitReceiver, intentf);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar menu's QR item is handled in onOptionsItemSelected.
        this.getMenuInflater().inflate(R.menu.menu_main_toolbar, menu);
        return true;

    }

	@Override
	protected void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");

		// Must match the registration in onCreate. Unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(exitReceiver);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// The first back press shows a tip and opens a 2-second window. A second press inside it
		// exits, stopping TransferService unless pcConnected is set.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // back
			if (!backPressedOnce) {
				backPressedOnce = true;

				Toast.makeText(PagerMain.this.getApplicationContext(),
						R.string.dclick_exit_app_tip, Toast.LENGTH_SHORT)
						.show();
				exitHandler.sendEmptyMessageDelayed(0, 2000L);
			} else {
                if (!StorageUtil.pcConnected) {
                    Intent intent = new Intent(getApplicationContext(),
                            TransferService.class);
                    stopService(intent);
                }
				this.exitApp();
			}
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(LOG_TAG, "onNewIntent");

		// Replaces the stored intent, so later getIntent calls return the newest one.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case R.id.action_qrcode:
            this.scanBarcodeCustomLayout(null);
			isHandled = true;
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	}

	@Override
	protected void onPause() {
		Log.i(LOG_TAG, "onPause");
		wakeLock.release();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "onResume");
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running, and the window flag keeps the screen on while
		// the activity is visible.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"syncdroidwakelock");
		wakeLock.acquire();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Refreshes external card state on each resume and logs whether document-tree access is in
		// use.
		StorageUtil.checkExtCardExists(false);
		StorageUtil.appendLog("extcard permi: "
				+ StorageUtil.isUsingDocumentTree(false));
	}
	
	/**
	 * The view argument is not used, so callers pass null. The scan accepts QR formats only, has
	 * no beep and no orientation lock, and its result comes back through onActivityResult.
	 */
	public void scanBarcodeCustomLayout(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt("");
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }
	
	/**
	 * getCount follows the fragment list, and titles are read at the same position, so the titles
	 * list must be at least as long.
	 */
	public class MainPagerAdapter extends FragmentPagerAdapter {
		private List<String>    titles;
		private List<Fragment> fragments;
		
		public MainPagerAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
			super(fm);
			this.titles = titles;
			this.fragments = fragments;
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}
}
