/*
 * Shows a member's saved card payment methods and lets the user add a card, make a card the
 * default or delete one. onCreate registers the fragment as AppManager's response listener and
 * requests the list. Every reply arrives at onServerResponse, which branches on the reply's "from"
 * field. The default card is drawn into its own section by setDefaultPaymentMethodLayout, and the
 * other cards are collected into _paymentMethodList and shown through PaymentMethodAdapter. A new
 * card comes from card.io in onActivityResult and is turned into a Stripe token before the server
 * call; create, delete and set-default replies clear the list and request it again, so the screen
 * is rebuilt from a fresh reply.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodListFragment extends Fragment implements
        OnServerResponseListener {
    private final static String DEBUG_TAG = "PMListFragment";

    /**
     * Obtained in onCreate; every server request in this fragment goes through it, and
     * getPaymentMethodsList sets this fragment as its response listener.
     */
    private AppManager appManager;
    private UserConfig userConfig;

    private Activity _activity;
    /**
     * Member id and Stripe customer id are read once in onCreate from stored login data, with ""
     * when absent; the member id keys list requests and the customer id goes with create,
     * set-default and delete requests.
     */
    private String _memberId;
    private String _stripeCustId;
    private Button _addMethodBtn;
    private HashMap<String, List<HashMap>> _methodMap;
    /**
     * Non-default cards from the last list reply, each a map with keys payment_type, card_id,
     * brand and last4. List replies append to it, so every path that reloads first replaces it
     * with a new empty list; otherwise the cards would be listed twice.
     */
    private List<HashMap> _paymentMethodList;
    private ListView _paymentMethodListView;
    private TextView _paymentMethodTextView;
    private Stripe _stripe;
    /**
     * Shared by all requests: each request replaces it with a newly shown dialog, and reply
     * handling or onServerError dismisses it.
     */
    private ProgressDialog _progressDialog;

    /**
     * paymentMethodLayout is shown once any card is listed, noPaymentMethodLayout when the member
     * has none, and addPaymentMethodLayout is switched back to the list by onBack.
     */
    private LinearLayout paymentMethodLayout;
    private LinearLayout addPaymentMethodLayout;
    private LinearLayout noPaymentMethodLayout;

    /**
     * Header and single-row container for the default card, filled by
     * setDefaultPaymentMethodLayout.
     */
    private TextView defaultPaymentMethodTextView;
    private LinearLayout defaultPaymentMethodLayout;

    /**
     * Header and list for the non-default cards, fed by PaymentMethodAdapter.
     */
    private TextView otherPaymentMethodTextView;
    private ListView otherPaymentMethodLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(DEBUG_TAG, "onAttach");
        this._activity = activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        // Both singletons must be set before getPaymentMethodsList runs at the end of this method,
        // since it uses appManager.
        appManager = AppManager.getInstance(getActivity());
        userConfig = UserConfig.getInstance(getActivity());
        this._methodMap = new HashMap<String, List<HashMap>>();
        this._paymentMethodList = new ArrayList<HashMap>();
        // Stripe client used in onActivityResult to turn the scanned card into a token; the key
        // comes from string resources.
        this._stripe = new Stripe(getActivity().getApplicationContext(),
                getResources().getString(R.string.stripe_pk_live));
        this._memberId = (String) userConfig.getAppDataByKey(
                getResources().getString(
                        R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        this._stripeCustId = (String) userConfig.getAppDataByKey(
                getResources().getString(
                        R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        this._paymentMethodList = new ArrayList<HashMap>();
        // The list is requested as soon as the fragment is created, and the reply decides which
        // sections become visible.
        getPaymentMethodsList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.fragment_payment_method_list, null);
        paymentMethodLayout = (LinearLayout) view.findViewById(R.id.payment_method_layout);
        addPaymentMethodLayout = (LinearLayout) view.findViewById(R.id.add_payment_method_layout);
        noPaymentMethodLayout = (LinearLayout) view.findViewById(R.id.no_payment_method_layout);

        defaultPaymentMethodTextView = (TextView) view.findViewById(R.id.default_text);
        defaultPaymentMethodLayout = (LinearLayout) view.findViewById(R.id.default_layout);

        otherPaymentMethodTextView = (TextView) view.findViewById(R.id.other_payment_method_text);
        otherPaymentMethodLayout = (ListView) view.findViewById(R.id.other_payment_method_list);

        // Both sections start hidden until a list reply decides what to show.
        paymentMethodLayout.setVisibility(View.GONE);
        addPaymentMethodLayout.setVisibility(View.GONE);

        _addMethodBtn = (Button) view.findViewById(R.id.add_payment_method_btn);
        _addMethodBtn.setVisibility(View.GONE);


        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(DEBUG_TAG, "onActivityResult -- requestCode: " + requestCode);
        // Must equal the request code used in addPaymentMethod, or scans are ignored here.
        int MY_SCAN_REQUEST_CODE = 1;

        // resultCode is not checked; the presence of the scan result extra decides, so a cancelled
        // scan without that extra falls through with no work.
        if (requestCode == MY_SCAN_REQUEST_CODE
                && (data != null && data.hasExtra("io.card.payment.scanResult"))) {

            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

            // The full formatted number, expiry and CVV go into the Stripe Card; only the redacted
            // number is put into resultDisplayStr.
            String card_number = scanResult.getFormattedCardNumber();
            int expiryMonth = scanResult.expiryMonth;
            int expiryYear = scanResult.expiryYear;
            String cvv = scanResult.cvv;

            String resultDisplayStr = "Card Number: "
                    + scanResult.getRedactedCardNumber() + "\n";

            if (scanResult.isExpiryValid()) {
                resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear
                        + "\n";
            }

            if (scanResult.cvv != null) {
                // Never log or display a CVV
                resultDisplayStr += "CVV has " + scanResult.cvv.length()
                        + " digits.\n";
            }

            if (scanResult.postalCode != null) {
                resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
            }

            Card card = new Card(card_number, expiryMonth, expiryYear, cvv);

            // Validation is local; an invalid card makes no network call and is only logged.
            if (card.validateCard()) {
                _stripe.createToken(card, new TokenCallback() {
                    @Override
                    public void onError(final Exception error) {
                        // Show the error message
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(
                                        getActivity());
                                alert.setTitle("Error");
                                alert.setMessage(error.getMessage());
                                // The Continue button only closes the alert; nothing is retried.
                                alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }

                                });
                                alert.show();
                            }
                        });
                        Log.i(DEBUG_TAG, "onError", error);
                    }

                    @Override
                    public void onSuccess(Token token) {
                        Log.i(DEBUG_TAG, "onSuccess");
                        // Send token to the server
                        _progressDialog = ProgressDialog.show(
                                getActivity(),
                                "",
                                getString(R.string.loading_data_from_server),
                                true);
                        // Sends the type "token", the Stripe token id and the stored customer id.
                        appManager.createStripePaymentMethod("token",
                                token.getId(), _stripeCustId);
                    }
                });
            } else {
                // card is invalid
                Log.i(DEBUG_TAG, "fail");
            }
        }
    }

    /**
     * Opens card.io with expiry and CVV required, postal code not required and the camera turned
     * off, so the number is typed in. The logo is hidden and the app theme is kept, and the result
     * comes back to onActivityResult under request code 1.
     */
    public void addPaymentMethod() {
    Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

    scanIntent.putExtra("io.card.payment.requireExpiry", true);

    scanIntent.putExtra("io.card.payment.requireCVV", true);

    scanIntent.putExtra("io.card.payment.requirePostalCode", false);

    scanIntent.putExtra("io.card.payment.hideLogo", true);

    scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

    scanIntent.putExtra("io.card.payment.noCamera", true);

    scanIntent.putExtra("io.card.payment.keepApplicationTheme", true);
    int MY_SCAN_REQUEST_CODE = 1;
    startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);

}

    /**
     * Registers this fragment as listener before each request, shows the progress dialog and asks
     * for the member's list. Callers must empty _paymentMethodList first, because the reply
     * appends to it.
     */
    protected void getPaymentMethodsList() {
        appManager.setOnServerResponseListener(this);
        _progressDialog = ProgressDialog.show(
                getActivity(),
                "",
                getString(R.string.loading_data_from_server),
                true);
        appManager.getMemberPaymentMethodList(_memberId);
    }

    /**
     * While the add-card section is visible, back returns to the list section; otherwise it
     * finishes the host activity.
     */
    public void onBack() {
        if (addPaymentMethodLayout.getVisibility() == View.VISIBLE) {
            paymentMethodLayout.setVisibility(View.VISIBLE);
            addPaymentMethodLayout.setVisibility(View.GONE);
        }else {
            getActivity().finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Builds one row for the default card and puts it in defaultPaymentMethodLayout, clearing any
     * earlier row first so repeated reloads still show a single row. The icon is chosen by brand:
     * for example "VISA" matches the lowercase contains check for visa and "MasterCard" matches
     * "master". Any other brand keeps the layout's own image. The set-default and delete controls
     * are hidden, so the default row offers neither action.
     */
    public void setDefaultPaymentMethodLayout(String payment_type, final String card_id,
                                               String brand, String last4){

        View item_paymentMethod = View.inflate(getActivity(), R.layout.item_paymentmethod, null);
        final ImageView cardImg = (ImageView) item_paymentMethod.findViewById(R.id.card_img);

        if(brand.toLowerCase().contains("visa")) {
            cardImg.setImageDrawable(getResources().getDrawable(R.drawable.visa));
        }else if (brand.toLowerCase().contains("master")) {
            cardImg.setImageDrawable(getResources().getDrawable(R.drawable.mastercard));
        }else if (brand.toLowerCase().equalsIgnoreCase("american express")) {
            cardImg.setImageDrawable(getResources().getDrawable(R.drawable.american_express));
        }

        final TextView paymentTxt = (TextView) item_paymentMethod.findViewById(R.id.payment_method_text);
        // get global Color
        paymentTxt.setTextColor(this.getActivity().getResources().getColor(R.color.crBlack));
        paymentTxt.setText(last4);

        final LinearLayout defaultLayout = (LinearLayout) item_paymentMethod.findViewById(R.id.layout_default);
        defaultLayout.setVisibility(View.GONE);

        final TextView defaultTxt = (TextView) item_paymentMethod.findViewById(R.id.default_txt);
        defaultTxt.setText(getResources().getString(
                R.string.payment_method_set_default));
        defaultTxt.setVisibility(View.GONE);

        final LinearLayout deleteLayout = (LinearLayout) item_paymentMethod.findViewById(R.id.layout_delete);
        deleteLayout.setVisibility(View.GONE);

        defaultPaymentMethodLayout.removeAllViews();
        defaultPaymentMethodLayout.addView(item_paymentMethod);

    }

    @Override
    public void onServerResponse(byte[] responseData) {
        String jsonData = new String(responseData);
        Log.d(DEBUG_TAG, jsonData);
        JSONObject obj;

        try {
            obj = new JSONObject(jsonData);
            String from = obj.getString("from");
            // Status "1" is success. Data "" means the member has no methods, so both sections are
            // hidden and the host's payment tutorial is shown; the host must be a
            // FragmentContainerActivity for these casts.
            if (from.equalsIgnoreCase("getPaymentMethodsList")) {
                String status = obj.getString("status");
                if (status.equals("1")) {
                    String data = obj.getString("data");
                    if(data.equals("")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                noPaymentMethodLayout.setVisibility(View.GONE);
                                paymentMethodLayout.setVisibility(View.GONE);
                                ((FragmentContainerActivity) getActivity()).showPaymentTutorialLayout(true);
                            }
                        });
                    }else {
                        // Data is a JSON object given as a string, with an optional "default"
                        // object and an optional "other" array. For example, with a default Visa
                        // ending 1234 and two other cards, the default row shows 1234 with the
                        // visa icon and two maps are appended for the adapter.
                        final JSONObject data_obj = new JSONObject(data);

                        if (data_obj.has("default")){
                            String default_method = data_obj.getString("default");
                            final JSONObject default_obj = new JSONObject(default_method);

                            // Any of the four keys missing makes getString throw, so the whole
                            // reply goes to the catch and the network error alert.
                            final String payment_type = default_obj.getString("payment_type");
                            final String card_id = default_obj.getString("card_id");
                            final String brand = default_obj.getString("brand");
                            final String last4 = default_obj.getString("last4");

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setDefaultPaymentMethodLayout(payment_type, card_id,
                                            brand, last4);
                                    ((FragmentContainerActivity) getActivity()).showPaymentTutorialLayout(false);
                                    paymentMethodLayout.setVisibility(View.VISIBLE);
                                    defaultPaymentMethodTextView.setVisibility(View.VISIBLE);
                                    defaultPaymentMethodLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }else {
                            //no default
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Without a default, its header and row are hidden and only
                                    // the other cards can be shown.
                                    defaultPaymentMethodTextView.setVisibility(View.GONE);
                                    defaultPaymentMethodLayout.setVisibility(View.GONE);
                                }
                            });
                        }

                        if (data_obj.has("other")){
                            String other_method = data_obj.getString("other");
                            JSONArray other = new JSONArray(other_method);
                            // Each entry is copied into a string map and appended; nothing here
                            // removes earlier entries.
                            for(int index = 0; index < other.length(); index++){

                                JSONObject card_obj = other.getJSONObject(index);
                                HashMap<String, String> cardData = new HashMap<String, String>();

                                String payment_type = card_obj.getString("payment_type");
                                String card_id = card_obj.getString("card_id");
                                String brand = card_obj.getString("brand");
                                String last4 = card_obj.getString("last4");

                                cardData.put("payment_type", payment_type);
                                cardData.put("card_id", card_id);
                                cardData.put("brand", brand);
                                cardData.put("last4", last4);

                                _paymentMethodList.add(cardData);

                            }
                        }

                    }
                }

                // This runs for every list reply, including a status other than "1". In that case
                // nothing was added, so the empty branch is taken. The no-payment-method layout
                // shows only when no default card is shown either. Both branches dismiss the dialog.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (_paymentMethodList.size() == 0) {
                            noPaymentMethodLayout.setVisibility(defaultPaymentMethodLayout.isShown() ? View.GONE : View.VISIBLE);
                            otherPaymentMethodLayout.setVisibility(View.GONE);
                            otherPaymentMethodTextView.setVisibility(View.GONE);
                            _progressDialog.dismiss();

                        } else {
                            ((FragmentContainerActivity) getActivity()).showPaymentTutorialLayout(false);
                            PaymentMethodAdapter paymentMethodAdapter = new PaymentMethodAdapter(
                                    getActivity().getApplicationContext(),
                                    _paymentMethodList);
                            noPaymentMethodLayout.setVisibility(View.GONE);
                            paymentMethodLayout.setVisibility(View.VISIBLE);

                            otherPaymentMethodLayout.setVisibility(View.VISIBLE);
                            otherPaymentMethodTextView.setVisibility(View.VISIBLE);

                            otherPaymentMethodLayout.setAdapter(paymentMethodAdapter);

                            _progressDialog.dismiss();
                        }
                    }
                });
            } else if (from.equalsIgnoreCase("deletePaymentMethod")) {
                String data = obj.getString("data");
                JSONObject response = new JSONObject(data);
                if (response.getBoolean("deleted")) {
                    _paymentMethodList = new ArrayList<HashMap>();
                    appManager.getMemberPaymentMethodList(_memberId);
                } else {
                    _progressDialog.dismiss();
                }
            } else if (from.equalsIgnoreCase("updateDefaultPaymentMethod")) {
                // The data must parse as a JSON object or the catch runs, but its contents are not
                // read; the list is reloaded either way.
                String data = obj.getString("data");
                JSONObject data_obj = new JSONObject(data);
                _paymentMethodList = new ArrayList<HashMap>();
                appManager.getMemberPaymentMethodList(_memberId);
            } else if (from.equalsIgnoreCase("createPaymentMethod")) {
                // Non-empty data counts as success, and an empty string as failure.
                String data = obj.getString("data");
                Log.d(DEBUG_TAG, "data: " + data);
                if (!data.equals("")) {

                    // Raises AppManager's stored count of payment methods by one, for example 0 to
                    // 1.
                    int defaultSize = appManager.getPaymentMethodSize();
                    int size = defaultSize + 1;
                    appManager.setPaymentMethodSize(size);
                    // The flag falls back to "0" when unset. "0" dismisses the dialog, opens
                    // FragmentContainerActivity with from=payment_password and finishes this
                    // activity instead of reloading.
                    String hasPaymentPwd = (String) userConfig.getAppDataByKey(
                            getResources().getString(
                                    R.string.KEY_LOGIN_HAS_PAYMENT_PWD), "0", UserConfig.SHARE_PREFERENCES_MODE_STRING);
                    if (hasPaymentPwd.equals("0")) {
                        _progressDialog.dismiss();
                        Intent intent = new Intent(getActivity(),
                                FragmentContainerActivity.class);
                        intent.putExtra("from", "payment_password");
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Empties the list before reloading; getPaymentMethodsList then
                                // shows a new dialog in place of the dismissed one.
                                _paymentMethodList = new ArrayList<HashMap>();
                                _progressDialog.dismiss();
                                getPaymentMethodsList();
                            }
                        });

                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure a short "Error" toast is shown, and the list is still
                            // reloaded so the screen matches the server.
                            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                            _paymentMethodList = new ArrayList<HashMap>();
                            _progressDialog.dismiss();
                            getPaymentMethodsList();
                        }
                    });

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply dismisses the progress dialog and shows the network error alert.
            onServerError();
        }

    }

    @Override
    public void onServerError() {
        _progressDialog.dismiss();
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Error");
                alert.setMessage(getResources().getString(R.string.COMMON_NETWORK_ERROR));
                alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * ArrayAdapter over the card maps in _paymentMethodList. Resource id 0 is passed because
     * getView inflates item_paymentmethod itself and reuses convertView when given one. The view
     * fields are overwritten on every getView, while the click listeners capture the local final
     * card_id, so each row acts on its own card.
     */
    private class PaymentMethodAdapter extends ArrayAdapter {
        HashMap<String, Object> paymentMethodDetail;
        ImageView cardImg;
        TextView paymentTxt;
        LinearLayout defaultLayout;
        TextView defaultTxt;
        LinearLayout deleteLayout;

        public PaymentMethodAdapter(Context context,
                                    List<HashMap> paymentMethodList) {
            super(context, 0, paymentMethodList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Values are joined to "" so a missing key becomes the text "null" instead of
            // throwing; a missing brand then matches no icon branch.
            paymentMethodDetail = (HashMap) getItem(position);
            String s = "";
            s += paymentMethodDetail.get("payment_type");

            final String card_id = "" + paymentMethodDetail.get("card_id");
            final String brand = "" + paymentMethodDetail.get("brand");
            final String last4 = "" + paymentMethodDetail.get("last4");

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_paymentmethod, parent, false);
            }
            cardImg = (ImageView) convertView.findViewById(R.id.card_img);
            // Uses the same brand-to-icon rule as setDefaultPaymentMethodLayout.
            if(brand.toLowerCase().contains("visa")) {
                cardImg.setImageDrawable(getResources().getDrawable(R.drawable.visa));
            }else if (brand.toLowerCase().contains("master")) {
                cardImg.setImageDrawable(getResources().getDrawable(R.drawable.mastercard));
            }else if (brand.toLowerCase().equalsIgnoreCase("american express")) {
                cardImg.setImageDrawable(getResources().getDrawable(R.drawable.american_express));
            }

            paymentTxt = (TextView) convertView
                    .findViewById(R.id.payment_method_text);
            // get global Color
            paymentTxt.setTextColor(getActivity().getResources()
                    .getColor(R.color.crBlack));
            paymentTxt.setText(last4);

            defaultLayout = (LinearLayout) convertView
                    .findViewById(R.id.layout_default);
            // Tapping set-default shows the progress dialog and sends this row's card id and the
            // customer id. The updateDefaultPaymentMethod reply branch reloads the list.
            defaultLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    _progressDialog = ProgressDialog.show(
                            getActivity(),
                            "",
                            getString(R.string.loading_data_from_server),
                            true);
                    appManager.updateStripeDefaultPaymentMethod(card_id,
                            _stripeCustId);
                }
            });
            defaultTxt = (TextView) convertView.findViewById(R.id.default_txt);
            defaultTxt.setText(getResources().getString(
                    R.string.payment_method_set_default));

            deleteLayout = (LinearLayout) convertView
                    .findViewById(R.id.layout_delete);
            // Tapping delete acts at once without a confirmation step. The deletePaymentMethod
            // reply branch reloads the list or dismisses the dialog.
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    _progressDialog = ProgressDialog.show(
                            getActivity(),
                            "",
                            getString(R.string.loading_data_from_server),
                            true);
                    appManager.deleteStripePaymentMethod(card_id,
                            _stripeCustId);
                }
            });
            return convertView;
        }
    }
}
