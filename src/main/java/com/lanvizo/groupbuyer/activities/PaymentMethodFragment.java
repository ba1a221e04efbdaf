/*
 * Lets a signed-in member add a card as a payment method. Tapping the card row opens card.io's
 * entry screen, and its result becomes a Stripe Card that is checked locally and turned into a
 * token. On a token, the fragment registers itself as AppManager's server listener. If no Stripe
 * customer id is stored, it asks for one first, and that reply then triggers the payment method
 * request with the saved token. The createPaymentMethod reply increments AppManager's payment
 * method count and moves to a payment-password or payment-method screen in
 * FragmentContainerActivity, finishing this activity.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both server replies through onServerResponse and tells them apart by the "from" value
 * in the JSON. The token id and customer id fields carry state between the two asynchronous calls.
 */
public class PaymentMethodFragment extends Fragment implements OnServerResponseListener {

	private static final String DEBUG_TAG = PaymentMethodFragment.class.getSimpleName();
	
	private AppManager appManager;
	private HeaderFragment _headerFragment;
	private Stripe _stripe;
	private UserConfig userConfig;
	private LinearLayout _creditCardLayout;
	private LinearLayout _skipButton;
	private ProgressDialog _progressDialog;
	/**
	 * Set in the token callback and read again when the createStripeCustomerId reply arrives, so
	 * it must hold the token before that reply is handled.
	 */
	private String _tokenId;
	/**
	 * Loaded from preferences or filled from the createStripeCustomerId reply. Both the string
	 * "null" and "" count as no customer yet.
	 */
	private String _stripeCustId;
	private String _memberId;
	public static final String FROM_SCAN = "from_scan";
	public static final String FROM_REGISTER = "from_register";
	public static final String FROM_PAYMENT_METHOD = "from_payment_method";
	/**
	 * Stays empty unless the arguments carry KEY_FROM. Here only FROM_REGISTER changes the layout,
	 * and the value is forwarded as "key_data" to the payment password screen.
	 */
	private String _keyFrom = "";
	public static final String KEY_FROM = "key_from";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        appManager = AppManager.getInstance(getActivity());
        userConfig = UserConfig.getInstance(getActivity());
		
		// The header fragment must already be attached to the host activity when onCreate runs,
		// because the following calls use it without a null check.
		_headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
		_headerFragment.setHeaderTitle(getResources().getString(
				R.string.payment_add_payment_method_title));
		_headerFragment.setSearchEnable(false);
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
		
		// The Stripe client is built with the publishable key held in string resources and is used
		// only for card tokenization.
		_stripe = new Stripe(getActivity().getApplicationContext(), getResources().getString(R.string.stripe_pk_live));
		// Both ids are read as strings with "" as the default, so later equals checks never see
		// null from a missing preference.
		_memberId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
		_stripeCustId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
		
    	Bundle bundle = getArguments();
    	// Arguments are optional. Without KEY_FROM, _keyFrom stays empty and the skip button is
    	// hidden.
    	if (bundle != null) {
    		if (bundle.containsKey(PaymentMethodFragment.KEY_FROM))
    		{
    			_keyFrom = bundle.getString(PaymentMethodFragment.KEY_FROM, "");
    		}
    	}
	}
	
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
	{
		Log.d(DEBUG_TAG, "onCreateView");
		
        View view = inflater.inflate(R.layout.fragment_payment_method, container, false);
        
        _creditCardLayout = (LinearLayout) view.findViewById(R.id.creditcard_layout);
        _creditCardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPaymentMethod();
			}
		});
        _skipButton = (LinearLayout)view.findViewById(R.id.skip_button);
        _skipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a payment password yet, continue to set one up
				String hasPaymentPwd = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_HAS_PAYMENT_PWD), "0", UserConfig.SHARE_PREFERENCES_MODE_STRING);
				// Skipping only navigates when no payment password exists ("0", also the default).
				// Otherwise the click does nothing.
				if (hasPaymentPwd.equals("0"))
				{
					Intent paymentMethodIntent = new Intent(getActivity(), FragmentContainerActivity.class);
					paymentMethodIntent.putExtra("from", "payment_password");
					paymentMethodIntent.putExtra("key_data", _keyFrom);
					startActivity(paymentMethodIntent);
					getActivity().finish();
				}
			}
		});
        
        // In the registration flow the skip button is shown and both header buttons are disabled.
        // Skip is then the only way forward without adding a card.
        if (_keyFrom.equals(FROM_REGISTER))
        {
        	_skipButton.setVisibility(View.VISIBLE);
        	_headerFragment.setButtonsEnable(false, false);
        }
        else
        {
        	_skipButton.setVisibility(View.GONE);
        }
        
		return view;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    ProgressDialog old = _progressDialog;
	    // The blocking progress dialog appears as soon as a result returns. It stays up through
	    // tokenization and both server calls until a success, error or empty-result path dismisses
	    // it.
	    _progressDialog = ProgressDialog.show(getActivity(), "", 
                getString(R.string.loading_data_from_server), true);
	    
	    Log.d(DEBUG_TAG, "onActivityResult -- requestCode: " + requestCode);
	    // Request code 1 matches the one passed to startActivityForResult in addPaymentMethod.
	    if (requestCode == 1)
	    {
	    	// A cancelled entry returns no data or no scan result, so the dialog is just
	    	// dismissed.
	    	if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT))
		    {
		    	CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
		
		        // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
		        String card_number = scanResult.getFormattedCardNumber();
		        int card_expire_month = scanResult.expiryMonth;
		        int card_expire_year = scanResult.expiryYear;
		        String card_cvv = scanResult.cvv;
		        
		        String resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
		
		        if (scanResult.isExpiryValid()) {
		            resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
		        }
		
		        if (scanResult.cvv != null) {
		            // Never log or display a CVV
		            resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
		        }
		
		        if (scanResult.postalCode != null) {
		            resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
		        }
		        
		        Card card = new Card(card_number, card_expire_month, card_expire_year, card_cvv);
		        // validateCard is Stripe's local check. A card that fails it never reaches the
		        // network, and only the dialog is dismissed, without any message to the user.
		        if (card.validateCard())
		        {
		        	_stripe.createToken(card, new TokenCallback() {
		    	    	
		        		// The alert is posted through runOnUiThread so it is built on the main
		        		// thread whichever thread delivers the callback. It shows the exception's
		        		// own message.
		        		public void onError(final Exception error) {
		        			// Show localized error message
		        			_progressDialog.dismiss();
		        			getActivity().runOnUiThread(new Runnable()
		        			{
	        			       	@Override
	        		            public void run()
	        		            {
		        			       	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		        			       	alert.setTitle("Error");
		        			       	alert.setMessage(error.getMessage());
		        			       	alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
		        			       		public void onClick(DialogInterface dialog, int whichButton) {
		        			       		}
		        			       	});
		        			       	
		        			       	alert.show();
	        		            }
		        			});
		        			Log.i(DEBUG_TAG, "onError", error);
		        		}

		        		public void onSuccess(Token token) {
		        			Log.i(DEBUG_TAG, "onSuccess");
		        			_tokenId = token.getId();
		        			// The listener is set before either request so that the reply is
		        			// routed to onServerResponse.
		        			appManager.setOnServerResponseListener(PaymentMethodFragment.this);
		        			// With no customer id, the payment method request is deferred until
		        			// the createStripeCustomerId reply supplies one. Otherwise it is sent
		        			// right away with the existing customer.
		        			if (_stripeCustId.equals("null") || _stripeCustId.equals(""))
		        			{
		        				appManager.createStripeCustomerId(_memberId);
		        			}
		        			else
		        			{
		        				appManager.createStripePaymentMethod("token", _tokenId, _stripeCustId);
		        				
				        	}
		        		}
		        	});
		        }
		        else
		        {
	        		_progressDialog.dismiss();
		        	Log.i(DEBUG_TAG, "fail");
		        }
		    }
		    else
		    {
		    	_progressDialog.dismiss();
		    }
	    }
	}

	public void addPaymentMethod() {
		Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true); // default: false
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true); // default: false
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false); // default: false
		scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true); // default: false
		// With the camera disabled, card.io shows only its manual entry form. Expiry and CVV are
		// required, so the result carries both for the Stripe Card.
		scanIntent.putExtra(CardIOActivity.EXTRA_NO_CAMERA, true); // default: false
		
		scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true); // default: false
		scanIntent.putExtra(CardIOActivity.EXTRA_INTENT_SENDER_IS_PAYPAL, false); // default: false
		startActivityForResult(scanIntent, 1);
	}
	
	@Override
	public void onServerResponse(byte[] response)
	{
		// The bytes are decoded with the platform default charset.
		String result = new String(response);
		Log.d(DEBUG_TAG, result);
		
        try
        {
        	JSONObject obj = new JSONObject(result);
        	
        	String from = obj.getString("from");
        	
        	// Routing is by the "from" value, compared ignoring case. Each branch expects the
        	// matching request to have been sent from this fragment.
        	if (from.equalsIgnoreCase("createStripeCustomerId"))
        	{
        		_stripeCustId = obj.getString("data");
        		// The customer id is saved to preferences so that a later visit goes straight to
        		// createStripePaymentMethod.
        		userConfig.setAppDataByKey(getResources().getString(R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID), obj.getString("data"), UserConfig.SHARE_PREFERENCES_MODE_STRING);
        		appManager.createStripePaymentMethod("token", _tokenId, _stripeCustId);
        	}
        	else if (from.equalsIgnoreCase("createPaymentMethod"))
        	{
        		String data = obj.getString("data");
        		Log.d(DEBUG_TAG, "data: " + data);
        		// A non-empty "data" means the payment method was created. An empty string is
        		// treated as a network failure.
        		if (!data.equals(""))
        		{
        			int paymentMethodSize = appManager.getPaymentMethodSize();
        			// The pre-increment stores one more than the current count, for example 2
        			// becomes 3.
        			appManager.setPaymentMethodSize(++paymentMethodSize);
        			
        			String hasPaymentPwd = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_HAS_PAYMENT_PWD), "0", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        			// Members without a payment password ("0") are sent on to create one, carrying
        			// _keyFrom. Others return to the payment method screen.
        			if (hasPaymentPwd.equals("0"))
    				{
        				_progressDialog.dismiss();
    					Intent paymentMethodIntent = new Intent(getActivity(), FragmentContainerActivity.class);
    					paymentMethodIntent.putExtra("key_data", _keyFrom);
    					paymentMethodIntent.putExtra("from", "payment_password");
    					startActivity(paymentMethodIntent);
    					getActivity().finish();
    				}
        			else
        			{
        				_progressDialog.dismiss();
    					Intent paymentMethodIntent = new Intent(getActivity(), FragmentContainerActivity.class);
    					paymentMethodIntent.putExtra("from", "payment_method");
    					startActivity(paymentMethodIntent);
    					getActivity().finish();
        			}
        		}
        		else
        		{
        			_progressDialog.dismiss();
        			// Continuing from this alert opens the credit_card screen and finishes the
        			// current activity.
        			getActivity().runOnUiThread(new Runnable()
        			{
       			       	@Override
	    		            public void run()
	    		            {
	       			       	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	       			       	alert.setTitle("Error");
	       			       	alert.setMessage(getResources().getString(R.string.COMMON_NETWORK_ERROR));
	       			       	alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
	       			       		public void onClick(DialogInterface dialog, int whichButton) {
	       			       			Intent paymentMethodIntent = new Intent(getActivity(), FragmentContainerActivity.class);
	       			       			paymentMethodIntent.putExtra("from", "credit_card");
        			       			startActivity(paymentMethodIntent);
        			       			getActivity().finish();
	       			       		}
	       			       	});
	       			       	
	       			       	alert.show();
	    		            }
        			});
        		}
        	}
        	else
        	{
        		// Any other "from" value is treated as an error. "error" must be a JSON string
        		// with "code" and "msg", and "msg" must itself be a JSON string with a "zh" entry.
        		// A missing key throws JSONException, which dismisses the progress dialog and shows
        		// the network error alert.
        		_progressDialog.dismiss();
        		
        		String error = obj.getString("error");
        		
        		JSONObject error_obj = new JSONObject(error);
        		
        		final String code = error_obj.getString("code");		
        		String msgJSON = error_obj.getString("msg");
        		JSONObject msg_obj = new JSONObject(msgJSON);
        		
        		// Only the "zh" text of the message is shown. The error code goes into the dialog
        		// title instead.
        		final String msg = msg_obj.getString("zh");
        		
        		Log.i(DEBUG_TAG, "code: " + code);
        		Log.i(DEBUG_TAG, "msg: " + msg);

     			getActivity().runOnUiThread(new Runnable()
    			{
   			       	@Override
	    		            public void run()
	    		            {
   			       	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			       	alert.setTitle("Error: " + code);
			       	alert.setMessage(msg);
			       	alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
			       		public void onClick(DialogInterface dialog, int whichButton) {
	        			}
			       	});
			       	
			       	alert.show();
	    		            }
    			});
        	}
        }
        catch (JSONException e) {
           //JSON Parsing error
        	e.printStackTrace();
        	// Malformed or unexpected JSON, including missing error keys, ends in the same network
        	// error alert as a failed request.
        	onServerError();
        }
	}
	
	@Override
	public void onServerError()
	{
		// The dialog is dismissed before the alert is posted, so the user is not left behind a
		// blocking spinner.
		_progressDialog.dismiss();
		getActivity().runOnUiThread(new Runnable()
		{
	       	@Override
            public void run()
            {
		       	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		       	alert.setTitle("Error");
		       	alert.setMessage(getResources().getString(R.string.COMMON_NETWORK_ERROR));
		       	alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
		       		public void onClick(DialogInterface dialog, int whichButton) {
        			}
		       	});
		       	
		       	alert.show();
            }
		});
	}
}
