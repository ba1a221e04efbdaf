/*
 * Shows the member profile screen: a summary of name, friends, group dollars, coupons, total paid
 * and total rebate, plus rows that open other screens. onCreate reads the stored member id and
 * login state and, when an id is stored, sends the profile request behind a progress dialog.
 * onCreateView then builds the rows and hides account-only rows when the login check failed.
 * Replies come in through onServerResponse or onServerError, which fill the summary, dismiss the
 * dialog and end the pull-to-refresh state. The same request is sent again on pull, on a local
 * broadcast while the fragment is started, and after a successful login returned through
 * onActivityResult.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the menu rows and as AppManager's server listener, so row
 * taps and network replies both arrive at this instance.
 */
public class MemberProfileFragment extends Fragment implements View.OnClickListener, OnServerResponseListener{
	private final static String DEBUG_TAG = "MemberProfileFragment";
	/**
	 * Filter and receiver for the local "update_member_profile_fragment" broadcast. Both are built
	 * in onCreate and registered only between onStart and onStop.
	 */
	private IntentFilter _messageFilter;
	private MessageReceiver _messageReceiver;
	
	private UserConfig userConfig;
	private HeaderFragment _headerFragment;
	/**
	 * _memberId is read from UserConfig with an empty-string default. An empty value means no
	 * member is stored and skips the initial request.
	 */
	private String _memberId, _data;
	private AppManager appManager;
	
	private LinearLayout profileLayout, memberLayout, friendsLayout, groupDollarLayout, couponLayout,
						loginLogoutLayout, paidLayout, rebateLayout, rebateDescLayout,
						rebateHistoryLayout, creditCardSettingLayout, redeemGroupDollarLayout, missionLayout, welcomeGiftLayout, transactionHistoryLayout, 
						commentHistoryLayout, changePasswordLayout, changePaymentPasswordLayout, inviteCodeLayout, paymentTutorialLayout, aboutLayout, policyLayout, settingLayout;
	
	private TextView memberNameTxt, memberUserIdTxt,
					friendNumTxt, friendCircleTxt, 
					groupDollar, groupDollarTxt,
					couponNumTxt, couponTxt, 
					totalPaidTxt, totalPaid, 
					totalRebateTxt, totalRebate,
					loginLogoutTxt, loginLogoutLineSpace,
					rebateDescTxt, rebateDescLineSpace,
					rebateHistoryTxt, rebateHistoryLineSpace,
					creditCardSettingTxt, creditCardSettingLineSpace,
					redeemGroupDollarTxt, redeemGroupDollarLineSpace,
					missionTxt, missionLineSpace,
					welcomeGiftTxt, welcomeGiftLineSpace,
					transactionHistoryTxt, transactionHistoryLineSpace,		
					commentHistoryTxt, commentHistoryLineSpace, 
					changePasswordTxt, changePasswordLineSpace,
					changePaymentPasswordTxt, changePaymentPasswordLineSpace,
					inviteCodeTxt, inviteCodeLineSpace,
					paymentTutorialTxt, paymentTutorialLineSpace,
					aboutTxt, aboutLineSpace,
					policyTxt, policyLineSpace,
					settingTxt, settingLineSpace;
	
	private ImageView qrImg, memberIconImg, rebateDescImg, creditCardSettingImg, rebateHistoryImg, redeemGroupDollarImg,
	                  transactionHistoryImg, changePasswordImg, changePaymentPasswordImg, inviteCodeImg, welcomeGiftImg, missionImg, commentHistoryImg; 
	
	/**
	 * Proxy for the pull-to-refresh header texts. It is filled in onCreateView only when the
	 * library returns one.
	 */
	private ILoadingLayout loadingLayout = null;
	/**
	 * Stays null unless onCreate started a request, which is why each dismiss checks for null
	 * first.
	 */
	private ProgressDialog _progressDialog;
	
	/**
	 * Login state is captured once in onCreate. onCreateView runs afterwards and uses it to decide
	 * which rows are hidden.
	 */
	private boolean bnLogin = false;
	
	/**
	 * Scroll container whose refresh header is ended by both the response and the error callbacks.
	 */
	private PullToRefreshScrollView _myProfileView;

	@Override
  public void onCreate(Bundle savedInstanceState)
  {
	  super.onCreate(savedInstanceState);
	  Log.d(DEBUG_TAG, "onCreate");
	  
	  appManager = AppManager.getInstance(getActivity());
	  userConfig = UserConfig.getInstance(getActivity());
		// Requires the host activity to hold the header fragment under
		// R.id.content_fragment_header. Otherwise the lookup yields null and the next line throws.
		_headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
	  _headerFragment.setHeaderTitle(getResources().getString(R.string.HEADER_TITLE_PROFILE));
	  
	  _headerFragment.setButtonsEnable(true, false);
	  _headerFragment.setSearchEnable(false);
	  _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
	  
	  // The empty-string default is what the later equals("") checks treat as "no member".
	  _memberId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
	  bnLogin =  appManager.checkMemberLogin();
	  
		_messageReceiver = new MessageReceiver();
		_messageFilter = new IntentFilter();
		_messageFilter.addAction("update_member_profile_fragment");
	  
		_memberId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
		// Only a stored id triggers the initial fetch and the blocking, indeterminate progress
		// dialog. With no id, the summary keeps its layout defaults.
		if(!_memberId.equals("")){
		  _progressDialog = ProgressDialog.show(getActivity(),
						 "", 
						 getString(R.string.loading_data_from_server),
					     true);
		  
		  // AppManager comes from getInstance, so the listener is assigned again right before each
		  // request to route the reply to this fragment.
		  appManager.setOnServerResponseListener(this);
		  appManager.getMemberProfile(_memberId);
		}
  }
	
	@Override    
	public void onStart() {
		// Registering here and unregistering in onStop limits broadcast-driven refreshes to the
		// started period. The two calls must stay paired so the receiver is not left registered
		// after the fragment stops.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver,_messageFilter);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters are not resolved against the
		// container. The framework attaches the returned view.
		View view = inflater.inflate(R.layout.fragment_member_profile, null);
		qrImg = (ImageView) view.findViewById(R.id.qr);
		qrImg.setImageDrawable(getResources().getDrawable(R.drawable.qr));
		// The QR icon has its own listener and opens MemberQRActivity directly, bypassing onClick.
		qrImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MemberQRActivity.class);
				startActivity(intent);
			}
		});
		
		memberIconImg = (ImageView) view.findViewById(R.id.member_icon_img);
		
		memberNameTxt = (TextView) view.findViewById(R.id.member_name_txt);
        
		memberUserIdTxt = (TextView) view.findViewById(R.id.member_user_id_txt);
		// The user-id text starts hidden, although onServerResponse still writes into it.
		memberUserIdTxt.setVisibility(View.GONE);
		
		friendNumTxt = (TextView) view.findViewById(R.id.friends);
		friendCircleTxt = (TextView) view.findViewById(R.id.friend_circle_txt);
		
		groupDollar = (TextView) view.findViewById(R.id.groupdollar);
		groupDollarTxt = (TextView) view.findViewById(R.id.groupdollar_txt);
		
		couponNumTxt = (TextView) view.findViewById(R.id.coupons);
		couponTxt = (TextView) view.findViewById(R.id.coupon_txt);
		
		totalPaidTxt = (TextView) view.findViewById(R.id.total_paid_txt);
		totalPaid = (TextView) view.findViewById(R.id.total_paid);
		
		totalRebateTxt = (TextView) view.findViewById(R.id.total_rebate_txt);
		totalRebate = (TextView) view.findViewById(R.id.total_rebate);

		rebateDescLayout = (LinearLayout) view.findViewById(R.id.ll_rebate_desc);
		rebateDescImg = (ImageView) view.findViewById(R.id.img_rebate_desc);
		rebateDescTxt = (TextView) view.findViewById(R.id.rebate_desc);
		rebateDescLineSpace = (TextView) view.findViewById(R.id.rebate_desc_line_space);
		rebateDescTxt.setText(R.string.rebate_desc);
		rebateDescLayout.setOnClickListener(this);
		
		
		// Account-only row: its layout, icon, label and divider are each set to GONE when bnLogin
		// is false. The same four-view pattern repeats for the credit card, rebate history,
		// transaction history, redeem, change password and change payment password rows.
		inviteCodeLayout = (LinearLayout) view.findViewById(R.id.ll_invite_code);
		inviteCodeImg = (ImageView) view.findViewById(R.id.img_invite_code);
		inviteCodeTxt = (TextView) view.findViewById(R.id.invite_code);
		inviteCodeLineSpace = (TextView) view.findViewById(R.id.invite_code_line_space);
		inviteCodeTxt.setText(R.string.invite_code_title);
		inviteCodeLayout.setOnClickListener(this);
		if(!bnLogin) inviteCodeLayout.setVisibility(View.GONE);
		if(!bnLogin) inviteCodeImg.setVisibility(View.GONE);
		if(!bnLogin) inviteCodeTxt.setVisibility(View.GONE);
		if(!bnLogin) inviteCodeLineSpace.setVisibility(View.GONE);
		
		
		welcomeGiftLayout = (LinearLayout) view.findViewById(R.id.ll_welcome_gift);
		welcomeGiftImg = (ImageView) view.findViewById(R.id.img_welcome_gift);
		welcomeGiftTxt = (TextView) view.findViewById(R.id.welcome_gift);
		welcomeGiftLineSpace = (TextView) view.findViewById(R.id.welcome_gift_line_space);
		welcomeGiftTxt.setText(R.string.welcome_gift);
		welcomeGiftLayout.setOnClickListener(this);
		
		
		missionLayout = (LinearLayout) view.findViewById(R.id.ll_mission);
		missionImg = (ImageView) view.findViewById(R.id.img_mission);
		missionTxt = (TextView) view.findViewById(R.id.mission);
		missionLineSpace = (TextView) view.findViewById(R.id.mission_line_space);
		missionTxt.setText(R.string.mission);
		missionLayout.setOnClickListener(this);
		if(bnLogin);missionLayout.setVisibility(View.GONE);
		if(bnLogin);missionImg.setVisibility(View.GONE);
		if(bnLogin);missionTxt.setVisibility(View.GONE);
		if(bnLogin);missionLineSpace.setVisibility(View.GONE);
		
		
		creditCardSettingLayout = (LinearLayout) view.findViewById(R.id.ll_creditcard);
		creditCardSettingImg = (ImageView) view.findViewById(R.id.img_credit_card_setting);
		creditCardSettingTxt = (TextView) view.findViewById(R.id.credit_card_setting);
		creditCardSettingLineSpace = (TextView) view.findViewById(R.id.credit_card_setting_line_space);
		creditCardSettingTxt.setText(R.string.credit_card_setting);
		creditCardSettingLayout.setOnClickListener(this);
		if(!bnLogin) creditCardSettingLayout.setVisibility(View.GONE);
		if(!bnLogin) creditCardSettingImg.setVisibility(View.GONE);
		if(!bnLogin) creditCardSettingTxt.setVisibility(View.GONE);
		if(!bnLogin) creditCardSettingLineSpace.setVisibility(View.GONE);
		
		
		rebateHistoryLayout = (LinearLayout) view.findViewById(R.id.ll_rebate_history);
		rebateHistoryImg = (ImageView) view.findViewById(R.id.img_rebate_history);
		rebateHistoryTxt = (TextView) view.findViewById(R.id.rebate_history);
		rebateHistoryLineSpace = (TextView) view.findViewById(R.id.rebate_history_line_space);
		rebateHistoryTxt.setText(R.string.rebate_history);
		rebateHistoryLayout.setOnClickListener(this);
		if(!bnLogin) rebateHistoryLayout.setVisibility(View.GONE);
		if(!bnLogin) rebateHistoryImg.setVisibility(View.GONE);
		if(!bnLogin) rebateHistoryTxt.setVisibility(View.GONE);
		if(!bnLogin) rebateHistoryLineSpace.setVisibility(View.GONE);

		
		transactionHistoryLayout = (LinearLayout) view.findViewById(R.id.ll_transaction_history);
		transactionHistoryImg = (ImageView) view.findViewById(R.id.img_transaction_history);
		transactionHistoryTxt = (TextView) view.findViewById(R.id.transaction_history);
		transactionHistoryLineSpace = (TextView) view.findViewById(R.id.transaction_history_line_space);
		transactionHistoryTxt.setText(R.string.transaction_history);
		transactionHistoryLayout.setOnClickListener(this);
		if(!bnLogin) transactionHistoryLayout.setVisibility(View.GONE);
		if(!bnLogin) transactionHistoryImg.setVisibility(View.GONE);
		if(!bnLogin) transactionHistoryTxt.setVisibility(View.GONE);
		if(!bnLogin) transactionHistoryLineSpace.setVisibility(View.GONE);
		
		
		redeemGroupDollarLayout = (LinearLayout) view.findViewById(R.id.ll_redeem_groupdollar);
		redeemGroupDollarImg = (ImageView) view.findViewById(R.id.img_redeem_groupdollar);
		redeemGroupDollarTxt = (TextView) view.findViewById(R.id.redeem_groupdollar);
		redeemGroupDollarLineSpace = (TextView) view.findViewById(R.id.redeem_groupdollar_line_space);
		redeemGroupDollarTxt.setText(R.string.redeem_groupdollar);
		redeemGroupDollarLayout.setOnClickListener(this);
		if(!bnLogin) redeemGroupDollarLayout.setVisibility(View.GONE);
		if(!bnLogin) redeemGroupDollarImg.setVisibility(View.GONE);
		if(!bnLogin) redeemGroupDollarTxt.setVisibility(View.GONE);
		if(!bnLogin) redeemGroupDollarLineSpace.setVisibility(View.GONE);
		
		
		commentHistoryLayout = (LinearLayout) view.findViewById(R.id.ll_comment_history);
		commentHistoryImg = (ImageView) view.findViewById(R.id.img_comment_history);
		commentHistoryTxt = (TextView) view.findViewById(R.id.comment_history);
		commentHistoryLineSpace = (TextView) view.findViewById(R.id.comment_history_line_space);
		commentHistoryTxt.setText(R.string.comment_history);
		commentHistoryLayout.setOnClickListener(this);
		if(bnLogin);commentHistoryLayout.setVisibility(View.GONE);
		if(bnLogin);commentHistoryImg.setVisibility(View.GONE);
		if(bnLogin);commentHistoryTxt.setVisibility(View.GONE);
		if(bnLogin);commentHistoryLineSpace.setVisibility(View.GONE);
		
		
		// The payment tutorial, about and policy rows keep the labels from the layout and get no
		// login-based hiding.
		paymentTutorialLayout = (LinearLayout) view.findViewById(R.id.ll_payment_tutorial);
		paymentTutorialTxt = (TextView) view.findViewById(R.id.payment_tutorial);
		paymentTutorialLineSpace = (TextView) view.findViewById(R.id.payment_tutorial_line_space);
		paymentTutorialLayout.setOnClickListener(this);
		
		aboutLayout = (LinearLayout) view.findViewById(R.id.ll_about);
		aboutTxt = (TextView) view.findViewById(R.id.about);
		aboutLineSpace = (TextView) view.findViewById(R.id.about_line_space);
		aboutLayout.setOnClickListener(this);
		
		policyLayout = (LinearLayout) view.findViewById(R.id.ll_policy);
		policyTxt = (TextView) view.findViewById(R.id.policy);
		policyLineSpace = (TextView) view.findViewById(R.id.policy_line_space);
		policyLayout.setOnClickListener(this);
		

		loginLogoutLayout = (LinearLayout) view.findViewById(R.id.ll_login_logout);
		loginLogoutTxt = (TextView) view.findViewById(R.id.login_logout);
		loginLogoutLineSpace = (TextView) view.findViewById(R.id.login_logout_line_space);
		// The label follows the stored id rather than bnLogin: an id of "" gives R.string.login,
		// and any other id gives R.string.logout. onClick checks login state again on its own when
		// the row is tapped.
		loginLogoutTxt.setText(_memberId.equals("")?R.string.login:R.string.logout);
		loginLogoutLayout.setOnClickListener(this);
		
		
		changePasswordLayout = (LinearLayout) view.findViewById(R.id.ll_change_password);
		changePasswordImg = (ImageView) view.findViewById(R.id.img_change_password);
		changePasswordTxt = (TextView) view.findViewById(R.id.change_password);
		changePasswordLineSpace = (TextView) view.findViewById(R.id.change_password_line_space);
		changePasswordLayout.setOnClickListener(this);
		if(!bnLogin) changePasswordLayout.setVisibility(View.GONE);
		if(!bnLogin) changePasswordImg.setVisibility(View.GONE);
		if(!bnLogin) changePasswordTxt.setVisibility(View.GONE);
		if(!bnLogin) changePasswordLineSpace.setVisibility(View.GONE);
		
		
		changePaymentPasswordLayout = (LinearLayout) view.findViewById(R.id.ll_change_payment_password);
		changePaymentPasswordImg = (ImageView) view.findViewById(R.id.img_change_payment_password);
		changePaymentPasswordTxt = (TextView) view.findViewById(R.id.change_payment_password);
		changePaymentPasswordLineSpace = (TextView) view.findViewById(R.id.change_payment_password_line_space);
		changePaymentPasswordLayout.setOnClickListener(this);
		if(!bnLogin) changePaymentPasswordLayout.setVisibility(View.GONE);
		if(!bnLogin) changePaymentPasswordImg.setVisibility(View.GONE);
		if(!bnLogin) changePaymentPasswordTxt.setVisibility(View.GONE);
		if(!bnLogin) changePaymentPasswordLineSpace.setVisibility(View.GONE);
		
		settingLayout = (LinearLayout) view.findViewById(R.id.ll_setting);
		settingTxt = (TextView) view.findViewById(R.id.setting);
		settingLineSpace = (TextView) view.findViewById(R.id.setting_line_space);
		settingTxt.setText(R.string.setting);
		settingLayout.setOnClickListener(this);
	    
	    // The whole summary block is hidden for a logged-out member, so values written by
	    // onServerResponse are visible only when bnLogin was true.
	    profileLayout = (LinearLayout) view.findViewById(R.id.profile_layout);
	    if(!bnLogin)  profileLayout.setVisibility(View.GONE);
	    
	    friendsLayout = (LinearLayout) view.findViewById(R.id.friends_layout);
	    friendsLayout.setOnClickListener(this);
	    
	    groupDollarLayout = (LinearLayout) view.findViewById(R.id.groupdollar_layout);
	    groupDollarLayout.setOnClickListener(this);
	    
	    couponLayout = (LinearLayout) view.findViewById(R.id.coupon_layout);
	    couponLayout.setOnClickListener(this);
	    
	    paidLayout = (LinearLayout) view.findViewById(R.id.paid_layout);
	    paidLayout.setOnClickListener(this);

	    rebateLayout = (LinearLayout) view.findViewById(R.id.rebate_layout);
	    rebateLayout.setOnClickListener(this);


	    friendCircleTxt.setText(R.string.friend_circle);
	    groupDollarTxt.setText(getResources().getString(R.string.PAYMENT_GROUP_DOLLAR));
	    couponTxt.setText(R.string.coupon);
	    totalPaidTxt.setText(R.string.total_paid);
	    totalRebateTxt.setText(R.string.total_rebate);
	    
	    // Pulling re-requests the profile; the refreshing header is cleared through
	    // onRefreshComplete once a response or a server error arrives.
	    _myProfileView = (PullToRefreshScrollView)  view.findViewById(R.id.profile_view);
	    _myProfileView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefresh();
            }
	    });

	    
	    // Labels replace the library's default pull, release and refreshing texts, and are set
	    // only when the proxy is non-null.
	    loadingLayout = _myProfileView.getLoadingLayoutProxy();
	    if (loadingLayout != null) {
	    	loadingLayout.setPullLabel(getResources().getString(R.string.DEAL_LIST_PULL_TO_REFRESH));
	    	loadingLayout.setReleaseLabel(getResources().getString(R.string.DEAL_LIST_RELEASE_TO_REFRESH));
	    	loadingLayout.setRefreshingLabel(getResources().getString(R.string.DEAL_LIST_REFRESHING));
	    }
		
		return view;
	}
	
	/**
	 * Public entry used by MessageReceiver. It sends the same request as pullToRefresh.
	 */
	public void getMemberProfileData(){
		appManager.setOnServerResponseListener(this);
		appManager.getMemberProfile(_memberId);
	}
	
	
	/**
	 * Called from the pull listener and after a successful login. It shows no progress dialog and
	 * relies on the refresh header, which onServerResponse or onServerError closes.
	 */
	private void pullToRefresh() {
		Log.d(DEBUG_TAG, "pullToRefresh");
        appManager.setOnServerResponseListener(this);
		appManager.getMemberProfile(_memberId);
		
	}

  @Override
  public void onClick(View v) 
  {
  	Intent intent;
  	// Dispatches on the tapped view's id, and each id matches a layout given this listener in
  	// onCreateView. Entries that open FragmentContainerActivity differ only in the "from" extra
  	// they pass.
  	switch (v.getId())
  	{
	  	case R.id.ll_login_logout:
	  		// Login state is checked live here, not taken from bnLogin, so the row acts on the
	  		// state at tap time.
	  		if(appManager.checkMemberLogin()){
	  			appManager.logout();
	  			intent = new Intent(getActivity(), ContentActivity.class);
	  			// CLEAR_TOP brings an existing ContentActivity forward and finishes the activities
	  			// above it.
	  			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  			startActivity(intent);
	  		} else {
	  			intent = new Intent(getActivity(), LoginActivity.class);
	  	  		// Started for a result so that onActivityResult can act on the tag the login
	  	  		// screen returns under ActivityCode.LOGIN.
	  	  		startActivityForResult(intent, ActivityCode.LOGIN);
	  		}
	      break;
	  	
	  	case R.id.friends_layout:
	  		// Assumes the host is ContentActivity. In any other host this cast throws
	  		// ClassCastException.
	  		ContentActivity parent = (ContentActivity) getActivity();
	    	parent.onMainMenuSelect(R.id.main_menu_button_friend);
	    	break;
	    	
	  	case R.id.groupdollar_layout:
	    	intent = new Intent(getActivity(), FragmentContainerActivity.class);
	    	intent.putExtra("from", "groupdollar_detail");
	    	startActivity(intent);
	    	break;

	    case R.id.ll_mission:
	    	intent = new Intent(getActivity(), FragmentContainerActivity.class);
	    	intent.putExtra("from", "mission");
	    	startActivity(intent);
	    	break;
	    	
	  	case R.id.coupon_layout:
	    	intent = new Intent(getActivity(), FragmentContainerActivity.class);
	    	intent.putExtra("from", "coupon");
	    	startActivity(intent);
	    	break;
	  	
	    case R.id.paid_layout:
	    	intent = new Intent(getActivity(), TransactionHistoryActivity.class);
	    	startActivity(intent);
	    	break;
				    	
			// The rebate summary and the rebate history row open the same
			// RebateTransactionActivity. In the same way, the paid summary and the transaction
			// history row both open TransactionHistoryActivity.
			case R.id.rebate_layout:
	     	intent = new Intent(getActivity(), RebateTransactionActivity.class);
	    	startActivity(intent);
	    	
	    	break;
	    	
			case R.id.ll_rebate_desc:
				intent = new Intent(getActivity(), FragmentContainerActivity.class);
				intent.putExtra("from", "rebate_desc");
	    	startActivity(intent);
			
	    	break;
	    	
			case R.id.ll_creditcard:
	    	intent = new Intent(getActivity(), FragmentContainerActivity.class);
	    	intent.putExtra("from", "payment_method");
	    	// The key_data value sets this entry apart from the post-registration launch in
	    	// onActivityResult, which passes from_register to the same container.
	    	intent.putExtra("key_data", "from_payment_method");
	    	startActivity(intent);
			
	    	break;
	    	
			case R.id.ll_rebate_history:
	    	intent = new Intent(getActivity(), RebateTransactionActivity.class);
	    	startActivity(intent);
			
	    	break;
	    	
			case R.id.ll_transaction_history:
	    	intent = new Intent(getActivity(), TransactionHistoryActivity.class);
	    	startActivity(intent);
			
	    	break;
	    case R.id.ll_comment_history:
	    	intent = new Intent(getActivity(), FragmentContainerActivity.class);
	    	intent.putExtra("from", "comment");
	    	startActivity(intent);
	    	break;
	    	
			case R.id.ll_invite_code:
	    	intent = new Intent(getActivity(), ShareCodeActivity.class);
	    	startActivity(intent);	

	  		
	    	break;
	    	
			case R.id.ll_welcome_gift:
	    	intent = new Intent(getActivity(), FragmentContainerActivity.class);
	    	intent.putExtra("from", "welcome_gift");
	    	startActivity(intent);
	    	
	    	break;
	    	
			case R.id.ll_redeem_groupdollar:
	    	intent = new Intent(getActivity(), FragmentContainerActivity.class);
	    	intent.putExtra("from", "redeem");
	    	startActivity(intent);
			
	    	break;
	    	
			case R.id.ll_change_password:
	    	intent = new Intent(getActivity(), ChangePasswordActivity.class);
	    	// onActivityResult has no CHANGE_PASSWORD case, so this result reaches only its
	    	// default branch.
	    	startActivityForResult(intent, ActivityCode.CHANGE_PASSWORD);
			    	
			    	break;
			    	
			case R.id.ll_change_payment_password:
				intent = new Intent(getActivity(), FragmentContainerActivity.class);
        intent.putExtra("from", "payment_password");
        startActivity(intent);
			    	
			    	break;
			    	
			case R.id.ll_setting:
				intent = new Intent(getActivity(), FragmentContainerActivity.class);
				intent.putExtra("from", "setting");
	    	startActivity(intent);
			    	
			    	break;

			case R.id.ll_payment_tutorial:
				intent = new Intent(getActivity(), FragmentContainerActivity.class);
	    	intent.putExtra("from", "payment_tutorial");
	    	startActivity(intent);
				
	    	break;

			case R.id.ll_about:
				intent = new Intent(getActivity(), FragmentContainerActivity.class);
	    	intent.putExtra("from", "about");
	    	startActivity(intent);
			
	    	break;

			case R.id.ll_policy:
				intent = new Intent(getActivity(), FragmentContainerActivity.class);
	    	intent.putExtra("from", "policy");
	    	startActivity(intent);
			
	    	break;
	    	
	  }
	}
	
	@Override
  public void onServerResponse(final byte[] responseData)
  {
     JSONObject obj;
     // Decodes the bytes with the platform default charset.
     String jsonData = new String(responseData);
		try {
			obj = new JSONObject(jsonData);
			
			// The expected envelope holds a "from" tag and a "data" string. Replies tagged
			// anything other than memberprofile skip parsing but still reach the dismiss and
			// refresh-complete steps after the catch.
			if(obj.getString("from").equalsIgnoreCase("memberprofile")){
				String data = obj.getString("data");
				// The replies "-1" and "-2" are only logged, and the summary keeps whatever it
				// showed before.
				if(data.equals("-1")){
					Log.i(DEBUG_TAG, "No member record.");
				} else if (data.equals("-2")) {
					Log.i(DEBUG_TAG, "No groupdollar record.");
				} else {
					// data carries a JSON object encoded as a string, so it is parsed a second
					// time.
					JSONObject obj1 = new JSONObject(data);
					// Fields are read only when mem_id is present. If any of the seven keys is
					// missing, getString throws JSONException: the UI update is skipped, but the
					// cleanup after the catch still runs.
					if(obj1.has("mem_id")){
						final String mem_name = obj1.getString("mem_name");
						final String mem_photo = obj1.getString("mem_photo");
						final String total_friends = obj1.getString("total_friends");
						final String total_transaction_amount = obj1.getString("total_transaction_amount");
						final String total_rebated = obj1.getString("total_rebated");
						final String total_groupdollar = obj1.getString("total_groupdollar");
						final String total_coupons = obj1.getString("total_coupons");
						// Values are copied into finals and applied on the UI thread, where views
						// must be changed.
						getActivity().runOnUiThread(new Runnable() {
				            public void run() {
								memberNameTxt.setText(mem_name);
								memberUserIdTxt.setText(mem_photo);
								friendNumTxt.setText(total_friends);
								// Amounts are shown as received, with a prefix and no numeric
								// parsing or formatting. For example, a total_groupdollar of "120"
								// displays as "HK$ 120".
								groupDollar.setText("HK$ "+total_groupdollar);
								couponNumTxt.setText(total_coupons);
								totalPaid.setText("HK$ "+total_transaction_amount);
								totalRebate.setText("HK$ "+total_rebated);							
								_myProfileView.onRefreshComplete();
							}
				        });
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// no dialog is shown when the fragment was created without a logged-in member
		if (_progressDialog != null) _progressDialog.dismiss();
		// Runs on every path, including JSON errors, sentinel replies and other tags, so the
		// refresh header does not keep spinning. On success, onRefreshComplete simply runs a
		// second time.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				_myProfileView.onRefreshComplete();
			}
		});
  }
	
	@Override
	public void onServerError(){
		// Does the same cleanup as a response, then shows a one-button network error dialog. The
		// strings are read before posting, so the runnable only works with views.
		if (_progressDialog != null) _progressDialog.dismiss();
		final String title = getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE);
		final String message = getResources().getString(R.string.COMMON_NETWORK_ERROR);
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				_myProfileView.onRefreshComplete();
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(title);
				alert.setMessage(message);

				// The button carries no action; tapping it just closes the dialog. The user can
				// retry by pulling to refresh.
				alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						;
					}
				});

				alert.show();
			}
		});
	}
	
	
	/**
	 * Any matching broadcast fetches the profile again. The action must equal the one added to
	 * _messageFilter in onCreate, compared here without regard to case.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(DEBUG_TAG, "message receiver on receive");
		    if(action.equalsIgnoreCase("update_member_profile_fragment")) {
		    	getMemberProfileData();
		    }
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
	  Log.w(DEBUG_TAG, "onActivityResult: " + requestCode);
	  
		// Work is done only for the LOGIN and REGISTER tags handled below; other request codes end
		// in the default branch after being logged.
		switch (requestCode) {
		
			case ActivityCode.LOGIN: {
				// BACK is the fallback when the child screen returned no intent, for example after
				// a plain back press.
				LoginActivity.Tag tag = LoginActivity.Tag.BACK;
				if (intent != null) {
					tag = (LoginActivity.Tag) intent.getSerializableExtra("intentTag");
				}
				
				Log.i(DEBUG_TAG, "ActivityCode.LOGIN -- tag: " + tag.toString());
				
			  switch (tag)
			  {
				  case LOG_IN_SUCCEEDED:
			    	// The id is read again because the login screen stored a new one. Without
			    	// this, pullToRefresh would still send the old, possibly empty id.
			    	_memberId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
			    	pullToRefresh();
			    	break;

				  // The REGISTER tag can only come from a non-null intent, since a null intent
				  // leaves the tag at BACK. So showRegister always receives an intent to copy
				  // extras from.
				  case REGISTER:
				      // go register
				      showRegister(intent);
				      break;

				  case FORGET_PASSWORD:
				      // go forget password
				      showForgetPassword();
				      break;

			    default:
			    	break;
			    }
			break;
			}
								
			case ActivityCode.REGISTER: {
				RegisterActivity.Tag tag = RegisterActivity.Tag.BACK;
				if (intent != null) {
					tag = (RegisterActivity.Tag) intent.getSerializableExtra("intentTag");
				}
				
				Log.i(DEBUG_TAG, "ActivityCode.REGISTER -- tag: " + tag.toString());
				
			  switch (tag)
			  {
				  // A newly created account goes straight to the container with "from" credit_card
				  // and key_data from_register, instead of the from_payment_method used by the
				  // credit card row.
				  case CREATE_SUCCEEDED:
			    	
				  	Intent in = new Intent(getActivity(), FragmentContainerActivity.class);
				    in.putExtra("from", "credit_card");
				    in.putExtra("key_data", "from_register");
				    startActivity(in);
						
				    break;
	
				  // Opens login for a result again, so a login after registering lands back in the
				  // LOGIN case above.
				  case LOGIN:
				    // go login
				    showLogin();
				    break;
	
			    default:
			    	break;
			  }
				
			break;
			}
					
			case ActivityCode.FORGET_PASSWORD: {
				RegisterActivity.Tag tag = RegisterActivity.Tag.BACK;
				if (intent != null) {
					tag = (RegisterActivity.Tag) intent.getSerializableExtra("intentTag");
				}
			  
			  break;
			}
			  
			default:
				
				break;
		}
	}
	

	/**
	 * Same launch as the logged-out branch of onClick, and its result returns to the LOGIN case.
	 */
	private void showLogin() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
  		startActivityForResult(intent, ActivityCode.LOGIN);
	}
	
	/**
	 * Copies the "email" and "msg" extras from the login result into the registration screen. It
	 * starts with request code 1003, so the registration result comes back here.
	 */
	private void showRegister(Intent in) {
		Intent intent = new Intent(getActivity(), RegisterActivity.class);
  		intent.putExtra("email", in.getStringExtra("email"));
  		intent.putExtra("msg", in.getStringExtra("msg"));
  		startActivityForResult(intent, ActivityCode.REGISTER);
	}
	
	/**
	 * Its result comes back under ActivityCode.FORGET_PASSWORD.
	 */
	private void showForgetPassword() {
  	Intent intent = new Intent(getActivity(), ForgetPasswordActivity.class);
  	startActivityForResult(intent, ActivityCode.FORGET_PASSWORD);
	}

}
