/*
 * Lets a user apply for a mission's award: the screen shows the mission passed in the intent,
 * collects a name, phone and address, and submits them through AppManager.applyMissionAward. The
 * outcome comes back as a local broadcast, which MessageReceiver unpacks and passes to
 * onApplyMissionAwardCompleted. That method hides the progress dialog and shows a success or error
 * dialog. Success sets a redeemed flag and disables the send button, and going back returns that
 * flag to the caller with RESULT_OK. The receiver and analytics sessions are active only between
 * onStart and onStop.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beyondz.android.library.BZUtils;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanvizo.groupbuyer.activities.database.Mission;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.network.ApiError;
import com.lanvizo.groupbuyer.activities.network.MissionApplicationResult;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

public class MissionApplicationActivity extends Activity implements HeaderFragment.OnButtonClickListener, View.OnClickListener {

	private static final String DEBUG_TAG = "MissionApplicationActivity";

	/**
	 * Key for the Parcelable Mission; setMissionInfo dereferences it immediately, so callers must
	 * supply it.
	 */
	public static final String INTENT_MISSION = "intentMission";
	/**
	 * Result extra telling the caller whether an award application succeeded on this screen.
	 */
	public static final String INTENT_REDEEMED = "intentRedeemed";

	// Broadcast message
	private MessageReceiver _messageReceiver;
	private IntentFilter _messageFilter;

	// Headers
	private HeaderFragment _headerFragment;

	// UI controls
	private ImageView _giftImageView;
	private TextView _titleTextView;
	private TextView _descTextView;
	private TextView _daysLeftTextView;
	private EditText _nameEditText;
	private EditText _phoneEditText;
	private EditText _addressEditText;
	private Button _sendButton;

	// Mission
	private Mission _mission;

	// Redeemed flag
    private boolean _redeemed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");

		// UI setting
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title window feature is requested before setContentView, as Android requires for
		// window features.
		setContentView(R.layout.activity_mission_application);

		// Retrieve passing parameters
		Intent intent = getIntent();
		_mission = (Mission) intent.getParcelableExtra(INTENT_MISSION);

		// Setup header
		FragmentManager fragmentManager = getFragmentManager();
		_headerFragment = (HeaderFragment) fragmentManager.findFragmentById(R.id.mission_application_fragment_header);
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setSearchEnable(false);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

		// Find UI controls
		_giftImageView = (ImageView) findViewById(R.id.mission_application_image_gift);
		_titleTextView = (TextView) findViewById(R.id.mission_application_text_title);
		_descTextView = (TextView) findViewById(R.id.mission_application_text_desc);
		_daysLeftTextView = (TextView) findViewById(R.id.mission_application_text_redemption_date);
		_nameEditText = (EditText) findViewById(R.id.mission_application_text_name);
		_phoneEditText = (EditText) findViewById(R.id.mission_application_text_phone);
		_addressEditText = (EditText) findViewById(R.id.mission_application_text_address);
		_sendButton = (Button) findViewById(R.id.mission_application_button_send);
		_sendButton.setOnClickListener(this);

		// Setup filters
		_messageReceiver = new MessageReceiver();
		_messageFilter = new IntentFilter();
		// The apply result is delivered only through this broadcast action, read by
		// MessageReceiver.
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APPLY_MISSION_AWARD_COMPLETED");

		// Set mission information
		setMissionInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");

		// Start tracking analytics
		String apiKey = getString(R.string.FLURRY_API_KEY);
		// Flurry and EasyTracker sessions start here and are ended in onStop.
		FlurryAgent.onStartSession(this, apiKey);
		EasyTracker.getInstance(this).activityStart(this);

		// Register message receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(_messageReceiver, _messageFilter);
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

	/**
	 * Unregisters before super.onStop, so a result broadcast arriving while the screen is stopped
	 * is not handled here.
	 */
	@Override
	protected void onStop() {
		// Unregister message receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_messageReceiver);

		// Stop tracking analytics
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);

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
		// Return "redeemed" flag
		Intent intent = new Intent();
		// Always returns RESULT_OK, even when nothing was applied; the caller must read
		// INTENT_REDEEMED to learn the outcome.
		intent.putExtra(INTENT_REDEEMED, _redeemed);
		setResult(RESULT_OK, intent);
        
        super.onBackPressed();
	}

	/*
	 * Implements OnButtonClickListener interface 
	 * 
	 */
	@Override
	public void onHeaderButtonClick(int buttonResId) {
		// Check button ID
		switch (buttonResId) {
			// The header button with this id is handled as back, so it too returns the redeemed
			// flag.
			case R.id.header_button_more:
				onBackPressed();
				break;

			default:
				break;
		}
	}

	/*
	 * Implements View.OnClickListener interface 
	 * 
	 */
	@Override
	public void onClick(View v) {
		// Check button ID
		switch (v.getId()) {
			case R.id.mission_application_button_send:
				validateAndSubmit();
				break;

			default:
				Log.w(DEBUG_TAG, "### Unknown button ID: " + v.getId());
				break;
		}
	}

	/*
	 * Private Methods 
	 * 
	 */
	private void setMissionInfo() {
		// Retrieve mission info
		String lang = AppManager.getInstance(this).getAppLanauage().getName();
		// Title and description are fetched in the app's current language name.
		String image = _mission.getImage();
		String title = _mission.getTitle(lang);
		String desc = _mission.getDescription(lang);
		int daysLeft = AppManager.getInstance(this).calculateDaysLeft(_mission.getEndDate());
        
        int type = _mission.getType();
		// For collect-most-stamps and collect-most-merchants missions, the days left are
		// recomputed with the two-argument overload, passing 10; other types keep the one-argument
		// result.
		if (type == Mission.TYPE_COLLECT_MOST_STAMPS || type == Mission.TYPE_COLLECT_MOST_MERCHANTS) {
			daysLeft = AppManager.getInstance(this).calculateDaysLeft(_mission.getEndDate(), 10);
		}
        String daysLeftDesc = AppManager.getInstance(this).getMissionDayLeftString(daysLeft);
        // The days-left phrase from AppManager is inserted into the redemption-date string
        // resource.
        String daysLeftText = getString(R.string.MERCHANT_MISSION_APPLICATION_REDEMTION_DATE, daysLeftDesc);
		
		// Setup UI
		_titleTextView.setText(title);
		_descTextView.setText(desc);
		_daysLeftTextView.setText(daysLeftText);
		AppManager.getInstance(this).getImageLoader().displayImage(image, _giftImageView);
	}

	private void validateAndSubmit() {
		// Values are trimmed, so whitespace-only input counts as empty.
		String name = _nameEditText.getText().toString().trim();
		String phone = _phoneEditText.getText().toString().trim();
		String address = _addressEditText.getText().toString().trim();

		// All three fields are required; if any is empty, a toast is shown and no request is sent.
		boolean isValid = true;

		// Check name
		if (BZUtils.isNullOrEmptyString(name)) {
			isValid = false;
		}

		// Check phone
		if (BZUtils.isNullOrEmptyString(phone)) {
			isValid = false;
		}

		// Check address
		if (BZUtils.isNullOrEmptyString(address)) {
			isValid = false;
		}

		// Notify user if some field was empty
		if (!isValid) {
			DialogUtils.showToastMessage(this, R.string.MERCHANT_MISSION_APPLICATION_FILL_ALL, Toast.LENGTH_LONG, Gravity.CENTER);
		} else {
			// Show progress dialog
			DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);

			// Send request
			AppManager.getInstance(this).applyMissionAward(_mission.getId(), name, phone, address);
		}
	}

	private void onApplyMissionAwardCompleted(boolean success, MissionApplicationResult result, ApiError error) {
		// Dismiss progress dialog
		DialogUtils.hideProgressDialog();

		if (success) {
            // Update UI
            _redeemed = true;
            // Disabling the button and setting _redeemed stop a second application from this
            // screen and tell the caller on back.
            _sendButton.setEnabled(false);
			_sendButton.setText(R.string.MERCHANT_MISSION_APPLIED);
			
			String title = getString(R.string.APP_NAME);
			String message = getString(R.string.MERCHANT_MISSION_APPLICATION_SUCCESS);
			String buttonCaption = getString(R.string.COMMON_CONFIRM);
			DialogUtils.showConfirmDialog(this, title, message, buttonCaption, null);
		} else {
			String lang = AppManager.getInstance(this).getAppLanauage().getName();
			// On failure the error text is fetched in the app language and inserted into the
			// failure message.
			String errorMessage = error.getMessage(lang);
			String title = getString(R.string.APP_NAME);
			String message = getString(R.string.MERCHANT_MISSION_APPLICATION_FAIL, errorMessage);
			String buttonCaption = getString(R.string.COMMON_CONFIRM);
			DialogUtils.showConfirmDialog(this, title, message, buttonCaption, null);
		}
	}

	/*
	 * Message Receiver 
	 * 
	 */
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APPLY_MISSION_AWARD_COMPLETED")) {
				// A missing success extra defaults to false, so it is treated as a failure.
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				MissionApplicationResult result = (MissionApplicationResult) intent.getParcelableExtra("intentDataObject");
				ApiError error = (ApiError) intent.getParcelableExtra("intentError");
				onApplyMissionAwardCompleted(success, result, error);
			}
		}
	}
}
