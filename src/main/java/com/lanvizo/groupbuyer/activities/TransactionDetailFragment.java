package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one transaction's details from the server and fills a pull-to-refresh scroll view with
 * them. onCreateView binds the views and reads the transaction keys from the fragment arguments.
 * It then registers this fragment as AppManager's server listener, shows a progress dialog and
 * requests the record; pullToRefresh repeats that request with the same keys. onServerResponse
 * parses the reply, maps status codes to text through getStatusText and writes the views on the UI
 * thread. Both the success and error paths dismiss the dialog and end the refresh spinner.
 */
public class TransactionDetailFragment extends Fragment implements OnServerResponseListener {
	public static final String DEBUG_TAG = "TransDetailFragment";

	private String _memberId;
	private String _transactionNumber;
	private String _shopId;
	private String _companyId;
	private Integer _lang;
	private Integer _mem_type;

	private ProgressDialog _progressDialog;
	private UserConfig userConfig;
	private PullToRefreshScrollView _transactionDetailScrollView;
	private ILoadingLayout loadingLayout = null;

	private TextView _transactionDetail;
	private AppManager appManager;
	
	// TRANSACTION DETAIL FIELD
	TextView transactionNumber;
	TextView shopName;
	TextView transactionDate;
	TextView shopAddress;
	TextView transactionCash;
	TextView transactionGroupDollar;
	TextView amount;
	TextView transactionStatus;
	TextView transactionMerchantStaffName;
	
	// VOID FIELD
	TextView voidNumber;
	TextView voidAmount;
	TextView voidStaffName;
	TextView voidDate;
	TextView voidStatus;
	LinearLayout voidLayout;
	TextView voidTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, " onCreate()");

		appManager = AppManager.getInstance(getActivity());
		userConfig = UserConfig.getInstance(getActivity());
		// The member id is read once here, so every request, including refreshes, uses the id
		// stored when the fragment was created.
		_memberId = (String)userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, " onCreateView()");

		View view = inflater.inflate(R.layout.fragment_transaction_detail, container, false);

		_transactionDetailScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.transaction_detail_view);
		_transactionDetailScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefresh();
			}
		});

		// TRANSACTION DETAIL FIELD 
		transactionNumber = (TextView) view.findViewById(R.id.transactionNumber);
		shopName = (TextView) view.findViewById(R.id.shopName);	
		transactionDate = (TextView) view.findViewById(R.id.transactionDate);
		shopAddress = (TextView) view.findViewById(R.id.shopAddress);
		transactionCash = (TextView) view.findViewById(R.id.transactionCash);
		transactionGroupDollar= (TextView) view.findViewById(R.id.transactionGroupDollar);
		amount= (TextView) view.findViewById(R.id.amount);
		transactionStatus = (TextView) view.findViewById(R.id.transactionStatus);
		transactionMerchantStaffName = (TextView) view.findViewById(R.id.transactionMerchantStaffName);
		
		// VOID FIELD
		voidNumber = (TextView) view.findViewById(R.id.voidNumber);
		voidAmount = (TextView) view.findViewById(R.id.voidAmount);
		voidStaffName = (TextView) view.findViewById(R.id.voidStaffName);
		voidDate = (TextView) view.findViewById(R.id.voidDate);
		voidStatus = (TextView) view.findViewById(R.id.voidStatus);
		voidLayout = (LinearLayout) view.findViewById(R.id.voidLayout);
		voidTitle  = (TextView) view.findViewById(R.id.voidTitle);

		// SETUP LOADING LAYOUT
		loadingLayout = _transactionDetailScrollView.getLoadingLayoutProxy();
		// The pull, release and refreshing labels are set only when the view supplies a loading
		// layout proxy.
		if (loadingLayout != null) {
			loadingLayout.setPullLabel(getResources().getString(
					R.string.DEAL_LIST_PULL_TO_REFRESH));
			loadingLayout.setReleaseLabel(getResources().getString(
					R.string.DEAL_LIST_RELEASE_TO_REFRESH));
			loadingLayout.setRefreshingLabel(getResources().getString(
					R.string.DEAL_LIST_REFRESHING));
		}
		
		// Without arguments, no dialog is shown and no request is sent, so _progressDialog stays
		// null. Bundle.getInt returns 0 for absent keys, so _lang and _mem_type then default to 0.
		if (getArguments() != null) {
			_transactionNumber = getArguments().getString("transaction_number");
			_shopId = getArguments().getString("shop_id");
			_companyId = getArguments().getString("company_id");
			_lang = getArguments().getInt("lang");
			_mem_type = getArguments().getInt("1");
			_progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_data_from_server), true);
			// The fragment registers as listener before requesting, so that the reply is delivered
			// to onServerResponse.
			appManager.setOnServerResponseListener(this);
			appManager.getTransactionHistory(_transactionNumber,_shopId, _companyId, _lang, _memberId, _mem_type);
		}
		return view;
	}
	
	/**
	 * This function controls the process on pulling the contents down to reload
	 * again.
	 **/
	private void pullToRefresh() {
		Log.d(DEBUG_TAG, "pullToRefresh");
		appManager.getTransactionHistory(_transactionNumber,_shopId, _companyId, _lang, _memberId, _mem_type);
	}
	
	@Override
	public void onServerResponse(byte[] responseData) {
		// A status of "-1" means no record. It dismisses the dialog, ends the refresh and leaves
		// the views unchanged. Any missing key among the fields below throws JSONException and
		// goes to the catch at the end.
		String jsonString = new String(responseData);
		try {
			JSONObject rootJsonObj = new JSONObject(jsonString);
			String status = rootJsonObj.getString("status");
			if(status.equals("-1")){
				Log.i(DEBUG_TAG, "No transaction Record found");
				_progressDialog.dismiss();
				completeRefresh();
				return;
			}
			final JSONObject dataJsonObj = rootJsonObj.getJSONObject("data");
			final String _amount = dataJsonObj.getString("transaction_amount");
			final String customfield1 = dataJsonObj.getString("transaction_custom_field1");
			final String customfield2 = dataJsonObj.getString("transaction_custom_field2");
			final String customfield3 = dataJsonObj.getString("transaction_custom_field3");
			final String _shopName = dataJsonObj.getString("shop_name");
			final String _shopAddress = dataJsonObj.getString("shop_address");
			final String _transactionCreatedAt = dataJsonObj.getString("transaction_created_at");		
			final String _transactionNumber = dataJsonObj.getString("transaction_number");
			final String _transactionCash = dataJsonObj.getString("transaction_cash");
			final String _transactionGroupDollar = dataJsonObj.getString("transaction_groupdollar");
			final String _transactionMerchantStaffName = dataJsonObj.getString("transaction_merchant_staff_name");
			final String _transactionStatus = dataJsonObj.getString("transaction_status");
			// If the fragment has been detached, the parsed data is dropped after dismissing the
			// dialog, because the views and resources can no longer be used.
			final Activity activity = getActivity();
			if (activity == null) {
				_progressDialog.dismiss();
				return;
			}
			// The status is converted here, before the UI runnable is posted, and captured as a
			// final value for it.
			final String statusText = getStatusText(_transactionStatus);
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					transactionNumber.setText(getResources().getString(R.string.HISTORY_TRANSACTION_NUMBER) + ": " + _transactionNumber );
					transactionDate.setText(getResources().getString(R.string.HISTORY_TRANSACTION_TIME) + ": " + _transactionCreatedAt);
					amount.setText(getResources().getString(R.string.HISTORY_TRANSACTION_AMOUNT) + ": $" + _amount);
					shopName.setText(getResources().getString(R.string.HISTORY_SHOP_NAME) + ": " + _shopName);
					shopAddress.setText(getResources().getString(R.string.HISTORY_SHOP_ADDRESS) + ": " +_shopAddress);
					transactionStatus.setText(getResources().getString(R.string.HISTORY_TRANSACTION_STATUS) + ": " + statusText);
					transactionCash.setText(getResources().getString(R.string.HISTORY_TRANSACTION_CASH) + ": $"+ _transactionCash);
					transactionGroupDollar.setText(getResources().getString(R.string.HISTORY_TRANSACTION_GROUP_DOLLAR) + ": $"+ _transactionGroupDollar); 
					transactionMerchantStaffName.setText(getResources().getString(R.string.HISTORY_TRANSACTION_MERCHANT_STAFF_NAME) + ": " + _transactionMerchantStaffName );

					// The void block is read only for status "-3". Any missing void key throws
					// inside this inner try, so the main fields stay filled while the void section
					// stays hidden.
					if(_transactionStatus.equals("-3")){
						try {
							JSONObject voidJsonObj = dataJsonObj.getJSONObject("void");
							String _voidNumber = voidJsonObj.getString("void_number");
							String _voidAmount = voidJsonObj.getString("void_amount");
							String _voidMerchantStaffName = voidJsonObj.getString("void_merchant_staff_name");
							String _voidStatus = voidJsonObj.getString("void_status");
							final String voidStatusText = getStatusText(_voidStatus);
							final String void_date = voidJsonObj.getString("void_updated_at");

							// The void section is made visible only when the void number is
							// non-blank and is not the literal text "null", which JSON nulls
							// become through getString.
							if(_voidNumber == null || _voidNumber.trim().isEmpty() || _voidNumber.equals("") || _voidNumber.equals("null")) {
							} else {
								voidNumber.setText(getResources().getString(R.string.HISTORY_VOID_NUMBER) + ": " + _voidNumber );
								voidAmount.setText(getResources().getString(R.string.HISTORY_VOID_AMOUNT) + ": $" + _voidAmount );
								voidStaffName.setText(getResources().getString(R.string.HISTORY_VOID_STAFF_NAME) + ": " + _voidMerchantStaffName);
								voidDate.setText(getResources().getString(R.string.HISTORY_VOID_DATE ) + ": " + void_date );
								voidStatus.setText(getResources().getString(R.string.HISTORY_VOID_STATUS) + ": " + voidStatusText);
								voidTitle.setVisibility(View.VISIBLE);
								voidLayout.setVisibility(View.VISIBLE); 
							} 
						} catch(Exception e){
							e.printStackTrace();
						}
					};
					// This runnable already runs on the UI thread, so the refresh is ended
					// directly instead of through completeRefresh.
					_progressDialog.dismiss();
					_transactionDetailScrollView.onRefreshComplete();
				}
			});
		} catch (JSONException e) {
			// Parse failures end the dialog and the spinner in the same way as the no-record path,
			// leaving the previous contents on screen.
			_progressDialog.dismiss();
			completeRefresh();
			e.printStackTrace();
		}
	}
	
	@Override
	public void onServerError() {
		_progressDialog.dismiss();
		completeRefresh();
		if (getActivity() == null) {
			return;
		}
		final String title = getResources().getString(
				R.string.COMMON_NETWORK_ERROR_TITLE);
		final String message = getResources().getString(
				R.string.COMMON_NETWORK_ERROR);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						getActivity());
				alert.setTitle(title);
				alert.setMessage(message);
				alert.setPositiveButton(R.string.COMMON_CONTINUE,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {}
						});
				alert.show();
			}
		});
	}
	
		
	/**
	 * Posts to the scroll view so that onRefreshComplete runs on the UI thread, because the
	 * response callbacks that call this may not.
	 */
	private void completeRefresh() {
		_transactionDetailScrollView.post(new Runnable() {
			@Override
			public void run() {
				_transactionDetailScrollView.onRefreshComplete();
			}
		});
	}

	/**
	 * Maps a server status code to its display string. Codes "-5" to "2" each have their own text,
	 * and any other value falls back to the completed text. For example, "-3" gives the void text
	 * and "7" gives the completed text.
	 */
	private String getStatusText(String transaction_status) {
		String statusText = ""; 
		switch (transaction_status) {
			case "-5": statusText = getResources().getString(R.string.STATUS_PENDING_FOR_REFUND); break;
			case "-4": statusText = getResources().getString(R.string.STATUS_REFUNDED);	break;
			case "-3": statusText = getResources().getString(R.string.STATUS_VOID); break;
			case "-2": statusText = getResources().getString(R.string.STATUS_FAIL);	break;
			case "-1": statusText = getResources().getString(R.string.STATUS_CANCEL);	break;
			case "0": statusText = getResources().getString(R.string.STATUS_PENDING);	break;
			case "1": statusText = getResources().getString(R.string.STATUS_COMPLETED); break;
			case "2": statusText = getResources().getString(R.string.STATUS_ON_HOLD); break;
			default: statusText = getResources().getString(R.string.STATUS_COMPLETED); break;
		}
		return statusText;
	}

}
