/*
 * A card entry screen inflated from fragment_payment_method_setting. onCreate registers it as
 * AppManager's response listener. When a reply whose from is createPaymentMethod arrives, the
 * fragment pops the back stack to return to the previous screen. Malformed replies are only
 * logged, and network errors show an alert with a Continue button.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodSettingFragment extends Fragment implements
        OnServerResponseListener {
    private final static String DEBUG_TAG = "PMSettingFragment";

    private AppManager appManager;
    private UserConfig userConfig;

    private String _stripeCustId;
    private CardInputWidget _cardInput;
    private Button _submitBtn;
    private Stripe _stripe;
    private ProgressDialog _progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        appManager = AppManager.getInstance(getActivity());
        userConfig = UserConfig.getInstance(getActivity());
        // The customer id falls back to "" when no stored value exists.
        this._stripeCustId = (String) userConfig.getAppDataByKey(
                getResources().getString(
                        R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        // Registering here routes createPaymentMethod replies to onServerResponse in this
        // fragment.
        appManager.setOnServerResponseListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_payment_method_setting, null);

        return view;
    }

    @Override
    public void onServerResponse(byte[] responseData) {
        String jsonData = new String(responseData);
        Log.d(DEBUG_TAG, jsonData);
        JSONObject obj;

        try {
            obj = new JSONObject(jsonData);
            String from = obj.getString("from");
            if (from.equalsIgnoreCase("createPaymentMethod")) {
                String data = obj.getString("data");
                Log.d(DEBUG_TAG, "data: " + data);
                if (getActivity() == null) {
                    return;
                }
                getFragmentManager().popBackStack();
            }
        } catch (JSONException e) {
            // A malformed reply is only logged; no alert is shown and the screen stays open.
            Log.i(DEBUG_TAG, "ERROR", e);
        }

    }

    @Override
    public void onServerError() {
        Log.d(DEBUG_TAG, "onServerError");
        if (getActivity() == null) {
            return;
        }

        final String title = getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE);
        final String message = getResources().getString(R.string.COMMON_NETWORK_ERROR);
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        getActivity());
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        });
    }
}
