/*
 * Lets the user pick a payment method, runs the payment in an embedded WebView, and returns the
 * outcome to the calling activity. onCreate wires the method buttons. A click reads the chosen
 * options, address and quantity from the launching intent, asks AppManager for a payment URL,
 * loads it, and swaps the method panel for the WebView. The payment page reports completion by
 * navigating to a groupbuyer: URL; the WebViewClient intercepts it, and handlePaymentResult parses
 * it into key/value pairs. Each outcome is reported through closePayment, which stores a Tag in
 * the result intent and finishes.
 */
package com.lanvizo.groupbuyer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanvizo.groupbuyer.activities.database.DealExchangeAddress;
import com.lanvizo.groupbuyer.activities.database.DealSelective;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class PaymentActivity extends Activity implements View.OnClickListener {

    private static final String DEBUG_TAG = "LoginActivity";

    /**
     * These are the intent extra keys the caller sets before launching. payByPaymentType reads
     * them again on every method click, and the quantity defaults to 0 when absent.
     */
    public static final String INTENT_SELECTED_OPTIONS = "intentSelectedOptions";
    public static final String INTENT_SELECTED_ADDRESS = "intentSelectedAddress";
    public static final String INTENT_SELECTED_QTY = "intentSelectedQty";

    /**
     * The payment method is passed to AppManager.getPaymentUrl to choose which payment URL is
     * built.
     */
    public enum Type {
        PAYPAL, GROUP_DOLLAR
    }

    /**
     * The outcome is returned under the "intentTag" extra; enums are Serializable, so putExtra
     * accepts them directly.
     */
    public enum Tag {
        PAYMENT_CANCEL, PAYMENT_SUCCEEDED, PAYMENT_FAILED, PAYMENT_REQUIRE_LOGIN
    }

    /**
     * The payment page navigates to this prefix to report a result, for example
     * groupbuyer:result=1&cancel=0.
     */
    private static final String SCHEME_GROUP_BUYER = "groupbuyer:";

    private static final String SPLIT_PARAMS = "&";
    private static final String SPLIT_KEY_VALUE = "=";

    private static final String KEY_RESULT = "result";
    private static final String KEY_REQUIRE_LOGIN = "require_login";
    private static final String KEY_ERROR = "error";
    private static final String KEY_CANCEL = "cancel";

    private WebView _webView;
    private View _methodView;

    /**
     * Shows a progress dialog while pages load and intercepts result URLs instead of loading them.
     */
    private WebViewClient _paymentWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(DEBUG_TAG, "shouldOverrideUrlLoading: " + url);
            boolean result = false;
            // Only the app scheme is consumed here. Returning false for all other URLs lets the
            // WebView follow the payment site's own redirects.
            if (url.startsWith(SCHEME_GROUP_BUYER)) {
                handlePaymentResult(url);
                result = true;
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(DEBUG_TAG, "onPageStarted");
            // A dialog is shown on every page start. onPageFinished, onReceivedError and
            // onReceivedSslError each hide it, so a load always ends with the dialog dismissed.
            DialogUtils.showProgressDialog(PaymentActivity.this, R.string.COMMON_EMPTY_STRING,
                    R.string.COMMON_PROCESSING, null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(DEBUG_TAG, "onPageFinished");
            DialogUtils.hideProgressDialog();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(DEBUG_TAG, "onReceivedError: ### " + errorCode + " - " + description);
            DialogUtils.hideProgressDialog();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e(DEBUG_TAG, "onReceivedSslError: ### " + error.getPrimaryError());
            // cancel() stops loading the page whose certificate failed instead of proceeding with
            // it.
            handler.cancel();
            DialogUtils.hideProgressDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        // Must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment);
        _methodView = findViewById(R.id.payment_layout_method);
        _webView = (WebView) findViewById(R.id.payment_webview);
        WebSettings webSettings = _webView.getSettings();
        // The class-level SuppressLint covers this call; the payment pages rely on JavaScript.
        webSettings.setJavaScriptEnabled(true);
        _webView.setWebViewClient(_paymentWebViewClient);

        ImageButton paypal = (ImageButton) findViewById(R.id.payment_button_paypal);
        paypal.setOnClickListener(this);

        Button groupDollar = (Button) findViewById(R.id.payment_button_group_dollar);
        groupDollar.setOnClickListener(this);

        Button cancel = (Button) findViewById(R.id.payment_button_cancel);
        cancel.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");
        String apiKey = getString(R.string.FLURRY_API_KEY);
        FlurryAgent.onStartSession(this, apiKey);
        EasyTracker.getInstance(this).activityStart(this);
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
        // Ends the analytics sessions begun in onStart, so each visible period is paired.
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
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
        // Back steps through the payment page history first; only when none is left does it cancel
        // and return to the caller.
        if (_webView.canGoBack()) {
            _webView.goBack();
        }
        else {
            closePayment(Tag.PAYMENT_CANCEL);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.payment_button_paypal:
            payByPaymentType(Type.PAYPAL);
            break;
        case R.id.payment_button_group_dollar:
            payByPaymentType(Type.GROUP_DOLLAR);
            break;
        case R.id.payment_button_cancel:
            closePayment(Tag.PAYMENT_CANCEL);
            break;
        }
    }

    /**
     * Reuses the launching intent as the result, so the caller gets its own extras back plus the
     * tag. RESULT_OK is set for cancel and failure as well, so callers must read the tag to tell
     * outcomes apart.
     */
    private void closePayment(Tag tag) {
        if (tag == Tag.PAYMENT_REQUIRE_LOGIN) {
            DialogUtils.showToastMessage(this, R.string.PAYMENT_REQUIRE_LOGIN, Toast.LENGTH_LONG, Gravity.CENTER);
        }
        Intent intent = getIntent();
        intent.putExtra("intentTag", tag);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void payByPaymentType(Type type) {
        // Extras are read on each click rather than cached in onCreate.
        List<DealSelective> selectedOptionList = getIntent().getParcelableArrayListExtra(INTENT_SELECTED_OPTIONS);
        DealExchangeAddress selectedAddress = (DealExchangeAddress) getIntent()
                .getParcelableExtra(INTENT_SELECTED_ADDRESS);
        int selectedQty = getIntent().getIntExtra(INTENT_SELECTED_QTY, 0);
        String url = AppManager.getInstance(this).getPaymentUrl(type, selectedOptionList, selectedAddress, selectedQty);
        _webView.loadUrl(url);
        // After this, the method buttons are hidden for the rest of the activity's life, and back
        // only navigates the WebView or cancels.
        _methodView.setVisibility(View.GONE);
        _webView.setVisibility(View.VISIBLE);
    }

    /**
     * For example, "groupbuyer:result%3D0%26cancel%3D1" loses its prefix, decodes to
     * "result=0&cancel=1", maps to {result=0, cancel=1}, and closes with PAYMENT_CANCEL.
     */
    private void handlePaymentResult(String url) {
        // replace removes every occurrence of the prefix, not just the leading one.
        String dataURL = url.replace(SCHEME_GROUP_BUYER, "");
        try {
            // The whole string is decoded before splitting, so encoded '&' and '=' characters act
            // as separators. UTF-8 is always supported by Java, so the catch is not reached in
            // practice.
            dataURL = URLDecoder.decode(dataURL, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String[] params = dataURL.split(SPLIT_PARAMS);
        HashMap<String, String> results = new HashMap<String, String>();
        for (String parameter : params) {
            // Parts without a value, such as "cancel" or "cancel=", are dropped. For "a=b=c" only
            // "b" is kept, and a repeated key keeps its last value.
            String[] elements = parameter.split(SPLIT_KEY_VALUE);
            if (elements.length > 1) {
                String key = elements[0];
                String value = elements[1];
                results.put(key, value);
            }
        }
        String resultValue = results.get(KEY_RESULT);
        // A missing result is treated like "0". Within that branch, require_login wins over
        // cancel, and anything else counts as a failure.
        if ((resultValue == null) || resultValue.equalsIgnoreCase("0")) {
            String requireLogin = results.get(KEY_REQUIRE_LOGIN);
            if ((requireLogin != null) && requireLogin.equalsIgnoreCase("1")) {
                closePayment(Tag.PAYMENT_REQUIRE_LOGIN);
            }
            else {
                String cancel = results.get(KEY_CANCEL);
                String error = results.get(KEY_ERROR);
                if ((cancel != null) && cancel.equalsIgnoreCase("1")) {
                    closePayment(Tag.PAYMENT_CANCEL);
                }
                else {
                    String title = getString(R.string.APP_NAME);
                    // error can be null when the page omits it; it is formatted into the failure
                    // message as given.
                    String message = getString(R.string.PAYMENT_FAILED, error);
                    String confirm = getString(R.string.COMMON_CONFIRM);
                    DialogUtils.showConfirmDialog(this, title, message, confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closePayment(Tag.PAYMENT_FAILED);
                        }
                    });
                }
            }
        }
        else if (resultValue.equalsIgnoreCase("1")) {
            String title = getString(R.string.APP_NAME);
            String message = getString(R.string.PAYMENT_SUCCEEDED);
            String confirm = getString(R.string.COMMON_CONFIRM);
            // The activity closes only after the user confirms the dialog, not when it appears.
            DialogUtils.showConfirmDialog(this, title, message, confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closePayment(Tag.PAYMENT_SUCCEEDED);
                }
            });
        }
    }

}
