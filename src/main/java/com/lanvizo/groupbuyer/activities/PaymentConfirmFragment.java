/*
 * Shows the cash amount still to pay and, when Pay is pressed, hands the payment details to
 * PaymentPasswordConfirmActivity. onCreate copies six string arguments into fields, and
 * onCreateView displays the cash one. The click listener copies all six into the new activity's
 * intent under the same keys.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class PaymentConfirmFragment extends Fragment {

    private static final String DEBUG_TAG = "PConfirmFragment";

    String _amount;
    String _cash;
    String _groupDollar;
    String _memberId;
    String _transactionNumber;
    String _transactionId;

    TextView txtPay;
    Button btnPay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        // Without arguments every field stays null, so the label reads "Need to pay: $null" and
        // null extras are forwarded.
        if (getArguments() != null) {
            _amount = getArguments().getString("amount");
            _cash = getArguments().getString("cash");
            _groupDollar = getArguments().getString("groupdollar");
            _memberId = getArguments().getString("mem_id");
            _transactionNumber = getArguments().getString("trans_num");
            _transactionId = getArguments().getString("trans_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout params declared on the XML root are not applied.
        View rootView = inflater.inflate(R.layout.fragment_payment_confirm, null);

        txtPay = (TextView) rootView.findViewById(R.id.txtAmount);
        txtPay.setText("Need to pay: $" + _cash);

        btnPay = (Button) rootView.findViewById(R.id.btnPay);
        btnPay.setText("Pay");
        btnPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The extras reuse the argument keys read in onCreate, so each value passes
                // through under the same name.
                Intent in = new Intent(getActivity(), PaymentPasswordConfirmActivity.class);
                in.putExtra("amount", _amount);
                in.putExtra("cash", _cash);
                in.putExtra("groupdollar", _groupDollar);
                in.putExtra("mem_id", _memberId);
                in.putExtra("trans_num", _transactionNumber);
                in.putExtra("trans_id", _transactionId);
                startActivity(in);

            }
        });

        return rootView;
    }

}
