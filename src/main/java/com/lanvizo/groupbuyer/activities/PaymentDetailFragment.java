/*
 * Fragment form of the transaction detail screen: it fetches one transaction's details through
 * AppManager, shows them, and hands the values to PaymentPasswordConfirmActivity. onCreate
 * registers the fragment as the response listener and, when arguments are present, shows a
 * progress dialog and sends the request; onCreateView binds the views and the Next button.
 * onServerResponse parses the reply as a flat JSON object, stores the fields and updates the views
 * on the host activity's UI thread. onServerError only dismisses the dialog.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailFragment extends Fragment implements OnServerResponseListener {

	private static final String DEBUG_TAG = "PDetailFragment";

	/**
	 * The full pattern parses transaction_created_at; the other two render its date part and its
	 * hours-and-minutes part.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	private AppManager appManager;
    private ProgressDialog _progressDialog;

    //declaration from JSONObject response
    String _transactionNumber, _shopName, _shopAddress, _shopIcon, _createdAt;
    String _amount, _groupdollar, _cash;

    /**
     * _transactionId is read from the response and forwarded as trans_id; it is never displayed.
     */
    String _transactionId, _memberId;
    String _shopLang, _shopId, _companyId;

    //View Components

    TextView _shopNameTextView, _shopAddressTextView, _tracsactionNumberTextView,
            _dateTextView, _timeTextView,
            _customField1NameTextView, _customField2NameTextView, _customField3NameTextView,
            _customField1TextView, _customField2TextView, _customField3TextView,
            _amountTextView;
    ImageView _shopIconImageView;

	Button btnNext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Log.d(DEBUG_TAG, "onCreate");

        appManager = AppManager.getInstance(getActivity());
		// The listener is registered before the request below, so the reply is delivered to this
		// fragment.
		appManager.setOnServerResponseListener(this);

		// Without arguments, no request is made and no progress dialog is created.
		if (getArguments() != null) {
            _transactionNumber = getArguments().getString("transaction_number");
			_memberId = (String) UserConfig.getInstance(getActivity())
				.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), 
					"", UserConfig.SHARE_PREFERENCES_MODE_STRING);

            // The language code is always sent as "1".
            _shopLang = "1";
            _shopId = getArguments().getString("shop_id");
            _companyId = getArguments().getString("company_id");

            _progressDialog = _progressDialog.show(getActivity(), "", getString(R.string.loading_data_from_server), true);
            appManager.getTransactionDetail(_transactionNumber, _shopId, _companyId, _shopLang, _memberId);

        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout is inflated without a parent, so the root's XML layout parameters are not
		// resolved against a container.
		View view = inflater.inflate(R.layout.fragment_payment_detail, null);

        _shopIconImageView = (ImageView) view.findViewById(R.id.shop_icon);
        _shopNameTextView = (TextView) view.findViewById(R.id.shop_name);
        _shopAddressTextView = (TextView) view.findViewById(R.id.shop_address);
        _tracsactionNumberTextView = (TextView) view.findViewById(R.id.txt_transaction_number);
        _dateTextView = (TextView) view.findViewById(R.id.txt_date);
        _timeTextView = (TextView) view.findViewById(R.id.txt_time);

        _customField1NameTextView = (TextView) view.findViewById(R.id.name_custom_field1);
        _customField2NameTextView = (TextView) view.findViewById(R.id.name_custom_field2);
        _customField3NameTextView = (TextView) view.findViewById(R.id.name_custom_field3);
        _customField1TextView = (TextView) view.findViewById(R.id.txt_custom_field1);
        _customField2TextView = (TextView) view.findViewById(R.id.txt_custom_field2);
        _customField3TextView = (TextView) view.findViewById(R.id.txt_custom_field3);

        _amountTextView = (TextView) view.findViewById(R.id.txt_amount);
		btnNext = (Button)view.findViewById(R.id.btnNext);
		
		btnNext.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The extras use keys such as amount, trans_num and trans_id, which differ from
				// the activity version's keys. The ""+ form turns a null cash into the text
				// "null". The host activity is finished, so Back does not return to this screen.
				Intent intent = new Intent(getActivity(), PaymentPasswordConfirmActivity.class);
        		intent.putExtra("amount", _amount);
        		intent.putExtra("cash", ""+_cash);
        		intent.putExtra("groupdollar", _groupdollar);
        		intent.putExtra("mem_id", _memberId);
        		intent.putExtra("trans_num", _transactionNumber);
        		intent.putExtra("trans_id", _transactionId);
        		intent.putExtra("shop_name", _shopName);
        		intent.putExtra("shop_icon", _shopIcon);
                intent.putExtra("shop_address", _shopAddress);
        		startActivity(intent);
				getActivity().finish();
			}
		});

        return view;
	}

    @Override
    public void onServerResponse(byte[] responseData) {
        String response = new String(responseData);
        Log.d(DEBUG_TAG, response);

        // The text "-1" is treated as a no-data reply: nothing is parsed, but the dialog is still
        // dismissed below.
        if (!response.equals("-1")) {
            try {
                // The reply is the transaction object itself, with no from/status wrapper. A
                // missing key throws, and only the stack trace is printed.
                JSONObject obj = new JSONObject(response);

                _shopName = obj.getString("shop_name");
                _shopAddress = obj.getString("shop_address");
                _transactionId = obj.getString("transaction_id");
                _createdAt = obj.getString("transaction_created_at");

                final String custom_field1 = obj.getString("transaction_custom_field1");
                final String custom_field2 = obj.getString("transaction_custom_field2");
                final String custom_field3 = obj.getString("transaction_custom_field3");

                _amount = obj.getString("transaction_amount");
                _cash = obj.getString("transaction_cash");
                _groupdollar = obj.getString("transaction_groupdollar");

                // A detached fragment has no activity to post UI work to, so only the dialog is
                // dismissed.
                if (getActivity() == null) {
                    _progressDialog.dismiss();
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The icon is loaded from a fixed address rather than from the reply, and
                        // _shopIcon is cleared, so Next forwards an empty icon.
                        _shopIcon = "";
                        appManager.getImageLoader()
                                .displayImage("http://media.148apps.com/icons/59754690/59754690_180.jpg",
                                        _shopIconImageView);
                        _shopNameTextView.setText(_shopName);
                        _shopAddressTextView.setText(_shopAddress);

                        try {
                            // A stamp that does not match the full pattern leaves both the date
                            // and time views blank.
                            _dateTextView.setText(dateFormat.format(format.parse(_createdAt)));

                            _timeTextView.setText(timeFormat.format(format.parse(_createdAt)));

                        } catch (ParseException e) {
                            _dateTextView.setText("");
                            _timeTextView.setText("");
                        }

                        _tracsactionNumberTextView.setText("Transaction No: " + _transactionNumber);
                        // The number is written into the view, but the view is then hidden.
                        _tracsactionNumberTextView.setVisibility(View.GONE);

                        //customfield1
                        _customField1TextView.setText(custom_field1);

                        //customfield2
                        _customField2TextView.setText(custom_field2);

                        //customfield3
                        _customField3TextView.setText(custom_field3);

                        _amountTextView.setText("$" + _amount);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Reached for every reply except the detached case, including "-1" and parse failures, so
        // the dialog is closed whatever the reply held.
        _progressDialog.dismiss();
    }

    @Override
    public void onServerError() {
        // A server error shows no message; the dialog is dismissed and the views stay unfilled.
        _progressDialog.dismiss();
    }

}
