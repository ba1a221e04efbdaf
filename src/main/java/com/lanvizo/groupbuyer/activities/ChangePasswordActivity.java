/*
 * Lets a signed-in member change their password. Three text fields are checked locally, then a
 * progress dialog is shown and the old and new passwords are passed to AppManager. The outcome
 * comes back as a local broadcast. A private receiver, registered between onStart and onStop,
 * sends the change-password result to onSubmitCompleted and network failures to onNetworkError.
 * Both of those hide the progress dialog. Flurry and Google Analytics sessions are opened and
 * closed in the same onStart/onStop pair.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beyondz.android.library.BZUtils;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.JSONParser;
import com.lanvizo.groupbuyer.activities.main.SocialManager;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {

    private static final String DEBUG_TAG = "ChangePasswordActivity";

    private EditText _oldPwEditText;
    private EditText _newPwEditText;
    private EditText _confirmPwEditText;
    private TextView _warningText;

    //Network Receiver Stuff
    private MessageReceiver _messageReceiver;
    private IntentFilter _messageFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_password);

        //Network Receiver Stuff
        _messageReceiver = new MessageReceiver();
        // The receiver only gets broadcasts whose action is one of the two added here.
        _messageFilter = new IntentFilter();
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_CHANGE_PASSWORD");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR");

        _warningText = (TextView) findViewById(R.id.change_pw_text_warning);
        _oldPwEditText = (EditText) findViewById(R.id.change_pw_text_old_password);
        _newPwEditText = (EditText) findViewById(R.id.change_pw_text_new_password);
        _confirmPwEditText = (EditText) findViewById(R.id.change_pw_text_confirm_password);

        Button submitButton = (Button) findViewById(R.id.change_pw_button_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");

        String FLURRY_API_KEY = getString(R.string.FLURRY_API_KEY);
        FlurryAgent.onStartSession(this, FLURRY_API_KEY);
        EasyTracker.getInstance(this).activityStart(this);

        // Registration lives only between onStart and onStop, so a result broadcast sent while the
        // activity is stopped is not delivered to it.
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
        // Unregistering here mirrors the registration in onStart; keep the two calls paired or the
        // receiver outlives the visible activity.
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
        // Back returns RESULT_OK with the launching intent, the same result as a successful
        // change, so the caller cannot tell the two apart by result code.
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the shared SocialManager so its Facebook flow can
        // complete.
        SocialManager.getInstance(this).facebookOnActivityResult(this, requestCode, resultCode, data);
    }
    
    @Override
    public void onClick(View v) {
        Log.d(DEBUG_TAG, "onClick");
        switch (v.getId()) {
            case R.id.change_pw_button_submit:
                submitChangePassword();
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order, and the first failure sets its warning, focuses that field and
     * stops. Inputs are trimmed, so a field holding only spaces counts as empty. For example, old
     * "abc", new "x1" and confirm "x2" pass the three empty checks, then hit the mismatch and
     * focus the confirm field.
     */
    private void submitChangePassword() {
        String oldPassword = _oldPwEditText.getText().toString().trim();
        String newPassword = _newPwEditText.getText().toString().trim();
        String confirmPassword = _confirmPwEditText.getText().toString().trim();

        if (BZUtils.isNullOrEmptyString(oldPassword)) {
            _warningText.setText(R.string.CHANGE_PASSWORD_INPUT_OLD);
            _oldPwEditText.requestFocus();
            return;
        }

        if (BZUtils.isNullOrEmptyString(newPassword)) {
            _warningText.setText(R.string.CHANGE_PASSWORD_INPUT_NEW);
            _newPwEditText.requestFocus();
            return;
        }

        if (BZUtils.isNullOrEmptyString(confirmPassword)) {
            _warningText.setText(R.string.CHANGE_PASSWORD_INPUT_CONFIRM);
            _confirmPwEditText.requestFocus();
            return;
        }

        // Comparison is done after trimming, so "pass " and "pass" count as matching.
        if (!newPassword.equals(confirmPassword)) {
            _warningText.setText(R.string.CHANGE_PASSWORD_NEW_MISMATCH);
            _confirmPwEditText.requestFocus();
            return;
        }

        DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
        // The request returns nothing here; the result arrives later as a broadcast handled by
        // MessageReceiver.
        AppManager.getInstance(this).memberChangePassword(oldPassword, newPassword);
    }
	
	/**
	 * The member argument is a JSON string from the broadcast. A failure with a null member hides
	 * the dialog but leaves the warning text unchanged.
	 */
	private void onSubmitCompleted(boolean success, String member) {
	    DialogUtils.hideProgressDialog();
        if (success) {
            DialogUtils.showConfirmDialog(this, R.string.APP_NAME, R.string.CHANGE_PASSWORD_SUCCEEDED, R.string.COMMON_CONFIRM, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = getIntent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else if (member != null) {
            // The current app language name is used as the JSON key, so the error message shown
            // matches the app language.
            String lang = AppManager.getInstance(this).getAppLanauage().getName();
            String message = JSONParser.getStringValueFromJSONString(member, lang);
            _warningText.setText(message);
            _oldPwEditText.requestFocus();
        }
	}
	
	private void onNetworkError() {
	    DialogUtils.hideProgressDialog();
	    _warningText.setText(getResources().getString(R.string.COMMON_NETWORK_ERROR));
        // Only this path makes the warning visible explicitly; the validation and server-failure
        // paths just set its text.
        _warningText.setVisibility(View.VISIBLE);
	}
	
	//Network Receiver
	private class MessageReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_CHANGE_PASSWORD")) {
	            // A missing extra defaults to false, so such a broadcast is handled as a failure.
	            boolean success = intent.getBooleanExtra("intentSuccess", false);
	            String member = intent.getStringExtra("member");
	            onSubmitCompleted(success, member);
	        } else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR")) {
	            onNetworkError();
	        }
	    }
	}
}
