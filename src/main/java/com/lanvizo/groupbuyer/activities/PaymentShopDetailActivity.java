/*
 * Shows one payment shop's details: a header with cover image, thumbnail and name, plus a tab bar
 * with a single "about" tab that hosts the profile fragment. getPaymentShopDetail registers the
 * activity as the AppManager listener and requests the shop by id and language. onServerResponse
 * fills the header views on the UI thread and stores the profile JSON, then signals it with a
 * local broadcast that a receiver can answer through getPaymentShopProfile. Server or parse
 * failures end in an alert dialog, and back navigation depends on whether the screen was opened
 * after a payment.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.adapter.ViewPagerAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentShopDetailActivity extends Activity implements
		HeaderFragment.OnButtonClickListener, OnServerResponseListener {

	private static final String DEBUG_TAG = "PayShopDetailActivity";
	/**
	 * Extra keys read in onCreate; language and the after-payment flag are read only when the shop
	 * id extra is present, otherwise all three stay at their defaults.
	 */
	public static final String INTENT_SHOP_ID = "intentShopId";
	public static final String INTENT_SHOP_LANG = "intentShopLang";
	public static final String INTENT_AFTER_PAYMENT = "intentAfterPayment";
	public static final String KEY_SHOP_PROFILE = "paymentShopProfile";

	private UserConfig userConfig;
	private AppManager appManager;

	private String _shopId;
	private String _shopLang;
	/**
	 * Raw profile JSON text from the last successful shopDetail response; null until one arrives.
	 */
	private String _paymentShopProfile;

	private HeaderFragment _headerFragment;
	private ProgressDialog _progressDialog;
	private TabLayout _tabLayout;
	private CustomViewPager _viewPager;
	private ViewPagerAdapter _viewPagerAdapter;
	private List<String> _tabTitleList;
	private ImageView _coverImageView;
	private ImageView _thumbnailImageView;
	private TextView _nameTextView;
	private ImageLoader imgLoader;
	private ImageButton _mobilePayButton;
	/**
	 * Set from INTENT_AFTER_PAYMENT; when true, back returns to ContentActivity instead of the
	 * previous screen.
	 */
	private boolean _afterPayment;

    /**
     * Created on the first selection of tab 0 and reused afterwards, so later selections put the
     * same instance back.
     */
    private PaymentShopProfileFragment _paymentShopProfileFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(DEBUG_TAG, "onCreate");
		appManager = AppManager.getInstance(this);
		userConfig = UserConfig.getInstance(this);
		// requestWindowFeature must run before setContentView; the platform rejects it once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_payment_shop_detail);
		_headerFragment = (HeaderFragment) getFragmentManager()
				.findFragmentById(R.id.content_fragment_header);
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setSearchEnable(false);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

		_tabLayout = (TabLayout) findViewById(R.id.tabs);
		_tabLayout.setTabTextColors(getResources().getColor(R.color.crBlack), getResources().getColor(R.color.crBlack));
		_tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		_tabLayout.setTabMode(TabLayout.MODE_FIXED);
		_tabLayout.setSelectedTabIndicatorColor(getResources().getColor(
				R.color.crOrangePlus));
		// Selecting a tab swaps the fragment container; setupTabIcons adds tab 0 as selected,
		// which fires this listener and loads the profile fragment.
		_tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				setFragment(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// Only one title is added, so the bar always holds a single tab at position 0.
		_tabTitleList = new ArrayList<String>();
		_tabTitleList.add(getResources().getString(
				R.string.MERCHANT_DETAILS_ABOUT));
		_coverImageView = (ImageView) findViewById(R.id.shop_details_image_cover);
		_thumbnailImageView = (ImageView) findViewById(R.id.shop_details_image_thumbnail);
		_nameTextView = (TextView) findViewById(R.id.shop_details_text_name);

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(INTENT_SHOP_ID)) {
				_shopId = (String) intent.getSerializableExtra(INTENT_SHOP_ID);
				_shopLang = (String) intent
						.getSerializableExtra(INTENT_SHOP_LANG);
				_afterPayment = intent.getBooleanExtra(
						INTENT_AFTER_PAYMENT, false);
			}
		}

		imgLoader = AppManager.getInstance(this).getImageLoader();

		_mobilePayButton = (ImageButton) findViewById(R.id.mobilepaybutton);
		_mobilePayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PaymentShopDetailActivity.this,
						ContentActivity.class);
				// Asks ContentActivity for page 2 with the scan view shown; CLEAR_TOP removes
				// activities above an existing ContentActivity, including this one.
				intent.putExtra("key_page", 2);
				intent.putExtra("payment_show_scan", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart, so returning to the activity removes and re-adds the tabs,
		// reselects tab 0 and replaces the fragment again.
		setupTabIcons();
	}

	/**
	 * Maps a tab position to its fragment; any position other than 0 leaves the container
	 * unchanged.
	 */
	public void setFragment(int pos) {
		switch (pos) {
		case 0:
			if (_paymentShopProfileFragment == null) {
				_paymentShopProfileFragment = new PaymentShopProfileFragment();
			}
			replaceFragment(_paymentShopProfileFragment);
			break;
		}
	}

	/**
	 * Replaces the container's current fragment, tagged with its class name; the transaction is
	 * not added to the back stack, so back does not undo it.
	 */
	public void replaceFragment(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, fragment, fragment
				.getClass().getName());
		fragmentTransaction.commit();
	}

	private void setupTabIcons() {
		_tabLayout.removeAllTabs();

		// Example: with one title the loop runs once at i = 0, adds that tab as selected and so
		// triggers setFragment(0).
		for (int i = 0; i < _tabTitleList.size(); i++) {
			if (i == 0) {
				_tabLayout.addTab(
						_tabLayout.newTab().setText(_tabTitleList.get(i)),
						true);
			} else {
				_tabLayout.addTab(_tabLayout.newTab().setText(
						_tabTitleList.get(i)));
			}
		}
	}

	/**
	 * Opens a progress dialog that the shopDetail and error branches of the response callbacks
	 * dismiss; the reply arrives in onServerResponse or onServerError.
	 */
	public void getPaymentShopDetail() {
		_progressDialog = ProgressDialog.show(this, "",
				getString(R.string.loading_data_from_server), true);
		appManager.setOnServerResponseListener(this);
		appManager.getPaymentShopDetail(_shopId, _shopLang);
	}

	/**
	 * Expects JSON with shop_information_name, shop_profile_cover and shop_profile_pic; a missing
	 * key throws before anything is posted, so the views stay unchanged and the error is only
	 * logged.
	 */
	public void setupShopDetailHeader(String header_json) {
		try {
			JSONObject header = new JSONObject(header_json);
			final String shop_information_name = header
					.getString("shop_information_name");
			final String shop_profile_cover = header
					.getString("shop_profile_cover");
			final String shop_profile_pic = header
					.getString("shop_profile_pic");
			// Posted to the UI thread because callers may run on a network callback thread; the
			// same name fills both the header title and the name label.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_headerFragment.setHeaderTitle(shop_information_name);
					imgLoader.displayImage(shop_profile_cover, _coverImageView);
					imgLoader.displayImage(shop_profile_pic,
							_thumbnailImageView);
					_nameTextView.setText(shop_information_name);
				}
			});
		} catch (JSONException e) {
			Log.i(DEBUG_TAG, "ERROR - setup shop detail header", e);
		}
	}

	public String getPaymentShopProfile() {
		return this._paymentShopProfile;
	}

	public void setPaymentShopProfile(String paymentShopProfile) {
		this._paymentShopProfile = paymentShopProfile;
	}

	/**
	 * The profile is stored before the broadcast is sent, so a receiver that reads
	 * getPaymentShopProfile on update_payment_shop_profile_fragment sees the new text.
	 */
	public void setUpShopProfile(String profile_json) {
		setPaymentShopProfile(profile_json);
		_paymentShopProfile = profile_json;
		Intent intent = new Intent();
		intent.setAction("update_payment_shop_profile_fragment");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onServerResponse(byte[] responseData) {
		Log.i(DEBUG_TAG, "onServerResponse");
		// Decodes the bytes with the platform default charset.
		String jsonData = new String(responseData);
		Log.d(DEBUG_TAG, jsonData);
		try {
			JSONObject obj = new JSONObject(jsonData);
			// Envelope: from names the request and status is the string "1" on success; responses
			// whose from is not shopDetail are ignored.
			final String from = obj.getString("from");
			final String status = obj.getString("status");
			if (from.equalsIgnoreCase("shopDetail")) {
				if (status.equals("1")) {
					// data is itself JSON text whose header and profile members are passed on as
					// strings.
					String data = obj.getString("data");
					JSONObject data_obj = new JSONObject(data);
					setupShopDetailHeader(data_obj.getString("header"));
					setUpShopProfile(data_obj.getString("profile"));

					_progressDialog.dismiss();
				} else {
					// On failure, error is JSON with code and msg, shown in an alert titled
					// "Error: " plus the code.
					String error = obj.getString("error");
					JSONObject trans_obj = new JSONObject(error);
					final String code = trans_obj.getString("code");
					final String msg = trans_obj.getString("msg");

					Log.i(DEBUG_TAG, "code: " + code);
					Log.i(DEBUG_TAG, "msg: " + msg);
					_progressDialog.dismiss();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									PaymentShopDetailActivity.this);
							alert.setTitle("Error: " + code);
							alert.setMessage(msg);
							alert.setPositiveButton(R.string.COMMON_CONTINUE,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							alert.show();
						}
					});
				}
			}
		} catch (JSONException e) {
			// A body that is not the expected JSON is reported with the same generic network alert
			// as a transport failure.
			_progressDialog.dismiss();

			Log.i(DEBUG_TAG, "onServerError");
			_progressDialog.dismiss();
			final String title = getResources().getString(
					R.string.COMMON_NETWORK_ERROR_TITLE);
			final String message = getResources().getString(
					R.string.COMMON_NETWORK_ERROR);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							PaymentShopDetailActivity.this);
					alert.setTitle(title);
					alert.setMessage(message);
					alert.setPositiveButton(R.string.COMMON_CONTINUE,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alert.show();
				}
			});
		}
	}

	@Override
	public void onServerError() {
		Log.i(DEBUG_TAG, "onServerError");
		// Transport failure: dismisses the loading dialog and shows the generic network error
		// alert.
		_progressDialog.dismiss();
		final String title = getResources().getString(
				R.string.COMMON_NETWORK_ERROR_TITLE);
		final String message = getResources().getString(
				R.string.COMMON_NETWORK_ERROR);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						PaymentShopDetailActivity.this);
				alert.setTitle(title);
				alert.setMessage(message);
				alert.setPositiveButton(R.string.COMMON_CONTINUE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alert.show();
			}
		});
	}

	// --------- HEADER FRAGMENT LISTENER --------
	@Override
	public void onHeaderButtonClick(int id) {
		switch (id) {
		// The header's more button acts as back here, matching the BACK icon set on the left
		// button in onCreate.
		case R.id.header_button_more:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = activityManager
				.getRunningTasks(5);
		// After a payment, back opens ContentActivity with CLEAR_TOP and finishes this activity;
		// otherwise it uses the default back behaviour.
		if (_afterPayment) {
			Intent intent = new Intent(this, ContentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
