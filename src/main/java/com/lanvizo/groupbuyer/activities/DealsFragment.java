/*
 * Shows group-buy deals in one of three modes read from the fragment arguments. MAIN shows deal
 * groups in a pull-to-refresh expandable list under a row of category icons; CATEGORY and KEYWORD
 * show a flat pull-to-refresh list, which CATEGORY can filter by sub-category and location.
 * loadDealList returns early while AppManager reports any update in progress. Otherwise it cancels
 * the previous task and starts an AsyncTask that fetches the list off the UI thread and passes it
 * to one of two adapters in onPostExecute. Local broadcasts, received between onStart and onStop,
 * trigger reloads, and selecting a deal is forwarded to the host activity.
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
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beyondz.android.library.BZUtils;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealDetailGroup;
import com.lanvizo.groupbuyer.activities.database.DealLocation;
import com.lanvizo.groupbuyer.activities.database.DealSubCategory;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.network.DealImageDownloadTask;
import com.lanvizo.groupbuyer.activities.view.AsyncDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the listener for its buttons, for expandable-list group and child clicks
 * in MAIN and for flat-list item clicks in the other modes, so one instance routes every user
 * action.
 */
public class DealsFragment extends Fragment implements OnClickListener,
			OnGroupClickListener, OnChildClickListener, OnItemClickListener {
	private static final String DEBUG_TAG = "DealsFragment";
	
	public static final String KEY_GROUP_LIST = "keyGroupList";
	public static final String KEY_NEXT_CHUNK = "keyNextChunk";
	public static final String KEY_HAS_MORE_CHUNK = "keyHasMoreChunk";
	
	/**
	 * Argument keys. showCategory writes the mode, category code and both show flags; onCreate
	 * reads the mode and flags; the loading task reads the category code or the keyword, depending
	 * on mode.
	 */
	public static final String INTENT_DEAL_LIST_MODE = "intentDealListMode";
	public static final String INTENT_CATEGORY_CODE = "intentCategoryCode";
	public static final String INTENT_DEAL_KEYWORD = "intentDealKeyword";
	public static final String INTENT_SHOW_SUB_CATEGORY = "intentShowSubCategory";
	public static final String INTENT_SHOW_LOCATION = "intentShowLocation";

	
	/**
	 * MAIN uses the expandable list and the icon layout. CATEGORY and KEYWORD use the flat list;
	 * KEYWORD also hides both filter buttons whatever the flags say.
	 */
	public static enum Mode {
		MAIN,
		CATEGORY,
		KEYWORD
	}
	
	/**
	 * Taken from AppManager in onCreate; every deal image, thumbnail or main image, is shown
	 * through it by loadDealImage.
	 */
	ImageLoader imgLoader;
    
	/**
	 * Only one of the two list views is looked up for a given mode, so the other stays null; code
	 * touching one must first check the mode.
	 */
	private PullToRefreshListView _listView;
    private PullToRefreshExpandableListView _expandableListView;
    private DealExpandableListAdapter _dealExpandableListAdapter;
    private DealListAdapter _dealListAdapter;
    private TextView _noDealTextView;
	private View _progressView;
    private Button _subCategoryButton;
    private Button _locationButton;
	
    /**
     * Unfiltered result of the last CATEGORY or KEYWORD load; updateDisplayList always filters
     * from this list, so changing a filter needs no reload.
     */
    private List<DealDetail> _dealList;
    /**
     * Looked up and wired only in MAIN, where the layout has the category icon row.
     */
    private ImageButton _catFood;
    private ImageButton _catBeauty;
    private ImageButton _catLuxury;
    private ImageButton _catHitech;
    private ImageButton _catFamily;
    private ImageButton _catBeautyProduct;
    private ImageButton _catEntertainment;
    private ImageButton _catTravel;
    private ImageButton _catFashion;
    
    /**
     * Set from the arguments; when false the matching button is hidden, but the option arrays are
     * still built in CATEGORY mode.
     */
    private boolean _showSubCategory;
    /**
     * Index into _subCategoryArray; 0 is the label entry and means no sub-category filter.
     */
    private int _subCategoryIndex;
    /**
     * Element 0 holds a label string and the rest hold names in _lang, so the list shown in the
     * dialog and the filter values share one array.
     */
    private String[] _subCategoryArray;
    private boolean _showLocation;
    /**
     * Index into _locationArray; 0 is the label entry and means no location filter.
     */
    private int _locationIndex;
    private String[] _locationArray;

	/**
	 * Only MAIN reads this. While true, the "new" group gets a trailing show-more row. It is
	 * written in onPostExecute and read by the adapter, both on the UI thread.
	 */
	private boolean _hasMoreChunk;
	/**
	 * Set to 1 in onCreate and on every reset load; the MAIN task asks AppManager whether the
	 * chunk after this one exists.
	 */
	private int _currentChunk;

	/**
	 * Language name passed to every localized getter on deals, sub-categories and locations;
	 * refreshed when the language-changed broadcast arrives.
	 */
	private String _lang;
	
	private Mode _dealListMode;
    
    /**
     * Built in onCreate with four actions. The receiver is registered in onStart and unregistered
     * in onStop, so broadcasts sent while the fragment is stopped trigger no reload.
     */
    private IntentFilter _messageFilter;
    private MessageReceiver _messageReceiver;
    
    /**
     * The host activity, cast in onAttach; every deal selection goes through it.
     */
    private OnDealDetailSelectListener _listener;
	/**
	 * The load in flight, if any. It is cancelled by a newer load or by onDestroy, and set back to
	 * null in onPostExecute once its result has been applied.
	 */
	private AsyncTask<Void, Void, List<?>> _dataLoadingTask;
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.d(DEBUG_TAG, "onAttach");
		
		try {
			// A host that does not implement the interface fails here at attach time, with a
			// message naming the activity, rather than on the first deal click.
			_listener = (OnDealDetailSelectListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implemenet OnDealDetailSelectListener");
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Log.d(DEBUG_TAG, "onCreate");
    	
		// getArguments must be non-null and carry a mode; every later switch on _dealListMode
		// depends on this value.
		_dealListMode = (Mode) getArguments().getSerializable(INTENT_DEAL_LIST_MODE);
		_showSubCategory = getArguments().getBoolean(INTENT_SHOW_SUB_CATEGORY);
		_showLocation = getArguments().getBoolean(INTENT_SHOW_LOCATION);

		_subCategoryIndex = 0;
		_locationIndex = 0;
		// Read once here; later language changes arrive only through the broadcast handled in
		// onAppLanguageChanged.
		_lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();

		_currentChunk = 1;
		if(_dealListMode == Mode.MAIN) {
			// This initial value matters only if the first loadDealList returns early because an
			// update is running, since a load that proceeds resets the flag to true first.
			_hasMoreChunk = AppManager.getInstance(getActivity()).isLatestDealHasMoreChunk(_currentChunk);
		}
		imgLoader = AppManager.getInstance(getActivity()).getImageLoader();
		
    	_messageReceiver = new MessageReceiver();
    	_messageFilter = new IntentFilter();
    	// These four actions are matched, case-insensitively, in MessageReceiver.onReceive.
    	_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
    	_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED");
    	_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SEQUENCE_UPDATED");
    	_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	Log.d(DEBUG_TAG, "onCreateView");
    	
    	// Both layouts use the id deals_list_view but hold different widget types, so the casts
    	// below must follow the same mode check as the layout choice.
    	int layout = R.layout.fragment_deals;
    	if(_dealListMode == Mode.MAIN) {
    		layout = R.layout.fragment_deals_with_main_deal;
    	}
    	
    	View rootView = inflater.inflate(layout, container, false);
    	
    	if(_dealListMode == Mode.MAIN) {
	    	_catFood = (ImageButton) rootView.findViewById(R.id.cat_menu_food);
	    	_catFood.setOnClickListener(this);
	    	_catBeauty = (ImageButton) rootView.findViewById(R.id.cat_menu_beauty);
	    	_catBeauty.setOnClickListener(this);
	    	_catLuxury = (ImageButton) rootView.findViewById(R.id.cat_menu_luxury);
	    	_catLuxury.setOnClickListener(this);
	    	_catHitech = (ImageButton) rootView.findViewById(R.id.cat_menu_hitech);
	    	_catHitech.setOnClickListener(this);
	    	_catFamily = (ImageButton) rootView.findViewById(R.id.cat_menu_family);
	    	_catFamily.setOnClickListener(this);
	    	_catBeautyProduct = (ImageButton) rootView.findViewById(R.id.cat_menu_beautyproduct);
	    	_catBeautyProduct.setOnClickListener(this);
	    	_catEntertainment = (ImageButton) rootView.findViewById(R.id.cat_menu_entertainment);
	    	_catEntertainment.setOnClickListener(this);
	    	_catTravel = (ImageButton) rootView.findViewById(R.id.cat_menu_travel);
	    	_catTravel.setOnClickListener(this);
	    	_catFashion = (ImageButton) rootView.findViewById(R.id.cat_menu_fashion);
	    	_catFashion.setOnClickListener(this);
    	}

    	// Filter buttons exist only in the non-MAIN layout. For example, the luxury icon opens
    	// CATEGORY with showSubCategory false, so only the location button stays visible; in
    	// KEYWORD both are hidden.
    	if(_dealListMode != Mode.MAIN) {
    		_subCategoryButton = (Button) rootView.findViewById(R.id.deals_button_sub_category);
        	_subCategoryButton.setOnClickListener(this);
        	_locationButton = (Button) rootView.findViewById(R.id.deals_button_location);
        	_locationButton.setOnClickListener(this);
        	
        	if(!_showSubCategory || _dealListMode == Mode.KEYWORD) {
        		_subCategoryButton.setVisibility(View.GONE);
        	}
        	if(!_showLocation || _dealListMode == Mode.KEYWORD) {
        		_locationButton.setVisibility(View.GONE);
        	}
    	}
    	
    	ILoadingLayout loadingLayout;
    	// Pulling the list calls pullToRefresh(true), which only starts server requests; the
    	// refresh animation is ended by a later load.
    	if(_dealListMode == Mode.MAIN) {
    		_expandableListView = (PullToRefreshExpandableListView) rootView.findViewById(R.id.deals_list_view);
        	_expandableListView.setOnRefreshListener(new OnRefreshListener<ExpandableListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
					pullToRefresh(true);
				}
        	});
        	
    		ExpandableListView expandableListView = _expandableListView.getRefreshableView();
    		expandableListView.setOnGroupClickListener(this);
    		expandableListView.setOnChildClickListener(this);
    		
        	loadingLayout = _expandableListView.getLoadingLayoutProxy();
    	} else {
    		_listView = (PullToRefreshListView)rootView.findViewById(R.id.deals_list_view);
        	_listView.setOnItemClickListener(this);
        	// The adapter outlives the view, so a recreated view gets the existing rows back at
        	// once; the MAIN branch instead rebinds its adapter in onPostExecute.
        	if(_dealListAdapter != null) {
        		_listView.setAdapter(_dealListAdapter);
        	}
        	_listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					pullToRefresh(true);
				}
        	});
        	
        	loadingLayout = _listView.getLoadingLayoutProxy();
    	}
    	
		// The last-updated label uses AppManager's stored update time and is set again in
		// onDealDataUpdated after each successful update.
		if(loadingLayout != null) {
			loadingLayout.setPullLabel(getResources().getString(R.string.DEAL_LIST_PULL_TO_REFRESH));
			loadingLayout.setReleaseLabel(getResources().getString(R.string.DEAL_LIST_RELEASE_TO_REFRESH));
			loadingLayout.setRefreshingLabel(getResources().getString(R.string.DEAL_LIST_REFRESHING));
			
			String dateString = AppManager.getInstance(getActivity()).getDealsUpdateTimeString();
			loadingLayout.setLastUpdatedLabel(getResources().getString(R.string.DEAL_LIST_LAST_UPDATE, dateString));
		}
		
		_noDealTextView = (TextView) rootView.findViewById(R.id.deals_text_no_deal);
		_progressView = rootView.findViewById(R.id.deals_progress_layout);
		
		// Update the deal list on screen
		loadDealList(true, true);
		
		return rootView;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	Log.d(DEBUG_TAG, "onStart");
    	
    	// Paired with the unregister in onStop, so the receiver is active only while the fragment
    	// is started.
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				_messageReceiver, _messageFilter);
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
    	// Unregistered before super.onStop so no broadcast reaches the fragment once it is
    	// stopped.
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				_messageReceiver);
    	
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
    	// Cancels the pending load before the fragment goes away. A cancelled AsyncTask delivers
    	// to onCancelled instead of onPostExecute, so its result never reaches the views.
    	if(_dataLoadingTask != null) {
    		_dataLoadingTask.cancel(true);
    		_dataLoadingTask = null;
    	}
    	
    	System.gc();
    	
    	super.onDestroy();
    	
    	Log.d(DEBUG_TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    	
    	Log.d(DEBUG_TAG, "onDetach");
    }
	
	// View.OnClickListener
	@Override
	public void onClick(View v) {
		// One switch serves both layouts; the filter-button ids and the icon ids come from
		// different modes, so only one group of cases can fire for a given instance.
		switch (v.getId()) {
		case R.id.deals_button_sub_category:
			showSubCategoryOptions();
			break;
			
		case R.id.deals_button_location:
			showLocationOptions();
			break;
			
		// Main page icons
        case R.id.cat_menu_food:
        	showCategory("food", true, true);
        	break;
        
        case R.id.cat_menu_beauty:
        	showCategory("beauty", true, true);
        	break;
        
        case R.id.cat_menu_luxury:
        	// Luxury passes false for showSubCategory, so that category list offers only the
        	// location filter.
        	showCategory("luxury", false, true);
        	break;
        
        case R.id.cat_menu_hitech:
        	showCategory("hitech", true, true);
        	break;
        
        case R.id.cat_menu_family:
        	showCategory("family", true, true);
        	break;
        
        case R.id.cat_menu_beautyproduct:
        	showCategory("beautyproduct", true, true);
        	break;
        
        case R.id.cat_menu_entertainment:
        	showCategory("entertainment", true, true);
        	break;
        
        case R.id.cat_menu_travel:
        	showCategory("travel", true, true);
        	break;
        
        case R.id.cat_menu_fashion:
        	showCategory("fashion", true, true);
        	break;
        
		default:
			break;
		}
	}
	
	/**
	 * Builds a CATEGORY argument bundle and hands it to the host's showDeals. The cast means the
	 * host must be a ContentActivity, not just an OnDealDetailSelectListener.
	 */
	public void showCategory(String categoryCode, boolean showSubCategory, boolean showLocation) {
    	Bundle args = new Bundle();
    	args.putSerializable(DealsFragment.INTENT_DEAL_LIST_MODE, DealsFragment.Mode.CATEGORY);
    	args.putString(DealsFragment.INTENT_CATEGORY_CODE, categoryCode);
    	args.putBoolean(DealsFragment.INTENT_SHOW_SUB_CATEGORY, showSubCategory);
    	args.putBoolean(DealsFragment.INTENT_SHOW_LOCATION, showLocation);
    	((ContentActivity) getActivity()).showDeals(args);
	}
	
	// OnGroupClickListener
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning true consumes the click, so groups cannot be collapsed; onPostExecute expands
		// every group and they stay open.
		return true;
	}
	
	// OnChildClickListener
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Log.d(DEBUG_TAG, "onChildClick: " + groupPosition + " " + childPosition);
		
		// getChild returns null, after logging, when childPosition is past the group's deal list,
		// and that value is passed to the listener as is.
		DealDetail dealDetail = _dealExpandableListAdapter.getChild(groupPosition, childPosition);
		_listener.onDealDetailSelect(dealDetail);
		return true;
	}
	
	// AdapterView.OnItemClickListener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(DEBUG_TAG, "onItemClick: " + position);
		
		// The item is read through the parent's own adapter, so position is taken in the parent's
		// indexing rather than looked up in _dealListAdapter directly.
		DealDetail dealDetail = (DealDetail)parent.getAdapter().getItem(position);
		_listener.onDealDetailSelect(dealDetail);
		Log.d(DEBUG_TAG, "getSpecialDealURL=" + dealDetail.getSpecialDealURL());
	}
	
	/**
	 * resetCurrentChunk puts the chunk back to 1 and allows the show-more row again. resetOptions
	 * makes a CATEGORY load rebuild both option arrays, which clears any active filter. The
	 * loading text is shown only when the current adapter is missing or empty, so a reload over
	 * existing rows keeps them visible.
	 */
	public void loadDealList(boolean resetCurrentChunk, final boolean resetOptions) {
		Log.d(DEBUG_TAG, "loadDealList: " + _dealListMode);
		
		switch (_dealListMode) {
		case MAIN:
			if(_dealExpandableListAdapter == null || _dealExpandableListAdapter.getGroupCount() == 0) {
				_noDealTextView.setText(R.string.COMMON_DATA_LOADING);
				_noDealTextView.setVisibility(View.VISIBLE);
			}
			break;

		default:
			if(_dealListAdapter == null || _dealListAdapter.getCount() == 0) {
				_noDealTextView.setText(R.string.COMMON_DATA_LOADING);
				_noDealTextView.setVisibility(View.VISIBLE);
			}
			break;
		}
		
		// Any running AppManager update makes this return without loading; the reload then depends
		// on a later call, such as the receiver reacting to the update broadcasts.
		boolean dealDataUpdating = AppManager.getInstance(getActivity()).isDealDataUpdating();
		boolean dealSequenceUpdating = AppManager.getInstance(getActivity()).isDealSequenceUpdating();
		boolean dealTotalPurchasedUpdating = AppManager.getInstance(getActivity()).isDealTotalPurchasedUpdating();
		Log.d(DEBUG_TAG, "loadDealList: " + _dealListMode +
				" | dealDataUpdating: " + dealDataUpdating +
				" | dealSequenceUpdating: " + dealSequenceUpdating +
				" | dealTotalPurchasedUpdating: " + dealTotalPurchasedUpdating
				);
		
		// Don't load any if we are updating data
		if(dealDataUpdating || dealSequenceUpdating || dealTotalPurchasedUpdating) {
			return;
		}
		
		if(resetCurrentChunk) {
			_currentChunk = 1;
			_hasMoreChunk = true;
		}
		if(resetCurrentChunk) {
			_hasMoreChunk = true;
		}
		
		// Cancelling the older task drops its result, so a slow earlier load cannot overwrite a
		// newer one.
		if(_dataLoadingTask != null) {
			Log.d(DEBUG_TAG, "loadDealList: Cancelling previous loading task");
			_dataLoadingTask.cancel(true);
		}
		
		AsyncTask<Void, Void, List<?>> loadingTask = new AsyncTask<Void, Void, List<?>>() {
			// Captured on the UI thread when the task is created.
			private final boolean showMore = _hasMoreChunk;
			// Computed in doInBackground but copied into _hasMoreChunk only in onPostExecute, so
			// the adapter reads the field only on the UI thread.
			private boolean hasMore;

			@Override
			protected void onPreExecute() {
				Log.d(DEBUG_TAG, "onPreExecute");
				_progressView.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected List<?> doInBackground(Void... params) {
				Log.d(DEBUG_TAG, "doInBackground: " + _dealListMode);
				
				List<?> dealList = null;
				switch (_dealListMode) {
				case MAIN:
					// The argument is !showMore. After the show-more button sets the field false
					// and reloads, showMore is false, so this passes true and hasMore below
					// becomes false, which removes the show-more row.
					dealList = AppManager.getInstance(getActivity()).getLatestDealDetailList(!showMore);
					hasMore = showMore && AppManager.getInstance(getActivity()).isLatestDealHasMoreChunk(_currentChunk + 1);
					Log.d(DEBUG_TAG, "dealList: " + dealList.size());
					break;

				case CATEGORY:
					// The category code comes from the arguments that showCategory built for this
					// fragment.
					String categoryCode = getArguments().getString(INTENT_CATEGORY_CODE);
					dealList = AppManager.getInstance(getActivity()).getDealDetailListByCategory(categoryCode);
					break;

				case KEYWORD:
					String keyword = getArguments().getString(INTENT_DEAL_KEYWORD);
					dealList = AppManager.getInstance(getActivity()).getDealDetailListByKeyword(keyword);
					break;
				}
				
				return dealList;
			}
			
			@Override
			protected void onPostExecute(List<?> resultList) {
				Log.d(DEBUG_TAG, "onPostExecute: " + _dealListMode + " data: " + resultList.size());
				
		    	_progressView.setVisibility(View.INVISIBLE);;

				if(isCancelled()) {
					return;
				}
				
				// An empty result shows a not-found text for a keyword search and a please-wait
				// text otherwise; a non-empty result hides the text.
				if(resultList == null || resultList.size() == 0) {
					if(_dealListMode == Mode.KEYWORD) {
						_noDealTextView.setText(R.string.DEAL_LIST_SEARCH_NOT_FOUND);
					} else {
						_noDealTextView.setText(R.string.DEAL_LIST_PLEASE_WAIT);
					}
					_noDealTextView.setVisibility(View.VISIBLE);
				} else {
					_noDealTextView.setVisibility(View.GONE);
				}
				
				
				switch (_dealListMode) {
				case MAIN:
					// In MAIN the AppManager list holds DealDetailGroup items; in the other modes
					// it holds DealDetail items, hence the unchecked casts per branch.
					List<DealDetailGroup> groupList = (List<DealDetailGroup>) resultList;
					// Set before the adapter is bound so getChildrenCount and getChildType count
					// the show-more row by the new value.
					_hasMoreChunk = hasMore;
					// The adapter is created once and afterwards refilled by updateGroupList; both
					// branches bind it to the list view, which also covers a view recreated after
					// onDestroyView.
					if(_dealExpandableListAdapter == null) {
						_dealExpandableListAdapter = new DealExpandableListAdapter(groupList);
						ExpandableListView expandableListView = _expandableListView.getRefreshableView();
						expandableListView.setAdapter(_dealExpandableListAdapter);
					} else {
						_dealExpandableListAdapter.updateGroupList(groupList);
						ExpandableListView expandableListView = _expandableListView.getRefreshableView();
						expandableListView.setAdapter(_dealExpandableListAdapter);
					}
					
					// Every group is expanded because group clicks are consumed and cannot expand
					// them.
					for(int i = 0; i < groupList.size(); i++) {
						ExpandableListView expandableListView = _expandableListView.getRefreshableView();
						expandableListView.expandGroup(i);
					}
					
					// Ends the pull-to-refresh animation started by a user pull, if one is
					// showing.
					if(_expandableListView != null && _expandableListView.isRefreshing()) {
						_expandableListView.onRefreshComplete();
					}
					
					break;
					
				case CATEGORY:
				case KEYWORD:
					Log.e(DEBUG_TAG, "!!!!!!!");
					// The raw list is kept so filters can be reapplied later without reloading.
					_dealList = (List<DealDetail>) resultList;
					// Options are rebuilt on a reset load or when none exist yet, so a plain
					// reload keeps the user's current filter choices.
					if(resetOptions || _subCategoryArray == null) {
						updateSubCategoryAndLocationOptions();
					}
					updateDisplayList();
					break;
				}
				
				// Cleared only here, once the result has been applied, so a later load finds
				// nothing to cancel.
				_dataLoadingTask = null;
			}
		};
		loadingTask.execute();
		_dataLoadingTask = loadingTask;
	}
	
    /**
     * Called with true from both pull listeners. It starts the deal detail, total purchased and
     * sequence requests in AppManager and neither reloads the list nor ends the refresh animation
     * itself.
     */
    private void pullToRefresh(boolean updateDetail) {
    	
    	Log.d(DEBUG_TAG, "pullToRefresh");

    	AppManager appManager = AppManager.getInstance(getActivity());
    	
		if(updateDetail) {
			appManager.getDealDetailInfoFromServer();
		}
		appManager.getDealTotalPurchasedInformationFromServer();
		appManager.getDealSequenceInformationFromServer();
		
    }
    
	/**
	 * Only CATEGORY builds options. Each array has one more slot than its source list: with three
	 * sub-categories the array has four entries, a label at 0 and names at 1 to 3. Both indices
	 * are reset to 0 and both buttons show their labels, so any active filter is cleared.
	 */
	private void updateSubCategoryAndLocationOptions() {
		if(_dealListMode == Mode.MAIN || _dealListMode == Mode.KEYWORD) {
			return;
		}
		
		String categoryCode = getArguments().getString(INTENT_CATEGORY_CODE);
		List<DealSubCategory> subCategoryList = AppManager.getInstance(getActivity()).getDealSubCategoryList(categoryCode);
		_subCategoryArray = new String[subCategoryList.size() + 1];
		_subCategoryArray[0] = getString(R.string.DEAL_LIST_OPTION_SUB_CATEGORY);
		int index = 1;
		for(DealSubCategory subCategory: subCategoryList) {
			String subCategoryName = subCategory.getName(_lang);
			_subCategoryArray[index] = subCategoryName;
			index++;
		}
		_subCategoryIndex = 0;
		// The button shows the label text, which also tells the user that no sub-category filter
		// is active.
		_subCategoryButton.setText(_subCategoryArray[0]);
		
		List<DealLocation> locationList = AppManager.getInstance(getActivity()).getDealLocationList();
		_locationArray = new String[locationList.size() + 1];
		_locationArray[0] = getString(R.string.DEAL_LIST_OPTION_LOCATION);
		index = 1;
		for(DealLocation location: locationList) {
			String locationName = location.getLocation(_lang);
			_locationArray[index] = locationName;
			index++;
		}
		_locationIndex = 0;
		_locationButton.setText(_locationArray[0]);
	}

	/**
	 * KEYWORD always shows the whole list, and CATEGORY does too while both indices are 0.
	 * Otherwise each selected name is passed to matchOptions, with an empty string for a dimension
	 * that has no selection: sub-category index 2 and location index 0 pass _subCategoryArray[2]
	 * and an empty string.
	 */
	private void updateDisplayList() {
		List<DealDetail> displayList = new ArrayList<DealDetail>();
		
		if(_dealListMode == Mode.KEYWORD) {
			displayList.addAll(_dealList);
		} else {
			if(_subCategoryIndex == 0 && _locationIndex == 0) {
				displayList.addAll(_dealList);
			} else {
				String subCategory = _subCategoryIndex>0? _subCategoryArray[_subCategoryIndex]: "";
				String location = _locationIndex>0? _locationArray[_locationIndex]: "";
				for(DealDetail dealDetail: _dealList) {
					boolean match = dealDetail.matchOptions(subCategory, location);
					if(match) {
						displayList.add(dealDetail);
					}
				}
			}
		}

		// Visibility follows the filtered list, so a filter that matches nothing shows the text
		// even when _dealList is not empty; the text then says that nothing matched.
		_noDealTextView.setVisibility(displayList.size() > 0? View.GONE: View.VISIBLE);
		// Only when the filter removed everything from a non-empty list is the text switched to
		// not-found; for an empty source list it keeps the text set in onPostExecute.
		if(displayList.isEmpty() && !_dealList.isEmpty()) {
			_noDealTextView.setText(R.string.DEAL_LIST_SEARCH_NOT_FOUND);
		}
		
		// The first call creates and binds the adapter; later calls replace its contents so the
		// list keeps its binding.
		if(_dealListAdapter == null) {
			_dealListAdapter = new DealListAdapter(displayList);
			_listView.setAdapter(_dealListAdapter);
		} else {
			_dealListAdapter.updateDealList(displayList);
		}
		
		// Ends any pull-to-refresh animation once the new rows are in place.
		if(_listView != null && _listView.isRefreshing()) {
			_listView.onRefreshComplete();
		}
	}
	
	/**
	 * Rows are recycled: views are looked up once per inflated row and kept in a DealViewHolder
	 * set as the row's tag. The strike-through flag on the original price is set only at inflation
	 * and stays on the recycled row.
	 */
	private View createViewForDealDetail(View convertView, ViewGroup parent, DealDetail dealDetail) {
		View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
            		Context.LAYOUT_INFLATER_SERVICE
            		);
            v = inflater.inflate(R.layout.list_row_deal, parent, false);
            
            DealViewHolder viewHolder = new DealViewHolder();
            viewHolder.thumbnailImageView = (ImageView) v.findViewById(R.id.list_row_deal_image_thumbnail);
            viewHolder.shortTopicTextView = (TextView) v.findViewById(R.id.list_row_deal_text_short_topic);
            viewHolder.topicTextView = (TextView) v.findViewById(R.id.list_row_deal_text_topic);
            viewHolder.priceTextView = (TextView) v.findViewById(R.id.list_row_deal_text_price);
            viewHolder.priceTextView.setPaintFlags(
            		viewHolder.priceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
            		);
            viewHolder.finalPriceTextView = (TextView) v.findViewById(R.id.list_row_deal_text_final_price);
            viewHolder.totalPurchasedTextView = (TextView) v.findViewById(R.id.list_row_deal_text_total_purchased);
            v.setTag(viewHolder);
        }
        
        int dealId = dealDetail.getId();
        String thumbnailUrl = dealDetail.getImage().getThumbnail();
        String shortTopic = dealDetail.getShortTopic(_lang);
        String topic = dealDetail.getTopic(_lang);
        String originalPrice = AppManager.getInstance(getActivity()).formatPrice(
        		dealDetail.getPrice().getOriginalPrice()
        		);
        String realPrice = AppManager.getInstance(getActivity()).formatPrice(
        		dealDetail.getPrice().getRealDisplayPrice()
        		);
        String totalPurchased = String.valueOf(dealDetail.getTotalPurchased());
        
        // Every row reaching this point has a DealViewHolder tag, either just set above or set
        // when the recycled view was first inflated.
        DealViewHolder viewHolder = (DealViewHolder) v.getTag();
        Log.i(DEBUG_TAG, "viewHolder: " + viewHolder);
        
        // An exception from any of these setters is logged and the method goes on to fill the
        // purchase text and the image below.
        try
        {
        // Tags the image view with its URL, so the view carries the address of the image it should
        // show.
        viewHolder.thumbnailImageView.setTag(thumbnailUrl);
        viewHolder.shortTopicTextView.setText(Html.fromHtml(shortTopic));
        viewHolder.topicTextView.setText(Html.fromHtml(topic));
        viewHolder.priceTextView.setText(originalPrice);
        viewHolder.finalPriceTextView.setText(realPrice);
        }
        catch(Exception ex)
        {
        	Log.e(DEBUG_TAG, "### Error!");
        }
        
        // Each branch sets style, background and left drawable, because a recycled row may still
        // carry the other branch's look. For example, a count of 7 shows the buy-now text and a
        // count of 25 shows 25.
        if(dealDetail.getOther().isLimitProvide()) {
        	viewHolder.totalPurchasedTextView.setTextAppearance(getActivity(), R.style.deal_list_limit_provide);
        	viewHolder.totalPurchasedTextView.setBackgroundResource(R.color.deal_list_limit_provide_bg);
        	viewHolder.totalPurchasedTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	viewHolder.totalPurchasedTextView.setText(getResources().getString(R.string.DEAL_LIST_LIMIT_PROVIDE));
        } else {
        	viewHolder.totalPurchasedTextView.setTextAppearance(getActivity(), R.style.deal_list_total_purchased);
        	viewHolder.totalPurchasedTextView.setBackgroundResource(0);
        	viewHolder.totalPurchasedTextView.setCompoundDrawablesWithIntrinsicBounds(
        			R.drawable.deal_ic_total_purcahsed, 0, 0, 0
        			);
        	if(dealDetail.getTotalPurchased() < 10) {
        		viewHolder.totalPurchasedTextView.setText(R.string.DEAL_LIST_BUY_NOW);
        	} else {
            	viewHolder.totalPurchasedTextView.setText(totalPurchased);
        	}
        }
        
        loadDealImage(dealId, thumbnailUrl, viewHolder.thumbnailImageView);
        
        return v;
	}
	
    /**
     * Passes the URL and target view to the shared ImageLoader, which does the loading and
     * display.
     */
    private void loadDealImage(int dealId, String url, ImageView imageView) {
    	imgLoader.displayImage(url, imageView);
    }
    
    /**
     * Returns true when a download is still needed. That is the case when the view has no pending
     * task or its task loads another URL, which is then cancelled; if the pending task already
     * loads this URL, it returns false.
     */
    private boolean cancelPotentialWork(int dealId, String url, ImageView imageView) {
		
		boolean needToWork = true;
		
		DealImageDownloadTask task = getDownloadTask(imageView);
		if(task != null) {
			String path = task.getSourcePath();
			if(!path.equals(url)) {
				task.cancel(true);
			} else {
				needToWork = false;
			}
		}
		return needToWork;
	}
	
	/**
	 * A pending download is found through the AsyncDrawable placeholder on the view; any other
	 * drawable, or a null view, yields null.
	 */
	private DealImageDownloadTask getDownloadTask(ImageView imageView){
		if(imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if(drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return (DealImageDownloadTask) asyncDrawable.getTask();
			}
		}
		return null;
	}
	
	/**
	 * A single-choice dialog opens with the current choice checked. Picking the same entry only
	 * closes it; another entry updates the index and button text and refilters at once, and
	 * picking entry 0 removes the sub-category filter.
	 */
	private void showSubCategoryOptions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		builder.setSingleChoiceItems(_subCategoryArray, _subCategoryIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(_subCategoryIndex == which) {
							dialog.dismiss();
							return;
						}
						_subCategoryIndex = which;
						_subCategoryButton.setText(_subCategoryArray[which]);
						updateDisplayList();
						dialog.dismiss();
					}
				}
		);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Works like showSubCategoryOptions but for locations; picking entry 0 removes the location
	 * filter.
	 */
	private void showLocationOptions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		builder.setSingleChoiceItems(_locationArray, _locationIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(_locationIndex == which) {
							dialog.dismiss();
							return;
						}
						_locationIndex = which;
						_locationButton.setText(_locationArray[which]);
						updateDisplayList();
						dialog.dismiss();
					}
				}
		);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Groups are typed by category code. A null or empty code marks the main-deal group, whose
	 * header is an empty frame and whose child is one large main-deal view. The code "new" gets
	 * its own header plus an optional trailing show-more row. Any other code gets a titled header.
	 */
	private class DealExpandableListAdapter extends BaseExpandableListAdapter {
		
		private List<DealDetailGroup> _list;
		/**
		 * Child type values must stay in the range 0 to getChildTypeCount() - 1, since the list
		 * view keeps its recycled views per type.
		 */
		private static final int CHILD_TYPE_MAIN_DEAL = 0;
		private static final int CHILD_TYPE_DEAL = 1;
		private static final int CHILD_TYPE_BUTTON = 2;
		private static final int GROUP_TYPE_EMPTY = 0;
		private static final int GROUP_TYPE_NEW = 1;
		private static final int GROUP_TYPE_CATEGORY = 2;
		/**
		 * The main-deal view is cached and reused for every bind until _redrawMainDealView is set,
		 * so its image and texts are not rebuilt on each scroll.
		 */
		private View _mainDealView;
		private boolean _redrawMainDealView;
		
		public DealExpandableListAdapter(List<DealDetailGroup> list) {
			// Copies the list so the adapter's rows change only through updateGroupList.
			_list = new ArrayList<DealDetailGroup>(list);
			_redrawMainDealView = true;
		}
		
		@Override
		public int getChildTypeCount() {
			return 3;
		}
		
		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Example: a "new" group with five deals while _hasMoreChunk is true reports six
			// children, and child 5 is the show-more button.
			int type = CHILD_TYPE_DEAL;
			int groupType = getGroupType(groupPosition);
			if(groupType == GROUP_TYPE_EMPTY) {
				type = CHILD_TYPE_MAIN_DEAL;
			} else if(groupType == GROUP_TYPE_NEW) {
				if(_hasMoreChunk) {
					if(childPosition == getChildrenCount(groupPosition) - 1) {
						type = CHILD_TYPE_BUTTON;
					}
				}
			}
			return type;
		}

		@Override
		public DealDetail getChild(int groupPosition, int childPosition) {
			// Returns null with a log entry for a missing group, a missing deal list or a position
			// past the end, such as the show-more row at index equal to the deal count.
			DealDetail dealDetail = null;
			DealDetailGroup group = getGroup(groupPosition);
			if(group == null) {
				Log.e(DEBUG_TAG, "### Group is null...");
			} else {
				List<DealDetail> dealList = group.getDealList();
				if(dealList == null) {
					Log.e(DEBUG_TAG, "### Deal list is null...");
				} else {
					long count = dealList.size();
					if(count <= childPosition) {
						Log.e(DEBUG_TAG, "### Index out of bound " + childPosition + "/" + count + "...");
					} else {
						dealDetail = dealList.get(childPosition);
					}
				}
			}
			return dealDetail;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// All ids are 0; hasStableIds returns false, so the list does not rely on ids to keep
			// rows across data changes.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			int type = getChildType(groupPosition, childPosition);
			
			View view;
			if(type == CHILD_TYPE_MAIN_DEAL) {
				// For the main-deal type convertView is ignored and the cached view is returned.
				// It is built again only after updateGroupList sets the flag, or if it was never
				// built.
				if(_redrawMainDealView || _mainDealView == null) {
					Log.d(DEBUG_TAG, "Create new main deal");
		            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
	                		Context.LAYOUT_INFLATER_SERVICE
	                		);
		            _mainDealView = inflater.inflate(R.layout.list_row_main_deal, parent, false);
		            
		            DealDetail dealDetail = getChild(groupPosition, childPosition);
		            int dealId = dealDetail.getId();
		            String imageUrl = dealDetail.getImage().getMainImage();
		            String shortTopic = dealDetail.getShortTopic(_lang);
		            String topic = dealDetail.getTopic(_lang);
		            String originalPrice = AppManager.getInstance(getActivity()).formatPrice(
		            		dealDetail.getPrice().getOriginalPrice()
		            		);
		            String realPrice = AppManager.getInstance(getActivity()).formatPrice(
		            		dealDetail.getPrice().getRealDisplayPrice()
		            		);
		            // Starts with the formatted purchase count and replaces it with the
		            // limit-provide text, or with the buy-now text when fewer than 10 were bought,
		            // matching the rule for ordinary rows.
		            String totalPurchased = String.format(
		            		getResources().getString(R.string.DEAL_LIST_TOTAL_PURCHASED),
		            		dealDetail.getTotalPurchased()
		            		);
		    		if(dealDetail.getOther().isLimitProvide()) {
		    			totalPurchased = getString(R.string.DEAL_LIST_LIMIT_PROVIDE);
		    		} else if(dealDetail.getTotalPurchased() < 10) {
		    			totalPurchased = getString(R.string.DEAL_LIST_BUY_NOW);
		    		}
		            
	                TextView shortTopicTextView = (TextView) _mainDealView.findViewById(R.id.list_row_main_deal_text_short_topic);
	                shortTopicTextView.setText(Html.fromHtml(shortTopic));
	                TextView topicTextView = (TextView) _mainDealView.findViewById(R.id.list_row_main_deal_text_topic);
	                topicTextView.setText(Html.fromHtml(topic));
	                
		            TextView priceTextView = (TextView) _mainDealView.findViewById(R.id.list_row_main_deal_text_price);
		            priceTextView.setPaintFlags(
		            		priceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
		            		);
		            priceTextView.setText(originalPrice);
		            
		            TextView finalPriceTextView = (TextView) _mainDealView.findViewById(R.id.list_row_main_deal_text_final_price);
		            finalPriceTextView.setText(realPrice);
		            
		            TextView totalPurchasedTextView = (TextView) _mainDealView.findViewById(R.id.list_row_main_deal_text_total_purchased);
		            totalPurchasedTextView.setText(totalPurchased);
		            
		            ImageView imageView = (ImageView) _mainDealView.findViewById(R.id.list_row_main_deal_image);
		            Button button = (Button) _mainDealView.findViewById(R.id.list_row_main_deal_button_purchase);
		            button.setText(R.string.DEAL_LIST_PURCHASE_NOW);
		            button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Selects child 0 of group 0, so the purchase button opens the main
							// deal only while the main-deal group is first in the list.
							onChildClick(null, null, 0, 0, 0);
						}
					});
		            loadDealImage(dealId, imageUrl, imageView);
		            _redrawMainDealView = false;
				}
				
				view = _mainDealView;
			} else if(type == CHILD_TYPE_DEAL) {
				Log.d(DEBUG_TAG, "groupPosition: " + groupPosition + " | " +
						"childPosition: " + childPosition
						);
				DealDetail dealDetail = getChild(groupPosition, childPosition);
				
				view = createViewForDealDetail(convertView, parent, dealDetail);
			} else {
				// Show-more row. Its button clears _hasMoreChunk and reloads without a reset; the
				// new task captures that false value, fetches the list and drops the row. A
				// recycled row is reused without rebinding since its listener does not depend on
				// position.
				Log.e(DEBUG_TAG, "Show more!!!!!  viewType=" + type);
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
	                		Context.LAYOUT_INFLATER_SERVICE
	                		);
	                view = inflater.inflate(R.layout.list_row_deal_show_more, parent, false);
	                Button button = (Button) view.findViewById(R.id.list_row_deal_button_more);
	                button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							_hasMoreChunk = false;
							loadDealList(false, false);
						}
					});
	            } else {
	            	view = convertView;
	            }
			}
			
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			DealDetailGroup group = getGroup(groupPosition);
			// Deal count, plus one for the show-more row on the "new" group while _hasMoreChunk is
			// true.
			int count = group.getDealList().size();
			if(getGroupType(groupPosition) == GROUP_TYPE_NEW) {
				count += _hasMoreChunk? 1: 0;
			}
			return count;
		}

		@Override
		public int getGroupType(int groupPosition) {
			DealDetailGroup group = getGroup(groupPosition);
			String categoryCode = group.getCategoryCode();
			// Null or empty code gives the empty type, "new" in any letter case gives the new
			// type, and anything else gives the category type.
			return BZUtils.isNullOrEmptyString(categoryCode)? GROUP_TYPE_EMPTY:
					(categoryCode.equalsIgnoreCase("new"))? GROUP_TYPE_NEW: GROUP_TYPE_CATEGORY;
		}
		
		@Override
		public int getGroupTypeCount() {
			return 3;
		}

		@Override
		public DealDetailGroup getGroup(int groupPosition) {
			return _list.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return _list.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			
			View view = convertView;
			
			int groupType = getGroupType(groupPosition);
			// The main-deal group gets an empty frame so no header shows above the large main-deal
			// view.
			if(groupType == GROUP_TYPE_EMPTY) {
				if(view == null) {
					FrameLayout frame = new FrameLayout(parent.getContext());
					view = frame;
				}
			} else if(groupType == GROUP_TYPE_NEW) {
				if(view == null) {
					LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
			        		Context.LAYOUT_INFLATER_SERVICE
			        		);
					view = inflater.inflate(R.layout.list_header_new_deal, parent, false);
				}
			} else {
				// Category headers use a holder tag so the title view is looked up only when the
				// row is inflated.
				if (convertView == null) {
	                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
	                		Context.LAYOUT_INFLATER_SERVICE
	                		);
	                view = inflater.inflate(R.layout.list_header_deal, parent, false);
	                GroupViewHolder viewHolder = new GroupViewHolder();
	                viewHolder.textView = (TextView) view.findViewById(R.id.list_header_deal_text);
	                view.setTag(viewHolder);
	            }
	            
				DealDetailGroup group = getGroup(groupPosition);
	            GroupViewHolder groupViewHolder = (GroupViewHolder) view.getTag();
	            groupViewHolder.textView.setText(group.getTitle());
			}
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			boolean selectable = true;
			int groupType = getGroupType(groupPosition);
			// The main-deal row is not selectable, so it is opened only through its purchase
			// button.
			if(groupType == GROUP_TYPE_EMPTY) {
				selectable = false;
			}
			return selectable;
		}
		
		/**
		 * The list is cleared and the change reported before the new groups are added; then the
		 * main-deal view is marked for rebuild and the change is reported again.
		 */
		public void updateGroupList(List<DealDetailGroup> list) {
			_list.clear();
			notifyDataSetChanged();
			_list.addAll(list);
			_redrawMainDealView = true;
			notifyDataSetChanged();
		}
		
		private class GroupViewHolder {
			public TextView textView;
		}
	}
	
	/**
	 * Flat adapter for CATEGORY and KEYWORD; each row is built by createViewForDealDetail.
	 */
	private class DealListAdapter extends BaseAdapter {
		private List<DealDetail> _list;
		
		public DealListAdapter(List<DealDetail> list) {
			// Copies the list, so later changes to the caller's list do not reach the adapter.
			_list = new ArrayList<DealDetail>(list);
		}
		
		@Override
		public int getCount() {
			return _list.size();
		}

		@Override
		public DealDetail getItem(int position) {
			return _list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DealDetail dealDetail = getItem(position);
			View view = createViewForDealDetail(convertView, parent, dealDetail);
			return view;
		}
		
		/**
		 * Replaces the rows in place and reports the change, keeping the adapter bound to the list
		 * view.
		 */
		public void updateDealList(List<DealDetail> list) {
			_list.clear();
			_list.addAll(list);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Row views cached per recycled view through its tag, filled once at inflation in
	 * createViewForDealDetail.
	 */
	private class DealViewHolder {
		public ImageView thumbnailImageView;
		public TextView shortTopicTextView;
		public TextView topicTextView;
		public TextView priceTextView;
		public TextView finalPriceTextView;
		public TextView totalPurchasedTextView;
	}
	
	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Deal-data updates carry an update type and a success flag; onDealDataUpdated acts
			// only on a successful update.
			if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED")) {
				String updateType = intent.getStringExtra("intentUpdateType");
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				onDealDataUpdated(updateType, success);
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED")) {
				Log.d(DEBUG_TAG, "purchase updated");
				// A purchase-count change reloads without a reset, so the chunk state and the
				// filters stay as they are.
				loadDealList(false, false);
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_SEQUENCE_UPDATED")) {
				Log.d(DEBUG_TAG, "sequence updated");
				// A sequence change resets the chunk state but keeps the current filter options.
				loadDealList(true, false);
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED")) {
				onAppLanguageChanged();
			}
		}
	}
	
	private void onDealDataUpdated(String updateType, boolean success) {
		Log.d(DEBUG_TAG, "onDealDataUpdated: " + updateType + " | " + success);
		
		// Only a successful update of type "update", matched in any letter case, refreshes the
		// label and reloads; other types or failures are ignored.
		if(updateType != null && updateType.equalsIgnoreCase("update") && success) {
			ILoadingLayout loadingLayout;
			
			if(_dealListMode == Mode.MAIN) {
	        	loadingLayout = _expandableListView.getLoadingLayoutProxy();
	    	} else {
	    		loadingLayout = _listView.getLoadingLayoutProxy();
	    	}
	    	
			if(loadingLayout != null) {
				String dateString = AppManager.getInstance(getActivity()).getDealsUpdateTimeString();
				loadingLayout.setLastUpdatedLabel(getResources().getString(R.string.DEAL_LIST_LAST_UPDATE, dateString));
			}
			
			// resetOptions is true only for MAIN, whose branch in onPostExecute does not read it,
			// so a CATEGORY list keeps its filter choices across data updates.
			loadDealList(true, _dealListMode == Mode.MAIN? true: false);
		}
	}
	
	/**
	 * Takes the new language name and reloads without a reset, so rows are rebuilt through _lang
	 * with texts in the new language.
	 */
	private void onAppLanguageChanged() {
		_lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
		loadDealList(false, false);
	}
}
