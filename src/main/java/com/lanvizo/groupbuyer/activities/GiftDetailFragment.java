/*
 * Shows the gift that AppManager holds as selected, with a redeem button enabled only while stock
 * remains. onCreate fetches the gift and the shared image loader, onCreateView inflates the layout
 * and hooks up the button, and onStart fills every view through setupView, so a gift must be
 * selected in AppManager before this fragment is created. Topic, address and terms are shown in
 * the app language whose name AppManager reports.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.database.Gift;
import com.lanvizo.groupbuyer.activities.main.AppManager;

public class GiftDetailFragment extends Fragment implements View.OnClickListener {
	private static final String DEBUG_TAG = "GiftDetailFragment";

	private ImageLoader imgLoader;
	private Button _redeemButton;
	
	/**
	 * Read once in onCreate; if AppManager later selects another gift, this fragment keeps showing
	 * the one it read until it is recreated.
	 */
	private Gift _selectedGift;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(DEBUG_TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		
		_selectedGift = AppManager.getInstance(getActivity()).getSelectedGift();
		imgLoader = AppManager.getInstance(getActivity()).getImageLoader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
				
		View v = inflater.inflate(R.layout.fragment_gift_detail, container, false);
		
		_redeemButton = (Button)v.findViewById(R.id.gift_detail_button_redeem);
		_redeemButton.setOnClickListener(this);
		
		return v;
		
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(DEBUG_TAG, "onStart");
		
		// Runs on every start, after onCreateView, so getView() in setupView returns the inflated
		// layout and the views are refilled from _selectedGift each time.
		setupView();
		
	}

	@Override
	public void onStop() {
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
		super.onDestroy();
		Log.d(DEBUG_TAG, "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(DEBUG_TAG, "onDetach");
	}

	@Override
	public void onClick(View v) {
		// This listener is set only on the redeem button.
		switch (v.getId()) {
		case R.id.gift_detail_button_redeem:
			redeemGift();
			break;
		}
	}

	/**
	 * Copies the gift's fields into the layout; the price goes through AppManager.formatPrice and
	 * then the GIFT_PRICE_FORMAT string, and the period joins the start and end dates through
	 * GIFT_DATE_FORMAT.
	 */
	private void setupView() {
		// current app language
		String lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
		
		int giftId = _selectedGift.getId();	
		String thumbnail = _selectedGift.getLogo();
		String topic = _selectedGift.getTopic(lang);
		double priceVal = _selectedGift.getPrice();		
		String price = getString(R.string.GIFT_PRICE_FORMAT,AppManager.getInstance(getActivity()).formatPrice(priceVal));
		int exchangePoint = _selectedGift.getExchangePoint();
		int totalQty = _selectedGift.getTotalQty();
		
		int totalPurchased = _selectedGift.getTotalPurchased();
		// Stock left, for example 50 total with 48 purchased gives 2; this value both fills the
		// remaining-quantity text and decides the button state below.
		int remainingQty = totalQty - totalPurchased;
		String startDate = _selectedGift.getStartDate();
		String endDate = _selectedGift.getEndDate();
		String period = getString(R.string.GIFT_DATE_FORMAT,startDate,endDate);
		// The content text repeats the topic followed by the formatted price, separated by a
		// space.
		String content =  topic + " " + price;
		
		String address = _selectedGift.getAddress(lang);
		
		String terms = _selectedGift.getTerms(lang);
		
		boolean isHotSale = _selectedGift.isHotSale();
				
		View view = getView();

		TextView topicTextView = (TextView) view.findViewById(R.id.list_row_gift_text_topic);
		topicTextView.setText(topic);
		
		TextView priceTextView = (TextView) view.findViewById(R.id.list_row_gift_text_price);
		priceTextView.setText(price);

		TextView pointTextView = (TextView) view.findViewById(R.id.list_row_gift_text_point);
		pointTextView.setText(String.valueOf(exchangePoint));

		TextView remainQtyTextView = (TextView) view.findViewById(R.id.list_row_gift_text_remain_qty);
		remainQtyTextView.setText(String.valueOf(remainingQty));

		TextView exchangeDateTextView = (TextView) view.findViewById(R.id.list_row_gift_text_exchange_date);
		exchangeDateTextView.setText(period);
		
		TextView contentTextView = (TextView) view.findViewById(R.id.gift_detail_text_content);
		contentTextView.setText(content);
		
		TextView addressTextView = (TextView) view.findViewById(R.id.gift_detail_text_address);
		addressTextView.setText(address);
		
		TextView termsTextView = (TextView) view.findViewById(R.id.gift_detail_text_terms);
		termsTextView.setText(terms);

		ImageView imageView = (ImageView) view.findViewById(R.id.list_row_gift_image_thumbnail);			
		loadGiftImage(giftId, thumbnail, imageView);
		
		
		// A hot-sale gift gets the highlighted border on the whole root view and shows the
		// recommend icon.
		if(isHotSale){
			view.setBackgroundResource(R.drawable.gift_border_hot);
			ImageView recommendImageView = (ImageView) view.findViewById(R.id.list_row_gift_image_recommend);
			recommendImageView.setVisibility(View.VISIBLE);
			
		}
		
		
		// Zero or negative stock, for example 10 total with 10 purchased, disables the button and
		// shows the out-of-quota text instead of the redeem label.
		if(remainingQty > 0){
			_redeemButton.setEnabled(true);
			_redeemButton.setText(R.string.GIFT_REDEEM);
		}else{
			_redeemButton.setEnabled(false);	
			_redeemButton.setText(R.string.GIFT_OUT_OF_QUOTA);
		}

	}

	private void redeemGift() {
		
	}

	// load the gift image through the shared image loader
	private void loadGiftImage(final int giftId, String giftStr, ImageView imageView) {
		// The gift's logo string is handed to the shared loader as the image URI and is loaded
		// into the given view.
		imgLoader.displayImage(giftStr, imageView);
	}

}
