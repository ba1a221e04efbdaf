/*
 * Handles a return from Stripe that arrives as a URI. The URI's "source" query parameter is
 * registered as a payment method for the Stripe customer id stored in preferences. The activity
 * registers itself as the AppManager server listener before sending the request, and
 * onServerResponse logs the "data" field when the reply's "from" is "createPaymentMethod". The
 * _listenerSet flag records that registration, so onPause unregisters only when this activity
 * actually registered.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StripeResponseActivity extends Activity implements OnServerResponseListener{
    private static final String DEBUG_TAG = "StripeResponseActivity";

    private String _stripeCustId;
    private AppManager appManager;
    private UserConfig userConfig;
    private boolean _listenerSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        userConfig = UserConfig.getInstance(this);
        appManager = AppManager.getInstance(this);
        // Missing preference values default to an empty customer id, which is still passed to the
        // request below.
        _stripeCustId = (String)userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_stripe_response);

        Intent intent = getIntent();
        // The request is sent only when the launch intent has a URI with a query string. Otherwise
        // the activity just shows its layout and never registers as listener.
        if(intent.getData() != null && intent.getData().getQuery() != null){
            String _env = intent.getData().getHost();
            String client_secret = intent.getData().getQueryParameter("client_secret");
            String source = intent.getData().getQueryParameter("source");
            String livemode = intent.getData().getQueryParameter("livemode");
            appManager.setOnServerResponseListener(this);
            _listenerSet = true;
            // The listener is set before the request is sent so that the reply reaches
            // onServerResponse.
            appManager.createStripePaymentMethod("source", source, _stripeCustId);
        }
    }

    @Override
    public void onServerResponse(byte[] responseData) {
        // The reply is decoded with the platform default charset. Replies without a "from" key
        // throw JSONException and are only logged.
        String resStr = new String(responseData);
        Log.d(DEBUG_TAG, resStr);
        try {
            JSONObject json = new JSONObject(resStr);
            String from = json.getString("from");
            if(from.equalsIgnoreCase("createPaymentMethod")){
                String data = json.getString("data");
                Log.d(DEBUG_TAG, "data: "+data);
            }
        } catch (JSONException e) {
            Log.i(DEBUG_TAG, "ERROR", e);
        }
    }

    @Override
    public void onServerError() {
        Log.d(DEBUG_TAG, "onServerError");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared while finishing, before the activity below resumes and may register itself.
        if (_listenerSet && isFinishing()) {
            appManager.setOnServerResponseListener((Activity) null);
            _listenerSet = false;
        }
    }
}
