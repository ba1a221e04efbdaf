/*
 * Collects a six-character payment password for a transaction passed in by intent, submits it, and
 * routes to a result screen. The single EditText _confirmPw holds the real input. onTextChanged
 * mirrors each character into six one-character boxes, and any focus on a box is sent back to
 * _confirmPw. At the sixth character the keyboard is hidden and submitConfirmPw sends the request.
 * onServerResponse or onServerError then tell the shared socket the outcome, leave the transaction
 * room, close the socket and open PaymentResultActivity, except for one error code, which shows an
 * alert and keeps this screen open.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.github.nkzawa.socketio.client.Socket;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.network.SocketIOManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentPasswordConfirmActivity extends Activity implements HeaderFragment.OnButtonClickListener, View.OnClickListener, OnServerResponseListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

  private static final String DEBUG_TAG = "PPwConfirmActivity";

  private HeaderFragment _headerFragment;
  private Button _submitBtn;
  /**
   * Reassigned on each submit. Both server callbacks dismiss it, so they expect submitConfirmPw or
   * listenAndShowProgress to have run first.
   */
  private ProgressDialog _progressDialog;
  /**
   * The only field whose text is sent as the password; the six numbered boxes below only display
   * its characters.
   */
  private EditText _confirmPw;
  private EditText _confirmPw1;
  private EditText _confirmPw2;
  private EditText _confirmPw3;
  private EditText _confirmPw4;
  private EditText _confirmPw5;
  private EditText _confirmPw6;
  private String _deviceData;
  private UserConfig userConfig;
  private AppManager appManager;
  /**
   * Transaction and shop details copied from the intent extras in onCreate. A missing key gives
   * "", but if the intent has no extras at all, every one stays null.
   */
  String _paymentNonce, _defaultPMToken, _transactionCurrency, _transactionMerchantStaff, _transactionNumber, _transactionId, _payAmount, _payCash, _payGroupDollar, _memberId, _shopId, _companyId, _shopLang, _shopIcon, _shopName, _shopAddress;

  private String _paymentResult;
  private SocketIOManager socketIO;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d(DEBUG_TAG, "onCreate");

    // requestWindowFeature must run before setContentView, or Android throws an
    // AndroidRuntimeException.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_payment_password_confirm);
    _headerFragment = (HeaderFragment)getFragmentManager().findFragmentById(R.id.content_fragment_header);
    _headerFragment.setButtonsEnable(true, false);
    _headerFragment.setSearchEnable(false);
    // The left header button acts as back; onHeaderButtonClick handles it.
    _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

    Bundle activityBundle = getIntent().getExtras();
    if (activityBundle != null) {
      // Each extra is cast to String, and a missing key falls back to "" so later putExtra and
      // transactionProcess calls get a value.
      _transactionNumber            = (activityBundle.containsKey("transaction_number")) ? (String)activityBundle.get("transaction_number") : "";
      _transactionCurrency          = (activityBundle.containsKey("transaction_currency")) ? (String)activityBundle.get("transaction_currency") : "";
      _transactionMerchantStaff     = (activityBundle.containsKey("transaction_merchant_staff_id")) ? (String)activityBundle.get("transaction_merchant_staff_id") : "";
      _payAmount                    = (activityBundle.containsKey("transaction_amount")) ? (String)activityBundle.get("transaction_amount") : "";
      _payCash                      = (activityBundle.containsKey("transaction_cash")) ? (String)activityBundle.get("transaction_cash") : "";
      _payGroupDollar               = (activityBundle.containsKey("transaction_groupdollar")) ? (String)activityBundle.get("transaction_groupdollar") : "";
      _memberId                     = (activityBundle.containsKey("mem_id")) ? (String)activityBundle.get("mem_id") : "";
      _shopId                       = (activityBundle.containsKey("shop_id")) ? (String)activityBundle.get("shop_id") : "";
      _companyId                    = (activityBundle.containsKey("company_id")) ? (String)activityBundle.get("company_id") : "";
      _shopLang                     = (activityBundle.containsKey("lang")) ? (String)activityBundle.get("lang") : "";
      _shopIcon                     = (activityBundle.containsKey("shop_icon")) ? (String)activityBundle.get("shop_icon") : "";
      _shopName                     = (activityBundle.containsKey("shop_name")) ? (String)activityBundle.get("shop_name") : "";
      _shopAddress                  = (activityBundle.containsKey("_shopAddress")) ? (String)activityBundle.get("_shopAddress") : "";
    }

    appManager = AppManager.getInstance(this);
    userConfig = UserConfig.getInstance(this);
    socketIO = SocketIOManager.getInstance();

    _confirmPw = (EditText) findViewById(R.id.confirm_pw);
    _confirmPw1 = (EditText) findViewById(R.id.confirm_pw_1);
    _confirmPw2 = (EditText) findViewById(R.id.confirm_pw_2);
    _confirmPw3 = (EditText) findViewById(R.id.confirm_pw_3);
    _confirmPw4 = (EditText) findViewById(R.id.confirm_pw_4);
    _confirmPw5 = (EditText) findViewById(R.id.confirm_pw_5);
    _confirmPw6 = (EditText) findViewById(R.id.confirm_pw_6);
    // Only _confirmPw gets the text watcher. The boxes get focus listeners so they can hand focus
    // back, and all seven get the key listener, though onKey acts only for _confirmPw.
    _confirmPw.addTextChangedListener(this);
    _confirmPw1.setOnFocusChangeListener(this);
    _confirmPw2.setOnFocusChangeListener(this);
    _confirmPw3.setOnFocusChangeListener(this);
    _confirmPw4.setOnFocusChangeListener(this);
    _confirmPw5.setOnFocusChangeListener(this);
    _confirmPw6.setOnFocusChangeListener(this);

    _confirmPw1.setOnKeyListener(this);
    _confirmPw2.setOnKeyListener(this);
    _confirmPw3.setOnKeyListener(this);
    _confirmPw4.setOnKeyListener(this);
    _confirmPw5.setOnKeyListener(this);
    _confirmPw6.setOnKeyListener(this);
    _confirmPw.setOnKeyListener(this);

    _submitBtn = (Button) findViewById(R.id.confirm_pw_button_submit);
    _submitBtn.setOnClickListener(this);
    // The code here never makes this button visible again, so submission comes from onTextChanged
    // when the sixth character is entered.
    _submitBtn.setVisibility(View.GONE);
  }

  @Override
  protected void onStart() {
    super.onStart();

    Log.d(DEBUG_TAG, "onStart");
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
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.confirm_pw_button_submit:{
        // Process to next step
        submitConfirmPw();
        break;
      }
    }
  }

  /**
   * Does the same dialog and listener setup as submitConfirmPw, but sends no request.
   */
  public void listenAndShowProgress() {
    appManager.setOnServerResponseListener(this);
    _progressDialog = ProgressDialog.show(
            PaymentPasswordConfirmActivity.this, "",
            getString(R.string.loading_data_from_server), true);
  }

  /**
   * The dialog is shown before the request is sent, so a quick reply finds _progressDialog set.
   * The listener is registered before transactionProcess so the reply reaches this activity's
   * onServerResponse.
   */
  private void submitConfirmPw() {

    String confirmPw = _confirmPw.getText().toString().trim();

    _progressDialog = ProgressDialog.show(
            PaymentPasswordConfirmActivity.this, "",
            getString(R.string.loading_data_from_server), true);

    appManager.setOnServerResponseListener(this);
    appManager.transactionProcess(_transactionNumber, _companyId, _shopId, _shopLang, confirmPw);
  }

  @Override
  public void onServerResponse(byte[] responseData) {

    // Dismissed before parsing, so the dialog closes whatever the reply contains.
    _progressDialog.dismiss();
    Log.i(DEBUG_TAG, "onServerResponse");

    // Decoded with the platform default charset.
    String jsonData = new String(responseData);
    Log.d(DEBUG_TAG, jsonData);
    try {
      JSONObject obj = new JSONObject(jsonData);
      // The reply carries "from", "status" and "data", where data is a JSON string, and on failure
      // "error", a JSON string with "code" and a "msg" JSON string keyed by language, of which
      // "zh" is read. Replies whose "from" is not transactionProcess are ignored apart from
      // closing the dialog.
      String from = obj.getString("from");
      if (from.equalsIgnoreCase("transactionProcess")) {
        final String status = obj.getString("status");
        final String transaction = obj.getString("data");
        // Only the string "1" counts as success; any other status takes the error branch.
        if (status.equals("1")) {
          JSONObject result = new JSONObject(transaction);
          String transaction_number = result.getString("transaction_number");
          // Leave
          Socket socket = socketIO.getSocket();
          // Room messages use the transaction number from the intent, while the result screen gets
          // the number the server returned.
          socket.emit("payment-success-message", _transactionNumber);
          socket.emit("leave-room", _transactionNumber);
          socket.disconnect();
          socket.close();
          // Process
          Intent in = new Intent(this, PaymentResultActivity.class);
          // If the server result lacks one of these fields, the exception is logged and the
          // activity is not finished, even though the socket is already closed.
          try {
            in.putExtra("success", "1");
            in.putExtra("transaction_number", transaction_number);
            in.putExtra("amount", result.getString("transaction_amount"));
            in.putExtra("shop_id", _shopId);
            in.putExtra("shop_lang", _shopLang);
            in.putExtra("shop_name", result.getString("shop_name"));
            in.putExtra("transaction_cash", result.getString("transaction_cash"));
            in.putExtra("transaction_groupdollar", result.getString("transaction_groupdollar"));
            startActivity(in);
            finish();
          } catch (JSONException e) {
            Log.e(DEBUG_TAG, "ERROR", e);
          }
        } else {
          String error = obj.getString("error");
          JSONObject error_obj = new JSONObject(error);
          final String code = error_obj.getString("code");
          String msgJSON = error_obj.getString("msg");
          JSONObject msg_obj = new JSONObject(msgJSON);
          final String msg = msg_obj.getString("zh");

          Log.i(DEBUG_TAG, "code: " + code);
          Log.i(DEBUG_TAG, "msg: " + msg);

          // For this code only the alert appears. The socket stays in the room and the activity
          // stays open, so the user can clear the boxes and enter the password again.
          if (code.equals("040502")) {
            // 密碼錯誤
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(PaymentPasswordConfirmActivity.this);
                alert.setTitle("Error: " + code);
                alert.setMessage(msg);
                alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // do nothing
                  }
                });
                alert.show();
              }
            });
          } else {
            // 交易失敗
            // Leave
            Socket socket = socketIO.getSocket();
            socket.emit("payment-fail-message", _transactionNumber);
            socket.emit("leave-room", _transactionNumber);
            socket.disconnect();
            socket.close();
            // Process
            Intent in = new Intent(this, PaymentResultActivity.class);
            in.putExtra("success", "0");
            in.putExtra("transaction_number", _transactionNumber);
            in.putExtra("amount", _payAmount);
            in.putExtra("code", code);
            in.putExtra("msg", msg);
            startActivity(in);
            finish();
          }
        }
      }
    } catch (JSONException e) {
      _progressDialog.dismiss();
    }
  }

  @Override
  public void onServerError() {
    Log.i(DEBUG_TAG, "onServerError");
    _progressDialog.dismiss();
    // Leave
    Socket socket = socketIO.getSocket();
    socket.emit("payment-fail-message", _transactionNumber);
    socket.emit("leave-room", _transactionNumber);
    socket.disconnect();
    socket.close();
    // Process
    Intent in = new Intent(this, PaymentResultActivity.class);
    in.putExtra("success", "0");
    in.putExtra("transaction_number", _transactionNumber);
    in.putExtra("amount", _payAmount);
    startActivity(in);
    finish();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void afterTextChanged(Editable editable) {

  }

  /**
   * Works from the new length alone. For example, typing "1" then "2" gives length 2, so box 2
   * shows "2" and boxes 3 to 6 are cleared, while box 1 keeps the "1" set at length 1. Lengths
   * above six match no branch.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

    Log.i(DEBUG_TAG, "s length: " + s.length());

    // Keeps the cursor at the end, so new characters are always appended and deletes always remove
    // the last one.
    _confirmPw.setSelection(_confirmPw.getText().length());

    if (s.length() == 0) {
      // Only box 1 needs clearing here, because the length-1 branch already cleared boxes 2 to 6.
      _confirmPw1.setText("");
    } else if (s.length() == 1) {
      _confirmPw1.setText(s.charAt(0) + "");
      _confirmPw2.setText("");
      _confirmPw3.setText("");
      _confirmPw4.setText("");
      _confirmPw5.setText("");
      _confirmPw6.setText("");
    } else if (s.length() == 2) {
      _confirmPw2.setText(s.charAt(1) + "");
      _confirmPw3.setText("");
      _confirmPw4.setText("");
      _confirmPw5.setText("");
      _confirmPw6.setText("");
    } else if (s.length() == 3) {
      _confirmPw3.setText(s.charAt(2) + "");
      _confirmPw4.setText("");
      _confirmPw5.setText("");
      _confirmPw6.setText("");
    } else if (s.length() == 4) {
      _confirmPw4.setText(s.charAt(3) + "");
      _confirmPw5.setText("");
      _confirmPw6.setText("");
    } else if (s.length() == 5) {
      _confirmPw5.setText(s.charAt(4) + "");
      _confirmPw6.setText("");
    } else if (s.length() == 6) {
      // Reaching six characters is the only place in the code shown here that submits; the request
      // goes out right after the keyboard is hidden.
      _confirmPw6.setText(s.charAt(5) + "");

      // Hide keyboard
      hideSoftKeyboard(_confirmPw6);

      // 關閉鍵盤後，輸入 確認密定
      submitConfirmPw();
    }
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {

    int id = view.getId();
    switch (id) {
      case R.id.confirm_pw_1:
        if (hasFocus) {
          setFocus(_confirmPw);
          showSoftKeyboard(_confirmPw);
        }
        break;
      case R.id.confirm_pw_2:
        if (hasFocus) {
          setFocus(_confirmPw);
          showSoftKeyboard(_confirmPw);
        }
        break;
      case R.id.confirm_pw_3:
        if (hasFocus) {
          setFocus(_confirmPw);
          showSoftKeyboard(_confirmPw);
        }
        break;
      case R.id.confirm_pw_4:
        if (hasFocus) {
          setFocus(_confirmPw);
          showSoftKeyboard(_confirmPw);
        }
        break;
      case R.id.confirm_pw_5:
        if (hasFocus) {
          setFocus(_confirmPw);
          showSoftKeyboard(_confirmPw);
        }
        break;
      case R.id.confirm_pw_6:
        if (hasFocus) {
          setFocus(_confirmPw);
          showSoftKeyboard(_confirmPw);
        }
        break;
    }

  }

  public void showSoftKeyboard(EditText editText) {
    if (editText != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(editText, 0);
    }
  }

  /**
   * Turns focusability on before requestFocus, because requestFocus has no effect on a view that
   * cannot take focus.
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

    boolean result = true;
    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN){

      int id = view.getId();

      switch (id) {
        case R.id.confirm_pw:
          if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Clear
            if (_confirmPw.getText().length() == 6) {
              _confirmPw6.setText("");
            } else if (_confirmPw.getText().length() == 5) {
              _confirmPw5.setText("");
            } else if (_confirmPw.getText().length() == 4) {
              _confirmPw4.setText("");
            } else if (_confirmPw.getText().length() == 3) {
              _confirmPw3.setText("");
            } else if (_confirmPw.getText().length() == 2) {
              _confirmPw2.setText("");
            } else if (_confirmPw.getText().length() == 1) {
              _confirmPw1.setText("");
            }
            if (_confirmPw.length() > 0) {
              _confirmPw.setText(_confirmPw.getText().subSequence(0, _confirmPw.length() - 1));
            }
            return result;
          }
          // Other keys on _confirmPw fall through to return false, so the EditText inserts them as
          // usual.
          break;
        default:
          // Key events on the six boxes are not consumed.
          return false;
      }
    }
    return false;
  }

  public void hideSoftKeyboard(EditText editText) {
    if (editText != null) {
      // Hides the keyboard through the window token of the given view; showSoftKeyboard instead
      // asks for it for that view directly.
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }

  @Override
  public void onHeaderButtonClick(int id) {

    switch (id) {
      case R.id.header_button_more: {
        onBackPressed();
        break;
      }
    }
  }
}
