/*
 * Shows the details of one pending payment transaction and lets the user go on to confirm it or
 * cancel it. onCreate reads the transaction number, shop id and company id from the launching
 * intent, registers itself as AppManager's response listener, and asks for the transaction detail
 * while a progress dialog spins. onServerResponse parses the reply, stores the transaction fields
 * in this activity, and fills the views on the UI thread, or else shows an error dialog whose
 * button finishes the activity. The Next button forwards the stored fields to
 * PaymentPasswordConfirmActivity. Back tells the server the payment is cancelled over the shared
 * Socket.IO socket and then closes it.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.Socket;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.network.SocketIOManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailActivity extends Activity implements OnServerResponseListener, HeaderFragment.OnButtonClickListener {

    private static final String DEBUG_TAG = "PaymentDetailActivity";
    /**
     * Shared socket from the SocketIOManager singleton; only onBackPressed uses it, to send the
     * cancel and leave-room messages.
     */
    private SocketIOManager socketIO;

    /**
     * Parses the server's transaction_created_at stamp; dateFormat and timeFormat then render the
     * date part and the hours-and-minutes part of the parsed value. All three are used only inside
     * the UI-thread runnable.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private AppManager appManager;
    private HeaderFragment _headerFragment;
    private ProgressDialog _progressDialog;

    //declaration from JSONObject response
    String _transactionNumber, _shopName, _shopAddress, _shopIcon, _createdAt;
    /**
     * Kept as the server's strings: _amount is shown with a "$" prefix, _groupdollar is shown as
     * is, and _cash is only forwarded by the Next button.
     */
    String _amount, _groupdollar, _cash;

    String _memberId;
    /**
     * _transactionCurrency and _transactionMerchantStaff stay null until a successful response
     * fills them; they are not displayed, only forwarded to the next screen.
     */
    String _shopId, _companyId, _lang, _transactionCurrency, _transactionMerchantStaff;

    //View Components

    TextView _shopNameTextView, _shopAddressTextView, _tracsactionNumberTextView,
            _groupDollarTextView, _dateTextView, _timeTextView,
            _customField1NameTextView, _customField2NameTextView, _customField3NameTextView,
            _customField1TextView, _customField2TextView, _customField3TextView,
            _amountTextView;

    ImageView _shopIconImageView;
    LinearLayout _customField1Layout, _customField2Layout, _customField3Layout;

    Button btnNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(DEBUG_TAG, "onCreate");

        // AppManager performs the detail request and answers through onServerResponse or
        // onServerError; the socket manager is needed later for cancellation.
        appManager = AppManager.getInstance(this);
        socketIO = SocketIOManager.getInstance();

        // requestWindowFeature must run before setContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_payment_detail);

        // The header fragment exists only once setContentView has inflated the layout, so it is
        // looked up and configured after that call: search off and a back icon on the left button.
        _headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

        //read the transaction parameters passed in the intent
        final Bundle activityBundle = getIntent().getExtras();
        // Without extras, or without a transaction_number key, no request is sent and no progress
        // dialog is created, so the detail views stay unfilled.
        if (activityBundle != null) {

            if (activityBundle.containsKey("transaction_number")) {
                // The containsKey test on this line always passes, since the enclosing if already
                // required the key; shop_id and company_id fall back to an empty string when
                // absent.
                _transactionNumber = activityBundle.containsKey("transaction_number") ? (String) activityBundle.get("transaction_number") : "";
                _shopId = activityBundle.containsKey("shop_id") ? (String) activityBundle.get("shop_id") : "";
                _companyId = activityBundle.containsKey("company_id") ? (String) activityBundle.get("company_id") : "";

                // The language code is always sent as "1" and is forwarded unchanged by the Next
                // button.
                _lang = "1";

                // Member id comes from the saved login preferences and defaults to an empty string
                // when none is stored.
                _memberId = (String) UserConfig.getInstance(this)
                        .getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);

                // The listener is registered before the request is sent, so the reply is delivered
                // to this activity.
                appManager.setOnServerResponseListener(this);

                // The dialog is indeterminate and stays up until a response or error callback
                // dismisses it.
                _progressDialog = _progressDialog.show(this, "", getString(R.string.loading_data_from_server), true);
                appManager.getTransactionDetail(_transactionNumber, _shopId, _companyId, _lang, _memberId);
            }
        }

        _shopIconImageView = (ImageView) findViewById(R.id.shop_icon);
        _shopNameTextView = (TextView) findViewById(R.id.shop_name);
        _shopAddressTextView = (TextView) findViewById(R.id.shop_address);
        _tracsactionNumberTextView = (TextView) findViewById(R.id.txt_transaction_number);
        _groupDollarTextView = (TextView) findViewById(R.id.txt_groupdollar);
        _dateTextView = (TextView) findViewById(R.id.txt_date);
        _timeTextView = (TextView) findViewById(R.id.txt_time);

        _customField1Layout = (LinearLayout) findViewById(R.id.custom_field1);
        _customField2Layout = (LinearLayout) findViewById(R.id.custom_field2);
        _customField3Layout = (LinearLayout) findViewById(R.id.custom_field3);

        _customField1NameTextView = (TextView) findViewById(R.id.name_custom_field1);
        _customField2NameTextView = (TextView) findViewById(R.id.name_custom_field2);
        _customField3NameTextView = (TextView) findViewById(R.id.name_custom_field3);
        _customField1TextView = (TextView) findViewById(R.id.txt_custom_field1);
        _customField2TextView = (TextView) findViewById(R.id.txt_custom_field2);
        _customField3TextView = (TextView) findViewById(R.id.txt_custom_field3);

        _amountTextView = (TextView) findViewById(R.id.txt_amount);
        btnNext = (Button) findViewById(R.id.btnNext);

        // Pressing Next before the response arrives forwards null for every field the response
        // fills, such as shop name, amount and currency.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final Intent intent = new Intent(getApplicationContext(), PaymentPasswordConfirmActivity.class);
                intent.putExtra("transaction_number", _transactionNumber);
                intent.putExtra("transaction_currency", _transactionCurrency);
                intent.putExtra("transaction_merchant_staff_id", _transactionMerchantStaff);

                intent.putExtra("mem_id", _memberId);
                intent.putExtra("shop_id", _shopId);
                intent.putExtra("company_id", _companyId);
                intent.putExtra("lang", _lang);

                intent.putExtra("shop_icon", _shopIcon);
                intent.putExtra("shop_name", _shopName);
                intent.putExtra("shop_address", _shopAddress);

                intent.putExtra("transaction_amount", _amount);
                intent.putExtra("transaction_cash", _cash);
                intent.putExtra("transaction_groupdollar", _groupdollar);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onServerResponse(byte[] responseData) {
        // The reply is JSON with from, status and data, where data is itself JSON text for the
        // transaction. Because data is read before the status is checked, a reply without it
        // throws and ends in the generic error dialog.
        String response = new String(responseData);
        Log.d(DEBUG_TAG, response);

        try {
            JSONObject jsonObject = new JSONObject(response);

            String from = jsonObject.getString("from");
            String status = jsonObject.getString("status");


            final String data = jsonObject.getString("data");

            // A reply whose from is anything other than transactionDetail is treated as a failure
            // and gets the generic payment error.
            if (from.equalsIgnoreCase("transactionDetail")) {
                // Only status "1" counts as success; any other value takes the error branch.
                if (status.equals("1")) {
                    _progressDialog.dismiss();
                    JSONObject obj = new JSONObject(data);

                    // Each getString below throws JSONException when its key is missing, which
                    // sends the whole reply to the generic error dialog in the catch block.
                    _transactionNumber = obj.getString("transaction_number");
                    _transactionCurrency = obj.getString("transaction_currency");
                    _transactionMerchantStaff = obj.getString("transaction_merchant_staff_id");
                    _shopName = obj.getString("shop_name");
                    _shopAddress = obj.getString("shop_address");
                    _shopIcon = obj.getString("shop_profile_pic");
                    _amount = obj.getString("transaction_amount");
                    _cash = obj.getString("transaction_cash");
                    _groupdollar = obj.getString("transaction_groupdollar");
                    _createdAt = obj.getString("transaction_created_at");

                    // Captured as finals so that the UI-thread runnable can read them.
                    final String custom_field1_label = obj.getString("company_custom_field1_label");
                    final String custom_field2_label = obj.getString("company_custom_field2_label");
                    final String custom_field3_label = obj.getString("company_custom_field3_label");
                    final String custom_field1 = obj.getString("transaction_custom_field1");
                    final String custom_field2 = obj.getString("transaction_custom_field2");
                    final String custom_field3 = obj.getString("transaction_custom_field3");
                    // Views may be touched only on the main thread, so the display work is posted
                    // with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appManager.getImageLoader()
                                    .displayImage(_shopIcon, _shopIconImageView);
                            _shopNameTextView.setText(_shopName);
                            _shopAddressTextView.setText(_shopAddress);

                            try {
                                // Both views come from parsing the same stamp with the full
                                // pattern. For example, a stamp ending in 13:45:10 shows 13:45 as
                                // the time. A stamp that does not match the pattern leaves both
                                // views blank.
                                _dateTextView.setText(dateFormat.format(format.parse(_createdAt)));

                                _timeTextView.setText(timeFormat.format(format.parse(_createdAt)));

                            } catch (ParseException e) {
                                _dateTextView.setText("");
                                _timeTextView.setText("");
                            }

                            _tracsactionNumberTextView.setText("Transaction No: " + _transactionNumber);
                            // The number is written into the view, but the view is then hidden, so
                            // it is not shown.
                            _tracsactionNumberTextView.setVisibility(View.GONE);
                            _groupDollarTextView.setText(_groupdollar);

                            // A label that is null, empty, or the text "null" in any letter case
                            // hides that custom field's row; otherwise the label and the value are
                            // both shown. A JSON null read with getString comes back as the text
                            // "null", which is why that text is checked. The second and third
                            // fields follow the same rule.
                            if (null == custom_field1_label || custom_field1_label.equals("") ||custom_field1_label.equalsIgnoreCase("null")) {
                                _customField1Layout.setVisibility(View.GONE);
                            } else {
                                //customfield1
                                _customField1NameTextView.setText(custom_field1_label);
                                _customField1TextView.setText(custom_field1);
                            }
                            if (null ==custom_field2_label || custom_field2_label.equals("") || custom_field2_label.equalsIgnoreCase("null")) {
                                _customField2Layout.setVisibility(View.GONE);
                            } else {
                                //customfield2
                                _customField2NameTextView.setText(custom_field2_label);
                                _customField2TextView.setText(custom_field2);
                            }

                            if (null ==custom_field3_label ||custom_field3_label.equals("") || custom_field3_label.equalsIgnoreCase("null")) {
                                _customField3Layout.setVisibility(View.GONE);
                            } else {
                                //customfield3
                                _customField3NameTextView.setText(custom_field3_label);
                                _customField3TextView.setText(custom_field3);
                            }
                            // The amount is shown as the server's string after a "$" sign, with no
                            // number formatting.
                            _amountTextView.setText("$" + _amount);
                        }
                    });
                } else {
                    // The error value is itself JSON text holding code and msg; if it is missing
                    // or malformed, the catch block shows the generic error dialog instead.
                    String error = jsonObject.getString("error");

                    //error holds a JSON object with "code" and "msg"
                    JSONObject trans_obj = new JSONObject(error);
                    final String code = trans_obj.getString("code");
                    final String msg = trans_obj.getString("msg");

                    Log.i(DEBUG_TAG, "code: "+code);
                    Log.i(DEBUG_TAG, "msg: "+msg);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _progressDialog.dismiss();
                            // The server's code goes in the title and its message in the body;
                            // Continue finishes the activity.
                            AlertDialog.Builder alert = new AlertDialog.Builder(PaymentDetailActivity.this);
                            alert.setTitle("Error: "+code);
                            alert.setMessage(msg);
                            alert.setPositiveButton(R.string.COMMON_CONTINUE
                                    , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            alert.show();
                        }
                    });





                }

            } else {
                // Generic failure dialog; its confirm button finishes the activity, as in the
                // other failure paths.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _progressDialog.dismiss();

                        AlertDialog.Builder alert = new AlertDialog.Builder(PaymentDetailActivity.this);
                        alert.setTitle("Error");
                        alert.setMessage(getResources().getString(R.string.payment_error));
                        alert.setPositiveButton(R.string.COMMON_CONFIRM, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                        alert.show();
                    }
                });
            }
        } catch (JSONException e) {
            // Malformed JSON or any missing key lands here and gets the same generic dialog as an
            // unexpected reply.
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _progressDialog.dismiss();
                    AlertDialog.Builder alert = new AlertDialog.Builder(PaymentDetailActivity.this);
                    alert.setTitle("Error");

                    alert.setMessage(getResources().getString(R.string.payment_error));
                    alert.setPositiveButton(R.string.COMMON_CONFIRM,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    alert.show();
                }
            });
        }
    }

    @Override
    public void onServerError() {
        // A network failure shows the same generic dialog as a malformed reply.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.dismiss();
                AlertDialog.Builder alert = new AlertDialog.Builder(PaymentDetailActivity.this);
                alert.setTitle("Error");
                alert.setMessage(getResources().getString(R.string.payment_error));
                alert.setPositiveButton(R.string.COMMON_CONFIRM, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                alert.show();
            }
        });
    }

    @Override
    public void onHeaderButtonClick(int id) {
        // The header's more-button acts as back, so it goes through the same socket cleanup as the
        // system back key.
        switch (id) {
            case R.id.header_button_more:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // The cancel message and the room leave carry the transaction number and are emitted
        // before disconnect and close, so they go out while the socket is still connected.
        // super.onBackPressed runs last and finishes the activity.
        Socket socket = socketIO.getSocket();
        socket.emit("payment-cancel-message", _transactionNumber);
        socket.emit("leave-room",  _transactionNumber);
        socket.disconnect();
        socket.close();


        super.onBackPressed();
    }

}
