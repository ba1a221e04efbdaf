/*
 * Collects a six-digit payment password in two passes and sends it to the server once both entries
 * agree. All typing goes into the single field _confirmPw. onTextChanged copies each character
 * into the six display boxes, and onKey handles delete by clearing the last box and trimming the
 * text. The first instance (no "new_pwd" argument) replaces itself with a second instance that
 * carries the first entry. The second compares its entry and, on a match, registers itself with
 * AppManager and calls updateMemberPaymentPassword. The reply arrives through onServerResponse or
 * onServerError, which close the progress dialog opened before the call and then finish the
 * activity or show an error.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as text watcher and as key, focus and click listener for its own views, so
 * each callback switches on the view id or on the field's current length.
 */
public class PaymentPasswordNewFragment extends Fragment implements
		OnServerResponseListener, View.OnClickListener, TextWatcher,
		View.OnFocusChangeListener, View.OnKeyListener {

	private static final String DEBUG_TAG = "PaymentPasswordNew";

	private AppManager appManager;
	private UserConfig userConfig;
	
	private EditText _confirmPw;
	private EditText _confirmPw1;
	private EditText _confirmPw2;
	private EditText _confirmPw3;
	private EditText _confirmPw4;
	private EditText _confirmPw5;
	private EditText _confirmPw6;
	private Button _submitBtn;
	private TextView _paymentPwTitle;
	private LinearLayout  _skipButton;
	
	/**
	 * Created only in submitConfirmPw just before the server call; both response callbacks dismiss
	 * it, so they depend on that call having run first.
	 */
	private ProgressDialog _progressDialog;
	
	/**
	 * _currentPw is only forwarded from the arguments to the server call. _newPw holds the first
	 * entry and is empty during the first pass. _keyFrom is forwarded to every replacement
	 * fragment and activity.
	 */
	private String _currentPw;
	private String _newPw;
	private String _keyFrom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(DEBUG_TAG, "onCreate");
		
		appManager = AppManager.getInstance(getActivity());
		userConfig = UserConfig.getInstance(getActivity());

		// Empty defaults keep the equals checks below working when the arguments lack these keys;
		// an empty _newPw marks the first pass.
		_newPw = "";
		_keyFrom = "";
		
		Bundle bundle = this.getArguments();

		if(bundle != null)
		{
			Log.i(DEBUG_TAG, "bundle not null");
			// Read without a containsKey check, so a missing key leaves _currentPw null; it is
			// passed on and never inspected here.
			_currentPw = bundle.getString("current_pwd");
			
			if(bundle.containsKey("new_pwd"))
			{
				_newPw = bundle.getString("new_pwd");
			}
			if(bundle.containsKey("key_from"))
			{
				_keyFrom = bundle.getString("key_from");
				
				Log.i(DEBUG_TAG, "_keyFrom: " + _keyFrom);
			}
		}
		else
		{
			Log.i(DEBUG_TAG, "bundle null");
		}
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_payment_password_new,
				null);
		
		// Only _confirmPw takes input; the six numbered boxes each display one character of it.
		_confirmPw 		= (EditText) view.findViewById(R.id.confirm_pw);
		_confirmPw1		= (EditText) view.findViewById(R.id.confirm_pw_1);
		_confirmPw2		= (EditText) view.findViewById(R.id.confirm_pw_2);
		_confirmPw3		= (EditText) view.findViewById(R.id.confirm_pw_3);
		_confirmPw4		= (EditText) view.findViewById(R.id.confirm_pw_4);
		_confirmPw5		= (EditText) view.findViewById(R.id.confirm_pw_5);
		_confirmPw6		= (EditText) view.findViewById(R.id.confirm_pw_6);

		_confirmPw.addTextChangedListener(this);
		
		// onFocusChange hands focus on any display box back to _confirmPw, so tapping a box
		// resumes typing in the real field.
		_confirmPw1.setOnFocusChangeListener(this);
		_confirmPw2.setOnFocusChangeListener(this);
		_confirmPw3.setOnFocusChangeListener(this);
		_confirmPw4.setOnFocusChangeListener(this);
		_confirmPw5.setOnFocusChangeListener(this);
		_confirmPw6.setOnFocusChangeListener(this);
		
		// Key listeners go on every field, but onKey acts only when the view is _confirmPw.
		_confirmPw1.setOnKeyListener(this);
		_confirmPw2.setOnKeyListener(this);
		_confirmPw3.setOnKeyListener(this);
		_confirmPw4.setOnKeyListener(this);
		_confirmPw5.setOnKeyListener(this);
		_confirmPw6.setOnKeyListener(this);
		_confirmPw.setOnKeyListener(this);

		_submitBtn 		= (Button) view.findViewById(R.id.confirm_pw_button_submit);
		_submitBtn.setOnClickListener(this);
		
		_paymentPwTitle = (TextView) view.findViewById(R.id.confirm_pw_title);
		
		
		// The title tells the user which pass this is: entering the new password, or confirming
		// it.
		if(_newPw.equals(""))
		{
			_paymentPwTitle.setText(this.getResources().getString(R.string.payment_password_new));
		}
		else
		{
			_paymentPwTitle.setText(this.getResources().getString(R.string.payment_password_new_confirm));
		}
		
		_skipButton = (LinearLayout) view.findViewById(R.id.skip_button);
		_skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent in = new Intent(getActivity(), FriendAddActivity.class);
				in.putExtra("key_data", "from_register");
				startActivity(in);

				getActivity().finish();
			}
		});

		
		Log.i(DEBUG_TAG, "_keyFrom: " + _keyFrom);
		
		// Skip appears only on the first pass when reached from registration; it jumps to
		// FriendAddActivity with the same "from_register" marker and closes this activity.
		if(_keyFrom.equals("from_register") && _newPw.equals(""))
		{
			_skipButton.setVisibility(View.VISIBLE);
		}
		else
		{
			_skipButton.setVisibility(View.GONE);
		}
		
		// Focus goes to the input field before the posted keyboard request below, so the keyboard
		// opens for that field.
		setFocus(_confirmPw);
		
		// show keyboard once the view is attached; a toggle would hide one that is already open
		_confirmPw.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = 
				(InputMethodManager)_confirmPw.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(_confirmPw, InputMethodManager.SHOW_FORCED);
			}
		});
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onServerResponse(byte[] responseData) {
		
		// The dialog from submitConfirmPw is closed before parsing, whatever the reply holds.
		_progressDialog.dismiss();
		
		Log.i(DEBUG_TAG, "onServerResponse");
		
		// The bytes are decoded with the platform default charset.
		String jsonData = new String(responseData);
		Log.d(DEBUG_TAG, jsonData);
		
		String from = "";
		String status = "";
		
		JSONObject json;

		try {
			json = new JSONObject(jsonData);
			
			// A reply without "from" throws and ends in the catch block, which shows the failure message.
			from 	= json.getString("from");
			
			// Replies tagged for any other request have no effect beyond closing the dialog.
			if(from.equalsIgnoreCase("updatePaymentPassword"))
			{
				status = json.getString("status");
				// The value is unused, but getString throws when "data" is missing, which sends
				// the reply to the catch block and the failure toast.
				json.getString("data");
				// Status "1" means the update succeeded; any other value is handled as an error
				// reply.
				if(status.equals("1"))
				{
					final String msg = this.getResources().getString(R.string.payment_password_update_success);
					getActivity().runOnUiThread(new Runnable() {
					    public void run() {
					    	Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					    } // public void run()
					}); // getActivity().runOnUiTread(new Runnable()
					
					// update login has password tag
					userConfig.setAppDataByKey(this.getResources().getString(R.string.KEY_LOGIN_HAS_PAYMENT_PWD), "1", UserConfig.SHARE_PREFERENCES_MODE_STRING);
					
					// After registration the flow continues to FriendAddActivity; in both cases
					// the hosting activity then finishes.
					if(_keyFrom.equals("from_register"))
					{
						Intent in = new Intent(getActivity(), FriendAddActivity.class);
						in.putExtra("key_data", "from_register");
						startActivity(in);
					}
					
					getActivity().finish();
				}
				else
				{
					
					// The error is nested twice: "error" holds a JSON string with "code" and
					// "msg", and "msg" is itself a JSON string whose "zh" entry is the text shown.
					// For example, code "E1" gives the dialog title "Error: E1".
					String error = json.getString("error");
					JSONObject error_obj = new JSONObject(error);
					
					final String code    = error_obj.getString("code");
					String msgJSON  = error_obj.getString("msg");
					
					JSONObject msg_obj = new JSONObject(msgJSON);
					
					final String msg = msg_obj.getString("zh");
					
					Log.i(DEBUG_TAG, "code: " + code);
					Log.i(DEBUG_TAG, "msg: " + msg);
					
					getActivity().runOnUiThread(new Runnable() {
					    public void run() {

							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
							alert.setTitle("Error: " + code);
							alert.setMessage(msg);
							alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									

									// Hides the keyboard before leaving, then restarts the
									// password flow in FragmentContainerActivity with the same
									// _keyFrom and finishes this activity.
									InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
									
									// member error 	
									Intent in = new Intent(getActivity(), FragmentContainerActivity.class);
									in.putExtra("from", "payment_password");
									in.putExtra("key_data", _keyFrom);
									startActivity(in);
									
									getActivity().finish();
									
								}
							});
							alert.show();
					    }
					});
					
				}
				
			}
			
			
		} catch (JSONException e) {
			_progressDialog.dismiss();
			// Any missing or malformed field in the reply ends here with the generic failure
			// toast, and the screen stays open.
			Log.e(DEBUG_TAG, "onServerResponse", e);
			final String msg = this.getResources().getString(R.string.payment_password_update_fail);
			getActivity().runOnUiThread(new Runnable() {
			    public void run() {
			    	Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			    } // public void run()
			}); // getActivity().runOnUiTread(new Runnable()
		}
		
	}

	@Override
	public void onServerError() {
		// A transport failure gets the same toast as a malformed reply; nothing finishes, so the
		// user stays on this screen.
		Log.i(DEBUG_TAG, "onServerError");
		
		_progressDialog.dismiss();
		
		final String msg = this.getResources().getString(R.string.payment_password_update_fail);
		getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		    	Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		    } // public void run()
		}); // getActivity().runOnUiTread(new Runnable()
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.confirm_pw_button_submit:
			
			submitConfirmPw();
			
			break;
			
		default:
			
			break;
			
		}
		
	}
	
	/**
	 * Called by the submit button and automatically when the sixth character is typed. The trimmed
	 * entry must be exactly six characters; otherwise a dialog asks again and nothing else
	 * happens.
	 */
	private void submitConfirmPw(){
		
		String confirmPw 	= _confirmPw.getText().toString().trim();
		
		if(confirmPw.length() != 6)
		{
			getActivity().runOnUiThread(new Runnable() {
			    public void run() {

					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle("Error");
					alert.setMessage(R.string.payment_password);
					alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					alert.show();
			    } // public void run()
			}); // getActivity().runOnUiTread(new Runnable()
			
			
		}
		else
		{
			// First pass: start a second instance carrying this entry as "new_pwd", which makes it
			// show the confirm title and compare instead of advancing.
			if(_newPw.equals(""))
			{
				Bundle newbundle = new Bundle();
				newbundle.putSerializable("current_pwd", _currentPw);
				newbundle.putSerializable("new_pwd", confirmPw);
				newbundle.putSerializable("key_from", _keyFrom);
				
				
				Fragment newFragment = new PaymentPasswordNewFragment();
				newFragment.setArguments(newbundle);
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, newFragment, PaymentPasswordNewFragment.class.getName());
				fragmentTransaction.commit();
				
			}
			else
			{
				// Second pass: a match sends the update. The member id comes from stored user data
				// and defaults to empty.
				if(confirmPw.equals(_newPw))
				{
					_progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_data_from_server), true);
					
					String mem_id = (String) userConfig.getAppDataByKey(this.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
					
					// The listener is set before the request so the reply is delivered to this
					// fragment.
					appManager.setOnServerResponseListener(this);
					appManager.updateMemberPaymentPassword(mem_id,_currentPw, confirmPw);
				}
				else
				{
					
					getActivity().runOnUiThread(new Runnable() {
					    public void run() {

							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
							alert.setTitle("Error");
							alert.setMessage(R.string.payment_password_new_confirm_error);
							alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									// On a mismatch, a user whose stored flag is "1" goes back to
									// PaymentPasswordFragment; otherwise the flow restarts at the
									// first pass with an empty current password.
									String hasPassword = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_HAS_PAYMENT_PWD), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
									
									if(hasPassword.equals("1"))
									{
										PaymentPasswordFragment paymentPasswordFragment = new PaymentPasswordFragment();
										
										getFragmentManager().beginTransaction()
										.replace(R.id.fragment_container, paymentPasswordFragment, PaymentPasswordFragment.class.getName())
										.commit();
									}
									else
									{
										Bundle bundle = new Bundle();
										bundle.putSerializable("current_pwd", "");
										bundle.putSerializable("key_from", _keyFrom);
										
										
										Fragment newFragment = new PaymentPasswordNewFragment();
										newFragment.setArguments(bundle);
										getFragmentManager().beginTransaction()
										.replace(R.id.fragment_container, newFragment, PaymentPasswordNewFragment.class.getName())
										.commit();
									}
									
									
								}
							});
							alert.show();
					    }
					});
					
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		
		// Keeps the cursor at the end, so characters are always appended and delete removes the
		// last one.
		_confirmPw.setSelection(_confirmPw.getText().length());
		
		// Each length writes its last character into the matching box and blanks every later box,
		// so the boxes mirror the text. For example, going from "123" to "12" sets box 2 to '2'
		// and clears boxes 3 to 6. Length zero clears only box 1.
		if(s.length() == 0)
		{
			_confirmPw1.setText("");
		}
		else if(s.length() == 1)
		{
			_confirmPw1.setText(s.charAt(0)+"");
			_confirmPw2.setText("");
			_confirmPw3.setText("");
			_confirmPw4.setText("");
			_confirmPw5.setText("");
			_confirmPw6.setText("");
		}
		else if(s.length() == 2)
		{
			_confirmPw2.setText(s.charAt(1)+"");
			_confirmPw3.setText("");
			_confirmPw4.setText("");
			_confirmPw5.setText("");
			_confirmPw6.setText("");
		}
		else if(s.length() == 3)
		{
			_confirmPw3.setText(s.charAt(2)+"");
			_confirmPw4.setText("");
			_confirmPw5.setText("");
			_confirmPw6.setText("");
		}
		else if(s.length() == 4)
		{
			_confirmPw4.setText(s.charAt(3)+"");
			_confirmPw5.setText("");
			_confirmPw6.setText("");
		}
		else if(s.length() == 5)
		{
			_confirmPw5.setText(s.charAt(4)+"");
			_confirmPw6.setText("");
		}
		else if(s.length() == 6)
		{
			// The sixth character hides the keyboard and submits at once, without a button press.
			// Lengths above six change no box.
			_confirmPw6.setText(s.charAt(5)+"");
			hideSoftKeyboard(_confirmPw6);
			
			submitConfirmPw();
		}
		
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// All six boxes behave alike: gaining focus passes it to _confirmPw and opens the
		// keyboard, so a tap on any box returns input to the real field.
		int id = v.getId();

		switch (id) {
		case R.id.confirm_pw_1:

			if(hasFocus)
			{
				setFocus(_confirmPw);
				showSoftKeyboard(_confirmPw);
				
			}
			
			break;
		case R.id.confirm_pw_2:

			if(hasFocus)
			{
				setFocus(_confirmPw);
				showSoftKeyboard(_confirmPw);
				
			}
			
			
			break;
		case R.id.confirm_pw_3:
			
			if(hasFocus)
			{
				setFocus(_confirmPw);
				showSoftKeyboard(_confirmPw);
			}
			
			break;
		case R.id.confirm_pw_4:
			
			if(hasFocus)
			{
				setFocus(_confirmPw);
				showSoftKeyboard(_confirmPw);
			}
			
			break;
		case R.id.confirm_pw_5:
			
			if(hasFocus)
			{
				setFocus(_confirmPw);
				showSoftKeyboard(_confirmPw);
			}
			
			break;
		case R.id.confirm_pw_6:
			
			if(hasFocus)
			{
				setFocus(_confirmPw);
				showSoftKeyboard(_confirmPw);
			}

			break;
		default:
			break;
		}
		
		
	}
	
	/**
	 * Flag 0 requests the keyboard without forcing it; a null field is ignored.
	 */
	public void showSoftKeyboard(EditText editText)
	{
		if (editText != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(editText, 0);
		}
	}
	
	private void setFocusedPinBackground(EditText editText) {
		setViewBackground(editText, getResources().getDrawable(R.drawable.ic_launcher));
	}
	
	/**
	 * Also makes the field focusable in touch mode, because requestFocus from code fails for a
	 * view that is not focusable in the current mode.
	 */
	public static void setFocus(EditText editText) {
		if (editText != null) {
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
			editText.requestFocus();
		}
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		
		// Handles only delete pressed on _confirmPw. It clears the box for the current length,
		// then drops the last character; the shortened text fires onTextChanged, which rewrites
		// the boxes again. Returning true consumes delete so the field's own deletion does not
		// also run; other keys return false and are handled normally.
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
			int id = view.getId();

			switch (id) {
			case R.id.confirm_pw:
				switch (keyCode) {

					case KeyEvent.KEYCODE_DEL:
						
						if(_confirmPw.getText().length() == 6)
			            {
							_confirmPw6.setText("");
			            }
						else if(_confirmPw.getText().length() == 5)
			            {
							_confirmPw5.setText("");
			            }
						else if(_confirmPw.getText().length() == 4)
			            {
							_confirmPw4.setText("");
			            }
						else if(_confirmPw.getText().length() == 3)
			            {
							_confirmPw3.setText("");
			            }
						else if(_confirmPw.getText().length() == 2)
			            {
							_confirmPw2.setText("");
			            }
						else if(_confirmPw.getText().length() == 1)
			            {
							_confirmPw1.setText("");
			            }
						
						// The guard keeps delete on an empty field from calling subSequence with a
						// negative end.
						if (_confirmPw.length() > 0) {
							_confirmPw.setText(_confirmPw.getText().subSequence(0, _confirmPw.length() - 1));
						}

			            return true;

						
				}

			}
		}
		
		
		
        return false;
	}
	/**
	 * setBackground exists from API 16 onward; older versions use setBackgroundDrawable. A null
	 * view or drawable does nothing.
	 */
	public void setViewBackground(View view, Drawable background) {
		if (view == null || background == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}
	
	private void setDefaultPinBackground(EditText editText) {
		setViewBackground(editText, getResources().getDrawable(R.drawable.ic_launcher));
	}
	
	/**
	 * Uses the given field's window token, so the field must be attached to a window for the
	 * keyboard to close.
	 */
	public void hideSoftKeyboard(EditText editText){
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
}
