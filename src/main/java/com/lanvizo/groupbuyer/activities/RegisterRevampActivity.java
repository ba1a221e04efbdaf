/*
 * Shows a screen with no title bar that uses the same activity_register_revamp layout as
 * RegisterActivity, but onCreate only inflates the layout and binds no views or listeners; the
 * click and header callbacks take no further action.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class RegisterRevampActivity extends Activity implements View.OnClickListener, HeaderFragment.OnButtonClickListener {
	private static final String DEBUG_TAG = "RegisterRevampActivity";
	
	/**
	 * Has the same three values as RegisterActivity.Tag.
	 */
	public enum Tag {
		BACK,
		CREATE_SUCCEEDED,
		LOGIN
	}

	private EditText _emailEditText;
	private EditText _passwordEditText;
	private EditText _confirmPasswordEditText;
	private TextView _warningText;
	private TextView _policyButton;
	private View _policyView;
	private WebView _webView;
	private ProgressBar _progressBar;
	private boolean _isPolicyAccept;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_revamp);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void onHeaderButtonClick(int id) {
	}
}
