/*
 * Shows merchants either as a scrollable list or as markers on an HTML map page in a WebView, and
 * lets the user filter them by category and location. onCreateView builds the option arrays, picks
 * the display mode and calls loadMerchantData, which chooses a loader by mode: all merchants
 * (deduplicated by ID, with the user's location), stamped merchants, or a keyword search. Each
 * loader runs as one AsyncTask held in _loadingTask; a new load cancels the previous one. On
 * completion, updateDisplayList filters the loaded merchants into _displayList, which feeds the
 * list adapter, the map markers and the lookup for map marker taps. A local broadcast for a
 * language change rebuilds the options and reloads the data.
 */
package com.lanvizo.groupbuyer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.database.DealCategory;
import com.lanvizo.groupbuyer.activities.database.DealLocation;
import com.lanvizo.groupbuyer.activities.database.MerchantDetails;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.AppSetting;
import com.lanvizo.groupbuyer.activities.main.LocationMonitor;
import com.lanvizo.groupbuyer.activities.network.MerchantImageDownloadTask;
import com.lanvizo.groupbuyer.activities.view.AsyncDrawable;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that handles its own category and location button clicks, list row taps and location
 * monitor callbacks; the lint suppression covers enabling JavaScript on the map WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MerchantsFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, LocationMonitor.LocationMonitorCallback {

	/**
	 * Argument keys read in onCreate; the mode values are stored as Serializable enums.
	 */
	public static final String INTENT_MODE = "intentMode";
	public static final String INTENT_DISPLAY_MODE = "intentDisplayMode";
	public static final String INTENT_SEARCH_KEYWORD = "intentSearchKeyword";
	public static final String INTENT_MERCHANT_ID = "intentMerchantId";
	public static enum Mode {
		ALL_MERCHANTS,
		MY_STAMP,
		SEARCH,
	};
	public static enum DisplayMode {
		LIST,
		MAP,
	};
	// Log cat tag
	private static final String DEBUG_TAG = "MerchantFragment";
	
	/**
	 * Separator inside events sent from the map page, so "merchantSelected::42" splits into the
	 * event name and merchant ID 42.
	 */
	private static final String SPLIT_STRING_EVENT = "::";
	private static final String EVENT_MERCHANT_SELECTED = "merchantSelected";
	
	/**
	 * JavaScript calls run through WebView.loadUrl; they are formatted with Locale.US so that %f
	 * always uses a decimal point, e.g. 22.3 becomes 22.300000 rather than 22,300000, which would
	 * split into an extra JS argument.
	 */
	private static final String FUNC_ADD_MERCHANT = "javascript:addMerchant(%d, \"%s\", \"%s\", %f, %f)";
	private static final String FUNC_REMOVE_ALL_MERCHANT = "javascript:removeAllMerchants()";
	private static final String FUNC_UPDATE_USER_LOCATION = "javascript:updateUserLocation(%f, %f)";
	
	/**
	 * Placeholder in the map HTML that loadMap replaces with "android" before loading the page.
	 */
	private static final String INJECT_DEVICE_PLATFORM = "###DEVICE_PLATFORM###";
	
	/**
	 * Which data source loadMerchantData and the loading tasks use; a change through setMode
	 * triggers a reload.
	 */
	private Mode _listMode;
	private DisplayMode _displayMode;
	private String _searchKeyword;
	
	private IntentFilter _messageFilter;
	private MessageReceiver _messageReceiver;
	
	private LocationMonitor _locationMoitor;
	/**
	 * Only set while a location timeout is pending; stopTimeoutTimer cancels it and sets it back
	 * to null.
	 */
	private Timer _locationRequestTimer;
	
	/**
	 * Option labels for the filter dialogs; index 0 holds the generic prompt text and means "no
	 * filter".
	 */
	private String[] _categoryArray;
	private String[] _locationArray;
	
	/**
	 * Selected positions in the two arrays above; updateCategoryAndLocationOptions resets both to
	 * 0.
	 */
	private int _categoryIndex;
	private int _locationIndex;
	
	/**
	 * Set to true only after the map page finishes loading; until then marker updates are skipped
	 * and loadMap loads the page again when the map is shown.
	 */
	private boolean _mapLoaded;
	private WebView _webView;
	private View _mapLayoutView;
	private View _listLayoutView;
	private ListView _listView;
	private Button _mapCategoryButton;
	private Button _mapLocationButton;
	/**
	 * The list copies of the filter buttons live in the adapter's first row, so these stay null
	 * until that row is first created.
	 */
	private Button _listCategoryButton;
	private Button _listLocationButton;
	private TextView _noMerchantTextView;
	private View _progressView;
	
	/**
	 * The single load in progress; each new load cancels it first, so only the latest result is
	 * shown.
	 */
	private AsyncTask<Void, Void, List<MerchantDetails>> _loadingTask;
	private MerchantListAdapter _adapter;
	/**
	 * Full result of the last load, used when a filter is active.
	 */
	private List<MerchantDetails> _merchantList;
	/**
	 * Result used when no filter is active; after a load finishes it is the same list as
	 * _merchantList.
	 */
	private List<MerchantDetails> _noDuplicateMerchantList;
	/**
	 * Filtered merchants currently shown; read by the map marker code and by marker-tap lookups,
	 * and copied into the adapter.
	 */
	private List<MerchantDetails> _displayList;
	private String _mapBasePath;
	
	private ImageLoader imgLoader;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(DEBUG_TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");

		// Defaults used when no arguments, or only some keys, are supplied.
		_listMode = Mode.ALL_MERCHANTS;
		_displayMode = DisplayMode.LIST;
		_mapLoaded = false;
		_locationMoitor = LocationMonitor.getInstance(getActivity());
		
		Bundle args = getArguments();
		if (args != null) {
			// List mode...
			if (args.containsKey(INTENT_MODE)) {
				_listMode = (Mode) args.getSerializable(INTENT_MODE);
			}
			// Display mode
			if (args.containsKey(INTENT_DISPLAY_MODE)) {
				_displayMode = (DisplayMode) args.getSerializable(INTENT_DISPLAY_MODE);
			}
			// Search keyword
			if (args.containsKey(INTENT_SEARCH_KEYWORD)) {
				_searchKeyword = args.getString(INTENT_SEARCH_KEYWORD);
			}
		}
		imgLoader = AppManager.getInstance(getActivity()).getImageLoader();

		// Setup the broadcast receiver
		_messageReceiver = new MessageReceiver();
		// Setup the message filter
		_messageFilter = new IntentFilter();
		// Must match the action checked in MessageReceiver.onReceive.
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_merchants, container, false);

		// All views must be found before the option setup and the first load below, since both
		// update these views.
		_listLayoutView = view.findViewById(R.id.merchants_layout_list);
		_listView = (ListView) view.findViewById(R.id.merchants_list_view);
		_listView.setOnItemClickListener(this);
		
		_mapLayoutView = view.findViewById(R.id.merchants_layout_map);
		
		// Setup map
		_mapCategoryButton = (Button) view.findViewById(R.id.merchants_button_category);
		_mapCategoryButton.setOnClickListener(this);
		_mapLocationButton = (Button) view.findViewById(R.id.merchants_button_location);
		_mapLocationButton.setOnClickListener(this);
		
		// Initialize web view
		_webView = (WebView) view.findViewById(R.id.merchants_webview);
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		_webView.setWebViewClient(_mapWebViewClient);
		// Exposes JavaScriptInterface to the page script under the name "Android", so the page
		// reports marker taps by calling Android.onBzEvent.
		_webView.addJavascriptInterface(new JavaScriptInterface(), "Android");
		
		_noMerchantTextView = (TextView) view.findViewById(R.id.merchants_text_no_merchant);
		_progressView = view.findViewById(R.id.merchants_progress_layout);
		
		// Setup category and location options
		updateCategoryAndLocationOptions();
		
		// Switch view
		switchView(_displayMode);
		
		// In ALL_MERCHANTS mode, passing true asks the location monitor for its last known
		// location before loading.
		loadMerchantData(true);
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");
		
		// Register the message receiver
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
		// The receiver is active only between onStart and onStop, so a language change broadcast
		// sent while the fragment is stopped is not handled.
		bm.registerReceiver(_messageReceiver, _messageFilter);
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
		// Unregister receiver
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
		bm.unregisterReceiver(_messageReceiver);
		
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
		if (_loadingTask != null) {
			// Cancels any running load so its result is not delivered after the fragment is gone.
			_loadingTask.cancel(true);
			_loadingTask = null;
		}
		
		super.onDestroy();
		Log.d(DEBUG_TAG, "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(DEBUG_TAG, "onDetach");
	}
	
	/**
	 * Reloads only when the mode actually changes; the reload passes false, so no new location
	 * request is made.
	 */
	public void setMode(Mode newMode) {
		if (_listMode != newMode) {
			_listMode = newMode;
			
			// Reload
			loadMerchantData(false);
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.merchants_button_category:
			showCategoryOptions();
			break;
		case R.id.merchants_button_location:
			showLocationOptions();
			break;
		default:
			break;
		}
	}

	// List click listener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(DEBUG_TAG, "onItemClick: " + position);
		// Row 0 is the options row, which isEnabled reports as disabled, so ListView does not
		// deliver taps for it and getItem returns a merchant here.
		MerchantDetails merchant = _adapter.getItem(position);
		showMerchantDetails(merchant);
	}
	
	// Location monitor call-back
	@Override
	public void onLocationChanged(Location location) {
		// Both callbacks end the location wait; a disconnect loads the list with no location.
		onLocationUpdated(true);
	}

	@Override
	public void onClientDisconnected() {
		onLocationUpdated(false);
	}

	
	/**
	 * Both branches finish straight away through onLocationUpdated(true), which reads the location
	 * from the monitor; with an update required, the monitor's last known location is requested
	 * first.
	 */
	private void requestUserLocation(boolean locationUpdateRequired) {
		if (!locationUpdateRequired) {
			onLocationUpdated(true);
		} else {
			// Location updated required
			_locationMoitor.getLastKnownLocation();
			onLocationUpdated(true);
		}
	}
	
	/**
	 * Schedules a single run after AppSetting.MERCHANT_LOCATION_TIMEOUT; the task runs on the
	 * Timer thread, so the handling is posted to the UI thread, and it is dropped if the fragment
	 * has no activity by then.
	 */
	private void startTimeoutTimer() {
		// Create the timer for request timeout handling
		_locationRequestTimer = new Timer();
		_locationRequestTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d(DEBUG_TAG, "Request location timeout!");
							// Request location timeout...
							onLocationUpdated(false);
						}
					});
				}
			}

		}, AppSetting.MERCHANT_LOCATION_TIMEOUT);
	}
	
	// Stop request timeout timer task
	private void stopTimeoutTimer() {
		// Stop the timer
		if (_locationRequestTimer != null) {
			// purge removes the cancelled task from the queue; the field is cleared so a later
			// stop call does nothing.
			_locationRequestTimer.cancel();
			_locationRequestTimer.purge();
			_locationRequestTimer = null;
		}
	}
	
	/**
	 * Ends a location wait: hides the progress dialog, stops the timeout and loads the list with
	 * the monitor's location, or with null when no location was received.
	 */
	private void onLocationUpdated(boolean receivedLocation) {
		// Hide progress
		DialogUtils.hideProgressDialog();
		// Stop the timeout timer
		stopTimeoutTimer();
		
		// Retrieve location
		Location location = receivedLocation ?
				_locationMoitor.getUserLocation() : null;
		// Received...
		Log.d(DEBUG_TAG, "onLocationUpdated: " + location);
		loadMerchantList(location);
		// Remove this after use
		_locationMoitor.removeCallback(this);
	}
	
	
	/**
	 * Dispatches by mode: only ALL_MERCHANTS goes through the location step; MY_STAMP loads
	 * without a location, and SEARCH reruns the stored keyword.
	 */
	private void loadMerchantData(boolean locationUpdateRequired) {
		switch (_listMode) {
		case ALL_MERCHANTS:
			// Request for user location
			requestUserLocation(locationUpdateRequired);
			break;
		case MY_STAMP:
			// Load the list immediately
			loadMerchantList(null);
			break;
		case SEARCH:
			// Search with keyword
			searchMerchant(_searchKeyword);
			break;
		}
	}
	
	/**
	 * Runs the data load for ALL_MERCHANTS or MY_STAMP off the UI thread; in any other mode
	 * doInBackground returns null and the display is filled from a null list.
	 */
	private void loadMerchantList(final Location location) {
		// Cancel the old task if any
		if (_loadingTask != null) {
			_loadingTask.cancel(true);
			_loadingTask = null;
		}

		// Create loading task
		AsyncTask<Void, Void, List<MerchantDetails>> loadingTask =
				new AsyncTask<Void, Void, List<MerchantDetails>>() {

			// Showing the progress...
			@Override
			protected void onPreExecute() {
				_progressView.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected List<MerchantDetails> doInBackground(Void... args) {
				List<MerchantDetails> resultList = null;
				
				switch (_listMode) {
				case ALL_MERCHANTS:
					// Load all merchants
					List<MerchantDetails> list = AppManager.getInstance(getActivity())
							.loadAllAvailableMerchantList(location);
					// Remove merchants with same ID
					List<MerchantDetails> newList = new ArrayList<MerchantDetails>();
					// Keeps the first merchant for each ID by scanning the list built so far; e.g.
					// IDs 3, 7, 3, 9 become 3, 7, 9.
					for (MerchantDetails m : list) {
						// Check if exists...
						boolean isSame = false;
						for (MerchantDetails m2 : newList) {
							if (m2.getId() == m.getId()) {
								isSame = true;
								break;
							}
						}
						// Not exist, add it...
						if (!isSame) {
							newList.add(m);
						}
					}
					// Store the list without duplicates
					_noDuplicateMerchantList = newList;
					resultList = newList;
					break;
				case MY_STAMP:
					// Return the stamped merchant
					resultList = AppManager.getInstance(getActivity())
							.loadMyStampMerchantList();
					break;
				}
				
				return resultList;
			}

			@Override
			protected void onPostExecute(List<MerchantDetails> result) {
				// Hidden the progress...
				_progressView.setVisibility(View.INVISIBLE);
				if (!isCancelled()) {
					// Both lists get the same result, so the filtered and unfiltered paths of
					// updateDisplayList read the same data.
					_merchantList = result;
					_noDuplicateMerchantList = result;
					
					// Update display list
					updateDisplayList();

					// Reset the loading task
					_loadingTask = null;
				}
			}
		};
		
		loadingTask.execute();
		_loadingTask = loadingTask;
	}

	/**
	 * The image loader fetches and caches the image and sets it on the view.
	 */
	private void loadMerchantImage(String path, ImageView imageView) {
		imgLoader.displayImage(path, imageView);
	}
	
	
	/**
	 * Returns true when the view has no pending MerchantImageDownloadTask or has one for a
	 * different path, cancelling that one; returns false when the same path is already
	 * downloading.
	 */
	private boolean cancelPotentialWork(String newPath, ImageView imageView) {
        boolean shouldLoad = true;
    	
        MerchantImageDownloadTask bitmapWorkerTask = getDownloadTask(imageView);
        if (bitmapWorkerTask != null) {
            String bitmapPath = bitmapWorkerTask.getSourcePath();
            if ((bitmapPath.equals(newPath)) == false) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                shouldLoad = false;
            }
        }
        return shouldLoad;
	}
	
	/**
	 * A pending download is found through the AsyncDrawable placed on the image view; any other
	 * drawable means no pending task.
	 */
	private MerchantImageDownloadTask getDownloadTask(ImageView imageView) {
		if (imageView != null) {
	        Drawable drawable = imageView.getDrawable();
	        if (drawable instanceof AsyncDrawable) {
	            AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	            return (MerchantImageDownloadTask) asyncDrawable.getTask();
	        }
		}
		
        return null;
    }
	
	/**
	 * Loads the map page from the HTML string, with _mapBasePath as its base URL; the
	 * WebViewClient below compares page URLs against that same path to spot this load.
	 */
	private void loadMap() {
		if (!_mapLoaded) {
			// Load path
			_mapBasePath = AppManager.getInstance(getActivity())
					.getMerchantHtmlBasePath();
			String mapHtml = AppManager.getInstance(getActivity())
					.loadMerchantHtmlString();
			// Inject the device platform
			mapHtml = mapHtml.replace(INJECT_DEVICE_PLATFORM, "android");
			_webView.loadDataWithBaseURL(_mapBasePath,
					mapHtml, "text/html", "UTF-8", null);
		}
	}

	// Js interface
	public class JavaScriptInterface {

		@JavascriptInterface
		public void onBzEvent(final String event) {
			Log.d(DEBUG_TAG, "onBzEvent: " + event);

			if (event.startsWith(EVENT_MERCHANT_SELECTED)) {
				onMerchantSelect(event);
			}
		}
	}
	
	/**
	 * Parses the ID after "::", e.g. "merchantSelected::42" gives 42; a missing part is ignored
	 * and a non-numeric ID throws and is only printed.
	 */
	private void onMerchantSelect(String event) {
		// Param...
		String params[] = event.split(SPLIT_STRING_EVENT);
		if (params.length >= 2) {
			try {
				// Parse the merchant ID
				final int merchantId = Integer.parseInt(params[1]);
				if (getActivity() != null) {
					// JavascriptInterface methods are called on a WebView background
					// thread, not the UI thread, so finding the merchant and opening the
					// details screen have to be posted to the UI thread. If the fragment is
					// already detached, the event is dropped.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Find the merchant
							if (_displayList != null) {
								// Only merchants in the current filtered list can be opened; an ID
								// not found there does nothing.
								for (MerchantDetails m : _displayList) {
									if (m.getId() == merchantId) {
										// Found, show it...
										showMerchantDetails(m);
										break;
									}
								}
							}
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// WebViewClient for receiving notification of errors and page download
	// progress/completed.
	private WebViewClient _mapWebViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(DEBUG_TAG, "onPageStarted: " + url);
			// Only the map page itself shows the progress dialog; other URLs are only logged.
			if (url.equalsIgnoreCase(_mapBasePath)) {
				// Load map source, show progress
		        DialogUtils.showProgressDialog(getActivity(),
		    			R.string.COMMON_EMPTY_STRING,
		    			R.string.MERCHANT_MAP_LOADING,
		    			null);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(DEBUG_TAG, "onPageFinished: " + url);

			if (url.equalsIgnoreCase(_mapBasePath)) {
				// Loaded
		        DialogUtils.hideProgressDialog();
				// Notify
				onMapLoaded(true);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.e(DEBUG_TAG, "onReceivedError: ### " + errorCode + " - " + description);
			// A failed map page hides the progress dialog; onMapLoaded(false) leaves _mapLoaded
			// false, so the next switch to the map loads it again.
			if (failingUrl.equalsIgnoreCase(_mapBasePath)) {
				// Map load failed, hide progress
		        DialogUtils.hideProgressDialog();
		        onMapLoaded(false);
			}
		}
	};
	
	/**
	 * After a successful load, adds the markers, marks the map as ready, sends the user's location
	 * if the monitor has one, then refreshes the list, which redraws the markers now that
	 * _mapLoaded is true.
	 */
	private void onMapLoaded(boolean success) {
		if (success) {
			// Add the markers
			clearAndAddMarkers();
			
			// Mark the map as loaded
			_mapLoaded = true;
			
			// Current location
			Location location = _locationMoitor.getUserLocation();
			if (location != null) {
				String url = String.format(Locale.US, FUNC_UPDATE_USER_LOCATION,
						location.getLatitude(), location.getLongitude());
				_webView.loadUrl(url);
			}
			
			// Update display list
			updateDisplayList();
		}
	}
	
	// Escape a value for use inside a double-quoted JavaScript string
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Removes every marker and then adds one per merchant in _displayList, so calling it again
	 * does not leave duplicate markers.
	 */
	private void clearAndAddMarkers() {
		Log.e(DEBUG_TAG, "### clearAndAddMarkers");

		// Remove old markers
		_webView.loadUrl(FUNC_REMOVE_ALL_MERCHANT);
		// Add new one
		if (_displayList != null) {
			// Get language
			String lang = AppManager.getInstance(getActivity())
					.getAppLanauage().getName();
			for (MerchantDetails m : _displayList) {
				String url = String.format(Locale.US, FUNC_ADD_MERCHANT, m.getId(),
						escapeJsString(m.getName(lang)), escapeJsString(m.getAddress(lang)),
						m.getLatitude(), m.getLongitude());
				_webView.loadUrl(url);
				
				Log.d(DEBUG_TAG, url);
			}
		}
		
	}
	
	/**
	 * Flips between list and map, applies the change and returns the new mode so the caller can
	 * update its own controls.
	 */
	public DisplayMode toggleMode() {
		DisplayMode newDisplayMode = DisplayMode.MAP;
		if (_displayMode == DisplayMode.MAP) {
			newDisplayMode = DisplayMode.LIST;
		}
		// Switch
		switchView(newDisplayMode);

		return newDisplayMode;
	}

	/**
	 * The "no merchant" text is shown only in list mode, and only when the adapter exists and
	 * holds just its options row (count 1).
	 */
	private void switchView(DisplayMode displayMode) {
		_displayMode = displayMode;
		
		switch (_displayMode) {
		case MAP:
			_mapLayoutView.setVisibility(View.VISIBLE);
			_listLayoutView.setVisibility(View.GONE);
			_noMerchantTextView.setVisibility(View.GONE);
			// Load the map
			loadMap();
			break;
		case LIST:
			_mapLayoutView.setVisibility(View.GONE);
			_listLayoutView.setVisibility(View.VISIBLE);
			// Adapter may not setup yet...
			if (_adapter != null && _adapter.getCount() <= 1) {
				_noMerchantTextView.setVisibility(View.VISIBLE);
			} else {
				_noMerchantTextView.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * The result comes back to the hosting activity, not to this fragment, because
	 * startActivityForResult is called on the activity.
	 */
	private void showMerchantDetails(MerchantDetails merchant) {
		Intent intent = new Intent(getActivity(), MerchantDetailsActivity.class);
		intent.putExtra("intentMerchant", merchant);
		getActivity().startActivityForResult(intent, ActivityCode.MERCHANT_DETAILS);
	}
	
	/**
	 * Rebuilds both option arrays in the current app language and resets both filters to "no
	 * filter".
	 */
	private void updateCategoryAndLocationOptions() {
		String lang = AppManager.getInstance(getActivity())
				.getAppLanauage().getName();
		
		List<DealCategory> cateList = AppManager.getInstance(getActivity())
				.getDealCategoryList();
		// HOT, NEW and SPECIAL options are not displayed
		int count = 0;
		for (DealCategory c : cateList) {
			if (!c.getCode().equalsIgnoreCase("new") &&
					!c.getCode().equalsIgnoreCase("hot") &&
					!c.getCode().equalsIgnoreCase("special")) {
				count++;
			}
		}
		// Add the category array
		_categoryArray = new String[count + 1];
		_categoryArray[0] = getString(R.string.MERCHANT_OPTION_CATEGORY);
		int idx = 1;
		for (DealCategory dc : cateList) {
			if (!dc.getCode().equalsIgnoreCase("new") &&
					!dc.getCode().equalsIgnoreCase("hot") &&
					!dc.getCode().equalsIgnoreCase("special")) {
				String str = dc.getName(lang);
				_categoryArray[idx] = str;
				idx++;
			}
		}
		_categoryIndex = 0;
		_mapCategoryButton.setText(_categoryArray[_categoryIndex]);
		if (_listCategoryButton != null) {
			_listCategoryButton.setText(_categoryArray[_categoryIndex]);
		}
		
		// Add the location array
		List<DealLocation> locList = AppManager.getInstance(getActivity())
				.getDealLocationList();
		_locationArray = new String[locList.size() + 1];
		_locationArray[0] = getString(R.string.MERCHANT_OPTION_LOCATION);
		idx = 1;
		for (DealLocation dl : locList) {
			String l = dl.getLocation(lang);
			_locationArray[idx] = l;
			idx++;
		}
		_locationIndex = 0;
		_mapLocationButton.setText(_locationArray[_locationIndex]);
		if (_listLocationButton != null) {
			_listLocationButton.setText(_locationArray[_locationIndex]);
		}
	}
	
	// Category options
	private void showCategoryOptions() {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		// Shows the category labels with the current one checked; picking a different entry
		// updates both button copies and refilters, while picking the same one only closes the
		// dialog.
		alertBuilder.setSingleChoiceItems(_categoryArray, _categoryIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (_categoryIndex != which) {
							_categoryIndex = which;
							_mapCategoryButton.setText(_categoryArray[which]);
							if (_listCategoryButton != null) {
								_listCategoryButton.setText(_categoryArray[which]);
							}
							
							updateDisplayList();
						}
						dialog.dismiss();
					}
				});
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	// Location options
	private void showLocationOptions() {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		// Same flow as the category dialog, for locations.
		alertBuilder.setSingleChoiceItems(_locationArray, _locationIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (_locationIndex != which) {
							_locationIndex = which;
							_mapLocationButton.setText(_locationArray[which]);
							if (_listLocationButton != null) {
								_listLocationButton.setText(_locationArray[which]);
							}
							
							updateDisplayList();
						}
						dialog.dismiss();
					}
				});
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}
	
	/**
	 * Rebuilds _displayList in place, because the same list object is read by the map code and the
	 * marker-tap lookup.
	 */
	private void updateDisplayList() {
		
		if (_displayList == null) {
			_displayList = new ArrayList<MerchantDetails>();
		}
		// Clear old list
		_displayList.clear();
		
		// With no filter, the unfiltered list is copied; the null check on _merchantList guards it
		// because both lists are set together after a load.
		if (_categoryIndex == 0 && _locationIndex == 0) {
			if (_merchantList != null) {
				_displayList.addAll(_noDuplicateMerchantList);
			}
		} else {
			// An unused filter is passed to matchOptions as an empty string; an active one is
			// passed as the label shown in the current language.
			String cate = "";
			String loc = "";
			
			if (_categoryIndex > 0) {
				cate = _categoryArray[_categoryIndex];
			}
			if (_locationIndex > 0) {
				loc = _locationArray[_locationIndex];
			}
			
			// The list may not be loaded yet
			if (_merchantList != null) {
				for (MerchantDetails m : _merchantList) {
					boolean matched = m.matchOptions(cate, loc);
					if (matched) {
						_displayList.add(m);
					}
				}
			}
		}
		
		if (_displayMode == DisplayMode.MAP) {
			_noMerchantTextView.setVisibility(View.GONE);
		} else {
			_noMerchantTextView.setVisibility((_displayList.size() > 0) ? View.GONE : View.VISIBLE);
		}
		
		// The adapter is created on the first update and later refreshed with the new contents.
		if (_adapter == null) {
			// Set the adapter
			_adapter = new MerchantListAdapter(getActivity(), _displayList);
			_listView.setAdapter(_adapter);
		} else {
			_adapter.updateMerchantList(_displayList);
		}
		
		// Markers are only sent once the map page is ready; before that, onMapLoaded adds them.
		if (_mapLoaded) {
			clearAndAddMarkers();
		}
	}
	
	// Message receiver
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        
			// Process method call
			if (intent.getAction().equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED")) {
				onAppLanguageChanged();	
			}
		}
	};
	
	/**
	 * Rebuilding the options resets both filters, and the reload makes no new location request.
	 */
	private void onAppLanguageChanged() {
		// Set message
		_noMerchantTextView.setText(R.string.MERCHANT_NO_MATCHED_MERCHANT);
		// Refresh
		switchView(_displayMode);
		// Update options
		updateCategoryAndLocationOptions();
		// Reload...
		loadMerchantData(false);
	}

	/**
	 * Row 0 is a fixed options row holding the list copies of the filter buttons; merchant rows
	 * follow, so position n shows merchant n-1.
	 */
	private class MerchantListAdapter extends BaseAdapter {

		private static final int TYPE_OPTIONS = 0;
		private static final int TYPE_MERCHANT = 1;
		
		private List<MerchantDetails> _list;
		private String _lang;
		private View _optionsView;
		
		public MerchantListAdapter(Context context, List<MerchantDetails> list) {
			// Keeps its own copy, so changes to _displayList reach the list only through
			// updateMerchantList.
			_list = new ArrayList<MerchantDetails>(list);
			_lang = AppManager.getInstance(context)
					.getAppLanauage().getName();
		}

		@Override
		public int getCount() {
			return _list.size() + 1;
		}

		@Override
		public MerchantDetails getItem(int position) {
			return (position == 0) ? null : _list.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// Total types
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		// Return the current type
		@Override
		public int getItemViewType(int position) {
			return (position == 0) ? TYPE_OPTIONS : TYPE_MERCHANT;
		}
		
		@Override
		public View getView(int position, View viewToUse, ViewGroup parent) {
			View view = viewToUse;
			
			int type = getItemViewType(position);
			
			if (type == TYPE_OPTIONS) {
				// The options view is inflated once and cached; it also sets the fragment's list
				// button fields and labels them with the current selections.
				if (view == null || _optionsView == null) {
					LayoutInflater inflater = (LayoutInflater) parent.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.view_merchant_option, parent, false);
					_optionsView = view;
					_listCategoryButton = (Button) view.findViewById(R.id.merchants_button_category);
					_listCategoryButton.setOnClickListener(MerchantsFragment.this);
					_listCategoryButton.setText(_categoryArray[_categoryIndex]);
					_listLocationButton = (Button) view.findViewById(R.id.merchants_button_location);
					_listLocationButton.setOnClickListener(MerchantsFragment.this);
					_listLocationButton.setText(_locationArray[_locationIndex]);
				}

			} else {
				
		        ViewHolder holder;
		
		        // Rows are recycled through the ViewHolder tag, so finding child views happens
		        // only when a new row is inflated.
		        if (view == null) {
		            LayoutInflater inflater = (LayoutInflater) parent.getContext()
		                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            view = inflater.inflate(R.layout.list_row_merchant, parent, false);
		            
		            holder = new ViewHolder();
		            holder.thumbnailImageView = (ImageView) view.findViewById(R.id.list_row_merchant_image_thumbnail);
		            holder.coverImageView = (ImageView) view.findViewById(R.id.list_row_merchant_image_cover);
		            holder.nameTextView = (TextView) view.findViewById(R.id.list_row_merchant_text_name);

		            view.setTag(holder);
		        }
		        
		        MerchantDetails merchant = getItem(position);
		        
		        String thumbImg = merchant.getIconImg();
		        String coverImg = merchant.getCoverImg();
		        // Reads the language on each row, so rows drawn after a language change use the
		        // new names.
		        _lang = AppManager.getInstance(parent.getContext())
		                .getAppLanauage().getName();
		        String name = merchant.getName(_lang);
		        String district = merchant.getDistrict(_lang);
		        
		        String nameStr = name + "\n" + district;
		        
		        holder = (ViewHolder) view.getTag();
		        // Each image view is tagged with its current URL before the load starts.
		        holder.thumbnailImageView.setTag(thumbImg);
		        holder.coverImageView.setTag(coverImg);
		        holder.nameTextView.setText(nameStr);
		
		        // Load the image...
		        loadMerchantImage(thumbImg, holder.thumbnailImageView);
		        loadMerchantImage(coverImg, holder.coverImageView);
			}
			
			return view;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Marks the options row as not clickable so only merchant rows are handled by
			// onItemClick.
			boolean isEnabled = true;
			
			// The options row is not clickable
			if (position == 0) {
				isEnabled = false;
			}
			
			return isEnabled;
		}
		
        private class ViewHolder {
            ImageView thumbnailImageView;
            ImageView coverImageView;
            TextView nameTextView;
        }
        
        // Reset merchant list
        public void updateMerchantList(List<MerchantDetails> newList) {
        	_list.clear();
        	_list.addAll(newList);
        	this.notifyDataSetChanged();
        }
	}
	
	/**
	 * Acts only in SEARCH mode and does nothing otherwise; the keyword is stored so a reload
	 * through loadMerchantData repeats the same search.
	 */
	public void searchMerchant(final String keyword) {
		if (_listMode == Mode.SEARCH) {
			_searchKeyword = keyword;
			// Cancel the old task if any
			if (_loadingTask != null) {
				_loadingTask.cancel(true);
				_loadingTask = null;
			}
	
			// Create loading task
			AsyncTask<Void, Void, List<MerchantDetails>> loadingTask =
					new AsyncTask<Void, Void, List<MerchantDetails>>() {
	
				// Showing the progress...
				@Override
				protected void onPreExecute() {
					_progressView.setVisibility(View.VISIBLE);
				}
				
				@Override
				protected List<MerchantDetails> doInBackground(Void... args) {
					// Search merchants by keyword
					List<MerchantDetails> list = AppManager.getInstance(getActivity())
							.searchMerchants(keyword);
					_merchantList = list;
	
					return list;
				}
	
				@Override
				protected void onPostExecute(List<MerchantDetails> result) {
					// Hidden the progress...
					_progressView.setVisibility(View.INVISIBLE);
					if (!isCancelled()) {
						_merchantList = result;
						_noDuplicateMerchantList = result;
						
						// Display list switch to list mode
						switchView(DisplayMode.LIST);
						
						// Update display list
						updateDisplayList();
	
						// Reset the loading task
						_loadingTask = null;
					}
				}
			};
			
			loadingTask.execute();
			_loadingTask = loadingTask;
		}
	}
}
