/*
 * Shows deals near the user both as markers on a map page rendered in a WebView and as a list,
 * with a toggle button switching between them. Once location permissions are granted, the map HTML
 * is loaded; when that page finishes loading, a location request starts with a progress dialog and
 * a timeout timer. A location callback, a location broadcast or the timeout all lead to
 * onLocationUpdated, which pushes markers into the page through javascript: URLs and fills the
 * list adapter. Failed steps show an error panel and record an Action so Retry repeats that step.
 * Marker taps come back through the JavaScript bridge and, like list taps, are passed to the host
 * activity's OnDealDetailSelectListener.
 */
package com.lanvizo.groupbuyer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealNearBy;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.AppSetting;
import com.lanvizo.groupbuyer.activities.main.LocationMonitor;
import com.lanvizo.groupbuyer.activities.network.DealImageDownloadTask;
import com.lanvizo.groupbuyer.activities.view.AsyncDrawable;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Suppressed because JavaScript is enabled on the map WebView in onCreateView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DealsNearByFragment extends Fragment
implements View.OnClickListener, AdapterView.OnItemClickListener,
LocationMonitor.LocationMonitorCallback {
	
	private static final String DEBUG_TAG = "DealsNearByFragment";
	
	/**
	 * Which view is showing; derived from the mode button's selected state, where selected means
	 * LIST.
	 */
	private enum Mode {
		MAP, LIST
	}
	
	/**
	 * Remembers which step failed so the Retry button can repeat it; onClick sets it back to null
	 * after a retry.
	 */
	private enum Action {
		LOAD_MAP, GET_USER_LOCATION
	}

	/**
	 * Placeholder in the map HTML template that loadMap replaces with "android".
	 */
	private static final String INJECT_DEVICE_PLATFORM = "###DEVICE_PLATFORM###";
	/**
	 * Template for a javascript: URL that calls addDeal in the map page with id, company name,
	 * short topic, latitude and longitude; the two strings go inside quotes, so they must pass
	 * through escapeJsString first.
	 */
	private static final String FUNC_ADD_DEAL = "javascript:addDeal(%d, \"%s\", \"%s\", %f, %f)";
	private static final String FUNC_UPDATE_USER_LOCATION = "javascript:updateUserLocation(%f, %f)";
	/**
	 * A bridge event such as "dealSelected::42" starts with this prefix and is split on
	 * SPLIT_STRING_EVENT, giving deal id 42.
	 */
	private static final String EVENT_DEAL_SELECTED = "dealSelected";
	private static final String SPLIT_STRING_EVENT = "::";
	
	private View _networkErrorView;
	private TextView _networkErrorText;
	private Button _retryButton;
	
	private WebView _webView;
	private ListView _listView;
	private TextView _noDealTextView;
	private View _buttonLayoutView;
	private TextView _listTitleText;
	private ImageButton _modeButton;
	private DealListAdapter _adapter;
	
	/**
	 * Shared monitor instance; this fragment registers itself as a callback only while a location
	 * request is pending.
	 */
	private LocationMonitor _locationMoitor;
	private OnDealDetailSelectListener _listener;
	AppManager appManager;
	private HeaderFragment _headerFragment;
	/**
	 * Base URL of the map page; the WebViewClient compares page URLs with it to tell the map load
	 * apart from the javascript: calls.
	 */
	private String _mapBasePath;
	
	/**
	 * Language name used by list rows to pick each deal's short topic; refreshed when the app
	 * language changes.
	 */
	private String _lang;
	
	private IntentFilter _messageFilter;
	private MessageReceiver _messageReceiver;
	
	/**
	 * Pending location timeout; null when no request is waiting.
	 */
	private Timer _locationRequestTimer;
	private Action _action;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(DEBUG_TAG, "onAttach");
		
		// The host activity must implement the listener, so _listener is non-null for the rest of
		// the fragment's life.
		if (!(activity instanceof OnDealDetailSelectListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implemenet OnDealDetailSelectListener");
		}
		_listener = (OnDealDetailSelectListener) activity;
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		appManager = AppManager.getInstance(getActivity());
		init();
		
	}

	/**
	 * Builds the receiver and its filter but does not register them; registration happens only
	 * after location permission is confirmed, in onStart or onRequestPermissionsResult.
	 */
	public void init() {
		_messageReceiver = new MessageReceiver();
		
		_messageFilter = new IntentFilter();
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_LOCATION_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");
		
		_locationMoitor = LocationMonitor.getInstance(getActivity());
		_headerFragment = (HeaderFragment) getFragmentManager()
				.findFragmentById(R.id.content_fragment_header);
		_lang = AppManager.getInstance(getActivity()).getAppLanauage()
				.getName();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_deals_nearby, container, false);
		
		_webView = (WebView) view.findViewById(R.id.deals_nearby_webview);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(_mapWebViewClient);
		// Exposes the bridge to the page as the global object "Android", so the page reports
		// marker taps by calling Android.onBzEvent.
		_webView.addJavascriptInterface(new JavaScriptInterface(), "Android");
		
		_listView = (ListView) view.findViewById(R.id.deals_nearby_list_view);
		_listView.setOnItemClickListener(this);
		
		_noDealTextView = (TextView) view.findViewById(R.id.deals_nearby_text_no_deal);
		
		_buttonLayoutView = view.findViewById(R.id.deals_nearby_layout_button);
		
		_listTitleText = (TextView) view.findViewById(R.id.deals_nearby_text_list_title);
		
		_modeButton = (ImageButton) view.findViewById(R.id.deals_nearby_button_mode);
		_modeButton.setOnClickListener(this);
		
		_networkErrorView = view.findViewById(R.id.deals_nearby_layout_network_error);
		
		_networkErrorText = (TextView) view.findViewById(R.id.deals_nearby_text_network_error);
		
		_retryButton = (Button) view.findViewById(R.id.deals_nearby_button_retry);
		_retryButton.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");
		// Collects the missing location permissions; if any are missing they are requested with
		// code 1 and the map load is deferred to onRequestPermissionsResult, otherwise the map
		// loads and the receiver is registered now.
		List<String> reqList = new ArrayList<>();
		if (!appManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			Log.i(getClass().getName(), "PERMISSION_ACCESS_COARSE_LOCATION has not permission");
			reqList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		if (!appManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			Log.i(getClass().getName(), "PERMISSION_ACCESS_FINE_LOCATION has not permission");
			reqList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if(reqList.size()>0){
			ActivityCompat.requestPermissions(getActivity(), reqList.toArray(new String[reqList.size()]),
					1);
		}else {
			loadMap();
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver,
					_messageFilter);
		}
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
		// Undoes onStart: stops broadcasts and any pending timeout so no callback reaches a
		// stopped fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
		stopTimeoutTimer();
		
		// The monitor is left running when the location notification preference is on (default
		// off), so only the case where it is off stops location updates here.
		boolean toggle = AppManager.getInstance(getActivity()).getBooleanPreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", false);
		// turn off location monitor only if notification is off
		if (!toggle) {
			_locationMoitor.stopMonitoringLocationChange();
		}
		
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
		switch (v.getId()) {
		case R.id.deals_nearby_button_mode:
			// Flipping the selected state both changes the button's look and decides the mode:
			// selected shows the list, unselected shows the map.
			boolean willSelect = ( !_modeButton.isSelected() );
			_modeButton.setSelected(willSelect);
			switchView( willSelect ? Mode.LIST : Mode.MAP );
			break;
			
		case R.id.deals_nearby_button_retry:
			// Hides the error panel and repeats whichever step recorded itself in _action (map
			// load or location request).
			_networkErrorView.setVisibility(View.GONE);
			
			switch (_action) {
			case LOAD_MAP:
				loadMap();
				break;
	
			case GET_USER_LOCATION:
				requestUserLocation();
				break;
			}
			
			_action = null;
			break;
			
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(DEBUG_TAG, "onItemClick: " + position);
		// The list position indexes straight into the adapter's list; full details are looked up
		// by deal id and nothing happens if none is found.
		DealNearBy deal = _adapter.getItem(position);
		DealDetail dealDetail = AppManager.getInstance(getActivity()).getDealDetailById(deal.getId());
		if (dealDetail != null) {
			_listener.onDealDetailSelect(dealDetail);
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Both callbacks lead to onLocationUpdated, which decides success by whether the monitor
		// holds a location rather than by this flag.
		onLocationUpdated(true);
	}
	
	@Override
	public void onClientDisconnected() {
		onLocationUpdated(false);
	}
	
	private void loadMap() {
		// The template is fetched, its platform placeholder replaced, and loaded with _mapBasePath
		// as base URL so relative resources resolve and onPageStarted/onPageFinished can recognise
		// this load.
		_mapBasePath = AppManager.getInstance(getActivity()).getDealNearByHtmlBasePath();
		String htmlString = AppManager.getInstance(getActivity()).loadDealNearByHtmlString();
		htmlString = htmlString.replace(INJECT_DEVICE_PLATFORM, "android");
		_webView.loadDataWithBaseURL(_mapBasePath, htmlString, "text/html", "UTF-8", null);
	}
	
	private void requestUserLocation() {
		// Registers for updates before starting the monitor so no update is missed; cancelling the
		// progress dialog stops the timeout and leaves the screen.
		_locationMoitor.addCallback(this);
		_locationMoitor.startMonitoringLocationChange();
		DialogUtils.showProgressDialog(getActivity(), R.string.COMMON_EMPTY_STRING, R.string.NEARBY_DEAL_GETTING_LOCATION, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(DEBUG_TAG, "Cancel requestUserLocation");
				stopTimeoutTimer();
				getActivity().onBackPressed();
			}
		});
		
		startTimeoutTimer();
	}
	
	/**
	 * Cancels any earlier timer first so at most one timeout is pending. After
	 * AppSetting.LOCATION_TIMEOUT the task runs on the timer's own thread and hops to the UI
	 * thread before touching views through onLocationUpdated.
	 */
	private void startTimeoutTimer() {
		stopTimeoutTimer();
		_locationRequestTimer = new Timer();
		_locationRequestTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.d(DEBUG_TAG, "Request location timeout!");
						onLocationUpdated(false);
					}
				});
			}
			
		}, AppSetting.LOCATION_TIMEOUT);
	}
	
	/**
	 * Does nothing when no timer is pending, so it can be called from onStop, from dialog cancel
	 * and after a location arrives.
	 */
	private void stopTimeoutTimer() {
		if (_locationRequestTimer != null) {
			_locationRequestTimer.cancel();
			_locationRequestTimer.purge();
			_locationRequestTimer = null;
		}
	}
	
	/**
	 * Called by the WebViewClient: a finished map page starts the location request, a failed one
	 * shows the error panel and arms Retry to reload the map.
	 */
	private void onMapLoaded(boolean success) {
		if (success) {
			requestUserLocation();
		} else {
			_networkErrorText.setText(R.string.NEARBY_DEAL_MAP_LOADING_ERROR);
			_networkErrorView.setVisibility(View.VISIBLE);
			_action = Action.LOAD_MAP;
		}
	}
	
	// escapes a value placed inside a double-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example a"b becomes a\"b. Null is returned as is, which
		// String.format writes as null.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Success is decided by whether the monitor has a location, so a timeout still draws markers
	 * when a location is already known. The callback is removed in every case, ending this
	 * request.
	 */
	private void onLocationUpdated(boolean success) {
		
		DialogUtils.hideProgressDialog();
		Location location = _locationMoitor.getUserLocation();
		Log.d(DEBUG_TAG, "onLocationUpdated: " + location);
		
		if (location != null) {
			stopTimeoutTimer();
			// The list of deals is fetched for the current location each time, so markers and list
			// reflect the latest position.
			AppSetting.Language appLanaguage = AppManager.getInstance(getActivity()).getAppLanauage();
			
			List<DealNearBy> dealList = AppManager.getInstance(getActivity()).getDealNearByList(location);
			// add marker for nearby deals
			for (DealNearBy deal : dealList) {
				// Locale.US keeps a dot as decimal separator so the coordinates stay valid
				// JavaScript numbers in every locale; %f writes six decimals, e.g. 13.75 becomes
				// 13.750000.
				String func = String.format(Locale.US, FUNC_ADD_DEAL, deal.getId(), escapeJsString(deal.getCompanyName()), escapeJsString(deal.getShortTopic(appLanaguage.getName())), deal.getLatitude(), deal.getLongitude());
				_webView.loadUrl(func);
				Log.d(DEBUG_TAG, func);
			}
			
			// add marker for user location
			String func = String.format(Locale.US, FUNC_UPDATE_USER_LOCATION, location.getLatitude(), location.getLongitude());
			_webView.loadUrl(func);
			
			// set deals list if not set
			if (_adapter == null) {
				_adapter = new DealListAdapter(dealList);
				_listView.setAdapter(_adapter);
				
			// update deals list if set
			} else {
				_adapter.updateDealList(dealList);
			}
		
		} else {
			_networkErrorText.setText(R.string.NEARBY_DEAL_CANNOT_GET_LOCATION);
			_networkErrorView.setVisibility(View.VISIBLE);
			_action = Action.GET_USER_LOCATION;
		}
		
		_locationMoitor.removeCallback(this);
	}
	
	/**
	 * Reloading the map makes onPageFinished start a new location request, so markers and list are
	 * rebuilt with the new language.
	 */
	private void onAppLanguageChanged() {
		// load map again to refresh
		_lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
		_listTitleText.setText(R.string.NEARBY_DEAL_LIST_TITLE);
		loadMap();
	}
	
	private void onDealSelect(String eventString) {
		// "dealSelected::42" splits into ["dealSelected", "42"]; fewer than two parts are ignored,
		// and a non-numeric id throws and is caught below.
		String[] stringArray = eventString.split(SPLIT_STRING_EVENT);
		if (stringArray.length >= 2) {
			try {
				int dealId = Integer.parseInt(stringArray[1]);
				final DealDetail dealDetail = AppManager.getInstance(getActivity()).getDealDetailById(dealId);
				if (dealDetail != null) {
					// Bridge methods are called off the UI thread, so the listener call is posted
					// to the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							_listener.onDealDetailSelect(dealDetail);
						}
					});
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * In LIST mode the no-deal text shows when no adapter exists yet (no location received) or the
	 * list is empty.
	 */
	private void switchView(Mode mode) {
		switch (mode) {
		case MAP:
			_listTitleText.setVisibility(View.INVISIBLE);
			_buttonLayoutView.setBackgroundColor( getResources().getColor(android.R.color.transparent) );
			_webView.setVisibility(View.VISIBLE);
			_listView.setVisibility(View.GONE);
			_noDealTextView.setVisibility(View.GONE);
			break;
		
		case LIST:
			_listTitleText.setVisibility(View.VISIBLE);
			_buttonLayoutView.setBackgroundColor( getResources().getColor(android.R.color.black) );
			_webView.setVisibility(View.GONE);
			_listView.setVisibility(View.VISIBLE);
			if (_adapter == null || _adapter.getCount() == 0) {
				_noDealTextView.setVisibility(View.VISIBLE);
			} else {
				_noDealTextView.setVisibility(View.GONE);
			}
			break;
		}
	}

	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A missing success extra counts as false, though onLocationUpdated still checks the
			// monitor's location.
			if ( action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_LOCATION_UPDATED") ) {
				boolean updateSucceeded = intent.getBooleanExtra("intentLocationUpdated", false);
				onLocationUpdated(updateSucceeded);
			
			} else if ( action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED") ) {
				onAppLanguageChanged();
			}
		}
	}
	
	public class JavaScriptInterface {
		
		@JavascriptInterface
		public void onBzEvent(String eventString) {
			Log.d(DEBUG_TAG, "onBzEvent: " + eventString);
			
			// Only deal-selection events are handled; other event strings are logged and ignored.
			if (eventString.startsWith(EVENT_DEAL_SELECTED)) {
				onDealSelect(eventString);
			}
		}
		
	}
	
	/**
	 * Backs the ListView with the nearby deals; getItemId returns 0 for every row, so rows are
	 * identified by position.
	 */
	private class DealListAdapter extends BaseAdapter {
		private List<DealNearBy> _list;
		
		public DealListAdapter(List<DealNearBy> list) {
			_list = list;
		}
		
		@Override
		public int getCount() {
			return _list.size();
		}

		@Override
		public DealNearBy getItem(int position) {
			return _list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View vi = convertView;
			// Only newly inflated rows look up their child views; recycled rows reuse the holder
			// stored in the view's tag.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
				vi = inflater.inflate(R.layout.list_row_deal_nearby, null);
				
				DealViewHolder viewHolder = new DealViewHolder();
				viewHolder.thumbnailImageView = (ImageView)vi.findViewById(R.id.list_row_deal_nearby_image_thumbnail);
				viewHolder.shortTopicTextView = (TextView)vi.findViewById(R.id.list_row_deal_nearby_text_short_topic);
				viewHolder.distanceTextView = (TextView)vi.findViewById(R.id.list_row_deal_nearby_text_distance);
				viewHolder.priceTextView = (TextView)vi.findViewById(R.id.list_row_deal_nearby_text_price);
				// The original price is drawn struck through, beside the final price.
				viewHolder.priceTextView.setPaintFlags(viewHolder.priceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.finalPriceTextView = (TextView)vi.findViewById(R.id.list_row_deal_nearby_text_final_price);
				viewHolder.totalPurchasedTextView = (TextView)vi.findViewById(R.id.list_row_deal_nearby_text_total_purchased);
				
				vi.setTag(viewHolder);
			}			
			
			DealNearBy deal = getItem(position);
			int dealId = deal.getId();
			String thumbnail = deal.getThumbnail();
			String shortTopic = deal.getShortTopic(_lang);
			String price = AppManager.getInstance(getActivity()).formatPrice(deal.getPrice());
			String finalPrice = AppManager.getInstance(getActivity()).formatPrice(deal.getDealPrice());
			String distance = AppManager.getInstance(getActivity()).formatDistnace(deal.getDistance());
			
			DealViewHolder viewHolder = (DealViewHolder) vi.getTag();
			// Tags the image view with its source path while the shared image loader fills it.
			viewHolder.thumbnailImageView.setTag(thumbnail);
			viewHolder.shortTopicTextView.setText( Html.fromHtml(shortTopic) );
			viewHolder.distanceTextView.setText( String.valueOf(distance) );
			viewHolder.priceTextView.setText(price);
			viewHolder.finalPriceTextView.setText(finalPrice);
			// Style, background and icon are reset on every bind because a recycled row may carry
			// another row's settings.
			viewHolder.totalPurchasedTextView.setTextAppearance(getActivity(), R.style.deal_list_total_purchased);

			viewHolder.totalPurchasedTextView.setBackgroundResource(0);
			viewHolder.totalPurchasedTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.deal_ic_total_purcahsed, 0, 0, 0);
			viewHolder.totalPurchasedTextView.setText(String.valueOf(deal.getTotalPurchased()));

			loadDealImage( dealId, thumbnail, viewHolder.thumbnailImageView );
			return vi;
		}
		
		public void updateDealList(List<DealNearBy> list) {
			_list = list;
			notifyDataSetChanged();
		}
		
		private class DealViewHolder {
			public ImageView thumbnailImageView;
			public TextView shortTopicTextView;
			public TextView distanceTextView;
			public TextView priceTextView;
			public TextView finalPriceTextView;
			public TextView totalPurchasedTextView;
		}
	}

	/**
	 * Reacts only to URLs equal to _mapBasePath (ignoring case): a progress dialog shows when the
	 * map page starts and is hidden on finish or error, which then reports the result to
	 * onMapLoaded.
	 */
	private WebViewClient _mapWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(DEBUG_TAG, "onPageStarted: " + url);

			if (url.equalsIgnoreCase(_mapBasePath)) {
				DialogUtils.showProgressDialog(getActivity(), R.string.COMMON_EMPTY_STRING, R.string.NEARBY_DEAL_MAP_LOADING, null);
			}
		}
		
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        Log.d(DEBUG_TAG, "onPageFinished: " + url);
	        
	        if (url.equalsIgnoreCase(_mapBasePath)) {
	        	DialogUtils.hideProgressDialog();
				onMapLoaded(true);
			}
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	Log.e(DEBUG_TAG, "onReceivedError: ### " + errorCode + " - " + description);
	    	// Errors from other URLs are only logged and leave the map state unchanged.
	    	if (failingUrl.equalsIgnoreCase(_mapBasePath)) {
	    		DialogUtils.hideProgressDialog();
	        	onMapLoaded(false);
	        }
	    }
	};

	private void loadDealImage(int dealId, String imageSource, ImageView imageView) {
		// Display is left to the shared image loader from AppManager.
		AppManager.getInstance(getActivity()).getImageLoader().displayImage(imageSource, imageView);
	}
	
	/**
	 * Returns false when the image view already has a task loading the same source, so no new load
	 * is needed; a task for a different source is cancelled and true returned, as it is when no
	 * task exists. For example, a row recycled from image A to image B cancels A's task.
	 */
	private boolean cancelPotentialWork(int dealId, String imageSource, ImageView imageView) {
	    final DealImageDownloadTask task = getDownloadTask(imageView);

	    if (task != null) {
	        final String taskSource = task.getSourcePath();
	        
	        // cancel the running task if it loads a different source
	        if (!taskSource.equals(imageSource)) {
	            task.cancel(true);
	        } else {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * A running download is found through the AsyncDrawable placed in the view; any other
	 * drawable, or a null view, gives null.
	 */
	private DealImageDownloadTask getDownloadTask(ImageView imageView) {
	    if (imageView != null) {
	        Drawable drawable = imageView.getDrawable();
	        if (drawable instanceof AsyncDrawable) {
	            AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	            return (DealImageDownloadTask) asyncDrawable.getTask();
	        }
	    }
	    return null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 matches the request in onStart; only the first result is checked, and on
			// grant the deferred map load and receiver registration from onStart are done here,
			// otherwise the screen is left.
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					appManager.setCheckingPermissionStatus(false);
					loadMap();
					LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver,
							_messageFilter);
				} else {
					appManager.setCheckingPermissionStatus(false);
					getActivity().onBackPressed();
				}
			}
		}
	}
}
