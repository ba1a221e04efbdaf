/*
 * Lets a user choose a deal option, an exchange address and a quantity, then hands the result to
 * the host activity through OnSelectiveConfirmListener. It supports four layouts: single
 * selectable options, date-based calendar options filtered by address, multi-slot packages, and
 * deals with no options. When the fragment starts, it asks AppManager for the user's purchase
 * total. The local broadcast reply then either loads the option list or shows the payment page,
 * and the option-list broadcast fills in the option rows. State shared across these steps is the
 * selection type, the selected option list, the quantity and a small back stack of steps.
 * checkPurchaseLimit gates every quantity change: the +/- buttons, typed input and the pay button.
 * The host activity must implement the listener, and AppManager must already hold a selected deal
 * when onCreate runs.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.beyondz.android.library.BZUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealExchangeAddress;
import com.lanvizo.groupbuyer.activities.database.DealSelective;
import com.lanvizo.groupbuyer.activities.database.UserTotalPurchase;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.view.BackEventEditText;
import com.lanvizo.groupbuyer.activities.view.BackEventEditText.EditTextImeBackListener;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Overrides canGoBack and onBackPressed from BackableFragment, so back presses can step from the
 * payment page to the option page.
 */
public class DealSelectiveFragment extends BackableFragment implements OnClickListener {
	private static final String DEBUG_TAG = "DealSelectiveFragment";
	
	/**
	 * Host activity, cast in onAttach. It receives the final options, the address and the quantity
	 * once checkPurchaseLimit returns VALID on pay.
	 */
	private OnSelectiveConfirmListener _listener;
	private LayoutInflater _inflater;
	private DealDetail _selectedDeal;
	private DealExchangeAddress _selectedAddress;
	/**
	 * Assigned only from a successful selective-list broadcast, so it is null until then. Option
	 * rows, calendar filtering and per-option quota checks all read it after that point.
	 */
	private List<DealSelective> _selectiveList;
	/**
	 * Options eligible for package slots: those not marked -1 and not sold out.
	 * setupPackageOptions rebuilds it each time the option list arrives.
	 */
	private List<DealSelective> _packageSelectiveList;
	private BackEventEditText _quantityText;
	private Button _payButton;
	/**
	 * The pay button's original label, kept so resetQuantity can restore it after disablePayButton
	 * has replaced it with a reason.
	 */
	private CharSequence _payButtonText;
	/**
	 * Current purchase quantity. It starts at the per-person minimum and is set to 0 by
	 * disablePayButton.
	 */
	private int _selectedQty;
	/**
	 * Back stack of user steps. canGoBack is true while it holds anything, and onBackPressed pops
	 * the last entry.
	 */
	private List<Action> _actionList;
	/**
	 * Set only by a successful user-total broadcast. checkPurchaseLimit reads it, so quantity
	 * checks depend on that reply having arrived.
	 */
	private UserTotalPurchase _userTotalPurchase;
	/**
	 * Selects the pricing formula in updateTotalPrice, and whether validateAndProceedToPayment
	 * demands a selected option.
	 */
	private SelectiveType _selectiveType;
	/**
	 * Holds one entry in SINGLE_OPTION mode. In PACKAGE mode it holds one entry per slot button in
	 * slot order, indexed by PackageOption.buttonIndex, and the same option may appear more than
	 * once.
	 */
	private List<DealSelective> _selectedOptionList;
	/**
	 * Language name passed to every localized getter on the deal, options and addresses.
	 */
	private String _lang;
	private ImageLoader imgLoader;
	private IntentFilter _messageFilter;
	private MessageReceiver _messageReceiver;
	/**
	 * A single Animation instance, restarted on each view that toggleView makes visible.
	 */
	private Animation _fadeInAnim;
	
	private View _progressView;
	private View _networkErrorView;
	private LinearLayout _mainLayout;
	private LinearLayout _detailLayout;
	private LinearLayout _packageLayout;
	private LinearLayout _quantityLayout;
	private LinearLayout _addressLayout;
	private LinearLayout _calendarLayout;
	private TextView _totalPriceTextView;
	
	/**
	 * Extra keys read by MessageReceiver from the broadcasts AppManager sends.
	 */
	public static final String INTENT_DEAL_SELECTIVE = "intentDealSelectvie";
	public static final String INTENT_USER_TOTAL_PURCHASED = "intentUserTotalPurchased";
	
	public interface OnSelectiveConfirmListener {
		void onSelectiveConfirm(List<DealSelective> optionList, DealExchangeAddress address, int quantity);
	}
	
	/**
	 * SELECT_OPTION marks a step that back can undo. PAYMENT marks a payment request waiting for a
	 * fresh user total.
	 */
	private enum Action {
		SELECT_OPTION, PAYMENT,
	}
	
	/**
	 * NONE uses the deal's final price. SINGLE_OPTION adds one option's price to it. PACKAGE uses
	 * the package price plus the positive surcharges of every slot.
	 */
	private enum SelectiveType {
		NONE, SINGLE_OPTION, PACKAGE
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(DEBUG_TAG, "onAttach");
		
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(activity instanceof OnSelectiveConfirmListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implemenet OnSelectiveConfirmListener");
        }
        _listener = (OnSelectiveConfirmListener) activity;
        
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		_selectedDeal = AppManager.getInstance(getActivity()).getSelectedDeal();
		_addressList = AppManager.getInstance(getActivity()).getDealExchangeAddressList(_selectedDeal.getId());
		_calendarList = new ArrayList<DealSelective>();
		_packageSelectiveList = new ArrayList<DealSelective>();
		_actionList = new ArrayList<Action>();
		_selectiveType = SelectiveType.NONE;
		_selectedOptionList = new ArrayList<DealSelective>();
		_lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
		imgLoader = AppManager.getInstance(getActivity()).getImageLoader();
		_messageReceiver = new MessageReceiver();
		_messageFilter = new IntentFilter();
		// These four actions must match the strings MessageReceiver compares against. A broadcast
		// with any other action never reaches the receiver.
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SELECTIVE_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_USER_TOTAL_PURCHASED_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_PROCEED_TO_PAYMENT");
		_fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		_inflater = inflater;
		View view = _inflater.inflate(R.layout.fragment_deal_selective, container, false);
		_mainLayout = (LinearLayout) view.findViewById(R.id.deal_sel_layout_main);
		_payButton = (Button) view.findViewById(R.id.deal_sel_button_pay);
		// Saved before any disablePayButton call can overwrite the label.
		_payButtonText = _payButton.getText();
		_payButton.setOnClickListener(this);
		_networkErrorView = view.findViewById(R.id.deal_sel_layout_network_error);
		Button retryButton = (Button) view.findViewById(R.id.deal_sel_button_retry);
		retryButton.setOnClickListener(this);
		_progressView = view.findViewById(R.id.deal_sel_progress_layout);
		
		// Also sets the initial _selectedQty to the per-person minimum before the quantity section
		// is built.
		setupCommonData(view);
		
		boolean haveSelective = _selectedDeal.haveSelective();
		boolean isCalendarMode = _selectedDeal.getCalendar().isCalendarMode();
		boolean isDownloadCouponCalendarMode = _selectedDeal.getOther().isDownloadCouponCalendarMode();
		Log.d(DEBUG_TAG, "haveSelective: " + haveSelective + 
						 " | isCalendarMode: " + isCalendarMode +
						 " | isDownloadCouponCalendarMode: " + isDownloadCouponCalendarMode);
		
		if(haveSelective) {
			// Calendar mode shows no page yet. The payment page appears in onDealSelectiveUpdated,
			// because the date choices come from the option list.
			if(isCalendarMode) {
				Log.d(DEBUG_TAG, "Calendar Mode");
				setupAddressLayout();
				setupCalendarLayout();
				setupQuantityLayout();
			} else if(isDownloadCouponCalendarMode) {
				Log.d(DEBUG_TAG, "Download Coupon Calendar Mode");
				setupQuantityLayout();
				showAndResetPaymentPage();
			} else {
				// Quantity, address and pay stay hidden until the user picks an option or confirms
				// a package.
				Log.d(DEBUG_TAG, "Normal Selective Mode");
				setupSelectiveDetailLayout();
				setupQuantityLayout();
				setupAddressLayout();
				showAndResetSelectivePage();
			}
		} else {
			// No options to choose, so the payment page is shown directly with base-price totals.
			Log.d(DEBUG_TAG, "No Selective");
			setupQuantityLayout();
			setupAddressLayout();
			showAndResetPaymentPage();
		}
		
		return view;
	}
	
	@Override
	public void onStart() {
		// The receiver is registered before the request so the reply broadcast is caught. Each
		// start re-runs the chain: user total, then the option list if the deal has options.
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
		getUserTotalPurchasedFromServer();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(DEBUG_TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(DEBUG_TAG, "onPause");
	}
	
	@Override
	public void onStop() {
		// Unregisters before super.onStop, so broadcasts arriving while the fragment is stopped
		// are dropped. The re-request in onStart refreshes the data.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
		super.onStop();
		Log.d(DEBUG_TAG, "onStop");
	}	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(DEBUG_TAG, "onDestroyView");
	}

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
		Log.d(DEBUG_TAG, "onDestroy");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(DEBUG_TAG, "onDetach");
	}
	
	/**
	 * Routes each local broadcast to its handler by action name. Success flags default to false,
	 * so a missing extra counts as failure.
	 */
	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_SELECTIVE_UPDATED")) {
				// Get status information from the Intent
		        boolean success = intent.getBooleanExtra("intentSuccess", false);
		        List<DealSelective> updatedList = intent.getParcelableArrayListExtra(INTENT_DEAL_SELECTIVE);
		        onDealSelectiveUpdated(updatedList, success);
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED")) {
		        onDealTotalPurchasedUpdated();
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_USER_TOTAL_PURCHASED_UPDATED")) {
				// Get status information from the Intent
				boolean status = intent.getBooleanExtra("intentSuccess", false);
				UserTotalPurchase userTotalPurchase = intent.getParcelableExtra(INTENT_USER_TOTAL_PURCHASED);
				onUserTotalPurchasedUpdated(status, userTotalPurchase);
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_PROCEED_TO_PAYMENT")) {
				// Pushes PAYMENT, then refreshes the user total. When that reply arrives,
				// onUserTotalPurchasedUpdated finds PAYMENT on top, pops it and validates the
				// payment against the fresh quota.
				_actionList.add(Action.PAYMENT);
				getUserTotalPurchasedFromServer();
			}
		}
	}
	
	@Override
	public boolean canGoBack() {
		// True while any step remains, so the host lets this fragment handle back.
		return _actionList.size() > 0;
	}

	@Override
	public void onBackPressed() {
		Action lastAction = _actionList.remove(_actionList.size() - 1);
		
		switch(lastAction) {
		case SELECT_OPTION:
			// Returns to the option list. showAndResetSelectivePage also clears the whole stack
			// and resets the type to NONE. It reads _detailLayout, which only the normal selective
			// mode creates.
			showAndResetSelectivePage();
			break;
		case PAYMENT:
			_actionList.add(lastAction); // put back as once on the payment page, always on the payment page
			break;
		default:
			break;
		}
	}
    
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.deal_sel_button_retry:
			_networkErrorView.setVisibility(View.GONE);
			getUserTotalPurchasedFromServer();
			break;
		case R.id.deal_sel_button_pay:
			validateAndProceedToPayment();
			break;
		}
	}
	
	/**
	 * Topics may carry HTML markup, so they are rendered through Html.fromHtml instead of being
	 * set as plain text.
	 */
	private void setupCommonData(View view) {
		// Setup deal title
        String shortTopic = _selectedDeal.getShortTopic(_lang);
        String topic = _selectedDeal.getTopic(_lang);
        
        // The per-person minimum buy becomes the starting quantity.
        _selectedQty = _selectedDeal.getQuantity().getTargetPersonAllowMinBuy();
	
        TextView shortTopicTextView = (TextView) view.findViewById(R.id.deal_sel_text_short_topic);
        shortTopicTextView.setText( Html.fromHtml(shortTopic) );
        
        TextView topicTextView = (TextView) view.findViewById(R.id.deal_sel_text_topic);
        topicTextView.setText( Html.fromHtml(topic) );
	}
	
	/**
	 * Only the container is added here. Its option rows are filled when the option list arrives.
	 * The package section is appended directly below it only when the deal defines at least one
	 * slot.
	 */
	private void setupSelectiveDetailLayout() {
		_detailLayout = (LinearLayout) _inflater.inflate(R.layout.view_deal_sel_detail, null);
		_mainLayout.addView(_detailLayout);
		
		int numPackage = _selectedDeal.getPackage().getNumPackage();
		
		if(numPackage > 0) {
			// setup package layout
			setupPackageLayout();
		}
	}
	
	/**
	 * The select button enters package mode, and the confirm button commits the slot choices and
	 * moves to the payment page.
	 */
	private void setupPackageLayout() {
		_packageLayout = (LinearLayout) _inflater.inflate(R.layout.view_deal_sel_package, null);
		_mainLayout.addView(_packageLayout);
		
        String packageName = _selectedDeal.getPackage().getPackageName(_lang);
        Button packageSelectButton = (Button) _packageLayout.findViewById(R.id.deal_sel_package_button_select);
        packageSelectButton.setText(packageName);
        packageSelectButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onDealPackageSelect();
			}
        	
        });
        
        Button packageConfirmButton = (Button) _packageLayout.findViewById(R.id.deal_sel_package_button_confirm);
        packageConfirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onDealPackageConfirm();
			}
        	
        });	}
	
	/**
	 * Rebuilds the option rows from _selectiveList. removeAllViews keeps repeated list broadcasts
	 * from duplicating rows. When _detailLayout is null, as in calendar and coupon modes, nothing
	 * happens.
	 */
	private void setupSelectiveDetailOptions() {
		if(_detailLayout != null) {
			LinearLayout optionListLayout = (LinearLayout) _detailLayout.findViewById(R.id.deal_sel_layout_option_list);
			optionListLayout.removeAllViews();
			
			for(DealSelective dealSelective : _selectiveList) {
		    	View optionView = createDealOptionView(dealSelective, true);
		    	optionListLayout.addView(optionView);
		    }
			
			int numPackage = _selectedDeal.getPackage().getNumPackage();
			
			if(numPackage > 0) {
				// Package slots and the eligible package list are rebuilt from the same fresh
				// list.
				setupPackageOptions();
			}
		}
	}
	
	private void setupPackageOptions() {
		// Creates one slot button per package count. For example, a count of 3 gives three
		// buttons, each picking one option independently.
		LinearLayout optionListLayout = (LinearLayout) _packageLayout.findViewById(R.id.deal_sel_layout_package_option_list);
		optionListLayout.removeAllViews();
		
		int numPackage = _selectedDeal.getPackage().getNumPackage();
		
		for(int i = 0; i < numPackage; i++) {
			View optionView = createPackageOptionView();
			optionListLayout.addView(optionView);
		}
		
		// show package price
        double packagePriceVal = _selectedDeal.getPackage().getPackagePrice();
        String packagePrice = AppManager.getInstance(getActivity()).formatPrice(packagePriceVal);
        TextView packagePriceTextView = (TextView) _packageLayout.findViewById(R.id.deal_sel_package_text_price);
        // The label shows the base package price until updateTotalPrice overwrites it with the
        // running total in PACKAGE mode.
        packagePriceTextView.setText(getResources().getString(R.string.DEAL_SEL_TOTAL_PRICE) + packagePrice);
        
        // Keeps options whose total quantity is not -1 and that are not sold out, treating a total
        // of 0 as unlimited. With total 10 and purchased 10 the option is excluded. With total 0
        // and purchased 50 it is kept.
        _packageSelectiveList.clear();
        
        for(DealSelective dealSel : _selectiveList) {
        	int totalQty = dealSel.getQuantity().getTotalQty();
	    	int totalPurchased = dealSel.getTotalPurchased();
	    	
        	if(totalQty != -1) {
				if(!(totalQty > 0 && totalPurchased >= totalQty)) {
					_packageSelectiveList.add(dealSel);
				}
	    	}
        }
        
        // The rebuilt slot buttons carry no PackageOption tag until resetPackageOptions runs.
        // Anyone already in package mode is sent back to the option page to start over.
        if(_selectiveType == SelectiveType.PACKAGE) {
        	showAndResetSelectivePage();
        }
	}
	
	private void setupQuantityLayout() {
		// The +/- buttons step the quantity by 1 through onDealQuantityChange. Typed input is
		// checked when the user presses Done or dismisses the keyboard with back. resetQuantity
		// runs before updateTotalPrice, so the first total uses the minimum quantity.
		_quantityLayout = (LinearLayout) _inflater.inflate(R.layout.view_deal_sel_quantity, null);
		_mainLayout.addView(_quantityLayout);
		
		OnClickListener quantityButtonListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				switch(view.getId()) {
				case R.id.deal_sel_quantity_button_add:
					onDealQuantityChange(1);
					break;
					
				case R.id.deal_sel_quantity_button_minus:
					onDealQuantityChange(-1);
					break;
				}
			}
			
		};
		
		_quantityText = (BackEventEditText) _quantityLayout.findViewById(R.id.deal_sel_quantity_text_qty);
		_quantityText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action is handled. Returning false for any other action leaves it
				// to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					validateQuantityInput();
					handled = true;
				}
				
				return handled;
			}
        	
        });
		
        // Validating on keyboard dismissal means a typed value is checked even when the user never
        // presses Done.
        _quantityText.setOnImeBackListener(new EditTextImeBackListener() {

			@Override
			public void onImeBack(BackEventEditText ctrl) {
				validateQuantityInput();
			}
        	
        });
        
		_totalPriceTextView = (TextView) _quantityLayout.findViewById(R.id.deal_sel_quantity_text_total_price);
		ImageButton addButton = (ImageButton) _quantityLayout.findViewById(R.id.deal_sel_quantity_button_add);
		addButton.setOnClickListener(quantityButtonListener);
		ImageButton minusButton = (ImageButton) _quantityLayout.findViewById(R.id.deal_sel_quantity_button_minus);
		minusButton.setOnClickListener(quantityButtonListener);
		// May disable all quantity controls immediately if the deal is already sold out.
		resetQuantity();
		updateTotalPrice();
	}
	
	/**
	 * The button's Integer tag holds the selected index. resetAddressOptions sets it before the
	 * dialog can be opened, and showAddressOptions reads it back.
	 */
	private void setupAddressLayout() {
		_addressLayout = (LinearLayout) _inflater.inflate(R.layout.view_deal_sel_address, null);
		_mainLayout.addView(_addressLayout);
		
        Button addressSelectButton = (Button) _addressLayout.findViewById(R.id.deal_sel_address_button_select);
        addressSelectButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showAddressOptions( (Button) view);				
			}
        	
        });
	}
	
	/**
	 * Uses the same tag convention as the address button. resetCalendarOptions sets the tag to 0
	 * only when at least one date exists; otherwise the button is disabled.
	 */
	private void setupCalendarLayout() {
		_calendarLayout = (LinearLayout) _inflater.inflate(R.layout.view_deal_sel_calendar, null);
		_mainLayout.addView(_calendarLayout);
		
        Button calendarSelectButton = (Button) _calendarLayout.findViewById(R.id.deal_sel_calendar_button_select);
        calendarSelectButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showCalendarOptions( (Button) view);				
			}
        	
        });
	}
	
	/**
	 * The shown price adds the option's price to the deal's final price: a final price of 100 and
	 * an option price of 20 shows 120. The thumbnail falls back to the deal image when the option
	 * has none. Only rows for options that are not sold out, and only when haveListener is true,
	 * react to touch. Summary rows pass false.
	 */
	private View createDealOptionView(final DealSelective dealSelective, boolean haveListener) {
		// init
		String name = dealSelective.getName(_lang);
		double priceToshow = _selectedDeal.getPrice().getFinalPrice() + dealSelective.getPrice();
		String price = AppManager.getInstance(getActivity()).formatPrice(priceToshow);
		
		String thumbnail = dealSelective.getImage().getThumbnail();
		
		if(BZUtils.isNullOrEmptyString(thumbnail)) {
			thumbnail = _selectedDeal.getImage().getThumbnail();
		}

    	int totalQty = dealSelective.getQuantity().getTotalQty();
    	int totalPurchased = dealSelective.getTotalPurchased();
    	int targetPerson = dealSelective.getQuantity().getTargetPerson();
    	
    	// setup view and populate data
		View optionView = _inflater.inflate(R.layout.view_deal_sel_option, null);
		TextView nameTextView = (TextView) optionView.findViewById(R.id.deal_sel_option_text_name);
		nameTextView.setText(name);
		
		TextView priceTextView = (TextView) optionView.findViewById(R.id.deal_sel_option_text_price);        
		priceTextView.setText(price);
		boolean soldOut = false;
		TextView limitProvideTextView = (TextView) optionView.findViewById(R.id.deal_sel_option_text_limit_provide);
		
		// A total of -1 means sold out, and a positive total means limited, sold out once
		// purchased reaches it. Any other value shows no label.
		if(totalQty == -1) {
			soldOut = true;
			limitProvideTextView.setVisibility(View.VISIBLE);
			limitProvideTextView.setText(R.string.DEAL_SEL_SOLD_OUT);
		} else if(totalQty > 0) {
			soldOut = totalPurchased >= totalQty;
			limitProvideTextView.setVisibility(View.VISIBLE);
			limitProvideTextView.setText(soldOut ? R.string.DEAL_SEL_SOLD_OUT : R.string.DEAL_SEL_LIMIT_PROVIDE);
		} else {
			limitProvideTextView.setVisibility(View.GONE);
		}
		
		TextView totalPurchasedTextView = (TextView) optionView.findViewById(R.id.deal_sel_option_total_purchased);
        TextView targetRemainTextView = (TextView) optionView.findViewById(R.id.deal_sel_option_target_remain);
        
        // With a target of 10 and 7 purchased, the row shows 3 remaining. At or above the target
        // it shows the success text instead.
        if(targetPerson > 0) {
        	totalPurchasedTextView.setText(getResources().getString(R.string.DEAL_SEL_TOTAL_PURCHASED, totalPurchased));
        	
        	if(totalPurchased < targetPerson) {
				targetRemainTextView.setText(getResources().getString(R.string.DEAL_SEL_TARGET_REMAIN, (targetPerson - totalPurchased)));
			} else {
				targetRemainTextView.setText(getResources().getString(R.string.DEAL_SEL_BOUGHT_SUCCEEDED));
			}
		} else {
			totalPurchasedTextView.setVisibility(View.GONE);
			targetRemainTextView.setVisibility(View.GONE);
		}

		ImageView thumbnailImageView = (ImageView) optionView.findViewById(R.id.deal_sel_option_image_thumbnail);
		loadDealImage(_selectedDeal.getId(), thumbnail, thumbnailImageView);
		
		// Add Touch Listener if allowed
		if(haveListener && !soldOut) {
			optionView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// Selects on finger-up only. Returning true consumes every event, so the row
					// receives the whole gesture.
					if(event.getAction() == MotionEvent.ACTION_UP) {
						onDealSelectiveSelect(dealSelective);
					}
					
					return true;
				}
	        	
	        });
		}
		
		return optionView;
	}
	
	/**
	 * One package slot row. The button's PackageOption tag is attached later by
	 * resetPackageOptions, and showPackageOptions depends on it.
	 */
	private View createPackageOptionView() {
		View optionView = _inflater.inflate(R.layout.view_deal_sel_package_option, null);
		
		Button button = (Button) optionView.findViewById(R.id.deal_sel_package_button_package_option);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPackageOptions( (Button) v);
			}
			
		});
		
		return optionView;
	}
	
	/**
	 * buttonIndex is the slot position and the index into _selectedOptionList. optionIndex is the
	 * index into _packageSelectiveList that the slot currently shows. The dialog changes
	 * optionIndex in place.
	 */
	private class PackageOption {
		int buttonIndex;
		int optionIndex;

		public PackageOption(int buttonIndex, int optionInex) {
			this.buttonIndex = buttonIndex;
			this.optionIndex = optionInex;
		}
	}
	
	private void resetPackageOptions() {
		// Every slot defaults to the first eligible option, so _selectedOptionList ends with one
		// entry per slot. The caller must make sure _packageSelectiveList is not empty;
		// onDealPackageSelect checks this.
		_selectedOptionList.clear();
		
		DealSelective dealSel = _packageSelectiveList.get(0);
		
		String name = dealSel.getName(_lang);
		
		// Labels append "+ price" only for a positive surcharge, plus the limited tag for limited
		// options, matching the labels in showPackageOptions.
		if(dealSel.getPrice() > 0) {
			name += " + " + AppManager.getInstance(getActivity()).formatPrice(dealSel.getPrice());
		}
		
		if(dealSel.getQuantity().getTotalQty() > 0) {
			name += " " + getString(R.string.DEAL_SEL_LIMIT_PROVIDE);
		}
		
		LinearLayout optionListLayout = (LinearLayout) _packageLayout.findViewById(R.id.deal_sel_layout_package_option_list);
		
		for(int i = 0 ; i < optionListLayout.getChildCount() ; i++ ) {
			Button button = (Button) optionListLayout.getChildAt(i).findViewById(R.id.deal_sel_package_button_package_option);
			button.setText(name);
			button.setTag(new PackageOption(i , 0));
			_selectedOptionList.add(dealSel);
		}
	}
	
	private void resetAddressOptions() {
		// Defaults to the first exchange address. With no exchange addresses, the company address
		// is shown for display only and _selectedAddress stays null. If that address is blank too,
		// the button shows "-" and is disabled. Tag 0 preselects the first dialog item.
		_selectedAddress = null;
		
        Button addressSelectButton = (Button) _addressLayout.findViewById(R.id.deal_sel_address_button_select);
        addressSelectButton.setEnabled(true);
        String defaultAddress;
        
		if(_addressList.size() > 0) {
			_selectedAddress = _addressList.get(0);
			defaultAddress = _selectedAddress.getAddress(_lang);
		} else {
			defaultAddress = _selectedDeal.getDealCompany().getAddress();
			
			if(BZUtils.isNullOrEmptyString(defaultAddress)) {
				defaultAddress = "-";
				addressSelectButton.setEnabled(false);
			}
		}
        addressSelectButton.setText(defaultAddress);
        addressSelectButton.setTag(0);
	}
	
	private void resetCalendarOptions() {
		// Acts only in calendar mode. It reads _selectedAddress, so showAndResetPaymentPage must
		// run resetAddressOptions first.
		if(_calendarLayout != null) {
			_selectedOptionList.clear();
			_calendarList.clear();
			
			// With an address, the list keeps options tied to that address whose date AppManager
			// reports as available for the calendar delay days and that are not sold out. Without
			// an address, every option is kept unfiltered.
			if(_selectedAddress != null) {
				int addressId = _selectedAddress.getAddressId();
				int delayDay = _selectedDeal.getCalendar().getCalendarDelayDay();
				
				for(DealSelective dealSel : _selectiveList) {
					if(dealSel.getExchangeAddressId() == addressId) {
						String date = dealSel.getName(_lang);
						boolean isAvailable = AppManager.getInstance(getActivity()).isDealSelectiveAvailable(date, delayDay);
				
						if(isAvailable) {
							int totalQty = dealSel.getQuantity().getTotalQty();
					    	int totalPurchased = dealSel.getTotalPurchased();
					    	
							if(totalQty != -1) {
								if(!(totalQty > 0 && totalPurchased >= totalQty)) {
									_calendarList.add(dealSel);
								}
					    	}
						}
					}
				}
			} else {
				_calendarList.addAll(_selectiveList);
			}
			
			// sort the list
			Collections.sort(_calendarList, new Comparator<DealSelective>() {
	
				@Override
				public int compare(DealSelective dealSel1, DealSelective dealSel2) {
					String date1 = dealSel1.getName(_lang);
					String date2 = dealSel2.getName(_lang);
					return date1.compareTo(date2);
				}
				
			});
			
	        Button calendarSelectButton = (Button) _calendarLayout.findViewById(R.id.deal_sel_calendar_button_select);
	        
			// The first date becomes the selected option. When no date qualifies, the selected
			// list stays empty, so pressing pay shows the select-options message.
			if(_calendarList.size() > 0) {
				DealSelective firstOption = _calendarList.get(0);
				_selectedOptionList.add(firstOption);
				String defaultCalendar = firstOption.getName(_lang);
				calendarSelectButton.setEnabled(true);
		        calendarSelectButton.setText(defaultCalendar);
		        calendarSelectButton.setTag(0);
			} else {
				calendarSelectButton.setText(R.string.DEAL_SEL_NO_OPTIONS);
				calendarSelectButton.setEnabled(false);
			}
			
	        // Set even when no date qualifies, so pricing adds the chosen date's price and payment
	        // requires a date.
	        _selectiveType = SelectiveType.SINGLE_OPTION;
		}
	}
	
	private void showPackageOptions(final Button button) {
		// Labels are built the same way as in resetPackageOptions, so the dialog text matches the
		// slot button text.
		final String[] nameList = new String[_packageSelectiveList.size()];
		
		for(int i = 0 ; i < _packageSelectiveList.size() ; i++) {
			DealSelective dealSel = _packageSelectiveList.get(i);
			
			String name = dealSel.getName(_lang);
			
			if(dealSel.getPrice() > 0) {
				name += " + " + AppManager.getInstance(getActivity()).formatPrice(dealSel.getPrice());
			}
			
			if(dealSel.getQuantity().getTotalQty() > 0) {
				name += " " + getString(R.string.DEAL_SEL_LIMIT_PROVIDE);
			}
			
			nameList[i] = name;
		}
		
		// The tag object is shared with the button, so changing optionIndex below also updates
		// what the next dialog preselects.
		final PackageOption packageOption = (PackageOption) button.getTag();
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		alertBuilder.setSingleChoiceItems(nameList, packageOption.optionIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Picking the current choice only closes the dialog. A new choice updates the
				// slot's label, its entry at buttonIndex and the total.
				if(packageOption.optionIndex != which) {
					packageOption.optionIndex = which;
					button.setText(nameList[which]);
					
					DealSelective dealSel = _packageSelectiveList.get(which);
					_selectedOptionList.set(packageOption.buttonIndex, dealSel);
					
					updateTotalPrice();
				}
				
				dialog.dismiss();
			}
        	
        });
		
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}
	
	/**
	 * Loaded once in onCreate. Its indexes match the address dialog items and the address button's
	 * tag.
	 */
	private List<DealExchangeAddress> _addressList;
	
	private void showAddressOptions(final Button button) {
		// When the list is empty, the dialog offers only the company address at index 0, which is
		// already preselected. Picking it changes nothing, so _addressList.get is never reached in
		// that case.
		List<String> nameList1 = new ArrayList<String>();
		
		if(_addressList.size() > 0) {
			for(int i = 0 ; i < _addressList.size() ; i++) {
				DealExchangeAddress dealAddress = _addressList.get(i);
				String address = dealAddress.getAddress(_lang);
				nameList1.add(address);
			}
		} else {
			String address = _selectedDeal.getDealCompany().getAddress();
			nameList1.add(address);
		}
		
		final String[] nameList = nameList1.toArray(new String[nameList1.size()]);
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		alertBuilder.setSingleChoiceItems(nameList, (Integer) button.getTag(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if( ((Integer) button.getTag()).intValue() != which) {
					button.setTag(which);
					button.setText(nameList[which]);
					_selectedAddress = _addressList.get(which);
					// A new address changes which dates qualify, so the calendar choices and the
					// total are recomputed.
					resetCalendarOptions();
					updateTotalPrice();
				}
				
				dialog.dismiss();
			}
        	
        });
		
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}

	/**
	 * Filtered and sorted dates. Its indexes match the calendar dialog items and the calendar
	 * button's tag.
	 */
	private List<DealSelective> _calendarList;
	
	private void showCalendarOptions(final Button button) {
		String[] nameList1 = new String[_calendarList.size()];
		
		for(int i = 0 ; i < _calendarList.size() ; i++) {
			DealSelective dealSel = _calendarList.get(i);
			String name = dealSel.getName(_lang);
			nameList1[i] = name;
		}
		
		final String[] nameList = nameList1;
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		alertBuilder.setSingleChoiceItems(nameList, (Integer) button.getTag(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// A new date replaces the single selected option, and the total is recomputed.
				if( ((Integer) button.getTag()).intValue() != which) {
					button.setTag(which);
					button.setText(nameList[which]);
					DealSelective dealSel = _calendarList.get(which);
					_selectedOptionList.clear();
					_selectedOptionList.add(dealSel);
					updateTotalPrice();
				}
				
				dialog.dismiss();
			}
        	
        });
		
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}

	private void showAndResetSelectivePage() {
		// Shows the option list and package button, and hides the selected summary, package slots,
		// address, calendar, quantity and pay. It then clears the back stack and type. It requires
		// _detailLayout, so only the normal selective mode uses it.
		Log.d(DEBUG_TAG, "showAndResetSelectivePage");
		View view = _detailLayout.findViewById(R.id.deal_sel_layout_option);
		toggleView(view, View.VISIBLE);

		view = _detailLayout.findViewById(R.id.deal_sel_layout_selected_option);
		toggleView(view, View.GONE);
		
		toggleView(_detailLayout, View.VISIBLE);

		if(_packageLayout != null) {
			view = _packageLayout.findViewById(R.id.deal_sel_layout_package_button);
			toggleView(view, View.VISIBLE);
	
			view = _packageLayout.findViewById(R.id.deal_sel_layout_package_option);
			toggleView(view, View.GONE);
			
			toggleView(_packageLayout, View.VISIBLE);
		}
		
		if(_addressLayout != null) {
			toggleView(_addressLayout, View.GONE);
		}
		
		if(_calendarLayout != null) {
			toggleView(_calendarLayout, View.GONE);
		}
		
		toggleView(_quantityLayout, View.GONE);
		toggleView(_payButton, View.GONE);
		
		_actionList.clear();
		_selectiveType = SelectiveType.NONE;
	}
	
	private void showAndResetPaymentPage() {
		// Hides the package section. Address is reset before calendar because the calendar filter
		// reads _selectedAddress. resetQuantity and updateTotalPrice run last, so the total
		// reflects the type and options set by those resets. _actionList is left untouched.
		Log.d(DEBUG_TAG, "showAndResetPaymentPage");
		
		if(_packageLayout != null) {
			toggleView(_packageLayout, View.GONE);
		}
		
		if(_addressLayout != null) {
			toggleView(_addressLayout, View.VISIBLE);
			resetAddressOptions();
		}
		
		if(_calendarLayout != null) {
			toggleView(_calendarLayout, View.VISIBLE);
			resetCalendarOptions();
		}
		
		toggleView(_quantityLayout, View.VISIBLE);
		toggleView(_payButton, View.VISIBLE);
		resetQuantity();
		updateTotalPrice();
	}
	
    private void toggleView(View v, int state) {
    	
    	// Any state other than VISIBLE, INVISIBLE included, becomes GONE.
    	if(state == View.VISIBLE) {
    		v.setVisibility(state);
    		v.startAnimation(_fadeInAnim);
    	} else {
    		v.setVisibility(View.GONE);	
    	}
    }
    
    private void onDealSelectiveUpdated(List<DealSelective> updatedList, boolean success) {
    	Log.d(DEBUG_TAG, "onDealSelectiveUpdated");
		_progressView.setVisibility(View.GONE);
		
		// A null list or a failure flag shows the retry view. In calendar mode the payment page is
		// built, since date choices come from this list. Otherwise the option rows are rebuilt.
		if(updatedList != null && success) {
			_selectiveList = updatedList;
			boolean isCalendarMode = _selectedDeal.getCalendar().isCalendarMode();

			if(isCalendarMode) {
				showAndResetPaymentPage();
			} else {
				setupSelectiveDetailOptions();
			}
		} else {
			_networkErrorView.setVisibility(View.VISIBLE);
		}
    }
	
	private void onDealTotalPurchasedUpdated() {
		// Refreshes the deal snapshot so later limit checks use the updated total purchased. No
		// views are rebuilt.
		_selectedDeal = AppManager.getInstance(getActivity()).getSelectedDeal();
    }
	
	private void onUserTotalPurchasedUpdated(boolean status, UserTotalPurchase userTotalPurchases) {
		Log.d(DEBUG_TAG, "onUserTotalPurchasedUpdated: " + status + " | " + userTotalPurchases.getTotalPurchased());
		_progressView.setVisibility(View.GONE);
		
		// On success, a pending PAYMENT takes priority and goes straight to validation. Otherwise
		// deals with options trigger a second request for the option list, and deals without
		// options show the payment page.
		if(status) {
			_userTotalPurchase = userTotalPurchases;
			
			if(_actionList.size() > 0) {
				int index = _actionList.size() - 1;
				Action lastAction = _actionList.get(index);
				
				if(lastAction == Action.PAYMENT) {
					_actionList.remove(index);
					validateAndProceedToPayment();
					return;
				}
			}
			
			if(_selectedDeal.haveSelective()) {
				loadDealSelectiveFromServer();
			} else {
				showAndResetPaymentPage();
			}
		} else {
			_networkErrorView.setVisibility(View.VISIBLE);
		}
    }
	
	private void onDealSelectiveSelect(DealSelective dealSel) {
		// Pushing SELECT_OPTION lets back return to the option list. The summary is drawn before
		// the payment page appears.
		_selectiveType = SelectiveType.SINGLE_OPTION;
		_selectedOptionList.clear();
		_selectedOptionList.add(dealSel);

		_actionList.add(Action.SELECT_OPTION);
		updateSelectedOptions();
		showAndResetPaymentPage();
	}
	
	private void onDealPackageSelect() {
		// With no eligible option, a toast is shown and the page stays as it is.
		if(_packageSelectiveList.isEmpty()) {
			DialogUtils.showToastMessage(getActivity(), R.string.DEAL_SEL_NO_OPTIONS, Toast.LENGTH_SHORT, Gravity.CENTER);
			return;
		}
		_selectiveType = SelectiveType.PACKAGE;
		resetPackageOptions();
		updateTotalPrice();
		
		_actionList.add(Action.SELECT_OPTION);
		// Swaps the option list and package button for the slot pickers. The pushed step lets back
		// undo this.
		toggleView(_detailLayout, View.GONE);
		View view = _packageLayout.findViewById(R.id.deal_sel_layout_package_button);
		toggleView(view, View.GONE);
		view = _packageLayout.findViewById(R.id.deal_sel_layout_package_option);
		toggleView(view, View.VISIBLE);
	}
	
	private void onDealPackageConfirm() {
		// Leaves exactly one SELECT_OPTION on the stack, so a single back press returns to the
		// option page. The summary then lists every slot's option.
		_actionList.clear();
		_actionList.add(Action.SELECT_OPTION);
		updateSelectedOptions();
		showAndResetPaymentPage();
	}
	
	private void onDealQuantityChange(int delta) {
		// VALID, LESS_THAN_MIN_BUY and MORE_THAN_MAX_BUY all adopt result.quantity, so the buttons
		// clamp silently. With a minimum of 2 and a current quantity of 2, minus tries 1, gets
		// LESS_THAN_MIN_BUY with 2, and stays at 2.
		int quantity = _selectedQty + delta;
		CheckPurchaseResult result = checkPurchaseLimit(quantity);
		
		switch(result.status) {
		case VALID:
		case LESS_THAN_MIN_BUY:
		case MORE_THAN_MAX_BUY:
			_selectedQty = result.quantity;
			_quantityText.setText(String.valueOf(_selectedQty));
			updateTotalPrice();
			break;
		case SOLD_OUT:
			disablePayButton(R.string.DEAL_SEL_DEAL_SOLD_OUT);
			DialogUtils.showToastMessage(getActivity(), R.string.DEAL_SEL_DEAL_SOLD_OUT, Toast.LENGTH_SHORT, Gravity.CENTER);
			break;
		case QUOTA_EXCEEDED:
			disablePayButton(R.string.DEAL_SEL_QUOTA_EXCEEDED);
			DialogUtils.showToastMessage(getActivity(), R.string.DEAL_SEL_QUOTA_EXCEEDED, Toast.LENGTH_SHORT, Gravity.CENTER);
			break;
		}
	}
	
	private void updateSelectedOptions() {
		// Summary rows are built without touch listeners, so chosen options cannot be re-picked
		// from here.
		LinearLayout optionListLayout = (LinearLayout) _detailLayout.findViewById(R.id.deal_sel_layout_selected_option_list);
		optionListLayout.removeAllViews();
		
		for(DealSelective dealSel : _selectedOptionList){
	    	View selectedOptionView = createDealOptionView(dealSel, false);
	    	optionListLayout.addView(selectedOptionView);
	    }
		
		_detailLayout.findViewById(R.id.deal_sel_layout_option).setVisibility(View.GONE);
		LinearLayout selectedOptionLayout = (LinearLayout) _detailLayout.findViewById(R.id.deal_sel_layout_selected_option);
		selectedOptionLayout.setVisibility(View.VISIBLE);
		_detailLayout.setVisibility(View.VISIBLE);
	}
	
	private void resetQuantity() {
		// disable purchasing if the deal is sold out
		
		int totalQty = _selectedDeal.getQuantity().getTotalQty();
		
    	// A positive total means limited, and -1 means sold out. With total 50 and purchased 50,
    	// the controls are disabled. Any other value is treated as unlimited.
    	if(totalQty > 0) {
    		int totalPurchased = _selectedDeal.getTotalPurchased();
    		
    		if(totalPurchased >= totalQty) {
    			disablePayButton(R.string.DEAL_SEL_DEAL_SOLD_OUT);
    			return;
    		}
    	} else if(totalQty == -1) {
    		disablePayButton(R.string.DEAL_SEL_DEAL_SOLD_OUT);
    		return;
    	}
		
		// Re-enables controls and restores the original label, undoing an earlier
		// disablePayButton. The pay button is re-enabled only here.
		_quantityText.setEnabled(true);
		_quantityLayout.findViewById(R.id.deal_sel_quantity_button_add).setEnabled(true);
		_quantityLayout.findViewById(R.id.deal_sel_quantity_button_minus).setEnabled(true);
		_payButton.setText(_payButtonText);
		_payButton.setEnabled(true);
		
		// start from the minimum buy
		_selectedQty = _selectedDeal.getQuantity().getTargetPersonAllowMinBuy();
		_quantityText.setText(String.valueOf(_selectedQty));
	}
	
	private void updateTotalPrice() {
		double totalPriceVal = 0;
		
		// NONE with a final price of 80 and quantity 2 gives 160. SINGLE_OPTION with a 20 option
		// gives (80 + 20) × 2 = 200, or 0 when no option is selected.
		switch(_selectiveType) {
		case NONE:
			totalPriceVal = _selectedDeal.getPrice().getFinalPrice() * _selectedQty;
			break;
		case SINGLE_OPTION:
			if(_selectedOptionList.size() > 0) {
				DealSelective dealSel = _selectedOptionList.get(0);
				totalPriceVal = (_selectedDeal.getPrice().getFinalPrice() + dealSel.getPrice()) * _selectedQty;
			}
			break;
		case PACKAGE:
			// start from the base price, then add up the selected sub-deal
			double packagePrice = _selectedDeal.getPackage().getPackagePrice();
			
			for(DealSelective dealSel : _selectedOptionList) {
				double subDealPrice = dealSel.getPrice() ;

				if(subDealPrice > 0) {
					packagePrice += subDealPrice;
				}
			}
			
			Log.d(DEBUG_TAG, "Package selective: " + packagePrice);
			totalPriceVal = packagePrice * _selectedQty;
			break;
		}
		
        String totalPrice = getString(R.string.DEAL_SEL_TOTAL_PRICE) + AppManager.getInstance(getActivity()).formatPrice(totalPriceVal);
        _totalPriceTextView.setText(totalPrice);
        
        // In package mode the package label mirrors the running total.
        if(_selectiveType == SelectiveType.PACKAGE) {
	        TextView packagePriceTextView = (TextView) _packageLayout.findViewById(R.id.deal_sel_package_text_price);
	        packagePriceTextView.setText(totalPrice);
        }
	}
	
	// Check if all deal and deal selective quota is ok
	static class CheckPurchaseResult {
		/**
		 * The quantity field is the suggestion that goes with the status. It is the input for
		 * VALID, the minimum for LESS_THAN_MIN_BUY, the largest allowed quantity for
		 * MORE_THAN_MAX_BUY, and 0 for SOLD_OUT and QUOTA_EXCEEDED.
		 */
		enum Status { VALID, SOLD_OUT, QUOTA_EXCEEDED, LESS_THAN_MIN_BUY, MORE_THAN_MAX_BUY };
		Status status;
		int quantity;
		
		CheckPurchaseResult(Status status, int quantity) {
			this.status = status;
			this.quantity = quantity;
		}
	}
	
	/**
	 * Checks run in order and the first match wins: deal sold out, personal quota used up, minimum
	 * not reachable, below minimum, then per-option limits or deal-wide caps. remainQuota is the
	 * per-person maximum minus what the user already bought. For example, a maximum of 10 with 4
	 * bought leaves 6.
	 */
	private CheckPurchaseResult checkPurchaseLimit(int qty) {
		Log.d(DEBUG_TAG, "checkPurchaseLimit: " + qty);
		
		CheckPurchaseResult result;
		
		int totalQty = _selectedDeal.getQuantity().getTotalQty();
		int totalPurchased = _selectedDeal.getTotalPurchased();
		int remainQty = totalQty - totalPurchased;
		int targetPersonMinBuy = _selectedDeal.getQuantity().getTargetPersonAllowMinBuy();
		int targetPersonMaxBuy = _selectedDeal.getQuantity().getTargetPersonAllowMaxBuy();
		int remainQuota = targetPersonMaxBuy - _userTotalPurchase.getTotalPurchased();
		
		// Check 1: check with total quantity
		if(totalQty == -1 || totalQty > 0 && remainQty <= 0) {
			Log.w(DEBUG_TAG, "checkPurchaseLimit: Case 1 - Sold out");
			result = new CheckPurchaseResult(CheckPurchaseResult.Status.SOLD_OUT, 0);
		// Check 2: check if still got quota
		} else if(targetPersonMaxBuy > 0 && remainQuota <= 0) {
			Log.w(DEBUG_TAG, "checkPurchaseLimit: Case 2 - Reach personal limit");
			result = new CheckPurchaseResult(CheckPurchaseResult.Status.QUOTA_EXCEEDED, 0);
		// Check 3: check if additional quota >= minimum buy/remain quantity
		} else if( (targetPersonMaxBuy > 0 && targetPersonMinBuy > remainQuota) || (totalQty > 0 && targetPersonMinBuy > remainQty)) {
			// nth to buy :(
			Log.w(DEBUG_TAG, "checkPurchaseLimit: Case 3 - Minimum buy requirement > personal limit/total quantity left");
			result = new CheckPurchaseResult(CheckPurchaseResult.Status.QUOTA_EXCEEDED, 0);
		// Check 4: check if the qty >= minimum quantity
		} else if(qty < targetPersonMinBuy) {
			// Returns the minimum so the +/- buttons can snap to it.
			Log.w(DEBUG_TAG, "checkPurchaseLimit: Case 4 - Purchase quantity < minimum buy requirement");
			result = new CheckPurchaseResult(CheckPurchaseResult.Status.LESS_THAN_MIN_BUY, targetPersonMinBuy);
		// Check 5a/5b/5c: check each selected selective is not sold out, has at least the minimum buy left and covers the quantity
		} else if(_selectedOptionList.size() > 0) {
			boolean remainQtyWarn = false;
			boolean remainQuotaWarn = false;
			// The largest quantity allowed so far. Each capped limit can only lower it.
			int maxValidQty = qty;
			
			// they can be selected by same option, just add up the option
			SparseIntArray optionQtyArray = new SparseIntArray(); // <Option, Qty>
			
			// Each slot adds the full quantity to its option. Two package slots with the same
			// option and quantity 3 need 6 units of that option.
			for(DealSelective dealSelOption : _selectedOptionList) {
				int dealSelId = dealSelOption.getId();
				int totalOptionQty = optionQtyArray.get(dealSelId, 0);
				optionQtyArray.put(dealSelId, totalOptionQty + qty);
			}
			
			for(DealSelective dealSel : _selectiveList) {
				int dealSelId = dealSel.getId();
				// -1 marks an option that no slot uses, so it is skipped.
				int dealSelQty = optionQtyArray.get(dealSelId, -1);
				
				if(dealSelQty != -1) {
					int totalOptionQty = optionQtyArray.get(dealSelId, 0);
					_userTotalPurchase.getSelectiveArray().get(dealSelId, 0);
					int dealSelTotalPurchased = dealSel.getTotalPurchased();
					int dealSelTotalQty = dealSel.getQuantity().getTotalQty();
					int dealSelRemainQty = dealSelTotalQty - dealSelTotalPurchased;
					Log.d(DEBUG_TAG, "selId: " + dealSelId + " | optionTotal: " + totalOptionQty);
					
					// One sold-out option blocks the whole purchase.
					if(dealSelTotalQty == -1) {
						Log.w(DEBUG_TAG, "checkPurchaseLimit: Case 5a - One of the selective sold out");
						result = new CheckPurchaseResult(CheckPurchaseResult.Status.SOLD_OUT, 0);
						return result;
					} else if(dealSelTotalQty > 0) { // limited quantity selective
						// An option with fewer units left than the minimum buy blocks the
						// purchase.
						if(dealSelRemainQty < targetPersonMinBuy) {
							Log.w(DEBUG_TAG, "checkPurchaseLimit: Case 5b - One of the selective quantity left < minimum buy");
							result = new CheckPurchaseResult(CheckPurchaseResult.Status.QUOTA_EXCEEDED, 0);
							return result;
						} else if(totalOptionQty > dealSelRemainQty) { // will soldout
							remainQtyWarn = true;
							maxValidQty = Math.min(maxValidQty, dealSelRemainQty);
						}
					}
					
					// The personal quota is checked again for each option in use and caps the
					// quantity at the remaining quota.
					if(targetPersonMaxBuy > 0 && qty > remainQuota) { // will exceed quota limit
						remainQuotaWarn = true;
						maxValidQty = Math.min(maxValidQty, remainQuota);
					}
				}
			}
			
			// Check 5c: check if one of the selective will exceed limit
			if(remainQtyWarn || remainQuotaWarn) {
				// Any cap returns MORE_THAN_MAX_BUY with the smallest cap found.
				Log.w(DEBUG_TAG, "checkPurchaseLimit: Case 5c - One of the selective will sold out / exceed personal limit");
				result = new CheckPurchaseResult(CheckPurchaseResult.Status.MORE_THAN_MAX_BUY, maxValidQty);
			} else {
				Log.d(DEBUG_TAG, "checkPurchaseLimit: All passed: " + qty);	
				result = new CheckPurchaseResult(CheckPurchaseResult.Status.VALID, qty);
			}
		// Check 5d: check if the qty > maximum qty left/maximum buy
		} else {
			// Used when no option is selected, as in NONE mode.
			boolean remainQtyWarn = false;
			boolean remainQuotaWarn = false;
			int maxValidQty = qty;
			
			// For example, with 20 left and 6 of quota remaining, asking for 8 skips this cap but
			// hits the quota cap below, giving MORE_THAN_MAX_BUY with 6.
			if(totalQty > 0) {
				if(qty > remainQty) { // will sold out
					remainQtyWarn = true;
					maxValidQty = remainQty;
				}
			}
			
			if(targetPersonMaxBuy > 0) {
				if(qty > remainQuota) { // will exceed quota limit
					remainQuotaWarn = true;
					maxValidQty = remainQuota;
				}
			}
			
			if(remainQtyWarn || remainQuotaWarn) {
				Log.w(DEBUG_TAG, "checkPurchaseLimit: Case 5d - Deal will sold out / exceed personal limit");
				result = new CheckPurchaseResult(CheckPurchaseResult.Status.MORE_THAN_MAX_BUY, maxValidQty);
			} else {
				Log.d(DEBUG_TAG, "checkPurchaseLimit: All passed: " + qty);	
				result = new CheckPurchaseResult(CheckPurchaseResult.Status.VALID, qty);
			}
		}

		return result;
	}
	
	private void validateQuantityInput() {
		// Empty or non-numeric text shows an error and selects the field for retyping. Unlike the
		// +/- buttons, min and max results only warn and keep the typed text. Sold out and quota
		// results disable purchasing.
		int qty;
		
		try {
			qty = Integer.parseInt(_quantityText.getText().toString());
		} catch(Exception e) {
			DialogUtils.showToastMessage(getActivity(), R.string.DEAL_SEL_INVALID_QTY, Toast.LENGTH_SHORT, Gravity.CENTER);
			_quantityText.selectAll();
			return;
		}
		
		CheckPurchaseResult result = checkPurchaseLimit(qty);
		
		switch(result.status) {
		case VALID:
			// Only a valid value is committed and repriced.
			_selectedQty = result.quantity;
			_quantityText.setText(String.valueOf(_selectedQty));
			hideKeyboard(_quantityText);
			updateTotalPrice();
			break;
		case LESS_THAN_MIN_BUY:
			String message = getString(R.string.DEAL_SEL_MIN_BUY, result.quantity);
			DialogUtils.showToastMessage(getActivity(), message, Toast.LENGTH_SHORT, Gravity.CENTER);
			_quantityText.selectAll();
			break;
		case MORE_THAN_MAX_BUY:
			message = getString(R.string.DEAL_SEL_MAX_BUY, result.quantity);
			DialogUtils.showToastMessage(getActivity(), message, Toast.LENGTH_SHORT, Gravity.CENTER);
			_quantityText.selectAll();
			break;
		case SOLD_OUT:
			disablePayButton(R.string.DEAL_SEL_DEAL_SOLD_OUT);
			hideKeyboard(_quantityText);
			DialogUtils.showToastMessage(getActivity(), R.string.DEAL_SEL_DEAL_SOLD_OUT, Toast.LENGTH_SHORT, Gravity.CENTER);
			break;
		case QUOTA_EXCEEDED:
			disablePayButton(R.string.DEAL_SEL_QUOTA_EXCEEDED);
			hideKeyboard(_quantityText);
			DialogUtils.showToastMessage(getActivity(), R.string.DEAL_SEL_QUOTA_EXCEEDED, Toast.LENGTH_SHORT, Gravity.CENTER);
			break;
		}
	}
	
	private void validateAndProceedToPayment() {	
		// Any mode other than NONE needs at least one selected option. This covers a calendar with
		// no qualifying date.
		if(_selectiveType != SelectiveType.NONE && _selectedOptionList.size() == 0) {
			DialogUtils.showToastMessage(getActivity(), R.string.DEAL_SEL_SELECT_OPTIONS, Toast.LENGTH_SHORT, Gravity.CENTER);
		} else {
			
			// Falls back to the first exchange address when none is selected. If the deal has no
			// exchange addresses, the address stays null.
			if(_selectedAddress == null) {
				List<DealExchangeAddress> addresses = AppManager.getInstance(getActivity()).getDealExchangeAddressList(_selectedDeal.getId());
				
				// fall back to the first exchange address when none is selected
				if(addresses.size() > 0) {
					_selectedAddress = addresses.get(0);
				}
			}
			
			int qty;
			
			try {
				// The field is re-read rather than using _selectedQty, so text that was typed but
				// not yet validated is checked here too.
				qty = Integer.parseInt(_quantityText.getText().toString());
			} catch(Exception e) {
				DialogUtils.showToastMessage(getActivity(), R.string.DEAL_SEL_INVALID_QTY, Toast.LENGTH_SHORT, Gravity.CENTER);
				showKeyboard(_quantityText);
				return;
			}
			
			CheckPurchaseResult result = checkPurchaseLimit(qty);
			
			switch(result.status) {
			case VALID:
				_selectedQty = result.quantity;
				_quantityText.setText(String.valueOf(_selectedQty));
				hideKeyboard(_quantityText);
				updateTotalPrice();
				Log.d(DEBUG_TAG, "_selectedOptionList: " + _selectedOptionList.size());
				// Reached only when checkPurchaseLimit returns VALID. The host receives the live
				// selected list.
				_listener.onSelectiveConfirm(_selectedOptionList, _selectedAddress, _selectedQty);
				break;
			case LESS_THAN_MIN_BUY:
				String message = getString(R.string.DEAL_SEL_MIN_BUY, result.quantity);
				DialogUtils.showToastMessage(getActivity(), message, Toast.LENGTH_SHORT, Gravity.CENTER);
				// Reopens the keyboard with the text selected so the user can correct the
				// quantity.
				showKeyboard(_quantityText);
				break;
			case MORE_THAN_MAX_BUY:
				message = getString(R.string.DEAL_SEL_MAX_BUY, result.quantity);
				DialogUtils.showToastMessage(getActivity(), message, Toast.LENGTH_SHORT, Gravity.CENTER);
				showKeyboard(_quantityText);
				break;
			case SOLD_OUT:
				disablePayButton(R.string.DEAL_SEL_DEAL_SOLD_OUT);
				hideKeyboard(_quantityText);
				DialogUtils.showToastMessage(getActivity(), R.string.DEAL_SEL_DEAL_SOLD_OUT, Toast.LENGTH_SHORT, Gravity.CENTER);
				break;
			case QUOTA_EXCEEDED:
				disablePayButton(R.string.DEAL_SEL_QUOTA_EXCEEDED);
				hideKeyboard(_quantityText);
				DialogUtils.showToastMessage(getActivity(), R.string.DEAL_SEL_QUOTA_EXCEEDED, Toast.LENGTH_SHORT, Gravity.CENTER);
				break;
			}
		}
	}
	
	private void getUserTotalPurchasedFromServer() {
		// The progress view stays visible until the reply broadcast handler hides it.
		_progressView.setVisibility(View.VISIBLE);
		AppManager.getInstance(getActivity()).getUserTotalPurchasedFromServer(_selectedDeal.getId());
	}
	
	private void loadDealSelectiveFromServer() {
		// The option list reply arrives through the selective-updated broadcast.
		_progressView.setVisibility(View.VISIBLE);
		AppManager.getInstance(getActivity()).getDealSelectiveFromServer(_selectedDeal.getId());
	}
	
	private void loadDealImage(final int dealId, String imageSource, ImageView imageView) {
		imgLoader.displayImage(imageSource, imageView);
	}

	private void disablePayButton(int resId) {
		// Zeroes the quantity and disables the field, the +/- buttons and pay. The label shows the
		// reason. resetQuantity is the only way back.
		_selectedQty = 0;
		_quantityText.setText(String.valueOf(_selectedQty));
		_quantityText.setEnabled(false);
		
		ImageButton addButton = (ImageButton) _quantityLayout.findViewById(R.id.deal_sel_quantity_button_add);
		addButton.setEnabled(false);
		ImageButton minusButton = (ImageButton) _quantityLayout.findViewById(R.id.deal_sel_quantity_button_minus);
		minusButton.setEnabled(false);
		_payButton.setText(resId);
		_payButton.setEnabled(false);
	}
	
	private void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view takes focus before showSoftInput, which needs a focused view. selectAll lets
		// new typing replace the old value.
		view.requestFocus();
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		
		if(view instanceof EditText) {
			EditText editText = (EditText) view;
			editText.selectAll();
		}
	}
	
	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is cleared so the field stops showing as active once the keyboard closes.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		view.clearFocus();
	}

}
