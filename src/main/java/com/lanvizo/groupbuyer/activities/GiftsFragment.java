/*
 * Shows a list of gifts that can be exchanged for points, with a category filter and a header that
 * shows either a login prompt or the member's point balance. Loading runs through broadcasts:
 * onCreateView shows a spinner and asks AppManager for the gift data. The reply arrives as a local
 * broadcast, which MessageReceiver passes to onGiftUpdated. That method then shows a network
 * error, a "no gifts" message, or rebuilds the category list and the filtered ListView. The gift
 * list, the category array and the selected index are shared fields read by the adapter and the
 * category dialog. Taps on rows and on the login, record and redeem buttons go to the host
 * activity through GiftActionListener.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvizo.groupbuyer.activities.database.Gift;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.JSONParser;
import com.lanvizo.groupbuyer.activities.network.GiftImageDownloadTask;
import com.lanvizo.groupbuyer.activities.view.AsyncDrawable;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class GiftsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String	DEBUG_TAG = "GiftsFragment";
	
	/**
	 * Host activity, cast in onAttach; every row tap and forwarded button tap goes to it.
	 */
	private GiftActionListener		_listener;
	
	private IntentFilter	_messageFilter;
	private MessageReceiver	_messageReceiver;
	
	private View 			_loginView;
	private View 			_pointView;
	private View 			_recordView;
	
	private TextView		_giftPointText;
	
	private Button			_categoryButton;
	private ListView 		_listView;
	
	private View 			_errorView;
	private TextView		_errorText;
	private Button			_retryButton;
	
	private View 			_progressView;
	
	/**
	 * Language name read once in onCreate; each row's topic text is looked up with it.
	 */
	private String			_lang;
	/**
	 * Index into _categoryArray; 0 is always the "All" entry that updateCategoryList puts first.
	 */
	private int				_selectedCategory;
	/**
	 * Category labels offered by the dialog, rebuilt from the gift list's category codes.
	 */
	private String[]		_categoryArray;
	/**
	 * Last list taken from AppManager in onGiftUpdated; stays null until the first update
	 * broadcast arrives.
	 */
	private List<Gift>		_giftList;
	
	private GiftListAdapter	_adapter;
	
	/**
	 * Fails at attach time if the host does not implement GiftActionListener, so later calls on
	 * _listener can assume it is set.
	 */
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(DEBUG_TAG, "onAttach");
		
		try {
            _listener = (GiftActionListener) activity;
            
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implemenet GiftActionListener");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		
		_selectedCategory		= 0;
		
		_messageReceiver = new MessageReceiver();
		
		_messageFilter = new IntentFilter();
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_GIFT_DATA_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT");
		// Registered before onCreateView asks for the gifts, so their reply is not missed; removed in
		// onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
		
		// Read once here, so a language change later is only picked up when the fragment is
		// created again.
		_lang 					= AppManager.getInstance(getActivity()).getAppLanauage().getName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.fragment_gifts, container, false);
		
		_loginView 		= view.findViewById(R.id.gifts_layout_login);
		_pointView 		= view.findViewById(R.id.gifts_layout_user_point);
		_recordView 	= view.findViewById(R.id.gifts_layout_record);
		
		_giftPointText 	= (TextView)view.findViewById(R.id.gifts_text_user_point);
		
		// Login button.
		Button loginButton = (Button)view.findViewById(R.id.gifts_button_login);
		loginButton.setOnClickListener(this);
		
		// Transaction record button.
		Button transactionRecordButton = (Button)view.findViewById(R.id.gifts_button_transaction_record);
		transactionRecordButton.setOnClickListener(this);
		
		// Redeem method button.
		Button redeemMethodButton = (Button)view.findViewById(R.id.gifts_button_redeem_method);
		redeemMethodButton.setOnClickListener(this);
		
		// Category button.
		_categoryButton 	= (Button)view.findViewById(R.id.gifts_button_category);
		_categoryButton.setOnClickListener(this);

		_listView = (ListView)view.findViewById(R.id.gifts_list_view);
	    _listView.setOnItemClickListener(this);
	    
	    // Error 
	    _errorView = view.findViewById(R.id.gifts_layout_error);
	    _errorText = (TextView)view.findViewById(R.id.gifts_text_error);
	    _retryButton = (Button)view.findViewById(R.id.gifts_button_retry);
	    _retryButton.setOnClickListener(this);
	    
	    // Progress
	    _progressView = view.findViewById(R.id.gifts_progress_layout);
	    
	    // Only switches the header when a user is already logged in; otherwise the layout's
	    // default header stays.
	    showUserGiftPoint();
	    
	    // _giftList is still null here, so the category button shows just the "All" label until
	    // data arrives.
	    updateCategoryList();
	    
	    // Shows the spinner and starts the request; the reply comes back through
	    // ACTION_GIFT_DATA_UPDATED.
	    loadGiftFromServer();
	    
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");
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
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
		super.onDestroy();		
		Log.d(DEBUG_TAG, "onDestroy");
	}
	
	@Override
    public void onDetach() {
		super.onDetach();		
		Log.d(DEBUG_TAG, "onDetach");
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(DEBUG_TAG, "onItemClick: " + position);
        
        // The position indexes the adapter's filtered list, not _giftList, so the gift matches the
        // row that was tapped.
        Gift gift = (Gift)_adapter.getItem(position);
        
        _listener.onGiftSelect(gift);
    }
	
	@Override
	public void onClick(View v) {
		int resId = v.getId();
		switch (resId) {
		case R.id.gifts_button_login:
		case R.id.gifts_button_transaction_record:
		case R.id.gifts_button_redeem_method:
			// These three buttons are handled by the host, which gets the button's resource id to
			// tell them apart.
			_listener.onGiftActionSelect(resId);
			break;
			
		case R.id.gifts_button_category:
			showCategoryOptions();
			break;
			
		case R.id.gifts_button_retry:
			// The error panel is hidden before the reload so the spinner shown by
			// loadGiftFromServer is visible.
			_errorView.setVisibility(View.GONE);
			loadGiftFromServer();
			break;
		}
	}
	
	/**
	 * The spinner stays up until an ACTION_GIFT_DATA_UPDATED broadcast reaches onGiftUpdated.
	 */
	private void loadGiftFromServer() {
		_progressView.setVisibility(View.VISIBLE);
		AppManager.getInstance(getActivity()).getGiftInfoFromServer();
	}
	
	private void onGiftUpdated(boolean isSuccessful) {
		_progressView.setVisibility(View.GONE);
		// A non-null stamp is read here as proof that gift data was stored at some earlier time.
		String updateStamp = AppManager.getInstance(getActivity()).getStringPreferenceForKey("GiftDataUpdateStamp");
		
		_giftList = AppManager.getInstance(getActivity()).getGiftList();
		
		// The retry screen only appears when this fetch failed and no stamp is stored. A failed
		// fetch with a stored stamp falls through and shows whatever getGiftList returns.
		if (!isSuccessful && (updateStamp == null)) {
			_errorText.setText(R.string.COMMON_NETWORK_ERROR);
			_retryButton.setVisibility(View.VISIBLE);
			_errorView.setVisibility(View.VISIBLE);
		} else if ((_giftList == null) || (_giftList.size() == 0)) {
			// An empty list after a failed fetch also gets a toast. An empty list after a
			// successful fetch only shows the "no gifts" text. Neither case offers a retry.
			if (!isSuccessful) {
				DialogUtils.showToastMessage(getActivity(), R.string.GIFT_LOADING_ERROR, Toast.LENGTH_LONG, Gravity.CENTER);
			}
			
			_errorText.setText(R.string.GIFT_NO_AVAILABLE_GIFT);
			_retryButton.setVisibility(View.GONE);
			_errorView.setVisibility(View.VISIBLE);
		} else {
			// Categories are rebuilt first: updateCategoryList resets the selection to 0, so
			// updateDisplayList then shows the full list.
			updateCategoryList();
			updateDisplayList();
		}
	}
	
	/**
	 * Builds the dialog labels as "All" followed by each distinct category code. For example,
	 * gifts coded ["A","B"] and ["B","C"] give [All, A, B, C].
	 */
	private void updateCategoryList() {
		// The LinkedHashSet drops duplicate codes but keeps first-seen order, so the labels stay
		// in gift order.
		HashSet<String> categorySet = new LinkedHashSet<String>();
		categorySet.add(getResources().getString(R.string.GIFT_CATEGORY_ALL));
		
		String[] items;
		if (_giftList != null) {		
			for (Gift gift : _giftList) {
				// Each gift's category code is parsed as a string array; a gift whose codes do not
				// parse (null) adds nothing.
				items = JSONParser.toStringArray(gift.getCategoryCode());
				if (items != null) {
					categorySet.addAll(Arrays.asList(items));
				}
			}
		}
		
		_categoryArray = categorySet.toArray(new String[categorySet.size()]);
		// The selection is reset because the old index may not exist, or may name a different
		// category, in the new array.
		_selectedCategory = 0;
		_categoryButton.setText(_categoryArray[_selectedCategory]);
	}
	
	/**
	 * Needs _giftList to be non-null whenever the selection is not 0, and needs _categoryArray to
	 * be built. Before any data arrives, the dialog holds only "All", so picking it matches the
	 * current index and this method is never reached.
	 */
	private void updateDisplayList() {
		String category = _categoryArray[_selectedCategory];
		_categoryButton.setText(category);
		
		List<Gift> displayList = new ArrayList<Gift>();
		
		// Index 0 skips filtering and copies the whole list into a fresh ArrayList.
		if (_selectedCategory == 0) {
			// All
			displayList.addAll(_giftList);
		} else {
			for (Gift gift : _giftList) {
				// Filtering matches the category against the parsed array of category codes.
				String[] codes = JSONParser.toStringArray(gift.getCategoryCode());
				if ((codes != null) && Arrays.asList(codes).contains(category)) {
					displayList.add(gift);
				}
			}
		}
		
		// The adapter is created once and later given new lists. A recreated ListView is given
		// the same adapter instance.
		if (_adapter == null) {
			_adapter = new GiftListAdapter(displayList);
		} else {
			_adapter.updateGiftList(displayList);
		}
		// Setting the adapter only when it differs leaves an already attached list alone;
		// notifyDataSetChanged in updateGiftList refreshes it.
		if (_listView.getAdapter() != _adapter) {
			_listView.setAdapter(_adapter);
		}
	}
	
	/**
	 * Backs the ListView with the current filtered list; its rows are recycled through a
	 * ViewHolder kept in each view's tag.
	 */
	private class GiftListAdapter extends BaseAdapter {
		private List<Gift> _list;
		
		public GiftListAdapter(List<Gift> list) {
			_list = list;
		}
		
		@Override
		public int getCount() {
			return _list.size();
		}

		@Override
		public Gift getItem(int position) {
			return _list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the id passed to onItemClick carries nothing; gifts are
			// found by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// A new row is inflated and its child views are looked up only when no recycled view
			// is given. Recycled views already carry their holder.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_row_gift, null);
				
				ViewHolder viewHolder = new ViewHolder();
	            viewHolder.thumbnailImageView = (ImageView)view.findViewById(R.id.list_row_gift_image_thumbnail);
	        	viewHolder.topicTextView = (TextView)view.findViewById(R.id.list_row_gift_text_topic);
	        	viewHolder.priceTextView = (TextView)view.findViewById(R.id.list_row_gift_text_price);
	        	viewHolder.pointTextView = (TextView)view.findViewById(R.id.list_row_gift_text_point);
	        	viewHolder.qtyTextView = (TextView)view.findViewById(R.id.list_row_gift_text_remain_qty);
	        	viewHolder.dateTextView = (TextView)view.findViewById(R.id.list_row_gift_text_exchange_date);
	        	viewHolder.recommendImageView = (ImageView)view.findViewById(R.id.list_row_gift_image_recommend);
	            
	            view.setTag(viewHolder);
			}
			
			Gift gift = getItem(position);
			
			int		giftId = gift.getId();
			String 	thumbnail = gift.getLogo();
			String 	topic = gift.getTopic(_lang);
			String	price = getString(R.string.GIFT_PRICE_FORMAT, AppManager.getInstance(getActivity()).formatPrice(gift.getPrice()));
			int		point = gift.getExchangePoint();
			// Remaining quantity is total minus purchased. For example, 100 total and 37 purchased
			// shows 63.
			int		remainQty = gift.getTotalQty() - gift.getTotalPurchased();
			String	date = getString(R.string.GIFT_DATE_FORMAT, gift.getStartDate(), gift.getEndDate());
			boolean isRecommend = gift.isHotSale();
			
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			
			viewHolder.topicTextView.setText(topic);
        	viewHolder.priceTextView.setText(price);
        	viewHolder.pointTextView.setText(String.valueOf(point));
        	viewHolder.qtyTextView.setText(String.valueOf(remainQty));
        	viewHolder.dateTextView.setText(date);
        	
        	// Both branches set the background and the icon, because a recycled row may still show
        	// the previous gift's hot-sale look.
        	if (isRecommend) {
                view.setBackgroundResource(R.drawable.gift_border_hot);                
                
                viewHolder.recommendImageView.setVisibility(View.VISIBLE);
            } else {
                view.setBackgroundResource(0);
                
                viewHolder.recommendImageView.setVisibility(View.GONE);
            }
        	
        	loadGiftImage(giftId, thumbnail, viewHolder.thumbnailImageView);
			
			return view;
		}
		
		/**
		 * Swaps in a new list and redraws. The list given is used as is, so callers pass a fresh
		 * list each time.
		 */
		public void updateGiftList(List<Gift> list) {
			_list = list;
			notifyDataSetChanged();
		}
		
		private class ViewHolder {
	        public ImageView thumbnailImageView;
	        public TextView  topicTextView;
	        public TextView  priceTextView;
	        public TextView  pointTextView;
	        public TextView  qtyTextView;
	        public TextView  dateTextView;
	        public ImageView recommendImageView;
	    }
	}
	
	/**
	 * Image loading is handed to the app's shared image loader, which is given the view to fill.
	 */
	private void loadGiftImage(int giftId, String imageSource, ImageView imageView) {
        AppManager.getInstance(getActivity()).getImageLoader().displayImage(imageSource, imageView);
    }
    
    private boolean cancelPotentialWork(int dealId, String imageSource, ImageView imageView) {
        boolean needsNewTask = true;
        
        GiftImageDownloadTask task = getDownloadTask(imageView);
        if (task != null) {
            String taskSource = task.getSourcePath();
            if (!taskSource.equals(imageSource)) {
                task.cancel(true);
            } else {
                needsNewTask = false;
            }
        }
        
        return needsNewTask;
    }
    
    private GiftImageDownloadTask getDownloadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
                return (GiftImageDownloadTask)asyncDrawable.getTask();
            }
        }
        
        return null;
    }
	
	/**
	 * Opens a single-choice dialog with the current category checked; tapping any entry closes it.
	 */
	private void showCategoryOptions() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		
		alertBuilder.setSingleChoiceItems(_categoryArray, _selectedCategory, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Picking the category that is already selected closes the dialog without
            	// refiltering.
            	if (_selectedCategory != which) {
            		_selectedCategory = which;
                	updateDisplayList();
            	}
            	
            	dialog.dismiss();
            }
        });
		
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}
	
	/**
	 * Switches the header to the point balance when a user is logged in. There is no else branch,
	 * so it never shows the login view.
	 */
	private void showUserGiftPoint() {
		User user = AppManager.getInstance(getActivity()).getLoggedInUser();
		if (user != null) {
			_giftPointText.setText(String.valueOf(user.getGiftPoint()));
			
			_loginView.setVisibility(View.GONE);
			_pointView.setVisibility(View.VISIBLE);
			_recordView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Called on a successful logout broadcast; the opposite of the header state set by
	 * showUserGiftPoint.
	 */
	private void showLoginView() {
		_loginView.setVisibility(View.VISIBLE);
		_pointView.setVisibility(View.GONE);
		_recordView.setVisibility(View.GONE);
	}
	
	/**
	 * Handles the three actions registered in onCreate. Actions are compared ignoring case, and a
	 * missing "intentSuccess" extra counts as failure.
	 */
	private class MessageReceiver extends BroadcastReceiver {
                
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_GIFT_DATA_UPDATED")) {
            	boolean isSuccessful = intent.getBooleanExtra("intentSuccess", false);
            	onGiftUpdated(isSuccessful);
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN")) {
            	boolean isSuccessful = intent.getBooleanExtra("intentSuccess", false);
            	// Login and logout broadcasts change the header only when they report success;
            	// failures are ignored.
            	if (isSuccessful) {
            		showUserGiftPoint();
            	}
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT")) {
            	boolean isSuccessful = intent.getBooleanExtra("intentSuccess", false);
            	if (isSuccessful) {
            		showLoginView();
            	}
            }
        }
    }
	
	/**
	 * Must be implemented by the host activity. onGiftActionSelect receives the clicked button's
	 * resource id (login, transaction record or redeem method).
	 */
	public interface GiftActionListener {
        public void onGiftActionSelect(int resId);
        public void onGiftSelect(Gift gift);
    }
}
