/*
 * Runs the sign-up screen, where a member is created either from a typed email and password or
 * through Facebook login. Both paths call AppManager.memberCreate and show a progress dialog. The
 * outcome comes back as a local broadcast to MessageReceiver, which is registered in onStart and
 * unregistered in onStop; it hides the dialog and then either opens FragmentContainerActivity or
 * shows a message in _warningText. A policy page can be shown over the form in a WebView, and back
 * closes it unless the screen was opened with a "from" value of "splash".
 */
package com.lanvizo.groupbuyer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beyondz.android.library.BZUtils;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.JSONParser;
import com.lanvizo.groupbuyer.activities.main.SocialManager;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

/**
 * Allows the policy WebView at 148 to enable JavaScript without a lint warning.
 */
@SuppressLint("SetJavaScriptEnabled")
public class RegisterActivity extends Activity implements View.OnClickListener, HeaderFragment.OnButtonClickListener {
	private static final String DEBUG_TAG = "RegisterActivity";
	
	/**
	 * Values are sent back under the "intentTag" extra; in this class only onBackPressed sets one,
	 * and it sets BACK.
	 */
	public enum Tag {
		BACK,
		CREATE_SUCCEEDED,
		LOGIN
	}

	private HeaderFragment _headerFragment;
	
	private IntentFilter _messageFilter;
    private MessageReceiver _messageReceiver;
    
    /**
     * Both stay "" when the launching intent lacks the extra, so later equals calls never see
     * null.
     */
    private String _from = "";
    private String _registerEmail = "";
    private EditText _emailEditText;
	private EditText _passwordEditText;
	private EditText _confirmPasswordEditText;
	private TextView _warningText;
	private TextView _policyButton;
	private RelativeLayout _policyLayout;
	private WebView _policyWeb;
	private ProgressBar _progressBar;
	
	/**
	 * Returning false keeps tapped links loading inside the policy WebView. The page-start,
	 * page-finish and error callbacks share _progressBar, and an error hides it too, so a failed
	 * load leaves no spinner showing.
	 */
	private WebViewClient _webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(DEBUG_TAG, "onPageStarted: " + url);
			_progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(DEBUG_TAG, "onPageFinished: " + url);
			_progressBar.setVisibility(View.GONE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e(DEBUG_TAG, "onReceivedError: ### " + errorCode + " - " + description);
			_progressBar.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_revamp);
		
		// getExtras may return null when the launcher added no extras, so both fields keep their
		// "" defaults.
		Bundle activityBundle = getIntent().getExtras();
		if (activityBundle != null) {
			_registerEmail = activityBundle.containsKey("email") ? (String)activityBundle.get("email") : "";
			_from = activityBundle.containsKey("from") ? (String)activityBundle.get("from") : "";
		}
		
		Log.i(DEBUG_TAG, "email: " + _registerEmail);
		
		// Header
		_headerFragment = (HeaderFragment)getFragmentManager().findFragmentById(R.id.content_fragment_header);
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setSearchEnable(false);
		_headerFragment.setHeaderTitle(getResources().getString(R.string.REGISTER_TITLE));
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

		_messageReceiver = new MessageReceiver();
		
		// Message Filter
		_messageFilter = new IntentFilter();
		// Only these two actions reach MessageReceiver; the first one carries the member-create
		// result.
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR");
		
		// Email and password
		_emailEditText = (EditText)findViewById(R.id.register_email);
		_passwordEditText = (EditText)findViewById(R.id.register_password);
		// Android password fields switch to a monospace font, so resetting to DEFAULT makes them
		// match the email field.
		_passwordEditText.setTypeface(Typeface.DEFAULT);
		_passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
		_confirmPasswordEditText = (EditText)findViewById(R.id.register_password_confirm);
		_confirmPasswordEditText.setTypeface(Typeface.DEFAULT);
		_confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
		_warningText = (TextView)findViewById(R.id.register_warning);
		
		// Prefills the email field when the caller passed one.
		if (!_registerEmail.equals("")) {
			_emailEditText.setText(_registerEmail);
		}
		
		_policyButton = (TextView)findViewById(R.id.policy);
		_policyButton.setOnClickListener(this);
		
		TextView button = (TextView)findViewById(R.id.register_button);
		button.setOnClickListener(this);

		// Facebook
		ImageButton imageButton = (ImageButton)findViewById(R.id.register_facebook);
		imageButton.setOnClickListener(this);
		
		// Policy
		_policyLayout = (RelativeLayout)findViewById(R.id.policy_layout);
		_policyWeb = (WebView)findViewById(R.id.wv_policy);
		
		// Wide viewport together with overview mode fits the policy page to the screen width, and
		// zoom lets the user enlarge it.
		WebSettings webSettings = _policyWeb.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		_policyWeb.setWebViewClient(_webViewClient);
		
		_progressBar = (ProgressBar)findViewById(R.id.progress_bar);
	}
	
	@Override
	public void onHeaderButtonClick(int id) {
		// Only header_button_more is handled, and it acts as back; other ids are ignored.
		switch (id) {
			case R.id.header_button_more:
				onBackPressed();
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");
		
		// Analytics sessions and the broadcast receiver start here and stop in onStop, so each
		// start has a matching stop across repeated start/stop cycles.
		String apiKey = getString(R.string.FLURRY_API_KEY);
		FlurryAgent.onStartSession(this, apiKey);
		EasyTracker.getInstance(this).activityStart(this);
		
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
	
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_messageReceiver);
		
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
		// The splash check comes first, so a screen opened from splash returns to SplashActivity
		// even while the policy overlay is showing.
		if (_from.equals("splash")) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
		else if (_policyLayout.getVisibility() == View.VISIBLE) {
			hidePolicy();
		}
		else {
			// Reuses the launching intent as the result and adds Tag.BACK, so the caller gets its
			// own extras back.
			Intent intent = getIntent();
			intent.putExtra("intentTag", Tag.BACK);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Passes every result to SocialManager so the Facebook login screen started by
		// facebookAuthorize can finish its flow.
		SocialManager.getInstance(this).facebookOnActivityResult(this, requestCode, resultCode, intent);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.policy: {
				showPolicy();
				break;
			}
			case R.id.register_button: {
				createByEmailAndPassword();
				break;
			}
			case R.id.register_facebook: {
				createByFacebook();
				break;
			}
		}
	}
	
	private void showPolicy() {
		String url = AppManager.getInstance(this).getCompanyInfoHtmlPath(CompanyInfoFragment.Type.POLICY);
		
		_policyWeb.loadUrl(url);
		
		_policyLayout.setVisibility(View.VISIBLE);
	}
	
	private void hidePolicy() {
		_policyLayout.setVisibility(View.GONE);
	}
	
	private void createByEmailAndPassword() {
		String email = _emailEditText.getText().toString().trim();
		String password = _passwordEditText.getText().toString().trim();
		String confirmPasswrod = _confirmPasswordEditText.getText().toString().trim();
		
		if (BZUtils.isNullOrEmptyString(email)) {
			_warningText.setText(getResources().getString(R.string.REGISTER_INPUT_EMAIL));
			_warningText.setVisibility(View.VISIBLE);
			_emailEditText.requestFocus();
		}
		else if (BZUtils.isNullOrEmptyString(email)) {
			_warningText.setText(getResources().getString(R.string.REGISTER_INPUT_EMAIL));
			_warningText.setVisibility(View.VISIBLE);
			_emailEditText.requestFocus();
		}
		else if (!AppManager.getInstance(this).isEmailValid(email)) {
			_warningText.setText(getResources().getString(R.string.REGISTER_INPUT_VALID_EMAIL));
			_warningText.setVisibility(View.VISIBLE);
			_emailEditText.requestFocus();
		}
		else if (BZUtils.isNullOrEmptyString(password)) {
			_warningText.setText(getResources().getString(R.string.REGISTER_INPUT_PASSWORD));
			_warningText.setVisibility(View.VISIBLE);
			_passwordEditText.requestFocus();
		}
		else if (BZUtils.isNullOrEmptyString(confirmPasswrod)) {
			_warningText.setText(getResources().getString(R.string.REGISTER_INPUT_CONFIRM_PASSWORD));
			_warningText.setVisibility(View.VISIBLE);
			_confirmPasswordEditText.requestFocus();
		}
		else if (!confirmPasswrod.equals(password)) {
			_warningText.setText(getResources().getString(R.string.REGISTER_INPUT_PASSWORD_MISMATCH));
			_warningText.setVisibility(View.VISIBLE);
			_confirmPasswordEditText.requestFocus();
		}
		else {
			// The call returns before the result is known; the progress dialog stays up until
			// MessageReceiver calls onMemberCreate or onNetworkError.
			AppManager.getInstance(this).memberCreate(email, password, null);
			DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
		}
	}
	
	/**
	 * setContext runs before authorize so SocialManager works against this activity;
	 * FacebookLoginHandler then drives the remaining steps.
	 */
	private void createByFacebook() {
		SocialManager.getInstance(this).setContext(this);
		SocialManager.getInstance(this).facebookAuthorize(this, true, new FacebookLoginHandler());
	}
	
	private void createByFacebook(String accessToken) {
		AppManager.getInstance(this).memberCreate(accessToken);
		DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
	}
	
	/**
	 * Always hides the progress dialog. On success it opens FragmentContainerActivity with the
	 * "from" and "key_data" extras and finishes, so back will not return here. On failure, alert
	 * is read as a JSON string keyed by language name; a null alert, as sent when Facebook login
	 * is cancelled before any token, leaves the form unchanged.
	 */
	private void onMemberCreate(boolean success,  String alert) {
		DialogUtils.hideProgressDialog();
		
		if (success) {
			DialogUtils.showToastMessage(this, R.string.LOGIN_SUCCEEDED, Toast.LENGTH_SHORT, Gravity.CENTER);
			Log.i(DEBUG_TAG, "================================================================================================================================================");
			Intent intent = new Intent(this, FragmentContainerActivity.class);
			intent.putExtra("from", "credit_card");
			intent.putExtra("key_data", "from_register");
		    startActivity(intent);
		    finish();
		}
		else {
			if (alert != null) {
				// The app language name selects which localized text to take from the alert JSON.
				String lang = AppManager.getInstance(this).getAppLanauage().getName();
				String message = JSONParser.getStringValueFromJSONString(alert, lang);
				_warningText.setText(message);
				_warningText.setVisibility(View.VISIBLE);
				_emailEditText.requestFocus();
			}
		}
	}
	
	/**
	 * Hides the dialog so the user can retry, and leaves the typed values in place.
	 */
	private void onNetworkError() {
		DialogUtils.hideProgressDialog();
		
		_warningText.setText(getResources().getString(R.string.COMMON_NETWORK_ERROR));
		_warningText.setVisibility(View.VISIBLE);
	}
	
	// Message Receiver
	private class MessageReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Actions are compared ignoring case. A missing "intentSuccess" extra counts as
	    	// failure.
	    	String action = intent.getAction();
	    	
	        if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN")) { // Member create
	        	boolean success = intent.getBooleanExtra("intentSuccess", false);
	        	String alert = intent.getStringExtra("alert");
	        	
				onMemberCreate(success, alert);
	        }
	        else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR")) { // Network error
	        	onNetworkError();
	        }
	    }
	}
	
	/**
	 * Keeps the token between callbacks. A successful authorize stores the token and then asks for
	 * read permissions. A grant replaces the token and creates the member. A cancel with a stored
	 * token, meaning the permission step was declined after authorize, still creates the member
	 * with the first token; a cancel with no token reports failure with a null alert.
	 */
	private class FacebookLoginHandler implements SocialManager.FacebookSessionListener {
		private String _accessToken;
		
		@Override
		public void onFacebookAuthorizeSucceeded(String accessToken) {
			Log.d(DEBUG_TAG, "onFacebookAuthorizeSuccess");
			_accessToken = accessToken;
			
			SocialManager.getInstance(RegisterActivity.this).facebookRequestNewReadPermissions(RegisterActivity.this, SocialManager.FACEBOOK_READ_PERMISSIONS);
		}
		
		@Override
		public void onFacebookAuthorizeCancelled() {
			if (_accessToken != null) {
				createByFacebook(_accessToken);
			}
			else {
				onMemberCreate(false, null);
			}
		}

		@Override
		public void onFacebookNewPermissionsGranted(String accessToken) {
			Log.d(DEBUG_TAG, "onFacebookNewPermissionsGranted");
			_accessToken = accessToken;
			
			createByFacebook(_accessToken);
		}
	}
}
