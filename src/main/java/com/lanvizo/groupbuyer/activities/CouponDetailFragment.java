/*
 * Shows one purchased coupon, either as an HTML template rendered in a WebView or as native forms
 * for choosing a pickup place and date or entering delivery details. Loading is a chain: the deal
 * detail, then its description and selective entries, each fetched through AppManager when not
 * cached, with replies arriving as local broadcasts that MessageReceiver routes to the
 * on...Updated and on...Completed handlers. The two downloading flags make onAllDealDataUpdated
 * run only after every pending download has answered, and it then picks the screen to show. Page
 * script reports back through the "Android" JavaScript interface, whose events are posted to the
 * UI thread. Screens that Back should undo push an Action onto _actionList, which canGoBack and
 * onBackPressed pop.
 */
package com.lanvizo.groupbuyer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.database.DealCoupon;
import com.lanvizo.groupbuyer.activities.database.DealDescription;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealExchangeAddress;
import com.lanvizo.groupbuyer.activities.database.DealSelective;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.JSONParser;
import com.lanvizo.groupbuyer.activities.network.BarcodeImageDownloadTask;
import com.lanvizo.groupbuyer.activities.network.DealImageDownloadTask;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Lint is silenced for enabling JavaScript on the WebView and for calls above the minimum API
 * level; the file-access setters in onCreateView are still guarded by an SDK check at runtime.
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class CouponDetailFragment extends BackableFragment implements View.OnClickListener {
	
	// Entries are pushed onto _actionList when a screen opens that Back should undo: SELECT_METHOD
	// returns from a self-take or delivery form to the method chooser, and SHOW_MAP asks the page
	// to hide its map.
	private static enum Action {
		SELECT_METHOD,
		SHOW_MAP
	};
	
	private static final String DEBUG_TAG = "CouponDetailFragment";
	
	// Plain-text marker in the template; showCouponDetail replaces every occurrence with "android"
	// after the document has been serialized to a string.
	private static final String INJECT_DEVICE_PLATFORM = "###DEVICE_PLATFORM###";
	
	// CSS id selectors passed to Jsoup's select in showCouponDetail; the leading '#' is what makes
	// each one match an element by id.
	private static final String DOM_ID_SHORT_TOPIC = "#deal_short_topic";
	private static final String DOM_ID_TOPIC = "#deal_topic";
	private static final String DOM_ID_COUPON_DETAIL_CODE = "#coupon_detail_code";
	private static final String DOM_ID_COUPON_DETAIL_BOUGHT_DATE = "#coupon_detail_bought_date";
	private static final String DOM_ID_COUPON_DETAIL_START_DATE = "#coupon_detail_start_date";
	private static final String DOM_ID_COUPON_DETAIL_END_DATE = "#coupon_detail_end_date";
	private static final String DOM_ID_COUPON_DETAIL_QTY = "#coupon_detail_qty";
	private static final String DOM_ID_COUPON_DETAIL_SELECTIVE = "#coupon_detail_selective";
	
	// These two have no '#' because they are never given to Jsoup; they go as the first argument
	// of FUNC_SHOW_IMAGE, so the page script receives the bare element id.
	private static final String DOM_ID_COUPON_DEAL_MAIN_IMAGE = "coupon_deal_main_image";
	private static final String DOM_ID_COUPON_CODE_IMAGE = "coupon_code_image";
	private static final String DOM_ID_SELLING_POINT = "#div_selling_point";
	
	// Filled with only the first ten characters of the coupon start and end values, while the
	// detail fields above get the full strings.
	private static final String DOM_ID_COUPON_START_DATE = "#coupon_start_date";
	private static final String DOM_ID_COUPON_END_DATE = "#coupon_end_date";
	
	// Rule and about text come from the deal description and are passed through Jsoup.clean before
	// insertion.
	private static final String DOM_ID_RULE = "#span_rule";
	private static final String DOM_ID_ABOUT = "#span_about";
	
	// Filled only when the coupon has an exchange address and no delivery address.
	private static final String DOM_ID_COUPON_DETAIL_EXCHANGE_ADDRESS = "#coupon_detail_exchange_address";
	private static final String DOM_ID_COUPON_DETAIL_PHONE = "#coupon_detail_phone";
	
	// Filled only when the coupon's stored delivery address parses to a non-null value.
	private static final String DOM_ID_COUPON_DETAIL_DELIVERY_DATE = "#coupon_detail_delivery_date";
	private static final String DOM_ID_COUPON_DETAIL_CONSIGNEE = "#coupon_detail_consignee";
	private static final String DOM_ID_COUPON_DETAIL_CONSIGNEE_EMAIL = "#coupon_detail_consignee_email";
	private static final String DOM_ID_COUPON_DETAIL_CONSIGNEE_TEL = "#coupon_detail_consignee_tel";
	private static final String DOM_ID_COUPON_DETAIL_CONSIGNEE_ADDRESS = "#coupon_detail_consignee_address";
	
	// Event names sent by the page to onBzEvent; they are matched with startsWith, so the page may
	// append more text after the name.
	private static final String EVENT_HTML_INITED = "htmlInited";
	private static final String EVENT_SHOW_MAP = "showMap";
	private static final String EVENT_EMAIL_COUPON = "emailCoupon";
	
	// Templates for javascript: URLs run through WebView.loadUrl. Each %s sits inside double
	// quotes, so every argument is passed through escapeJsString first. FUNC_SHOW_IMAGE puts "../"
	// before the path, so a path "img/a.png" is handed to the page as "../img/a.png", resolved
	// against the base URL given in showCouponDetail.
	private static final String FUNC_ADD_EXCHANGE_ADDRESS = "javascript:addExchangeAddress(\"%s\", \"%s\", \"%s\", \"%s\")";
	private static final String FUNC_SHOW_IMAGE = "javascript:showImage(\"%s\", \"../%s\")";
	private static final String FUNC_HIDE_MAP = "javascript:hideMap()";
	
	// Joins selective entries in the detail cell: two entries give "Size : L<br><hr>Color : Red",
	// each built with SELECTIVE_DISPLAY_FORMAT as type name, then name.
	private static final String SELECTIVE_SEPARTOR = "<br><hr>";
	private static final String SELECTIVE_DISPLAY_FORMAT = "%s : %s";
	
	public static final String KEY_RESULT = "result";
	
	// Registered in onCreate and unregistered in onDestroy, so broadcasts reach this fragment for
	// the whole span between the two.
	private IntentFilter _messageFilter;
	private MessageReceiver _messageReceiver;
	
	// Taken from AppManager in onCreate and replaced with a fresh copy after each successful
	// server update, so showCouponDetail always renders the latest state.
	private DealCoupon _selectedCoupon;
	
	// Language name passed to every localized getter on deal, description, selective and address
	// objects.
	private String _lang;
	
	private WebView _webView;
	// Sends http and mailto links out of the WebView to other apps and lets any other URL load in
	// place; page start and end toggle the progress overlay.
	private WebViewClient _couponWebViewClient = new WebViewClient() {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // Returning true tells the WebView not to load the URL itself; only the final else
		    // branch lets it load.
		    boolean result = true;

		    // startsWith("http") matches both http and https links, which open in whatever app
		    // handles ACTION_VIEW.
		    if(url.startsWith("http")) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse(url));
		        startActivity(intent);
		    } else if(url.startsWith("mailto:")) {
		        String[]urlString = url.split(":");
		        String address = urlString[1];

		        Intent i = new Intent(Intent.ACTION_SEND);
		        // The message/rfc822 type restricts the chooser to apps that handle email
		        // messages.
		        i.setType("message/rfc822");
		        i.putExtra(Intent.EXTRA_EMAIL , new String[]{address});

		        // Caught so a device with no mail app logs the failure instead of crashing.
		        try {
		        	startActivity(i);
		        } catch (ActivityNotFoundException e) {
		        	Log.e(DEBUG_TAG, "No activity to send mail", e);
		        }
		    } else {
		    	result = false;
		    }

		    return result;
		}
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(DEBUG_TAG, "onPageStarted: " + url);
            // The overlay shows from page start until onPageFinished or onReceivedError hides it
            // again.
            _progressView.setVisibility(View.VISIBLE);
            _resourcesLoaded = false;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(DEBUG_TAG, "onPageFinished: " + url);
            _progressView.setVisibility(View.GONE);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            Log.e(DEBUG_TAG, "onReceivedError: ### " + errorCode + " - " + description);
            _progressView.setVisibility(View.GONE);
        }
		
	};
	
	// Cleared when a page starts loading and set again once the page reports htmlInited.
	private boolean _resourcesLoaded;
	private View _progressView, _networkErrorView;
	
	// True while a description or selective download is outstanding; onAllDealDataUpdated is
	// reached only when both are false.
	private boolean _isDownloadingDescription, _isDownloadingSelective;
	private DealDetail _dealDetail;
	private DealDescription _dealDescription;
	// The deal's selective entries, whose names are the dates offered by the self-take and
	// delivery forms.
	private List<DealSelective> _selectiveList;

	// Back stack of Action entries; cleared whenever a server update succeeds and the coupon page
	// is shown again.
	private List<Action> _actionList;
	
	private View _methodView, _selfTakeView, _deliveryView;
	private Button _exchangeAddressButton;
	private Button _exchangeDateButton;
		
	private Button _deliveryDateButton;
	
	private DealExchangeAddress _selectedExchangeAddress;
	private DealSelective _selectedExchangeDate;
	private List<DealExchangeAddress> _exchangeAddressList;
	// Same order as _exchangeAddressList, so dialog index i picks list entry i. When the deal has
	// no exchange addresses it holds only the company address and _exchangeAddressList is empty.
	private List<String> _addressList;
	private List<DealSelective> _calendarList;
	// TreeSet keeps delivery date names in string order and drops duplicates, so first() is the
	// lowest name.
	private SortedSet<String> _deliveryDateSet;
	
	// Image downloads still running; each task removes itself on completion and onDestroy cancels
	// whatever remains.
	private List<AsyncTask<?, ?, ?>> _imageTaskList;
	
	public CouponDetailFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(DEBUG_TAG, "onAttach");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		
		// Both values come from the AppManager singleton and stay fixed for the fragment's life
		// unless a later server update replaces the coupon.
		_selectedCoupon = AppManager.getInstance(getActivity()).getSelectedCoupon();
		_lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
		
		_isDownloadingDescription = false;
		_isDownloadingSelective = false;
		
		// Created here, before onCreateView starts any loading, because the loading callbacks and
		// form code add to them.
		_actionList = new ArrayList<Action>();
		_calendarList = new ArrayList<DealSelective>();
		
		_imageTaskList = new ArrayList<AsyncTask<?, ?, ?>>();
		
		_messageReceiver = new MessageReceiver();
		_messageFilter = new IntentFilter();
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DESCRIPTION_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SELECTIVE_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_GET_COUPON_DETAIL_COMPLETED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_SET_MEMBER_COUPON_COMPLETED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_SET_DELIVERY_ADDRESS_COMPLETED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_SEND_MEMBER_COUPON_COMPLETED");
		// Registered before onCreateView sends the first requests, so no reply is missed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		
		View v = inflater.inflate(R.layout.fragment_coupon_detail, container, false);
		
		// The WebView runs page script and calls back into Java, so JavaScript must be on before
		// any page loads.
		_webView = (WebView)v.findViewById(R.id.coupon_detail_webview);
		
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		
		// These setters exist only from JELLY_BEAN on; setting them false stops file-URL pages
		// from reading other file URLs or other origins.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
		}
		
		_webView.setWebViewClient(_couponWebViewClient);
		
		// Exposes a JavaScriptInterface instance to page script as the global Android; only its
		// @JavascriptInterface methods can be called.
		_webView.addJavascriptInterface(new JavaScriptInterface(), "Android");
        
		_methodView = v.findViewById(R.id.coupon_detail_layout_method);
		
		_selfTakeView = v.findViewById(R.id.coupon_detail_layout_self);
		_deliveryView = v.findViewById(R.id.coupon_detail_layout_delivery);
		
		// All seven form buttons share this fragment's onClick, which dispatches on the view id.
		int[] buttonIds = {
				R.id.coupon_detail_button_method_self,
				R.id.coupon_detail_button_method_delivery,
				R.id.coupon_detail_button_address_option,
				R.id.coupon_detail_button_exchange_date_option,
				R.id.coupon_detail_button_confirm_self,
				R.id.coupon_detail_button_delivery_date_option,
				R.id.coupon_detail_button_confirm_delivery
		};
		
		for(int buttonId : buttonIds) {
			Button button = (Button)v.findViewById(buttonId);
			button.setOnClickListener(this);
		}
		
		_networkErrorView = v.findViewById(R.id.coupon_detail_layout_network_error);
		Button retryButton = (Button)v.findViewById(R.id.coupon_detail_button_retry);
		retryButton.setOnClickListener(this);
		
		_progressView = v.findViewById(R.id.coupon_detail_progress_layout);
		
		// Starts the data chain; it must come after the views are assigned because it shows
		// _progressView and later callbacks touch the other views.
		loadCouponDetail();
		
		return v;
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
		
		// Resumes the WebView's own timers and script each time the fragment resumes.
		invokeWebviewLifeCycle(true);
	}
	
	@Override
	public void onPause() {
		
		// Pauses the WebView before the fragment itself pauses.
		invokeWebviewLifeCycle(false);
		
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
		
		// Unregistered first so no broadcast arrives while the fragment is tearing down.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
		
		// cancel(true) asks each remaining task to stop, interrupting it if it is already running.
		for(AsyncTask<?, ?, ?> task : _imageTaskList) {
			task.cancel(true);
		}
		
		// Only a request to the runtime to collect garbage; it may do nothing.
		System.gc();
		
		super.onDestroy();
		Log.d(DEBUG_TAG, "onDestroy");
	}
    
	@Override
    public void onDetach() {
	    
		// The WebView is removed from its parent before destroy, then set to null so image
		// callbacks and onBackPressed, which test for null, skip it afterwards.
		ViewGroup parent = (ViewGroup) _webView.getParent();
		parent.removeView(_webView);
		_webView.removeAllViews();
		_webView.destroy();
		_webView = null;
		
		super.onDetach();
		
		Log.d(DEBUG_TAG, "onDetach");
    }
	
	@Override
	public boolean canGoBack() {
		// Back is handled here only while at least one Action is recorded; otherwise the host
		// handles it.
		return _actionList.size() > 0;
	}
	
	@Override
	public void onBackPressed() {
		// Pops the most recent Action; canGoBack has guaranteed the list is not empty.
		Action action = _actionList.remove(_actionList.size() - 1);
		
		switch(action) {
			case SELECT_METHOD:
				// Returns from a self-take or delivery form to the method chooser.
				showCalendarModeMethods();
				break;
				
			case SHOW_MAP:
				if(_webView != null) {
					// The page hid nothing itself, so hideMap is run in the page to close the map
					// it opened.
					_webView.loadUrl(FUNC_HIDE_MAP);
				}
				break;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each button id maps to one form step; ids not listed are ignored.
		switch(v.getId()) {
			case R.id.coupon_detail_button_method_self:
				showSelfTakeForm();
				break;
				
			case R.id.coupon_detail_button_method_delivery:
				showDeliveryForm();
				break;
				
			case R.id.coupon_detail_button_address_option:
				showAddressOptions();
				break;
				
			case R.id.coupon_detail_button_exchange_date_option:
				showExchangeDateOptions();
				break;
				
			case R.id.coupon_detail_button_confirm_self:
				confirmSelfTake();
				break;
				
			case R.id.coupon_detail_button_delivery_date_option:
				showDeliveryDateOptions();
				break;
				
			case R.id.coupon_detail_button_confirm_delivery:
				confirmDelivery();				
				break;
				
			case R.id.coupon_detail_button_retry:
				// Hides the error panel and restarts from the deal detail, so a failed description
				// or selective download is retried from the start.
				_networkErrorView.setVisibility(View.GONE);
				loadCouponDetail();
				break;
		}
	}
	
	// Methods here run on a WebView background thread, not the UI thread, so each event posts its
	// work through _webView to run on the main thread.
	public class JavaScriptInterface {
		
		@JavascriptInterface
	    public void onBzEvent(String eventString) {
			Log.d(DEBUG_TAG, "onBzEvent: " + eventString);
			
			// The page has finished setting up, so its functions can now be called: the exchange
			// address is injected and the deal and barcode images are requested.
			if(eventString.startsWith(EVENT_HTML_INITED)) {
				_webView.post(new Runnable() {
				    @Override
				    public void run() {
				    	loadExchangeAddress();
				    	loadDealImages();
				    	_resourcesLoaded = true;
				    }
				});
				
			} else if(eventString.startsWith(EVENT_SHOW_MAP)) {
				_webView.post(new Runnable() {
				    @Override
				    public void run() {
				    	// The page opened its map; recording SHOW_MAP lets Back close the map
				    	// instead of leaving the fragment.
				    	_actionList.add(Action.SHOW_MAP);
				    }
				});
				
			} else if(eventString.startsWith(EVENT_EMAIL_COUPON)) {
				_webView.post(new Runnable() {
				    @Override
				    public void run() {
				    	emailCoupon();
				    }
				});
			}
		}
	}
	
	// Uses the cached deal detail when AppManager has it; otherwise shows progress and requests
	// it, and the reply comes back as ACTION_DEAL_DATA_UPDATED with update type "detail".
	private void loadCouponDetail() {
		Log.d(DEBUG_TAG, "loadCouponDetail");
		
		int dealId = _selectedCoupon.getDealId();
		
		_dealDetail = AppManager.getInstance(getActivity()).getDealDetailById(dealId);
		
		if(_dealDetail == null) {
			_progressView.setVisibility(View.VISIBLE);
			AppManager.getInstance(getActivity()).getDealDetailInfoFromServer(dealId);
			
		} else {
			onDealDetailUpdated(_dealDetail);
		}
	}
	
	private void loadExchangeAddress() {
		// Parses the coupon's stored exchange address; a null result means nothing is added to the
		// page.
		DealExchangeAddress address = JSONParser.parseDealCouponExchangeAddress(_selectedCoupon.getDealId(), _selectedCoupon.getExchangeAddress());

		if(address != null) {
		    String exchangeAddress = address.getAddress(_lang);
		    String phone = address.getPhone();
		    String googleMapString = address.getGoogleMap();
		    
		    // Stay "0" when the map string has no comma.
		    String lat = "0";
		    String lng = "0";
		    
		    // The page call is made only when both the localized address and the map string are
		    // non-empty. The map string is split on commas: "22.3,114.1" gives lat "22.3" and lng
		    // "114.1", while a value with no comma keeps both at "0".
		    if(!BZUtils.isNullOrEmptyString(exchangeAddress) && !BZUtils.isNullOrEmptyString(googleMapString)) {
		        String[] split = googleMapString.split(",");
		        
		        if(split.length > 1) {
		        	lat = split[0];
		        	lng = split[1];
		        }
		        
		        // Every argument is escaped because each lands inside a double-quoted literal of a
		        // javascript: URL.
		        String func = String.format(FUNC_ADD_EXCHANGE_ADDRESS, escapeJsString(exchangeAddress), escapeJsString(phone), escapeJsString(lat), escapeJsString(lng));
		        _webView.loadUrl(func);
		    }
	    }
	}
	
	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == ',' || c == '-' || c == '_' || c == '/') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	// The one-element array lets the listener refer to its own task, which does not exist yet when
	// the listener is built; it is filled before execute.
	private void loadBarcodeImage() {
		int dealId = _selectedCoupon.getDealId();
		String couponCode = _selectedCoupon.getCouponCode();
		
		final AsyncTask<?, ?, ?>[] taskHolder = new AsyncTask<?, ?, ?>[1];
		BarcodeImageDownloadTask task = new BarcodeImageDownloadTask(getActivity(), dealId, couponCode, null, new BarcodeImageDownloadTask.CompleteListener() {
			@Override
			public void onDownloadComplete(String barcodeImagePath) {
				// The WebView may already be destroyed by onDetach when the download ends, so the
				// page call is skipped then.
				if(_webView != null) {
					String func = String.format(FUNC_SHOW_IMAGE, DOM_ID_COUPON_CODE_IMAGE, escapeJsString(barcodeImagePath));
					_webView.loadUrl(func);
				}
				
				// Removes the finished task so onDestroy does not cancel it.
				_imageTaskList.remove(taskHolder[0]);
			}
		});
		taskHolder[0] = task;
		task.execute();
		
		_imageTaskList.add(task);
	}
	
	// Runs when the page reports htmlInited; the page is only loaded after onAllDealDataUpdated,
	// so _dealDetail is already set here.
	private void loadDealImages() {
		int dealId = _selectedCoupon.getDealId();
		String mainImageUri = _dealDetail.getImage().getMainImage();
		
		loadDealImage(dealId, mainImageUri, DOM_ID_COUPON_DEAL_MAIN_IMAGE);
		loadBarcodeImage();
	}
	
	// An empty or null image source starts no task and leaves the page's image element untouched.
	private void loadDealImage(int dealId, String imageSource, final String domId) {
		
		if(!BZUtils.isNullOrEmptyString(imageSource)) {
			final AsyncTask<?, ?, ?>[] taskHolder = new AsyncTask<?, ?, ?>[1];
			DealImageDownloadTask task = new DealImageDownloadTask(getActivity(), dealId, imageSource, null, new DealImageDownloadTask.CompleteListener() {
				@Override
				public void onDownloadComplete(String dealImagePath) {
					if(_webView != null) {
						String func = String.format(FUNC_SHOW_IMAGE, domId, escapeJsString(dealImagePath));
						Log.i(DEBUG_TAG, "func: " + func);
						_webView.loadUrl(func);
					}
					
					_imageTaskList.remove(taskHolder[0]);
				}
			});
			taskHolder[0] = task;
			task.execute();
			
			_imageTaskList.add(task);
		}
	}
	
	// Builds the coupon page: parses the coupon's stored selective, exchange address and delivery
	// address, prefers description text over detail text, fills the template with Jsoup, loads the
	// result into the WebView and hides every native form.
	private void showCouponDetail() {
		int dealId = _selectedCoupon.getDealId();
		
		List<DealSelective> selectiveList = JSONParser.parseDealCouponSelctive(dealId, _selectedCoupon.getDealSelective());
		DealExchangeAddress address = JSONParser.parseDealCouponExchangeAddress(dealId, _selectedCoupon.getExchangeAddress());
		DealCoupon.DeliveryAddress deliveryAddress = JSONParser.parseDealCouponDeliveryAddress(_selectedCoupon.getDeliveryAddress());

		// Topics come from the description when one was loaded, otherwise from the deal detail.
		String shortTopic = _dealDescription != null ? _dealDescription.getShortTopic(_lang) : _dealDetail.getShortTopic(_lang);
		String topic = _dealDescription != null ? _dealDescription.getTopic(_lang) : _dealDetail.getTopic(_lang);
		String couponCode = _selectedCoupon.getCouponCode();
		String boughtDate = _selectedCoupon.getBoughtDate();
		String couponStartDate = _selectedCoupon.getStartDate();
		String couponEndDate = _selectedCoupon.getEndDate();
		String couponQty = String.valueOf(_selectedCoupon.getCouponQty());
		
		// With no description these three are empty; the next lines also turn null or empty values
		// into "", so Jsoup.clean always gets a string.
		String sellingPoint = _dealDescription != null ? _dealDescription.getSellingPoint(_lang) : "";
		String rule = _dealDescription != null ? _dealDescription.getRule(_lang) : "";
		String about = _dealDescription != null ? _dealDescription.getAbout(_lang) : "";
		
		sellingPoint = BZUtils.isNullOrEmptyString(sellingPoint) ? "" : sellingPoint;
		rule = BZUtils.isNullOrEmptyString(rule) ? "" : rule;
		about = BZUtils.isNullOrEmptyString(about) ? "" : about;
		
		String selective = "";
		
		// One "type : name" line per selective entry joined by the separator; with no entries the
		// short topic fills the cell instead.
		if(selectiveList != null && selectiveList.size() > 0) {
			for(int i = 0; i < selectiveList.size(); i++) {
				DealSelective s = selectiveList.get(i);

				String value = s.getName(_lang);
				String title = s.getTypeName(_lang);
				
				if(i > 0) {
					selective += SELECTIVE_SEPARTOR;
				}
				
				String displayText = String.format(SELECTIVE_DISPLAY_FORMAT, title, value);
				selective += displayText;
			}
		} else {
			selective = shortTopic;
		}
		
		// Base path for relative URLs in the template, such as the "../" image paths the page
		// builds.
		String basePath = AppManager.getInstance(getActivity()).getDealCouponHtmlBasePath();
		String htmlString = AppManager.getInstance(getActivity()).loadDealCouponHtmlString();
		
		Document htmlDoc = Jsoup.parse(htmlString);
		// Scripts, event handlers and unsafe links go from the deal's text; ids, classes and styles stay.
		Safelist safelist = Safelist.relaxed().addAttributes(":all", "id", "class", "style");
		// String.valueOf turns a null topic into the text "null" before cleaning, rather than
		// passing null to Jsoup.clean.
		htmlDoc.select(DOM_ID_SHORT_TOPIC).html(Jsoup.clean(String.valueOf(shortTopic), safelist));
		htmlDoc.select(DOM_ID_TOPIC).html(Jsoup.clean(String.valueOf(topic), safelist));
		htmlDoc.select(DOM_ID_COUPON_DETAIL_CODE).html(couponCode);
		htmlDoc.select(DOM_ID_COUPON_DETAIL_BOUGHT_DATE).html(boughtDate);
		htmlDoc.select(DOM_ID_COUPON_DETAIL_START_DATE).html(couponStartDate);
		htmlDoc.select(DOM_ID_COUPON_DETAIL_END_DATE).html(couponEndDate);
		htmlDoc.select(DOM_ID_COUPON_DETAIL_QTY).html(couponQty);
		htmlDoc.select(DOM_ID_COUPON_DETAIL_SELECTIVE).html(selective);
		
		htmlDoc.select(DOM_ID_SELLING_POINT).html(Jsoup.clean(sellingPoint, safelist));

		// Keeps the first ten characters, the date part of a value in yyyy-MM-dd HH:mm:ss form; a
		// value shorter than ten characters throws StringIndexOutOfBoundsException.
		htmlDoc.select(DOM_ID_COUPON_START_DATE).html(couponStartDate.substring(0, 10));
		htmlDoc.select(DOM_ID_COUPON_END_DATE).html(couponEndDate.substring(0, 10));
		htmlDoc.select(DOM_ID_RULE).html(Jsoup.clean(rule, safelist));
		htmlDoc.select(DOM_ID_ABOUT).html(Jsoup.clean(about, safelist));
		
		// Delivery details take priority; the exchange address is shown only when the coupon has
		// no delivery address.
		if(deliveryAddress != null) {
			
			String deliveryDate = deliveryAddress.getDate();

			String consignee = deliveryAddress.getConsignee();
			String email = deliveryAddress.getEmail();
			String tel = deliveryAddress.getTelephone();
			String add = deliveryAddress.getAddress();
			
			htmlDoc.select(DOM_ID_COUPON_DETAIL_DELIVERY_DATE).html(deliveryDate);
			htmlDoc.select(DOM_ID_COUPON_DETAIL_CONSIGNEE).html(consignee);
			htmlDoc.select(DOM_ID_COUPON_DETAIL_CONSIGNEE_EMAIL).html(email);
			htmlDoc.select(DOM_ID_COUPON_DETAIL_CONSIGNEE_TEL).html(tel);
			htmlDoc.select(DOM_ID_COUPON_DETAIL_CONSIGNEE_ADDRESS).html(add);
			
		} else if(address != null) {
			String exAddress = address.getAddress(_lang);
			String phone = address.getPhone();
			
			exAddress = BZUtils.isNullOrEmptyString(exAddress) ? "" : exAddress;
			phone = BZUtils.isNullOrEmptyString(phone) ? "" : phone;
			
			htmlDoc.select(DOM_ID_COUPON_DETAIL_EXCHANGE_ADDRESS).html(exAddress);
			htmlDoc.select(DOM_ID_COUPON_DETAIL_PHONE).html(phone);
		}
		
		// The marker is replaced after serialization because it is plain text in the template, not
		// an element Jsoup can select.
		htmlString = htmlDoc.toString();
		htmlString = htmlString.replace(INJECT_DEVICE_PLATFORM, "android");
		
		// The base URL lets the page resolve its relative scripts, styles and images; the null
		// history URL leaves no back entry for this page.
		_webView.loadDataWithBaseURL(basePath, htmlString, "text/html", "UTF-8", null);
		_webView.setVisibility(View.VISIBLE);
		
		_methodView.setVisibility(View.GONE);
		_selfTakeView.setVisibility(View.GONE);
		_deliveryView.setVisibility(View.GONE);
	}
	
	// Shows the native chooser between self-take and delivery; it pushes no Action because it is
	// the bottom screen Back returns to.
	private void showCalendarModeMethods() {
		
		TextView shortTopicView = (TextView)_methodView.findViewById(R.id.coupon_detail_text_short_topic);
		
		shortTopicView.setText(_dealDetail.getShortTopic(_lang));
		
		_methodView.setVisibility(View.VISIBLE);
		_webView.setVisibility(View.GONE);
		
		_selfTakeView.setVisibility(View.GONE);
		_deliveryView.setVisibility(View.GONE);
	}
	
	// Builds the address options once, guarded by _addressList being null, so returning to this
	// form keeps the same list.
	private void showSelfTakeForm() {
		
		if(_addressList == null) {
			_exchangeAddressList = AppManager.getInstance(getActivity()).getDealExchangeAddressList(_selectedCoupon.getDealId());
			_addressList = new ArrayList<String>();
			
			if(_exchangeAddressList.size() > 0) {
				for(int i = 0; i < _exchangeAddressList.size(); i++) {
					DealExchangeAddress eAddress = _exchangeAddressList.get(i);
					String addressOption = eAddress.getAddress(_lang);
					_addressList.add(addressOption);
				}
				
				// The first address is preselected, matching the button text and tag 0 set below.
				_selectedExchangeAddress = _exchangeAddressList.get(0);
			} else {
				// Without exchange addresses the company address is the one option and
				// _selectedExchangeAddress stays null, so resetExchangeDateOptions offers all
				// selective entries unfiltered.
				String companyAddress = _dealDetail.getDealCompany().getAddress();
				_addressList.add(companyAddress);
			}
		}
		
		if(_exchangeAddressButton == null) {
			_exchangeAddressButton = (Button)_selfTakeView.findViewById(R.id.coupon_detail_button_address_option);
		}
		
		if(_addressList.size() > 0) {
			String addressOption = _addressList.get(0);
		
			_exchangeAddressButton.setEnabled(true);
			_exchangeAddressButton.setText(addressOption);
			// The tag holds the chosen index; the options dialog reads it as the initially checked
			// item.
			_exchangeAddressButton.setTag(Integer.valueOf(0));
		} else {
			_exchangeAddressButton.setText(R.string.DEAL_SEL_NO_OPTIONS);
			_exchangeAddressButton.setEnabled(false);
		}
		
		// Date options depend on the selected address, so they are rebuilt whenever the form
		// opens.
		resetExchangeDateOptions();
		
		_selfTakeView.setVisibility(View.VISIBLE);
		
		_webView.setVisibility(View.GONE);
		_methodView.setVisibility(View.GONE);
		_deliveryView.setVisibility(View.GONE);
		
		// Lets Back return to the method chooser.
		_actionList.add(Action.SELECT_METHOD);
	}
	
	// Builds the delivery date set once, keeping only entries AppManager reports available given
	// the deal's delivery delay days.
	private void showDeliveryForm() {
		
		if(_deliveryDateSet == null) {
			int delayDay = _dealDetail.getOther().getDeliveryDelayDay();

			_deliveryDateSet = new TreeSet<String>();
			
			for(DealSelective selective : _selectiveList) {
				
				String value = selective.getName(_lang);
				boolean valid = AppManager.getInstance(getActivity()).isDealSelectiveAvailable(value, delayDay);
				
				if(valid) {
					_deliveryDateSet.add(value);
				}
			}
		}
		
		if(_deliveryDateButton == null) {
			_deliveryDateButton = (Button)_deliveryView.findViewById(R.id.coupon_detail_button_delivery_date_option);
		}
		
		// The lowest name in string order is shown first and its index 0 stored as the tag.
		if(_deliveryDateSet.size() > 0) {
			String dateOption = _deliveryDateSet.first();

			_deliveryDateButton.setEnabled(true);
			_deliveryDateButton.setText(dateOption);
			_deliveryDateButton.setTag(Integer.valueOf(0));
		} else {
			_deliveryDateButton.setText(R.string.DEAL_SEL_NO_OPTIONS);
			_deliveryDateButton.setEnabled(false);
		}
		
		_deliveryView.setVisibility(View.VISIBLE);
		
		_methodView.setVisibility(View.GONE);
		_webView.setVisibility(View.GONE);
		_selfTakeView.setVisibility(View.GONE);
		
		// Lets Back return to the method chooser.
		_actionList.add(Action.SELECT_METHOD);
	}
	
	// Offers the address names in a single-choice dialog with the current index checked; picking a
	// different one updates the button, the selected address and the date options.
	private void showAddressOptions() {
		final String[] nameList = _addressList.toArray(new String[_addressList.size()]);
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

		alertBuilder.setSingleChoiceItems(nameList, (Integer)_exchangeAddressButton.getTag(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				int previousValue = (Integer)_exchangeAddressButton.getTag();
				
				if(previousValue != which) {
					
					_exchangeAddressButton.setTag(Integer.valueOf(which));
					_exchangeAddressButton.setText(nameList[which]);
					
					// Safe indexing holds because _addressList and _exchangeAddressList share
					// order. With the company-address fallback there is one option, which equals
					// tag 0, so this line is not reached.
					_selectedExchangeAddress = _exchangeAddressList.get(which);
					resetExchangeDateOptions();
				}
				
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}
	
	// Lists the current _calendarList names in its sorted order, so dialog index i matches
	// _calendarList entry i.
	private void showExchangeDateOptions() {
		final String[] nameList = new String[_calendarList.size()];
		
		for(int i = 0; i < _calendarList.size(); i++) {
			DealSelective s = _calendarList.get(i);
			String value = s.getName(_lang);
			nameList[i] = value;
		}
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

		alertBuilder.setSingleChoiceItems(nameList, (Integer)_exchangeDateButton.getTag(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				int previousValue = (Integer)_exchangeDateButton.getTag();
				
				if(previousValue != which) {
					_exchangeDateButton.setTag(Integer.valueOf(which));
					_exchangeDateButton.setText(nameList[which]);
					
					// Stores the chosen entry; confirmSelfTake sends its id.
					_selectedExchangeDate = _calendarList.get(which);
				}
				
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}
	
	// Rebuilds the date options for the selected address, keeping entries that belong to that
	// address, are available given the calendar delay days, and have room for the whole coupon
	// quantity.
	private void resetExchangeDateOptions() {

		_calendarList.clear();
		 
		if(_selectedExchangeAddress != null) {
			
			int addressId = _selectedExchangeAddress.getAddressId();
			int delayDay = _dealDetail.getCalendar().getCalendarDelayDay();
			
	        for(DealSelective selective : _selectiveList) {
	            
	            if(selective.getExchangeAddressId() == addressId) {
	                
	            	String value = selective.getName(_lang);
	            	boolean valid = AppManager.getInstance(getActivity()).isDealSelectiveAvailable(value, delayDay);
					
					if(valid) {
						int selTotalQty = selective.getQuantity().getTotalQty();
						int selTotalPurchased = selective.getTotalPurchased();
						int selQtyLeft = selTotalQty - selTotalPurchased;
								
						// skip dates that cannot hold the whole coupon quantity
						if(selTotalQty > 0 && _selectedCoupon.getCouponQty() > selQtyLeft) {
							continue;
						} else {
							_calendarList.add(selective);
						}
					}
	            }
	        }
	    } else {
	    	// With no selected address every selective entry is offered unfiltered.
	    	_calendarList.addAll(_selectiveList);
	    }
		
		// Sorted by name in string order, so "10" comes before "9".
		Collections.sort(_calendarList, new Comparator<DealSelective>() {  
			@Override
		    public int compare(DealSelective selective1, DealSelective selective2) {
				String value1 = selective1.getName(_lang);
				String value2 = selective2.getName(_lang);
				
				return value1.compareTo(value2);
		    }
		});
		
		// Looked up on first use and cached, since the address dialog also calls this method.
		if(_exchangeDateButton == null) {
			_exchangeDateButton = (Button)_selfTakeView.findViewById(R.id.coupon_detail_button_exchange_date_option);
		}
	    
	    if(_calendarList.size() > 0) {
	    	// The first sorted entry becomes the default, matching tag 0.
	    	_selectedExchangeDate = _calendarList.get(0);
	    	String dateOption = _selectedExchangeDate.getName(_lang);
	    	
	    	_exchangeDateButton.setEnabled(true);
	    	_exchangeDateButton.setText(dateOption);
	    	_exchangeDateButton.setTag(Integer.valueOf(0));
	    } else {
	    	_exchangeDateButton.setText(R.string.DEAL_SEL_NO_OPTIONS);
	    	_exchangeDateButton.setEnabled(false);
	    }
	}
	
	// Validates by comparing the button texts to the no-options string, shows a reminder for each
	// field that has no choice, and on success sends the chosen address and date; the reply
	// arrives as ACTION_SET_MEMBER_COUPON_COMPLETED.
	private void confirmSelfTake() {
		TextView exchangeAddressReminderText = (TextView)_selfTakeView.findViewById(R.id.coupon_detail_text_exchange_address_reminder);
		TextView exchangeDateReminderText = (TextView)_selfTakeView.findViewById(R.id.coupon_detail_text_exchange_date_reminder);

		// Reminders are hidden first so only the checks that fail on this attempt show them.
		exchangeAddressReminderText.setVisibility(View.GONE);
		exchangeDateReminderText.setVisibility(View.GONE);
		
		String couponAddress = _exchangeAddressButton.getText().toString();
		String couponDate = _exchangeDateButton.getText().toString();
		String noOptionString = getString(R.string.DEAL_SEL_NO_OPTIONS);
		
		boolean validated = true;
		
		if(couponAddress.equalsIgnoreCase(noOptionString)) {
			validated = false;
			exchangeAddressReminderText.setVisibility(View.VISIBLE);
		}
		
		if(couponDate.equalsIgnoreCase(noOptionString)) {
			validated = false;
			exchangeDateReminderText.setVisibility(View.VISIBLE);
		}
		
		if(validated) {
			int dealId = _selectedCoupon.getDealId();
			int couponId = _selectedCoupon.getId();
			int addressId = _selectedExchangeAddress.getAddressId();
			int selectiveId = _selectedExchangeDate.getId();
			
			// The progress dialog stays up until onSetMemberCouponCompleted hides it.
			DialogUtils.showProgressDialog(getActivity(),
					R.string.COMMON_EMPTY_STRING,
					R.string.COMMON_PROCESSING, null);
			
			AppManager.getInstance(getActivity()).setMemberCoupon(dealId, couponId, selectiveId, addressId);
		}
	}
	
	// The chosen delivery date lives only in the button text and tag; confirmDelivery reads it
	// back from the button.
	private void showDeliveryDateOptions() {
		final String[] nameList = _deliveryDateSet.toArray(new String[_deliveryDateSet.size()]);
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

		alertBuilder.setSingleChoiceItems(nameList, (Integer)_deliveryDateButton.getTag(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				int previousValue = (Integer)_deliveryDateButton.getTag();
				
				if(previousValue != which) {
					_deliveryDateButton.setTag(Integer.valueOf(which));
					_deliveryDateButton.setText(nameList[which]);
				}
				
				dialog.dismiss();
			}
			
		});
		
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}
	
	// Hides every reminder, then runs every check without stopping at the first failure, so all
	// problem fields are marked at once; on success it sends the delivery details and waits for
	// ACTION_SET_DELIVERY_ADDRESS_COMPLETED.
	private void confirmDelivery() {
		
		Button deliveryDateButton = (Button)_deliveryView.findViewById(R.id.coupon_detail_button_delivery_date_option);
		TextView deliveryDateReminderText = (TextView)_deliveryView.findViewById(R.id.coupon_detail_text_delivery_date_reminder);
		
		EditText consigneeText = (EditText)_deliveryView.findViewById(R.id.coupon_detail_text_delivery_consignee);
		TextView consigneeReminderText = (TextView)_deliveryView.findViewById(R.id.coupon_detail_text_delivery_consignee_reminder);
		
		EditText emailText = (EditText)_deliveryView.findViewById(R.id.coupon_detail_text_delivery_email);
		TextView emailReminderText = (TextView)_deliveryView.findViewById(R.id.coupon_detail_text_delivery_email_reminder);
		
		EditText consigneeTelText = (EditText)_deliveryView.findViewById(R.id.coupon_detail_text_delivery_consignee_tel);
		TextView telReminderText = (TextView)_deliveryView.findViewById(R.id.coupon_detail_text_delivery_consignee_tel_reminder);
		
		EditText deliveryAddressText = (EditText)_deliveryView.findViewById(R.id.coupon_detail_text_delivery_address);
		TextView deliveryAddressReminderText = (TextView)_deliveryView.findViewById(R.id.coupon_detail_text_delivery_address_reminder);
		
		deliveryDateReminderText.setVisibility(View.GONE);
		consigneeReminderText.setVisibility(View.GONE);
		emailReminderText.setVisibility(View.GONE);
		telReminderText.setVisibility(View.GONE);
		deliveryAddressReminderText.setVisibility(View.GONE);
		
		String deliveryDate = deliveryDateButton.getText().toString();
		// Inputs are trimmed, so a field of only spaces counts as empty.
		String consignee = consigneeText.getText().toString().trim();
		String email = emailText.getText().toString().trim();
		String consigneeTel = consigneeTelText.getText().toString().trim();
		String deliveryAddress = deliveryAddressText.getText().toString().trim();
		
		boolean validated = true;
		
		if(deliveryDate.equalsIgnoreCase(getResources().getString(R.string.DEAL_SEL_NO_OPTIONS))) {
			validated = false;
			deliveryDateReminderText.setVisibility(View.VISIBLE);
		}
		
		if(BZUtils.isNullOrEmptyString(consignee)) {
			validated = false;
			consigneeReminderText.setVisibility(View.VISIBLE);
		}
		
		if(BZUtils.isNullOrEmptyString(email)) {
			validated = false;
			emailReminderText.setText(R.string.COUPON_DELIVERY_EMAIL_REMINDER);
			emailReminderText.setVisibility(View.VISIBLE);
		}
		
		// Runs even after the empty check; when both fail, the invalid-email text replaces the
		// empty-field text in the same reminder.
		if(!AppManager.getInstance(getActivity()).isEmailValid(email)) {
			validated = false;
			emailReminderText.setText(R.string.COUPON_DELIVERY_INVALID_EMAIL);
			emailReminderText.setVisibility(View.VISIBLE);
		}
		
		if(BZUtils.isNullOrEmptyString(consigneeTel)) {
			validated = false;
			telReminderText.setText(R.string.COUPON_DELIVERY_CONSIGNEE_TEL_REMINDER);
			telReminderText.setVisibility(View.VISIBLE);
		}
		
		// Same pattern as email: the invalid-number text replaces the empty-field text when both
		// checks fail.
		if(!AppManager.getInstance(getActivity()).isPhoneValid(consigneeTel)) {
			validated = false;
			telReminderText.setText(R.string.COUPON_DELIVERY_INVALID_TEL);
			telReminderText.setVisibility(View.VISIBLE);
		}
		
		if(BZUtils.isNullOrEmptyString(deliveryAddress)) {
			validated = false;
			deliveryAddressReminderText.setVisibility(View.VISIBLE);
		}
		
		if(validated) {
			
			DialogUtils.showProgressDialog(getActivity(),
					R.string.COMMON_EMPTY_STRING,
					R.string.COMMON_PROCESSING, null);
			
			// The delivery date is sent as the text shown on the button.
			AppManager.getInstance(getActivity()).setDeliveryAddress(_selectedCoupon.getDealId(), _selectedCoupon.getId(), deliveryDate, email, deliveryAddress, consignee, consigneeTel);
		}
	}
	
	// Shows progress and asks AppManager to email the coupon; onSendCouponEmailCompleted hides the
	// dialog and shows the result.
	private void emailCoupon() {
		Log.d(DEBUG_TAG, "emailCoupon");
		
		DialogUtils.showProgressDialog(getActivity(),
				R.string.COMMON_EMPTY_STRING,
				R.string.COMMON_PROCESSING, null);
		
		AppManager.getInstance(getActivity()).sendCouponToMemberEmail(_selectedCoupon.getId());
	}
	
	// calls WebView.onResume / onPause via reflection
	private void invokeWebviewLifeCycle(boolean start) {
		
	    // The method is looked up by name and invoked on _webView; any failure, including a null
	    // _webView, is caught and printed, so the lifecycle callbacks never throw from here.
	    String method = null;
	    
	    if(start) {
	    	method = "onResume";
	    } else {
	    	method = "onPause";
	    }

	    try {
	        Class.forName("android.webkit.WebView")
	        .getMethod(method, (Class[]) null)
	        .invoke(_webView, (Object[]) null);
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}
	
	// Matches each action case-insensitively, reads its extras and calls the matching handler; a
	// missing "intentSuccess" extra reads as false and takes the failure path.
	private class MessageReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				String updateType = intent.getStringExtra("intentUpdateType");
				
				onDealDataUpdated(updateType, success);
				
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_DESCRIPTION_UPDATED")) {
				// A null description reaches onDealDescriptionUpdated and is treated as a failed
				// download.
				DealDescription description = intent.getParcelableExtra("intentDealDescription");
				onDealDescriptionUpdated(description);
				
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_SELECTIVE_UPDATED")) {
				// A null list reaches onDealSelectiveUpdated and is treated as a failed download.
				List<DealSelective> selective = intent.getParcelableArrayListExtra("intentDealSelectvie");
				onDealSelectiveUpdated(selective);
				
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_GET_COUPON_DETAIL_COMPLETED")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				onGetCouponDetailCompleted(success);
				
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_SET_MEMBER_COUPON_COMPLETED")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				onSetMemberCouponCompleted(success);
				
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_SET_DELIVERY_ADDRESS_COMPLETED")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				onSetDeliveryAddressCompleted(success);
				
			} else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_SEND_MEMBER_COUPON_COMPLETED")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				onSendCouponEmailCompleted(success);
			}
		}
	}
	
	// Only the "detail" update type is handled; other types sent under the same action are
	// ignored.
	private void onDealDataUpdated(String updateType, boolean success) {
		Log.d(DEBUG_TAG, "onDealDataUpdated: " + updateType + " | " + success);
		
		if(updateType != null && updateType.equalsIgnoreCase("detail")) {
			
			if(success) {
				DealDetail detail = AppManager.getInstance(getActivity()).getDealDetailById(_selectedCoupon.getDealId());
				onDealDetailUpdated(detail);
				
			} else {
				_progressView.setVisibility(View.GONE);
				// The error panel's retry button restarts from loadCouponDetail.
				_networkErrorView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// Decides which of description and selective must still be downloaded, sets a flag for each
	// request sent, and continues at once only when nothing is pending.
	private void onDealDetailUpdated(DealDetail detail) {
		
		_dealDetail = detail;
		
		int dealId = _dealDetail.getId();
		
		DealDescription description = null;
		List<DealSelective> selectiveList = null;
		
		boolean haveDescription = _dealDetail.haveDescription();
		boolean haveSelective =  _dealDetail.haveSelective();
		
		description = AppManager.getInstance(getActivity()).getDealDescriptionById(dealId);
		
		// A cached description is used directly; a request is sent only when the deal has one and
		// the cache does not.
		if(haveDescription && description == null) {
			_isDownloadingDescription = true;
			AppManager.getInstance(getActivity()).getDealDescriptionFromServer(dealId);
		} else {
			_dealDescription = description;
		}
		
		// The local list starts null and is not filled before this test, so a deal with selectives
		// requests them from the server here.
		if(haveSelective && (selectiveList == null || selectiveList.size() == 0)) {
			_isDownloadingSelective = true;
			AppManager.getInstance(getActivity()).getDealSelectiveFromServer(dealId);
		} else {
			_selectiveList = selectiveList;
		}
		
		// With anything pending the progress stays up and the broadcast handlers finish the chain.
		if(_isDownloadingDescription || _isDownloadingSelective) {
			_progressView.setVisibility(View.VISIBLE);
			
		} else {
			_dealDescription = description;
			_selectiveList = selectiveList;
			
			onAllDealDataUpdated();
		}
	}
	
	// A null description shows the network error; otherwise it clears its flag and continues when
	// the selective download is not still pending.
	private void onDealDescriptionUpdated(DealDescription description) {
		Log.d(DEBUG_TAG, "onDealDescriptionUpdated: " + description);
		
		if(description == null) {
			_progressView.setVisibility(View.GONE);
			_networkErrorView.setVisibility(View.VISIBLE);
			
		} else {
			_dealDescription = description;
			
			_isDownloadingDescription = false;
			
			if(!_isDownloadingDescription && !_isDownloadingSelective) {
				onAllDealDataUpdated();
			}
		}
	}
	
	// Mirrors onDealDescriptionUpdated for the selective list: null shows the error, otherwise the
	// flag clears and the chain continues once both downloads are done.
	private void onDealSelectiveUpdated(List<DealSelective> selective) {
		Log.d(DEBUG_TAG, "onDealSelectiveUpdated: " + selective);
		
		if(selective == null) {
			_progressView.setVisibility(View.GONE);
			_networkErrorView.setVisibility(View.VISIBLE);
			
		} else {
			_selectiveList = selective;
			
			_isDownloadingSelective = false;
			
			if(!_isDownloadingDescription && !_isDownloadingSelective) {
				onAllDealDataUpdated();
			}
		}
	}
	
	// Chooses the screen: an already downloaded coupon shows its page, a calendar-mode coupon
	// shows the method chooser, and any other coupon is fetched from the server first.
	private void onAllDealDataUpdated() {
		Log.d(DEBUG_TAG, "onAllDealDataUpdated");
		_progressView.setVisibility(View.GONE);
		
		boolean isCouponIsDownload = _selectedCoupon.isCouponIsDownload();
		boolean isDownloadCouponCalendarMode = _selectedCoupon.getOther().isDownloadCouponCalendarMode();
		
		if(isCouponIsDownload) {
			showCouponDetail();
			
		} else if(isDownloadCouponCalendarMode) {
			showCalendarModeMethods();
			
		} else {
			DialogUtils.showProgressDialog(getActivity(),
					R.string.COMMON_EMPTY_STRING,
					R.string.COMMON_PROCESSING, null);
			
			// The reply arrives as ACTION_GET_COUPON_DETAIL_COMPLETED and is handled by
			// onGetCouponDetailCompleted.
			AppManager.getInstance(getActivity()).getCouponDetailFromServer(_selectedCoupon.getId());
		}
	}
	
	// On success reloads the coupon from AppManager, renders its page, clears the back stack and
	// broadcasts the coupon id; on failure only a toast is shown.
	private void onGetCouponDetailCompleted(boolean success) {
		Log.d(DEBUG_TAG, "onGetCouponDetailCompleted: " + success);

		DialogUtils.hideProgressDialog();
		
		if(success) {
			int couponId = _selectedCoupon.getId();
			_selectedCoupon = AppManager.getInstance(getActivity()).getDealCouponByCouponId(couponId);
			
			showCouponDetail();
			
			// Clearing means Back now leaves the fragment instead of returning to a form.
			_actionList.clear();
			
			// Other screens listening for ACTION_COUPON_DETAILS_UPDATED learn which coupon changed
			// through intentCouponId.
			Intent intent = new Intent();
			intent.setAction("com.beyondz.gb.groupbuyer.ACTION_COUPON_DETAILS_UPDATED");
			intent.putExtra("intentCouponId", couponId);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			
		} else {
			DialogUtils.showToastMessage(getActivity(), R.string.COUPON_DOWNLOAD_FAILED, Toast.LENGTH_LONG, Gravity.CENTER);
		}
	}
	
	// After a self-take choice is saved: on success a toast, a fresh coupon from AppManager, its
	// page, an empty back stack and the same update broadcast; on failure a toast only, leaving
	// the form open.
	private void onSetMemberCouponCompleted(boolean success) {
		Log.d(DEBUG_TAG, "onSetMemberCouponCompleted: " + success);
		
		DialogUtils.hideProgressDialog();
		
		if(success) {
			DialogUtils.showToastMessage(getActivity(), R.string.COUPON_DOWNLOAD_SUCCEEDED, Toast.LENGTH_LONG, Gravity.CENTER);
			
			int couponId = _selectedCoupon.getId();
			_selectedCoupon = AppManager.getInstance(getActivity()).getDealCouponByCouponId(couponId);
			
			showCouponDetail();
			
			_actionList.clear();
			
			Intent intent = new Intent();
			intent.setAction("com.beyondz.gb.groupbuyer.ACTION_COUPON_DETAILS_UPDATED");
			intent.putExtra("intentCouponId", couponId);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			
		} else {
			DialogUtils.showToastMessage(getActivity(), R.string.COUPON_DOWNLOAD_FAILED, Toast.LENGTH_LONG, Gravity.CENTER);
		}
	}
	
	// Same steps as onSetMemberCouponCompleted, run after the delivery details are saved; on
	// failure the delivery form stays open.
	private void onSetDeliveryAddressCompleted(boolean success) {
		Log.d(DEBUG_TAG, "onSetDeliveryAddressCompleted: " + success);
		
		DialogUtils.hideProgressDialog();
		
		if(success) {
			DialogUtils.showToastMessage(getActivity(), R.string.COUPON_DOWNLOAD_SUCCEEDED, Toast.LENGTH_LONG, Gravity.CENTER);
			
			int couponId = _selectedCoupon.getId();
			_selectedCoupon = AppManager.getInstance(getActivity()).getDealCouponByCouponId(couponId);
			
			showCouponDetail();
			
			_actionList.clear();
			
			Intent intent = new Intent();
			intent.setAction("com.beyondz.gb.groupbuyer.ACTION_COUPON_DETAILS_UPDATED");
			intent.putExtra("intentCouponId", couponId);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			
		} else {
			DialogUtils.showToastMessage(getActivity(), R.string.COUPON_DOWNLOAD_FAILED, Toast.LENGTH_LONG, Gravity.CENTER);
		}
	}
	
	// Always hides the progress dialog from emailCoupon and shows a toast chosen by the result.
	private void onSendCouponEmailCompleted(boolean success) {
		Log.d(DEBUG_TAG, "onSendCouponEmailCompleted: " + success);
		
		DialogUtils.hideProgressDialog();
		
		int messageIntId = success ? R.string.COUPON_SEND_SUCCEEDED : R.string.COUPON_SEND_FAILED;
		
		DialogUtils.showToastMessage(getActivity(), messageIntId, Toast.LENGTH_LONG, Gravity.CENTER);
	}
	
}
