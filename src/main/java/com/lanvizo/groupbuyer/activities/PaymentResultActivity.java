/*
 * Shows the outcome of a payment passed in intent extras and routes the user onward. onCreate
 * reads "success" and then either the shop fields or the error fields, fills the result views and
 * wires the finish button. A success leads to PaymentShopDetailActivity for the paid shop. A
 * failure, the back key and the header button all return to ContentActivity on page 2. Each route
 * clears the activities above its target and finishes this one.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.text.SimpleDateFormat;

public class PaymentResultActivity extends Activity implements HeaderFragment.OnButtonClickListener {
	
	private static final String DEBUG_TAG = "PaymentResultActivity";

	private AppManager appManager;

	private HeaderFragment _headerFragment;

	String _shopId;
	String _shopName;
	String _shopLang;
	String _amount;
	String _success;
	String _groupdollar;
	String _code;
	String _msg;
	String _transactionNumber;
	
	TextView	_resultTxt;
	TextView	_amountTextView;
	TextView	_tracsactionNumberTextView;
	TextView	_shopNameTextView;
	TextView	_groupdollarTextView;
	ImageView	_resultImg;
	ImageButton _finishButton;
	
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(DEBUG_TAG, "onCreate");
		
		// Window features must be requested before setContentView, so these steps come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_payment_result);
		
		appManager = AppManager.getInstance(this);
		
		// The header fragment is declared in the layout, so it can be found only after
		// setContentView.
		_headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
		
		_headerFragment.setButtonsEnable(
				true,
				false);
		
		_headerFragment.setSearchEnable(false);
		
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
		
		Bundle activityBundle = this.getIntent().getExtras();
		
		// Extras are read only when "success" is present; inside, each key falls back to a default
		// when absent.
		if(activityBundle!= null && activityBundle.containsKey("success"))
		{
			_success 				= activityBundle.containsKey("success") ? (String) activityBundle.get("success") : "";
			_transactionNumber 		= activityBundle.containsKey("transaction_number") ? (String) activityBundle.get("transaction_number") : "";
			_amount 				= activityBundle.containsKey("amount") ? (String) activityBundle.get("amount") : "";

			if(_success.equals("1"))
			{
				// The group-dollar value defaults to "0.0", so the numeric check in the success
				// branch sees zero and adds no deduction line.
				_groupdollar 			= activityBundle.containsKey("transaction_groupdollar") ? (String) activityBundle.get("transaction_groupdollar") : "0.0";
				_shopName 				= activityBundle.containsKey("shop_name") ? (String) activityBundle.get("shop_name") : "";
				_shopLang 				= activityBundle.containsKey("shop_lang") ? (String) activityBundle.get("shop_lang") : "";
				_shopId 				= activityBundle.containsKey("shop_id") ? (String) activityBundle.get("shop_id") : "";
			}
			else
			{
				// A failed payment carries an error code and message instead of shop details.
				_code 				= activityBundle.containsKey("code") ? (String) activityBundle.get("code") : "";
				_msg 				= activityBundle.containsKey("msg") ? (String) activityBundle.get("msg") : "";
			}
			
			
		}

		_resultImg								= (ImageView) findViewById(R.id.result_img);
		_resultTxt								= (TextView) findViewById(R.id.result_txt);
		_finishButton							= (ImageButton) findViewById(R.id.finish);
		
		_amountTextView							= (TextView) findViewById(R.id.amount);
		_shopNameTextView						= (TextView) findViewById(R.id.shop_name);
		_groupdollarTextView					= (TextView) findViewById(R.id.groupdollar);
		
		// Only the exact string "1" counts as success; any other value shows the failure layout.
		if(_success.equals("1"))
		{

			_resultTxt.setText(getResources().getString(R.string.payment_complete));
			_resultImg.setImageResource(R.drawable.done);
			_finishButton.setImageResource(R.drawable.pay_done);

			_amountTextView.setText("$" + _amount);
			_shopNameTextView.setText(_shopName);

			// Deduction text is shown only for a positive amount. For example, "12.5" gives the
			// label followed by 12.5 in brackets, while "0.0" leaves the view as laid out.
			if(Double.parseDouble(_groupdollar) > 0)
			{
				_groupdollarTextView.setText("(" + getResources().getString(R.string.payment_groupdollor_deduct2) + " " + _groupdollar + ")");
			}

		}
		else
		{

			_resultTxt.setText(getResources().getString(R.string.payment_fail));
			_resultImg.setImageResource(R.drawable.fail);
			_finishButton.setImageResource(R.drawable.pay_again);

			_amountTextView.setText("");
			_shopNameTextView.setText(getResources().getString(R.string.payment_transaction_number) + " " + _transactionNumber);
			// On failure, the shop and group-dollar views show the transaction number, and the
			// error code and message on two lines.
			_groupdollarTextView.setText(getResources().getString(R.string.payment_error_code) + " (" + _code + ")\r\n" + _msg);
			
		}

		_finishButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				
				if(_success.equals("1"))
				{

					Intent intent = new Intent(PaymentResultActivity.this, PaymentShopDetailActivity.class);
					intent.putExtra("intentShopId", _shopId);
					intent.putExtra("intentShopLang", _shopLang);
					intent.putExtra("intentAfterPayment", true);
					// CLEAR_TOP returns to an existing shop detail instance in the task, closing
					// the screens above it, instead of stacking a second one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
			        startActivity(intent);
	        		          	
					finish();
					
				}
				else
				{
					Intent intent = new Intent(PaymentResultActivity.this, ContentActivity.class);
					// Failure, like back, returns to page 2 of ContentActivity, passed as an int
					// extra.
					intent.putExtra("key_page", 2);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
			        startActivity(intent);
	        		          	
					finish();
					
				}
				
		        
			}
		});
		
		
	}

	@Override
	public void onHeaderButtonClick(int buttonId) {
		switch (buttonId) {
		// The header's more button acts the same as the back key.
		case R.id.header_button_more:
			
			onBackPressed();
			
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		
		Intent intent = new Intent(PaymentResultActivity.this, ContentActivity.class);
		intent.putExtra("key_page", 2);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
        startActivity(intent);
        		          	
		finish();
		
	}
	
	
}
