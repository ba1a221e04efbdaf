/*
 * Collects a six-digit current payment PIN and then passes it on to PaymentPasswordNewFragment.
 * Keystrokes land in one entry field, current_pw. Its text watcher copies each character into six
 * single-character boxes and blanks the boxes after it; reaching six characters hides the keyboard
 * and submits. Touching any box sends focus back to the entry field. A delete key on that field
 * clears the last filled box and drops one character. Submitting, by button or by the sixth
 * character, rejects any trimmed length other than six with an alert; otherwise it replaces
 * fragment_container with the next fragment carrying the PIN.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is its own click, text, focus and key listener, so each handler switches on the
 * view id to tell its sources apart.
 */
public class PaymentPasswordFragment extends Fragment implements OnServerResponseListener,
		View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

    private static final String DEBUG_TAG = "PaymentPasswordFragment";

    private AppManager appManager;
    private UserConfig userConfig;

    /**
     * _currentPw holds the real typed value; _currentPw1 to _currentPw6 each display one character
     * and are rewritten from it on text changes.
     */
    private EditText _currentPw, _currentPw1, _currentPw2, _currentPw3, _currentPw4, _currentPw5, _currentPw6;
    private Button _submitBtn;
    private ProgressDialog _progressDialog;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so any data
     * must arrive through setArguments rather than constructor parameters.
     */
    public PaymentPasswordFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        // Both singletons are looked up through the hosting activity, which is attached by the
        // time onCreate runs.
        appManager = AppManager.getInstance(getActivity());
        userConfig = UserConfig.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_password, null);

        // Get UI Object
        _currentPw = (EditText) view.findViewById(R.id.current_pw);
        _currentPw1 = (EditText) view.findViewById(R.id.current_pw_1);
        _currentPw2 = (EditText) view.findViewById(R.id.current_pw_2);
        _currentPw3 = (EditText) view.findViewById(R.id.current_pw_3);
        _currentPw4 = (EditText) view.findViewById(R.id.current_pw_4);
        _currentPw5 = (EditText) view.findViewById(R.id.current_pw_5);
        _currentPw6 = (EditText) view.findViewById(R.id.current_pw_6);

        // call back to change the focus between edittext
        _currentPw.addTextChangedListener(this);
        _currentPw1.setOnFocusChangeListener(this);
        _currentPw2.setOnFocusChangeListener(this);
        _currentPw3.setOnFocusChangeListener(this);
        _currentPw4.setOnFocusChangeListener(this);
        _currentPw5.setOnFocusChangeListener(this);
        _currentPw6.setOnFocusChangeListener(this);
        _currentPw1.setOnKeyListener(this);
        _currentPw2.setOnKeyListener(this);
        _currentPw3.setOnKeyListener(this);
        _currentPw4.setOnKeyListener(this);
        _currentPw5.setOnKeyListener(this);
        _currentPw6.setOnKeyListener(this);
        _currentPw.setOnKeyListener(this);


        _submitBtn = (Button)view.findViewById(R.id.current_pw_button_submit);
        _submitBtn.setOnClickListener(this);

        // The keyboard is forced open once the view is attached, so the user can type before touching
        // any box.
        _currentPw.post(new Runnable() {
            @Override
            public void run() {
                setFocus(_currentPw);
                InputMethodManager imm = (InputMethodManager) _currentPw.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(_currentPw, InputMethodManager.SHOW_FORCED);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onServerResponse(byte[] data) {

    }

    @Override
    public void onServerError() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.current_pw_button_submit:
                submitCurrentPw();
                break;
            default:
                break;
        }
    }

    private void submitCurrentPw() {
        // Trimming means leading or trailing spaces do not count toward the six; for example "
        // 12345" trims to five characters and is rejected.
        String currentPw = _currentPw.getText().toString().trim();

        Log.i(DEBUG_TAG, "currentPw length: " + currentPw.length());

        // check current password length
        if( currentPw.length() != 6 ){

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle("Error");
                    alert.setMessage(R.string.payment_password);
                    // The Continue handler does nothing itself; AlertDialog closes on a button
                    // press, which returns the user to the entry.
                    alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alert.show();
                }
            });

        } else {

            Map<String, String> params = new HashMap<String, String>();
            params.put("currentPw", currentPw);

            Bundle bundle = new Bundle();
            // The PIN travels as a String argument under the key current_pwd, which the next
            // fragment has to read with that same key.
            bundle.putSerializable("current_pwd", currentPw);

            Fragment PaymentPasswordNewFragment = new PaymentPasswordNewFragment();
            PaymentPasswordNewFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // The fragment is tagged by its class name, and the transaction is not added to the
            // back stack, so Back does not undo this replacement.
            fragmentTransaction.replace(R.id.fragment_container, PaymentPasswordNewFragment, PaymentPasswordNewFragment.class.getName());
            fragmentTransaction.commit();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeping the cursor at the end makes each typed character append, which the mapping below
        // relies on: the character at index n-1 is always the newest.
        _currentPw.setSelection(_currentPw.getText().length());
        // The branch depends on the new length n: box n shows s.charAt(n-1) and the boxes after n
        // are blanked. For example, text "123" sets box 3 to "3" and empties boxes 4 to 6, while
        // boxes 1 and 2 keep the values written by earlier changes.
        if (s.length() == 0) {
            _currentPw1.setText("");
        } else if (s.length() == 1) {
            _currentPw1.setText(s.charAt(0) + "");
            _currentPw2.setText("");
            _currentPw3.setText("");
            _currentPw4.setText("");
            _currentPw5.setText("");
            _currentPw6.setText("");
        } else if (s.length() == 2) {
            _currentPw2.setText(s.charAt(1) + "");
            _currentPw3.setText("");
            _currentPw4.setText("");
            _currentPw5.setText("");
            _currentPw6.setText("");
        } else if (s.length() == 3) {
            _currentPw3.setText(s.charAt(2) + "");
            _currentPw4.setText("");
            _currentPw5.setText("");
            _currentPw6.setText("");
        } else if (s.length() == 4) {
            _currentPw4.setText(s.charAt(3) + "");
            _currentPw5.setText("");
            _currentPw6.setText("");
        } else if (s.length() == 5) {
            _currentPw5.setText(s.charAt(4) + "");
            _currentPw6.setText("");
        } else if (s.length() == 6) {
            _currentPw6.setText(s.charAt(5) + "");
            hideSoftKeyboard(_currentPw6);

            submitCurrentPw();
        } else
            return;
    }

    /**
     * If focus is on, show keyboard on screen.
     *
     * @param v
     * @param hasFocus
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Every box case does the same thing: the box never keeps focus and hands it to the entry
        // field, so the next keystroke reaches the text watcher.
        switch (v.getId()) {
            case R.id.current_pw_1:
                if (hasFocus) {
                    setFocus(_currentPw);
                    showSoftKeyboard(_currentPw);
                }
                break;
            case R.id.current_pw_2:
                if (hasFocus) {
                    setFocus(_currentPw);
                    showSoftKeyboard(_currentPw);
                }
                break;
            case R.id.current_pw_3:
                if (hasFocus) {
                    setFocus(_currentPw);
                    showSoftKeyboard(_currentPw);
                }
                break;
            case R.id.current_pw_4:
                if (hasFocus) {
                    setFocus(_currentPw);
                    showSoftKeyboard(_currentPw);
                }
                break;
            case R.id.current_pw_5:
                if (hasFocus) {
                    setFocus(_currentPw);
                    showSoftKeyboard(_currentPw);
                }
                break;
            case R.id.current_pw_6:
                if (hasFocus) {
                    setFocus(_currentPw);
                    showSoftKeyboard(_currentPw);
                }
                break;
        }
    }


    /**
     * Show keyboard on screen programmatically
     *
     * @param editText
     */
    public void showSoftKeyboard(EditText editText) {
        if (editText != null) {
            // Flag 0 asks for the keyboard without forcing it, unlike the SHOW_FORCED request made
            // when the view is first shown.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * Set focused background to textview
     *
     * @param editText
     */
    private void setFocusedPinBackground(EditText editText) {
        // Both pin background helpers pass R.drawable.ic_launcher to setViewBackground, so the
        // focused and default looks use the same drawable.
        setViewBackground(editText, this.getResources().getDrawable(R.drawable.ic_launcher));
    }


    /**
     * Set Focus programmatically
     *
     * @param editText
     */
    public static void setFocus(EditText editText) {
        if (editText != null) {
            // requestFocus does nothing on a view that is not focusable, so both focus flags are
            // set first.
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
        }
    }

    /**
     * Using this call back method we will handle controls
     * by del key press.
     *
     * @param v
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled; the matching ACTION_UP reaches the final return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.current_pw:
                    // Deletion is done by hand and the key is consumed. For example, text "1234"
                    // clears box 4, then setText("123") fires onTextChanged with length 3, which
                    // rewrites box 3 and blanks boxes 4 to 6. Returning true keeps the field from
                    // also handling the delete key itself.
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // Edittext 에서 지우기를 누른경우에만

                        if( _currentPw.getText().length() == 6 ){
                            // 마지막 자리가 지워지는상황
                            _currentPw6.setText("");
                        } else if( _currentPw.getText().length() == 5 ){
                            _currentPw5.setText("");
                        } else if( _currentPw.getText().length() == 4 ){
                            _currentPw4.setText("");
                        } else if( _currentPw.getText().length() == 3 ){
                            _currentPw3.setText("");
                        } else if( _currentPw.getText().length() == 2 ){
                            _currentPw2.setText("");
                        } else if( _currentPw.getText().length() == 1 ){
                            _currentPw1.setText("");
                        }
                        // The length check guards against subSequence(0, -1) on an empty field,
                        // which would throw.
                        if( _currentPw.length() > 0 )_currentPw.setText(_currentPw.getText().subSequence(0, _currentPw.length() - 1));

                        return true;
                    }
                // Since there is no break above, a non-delete key on the entry field falls through
                // to here. Keys from the six boxes also land here, and returning false lets normal
                // key handling continue.
                default:
                    return false;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public void setViewBackground(View view, Drawable background) {
        // A null view or a null drawable is ignored without any change.
        if (view == null || background == null) {
            return;
        }

        // setBackground exists only from API 16 (JELLY_BEAN); older devices take the deprecated
        // setBackgroundDrawable, which the suppression annotation covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * Set background to textview
     *
     * @param pinBox
     */
    private void setDefaultPinBackground(EditText pinBox) {
        setViewBackground(pinBox, this.getResources().getDrawable(R.drawable.ic_launcher));
    }


    /**
     * Hide keyboard from screen programmatically
     *
     * @param pinBox
     */
    public void hideSoftKeyboard(EditText pinBox) {
        if (pinBox != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The given box's window token identifies which window's keyboard to close, and flag 0
            // puts no conditions on hiding it.
            imm.hideSoftInputFromWindow(pinBox.getWindowToken(), 0);
        }
    }

}
