/*
 * Builds the settings screen, loads each toggle and spinner from AppManager preferences, and
 * writes every user change straight back under the same keys, starting or stopping alarms and
 * beacon scans where a setting controls them. The host activity must implement
 * OnSettingOptionSelectListener; it receives the login/logout tap and the location-notification
 * change. A local broadcast receiver is registered between onStart and onStop so that login,
 * logout and stamp-sync events elsewhere update the visible sections. Picking a language rebuilds
 * the localized texts and spinners in place, then broadcasts ACTION_APP_LANGUAGE_CHANGED.
 */
package com.lanvizo.groupbuyer.activities;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.beyondz.android.library.BZDevice;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.AppSetting;

@SuppressLint("NewApi")
public class SettingsFragment extends BackableFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
	
	private final static String DEBUG_TAG = "SettingsFragment";
	
	/**
	 * Callback contract for the host activity; viewID is the resource id of the control that
	 * triggered the call.
	 */
	public interface OnSettingOptionSelectListener {
		void onSettingOptionSelect(int viewID);
		void onSettingOptionValueChanged(int viewID, Object value);
	}
	
	/**
	 * Set in onAttach, which throws unless the activity implements the interface, so it is
	 * non-null once the fragment is attached.
	 */
	private OnSettingOptionSelectListener _listener;
	
	/**
	 * Kept from onCreateView so setupLanguageOptions can inflate one button per language.
	 */
	private LayoutInflater _inflater;
	
	/**
	 * Language picker panel; whether it is visible decides canGoBack and what onBackPressed does.
	 */
	private View _languageView;
	private ToggleButton _shopLocationToggle;
	private ToggleButton _notificationToggle;
	private ToggleButton _locationToggle;
	private ToggleButton _soundToggle;
	private View _reminderView;
	private ToggleButton _reminderToggle;
	private Spinner _dateSpinner;
	
	private View _stampReminderView;
	private ToggleButton _stampReminderToggle;
	private Spinner _stampDateSpinner;
	private Button _loginLogoutButton;
	private TextView _versionTextView;
	
	private ToggleButton _bluetoothToggle;
	
	private Button _clearBeaconButton;
	
	/**
	 * Created once in onCreate and registered or unregistered on each onStart/onStop.
	 */
	private MessageReceiver _messageReceiver;
	/**
	 * Listens for member log-in, member log-out and merchant stamp sync; built once in onCreate
	 * and reused at every registration.
	 */
	private IntentFilter _messageFilter;
	
	/*
	 * Override methods
	 * */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(DEBUG_TAG, "onAttach");
		
		// Fails fast on attach, so later code can call _listener without checking the activity
		// type.
		if (!(activity instanceof OnSettingOptionSelectListener)) {
			throw new ClassCastException(activity.toString() + " must implemenet OnSettingOptionSelectListener");
		}
		_listener = (OnSettingOptionSelectListener)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		
		_messageReceiver = new MessageReceiver();
		
		_messageFilter = new IntentFilter();
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		
		_inflater = inflater;
		
	    // attachToRoot is false because the fragment manager adds the returned view to the
	    // container itself.
	    View view = inflater.inflate(R.layout.fragment_settings, container, false);

	    Button languageButton = (Button)view.findViewById(R.id.settings_button_language);
	    languageButton.setOnClickListener(this);
	    Button languageCancelButton = (Button)view.findViewById(R.id.settings_button_language_cancel);
	    languageCancelButton.setOnClickListener(this);
	    _languageView = view.findViewById(R.id.settings_layout_language);
	    
	    // Every listener is attached before the stored values are restored below, so any
	    // setChecked that changes a toggle's state also runs onCheckedChanged and re-saves that
	    // preference.
	    _shopLocationToggle = (ToggleButton)view.findViewById(R.id.settings_toggle_shop_location);
	    _shopLocationToggle.setOnCheckedChangeListener(this);
	    
	    _notificationToggle= (ToggleButton)view.findViewById(R.id.settings_toggle_notification);
	    _notificationToggle.setOnCheckedChangeListener(this);
	    
	    _locationToggle = (ToggleButton)view.findViewById(R.id.settings_toggle_location_notification);
	    _locationToggle.setOnCheckedChangeListener(this);
	    
	    _soundToggle= (ToggleButton)view.findViewById(R.id.settings_toggle_notification_sound);
	    _soundToggle.setOnCheckedChangeListener(this);
	    
	    _reminderView = view.findViewById(R.id.settings_layout_reminder);
	    _reminderToggle = (ToggleButton)view.findViewById(R.id.settings_toggle_notification_reminder);
	    _reminderToggle.setOnCheckedChangeListener(this);
	    _dateSpinner = (Spinner)view.findViewById(R.id.settings_spinner_reminder_date);
	    _dateSpinner.setOnItemSelectedListener(this);

	    _stampReminderView = view.findViewById(R.id.settings_layout_stamp);
	    _stampReminderToggle = (ToggleButton)view.findViewById(R.id.settings_toggle_stamp_reminder);
	    _stampReminderToggle.setOnCheckedChangeListener(this);
	    _stampDateSpinner = (Spinner)view.findViewById(R.id.settings_spinner_stamp_reminder_date);
	    _stampDateSpinner.setOnItemSelectedListener(this);
	    
	    _loginLogoutButton = (Button)view.findViewById(R.id.settings_button_login_logout);
	    _loginLogoutButton.setOnClickListener(this);
	    // Hidden here; onMemberLogin and onMemberLogout only change its text.
	    _loginLogoutButton.setVisibility(View.GONE);
	    
	    _versionTextView = (TextView)view.findViewById(R.id.settings_text_version);
	    
	    _bluetoothToggle = (ToggleButton)view.findViewById(R.id.settings_toggle_bluetooth);
	    _bluetoothToggle.setOnCheckedChangeListener(this);
	    
	    // This button gets a click listener only in setupVersion, and only for debug or demo
	    // builds.
	    _clearBeaconButton = (Button)view.findViewById(R.id.settings_button_clear_beacon);
	    
	    // LayoutTransition.CHANGING is off by default and is only available from API 16, hence the
	    // version check, so showing or hiding the reminder and language sections animates only on
	    // newer devices.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    	LinearLayout layout = (LinearLayout)view.findViewById(R.id.settings_layout_main);
	    	LayoutTransition layoutTransition = new LayoutTransition();
	    	layoutTransition.enableTransitionType(LayoutTransition.APPEARING);
	    	layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
	    	layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
	    	layoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
	    	layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
	    	layout.setLayoutTransition(layoutTransition);
	    }
	    
	    setupLanguageOptions();
	    
	    // Each getter's second argument is the value used when the key was never saved, so shop
	    // location and notifications start on and the others start off.
	    boolean shopLocationEnabled = AppManager.getInstance(getActivity()).getBooleanPreferenceForKey("APP_SETTING_GET_SHOP_LOCATION", true);
	    _shopLocationToggle.setChecked(shopLocationEnabled);
	    
	    boolean notificationEnabled = AppManager.getInstance(getActivity()).getBooleanPreferenceForKey("APP_SETTING_NOTIFICATION", true);
	    _notificationToggle.setChecked(notificationEnabled);
	    
	    boolean locationNotificationEnabled = AppManager.getInstance(getActivity()).getBooleanPreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", false);
	    _locationToggle.setChecked(locationNotificationEnabled);

	    boolean notificationSoundEnabled = AppManager.getInstance(getActivity()).getBooleanPreferenceForKey("APP_SETTING_NOTIFICATION_SOUND", false);
	    _soundToggle.setChecked(notificationSoundEnabled);
	    
	    setupDateReminderOptions();
	    setupStampDateReminderOptions();
	    
	    boolean autoEnableBluetooth = AppManager.getInstance(getActivity()).getBooleanPreferenceForKey("APP_SETTING_AUTO_ENABLE_BLUETOOTH", false);
	    _bluetoothToggle.setChecked(autoEnableBluetooth);
	    
	    // Must run after the reminder sections have been looked up, since login state decides
	    // whether they are shown.
	    setupLoginButton();
	    setupVersion();
	    
	    return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");
		
		// Paired with the unregister in onStop, so broadcasts reach this fragment only while it is
		// started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Read again on each resume so the toggle shows a value that changed while this fragment
		// was paused.
		boolean locationNotificationEnabled = AppManager.getInstance(getActivity()).getBooleanPreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", false);
	    _locationToggle.setChecked(locationNotificationEnabled);
	    
		Log.d(DEBUG_TAG, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(DEBUG_TAG, "onPause");
	}
	
	@Override
	public void onStop() {
		// Unregistered before super.onStop so that no broadcast reaches the receiver once the
		// fragment begins stopping.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);

		super.onStop();
		Log.d(DEBUG_TAG, "onStop");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(DEBUG_TAG, "onDestroyView");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(DEBUG_TAG, "onDestroy");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(DEBUG_TAG, "onDetach");
	}
	
	@Override
	public boolean canGoBack() {
		return (_languageView.getVisibility() == View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		_languageView.setVisibility(View.GONE);
	}
	
	/*
	 * Callback methods
	 * */
	
	@Override
	public void onClick(View view) {
		int viewID = view.getId();
		switch (viewID) {
		case R.id.settings_button_language:
			_languageView.setVisibility(View.VISIBLE);
			break;
		case R.id.settings_button_language_cancel:
			_languageView.setVisibility(View.GONE);
			break;
		case R.id.settings_button_login_logout:
			// Login and logout are left to the host activity, which is passed the button id.
			_listener.onSettingOptionSelect(viewID);
			break;
		case R.id.settings_button_clear_beacon:
			// Reachable only in debug or demo builds, because setupVersion attaches this listener
			// only there.
			AppManager.getInstance(getActivity()).clearECouponNotificationRecords();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.settings_toggle_shop_location:
			AppManager.getInstance(getActivity()).savePreferenceForKey("APP_SETTING_GET_SHOP_LOCATION", isChecked);
			break;
		case R.id.settings_toggle_notification:
			AppManager.getInstance(getActivity()).savePreferenceForKey("APP_SETTING_NOTIFICATION", isChecked);
			// Called after saving, so the registration check sees the new notification value.
			AppManager.getInstance(getActivity()).registerGcmIfNeeded(true);
			break;
		case R.id.settings_toggle_location_notification:
			AppManager.getInstance(getActivity()).savePreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", isChecked);
			if (_listener != null) {
				// isChecked is autoboxed to a Boolean as the value argument.
				_listener.onSettingOptionValueChanged(R.id.settings_toggle_location_notification, isChecked);
			}
			// Turning it on starts the background beacon scan; turning it off starts the location
			// alarm and stops the scan.
			if (isChecked) {
				AppManager.getInstance(getActivity()).startBackgroundBeaconScan();
			} else {
				AppManager.getInstance(getActivity()).startLocationAlarm();
				AppManager.getInstance(getActivity()).stopBackgroundBeaconScan();
			}
			break;
		case R.id.settings_toggle_notification_sound:
			AppManager.getInstance(getActivity()).savePreferenceForKey("APP_SETTING_NOTIFICATION_SOUND", isChecked);
			break;
		case R.id.settings_toggle_notification_reminder:
			AppManager.getInstance(getActivity()).savePreferenceForKey("APP_SETTING_NOTIFICATION_REMINDER", isChecked);
			// The date spinner is only editable while the reminder is on.
			_dateSpinner.setEnabled(isChecked);
			if (isChecked) {
				AppManager.getInstance(getActivity()).startCouponReminderAlarm();
			} else {
				AppManager.getInstance(getActivity()).stopCouponReminderAlarm();
			}
			break;
		case R.id.settings_toggle_stamp_reminder:
			AppManager.getInstance(getActivity()).savePreferenceForKey("APP_SETTING_STAMP_REMINDER", isChecked);
			_stampDateSpinner.setEnabled(isChecked);
			if (isChecked) {
				AppManager.getInstance(getActivity()).startStampReminderAlarm();
			} else {
				AppManager.getInstance(getActivity()).stopStampReminderAlarm();
			}
			
			// Unlike the coupon reminder, stamp reminder changes are also pushed through
			// updateCustomerInfo; the stamp date spinner below does the same.
			AppManager.getInstance(getActivity()).updateCustomerInfo();
			break;
		case R.id.settings_toggle_bluetooth:
			AppManager.getInstance(getActivity()).savePreferenceForKey("APP_SETTING_AUTO_ENABLE_BLUETOOTH", isChecked);
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Log.d(DEBUG_TAG, "onItemSelected: " + position);
		switch (parent.getId()) {
		case R.id.settings_spinner_reminder_date:
			// The spinner position itself is stored, so it is an index into
			// SETTINGS_REMINDER_DATE_ARRAY and not a date value.
			AppManager.getInstance(getActivity()).savePreferenceForKey("APP_SETTING_REMINDER_DATE", position);
			break;
		case R.id.settings_spinner_stamp_reminder_date:
			AppManager.getInstance(getActivity()).savePreferenceForKey("APP_SETTING_STAMP_REMINDER_DATE", position);
			AppManager.getInstance(getActivity()).updateCustomerInfo();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Log.d(DEBUG_TAG, "onNothingSelected");
	}
	
	private void setupLanguageOptions() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_languageView.setVisibility(View.GONE);
				// The tag is the index set in setupLanguageOptions, so it matches the order of
				// AppSetting.Language.values().
				int index = (Integer)view.getTag();
				AppManager.getInstance(getActivity()).changeLanguage(index);
				
				// Runs after changeLanguage so the reloaded string resources are in the newly
				// chosen language.
				onLanguageChanged();
			}
		};
		
		AppSetting.Language[] languageOptions = AppSetting.Language.values();

		// One dp in pixels, rounded up so the divider never collapses to zero; for example a
		// result of 1.5 gives a 2-pixel line.
		int dividerHeight = (int)Math.ceil(BZDevice.convertDpToPx(getActivity(), 1, BZDevice.DpiType.Y));
		LinearLayout optionsLayout = (LinearLayout)_languageView.findViewById(R.id.settings_layout_language_options);
		for (int i=0; i<languageOptions.length; i++) {
			AppSetting.Language option = languageOptions[i];
			String optionName = option.getDisplayName();
			
			// A divider goes only before options after the first, so three languages give three
			// buttons and two dividers.
			if (i > 0) {
				LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
				View divider = new View(getActivity());
				divider.setBackgroundColor(getResources().getColor(R.color.separator_gray));
				divider.setLayoutParams(dividerParams);
				optionsLayout.addView(divider);
			}
			// The parent is null, so the layout params are taken from the parent LinearLayout when
			// addView attaches the button.
			Button optionBtn = (Button)_inflater.inflate(R.layout.view_settings_language_option, null);
			optionBtn.setText(optionName);
			optionBtn.setOnClickListener(listener);
			// The tag holds the loop index, so button order and language index stay aligned for
			// the click listener.
			optionBtn.setTag(i);
			
			optionsLayout.addView(optionBtn);
		}
	}

	/**
	 * Restores the coupon reminder toggle and spinner from preferences; onLanguageChanged calls it
	 * again to reload the entries in the new language.
	 */
	private void setupDateReminderOptions() {
		boolean notificationReminder = AppManager.getInstance(getActivity()).getBooleanPreferenceForKey("APP_SETTING_NOTIFICATION_REMINDER", true);
		_reminderToggle.setChecked(notificationReminder);
		_dateSpinner.setEnabled(notificationReminder);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.SETTINGS_REMINDER_DATE_ARRAY, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_dateSpinner.setAdapter(adapter);
		// With nothing saved, position 6 is selected, which is the seventh entry of the array.
		int dateOption = AppManager.getInstance(getActivity()).getIntPreferenceForKey("APP_SETTING_REMINDER_DATE", 6);
		_dateSpinner.setSelection(dateOption);
	}
	
	/**
	 * Same as setupDateReminderOptions but for stamps; it is also run after a stamp sync so the
	 * values stored by that sync are shown.
	 */
	private void setupStampDateReminderOptions() {
		boolean stampReminder = AppManager.getInstance(getActivity()).getBooleanPreferenceForKey("APP_SETTING_STAMP_REMINDER", true);
		_stampReminderToggle.setChecked(stampReminder);
		_stampDateSpinner.setEnabled(stampReminder);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.SETTINGS_REMINDER_DATE_ARRAY, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_stampDateSpinner.setAdapter(adapter);
		// With nothing saved, position 9 is selected, which is the tenth entry of the same array.
		int dateOption = AppManager.getInstance(getActivity()).getIntPreferenceForKey("APP_SETTING_STAMP_REMINDER_DATE", 9);
		_stampDateSpinner.setSelection(dateOption);
	}
	
	/**
	 * Uses the user currently stored in AppManager; the receiver later switches the layout when a
	 * login or logout broadcast reports success.
	 */
	private void setupLoginButton() {
		if (AppManager.getInstance(getActivity()).getLoggedInUser() != null) {
			// logged in
			onMemberLogin();
		} else {
			onMemberLogout();
		}
	}
	
	private void setupVersion() {
    	String versionFormat = getString(R.string.SETTINGS_VERSION);
    	// The version is checked case-insensitively, so a string such as "1.0-DEBUG" or "Demo"
    	// shows the clear-beacon button.
    	String versionString = BZDevice.getAppVersionString(getActivity(), "%s");
    	_versionTextView.setText(String.format(versionFormat, versionString));

    	if (versionString.toLowerCase().contains("debug") || versionString.toLowerCase().contains("demo")) {
    		_clearBeaconButton.setVisibility(View.VISIBLE);
    		_clearBeaconButton.setOnClickListener(this);
    	} else {
    		_clearBeaconButton.setVisibility(View.GONE);
    		_clearBeaconButton.setOnClickListener(null);
    	}
	}
	
	private void onLanguageChanged() {
		// Each title is set again from its resource id because text already on screen does not
		// change when the language changes.
		View view = getView();
		
		TextView languageTitleText = (TextView)view.findViewById(R.id.settings_text_language_title);
		languageTitleText.setText(R.string.SETTINGS_LANGUAGE);
		TextView notificationTitle = (TextView)view.findViewById(R.id.settings_text_notification);
		notificationTitle.setText(R.string.SETTINGS_NOTIFICATION);
		TextView locationNotificationText = (TextView)view.findViewById(R.id.settings_text_location_notification);
		locationNotificationText.setText(R.string.SETTINGS_LOCATION_NOTIFICATION);
		TextView notificationSoundText = (TextView)view.findViewById(R.id.settings_text_notification_sound);
		notificationSoundText.setText(R.string.SETTINGS_NOTIFICATION_SOUND);
		TextView reminderText = (TextView)view.findViewById(R.id.settings_text_notification_reminder);
		reminderText.setText(R.string.SETTINGS_REMINDER);
		TextView dateText = (TextView)view.findViewById(R.id.settings_text_reminder_date);
		dateText.setText(R.string.SETTINGS_REMINDER_DATE);
		TextView stampReminderText = (TextView)view.findViewById(R.id.settings_text_stamp_reminder);
		stampReminderText.setText(R.string.SETTINGS_STAMP_REMINDER);
		TextView stampDateText = (TextView)view.findViewById(R.id.settings_text_stamp_reminder_date);
		stampDateText.setText(R.string.SETTINGS_STAMP_REMINDER_DATE);
		
		Button languageCancelButton = (Button)view.findViewById(R.id.settings_button_language_cancel);
		languageCancelButton.setText(R.string.COMMON_CANCEL);
		
		// Recreating the adapters reloads the date entries of both spinners in the new language.
		setupDateReminderOptions();
		setupStampDateReminderOptions();
		// The login button text and version label also come from resources, so they are rebuilt
		// too.
		setupLoginButton();
		setupVersion();
		
		Intent intent = new Intent();
		intent.setAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");
		// Sent locally, so only receivers registered with LocalBroadcastManager in this app learn
		// of the change.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	/**
	 * Reminder sections are only shown to a logged-in member.
	 */
	private void onMemberLogin() {
	    _reminderView.setVisibility(View.VISIBLE);
	    _stampReminderView.setVisibility(View.VISIBLE);
		_loginLogoutButton.setText(R.string.SIDE_MENU_LOGOUT);
	}
	
	private void onMemberLogout() {
	    _reminderView.setVisibility(View.GONE);
	    _stampReminderView.setVisibility(View.GONE);
	    _loginLogoutButton.setText(R.string.SIDE_MENU_LOGIN);
	}
	
	/**
	 * Reloads the stamp toggle and spinner from preferences after a sync has updated them.
	 */
	private void onStampSettingsSynced() {
		setupStampDateReminderOptions();
	}
	
	/*
	 * Receive messages and handle them.
	 * */
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Actions are compared case-insensitively; log-in and log-out act only when the extra
			// intentSuccess is true, and a missing extra counts as false.
			if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				if (success) {
					onMemberLogin();
				}
			} else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				if (success) {
					onMemberLogout();
				}
			} else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED")) {
				onStampSettingsSynced();
			}
		}
	}
	
}
