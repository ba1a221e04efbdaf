/*
 * Hosts the main screen: a header fragment, a bottom menu fragment, a left sliding side menu and a
 * content container whose fragments are swapped by the show methods as the user picks deals,
 * merchants, payment, friends or profile. Menu, header, fragment and settings callbacks all land
 * here. They route to those show methods or to child activities started for a result, and
 * onActivityResult turns each outcome into the next step, such as resuming a queued payment after
 * login. Between onStart and onStop a local broadcast receiver listens for AppManager's server
 * results and chains them: global settings, then a full refresh, then deal data, with a retry view
 * on failure. Every back-stack change re-runs updateHeader, so the header's title, buttons and
 * left icon match the top fragment or, with an empty stack, the current bottom-menu tab.
 */
package com.lanvizo.groupbuyer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.beyondz.android.library.BZUtils;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanvizo.groupbuyer.activities.adapter.ViewPagerAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.database.DealCategory;
import com.lanvizo.groupbuyer.activities.database.DealCoupon;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealExchangeAddress;
import com.lanvizo.groupbuyer.activities.database.DealSelective;
import com.lanvizo.groupbuyer.activities.database.FacebookFeed;
import com.lanvizo.groupbuyer.activities.database.Gift;
import com.lanvizo.groupbuyer.activities.database.MerchantDetails;
import com.lanvizo.groupbuyer.activities.database.Mission;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.GBActivity;
import com.lanvizo.groupbuyer.activities.main.GlobalSetting;
import com.lanvizo.groupbuyer.activities.main.LocationMonitorService;
import com.lanvizo.groupbuyer.activities.main.SocialManager;
import com.lanvizo.groupbuyer.activities.view.CustomViewPager;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Implements the listener interface of each child fragment, so the fragments report user actions
 * here instead of navigating themselves; onServerResponse and onServerError come from
 * OnServerResponseListener.
 */
public class ContentActivity extends GBActivity implements View.OnClickListener,
		SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener, HeaderFragment.OnButtonClickListener,
		MainMenuFragment.OnMainMenuSelectListener, SideMenuFragment.OnSideMenuSelectListener,
		OnDealDetailSelectListener, DealDescriptionFragment.OnPurchaseClickListener,
		DealSelectiveFragment.OnSelectiveConfirmListener, NewsFragment.OnNewsSelectListener,
		ProfileFragment.ProfileAcctionListener, SettingsFragment.OnSettingOptionSelectListener,
		CouponsFragment.OnCouponSelectListener, MerchantTabFragment.OnTabChangeListener, GiftsFragment.GiftActionListener,
		OnServerResponseListener {

	/**
	 * Extra keys that MessageReceiver reads from alert, stamp and e-coupon broadcasts; the confirm
	 * value is handed to the handlers alongside the message text.
	 */
	public static final String INTENT_ALERT_MESSAGE = "intentAlertMessage";
	public static final String INTENT_ALERT_CONFIRM = "intentAlertConfirm";

	public static final String INTENT_FIRST_LAUNCH = "intentFirstLaunch";

	/**
	 * Extra naming what to open once the activity starts; proceedLaunchOption compares it with the
	 * LAUNCH_OPTION values below and then removes it from the intent.
	 */
	public static final String INTENT_LAUNCH_OPTION = "intentLaunchOption";
	public static final String LAUNCH_OPTION_WILL_EXPIRE_COUPON = "launchOptionWillExpireCoupon";
	public static final String LAUNCH_OPTION_SHOW_DEAL_DETAIL = "launchOptionShowDealDetail";
	public static final String LAUNCH_OPTION_WILL_EXPIRE_STAMP = "launchOptionWillExpireStamp";
	public static final String LAUNCH_OPTION_SHOW_ECOUPON = "launchOptionShowECoupon";
	public static final String LAUNCH_OPTION_SHOW_MERCHANT = "launchOptionShowMerchant";
	public static final String LAUNCH_OPTION_SHOW_MISSION = "launchOptionShowMission";

	/**
	 * Id extras that go with a launch option. Each has a -1 fallback, so an absent extra is
	 * recognised and the open request is ignored.
	 */
	public static final String INTENT_DEAL_ID = "intentDealId";
	private static final int INVALID_DEAL_ID = -1;

	public static final String INTENT_MERCHANT_ID = "intentMerhcnatId";
	private static final int INVALID_MERHCNAT_ID = -1;

	public static final String INTENT_MISSION_ID = "intentMissionId";
	private static final int INVALID_MISSION_ID = -1;

	/**
	 * Holds one of the *_PAGE values. Only PAYMENT_PAGE is acted on in onCreate.
	 */
	public static final String KEY_PAGE = "key_page";

	private static final String DEBUG_TAG = "ContentActivity";

	private static final int SPLASH_TIME = 2000;

	private static final int DEAL_DESCRIPTION_PAGE = 1;
	private static final int PAYMENT_PAGE = 2;
	private static final int DEAL_NEARBY_PAGE = 3;

	private ViewPagerAdapter _viewPagerAdapter;
	private CustomViewPager _viewPager;
	private DealsFragment _hotDealsFragment;
	private DealsFragment _latestDealsFragment;
	private DealsFragment _specialDealsFragment;
	private TabLayout _tabLayout;
	private FrameLayout _mainLayout;

	/**
	 * Created in onCreate and registered with LocalBroadcastManager only between onStart and
	 * onStop, so broadcasts sent while the activity is stopped are never seen by it.
	 */
	private MessageReceiver _messageReceiver = null;
	private IntentFilter _messageFilter = null;

	private HeaderFragment _headerFragment;
	private MainMenuFragment _mainMenuFragment;

	private SideMenuFragment _sideMenuFragment;

	private SlidingMenu _sideMenu;

	/**
	 * The black overlay dims the screen while a login, register, password or payment activity is
	 * open, and onActivityResult hides it again. The network error view holds the retry button.
	 */
	private View _blackOverlayView;
	private View _networkErrorView;

	private RegionBootstrap _regionBootstrap;

	private List<String> _tabTitleList;

	private boolean _isShowingSplash;
	private FrameLayout _viewpagerLayout;
	/**
	 * Read from the launch extras in onCreate and reused when permission request 4 is answered, so
	 * the payment tab opens in the same mode whichever path shows it.
	 */
	private boolean _showScan;

	// For onStart();
	private boolean _skipUpdate;

	/**
	 * Actions waiting on an outside step. PAYMENT is queued while login runs; the two GET values
	 * record which server request the retry button should repeat.
	 */
	private enum PendingAction {
		GET_GLOBAL_SETTING, GET_DEAL_CATEGORY, PAYMENT
	}

	/**
	 * Sent back under intentTag when this activity finishes from the exit or update dialogs. Its
	 * name, BACK, is also what onHeaderButtonClick compares the header's left icon against.
	 */
	public enum Tag {
		BACK
	}

	/**
	 * Used as a stack: entries are pushed before login opens, and proceedPendingAction or
	 * removeLastPendingAction take from the end. In this class only PAYMENT is ever pushed.
	 */
	private List<PendingAction> _pendingActionList;
	/**
	 * Set by the global-settings, category and deal-data handlers when they show the network error
	 * view; handleNetworkError reads it on retry and then clears it.
	 */
	private PendingAction _networkErrorPendingAction;

	private Region _rangingRegion;
	private boolean _isAppStopped;
	Activity activity = this;
	private int _currentPosition;
	/**
	 * Which bottom-menu tab the content shows, one of the TAB values. updateHeader builds the
	 * header from it when the back stack is empty. Starts at TAB_DEALS_PAGE.
	 */
	private int _currentMainMenuPos = 0;

	public static final int TAB_DEALS_PAGE = 0;
	public static final int TAB_MERCHANT_PAGE = 1;
	public static final int TAB_PAYMENT_PAGE = 2;
	public static final int TAB_FRIEND_PAGE = 3;
	public static final int TAB_PROFILE_PAGE = 4;

	/**
	 * Singletons fetched with the application context in onCreate; the other methods here rely on
	 * them being set.
	 */
	AppManager appManager;
	UserConfig userConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");

		// Must run before setContentView, since requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_content);

		appManager = AppManager.getInstance(getApplicationContext());
		userConfig = UserConfig.getInstance(getApplicationContext());

		_pendingActionList = new ArrayList<PendingAction>();
		_skipUpdate = false;

		// The same filter is reused on every onStart registration. It lists every action that
		// MessageReceiver handles, and an action left out here never reaches it.
		_messageReceiver = new MessageReceiver();
		_messageFilter = new IntentFilter();
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_GLOBAL_SETTING_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZING");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_CATEGORY_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_SHOW_ALERT_MESSAGE");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_SHOW_STAMP_MESSAGE");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_SHOW_ECOUPON_MESSAGE");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");

		FragmentManager fm = getFragmentManager();
		// Fires after every push and pop, including the queued pops from removeOverlayFragments,
		// so the header follows whichever fragment ends up on top.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Log.d(DEBUG_TAG, "onBackStackChanged");
				updateHeader();
			}
		});

		_mainLayout = (FrameLayout) findViewById(R.id.content_main_fragment_container);

		// Tab titles in display order: special, hot, new.
		_tabTitleList = new ArrayList<>();
		_tabTitleList.add(this.getResources().getString(
				R.string.main_tab_special));
		_tabTitleList.add(this.getResources().getString(R.string.main_tab_hot));
		_tabTitleList.add(this.getResources().getString(R.string.main_tab_new));

		_blackOverlayView = findViewById(R.id.content_view_overlay);

		// The retry button routes through onClick to handleNetworkError.
		_networkErrorView = findViewById(R.id.content_layout_network_error);
		Button retryButton = (Button) findViewById(R.id.content_button_retry);
		retryButton.setOnClickListener(this);

		// Header and bottom menu are static fragments in the layout, so they exist once
		// setContentView has returned and can be looked up by id.
		_headerFragment = (HeaderFragment) getFragmentManager()
				.findFragmentById(R.id.content_fragment_header);
		_mainMenuFragment = (MainMenuFragment) getFragmentManager()
				.findFragmentById(R.id.content_fragment_main_menu);

		// The sliding menu's behind offset is a quarter of the screen width. On a 1080-pixel-wide
		// display that is 270 pixels of content left showing while the menu is open.
		Point size = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(size);
		int offset = (int) (size.x * 0.25f);

		SlidingMenu menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		// Margin touch mode lets a drag open the menu only from the screen's edge margin.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setBehindOffset(offset);
		menu.setFadeDegree(0.35f);
		// Attached to the content area rather than the whole window.
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.frame_side_menu);
		// Open and close callbacks come back to this activity; onClose hides the soft keyboard.
		menu.setOnOpenListener(this);
		menu.setOnCloseListener(this);
		_sideMenu = menu;

		// Retained, so the same side-menu fragment instance survives configuration changes.
		_sideMenuFragment = new SideMenuFragment();
		_sideMenuFragment.setRetainInstance(true);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.frame_category_menu, _sideMenuFragment);
		transaction.commit();

		// Launch extras decide the first screen. With extras, only a page request opens the
		// payment tab. With no extras at all, the payment tab is the default first screen.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// Forwarded as the payment fragment's payment_show_scan argument. It defaults to false
			// when absent.
			_showScan = bundle.getBoolean("payment_show_scan", false);

			// Only PAYMENT_PAGE is acted on here. An intent that has extras but any other
			// page value, or no page, does not open the payment tab from onCreate.
			if (bundle.containsKey(KEY_PAGE)) {
				switch (bundle.getInt(KEY_PAGE)) {
				case PAYMENT_PAGE:

					// The preference starts true and is switched to false just before the system
					// prompt, so this path asks only once until something sets it back. Example: a
					// first launch without location permission requests code 4 and the tab opens
					// from onRequestPermissionsResult; a later launch still lacking permission
					// finds false and opens the tab at once.
					boolean getLocationPermission2 = appManager
							.getBooleanPreferenceForKey(
									"APP_SETTING_GET_SHOP_LOCATION_PERMISSION",
									true);
					Log.i(DEBUG_TAG, "getLocationPermission: "
							+ getLocationPermission2);

					// Only the missing location permissions are requested. When both are already
					// granted, the list stays empty and the tab opens immediately.
					List<String> reqList2 = new ArrayList<String>();
					if (!appManager
							.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
						reqList2.add(Manifest.permission.ACCESS_COARSE_LOCATION);
					}

					if (!appManager
							.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
						reqList2.add(Manifest.permission.ACCESS_FINE_LOCATION);
					}

					if (reqList2.size() > 0) {
						if(getLocationPermission2){
							appManager.savePreferenceForKey(
									"APP_SETTING_GET_SHOP_LOCATION_PERMISSION",
									false);
							
							// The payment tab is not shown here; the answer to request 4 opens it
							// in onRequestPermissionsResult.
							ActivityCompat.requestPermissions(
									this,
									reqList2.toArray(new String[reqList2.size()]),
									4);
						}else{
							showPaymentTab(_showScan);
						}
					}
					else{
						showPaymentTab(_showScan);

					}

					break;
				default:
					break;
				}
			}

		}
		else {
			// Same one-time location prompt as the page branch, but here the tab always opens
			// without scan mode.
			boolean getLocationPermission3 = appManager
					.getBooleanPreferenceForKey(
							"APP_SETTING_GET_SHOP_LOCATION_PERMISSION",
							true);
			Log.i(DEBUG_TAG, "getLocationPermission: "
					+ getLocationPermission3);

			List<String> reqList3 = new ArrayList<String>();
			if (!appManager
					.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				reqList3.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}

			if (!appManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				reqList3.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}

			if (reqList3.size() > 0) {
				if(getLocationPermission3){
					appManager.savePreferenceForKey(
							"APP_SETTING_GET_SHOP_LOCATION_PERMISSION",
							false);

					ActivityCompat.requestPermissions(this,
							reqList3.toArray(new String[reqList3.size()]),
							4);
				}
				else {
					showPaymentTab(false);
				}
			}
			else {
				showPaymentTab(false);
			}
		}

		// Applies the saved location-notification setting, default off, on each creation.
		boolean toggle = AppManager
				.getInstance(ContentActivity.this)
				.getBooleanPreferenceForKey(
						"APP_SETTING_LOCATION_NOTIFICATION", false);
		toggleLocationService(toggle);

	}

	@Override
	protected void onStart() {

		super.onStart();

		Log.d(DEBUG_TAG, "onStart");


		// Any exception in this block is logged and swallowed, so the steps after the failing one,
		// including the launch option, are skipped for this start.
		try{

			// Register to receive messages.
			LocalBroadcastManager.getInstance(this).registerReceiver(
					_messageReceiver, _messageFilter);

			// onActivityResult sets the flag on return from payment, merchant or mission screens
			// so that return does not refetch everything. It is cleared below, so only that one
			// start is skipped.
			if (!_skipUpdate) {
				// Get updates from server.

				List<String> reqList = new ArrayList<String>();

				// Phone-state access gates the local data refresh. Held now, getBzDataUpdate runs
				// at once; otherwise request code 2 asks, and a denial there finishes the
				// activity.
				if (!appManager
						.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
					Log.i(getClass().getName(),
							"PERMISSION_READ_PHONE_STATE" + " has not permission");
					reqList.add(Manifest.permission.READ_PHONE_STATE);
				}
				
				if (reqList.size() > 0) {
					ActivityCompat.requestPermissions(this, reqList.toArray(new String[reqList.size()]),2);
				}
				else{
					getBzDataUpdate();
				}

				// Requested whether or not the permission prompt is pending. Its result arrives as
				// ACTION_GLOBAL_SETTING_UPDATED and starts the rest of the refresh chain through
				// MessageReceiver.
				AppManager.getInstance(this).getGlobalSettingFromServer();
					
			}
			_skipUpdate = false;
			
			// Analytics sessions begin here and end in onStop, matching the activity's visible
			// lifetime.
			String apikey = getString(R.string.FLURRY_API_KEY);
			FlurryAgent.onStartSession(this,apikey); 
			EasyTracker.getInstance(this).activityStart(this);
			 
			// Called on every start, but the option extra is removed after its first use, so later
			// starts find nothing to do.
			proceedLaunchOption();
		}catch(Exception e){
			Log.i(getClass().getName(), "Error: ");
			e.printStackTrace();
		}
		
		
	}

	@Override
	protected void onResume() {

		super.onResume();
		Log.d(DEBUG_TAG, "onResume");
	}

	@Override
	protected void onPause() {

		super.onPause();
		Log.d(DEBUG_TAG, "onPause");
	}

	@Override
	protected void onStop() {
		// Unregisters before super.onStop, pairing with the registration in onStart.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				_messageReceiver);
		FlurryAgent.onEndSession(this); EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
		Log.d(DEBUG_TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(DEBUG_TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open side menu. Next the top overlay fragment may handle it. Only
		// then does the activity consider leaving.
		if (_sideMenu.isMenuShowing()) {
			_sideMenu.toggle();
		}
		else if (!removeOverlayFragment()) {
			// Looks at the running task. When this activity is its only activity and on top,
			// leaving would close the app, so the exit is confirmed first; otherwise the default
			// back finishes this activity and returns to the one below.
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			final List<ActivityManager.RunningTaskInfo> tasks = activityManager
					.getRunningTasks(5);

			if (tasks.get(0).numActivities == 1
					&& tasks.get(0).topActivity.getClassName().equals(
							getClass().getName())) {
				confirmExit();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent in) {

		super.onActivityResult(requestCode, resultCode, in);
		Log.w(DEBUG_TAG, "onActivityResult: " + requestCode);

		// Each returning child activity is matched by its request code. Login, register and
		// password screens also hide the dim overlay that was shown when they opened.
		switch (requestCode) {
		case ActivityCode.LOGIN: // login
			_blackOverlayView.setVisibility(View.GONE);
			// A missing result intent, as when the user backs out, counts as BACK.
			LoginActivity.Tag tag = LoginActivity.Tag.BACK;
			if (in != null) {
				tag = (LoginActivity.Tag) in.getSerializableExtra("intentTag");
			}
			Log.i(DEBUG_TAG, "ActivityCode.LOGIN" + " -- tag: " + tag.toString());

			// Success resumes the last queued action, and REGISTER or FORGET_PASSWORD chains to
			// those screens. Anything else drops the queued action, so it cannot fire after some
			// later login.
			switch (tag) {
			case LOG_IN_SUCCEEDED:
				proceedPendingAction();
				break;
			case REGISTER:
				showRegister(in);
				break;
			case FORGET_PASSWORD:
				showForgetPassword();
				break;
			default:
				removeLastPendingAction();
				break;
			}
			break;

		case ActivityCode.REGISTER: // register
			_blackOverlayView.setVisibility(View.GONE);
			RegisterActivity.Tag regTag = RegisterActivity.Tag.BACK;
			if (in != null) {
				regTag = (RegisterActivity.Tag) in
						.getSerializableExtra("intentTag");
			}

			Log.i(DEBUG_TAG, "ActivityCode.REGISTER" + " -- tag: "
					+ regTag.toString());

			// A new account resumes the queued action just as a login does; LOGIN switches back to
			// the login screen and keeps the queue untouched.
			switch (regTag) {
			case CREATE_SUCCEEDED:
				proceedPendingAction();
				break;
			case LOGIN:
				showLogin();
				break;
			default:
				removeLastPendingAction();
				break;
			}
			break;

		case ActivityCode.FORGET_PASSWORD: // forget password
		case ActivityCode.CHANGE_PASSWORD: // change password
			_blackOverlayView.setVisibility(View.GONE);
			break;

		// Coming back from payment skips the next onStart refresh. Success pops overlays above the
		// base entry and opens the coupon list. A login demand queues PAYMENT and shows login, so
		// a later successful login broadcasts ACTION_PROCEED_TO_PAYMENT.
		case ActivityCode.PAYMENT: // payment
			_blackOverlayView.setVisibility(View.GONE);
			_skipUpdate = true;
			com.lanvizo.groupbuyer.activities.PaymentActivity.Tag pTag = com.lanvizo.groupbuyer.activities.PaymentActivity.Tag.PAYMENT_CANCEL;
			if (in != null) {
				pTag = (com.lanvizo.groupbuyer.activities.PaymentActivity.Tag) in
						.getSerializableExtra("intentTag");
			}
			switch (pTag) {
			case PAYMENT_SUCCEEDED:
				removeOverlayFragments(false);
				showCoupon(CouponsFragment.DisplayType.LATEST);
				break;
			case PAYMENT_REQUIRE_LOGIN:
				_pendingActionList.add(PendingAction.PAYMENT);
				showLogin();
				break;
			default:
				break;
			}
			break;

		// These detail screens return no data used here; their return only stops the next onStart
		// from refreshing.
		case ActivityCode.MERCHANT_DETAILS: // merchant details
		case ActivityCode.STAMP_REDEEM:
		case ActivityCode.MISSION_DETAILS: // mission details
		case ActivityCode.MISSION_APPLICATION:
			_skipUpdate = true;
			break;

		// Any other request code is handed to SocialManager's Facebook result handler.
		default:
			// Facebook Login
			SocialManager.getInstance(this).facebookOnActivityResult(this,
					requestCode, resultCode, in);
			break;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.content_button_retry:
			handleNetworkError();
			break;

		default:
			break;
		}
	}

	@Override
	public void onOpen() {
		Log.d(DEBUG_TAG, "onOpen");
	}

	@Override
	public void onClose() {
		// Closing the side menu hides the soft keyboard using the focused view's window token;
		// with nothing focused nothing is done.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus()!=null){
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

	}

	@Override
	public void onHeaderButtonClick(int id) {
		switch (id) {
		case R.id.header_button_more:
			// The same left button acts as back or as menu, depending on the icon the header
			// shows. The check compares names, so HeaderFragment.Tag.BACK matches Tag.BACK because
			// both are named BACK.
			if (_headerFragment.getCurrentLeftIcon().equals(Tag.BACK.toString())) {
				onBackPressed();
			} else {
				_sideMenu.toggle();
			}
			break;
		case R.id.header_button_payment:
			// Already on the payment tab, the button switches the payment fragment to its tab at
			// index 1 instead of rebuilding it. From any other tab, the payment tab is built in
			// scan mode.
			if (_currentMainMenuPos == TAB_PAYMENT_PAGE) {
				Fragment fragment = getFragmentManager().findFragmentById(R.id.content_main_fragment_container);
				if (fragment instanceof PaymentMainFragment) {
					((PaymentMainFragment) fragment).selectTab(1);
				}
			} else {
				showPaymentTab(true);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onMainMenuSelect(int menuResId) {
		Log.d(DEBUG_TAG, "onMainMenuSelect: " + menuResId);
		// The gift button opens the hot-merchant tab. Payment from the bottom menu opens without
		// scan mode, unlike the header payment button.
		switch (menuResId) {
		case R.id.main_menu_button_deal:
			showViewPagerDeal();
			break;
		case R.id.main_menu_button_gift:
			showMerchant(MerchantTabFragment.TabType.HOT_MERCHANT);
			break;
		case R.id.main_menu_button_friend:
			showFriend();
			break;
		case R.id.main_menu_button_payment:
			showPaymentTab(false);
			break;
		case R.id.main_menu_button_profile:
			showProfile();
			break;
		default:
			break;
		}
	}

	@Override
	public void onSideMenuSelect(SideMenuFragment.MenuTag tag, Object userInfo) {
		Log.d(DEBUG_TAG, "onMenuSelect");
		// The side menu is closed before the choice is acted on.
		_sideMenu.toggle();

		switch (tag) {
		case SEARCH:
			// userInfo depends on the tag: a String keyword for SEARCH and a DealCategory for
			// DEAL_CATEGORY; the other tags ignore it.
			String keyword = (String) userInfo;
			handleSearch(keyword);
			break;
		case LOGIN:
			showLogin();
			break;
		case REGISTER:
			startActivityForResult(new Intent(this, RegisterActivity.class), ActivityCode.REGISTER);
			break;
		case MY_FRIEND:
			showFriend();
			break;
		case TRANSACTION_HISTORY:
			showTransactionHistory();
			break;
		case MY_WALLET:
			showMyWallet();
			break;
		case MY_COUPON:
			showCoupon(CouponsFragment.DisplayType.LATEST);
			break;
		case NEARBY_DEAL:

			// Nearby deals need both location permissions. If either is missing, request code 1
			// asks, and the deals open from onRequestPermissionsResult once granted.
			List<String> reqList = new ArrayList<String>();
			if (!appManager
					.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					reqList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			
			if (!appManager
					.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
					reqList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			
			if (reqList.size() > 0) {
				ActivityCompat
						.requestPermissions(
								this,
								reqList.toArray(new String[reqList.size()]),
								1);
			} else {
				showNearbyDeals();

			}

			break;
		case DEAL_CATEGORY:
			DealCategory dealCategory = (DealCategory) userInfo;
			String categoryCode = dealCategory.getCode();
			boolean showSubCategory = dealCategory.isShowSubCategory();
			boolean showLocation = dealCategory.isShowLocation();
			Bundle b = new Bundle();

			// The code new, compared ignoring case, means the main list with no category filter.
			// Any other code becomes a category list filtered by that code. Both carry the
			// sub-category and location flags.
			if (categoryCode.equalsIgnoreCase("new")) {
				b.putSerializable("intentDealListMode",
						DealsFragment.Mode.MAIN);
			} else {
				b.putSerializable("intentDealListMode",
						DealsFragment.Mode.CATEGORY);
				b.putString("intentCategoryCode",
						categoryCode);
			}

			b.putBoolean("intentShowSubCategory",
					showSubCategory);
			b.putBoolean("intentShowLocation",
					showLocation);
			showDeals(b);
			break;
		case CHANGE_PASSWORD:
			showChangePassword();
			break;
		case SETTINGS:
			showSettings();
			break;
		case PAYMENT_TUTORIAL:
			showCompanyInfo(CompanyInfoFragment.Type.PAYMENT_TUTORIAL);
			break;
		case ABOUT:
			showCompanyInfo(CompanyInfoFragment.Type.ABOUT_US);
			break;
		case POLICY:
			showCompanyInfo(CompanyInfoFragment.Type.POLICY);
			break;
		case LOGOUT:
			showLogout();
			break;
		case GIFTS:
			showGifts();
			break;
		case NEWS:
			showNews();
			break;
		case PROFILE:
			showPage(new ProfileFragment());
			break;
		case FRIEND_INVITE:
			showPage(new FriendInviteFragment());
			break;
		case INFORMATION:
			// The tabbed screen reads the merchants and deals that this activity's start stored.
			startActivity(new Intent(this, InformationMainActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onDealDetailSelect(DealDetail dealDetail) {
		// showDealDescription passes no arguments, so the selection stored here is the only deal
		// information handed on.
		AppManager.getInstance(this).setSelectedDeal(dealDetail);
		showDealDescription();
	}

	@Override
	public void onPurchaseClick() {
		showDealSelective();
	}

	@Override
	public void onSelectiveConfirm(List<DealSelective> selectedOptionList,
			DealExchangeAddress selectedAddress, int quantity) {
		// A user counts as logged in only with a non-null record, a non-zero id and a non-empty
		// key. Otherwise PAYMENT is queued and login opens; after LOG_IN_SUCCEEDED,
		// proceedPendingAction broadcasts ACTION_PROCEED_TO_PAYMENT so the purchase can continue.
		User loggedInUser = AppManager.getInstance(this).getLoggedInUser();
		if (loggedInUser == null || loggedInUser.getId() == 0
				|| BZUtils.isNullOrEmptyString(loggedInUser.getKey())) {
			_pendingActionList.add(PendingAction.PAYMENT);
			showLogin();
		} else {
			showDealPayment(selectedOptionList, selectedAddress, quantity);
		}
	}

	@Override
	public void onFacebookFeedSelect(FacebookFeed feed) {
		showNewsDetail(feed);
	}

	@Override
	public void onProfileActionSelect(int resId) {

		// Both coupon buttons open the coupon container screen. The history and group-dollar
		// buttons start an activity or add overlays.
		switch (resId) {
		case R.id.profile_button_login:
			showLogin();
			break;
		case R.id.profile_button_my_coupon:
			showCoupon(CouponsFragment.DisplayType.LATEST);
			break;
		case R.id.profile_button_my_friend:
			showFriend();
			break;
		case R.id.profile_button_coupon_expire:
			showCoupon(CouponsFragment.DisplayType.WILL_EXPIRE);
			break;
		case R.id.profile_button_transaction_history:
			showTransactionHistory();
			break;
		case R.id.profile_button_rebate_history:
			showRebateHistory();
			break;
		case R.id.profile_button_group_dollar_record:
			showGroupDollarTransactionRecord();
			break;
		case R.id.profile_button_group_dollar_recharge:
			showGroupDollarRecharge();
			break;
		default:
			break;
		}
	}

	@Override
	public void onSettingOptionSelect(int resId) {
		switch (resId) {
		case R.id.settings_button_login_logout:
			// Here any stored user record counts as logged in, a looser test than the one in
			// onSelectiveConfirm.
			User user = AppManager.getInstance(this).getLoggedInUser();
			if (user != null) {
				showLogout();
			} else {
				showLogin();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onSettingOptionValueChanged(int resId, Object value) {
		switch (resId) {
		// The value is a Boolean for this toggle. It is saved first so it persists, then passed to
		// toggleLocationService.
		case R.id.settings_toggle_location_notification:
			boolean toggled = (Boolean) value;
			appManager.savePreferenceForKey(
					"APP_SETTING_LOCATION_NOTIFICATION", toggled);
			toggleLocationService(toggled);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCouponSelect(DealCoupon coupon) {
		// The coupon detail fragment is given no arguments, so the selection stored in AppManager
		// is what it has to work from.
		AppManager.getInstance(this).setSelectedCoupon(coupon);
		showCouponDetail();
	}

	@Override
	public void onGiftActionSelect(int resId) {
		switch (resId) {
		case R.id.gifts_button_login:
			showLogin();
			break;

		default:
			break;
		}
	}

	@Override
	public void onGiftSelect(Gift gift) {
		AppManager.getInstance(this).setSelectedGift(gift);
		showGiftDetail();
	}

	@Override
	public void onTabChange(Fragment currentFragment) {
		// The header's location button is enabled only while the merchant tab shows a
		// MerchantsFragment.
		boolean showHeaderLocationBtn = currentFragment instanceof MerchantsFragment;
		_headerFragment.setButtonsEnable(true, showHeaderLocationBtn);
	}

	/**
	 * Yes finishes with RESULT_OK and Tag.BACK under intentTag, set on the intent this activity
	 * was started with; No simply closes the dialog.
	 */
	private void confirmExit() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.APP_NAME);
		dialogBuilder.setMessage(R.string.COMMON_CONFIRM_EXIT);
		dialogBuilder.setPositiveButton(R.string.COMMON_YES,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = ContentActivity.this.getIntent();
						intent.putExtra("intentTag", Tag.BACK);
						ContentActivity.this.setResult(RESULT_OK, intent);
						ContentActivity.this.finish();
					}
				});
		dialogBuilder.setNegativeButton(R.string.COMMON_NO, null);

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Refresh that needs the phone-state permission: location notifications, merchants and the
	 * user's stamps. It is called from onStart when the permission is held, or from the code-2
	 * permission answer.
	 */
	private void getBzDataUpdate() {
		AppManager.getInstance(this).getLocationNotificationUpdate();
		AppManager.getInstance(this).getMerchantUpdate();
		AppManager.getInstance(this).syncUserStamp();
	}

	/**
	 * Full refresh run once global settings arrive and no app update is needed. Each call is a
	 * separate AppManager request, and the results that matter here come back through the
	 * broadcasts MessageReceiver handles.
	 */
	private void getFullUpdateFromServer() {
		AppManager.getInstance(this).registerGcmIfNeeded(false);
		AppManager.getInstance(this).getStaticInfoFromServer();
		AppManager.getInstance(this).getCategoryInfoFromServer();
		AppManager.getInstance(this).getSubCategoryInfoFromServer();
		AppManager.getInstance(this)
				.getDealTotalPurchasedInformationFromServer();
		AppManager.getInstance(this).getDealSequenceInformationFromServer();
		AppManager.getInstance(this).getDealLocationFromServer();
	}

	private void proceedLaunchOption() {

		Intent intent = getIntent();
		String key = INTENT_LAUNCH_OPTION;
		// Example: an intent with LAUNCH_OPTION_SHOW_MERCHANT and merchant id 12 opens the
		// hot-merchant tab. It then starts MerchantDetailsActivity on its About tab for merchant
		// 12, if that merchant is stored locally.
		if (intent.hasExtra(key)) {
			String launchOption = intent.getStringExtra(key);
			Log.d(DEBUG_TAG, "proceedLaunchOption: " + key);

			if (launchOption != null) {
				if (launchOption
						.equals(ContentActivity.LAUNCH_OPTION_WILL_EXPIRE_COUPON)) {
					showCoupon(CouponsFragment.DisplayType.WILL_EXPIRE);
				} else if (launchOption
						.equals(ContentActivity.LAUNCH_OPTION_SHOW_DEAL_DETAIL)) {
					int dealId = intent.getIntExtra(INTENT_DEAL_ID,
							INVALID_DEAL_ID);
					showDealFromLaunch(dealId);
				} else if (launchOption
						.equals(ContentActivity.LAUNCH_OPTION_WILL_EXPIRE_STAMP)) {
					int merchantId = intent.getIntExtra(INTENT_MERCHANT_ID,
							INVALID_MERHCNAT_ID);
					showMerchantDetails(merchantId,
							MerchantDetailsActivity.TabType.STAMP);
				} else if (launchOption
						.equals(ContentActivity.LAUNCH_OPTION_SHOW_ECOUPON)) {
					showMerchant(MerchantTabFragment.TabType.HOT_MERCHANT);
					int merchantId = intent.getIntExtra(INTENT_MERCHANT_ID,
							INVALID_MERHCNAT_ID);
					showMerchantDetails(merchantId,
							MerchantDetailsActivity.TabType.ECOUPON);
				} else if (launchOption
						.equals(ContentActivity.LAUNCH_OPTION_SHOW_MERCHANT)) {
					showMerchant(MerchantTabFragment.TabType.HOT_MERCHANT);
					int merchantId = intent.getIntExtra(INTENT_MERCHANT_ID,
							INVALID_MERHCNAT_ID);
					showMerchantDetails(merchantId,
							MerchantDetailsActivity.TabType.ABOUT);
				} else if (launchOption
						.equals(ContentActivity.LAUNCH_OPTION_SHOW_MISSION)) {
					showMerchant(MerchantTabFragment.TabType.MISSION);
					int missionId = intent.getIntExtra(INTENT_MISSION_ID,
							INVALID_MISSION_ID);
					showMissionDetails(missionId);
				}
			}

			// Removed even when the value is null or unknown, so the option runs once per intent
			// even though onStart calls this method on every start.
			intent.removeExtra(key);
		}
	}

	/**
	 * Takes the most recently queued action. PAYMENT is resumed by a local broadcast, and any
	 * other value opens the credit-card screen in FragmentContainerActivity. An empty queue does
	 * nothing.
	 */
	private void proceedPendingAction() {

		if (_pendingActionList.size() != 0) {
			PendingAction pendingAction = _pendingActionList
					.remove(_pendingActionList.size() - 1);
			switch (pendingAction) {
			case PAYMENT:
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_PROCEED_TO_PAYMENT");
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				break;
			default:
				Intent in = new Intent(this, FragmentContainerActivity.class);
				in.putExtra("from", "credit_card");
				in.putExtra("key_data", "from_register");
				startActivity(in);

				break;
			}
		}
	}

	/**
	 * Called when login or register ends without success, so the queued action is dropped rather
	 * than left for the next login.
	 */
	private void removeLastPendingAction() {
		if (_pendingActionList.size() != 0) {
			_pendingActionList.remove(_pendingActionList.size() - 1);
		}
	}

	/**
	 * Shared by onCreate, the settings toggle and permission answers 1 and 3.
	 */
	private void toggleLocationService(boolean toggle) {

		Log.d(DEBUG_TAG, "toggleLocationService: " + toggle);
		Intent serviceIntent = new Intent(this, LocationMonitorService.class);

		// Location monitoring is disabled: the service is always stopped.
		boolean permissionRequire = false;

		List<String> reqList = new ArrayList<String>();

		if (permissionRequire) {

			if (!appManager
					.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				Log.i(getClass().getName(),
						"PERMISSION_ACCESS_COARSE_LOCATION"
								+ " has not permission");
				reqList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			
			if (!appManager
					.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				Log.i(getClass().getName(),
						"PERMISSION_ACCESS_FINE_LOCATION" + " has not permission");
				reqList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			
			if (reqList.size() > 0) {
				ActivityCompat.requestPermissions(this, reqList.toArray(new String[reqList.size()]),3);
			}
			else{
				startService(serviceIntent);
			}

		} else {
			stopService(serviceIntent);
		}

	}
	
	/**
	 * Deals tab: replaces the container content with DealsMainFragment without a back-stack entry,
	 * so it becomes the base screen that back does not remove. Overlay entries already on the
	 * stack are not popped here.
	 */
	public void showViewPagerDeal() {
		
		_currentMainMenuPos = TAB_DEALS_PAGE;

		_mainMenuFragment.selectMenu(R.id.main_menu_button_deal);

		_headerFragment.setHeaderTitle(null);
		_headerFragment.setSearchEnable(true);
		_headerFragment.setButtonsEnable(true, true);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
		_headerFragment.setSearchMode(HeaderFragment.SearchMode.DEAL);

		DealsMainFragment fragment = new DealsMainFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.content_main_fragment_container, fragment,
				DealsMainFragment.class.getName());
		transaction.commit();
	}

	/**
	 * The side menu's search mode, set by whichever tab was last shown, decides the target. DEAL
	 * opens a keyword deal list; otherwise the keyword goes to the merchant tab if it is the top
	 * back-stack fragment.
	 */
	private void handleSearch(String keyword) {

		if (_sideMenuFragment.getSearchMode() == SideMenuFragment.SearchMode.DEAL) {
			Bundle b = new Bundle();
			b.putSerializable("intentDealListMode",
					DealsFragment.Mode.KEYWORD);
			b.putString("intentDealKeyword", keyword);

		    showDeals(b); 
		} else {
			Log.d(DEBUG_TAG, "Search Merchant: " + keyword);
			Fragment topMostFragment = getTopMostFragmet();
			if (topMostFragment instanceof MerchantTabFragment) {
				MerchantTabFragment tabFragment = (MerchantTabFragment) topMostFragment;
				tabFragment.searchMerchant(keyword);
				_headerFragment.setLocationButtonSelected(false);
			}
		}
	}
	
	/**
	 * Pops every back-stack entry, then replaces the container with a DealsFragment built from the
	 * given mode arguments. Category and keyword searches come through here too.
	 */
	public void showDeals(Bundle bundle) {

		removeOverlayFragments(true);

		_mainMenuFragment.selectMenu(R.id.main_menu_button_news);

		_sideMenuFragment.setSearchMode(SideMenuFragment.SearchMode.DEAL);

		_headerFragment.setHeaderTitle(null);
		_headerFragment.setSearchEnable(true);
		_headerFragment.setButtonsEnable(true, true);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME); // Default show menu icon.
		_headerFragment.setSearchMode(HeaderFragment.SearchMode.DEAL);

		DealsFragment fragment = new DealsFragment();
		fragment.setArguments(bundle);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.content_main_fragment_container, fragment,
				DealsFragment.class.getName());
		transaction.commit();
	}

	private void showNearbyDeals() {
		// Does nothing when nearby deals is already on top. Otherwise it pops all entries above
		// the first and adds the nearby list as a new back-stack entry, so back returns to the
		// screen below.
		if (!(getTopMostFragmet() instanceof DealsNearByFragment)) {
			removeOverlayFragments(false);
			_mainMenuFragment.selectMenu(R.id.main_menu_button_deal);

			DealsNearByFragment dealsFragment = new DealsNearByFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(R.id.content_main_fragment_container,
					dealsFragment, DealsNearByFragment.class.getName());
			fragmentTransaction.addToBackStack(DealsNearByFragment.class
					.getName());
			fragmentTransaction.commit();
		}
	}

	/**
	 * Opens the selected deal over the whole content layout as a back-stack entry. The header is
	 * set to a back icon with search off; updateHeader later applies its fallback for this
	 * fragment type.
	 */
	private void showDealDescription() {
		_headerFragment.setHeaderTitle(null);
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setSearchEnable(false);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

		DealDescriptionFragment dealFragment = new DealDescriptionFragment();
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(R.id.content_main_layout, dealFragment,
				DealDescriptionFragment.class.getName());
		fragmentTransaction.addToBackStack(DealDescriptionFragment.class
				.getName());
		fragmentTransaction.commit();
	}

	/**
	 * Used when the launch deal is not cached. The fragment gets only the id, under
	 * INTENT_DEAL_ID, and the header is left to updateHeader.
	 */
	private void showDealDescription(int dealId) {
		Bundle args = new Bundle();
		args.putInt(INTENT_DEAL_ID, dealId);
		DealDescriptionFragment dealFragment = new DealDescriptionFragment();
		dealFragment.setArguments(args);
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(R.id.content_main_layout, dealFragment,
				DealDescriptionFragment.class.getName());
		fragmentTransaction.addToBackStack(DealDescriptionFragment.class
				.getName());
		fragmentTransaction.commit();
	}

	/**
	 * -1 means no id was supplied, and nothing opens.
	 */
	private void showDealFromLaunch(int dealId) {
		Log.d(DEBUG_TAG, "showDealFromLaunch: " + dealId);
		if (dealId != INVALID_DEAL_ID) {
			DealDetail dealDetail = AppManager.getInstance(this)
					.getDealDetailById(dealId);
			if (dealDetail != null) {
				AppManager.getInstance(this).setSelectedDeal(dealDetail);
				showDealDescription();
			} else {
				showDealDescription(dealId);
			}
		}
	}

	/**
	 * Option picker over the deal. Its confirmation returns through onSelectiveConfirm.
	 */
	private void showDealSelective() {
		DealSelectiveFragment dealFragment = new DealSelectiveFragment();
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(R.id.content_main_layout, dealFragment,
				DealSelectiveFragment.class.getName());
		fragmentTransaction.addToBackStack(DealSelectiveFragment.class
				.getName());
		fragmentTransaction.commit();
	}

	/**
	 * The option list must be an ArrayList at runtime, since it is cast to one for the parcelable
	 * extra. The payment result comes back to onActivityResult under ActivityCode.PAYMENT.
	 */
	private void showDealPayment(List<DealSelective> selectedOptionList,
			DealExchangeAddress selectedAddress, int quantity) {
		_blackOverlayView.setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putParcelableArrayListExtra(
				"intentSelectedOptions",
				(ArrayList) selectedOptionList);
		intent.putExtra("intentSelectedAddress",
				selectedAddress);
		intent.putExtra("intentSelectedQty", quantity);
		startActivityForResult(intent, ActivityCode.PAYMENT);
	}

	/**
	 * News list overlay; a feed picked there returns through onFacebookFeedSelect into
	 * showNewsDetail.
	 */
	private void showNews() {
		NewsFragment fragment = new NewsFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_layout, fragment,
				NewsFragment.class.getName());
		transaction.addToBackStack(NewsFragment.class.getName());
		transaction.commit();
	}

	/**
	 * The detail goes into the main fragment container, not the whole content layout, with the
	 * feed as its intentNews argument.
	 */
	private void showNewsDetail(FacebookFeed feed) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("intentNews", feed);
		NewsDetailFragment fragment = new NewsDetailFragment();
		fragment.setArguments(bundle);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_fragment_container, fragment,
				NewsDetailFragment.class.getName());
		transaction.addToBackStack(NewsDetailFragment.class.getName());
		transaction.commit();
	}

	/**
	 * Dims the screen and opens login for a result. The outcome returns as ActivityCode.LOGIN, and
	 * the overlay is hidden there.
	 */
	private void showLogin() {
		_blackOverlayView.setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, ActivityCode.LOGIN);
	}

	/**
	 * The progress dialog stays up until the ACTION_MEMBER_LOG_OUT broadcast reaches
	 * onMemberLogout, which hides it on success or failure.
	 */
	private void showLogout() {
		DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING,
				R.string.COMMON_PROCESSING, null);
		AppManager.getInstance(this).memberLogout();
	}

	/**
	 * Needs a non-null result intent, since email and msg are read from it.
	 */
	private void showRegister(Intent in) {
		_blackOverlayView.setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, RegisterActivity.class);
		// Email and msg come from the login result. Its result returns to onActivityResult as 1003.
		intent.putExtra("email", in.getStringExtra("email"));
		intent.putExtra("msg", in.getStringExtra("msg"));
		startActivityForResult(intent, ActivityCode.REGISTER);
	}

	private void showForgetPassword() {
		_blackOverlayView.setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, ForgetPasswordActivity.class);
		startActivityForResult(intent, ActivityCode.FORGET_PASSWORD);
	}

	private void showChangePassword() {
		_blackOverlayView.setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivityForResult(intent, ActivityCode.CHANGE_PASSWORD);
	}

	/**
	 * Settings, company info, wallet and coupons open in FragmentContainerActivity, whose from
	 * extra names the screen to show.
	 */
	private void showSettings() {
		Intent in = new Intent(this, FragmentContainerActivity.class);
		in.putExtra("from", "setting");
		startActivity(in);
	}

	private void showCompanyInfo(CompanyInfoFragment.Type type) {

		Intent in = new Intent(this, FragmentContainerActivity.class);
		// A type other than the three listed starts the container with no from extra.
		if (type == CompanyInfoFragment.Type.PAYMENT_TUTORIAL) {
			in.putExtra("from", "payment_tutorial");
		} else if (type == CompanyInfoFragment.Type.ABOUT_US) {
			in.putExtra("from", "about");
		} else if (type == CompanyInfoFragment.Type.POLICY) {
			in.putExtra("from", "policy");
		}
		startActivity(in);
	}

	/**
	 * The friends tab needs a logged-in member. Without one, the header is still set for friends,
	 * but login opens instead of the friend menu.
	 */
	public void showFriend() {
		
		removeOverlayFragments(true);
        _currentMainMenuPos = TAB_FRIEND_PAGE;
        _headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_MY_FRIEND));
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
        if (appManager.checkMemberLogin()) {
            _mainMenuFragment.selectMenu(R.id.main_menu_button_friend);
            FriendMenuFragment fragment = new FriendMenuFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main_fragment_container,
                    fragment, FriendMenuFragment.class.getName());
            transaction.commit();
        } else {
            _mainMenuFragment.selectMenu(R.id.main_menu_button_notification);
            showLogin();
        }
	}

	private void showTransactionHistory() {
		Intent intent = new Intent(this, TransactionHistoryActivity.class);
		startActivity(intent);
	}

	private void showMyWallet() {
		Intent in = new Intent(this, FragmentContainerActivity.class);
		in.putExtra("from", "payment_method");
		in.putExtra("key_data", "from_payment_method");

		startActivity(in);
	}

	/**
	 * Overlays like this one are added over the content layout under their class name, used both
	 * as tag and as back-stack name. getTopMostFragmet and updateHeader depend on that pattern.
	 */
	private void showRebateHistory() {
		RebateTransactionListFragment fragment = new RebateTransactionListFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_layout, fragment,
				RebateTransactionListFragment.class.getName());
		transaction.addToBackStack(RebateTransactionListFragment.class
				.getName());
		transaction.commit();
	}

	/**
	 * Adds the profile fragment on top of the container's current content without a back-stack
	 * entry. Back does not remove it, and a later replace on the container does.
	 */
	private void showProfile() {

        _currentMainMenuPos = TAB_PROFILE_PAGE;

        _mainMenuFragment.selectMenu(R.id.main_menu_button_profile);
		_headerFragment.setHeaderTitle(getResources().getString(
				R.string.HEADER_TITLE_PROFILE));
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setSearchEnable(false);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);

		MemberProfileFragment fragment = new MemberProfileFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_fragment_container, fragment,
				MemberProfileFragment.class.getName());
		transaction.commit();
	}

	/**
	 * Opens the coupon list in FragmentContainerActivity without waiting for a result.
	 */
	private void showCoupon(CouponsFragment.DisplayType type) {
		Intent in = new Intent(this, FragmentContainerActivity.class);
		in.putExtra("from", "coupon");
		startActivity(in);
	}

	private void showCouponDetail() {
		CouponDetailFragment fragment = new CouponDetailFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_layout, fragment,
				CouponDetailFragment.class.getName());
		transaction.addToBackStack(CouponDetailFragment.class.getName());
		transaction.commit();
	}

	private void showGroupDollarTransactionRecord() {
		GroupDollarTransactionFragment fragment = new GroupDollarTransactionFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_layout, fragment,
				GroupDollarTransactionFragment.class.getName());
		transaction.addToBackStack(GroupDollarTransactionFragment.class
				.getName());
		transaction.commit();
	}

	private void showGroupDollarRecharge() {
		GroupDollarRechargeFragment fragment = new GroupDollarRechargeFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_layout, fragment,
				GroupDollarRechargeFragment.class.getName());
		transaction.addToBackStack(GroupDollarRechargeFragment.class.getName());
		transaction.commit();
	}

	/** Opens a page over the content, named by its class so that updateHeader gives it its header. */
	private void showPage(Fragment fragment) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_layout, fragment,
				fragment.getClass().getName());
		transaction.addToBackStack(fragment.getClass().getName());
		transaction.commit();
	}

	private void showGifts() {
		GiftsFragment fragment = new GiftsFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_layout, fragment,
				GiftsFragment.class.getName());
		transaction.addToBackStack(GiftsFragment.class.getName());
		transaction.commit();
	}

	private void showGiftDetail() {
		GiftDetailFragment fragment = new GiftDetailFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_layout, fragment,
				GiftDetailFragment.class.getName());
		transaction.addToBackStack(GiftDetailFragment.class.getName());
		transaction.commit();
	}

	/**
	 * Merchant tab: pops every back-stack entry, switches side-menu search to merchants and adds a
	 * MerchantTabFragment opened on the given tab. It is added without a back-stack entry, so the
	 * stack ends up empty and updateHeader uses TAB_MERCHANT_PAGE.
	 */
	public void showMerchant(MerchantTabFragment.TabType tabType) {

		_currentMainMenuPos = TAB_MERCHANT_PAGE;

		removeOverlayFragments(true);

		_mainMenuFragment.selectMenu(R.id.main_menu_button_gift);

		_sideMenuFragment.setSearchMode(SideMenuFragment.SearchMode.MERCHANT);

		_headerFragment.setHeaderTitle(null);
		_headerFragment.setSearchEnable(true);
		_headerFragment.setButtonsEnable(true, true);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME); // Default show menu icon.
		_headerFragment.setSearchMode(HeaderFragment.SearchMode.MERCHANT);

		Bundle args = new Bundle();
		args.putSerializable("intentTabType", tabType);

		MerchantTabFragment fragment = new MerchantTabFragment();
		fragment.setArguments(args);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content_main_fragment_container, fragment,
				MerchantTabFragment.class.getName());
		transaction.commit();
	}

	/**
	 * Opens only for a real id whose merchant is stored locally; otherwise nothing happens.
	 * Returning from the screen skips the next onStart refresh.
	 */
	private void showMerchantDetails(int merchantId, MerchantDetailsActivity.TabType tabType) {
		if (INVALID_MERHCNAT_ID != merchantId) {
			MerchantDetails merchant = AppManager.getInstance(this)
					.loadMerchantById(merchantId);

			if (merchant != null) {

				Intent intent = new Intent(this, MerchantDetailsActivity.class);
				intent.putExtra("intentMerchant",
						merchant);
				intent.putExtra("intentTabType", tabType);
				startActivityForResult(intent, ActivityCode.MERCHANT_DETAILS);
			}
		}
	}
	
	/**
	 * Same rule as merchants: a real id whose mission loads locally, or nothing happens.
	 */
	private void showMissionDetails(int missionId) {
		if (INVALID_MISSION_ID != missionId) {
			Mission mission = AppManager.getInstance(this).loadMissionById(missionId);

			if (mission != null) {
				
				Intent intent = new Intent(this, MissionDetailsActivity.class);
				intent.putExtra("intentMission",
						mission);
				startActivityForResult(intent, ActivityCode.MISSION_DETAILS);
			}
		}
	}

/**
 * Payment tab: pops the back stack, records TAB_PAYMENT_PAGE, switches searches to shops and
 * replaces the container with PaymentMainFragment, passing showScan as its payment_show_scan
 * argument.
 */
private void showPaymentTab(boolean showScan) {

    removeOverlayFragments(true);

    _currentMainMenuPos = TAB_PAYMENT_PAGE;

    _mainMenuFragment.selectMenu(R.id.main_menu_button_payment);

    _sideMenuFragment.setSearchMode(SideMenuFragment.SearchMode.SHOP);

    _headerFragment.setHeaderTitle(null);
    _headerFragment.setSearchEnable(true);
    _headerFragment.setButtonsEnable(true, true);
    _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME); // Default show menu icon.
    _headerFragment.setSearchMode(HeaderFragment.SearchMode.SHOP);


    Bundle bundle = new Bundle();
    bundle.putSerializable("payment_show_scan", showScan);

    PaymentMainFragment fragment = new PaymentMainFragment();
    fragment.setArguments(bundle);
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.content_main_fragment_container,
            fragment, PaymentMainFragment.class.getName());
    transaction.commit();
}

	/**
	 * Builds the same screen as showPaymentTab(false), except _currentMainMenuPos keeps its
	 * earlier value, so a later empty-stack header follows that earlier tab.
	 */
	public void searchPaymentShop(String keyword) {
		removeOverlayFragments(true);
		_mainMenuFragment.selectMenu(R.id.main_menu_button_payment);

		_sideMenuFragment.setSearchMode(SideMenuFragment.SearchMode.SHOP);

		_headerFragment.setHeaderTitle(null);
		_headerFragment.setSearchEnable(true);
		_headerFragment.setButtonsEnable(true, true);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME); // Default show menu icon.
		_headerFragment.setSearchMode(HeaderFragment.SearchMode.SHOP);


		Bundle bundle = new Bundle();
		bundle.putSerializable("payment_show_scan", false);

		PaymentMainFragment fragment = new PaymentMainFragment();
		fragment.setArguments(bundle);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.content_main_fragment_container, fragment,
				PaymentMainFragment.class.getName());
		transaction.commit();
	}

	/**
	 * Finds the top entry's fragment by using the entry's name as a fragment tag, which works
	 * because every addToBackStack here uses the same class name as the tag. Returns null with an
	 * empty stack.
	 */
	private Fragment getTopMostFragmet() {

		Fragment topFragment = null;

		int stackEntryCount = getFragmentManager().getBackStackEntryCount();

		if (stackEntryCount > 0) {
			FragmentManager.BackStackEntry topEntry = getFragmentManager().getBackStackEntryAt(
					stackEntryCount - 1);

			String tag = topEntry.getName();
			topFragment = (Fragment) getFragmentManager().findFragmentByTag(
					tag);
		}

		return topFragment;
	}

	/* Return true if the back action was handled by an overlay fragment. */
	private boolean removeOverlayFragment() {
		boolean rtn = false;

		// Example: with two entries, a non-backable NewsDetailFragment on top is popped and true
		// is returned. With a single NewsFragment entry, nothing is popped, and false lets
		// onBackPressed decide about leaving. A WebViewFragment or DealDescriptionFragment is
		// popped even as the only entry.
		int stackEntryCount = getFragmentManager().getBackStackEntryCount();

		if (stackEntryCount > 0) {
			FragmentManager.BackStackEntry topEntry = getFragmentManager().getBackStackEntryAt(
					stackEntryCount - 1);
			String tag = topEntry.getName();
			Fragment topFragment = (Fragment) getFragmentManager()
					.findFragmentByTag(tag);
			Log.d(DEBUG_TAG, "removeOverlayFragment: " + tag);

			// A BackableFragment that reports it can still go back handles the press itself, and
			// the stack is left as it is.
			if (topFragment instanceof BackableFragment) {
				BackableFragment backable = (BackableFragment) topFragment;

				if (backable.canGoBack()) {
					backable.onBackPressed();
					rtn = true;
				}
			}

			if (rtn) {
				// Already handled by the fragment, do nothing
			} else if (topFragment instanceof WebViewFragment
					|| topFragment instanceof DealDescriptionFragment) {
				getFragmentManager().popBackStack();
				rtn = true;
			} else if (stackEntryCount > 1) {
				getFragmentManager().popBackStack();
				rtn = true;
			}
		}

		return rtn;
	}

	/**
	 * Pops from the top down to startIndex, so removeAll pops every entry and otherwise the first
	 * one stays. Example: three entries with removeAll false pop indexes 2 and 1, leaving one. The
	 * count is read once, and the pops are queued, so they take effect after this method returns.
	 */
	private void removeOverlayFragments(boolean removeAll) {

		int startIndex = removeAll ? 0 : 1;
		int stackEntryCount = getFragmentManager().getBackStackEntryCount();

		for (int i = stackEntryCount - 1; i >= startIndex; i--) {
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Runs on every back-stack change and on a language change. With an empty stack the header
	 * follows the current tab; otherwise it follows the type of the top entry's fragment. Unknown
	 * types get a back icon with no title and no search.
	 */
	private void updateHeader() {
		int stackEntryCount = getFragmentManager().getBackStackEntryCount();

		if (stackEntryCount == 0) {
			_headerFragment.setHeaderTitle(null);
			_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);

			switch (_currentMainMenuPos) {
			case TAB_DEALS_PAGE:
				_headerFragment.setButtonsEnable(true, true);
				_headerFragment.setSearchEnable(true);
				break;
			case TAB_MERCHANT_PAGE:
				_headerFragment.setButtonsEnable(true, true);
				_headerFragment.setSearchEnable(true);
				break;
			case TAB_PAYMENT_PAGE:
				_headerFragment.setButtonsEnable(true, true);
				_headerFragment.setSearchEnable(true);
				break;
			case TAB_FRIEND_PAGE:
				_headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_MY_FRIEND));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				break;
			case TAB_PROFILE_PAGE:
				_headerFragment.setHeaderTitle(getResources().getString(R.string.HEADER_TITLE_PROFILE));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				break;
			}
		} else {
			FragmentManager.BackStackEntry topEntry = getFragmentManager().getBackStackEntryAt(
					stackEntryCount - 1);
			String tag = topEntry.getName();
			Fragment topFragment = (Fragment) getFragmentManager()
					.findFragmentByTag(tag);

			// The header view is set visible whenever an entry is on the stack.
			_headerFragment.getView().setVisibility(View.VISIBLE);
			if (topFragment instanceof DealsFragment || topFragment instanceof DealsViewPagerFragment) {
				_headerFragment.setHeaderTitle(null);
				_headerFragment.setButtonsEnable(true, true);
				_headerFragment.setSearchEnable(true);
				_headerFragment.setLocationButtonSelected(false);
				_headerFragment.setlocationCanDeselect(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);

			} 
			else if (topFragment instanceof DealsNearByFragment) {
				_headerFragment.setHeaderTitle(null);
				_headerFragment.setButtonsEnable(true, true);
				_headerFragment.setLocationButtonSelected(true);
				_headerFragment.setlocationCanDeselect(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
			}

			else if (topFragment instanceof SettingsFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_SETTINGS));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
			} else if (topFragment instanceof NewsFragment
					|| topFragment instanceof NewsDetailFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(R.string.HEADER_TITLE_NEWS));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				// Show back button.
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
			} else if (topFragment instanceof CouponsFragment
					|| topFragment instanceof CouponDetailFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(
						R.string.SIDE_MENU_MY_COUPON));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
			} else if (topFragment instanceof ProfileFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(
						R.string.HEADER_TITLE_PROFILE));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
			} else if (topFragment instanceof GroupDollarTransactionFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(
						R.string.HEADER_TITLE_GROUPDOLLAR_TRANSACTION));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
			} else if (topFragment instanceof GroupDollarRechargeFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(
						R.string.PROFILE_GROUP_DOLLAR_RECHARGE));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
			} else if (topFragment instanceof GiftsFragment
					|| topFragment instanceof GiftDetailFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(
						R.string.HEADER_TITLE_GIFT));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
			} else if (topFragment instanceof MerchantTabFragment) {
				_headerFragment.setHeaderTitle(null);
				_headerFragment.setSearchEnable(true);
				_headerFragment.setButtonsEnable(true, true);
				 _headerFragment.setlocationCanDeselect(true);
				_headerFragment.setLocationButtonSelected(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
			} else if (topFragment instanceof FriendListFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_MY_FRIEND));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
			} 
			else if (topFragment instanceof FriendMenuFragment) {
			_headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_MY_FRIEND));
			_headerFragment.setButtonsEnable(true, false);
			_headerFragment.setSearchEnable(false);
		
			_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
			}
			else if (topFragment instanceof FriendInviteFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_MY_FRIEND));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
			} else if (topFragment instanceof TransactionListFragment
					|| topFragment instanceof TransactionDetailFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(
						R.string.transaction_history));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
			} else if (topFragment instanceof RebateTransactionListFragment
					|| topFragment instanceof RebateTransactionDetailFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(
						R.string.rebate_history));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
			} else if (topFragment instanceof MemberProfileFragment) {
				_headerFragment.setHeaderTitle(getResources().getString(
						R.string.HEADER_TITLE_PROFILE));
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
			} 
			else if (topFragment instanceof CompanyInfoFragment) {
				// The title depends on which company page is shown; a type outside the three keeps
				// the previous title.
				CompanyInfoFragment.Type type = ((CompanyInfoFragment) topFragment).getType();

				if (type.equals(CompanyInfoFragment.Type.PAYMENT_TUTORIAL)) {
					_headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_PAYMENT_TUTORIAL));
				} else if (type.equals(CompanyInfoFragment.Type.ABOUT_US)) {
					_headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_ABOUT));
				} 
				else if (type.equals(CompanyInfoFragment.Type.POLICY)) {
					_headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_POLICY));
				} 
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
			} else if (topFragment instanceof WebViewFragment) {
				_headerFragment.setHeaderTitle(null);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
			} else {
				_headerFragment.setHeaderTitle(null);
				_headerFragment.setButtonsEnable(true, false);
				_headerFragment.setSearchEnable(false);
				_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
			}
		}
	}

	/**
	 * Hides the error view and repeats the request that failed, global settings or the deal
	 * category list, then clears the record.
	 */
	private void handleNetworkError() {
		Log.d(DEBUG_TAG, "handleNetworkError: " + _networkErrorPendingAction);
		_networkErrorView.setVisibility(View.GONE);

		switch (_networkErrorPendingAction) {
		case GET_GLOBAL_SETTING:
			AppManager.getInstance(this).getGlobalSettingFromServer();
			break;
		case GET_DEAL_CATEGORY:
			AppManager.getInstance(this).getCategoryInfoFromServer();
			break;
		default:
			Log.e(DEBUG_TAG, "### Unknown network pending action: "
					+ _networkErrorPendingAction);
			break;
		}

		_networkErrorPendingAction = null;
	}

	/**
	 * Forced-update dialog built from the server's message in the app language. Both buttons
	 * finish this activity with Tag.BACK. Upgrade first opens the store listing through the market
	 * scheme and, if no app handles that, through the store's web page.
	 */
	private void requireAppUpdate(GlobalSetting globalSetting) {
		Log.d(DEBUG_TAG, "requireAppUpdate");
		String languageName = AppManager.getInstance(this).getAppLanauage()
				.getName();
		String message = globalSetting.getUpdateMsg(languageName);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.APP_NAME);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(R.string.COMMON_UPGRADE_NOW,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String appPackageName = getPackageName();
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id="
											+ appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ appPackageName)));
						}

						Intent intent = ContentActivity.this.getIntent();
						intent.putExtra("intentTag", Tag.BACK);
						ContentActivity.this.setResult(RESULT_OK, intent);
						ContentActivity.this.finish();
					}
				});
		dialogBuilder.setNegativeButton(R.string.COMMON_CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = ContentActivity.this.getIntent();
						intent.putExtra("intentTag", Tag.BACK);
						ContentActivity.this.setResult(RESULT_OK, intent);
						ContentActivity.this.finish();
					}
				});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private void onGlobalSettingsUpdated(boolean success) {
		Log.d(DEBUG_TAG, "onGlobalSettingsUpdated: " + success);
		GlobalSetting globalSetting = AppManager.getInstance(this)
				.getGlobalSetting();

		// The error view appears only when the fetch failed and no earlier settings are stored. A
		// failed fetch with stored settings goes on as if it had succeeded. Settings that demand
		// an update stop the chain at the update dialog.
		if (!success && globalSetting == null) {
			_networkErrorPendingAction = PendingAction.GET_GLOBAL_SETTING;
			_networkErrorView.setVisibility(View.VISIBLE);
		} else {
			if (globalSetting.isRequireUpdate()) {
				requireAppUpdate(globalSetting);
			} else {
				getFullUpdateFromServer();
			}
		}
	}

	/**
	 * Progress dialog shown while deal data loads; onDealDataInitialized hides it.
	 */
	private void onDealDataInitializing() {
		DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING,
				R.string.COMMON_DATA_INITIALIZING, null);
	}

	private void onDealDataInitialized(boolean success) {
		Log.d(DEBUG_TAG, "onDealDataInitialized: " + success);
		DialogUtils.hideProgressDialog();

		// A failed load offers a retry that starts again from the category list.
		if (!success) {
			_networkErrorPendingAction = PendingAction.GET_DEAL_CATEGORY;
			_networkErrorView.setVisibility(View.VISIBLE);
		}
	}

	private void onDealCategoryUpdated(boolean success) {
		Log.d(DEBUG_TAG, "onDealCategoryUpdated: " + success);
		// Deal details are fetched after categories whenever a category list is available, freshly
		// loaded or, on failure, from stored categories. Only with no categories at all does the
		// retry view appear.
		if (success) {
			// Get deal data after getting category list
			AppManager.getInstance(this).getDealDetailInfoFromServer();
		} else {
			List<DealCategory> categoryList = AppManager.getInstance(this)
					.getDealCategoryList();
			if (categoryList != null && categoryList.size() > 0) {
				// Get deal data after getting category list
				AppManager.getInstance(this).getDealDetailInfoFromServer();
			} else {
				_networkErrorPendingAction = PendingAction.GET_DEAL_CATEGORY;
				_networkErrorView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void onAlertMessageReceived(final String message,
			String confirmOption) {
		// Local broadcasts arrive on the main thread, where runOnUiThread runs the runnable at
		// once. Details opens the will-expire coupon list; Back just closes the dialog.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						ContentActivity.this);
				dialogBuilder.setTitle(R.string.APP_NAME);
				dialogBuilder.setMessage(message);
				dialogBuilder.setPositiveButton(R.string.COMMON_DETAILS,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showCoupon(CouponsFragment.DisplayType.WILL_EXPIRE);
							}
						});
				dialogBuilder.setNegativeButton(R.string.COMMON_BACK, null);

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
	}

	/**
	 * Details opens the merchant tab on its MY_STAMP page.
	 */
	private void onStampMessageReceived(final String message,
			String confirmOption) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						ContentActivity.this);
				dialogBuilder.setTitle(R.string.APP_NAME);
				dialogBuilder.setMessage(message);
				dialogBuilder.setPositiveButton(R.string.COMMON_DETAILS,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showMerchant(MerchantTabFragment.TabType.MY_STAMP);
							}
						});
				dialogBuilder.setNegativeButton(R.string.COMMON_BACK, null);

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
	}

	/**
	 * The merchant id is captured when the broadcast arrives; -1 or an unknown merchant makes
	 * Details do nothing.
	 */
	private void onECouponMessageReceived(final String message,
			String confirmOption, final int merchantId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						ContentActivity.this);
				dialogBuilder.setTitle(R.string.APP_NAME);
				dialogBuilder.setMessage(message);
				dialogBuilder.setPositiveButton(R.string.COMMON_DETAILS,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showMerchantDetails(merchantId,
										MerchantDetailsActivity.TabType.ECOUPON);
							}
						});
				dialogBuilder.setNegativeButton(R.string.COMMON_BACK, null);

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
	}

	/**
	 * A successful login starts ContentActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes any
	 * activities above it in the task.
	 */
	private void onMemberLogin(boolean success) {
		if (success) {
			Intent intent = new Intent(this, ContentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * On success, AppManager's logout runs, overlays above the base entry are popped, a toast
	 * confirms it and ContentActivity is brought forward with CLEAR_TOP. Failure only shows a
	 * toast.
	 */
	private void onMemberLogout(boolean success) {
		DialogUtils.hideProgressDialog();

		if (success) {
			appManager.logout();
			removeOverlayFragments(false);
			DialogUtils.showToastMessage(this, R.string.LOGOUT_SUCCEEDED,
					Toast.LENGTH_SHORT, Gravity.CENTER);

			Intent intent = new Intent(this, ContentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			DialogUtils.showToastMessage(this, R.string.LOGOUT_FAILED,
					Toast.LENGTH_SHORT, Gravity.CENTER);
		}
	}

	/**
	 * Only grantResults[0] decides each case, so for a coarse-plus-fine request the first
	 * permission's answer counts. Example: coarse denied and fine granted is handled as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {


		Log.i("ContentActivity", "ContentActivity - onRequestPermissionsResult");

		// Case 3 ends without a return, so a result for code 3 also runs code 4. Every path
		// through 3 or 4 ends by saving APP_SETTING_GET_SHOP_LOCATION and calling showPaymentTab.
		switch (requestCode) {

		case 1: // nearby deals
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i(getClass().getName(), "OnRequestPermissionsResultCallBack "
						+ "granted");

				// A grant turns location notification on, opens nearby deals and passes true to
				// toggleLocationService. A denial turns the setting off and deselects the header's
				// location button.
				appManager.setCheckingPermissionStatus(false);
				appManager
						.savePreferenceForKey(
								"APP_SETTING_LOCATION_NOTIFICATION",
								true);

				showNearbyDeals();
				toggleLocationService(true);

			} else {
				Log.i(getClass().getName(), "OnRequestPermissionsResultCallBack "
						+ "fail");
				appManager.setCheckingPermissionStatus(false);
				_headerFragment.setLocationButtonSelected(false);
				appManager
						.savePreferenceForKey(
								"APP_SETTING_LOCATION_NOTIFICATION",
								false);
			}
			return;

		// Denying phone-state access closes the activity; granting runs the data refresh that
		// onStart held back.
		case 2: // start-up phone state
		
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				appManager.setCheckingPermissionStatus(false);
				getBzDataUpdate();

			} else {
				appManager.setCheckingPermissionStatus(false);
				finish();
			}
			return;
			
		case 3: // location service

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                appManager.setCheckingPermissionStatus(false);
                // The toggle is read before the setting is saved as true, so toggleLocationService
                // gets the value stored before this answer.
                boolean toggle = AppManager
                        .getInstance(ContentActivity.this)
                        .getBooleanPreferenceForKey(
                                "APP_SETTING_LOCATION_NOTIFICATION",
                                false);
                appManager.savePreferenceForKey(
                        "APP_SETTING_LOCATION_NOTIFICATION", true);
                toggleLocationService(toggle);

            } else {
                appManager.setCheckingPermissionStatus(false);
                appManager
                        .savePreferenceForKey(
                                "APP_SETTING_LOCATION_NOTIFICATION",
                                false);

                // On denial, a settings screen on top has its location toggle unchecked so it
                // matches the saved false.
                Fragment mViewPagerFragment = getTopMostFragmet();

                if (mViewPagerFragment instanceof SettingsFragment) {
                    ToggleButton _locationToggle = (ToggleButton) mViewPagerFragment.getView().findViewById(R.id.settings_toggle_location_notification);
                    _locationToggle.setChecked(false);
                }
            }
            // falls through

		case 4: // payment shop location
			Log.i("ContentActivity", "case 4");
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				appManager.savePreferenceForKey(
						"APP_SETTING_GET_SHOP_LOCATION",
						true);
			} else {
				appManager.savePreferenceForKey(
						"APP_SETTING_GET_SHOP_LOCATION",
						false);

			}
			// show Payment Tab
			showPaymentTab(_showScan);
			return;

		default:
			return;
		}
	}

	@Override
	public void onServerResponse(byte[] responseData) {
		// Decodes the response with the platform default charset and only logs it.
		String jsonData = new String(responseData);
		Log.d(DEBUG_TAG, jsonData);
	}

	@Override
	public void onServerError() {

	}

	/**
	 * Handles the local broadcasts listed in the onCreate filter, matching action names ignoring
	 * case. A missing intentSuccess extra counts as failure.
	 */
	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action
					.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_GLOBAL_SETTING_UPDATED")) {
				boolean success = intent.getBooleanExtra("intentSuccess",
						false);
				onGlobalSettingsUpdated(success);
			} else if (action
					.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZING")) {
				onDealDataInitializing();
			} else if (action
					.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZED")) {
				boolean success = intent.getBooleanExtra("intentSuccess",
						false);
				onDealDataInitialized(success);
			} else if (action
					.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_CATEGORY_UPDATED")) {
				boolean success = intent.getBooleanExtra("intentSuccess",
						false);
				onDealCategoryUpdated(success);
			} else if (action
					.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_SHOW_ALERT_MESSAGE")) {
				String alertMessage = intent
						.getStringExtra(INTENT_ALERT_MESSAGE);
				String alertConfirm = intent
						.getStringExtra(INTENT_ALERT_CONFIRM);
				onAlertMessageReceived(alertMessage, alertConfirm);
			} else if (action
					.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_SHOW_STAMP_MESSAGE")) {
				String alertMessage = intent
						.getStringExtra(INTENT_ALERT_MESSAGE);
				String alertConfirm = intent
						.getStringExtra(INTENT_ALERT_CONFIRM);
				onStampMessageReceived(alertMessage, alertConfirm);
			} else if (action
					.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_SHOW_ECOUPON_MESSAGE")) {
				String alertMessage = intent
						.getStringExtra(INTENT_ALERT_MESSAGE);
				String alertConfirm = intent
						.getStringExtra(INTENT_ALERT_CONFIRM);
				// Defaults to -1 when the broadcast carries no merchant id, which
				// showMerchantDetails then ignores.
				int merchantId = intent.getIntExtra(
						ContentActivity.INTENT_MERCHANT_ID,
						ContentActivity.INVALID_MERHCNAT_ID);
				onECouponMessageReceived(alertMessage, alertConfirm, merchantId);
			} else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN")) {
				boolean success = intent.getBooleanExtra(
						"intentSuccess", false);
				onMemberLogin(success);
			} else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT")) {
				boolean success = intent.getBooleanExtra(
						"intentSuccess", false);
				onMemberLogout(success);
			} else if (action
					.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED")) {
				// A language change only refreshes the header here, re-reading its strings.
				updateHeader();
			}
		}
	}
}
