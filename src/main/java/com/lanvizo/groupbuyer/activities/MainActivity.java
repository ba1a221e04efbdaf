/*
 * Acts as the launch screen. Once no phone permission request is pending, it starts server login,
 * the settings fetch, file copying, reminder and location alarms and an analytics session. It then
 * asks AppManager for initial settings with itself as the response listener. The reply leads to an
 * update dialog, an error dialog that ends the process, or a two-second splash. After the splash
 * it forwards to ContentActivity for a logged-in member or SplashActivity otherwise, and finishes.
 * _isShowingSplash and _isAppStopped steer the back key, and a STOP status on start shows a stop
 * layout.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.apsalar.sdk.Apsalar;
import com.beyondz.android.library.BZNetwork;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.AppSetting;
import com.lanvizo.groupbuyer.activities.main.GBActivity;

import org.acra.annotation.ReportsCrashes;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONException;
import org.json.JSONObject;

@ReportsCrashes(formUri = "http://crashlogs.example/stamp/submit_crash_log.php")

public class MainActivity extends GBActivity implements OnServerResponseListener {

	private static final String DEBUG_TAG = "MainActivity";

	public static final String INTENT_FIRST_LAUNCH = "intentFirstLaunch";
	public static final String INTENT_LAUNCH_OPTION = "intentLaunchOption";

	/**
	 * Splash delay in milliseconds, used by showSplash.
	 */
	private static final int SPLASH_TIME = 2000;

	/**
	 * _isShowingSplash makes back do nothing during the splash delay; _isAppStopped makes back
	 * kill the app and makes switchActivity only hide the splash.
	 */
	private boolean _isShowingSplash;
	private boolean _isAppStopped;

	private Region _rangingRegion;
	private RegionBootstrap _regionBootstrap;
	AppManager appManager;

	private UserConfig userConfig;
	Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		appManager = AppManager.getInstance(this);
		userConfig = UserConfig.getInstance(this);

		// When checkAppPermission("phone") is true a request with code 1 is made and init waits
		// for onRequestPermissionsResult; otherwise init runs at once.
		if (checkAppPermission("phone")) {
			askPermission(this, getStringPermission(), false, 1);
		} else {
			init();
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		Log.i(getClass().getName(), "grantResults length: " + grantResults.length
				+ (grantResults.length > 0 ? " && grantResults[0]: " + grantResults[0] : ""));

		// Code 0 comes from the check in onResume, code 1 from onCreate. In both, a denial or a
		// cancelled request (empty grantResults) ends in killApp, and only code 1 goes on to init.
		// The checking status is cleared in every branch.
		switch (requestCode) {
			case 0: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					appManager.setCheckingPermissionStatus(false);
					super.onResume();
				} else {
					appManager.setCheckingPermissionStatus(false);
					killApp();
				}
				break;
			}
			// first-time handling
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.i(getClass().getName(), "OnRequestPermissionsResultCallBack granted");
					appManager.setCheckingPermissionStatus(false);
					init();
				} else {
					Log.i(getClass().getName(), "OnRequestPermissionsResultCallBack fail");
					appManager.setCheckingPermissionStatus(false);
					killApp();
				}
			}
		}
	}

	/**
	 * Runs once the permission step is done. The listener is set before initialSetting so that the
	 * reply reaches onServerResponse or onServerError, which decide the next screen.
	 */
	protected void init() {
		_isShowingSplash = false;
		_isAppStopped = false;

		appManager.loginBzServer();
		AppManager.getInstance(this).getGlobalSettingFromServer();
		appManager.copyFilesIfNeeded();

		appManager.startCouponReminderAlarm();
		appManager.startLocationAlarm();

		appManager.startStampReminderAlarm();

		String apiKey = getString(R.string.APSALAR_API_KEY);
		String apiSecret = BZNetwork.decodeString(getResources().getString(R.string.APSALAR_API_SECRET));
		Apsalar.startSession(this, apiKey, apiSecret);

		appManager.setOnServerResponseListener(this);
		appManager.initialSetting("android");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");

		String apiKey = getString(R.string.FLURRY_API_KEY);
		FlurryAgent.onStartSession(this, apiKey);
		EasyTracker.getInstance(this).activityStart(this);

		// Checked on every start, not only the first: a STOP status shows the stop layout and sets
		// _isAppStopped.
		AppSetting.Status status = AppManager.getInstance(this).checkAppStatus();
		if (status == AppSetting.Status.STOP) {
			stopApp();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the permission check on each resume with request code 0, so a request is made
		// again whenever checkAppPermission still reports true.
		if (checkAppPermission("phone")) {
			askPermission(this, getStringPermission(), false, 0);
		}

		Log.d(DEBUG_TAG, "onResume");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(DEBUG_TAG, "onRestart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(DEBUG_TAG, "onPause");
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
		Log.d(DEBUG_TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(DEBUG_TAG, "onDestroy");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(DEBUG_TAG, "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(DEBUG_TAG, "onRestoreInstanceState");
	}

	@Override
	public void onBackPressed() {
		// The empty branch swallows back while the splash timer runs.
		if (_isShowingSplash) {
		} else if (_isAppStopped) {
			killApp();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(DEBUG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");

		// A result that has data and was not cancelled is inspected: an "intentAppStatus" flag
		// shows the stop layout, and a CONTENT result tagged BACK kills the app. A cancelled or
		// data-less result goes back into switchActivity, which starts the next screen again.
		if (data != null && resultCode != RESULT_CANCELED) {

			boolean stopApp = data.getBooleanExtra("intentAppStatus", false);
			if (stopApp) {
				stopApp();

			} else {
				switch (requestCode) {
					case ActivityCode.CONTENT: {
						ContentActivity.Tag tag = (ContentActivity.Tag) data.getSerializableExtra("intentTag");

						switch (tag) {
							case BACK: {
								killApp();
								break;
							}
						}
						break;
					}
				}
			}

		} else {
			switchActivity(ActivityCode.CONTENT, data);
		}
	}

	private void stopApp() {
		Log.d(DEBUG_TAG, "stopApp");
		findViewById(R.id.main_stopapp_layout).setVisibility(View.VISIBLE);
		_isAppStopped = true;
	}

	private void killApp() {
		Log.d(DEBUG_TAG, "killApp");
		AppManager.getInstance(this).releaseInstance();
		finish();
	}

	/**
	 * Chooses the next screen. When the app is stopped it only hides the splash so the stop layout
	 * shows. Otherwise a logged-in member goes to ContentActivity with key_page 2 and
	 * payment_show_scan false, and anyone else goes to SplashActivity; all extras of data are
	 * carried over and this activity finishes.
	 */
	private void switchActivity(int requestCode, Intent data) {
		if (_isAppStopped) {
			findViewById(R.id.main_splash).setVisibility(View.GONE);

		} else {
			switch (requestCode) {
				case ActivityCode.CONTENT: {

					Intent intent;
					if (appManager.checkMemberLogin()) {
						intent = new Intent(this, ContentActivity.class);
						intent.putExtra("key_page", 2);
						intent.putExtra("payment_show_scan", false);
					} else {
						intent = new Intent(this, SplashActivity.class);
					}

					if (data != null && data.getExtras() != null) {
						intent.putExtras(data.getExtras());
					}
					startActivityForResult(intent, requestCode);
					finish();

					break;
				}
			}
		}
	}

	/**
	 * Sets the flag, then after SPLASH_TIME (2000 ms) clears it and passes the launch intent,
	 * marked with INTENT_FIRST_LAUNCH, to switchActivity. The Handler posts to the thread that
	 * calls this, which is the UI thread via runOnUiThread.
	 */
	private void showSplash() {
		_isShowingSplash = true;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				_isShowingSplash = false;
				Intent intent = getIntent();
				intent.putExtra(MainActivity.INTENT_FIRST_LAUNCH, true);
				switchActivity(ActivityCode.CONTENT, intent);
			}
		};
		new Handler().postDelayed(runnable, SPLASH_TIME);
	}

	@Override
	public void onServerResponse(byte[] jsonBytes) {
		// The raw reply is stored in UserConfig before parsing, so it is kept even if the fields
		// read below are missing.
		String jsonData = new String(jsonBytes);
		Log.i(DEBUG_TAG, "jsonData: " + jsonData);
		userConfig.setInitialData(jsonData);

		try {
			JSONObject obj = new JSONObject(jsonData);
			// The "data" field holds a JSON string that is parsed a second time; any missing key
			// or a non-numeric app_min_version lands in the catch and shows the network error
			// dialog.
			String data = obj.getString("data");

			JSONObject initialObj = new JSONObject(data);
			String categorySelection = initialObj.getString("category_selection");
			String districtSelection = initialObj.getString("district_selection");

			appManager.setCategorySelection(categorySelection);
			appManager.setDistrictSelection(districtSelection);

			String appMinVersion = initialObj.getString("app_min_version");
			String requireUpdate = initialObj.getString("require_update");
			String appUpdateZh = initialObj.getString("app_update_zh");
			String appUpdateEn = initialObj.getString("app_update_en");

			// A require_update of "1" forces the update dialog. Otherwise the fixed value 3.53 is
			// compared as a decimal with app_min_version: "3.6" gives 3.53 < 3.6 and the update
			// dialog, while "3.5" gives the splash. Dialogs and the splash go through
			// runOnUiThread, which runs them on the UI thread whatever thread this callback
			// arrives on.
			if (requireUpdate.equals("1")) {
				String title = this.getResources().getString(R.string.COMMON_EMPTY_STRING);
				String message = appUpdateZh + "\r\n" + appUpdateEn;
				runOnUiThread(new Runnable() {
					public void run() {
						alertDialog(title, message, "1");
					}
				});
			} else if (Double.parseDouble("3.53") < Double.parseDouble(appMinVersion)) {
				String title = this.getResources().getString(R.string.COMMON_EMPTY_STRING);
				String message = appUpdateZh + "\r\n" + appUpdateEn;
				runOnUiThread(new Runnable() {
					public void run() {
						alertDialog(title, message, "1");
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						showSplash();
					}
				});
			}

		} catch (JSONException | NumberFormatException e) {
			String title = this.getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE);
			String message = this.getResources().getString(R.string.COMMON_NETWORK_ERROR);
			runOnUiThread(new Runnable() {
				public void run() {
					alertDialog(title, message, "-1");
				}
			});
		}
	}

	@Override
	public void onServerError() {
		String title = this.getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE);
		String message = this.getResources().getString(R.string.COMMON_NETWORK_ERROR);
		runOnUiThread(new Runnable() {
			public void run() {
				alertDialog(title, message, "-1");
			}
		});
	}

	/**
	 * Type "1" is the update dialog: yes opens the store listing by market URI, falls back to a
	 * web URL when no app handles that, then finishes. Any other type, and the no button in every
	 * case, finishes and ends the process with System.exit(0).
	 */
	public void alertDialog(String title, String message, final String type) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (type.equals("1")) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanvizo.groupbuyer.activities")));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lanvizo.groupbuyer.activities")));
							}
							finish();
						} else {
							finish();
							System.exit(0);
						}

					}

				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
				System.exit(0);
			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}
}
