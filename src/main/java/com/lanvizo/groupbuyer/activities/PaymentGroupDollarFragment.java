/*
 * Lets the user spend part of a fixed group-dollar balance on a payment, then passes the split to
 * the password confirmation screen. onCreate copies the payment and shop details from the fragment
 * arguments. onCreateView needs those values: it shows them, starts the amount due at the full
 * amount, and attaches a text watcher that recomputes the cash part whenever the group-dollar
 * entry changes. _needPayDb and _groupDollarUseInt are shared by the watcher and the Next button,
 * which passes their latest values on and closes the host activity.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;

public class PaymentGroupDollarFragment extends Fragment {
    private static final String DEBUG_TAG = "PGroupDollarFragment";

    EditText etGroupDollar;
    Button btnNext;

    TextView txtGroupDollar, txtExistsGroupDollar, txtAmount, txtTotal;

    String _memberId, _transactionId, _transactionNumber, _amount

    , _shopIcon, _shopName, _shopAddress;

    TextView _shopNameTextView, _shopAddressTextView;
    ImageView _shopIconImageView;

    /**
     * _groupDollarInt is the balance that can be spent, _groupDollarUseInt is the amount entered
     * and accepted, and _needPayDb is the cash still due after it.
     */
    int _groupDollarInt, _needPayInt, _groupDollarUseInt;

    Double _needPayDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(DEBUG_TAG, "onCreate");

        if (getArguments() != null) {

            _amount = getArguments().getString("amount");

            _memberId = getArguments().getString("mem_id");

            _transactionId = getArguments().getString("trans_id");

            _transactionNumber = getArguments().getString("trans_num");

            _shopIcon = getArguments().getString("shop_icon");
            _shopName = getArguments().getString("shop_name");
            _shopAddress = getArguments().getString("shop_address");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_payment_group_dollar, null);

        // _amount must be numeric text, because Double.valueOf throws on null or unparsable input;
        // the balance is fixed at 500 here.
        _needPayDb = Double.valueOf(_amount);
        _groupDollarInt = 500;

        _shopIconImageView = (ImageView) view.findViewById(R.id.shop_icon);

        _shopNameTextView = (TextView) view.findViewById(R.id.shop_name);
        _shopNameTextView.setText(_shopName);

        _shopAddressTextView = (TextView) view.findViewById(R.id.shop_address);
        _shopAddressTextView.setText(_shopAddress);

        txtExistsGroupDollar = (TextView) view.findViewById(R.id.txtExistsGroupDollar);
        txtExistsGroupDollar.setText(_groupDollarInt + "");

        txtAmount = (TextView) view.findViewById(R.id.txtAmount);
        txtAmount.setText("HK$" + _amount);

        etGroupDollar = (EditText) view.findViewById(R.id.etGroupDollar);
        etGroupDollar.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                Log.i(DEBUG_TAG, "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(DEBUG_TAG, "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {

                Log.i(DEBUG_TAG, "afterTextChanged input: " + s);

                try {
                    // Empty text counts as spending nothing, so clearing the field brings back the
                    // full amount.
                    if (s.equals("") || s.toString().equals("")) {
                        _groupDollarUseInt = 0;
                    } else {
                        // Only whole numbers parse; text such as "12.5" throws, and the catch
                        // below leaves _groupDollarUseInt, _needPayDb and the shown total as they
                        // were before this edit.
                        _groupDollarUseInt = Integer.valueOf(s.toString());
                    }

                    // Each edit starts again from the full amount, so successive edits never
                    // subtract more than once.
                    _needPayDb = Double.valueOf(_amount);

                    // The entry is applied only if it is not negative and is at most both the
                    // balance and the amount; otherwise it falls back to 0 and the full amount is
                    // due. With amount "120.5", entering 20 gives 100.5 due, while 600 or 130
                    // gives 0 used and 120.5 due. BigDecimal does the subtraction on the decimal
                    // forms of the values.
                    if (_groupDollarUseInt >= 0 && _groupDollarInt >= _groupDollarUseInt && _needPayDb >= _groupDollarUseInt)
                        _needPayDb = BigDecimal.valueOf(_needPayDb).subtract(BigDecimal.valueOf(_groupDollarUseInt)).doubleValue();
                    else
                        _groupDollarUseInt = 0;

                    // txtTotal is assigned further down in onCreateView, so this line depends on
                    // that having happened before any text change arrives.
                    txtTotal.setText("HK$" + _needPayDb);

                } catch (Exception e) {
                    Log.e(DEBUG_TAG, "ERROR", e);
                }
            }
        });

        txtTotal = (TextView) view.findViewById(R.id.txtTotal);
        txtTotal.setText("HK$" + _needPayDb);

        btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Amounts are passed on as strings: cash is the text of the double still due and
                // groupdollar is the accepted whole number, for example "100.5" and "20".
                Intent in = new Intent(getActivity(), PaymentPasswordConfirmActivity.class);
                in.putExtra("amount", _amount);
                in.putExtra("cash", _needPayDb + "");
                in.putExtra("groupdollar", _groupDollarUseInt + "");
                in.putExtra("mem_id", _memberId);
                in.putExtra("trans_num", _transactionNumber);
                in.putExtra("trans_id", _transactionId);

                in.putExtra("shop_name", _shopName);
                in.putExtra("shop_icon", _shopIcon);

                startActivity(in);
                // Finishing the host activity means Back from the confirmation screen does not
                // return to this one.
                getActivity().finish();
            }
        });

        return view;
    }
}
