/*
 * Runs a screen where a user asks for a password reset by email. The submit button checks the
 * trimmed address, shows a progress dialog and passes the address to AppManager. The outcome comes
 * back later as a local broadcast, which MessageReceiver routes to onSubmitCompleted or
 * onNetworkError. The receiver is registered in onStart and unregistered in onStop, so results are
 * handled only while the activity is started. Success closes the screen with RESULT_OK after a
 * confirm dialog, and failure shows a toast.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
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
 * Acts as both the view click listener for the submit button and the header fragment's button
 * callback.
 */
public class ForgetPasswordActivity extends Activity implements OnClickListener, HeaderFragment.OnButtonClickListener {

	private final static String DEBUG_TAG = "ForgetPasswordActivity";
	
	private HeaderFragment _headerFragment;
	private MessageReceiver _messageReceiver;
	private IntentFilter _messageFilter;
	private EditText _emailEditText;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forget_password_revamp);
        
        _headerFragment = (HeaderFragment)getFragmentManager().findFragmentById(R.id.content_fragment_header);
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);
        _headerFragment.setHeaderTitle(getResources().getString(R.string.LOGIN_FORGET_PASSWORD));
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
        
        _messageReceiver = new MessageReceiver();
		// The filter is built once here and reused on every onStart, so both actions reach the
		// single receiver instance.
		_messageFilter = new IntentFilter();
		_messageFilter.addAction( "com.beyondz.gb.groupbuyer.ACTION_MEMBER_FORGET_PASSWORD" );
		_messageFilter.addAction( "com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR" );
		
		
	    _emailEditText = (EditText)findViewById(R.id.forget_password_email);
	    
	    TextView button = (TextView)findViewById(R.id.forget_password_button);
	    button.setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");
		
		String key = getString(R.string.FLURRY_API_KEY);
		FlurryAgent.onStartSession(this, key);
		EasyTracker.getInstance(this).activityStart(this);
		
		//	register local message receiver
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
    	
    	//	unregister local message receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_messageReceiver);
    	super.onStop();
        Log.d(DEBUG_TAG, "onStop");
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
    }
    
    /**
     * Hands back the launching intent unchanged with RESULT_OK, the same result a successful reset
     * gives, so callers cannot tell the two apart by result code.
     */
    public void onBackPressed() {
    	Intent intent = getIntent();
    	setResult(RESULT_OK, intent);
    	finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the Facebook handler in SocialManager without checking the
        // request code first.
        SocialManager.getInstance(this).facebookOnActivityResult(this, requestCode, resultCode, data);
    }
    
    public void onClick(View v) {
    	switch (v.getId()) {
	    	case R.id.forget_password_button:
	    		submitForgetPassword();
	    		break;
	    	default:
	    		break;
    	}
    }
    
    private void submitForgetPassword() {
    	// Trimming first means an input of only spaces counts as empty, so it gets the prompt
    	// toast and no request is sent.
    	String email = _emailEditText.getText().toString().trim();
    	if (BZUtils.isNullOrEmptyString(email)) {
    		DialogUtils.showToastMessage(this, R.string.REGISTER_INPUT_EMAIL, Toast.LENGTH_LONG, Gravity.CENTER);
    	} else {
    		// This dialog stays up until onSubmitCompleted or onNetworkError hides it, so the user
    		// cannot submit twice while a request is pending.
    		DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
    		AppManager.getInstance(this).memberForgetPassword(email);
    	}
    }
    
    /**
     * A failure with a null member only hides the progress dialog and shows no message.
     */
    private void onSubmitCompleted(boolean success, String member) {
    	DialogUtils.hideProgressDialog();
    	
    	if (success) {
    		DialogUtils.showConfirmDialog(this, R.string.APP_NAME, R.string.FORGET_PASSWORD_SUCCEEDED, R.string.COMMON_CONFIRM, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = getIntent();
			    	setResult(RESULT_OK, intent);
			    	finish();
				}
			});
    	} else if (member != null) {
    		String lang = AppManager.getInstance(this).getAppLanauage().getName();
    		// member is read as a JSON object keyed by language name, so the toast shows the
    		// server's message for the app's current language.
    		String message = JSONParser.getStringValueFromJSONString(member, lang);
    		DialogUtils.showToastMessage(this, message, Toast.LENGTH_LONG, Gravity.CENTER);
    		_emailEditText.requestFocus();
    	}
    }
    
    @Override
	public void onHeaderButtonClick(int id) {
		switch (id) {
		// The header button routes to onBackPressed, giving the same result as the hardware back
		// key.
		case R.id.header_button_more:
			onBackPressed();
			break;
		default:
			break;
		}
	}	
    
    private void onNetworkError() {
		// Hiding the dialog returns control to the form so the user can retry after the toast.
		DialogUtils.hideProgressDialog();
		DialogUtils.showToastMessage(this, R.string.COMMON_NETWORK_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
	}
    
    private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_FORGET_PASSWORD")) {
				// A broadcast with no intentSuccess extra is treated as a failure because the
				// default is false.
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				String member	= intent.getStringExtra("member");
				onSubmitCompleted(success, member);
			} else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR")) {
	    		onNetworkError();
	    	}
		}
	}
}
