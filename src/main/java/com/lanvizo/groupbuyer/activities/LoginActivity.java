/*
 * Shows an email/password login screen with a Facebook sign-in button and an in-page policy
 * viewer. It reports the outcome to whichever activity started it by finishing with RESULT_OK and
 * a Tag in the "intentTag" extra of its own launching intent. Login requests go out through
 * AppManager.memberLogin, and answers come back as local broadcasts that MessageReceiver handles
 * only between onStart and onStop. A progress dialog opens when a request is sent and is closed by
 * the login, register or network-error handler. The Facebook path runs authorize, then a
 * read-permission request, then a token login, with FacebookLoginHandler holding the token between
 * steps.
 */
package com.lanvizo.groupbuyer.activities;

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
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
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
import com.lanvizo.groupbuyer.activities.HeaderFragment.OnButtonClickListener;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.SocialManager;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

public class LoginActivity extends Activity implements OnClickListener, OnButtonClickListener {

	/**
	 * Result kinds written to the "intentTag" extra; the calling activity reads this to decide
	 * what to show next.
	 */
	public enum Tag {
		BACK, LOG_IN_SUCCEEDED, REGISTER, FORGET_PASSWORD
	}

	private static final String DEBUG_TAG = LoginActivity.class.getSimpleName();

	private AppManager appManager;
	private HeaderFragment _headerFragment;
	private IntentFilter _messageFilter;
	private MessageReceiver _messageReceiver;

	private EditText _emailEditText;

	private EditText _passwordEditText;

	private TextView _warningText;

	private TextView _forgetPassword;
	private TextView _policyText;
	private RelativeLayout _policyLayout;
	private WebView _policyWeb;
	/**
	 * Keeps policy page loads inside the WebView (returning false lets it load the URL itself) and
	 * ties the progress bar to loading: shown on start, hidden on finish or on error, so a failed
	 * page does not leave the bar showing.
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
	private ProgressBar _progressBar;

	/**
	 * Last server error text from a failed login or register broadcast; onMemberLogin shows it in
	 * place of the generic failure text and gotoRegister passes it on as "msg". It is only
	 * assigned on failure and never cleared here, so a later success leaves older text in place.
	 */
	private String _error;

	private UserConfig userConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");

		appManager = AppManager.getInstance(this);
		userConfig = UserConfig.getInstance(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_revamp);

		_headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setSearchEnable(false);
		_headerFragment.setHeaderTitle(getResources().getString(R.string.LOGIN_REGISTER_TEXT));
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

		// The filter lists the three broadcast actions that MessageReceiver branches on; the
		// receiver itself is not registered until onStart.
		_messageReceiver = new MessageReceiver();
		_messageFilter = new IntentFilter();
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_REGISTER");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR");

		_emailEditText = (EditText) findViewById(R.id.login_email);
		_passwordEditText = (EditText) findViewById(R.id.login_password);
		_passwordEditText.setTypeface(Typeface.DEFAULT);
		_passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
		_warningText = (TextView) findViewById(R.id.login_warning);

		_forgetPassword = (TextView) findViewById(R.id.forget_password);
		_forgetPassword.setOnClickListener(this);

		_policyText = (TextView) findViewById(R.id.policy);
		_policyText.setOnClickListener(this);
		_policyLayout = (RelativeLayout) findViewById(R.id.policy_layout);
		_policyWeb = (WebView) findViewById(R.id.wv_policy);
		WebSettings webSettings = _policyWeb.getSettings();
		// JavaScript is on and the page is laid out at its wide viewport, zoomed out to fit (FAR),
		// with pinch zoom and built-in controls enabled.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultZoom(ZoomDensity.FAR);
		_policyWeb.setWebViewClient(_webViewClient);
		_progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		TextView loginButton = (TextView) findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.login_facebook);
		imageButton.setOnClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");

		String apiKey = getString(R.string.FLURRY_API_KEY);
		FlurryAgent.onStartSession(this, apiKey);
		EasyTracker.getInstance(this).activityStart(this);

		// Registered here and unregistered in onStop, so login, register or network broadcasts
		// sent while this screen is stopped are not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(_messageReceiver, _messageFilter);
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
	public void onBackPressed() {
		// Back first closes the policy overlay if it is open; only a back press with the overlay
		// hidden leaves with Tag.BACK.
		if (_policyLayout.getVisibility() == View.VISIBLE) {
			hidePolicy();
		} else {
			Intent intent = getIntent();
			intent.putExtra("intentTag", Tag.BACK);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Each activity result, including whatever the Facebook sign-in started from
		// loginByFacebook returns, is handed to SocialManager's Facebook handler.
		SocialManager.getInstance(this).facebookOnActivityResult(this, requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_password:
			// Forgot-password is not handled on this screen: it finishes with Tag.FORGET_PASSWORD
			// and the caller takes over.
			Intent intent = getIntent();
			intent.putExtra("intentTag", Tag.FORGET_PASSWORD);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.login_button:
			loginByEmailAndPassword();
			break;
		case R.id.policy:
			showPolicy();
			break;
		case R.id.login_facebook:
			loginByFacebook();
			break;
		}
	}

	@Override
	public void onHeaderButtonClick(int id) {
		switch (id) {
		case R.id.header_button_more:
			onBackPressed();
			break;
		}
	}

	/**
	 * Handles a register broadcast by closing this screen with Tag.REGISTER, the error text under
	 * "msg" and the trimmed email under "email", so the caller receives the address already typed.
	 */
	private void gotoRegister(Intent messageIntent) {
		DialogUtils.hideProgressDialog();
		boolean success = messageIntent.getBooleanExtra("intentSuccess", false);
		if (!success) {
			_error = messageIntent.getStringExtra("intentError");
		}
		Intent intent = getIntent();
		intent.putExtra("intentTag", Tag.REGISTER);
		intent.putExtra("msg", _error);
		intent.putExtra("email", _emailEditText.getText().toString().trim());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Validates before any request. Both fields are trimmed, so a password of only spaces counts
	 * as empty and " abc " is sent as "abc". An empty field or an invalid email only shows a
	 * warning; valid input calls memberLogin and opens the progress dialog that a later broadcast
	 * closes.
	 */
	private void loginByEmailAndPassword() {
		String email = _emailEditText.getText().toString().trim();
		String password = _passwordEditText.getText().toString().trim();

		if (BZUtils.isNullOrEmptyString(email) || BZUtils.isNullOrEmptyString(password)) {
			_warningText.setVisibility(View.VISIBLE);
			_warningText.setText(getResources().getString(R.string.LOGIN_INPUT_INFO));

		} else if (appManager.isEmailValid(email) == false) {
			_warningText.setVisibility(View.VISIBLE);
			_warningText.setText(getResources().getString(R.string.REGISTER_INPUT_VALID_EMAIL));
			_emailEditText.requestFocus();

		} else {
			appManager.memberLogin(email, password);
			DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.LOGIN_PROCESSING, null);
		}
	}

	/**
	 * Starts Facebook authorization; the context is set on the shared SocialManager first, and a
	 * new FacebookLoginHandler receives the callbacks for this attempt.
	 */
	private void loginByFacebook() {
		SocialManager.getInstance(this).setContext(this);
		SocialManager.getInstance(this).facebookAuthorize(this, true, new FacebookLoginHandler());
	}

	/**
	 * Last Facebook step: the token goes through the same memberLogin path, so the answer arrives
	 * as the same log-in broadcast an email login produces.
	 */
	private void loginByFacebook(String accessToken) {
		appManager.memberLogin(accessToken);
		DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.LOGIN_PROCESSING, null);
	}

	/**
	 * Common end of both login paths. Success shows a toast and finishes with
	 * Tag.LOG_IN_SUCCEEDED; failure keeps the screen open and shows _error when it is non-empty,
	 * otherwise the generic LOGIN_FAILED text.
	 */
	private void onMemberLogin(boolean success) {
		DialogUtils.hideProgressDialog();

		if (success) {
			DialogUtils.showToastMessage(this, R.string.LOGIN_SUCCEEDED, Toast.LENGTH_SHORT, Gravity.CENTER);
			Intent intent = getIntent();
			intent.putExtra("intentTag", Tag.LOG_IN_SUCCEEDED);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			_warningText.setVisibility(View.VISIBLE);
			if (_error != null && !_error.equals("")) {
				_warningText.setText(_error);
			} else {
				_warningText.setText(getResources().getString(R.string.LOGIN_FAILED));
			}
		}
	}

	/**
	 * A network failure only closes the dialog and shows a warning; the user stays on this screen
	 * and can try again.
	 */
	private void onNetworkError() {
		DialogUtils.hideProgressDialog();
		_warningText.setText(getResources().getString(R.string.COMMON_NETWORK_ERROR));
		_warningText.setVisibility(View.VISIBLE);
	}

	private void showPolicy() {
		// The policy page path comes from AppManager; the overlay is made visible at once while
		// the WebView client shows loading progress.
		String url = AppManager.getInstance(this).getCompanyInfoHtmlPath(CompanyInfoFragment.Type.POLICY);
		_policyWeb.loadUrl(url);
		_policyLayout.setVisibility(View.VISIBLE);
	}

	private void hidePolicy() {
		_policyLayout.setVisibility(View.GONE);
	}

	private class FacebookLoginHandler implements SocialManager.FacebookSessionListener {

		/**
		 * Token from the authorize step, kept so that a cancel during the later permission request
		 * can still log in with it.
		 */
		private String _accessToken;

		@Override
		public void onFacebookAuthorizeSucceeded(String accessToken) {
			Log.d(DEBUG_TAG, "onFacebookAuthorizeSuccess");
			_accessToken = accessToken;
			SocialManager.getInstance(LoginActivity.this).facebookRequestNewReadPermissions(LoginActivity.this,
					SocialManager.FACEBOOK_READ_PERMISSIONS);
		}

		@Override
		public void onFacebookAuthorizeCancelled() {
			// A cancel after authorization succeeded (token already held) still logs in with that
			// token; a cancel before any token counts as a failed login.
			if (_accessToken != null) {
				loginByFacebook(_accessToken);
			} else {
				onMemberLogin(false);
			}
		}

		@Override
		public void onFacebookNewPermissionsGranted(String accessToken) {
			Log.d(DEBUG_TAG, "onFacebookNewPermissionsGranted");
			_accessToken = accessToken;
			loginByFacebook(_accessToken);
		}

	};

	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent messageIntent) {
			String action = messageIntent.getAction();

			// Actions are compared case-insensitively with the strings added to the filter. A
			// failed log-in result stores intentError before onMemberLogin runs, so the warning
			// can show the server's text.
			if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN")) {
				boolean success = messageIntent.getBooleanExtra("intentSuccess", false);
				if (!success) {
					_error = messageIntent.getStringExtra("intentError");
				}
				onMemberLogin(success);

			} else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_REGISTER")) {
				gotoRegister(messageIntent);

			} else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR")) {
				onNetworkError();
			}
		}

	}
}
