/*
 * Shows one deal's description page in a WebView and the purchase or browse button under it. Data
 * is requested through the AppManager singleton, and replies come back as local broadcasts that
 * MessageReceiver routes to onDealDataUpdated, onDealDescriptionUpdated or
 * onDealTotalPurchasedUpdated. The description handler fills an HTML template with Jsoup and loads
 * it, and the page then calls onBzEvent through the "Android" JavaScript interface. The htmlInited
 * event triggers address injection, image downloads and a purchased-count request, whose results
 * reach the page as javascript: URLs. Windows the page opens are stacked as popup WebViews, and
 * back presses close them before undoing a shown map.
 */
package com.lanvizo.groupbuyer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.database.DealDescription;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealExchangeAddress;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.JSONParser;
import com.lanvizo.groupbuyer.activities.network.DealImageDownloadTask;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

/**
 * The lint suppressions cover enabling JavaScript on the WebView and calling settings newer than
 * the minimum API level, which onCreateView guards with an SDK check.
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class DealDescriptionFragment extends BackableFragment implements View.OnClickListener {
    
    private static final String DEBUG_TAG = "DealDescriptionFragment";
    
    // Argument key read in onCreate; when it holds an id, the deal detail is fetched before the
    // description. The next key is the extra from which MessageReceiver reads a parcelable
    // DealDescription.
    public static final String INTENT_DEAL_ID = "intentDealId";
    public static final String INTENT_DEAL_DESCRIPTION = "intentDealDescription";
    
    private static final String DOM_ATTR_ID = "id";
    private static final String DOM_ATTR_SRC = "src";
    private static final String DOM_ATTR_DATA_HREF = "data-href";
    private static final String DOM_TAG_IMG = "img";
    private static final String DOM_ID_MAIN_IMAGE = "deal_main_image";
    // Format for the ids paired with description images in document order; the third img gets
    // index 2, giving deal_desc_image_2, which is later passed to showImage.
    private static final String DOM_ID_DESC_IMAGE = "deal_desc_image_%d";
    
    // Jsoup CSS selectors; the leading # matches an element by its id attribute in the template.
    private static final String DOM_ID_DEAL_GOOGLE_PLUS_ONE = "#deal_google_plus_one";
    private static final String DOM_ID_FACEBOOK_LIKE = "#deal_facebook_like";
    private static final String DOM_ID_SHORT_TOPIC = "#deal_short_topic";
    private static final String DOM_ID_TOPIC = "#deal_topic";
    private static final String DOM_ID_TARGET_REMAIN = "#deal_target_remain";
    private static final String DOM_ID_OLD_PRICE = "#deal_old_price";
    private static final String DOM_ID_FINAL_PRICE = "#deal_final_price";
    private static final String DOM_ID_DISCOUNT = "#deal_discount";
    private static final String DOM_ID_TOTAL_PURCHASED = "#deal_total_purchased";
    private static final String DOM_ID_SELLING_POINT = "#div_selling_point";
    private static final String DOM_ID_COUPON_START_DATE = "#coupon_start_date";
    private static final String DOM_ID_COUPON_END_DATE = "#coupon_end_date";
    private static final String DOM_ID_RULE = "#span_rule";
    private static final String DOM_ID_ABOUT = "#span_about";
    private static final String DOM_ID_DESCRIPTION = "#div_description";
    
    // Placeholder in the template text, replaced with "android" after the document is serialized.
    private static final String INJECT_DEVICE_PLATFORM = "###DEVICE_PLATFORM###";
    
    // Event names sent by the page to onBzEvent, matched with startsWith, so text after the name
    // is allowed.
    private static final String EVENT_HTML_INITED = "htmlInited";
    private static final String EVENT_SHOW_MAP = "showMap";
    private static final String EVENT_SHARE_DEAL = "shareDeal";
    
    // javascript: URLs run in the loaded page through loadUrl. String arguments go through
    // escapeJsString so they stay inside the double quotes; showImage gets the file path prefixed
    // with "../"; updateTotalPurchased takes two ints and a literal true or false.
    private static final String FUNC_ADD_EXCHANGE_ADDRESS = "javascript:addExchangeAddress(\"%s\", \"%s\", \"%s\", \"%s\")";
    private static final String FUNC_HIDE_MAP = "javascript:hideMap()";
    private static final String FUNC_SHOW_IMAGE = "javascript:showImage(\"%s\", \"../%s\")";
    private static final String FUNC_UPDATE_TOTAL_PURCHASED = "javascript:updateTotalPurchased(%d, %d, %s)";
    
    // Sentinel meaning no deal detail fetch is pending.
    private static final int INVALID_DEAL_ID = -1;
    
    // Stays set while the deal detail still has to be fetched; onDealDataUpdated resets it after a
    // successful fetch.
    private int _pendingDealId = INVALID_DEAL_ID;
    private DealDetail _selectedDeal;
    private OnPurchaseClickListener _listener;
    private MessageReceiver _messageReceiver;
    private IntentFilter _messageFilter;
    
    // Stack of page actions a back press can undo; the last entry is undone first.
    private List<Action> _actionList;
    // One Bundle per description image, holding the dom id and decoded src; rebuilt on each
    // description load and read by loadDealImages.
    private List<Bundle> _desciptionImageList;
    // Popup WebViews in creation order; the last one is on top and gets back presses first.
    private List<WebView> _popupWebViewList;
    // Image downloads in flight; each removes itself on completion and onDestroy cancels any left.
    private List<DealImageDownloadTask> _imageTaskList;
    
    private View _progressView;
    private View _networkErrorView;
    private WebView _webView;
    private Button _purchaseButton;
    private Button _browseButton;
    private View _purchaseLayout;
    
    // Set false when the main page starts loading and true once the htmlInited work has run on the
    // UI thread.
    private boolean _resourcesLoaded;
    
    // Host activity callback for the purchase button; onAttach requires the activity to implement
    // it.
    public interface OnPurchaseClickListener {
        
        public void onPurchaseClick();
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        Log.d(DEBUG_TAG, "onAttach");
        
        // Attaching to any other activity throws ClassCastException, so _listener is never null
        // after attach.
        if (activity instanceof OnPurchaseClickListener) {
            _listener = (OnPurchaseClickListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implemenet OnPurchaseClickListener");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(DEBUG_TAG, "onCreate");
        
        // May be replaced later by onDealDataUpdated when the fragment was opened with a deal id.
        _selectedDeal = AppManager.getInstance(getActivity()).getSelectedDeal();
        
        _actionList = new ArrayList<Action>();
        _desciptionImageList  = new ArrayList<Bundle>();
        _popupWebViewList = new ArrayList<WebView>();
        _imageTaskList = new ArrayList<DealImageDownloadTask>();
        
        Bundle bundle = getArguments();
        // Without arguments the id stays INVALID_DEAL_ID, so the description of the already
        // selected deal is fetched directly.
        if (bundle != null) {
            _pendingDealId = bundle.getInt(INTENT_DEAL_ID, INVALID_DEAL_ID);
        }
        
        _messageReceiver = new MessageReceiver();
        
        _messageFilter = new IntentFilter();
        // These three actions must match the strings MessageReceiver.onReceive compares; a new
        // action needs a branch there too.
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DESCRIPTION_UPDATED");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED");
        // Registered before onCreateView sends the first requests, so no reply is missed.
        LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(_messageReceiver, _messageFilter);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        Log.d(DEBUG_TAG, "onCreateView");
        
        View view = inflater.inflate(R.layout.fragment_deal_description, container, false);
        
        // A recreated view replaces the WebView, so the previous one is destroyed first to free
        // its native resources.
        if (_webView != null) {
            _webView.removeAllViews();
            _webView.destroy();
        }
        _webView = (WebView) view.findViewById(R.id.deal_desc_webview);
        WebSettings webSettings = _webView.getSettings();
        // JavaScript runs the template's scripts and the javascript: URLs; together with
        // multiple-window support and onCreateWindow, window.open creates popup WebViews.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON); 
        webSettings.setSupportMultipleWindows(true); 
        // From API 16, file-scheme pages may read other file URLs but not content from other
        // origins; older versions skip these calls.
        if ( Build.VERSION.SDK_INT >= 16 ) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        _webView.setWebChromeClient(_descWebChromeClient);
        _webView.setWebViewClient(_descWebViewClient);
        // Exposes JavaScriptInterface to the page as window.Android, so page scripts call
        // Android.onBzEvent(name).
        _webView.addJavascriptInterface(new JavaScriptInterface(), "Android");
        
        _purchaseLayout = view.findViewById(R.id.deal_desc_layout_purchase);
        _purchaseButton = (Button) view.findViewById(R.id.deal_desc_button_purchase);
        _purchaseButton.setOnClickListener(this);
        
        _browseButton = (Button) view.findViewById(R.id.deal_desc_button_browse);
        _browseButton.setOnClickListener(this);
        
        //// Special Deal
        if (_selectedDeal != null) {
            // The stored URL is passed with the app language name to JSONParser; if that throws,
            // urlString keeps the raw stored value.
            String urlString = _selectedDeal.getSpecialDealURL();
            int id = _selectedDeal.getId();
            Log.e(DEBUG_TAG, "id=" + id + " /url=" + urlString); 
    
            try {
                String language = AppManager.getInstance(getActivity())
                        .getAppLanauage().getName();
    
                urlString = JSONParser.getStringValueFromJSONString(urlString, language);
            } catch (Exception e) {
            }
    
            if (urlString == null || urlString.length() <= 4
                    || !(urlString.substring(0, 4).equalsIgnoreCase("http"))) {
                // ignore;
            } else {
                _purchaseButton.setVisibility(View.GONE);
                _browseButton.setVisibility(View.VISIBLE);
            }
        }
        
        _networkErrorView = view.findViewById(R.id.deal_desc_layout_network_error);
        Button button = (Button)view.findViewById(R.id.deal_desc_button_retry);
        button.setOnClickListener(this);
        
        _progressView = view.findViewById(R.id.deal_desc_progress_layout);
        
        // The reply arrives later as a broadcast; _progressView must already be assigned because
        // this call shows it.
        loadDealDescriptionFromServer();
        
        return view;
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
        
        Log.d(DEBUG_TAG, "onStart");
    }



    // Resumes the WebView through reflection, pairing with the pause in onPause.
    @Override
    public void onResume() {
        super.onResume();
        
        Log.d(DEBUG_TAG, "onResume");
        
        invokeWebviewLifeCycle(true);
    }



    @Override
    public void onPause() {
        
        // The WebView is paused before the fragment's own pause runs.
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



    // Unregisters the receiver, then cancels every download still in the list before the fragment
    // is destroyed.
    @Override
    public void onDestroy() {
        
        LocalBroadcastManager.getInstance(getActivity())
            .unregisterReceiver(_messageReceiver);
        
        for (DealImageDownloadTask task : _imageTaskList) {
            task.cancel(true);
        }
        System.gc();
        
        super.onDestroy();
        
        Log.d(DEBUG_TAG, "onDestroy");
    }



    // Removes the WebView from its parent and destroys it; afterwards _webView is null, which the
    // null checks in the image callback, onBackPressed and onDealTotalPurchasedUpdated handle.
    @Override
    public void onDetach() {
        
        ViewGroup parent = (ViewGroup)_webView.getParent();
        parent.removeView(_webView);
        _webView.removeAllViews();
        _webView.destroy();
        _webView = null;
        
        super.onDetach();
        
        Log.d(DEBUG_TAG, "onDetach");
    }
    

    
    // True while any popup or undoable action exists, so back presses are routed here instead of
    // leaving the screen.
    @Override
    public boolean canGoBack() {
        
        Log.d(DEBUG_TAG, " _popupWebViewList.size(): " + _popupWebViewList.size());
        
        return (_actionList.size() > 0) || (_popupWebViewList.size() > 0);
    }
    
    
    
    // The top popup goes back in its own history if it can, or else is removed and destroyed, and
    // the container hides after the last one. With no popups, the last action is popped; SHOW_MAP
    // calls hideMap in the page and other actions are just dropped.
    @Override
    public void onBackPressed() {
        
        int popupCount = _popupWebViewList.size();
        if (popupCount > 0) {
            WebView webView = _popupWebViewList.get(popupCount - 1);
            if (webView.canGoBack()) {
                Log.d(DEBUG_TAG, " onBackPressed canGoBack");
                webView.goBack();
            } else {
                Log.d(DEBUG_TAG, " onBackPressed remove");
                RelativeLayout layout = (RelativeLayout) getView()
                        .findViewById(R.id.deal_desc_child_layout);
                layout.removeView(webView);
                _popupWebViewList.remove(webView);
                
                webView.removeAllViews();
                webView.destroy();
                
                if (_popupWebViewList.size() == 0) {
                    layout.setVisibility(View.GONE);
                }
            }
        } else {
            int actionCount = _actionList.size();
            if (actionCount > 0) {
                Action lastAction = _actionList.remove(actionCount - 1);
                
                switch (lastAction) {
                    case SHOW_MAP:
                        if (_webView != null) {
                            _webView.loadUrl(FUNC_HIDE_MAP);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    
    
    @Override
    public void onClick(View view) {
        
        switch (view.getId()) {
            case R.id.deal_desc_button_purchase:
                // The WebView is paused before control passes to the host activity.
                invokeWebviewLifeCycle(false);
                _listener.onPurchaseClick();
                break;
            case R.id.deal_desc_button_retry:
                // Retry hides the error view and requests again; with a pending deal id this
                // fetches the detail, otherwise the description.
                _networkErrorView.setVisibility(View.GONE);
                loadDealDescriptionFromServer();
                break;
            case R.id.deal_desc_button_browse:

                // The URL is resolved as in onCreateView and opened in an external viewer; a
                // failure to start the activity is caught and ignored.
                String urlString = _selectedDeal.getSpecialDealURL();

                try {
                    String language = AppManager.getInstance(getActivity())
                            .getAppLanauage().getName();

                    urlString = JSONParser.getStringValueFromJSONString(urlString, language);
                } catch (Exception e) {
                }

                if (urlString == null || urlString.length() <= 4
                        || !(urlString.substring(0, 4).equalsIgnoreCase("http"))) {
                    // ignore;
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlString));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            default:
                break;
        }
    }
    
    
    
    private WebViewClient _descWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(DEBUG_TAG, "shouldOverrideUrlLoading: " + url);
            boolean result = true;
            if (url.startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                String[] components = url.split(":");
                String email = components[1];
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(DEBUG_TAG, "No activity to send mail", e);
                }
            } else {
                result = false;
            }
            return result;
        }
        
        // Each page start shows the progress view and clears _resourcesLoaded; finish and error
        // hide the view again.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(DEBUG_TAG, "onPageStarted: " + url);
            _progressView.setVisibility(View.VISIBLE);
            
            _resourcesLoaded = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(DEBUG_TAG, "onPageFinished: " + url);
            _progressView.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            Log.e(DEBUG_TAG, "onReceivedError: ### " + errorCode + " - " + description);
            _progressView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d(DEBUG_TAG, "onLoadResource: " + url);
            
        }
    };
    
    
    
    // Builds a new white WebView for a window the page opens and stacks it in the child layout
    // below the progress layout. Handing it to the WebViewTransport and sending resultMsg lets
    // WebView load the new window into it, and returning true reports that a window was made.
    // Reusing this chrome client lets popups open further popups and close themselves.
    private WebChromeClient _descWebChromeClient = new WebChromeClient() {
        @Override
         public boolean onCreateWindow(WebView view, boolean dialog,
                 boolean userGesture, Message resultMsg) { 
            Log.d(DEBUG_TAG, "onCreateWindow: " + dialog + " | " 
                    + userGesture + " | " + resultMsg);
            
            WebView newWindow = new WebView(getActivity());
            newWindow.setBackgroundColor(Color.parseColor("#FFFFFF"));
            
            WebSettings webSettings = newWindow.getSettings();
            webSettings.setJavaScriptEnabled(true);
            newWindow.setWebChromeClient(this);
            newWindow.setWebViewClient(new FacebookLikeWebViewClient());
            
            RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.deal_desc_child_layout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, R.id.deal_desc_progress_layout);
            newWindow.setLayoutParams(params);
            
            layout.addView(newWindow);

            _popupWebViewList.add(newWindow);
            layout.setVisibility(View.VISIBLE);
            
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWindow);
            resultMsg.sendToTarget();
            
            return true; 
        } 

        
        // Called when a popup closes itself; it is removed from the stack at any position,
        // destroyed, and the container hides when none remain.
        @Override
        public void onCloseWindow(WebView window) {
            Log.d(DEBUG_TAG, "onCloseWindow");
 
            RelativeLayout layout = (RelativeLayout) getView().findViewById(
                    R.id.deal_desc_child_layout);
            _popupWebViewList.remove(window);
            layout.removeView(window);
            window.removeAllViews();
            window.destroy();
            
            if (_popupWebViewList.size() == 0) {
                layout.setVisibility(View.GONE);
            }
        }
    };
    
    
    
    // With a pending id only the detail is requested; onDealDataUpdated then clears the id and
    // calls this again, so the second call requests the description. Without a pending id,
    // _selectedDeal must not be null.
    private void loadDealDescriptionFromServer() {
        
        _progressView.setVisibility(View.VISIBLE);
        
        if (_pendingDealId != INVALID_DEAL_ID) {
            AppManager.getInstance(getActivity()).getDealDetailInfoFromServer(_pendingDealId);
        } else {
            AppManager.getInstance(getActivity()).getDealDescriptionFromServer(_selectedDeal.getId());
        }
    }
    
    
    
    // The reply arrives as the total-purchased broadcast and is handled by
    // onDealTotalPurchasedUpdated.
    private void getTotalPurchasedInfoFromServer() {
        
        AppManager.getInstance(getActivity())
            .getDealTotalPurchasedInformationFromServer(_selectedDeal.getId());
    }
    
    
    
    // Sends one addExchangeAddress call per stored address. The map value is split on commas, so
    // "22.3,114.1" gives latitude "22.3" and longitude "114.1", a value without a comma keeps "0"
    // and "0", and extra parts are ignored. Null or empty address and phone become "".
    private void loadExchangeAddress() {
        
        String language = AppManager.getInstance(getActivity()).getAppLanauage().getName();
        List<DealExchangeAddress> addressList = AppManager.getInstance(getActivity())
                .getDealExchangeAddressList(_selectedDeal.getId());
        for (DealExchangeAddress exchangeAddress : addressList) {
            String address = exchangeAddress.getAddress(language);
            String phone = exchangeAddress.getPhone();
            String[] latlng = exchangeAddress.getGoogleMap().split(",");
            String latitude = "0";
            String longitude = "0";
            
            if (BZUtils.isNullOrEmptyString(address)) {
                address = "";
            }
            
            if (BZUtils.isNullOrEmptyString(phone)) {
                phone = "";
            }
            
            if (latlng.length > 1) {
                latitude = latlng[0];
                longitude = latlng[1];
            }
            
            String func = String.format(FUNC_ADD_EXCHANGE_ADDRESS,
                    escapeJsString(address), escapeJsString(phone),
                    escapeJsString(latitude), escapeJsString(longitude));
            
            _webView.loadUrl(func);
            Log.d(DEBUG_TAG, "func: " + func);
        }
    }
    
    
    
    // Loads the main image under a fixed id, then each description image in the order
    // onDealDescriptionUpdated collected them; it runs from htmlInited, after that list has been
    // built.
    private void loadDealImages() {
        
        int dealId = _selectedDeal.getId();
        
        // Main image
        String source = _selectedDeal.getImage().getMainImage();
        String domId = DOM_ID_MAIN_IMAGE;
        loadDealImage(dealId, source, domId);
        
        // Description image
        for (Bundle bundle : _desciptionImageList) {
            domId = bundle.getString(DOM_ATTR_ID);
            source = bundle.getString(DOM_ATTR_SRC);
            
            loadDealImage(dealId, source, domId);
        }
    }
    
    

    // A null or empty source starts no task. The listener is built before the task exists, so the
    // one-element holder is filled before execute and lets the callback remove exactly this task.
    // On completion, showImage gets the dom id and the downloaded file path.
    private void loadDealImage(int dealId, String source, final String domId) {
        
        if (!BZUtils.isNullOrEmptyString(source)) {
            final DealImageDownloadTask[] taskHolder = new DealImageDownloadTask[1];
            DealImageDownloadTask task = new DealImageDownloadTask(getActivity(), dealId, source, null,
                new DealImageDownloadTask.CompleteListener() {
                @Override
                public void onDownloadComplete(String imageFilePath) {
                    
                    if (_webView != null) {
                        String func = String.format(FUNC_SHOW_IMAGE,
                                escapeJsString(domId), escapeJsString(imageFilePath));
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



    private static String escapeJsString(String value) {
        
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == ',' || c == '-' || c == '_'
                    || c == ':' || c == '/') {
                builder.append(c);
            } else {
                builder.append(String.format("\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }



    // Lists activities that accept a plain-text SEND intent. When one is chosen, packages whose
    // names contain one of the four listed fragments get the bare deal URL, while all others get
    // the formatted share text with the short topic and URL. Setting the class name sends the
    // intent to that exact activity.
    private void shareDeal() {
        
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        
        final Activity activity = getActivity();
        DialogUtils.showActivityListDialog(activity, sendIntent, R.string.DEAL_DESC_SHARE_TO, new DialogUtils.OnActivitySelectListener() {
            @Override
            public void onActivitySelect(ResolveInfo resolveInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                Log.d(DEBUG_TAG, packageName);
                
                String dealUrl = AppManager.getInstance(getActivity()).getDealShareUrl(_selectedDeal);
                String content = null;
                if (packageName.contains("com.facebook") ||
                    packageName.contains("android.apps.plus") ||
                    packageName.contains("com.twitter") ||
                    packageName.contains("sina.weibo")) {
                    content = dealUrl;
                } else {
                    String language = AppManager.getInstance(getActivity()).getAppLanauage().getName(); 
                    String shortTopic = _selectedDeal.getShortTopic(language);
                    content = getString(R.string.DEAL_DESC_SHARE_CONTENT_V310,
                            shortTopic,
                            dealUrl);
                }
                
                // Set activity component
                sendIntent.setClassName(resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                activity.startActivity(sendIntent);
            }
        });
    }
    
    
    
    // An expired deal gets a disabled finished button. Otherwise the button is enabled only when
    // the total quantity is not -1 and purchases are below it: with 100 available, 99 purchased
    // enables it and 100 shows sold out, as does -1. The label prefers limit-provide, then
    // deposit, then purchase now.
    private void updatePurchaseButtonState() {
        
        int totalPurchased = _selectedDeal.getTotalPurchased();
        
        _purchaseLayout.setVisibility(View.VISIBLE);
        
        String endDate = _selectedDeal.getDate().getEndDate();
        if (AppManager.getInstance(getActivity()).isDealExpired(endDate)) {
            _purchaseButton.setEnabled(false);
            _purchaseButton.setText(getResources().getString(R.string.DEAL_DESC_DEAL_FINISHED));
        } else {
            int maxQty = _selectedDeal.getQuantity().getTotalQty();
            if (maxQty != -1 && totalPurchased < maxQty) {
                _purchaseButton.setEnabled(true);
                
                if (_selectedDeal.getOther().isLimitProvide()) {
                    _purchaseButton.setText(getResources().getString(R.string.DEAL_DESC_LIMIT_PROVIDE));
                } else if (_selectedDeal.getPrice().isDeposit()) {
                    _purchaseButton.setText(getResources().getString(R.string.DEAL_DESC_DEPOSIT));
                } else {
                    _purchaseButton.setText(getResources().getString(R.string.DEAL_DESC_PURCHASE_NOW));
                }
            } else {
                _purchaseButton.setEnabled(false);
                _purchaseButton.setText(getResources().getString(R.string.DEAL_DESC_SOLD_OUT));
            }
        }
    }
    
    
    
    // Calls WebView.onResume or onPause by name through reflection. Any failure is caught and
    // printed, including the NullPointerException that invoking on a null _webView raises.
    private void invokeWebviewLifeCycle(boolean resume) {
        
        String name;
        if (resume) {
            name = "onResume";
        } else {
            name = "onPause";
        }
        
        try {
            Class.forName("android.webkit.WebView")
                .getMethod(name, (Class[]) null).invoke(_webView, (Object[]) null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    // WebViewClient for popup windows; every URL loads inside the popup itself, and the progress
    // view shared with the main page tracks its loads.
    private class FacebookLikeWebViewClient extends WebViewClient {
        @Override
        
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            Log.d(DEBUG_TAG, "like - shouldOverrideUrlLoading: " + url);

            return false;
        }
        
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Show progress view
            Log.d(DEBUG_TAG, "like - onPageStarted: " + url);
            _progressView.setVisibility(View.VISIBLE);
        }
        
        
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(DEBUG_TAG, "like - onPageFinished: " + url);
            
            // Dismiss progress view
            _progressView.setVisibility(View.GONE);
        }
        
        
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            Log.e(DEBUG_TAG, "like - onReceivedError: ### " + errorCode + " - " + description);
            
            _progressView.setVisibility(View.VISIBLE);
        }
    }
    
    
    
    // Ignores update types other than "detail" in any case. On success it loads the deal by the
    // pending id, makes it the selected deal, clears the id and requests the description. On
    // failure the error view shows, and retry requests the detail again because the id is still
    // pending.
    private void onDealDataUpdated(String type, boolean success) {
        
        Log.d(DEBUG_TAG, "onDealDataUpdated: " + type + " | " + success);
        
        if (type == null || !type.equalsIgnoreCase("detail")) {
            return;
        }

        if (success) {
            _selectedDeal = AppManager
                    .getInstance(getActivity()).getDealDetailById(
                            _pendingDealId);
            AppManager.getInstance(getActivity()).setSelectedDeal(
                    _selectedDeal);
            
            _pendingDealId = INVALID_DEAL_ID;
            
            loadDealDescriptionFromServer();
        } else {
            _progressView.setVisibility(View.GONE);
            _networkErrorView.setVisibility(View.VISIBLE);
        }
    }
    
    
    
    private void onDealDescriptionUpdated(DealDescription desc) {
        
        Log.d(DEBUG_TAG, "onDealDescriptionUpdated");
        
        _progressView.setVisibility(View.GONE);
        
        // A null description from the broadcast falls back to the cached one for the selected
        // deal; if there is none, only the error view shows.
        if (desc == null) {
            desc = AppManager.getInstance(getActivity()).getDealDescriptionById(_selectedDeal.getId());
            if (desc == null) {
                _networkErrorView.setVisibility(View.VISIBLE);
                return;
            }
        }
        
        String htmlString = null;
        
        String language = AppManager.getInstance(getActivity()).getAppLanauage().getName();
        
        String dealUrl = AppManager.getInstance(getActivity()).getDealShareUrl(_selectedDeal);
        String facebookLikeUrl = getString(R.string.DEAL_DESC_FACEBOOK_LIKE_URL, dealUrl);
        String shortTopic = _selectedDeal.getShortTopic(language);
        String topic = _selectedDeal.getTopic(language);
        // The target count minus purchases gives the remaining shown in the page; a target of 50
        // with 12 purchased shows 38.
        int totalQty = _selectedDeal.getQuantity().getTargetPerson();
        double oldPriceValue = _selectedDeal.getPrice().getOriginalPrice();
        double finalPriceValue = _selectedDeal.getPrice().getRealDisplayPrice();
        int discountNumber = (int) _selectedDeal.getPrice().getDiscount();
        String oldPrice = AppManager.getInstance(getActivity()).formatPrice(oldPriceValue);
        String finalPrice = AppManager.getInstance(getActivity()).formatPrice(finalPriceValue);
        String discount = getString(R.string.DEAL_DESC_DISCOUNT_FORMAT, discountNumber);
        int totalPurchased = _selectedDeal.getTotalPurchased();
        String totalPurchasedString = String.valueOf(totalPurchased);
        // Counts below 10 show the buy-now text instead; 7 shows that text and 10 shows "10".
        if (totalPurchased < 10) {
            totalPurchasedString = getString(R.string.DEAL_LIST_BUY_NOW);
        }
        String sellingPoint = desc.getSellingPoint(language);

        String couponStartDate = _selectedDeal.getDate().getCouponStartDate();

        String couponEndDate = _selectedDeal.getDate().getCouponEndDate();

        String rule = desc.getRule(language);

        String about = desc.getAbout(language);

        String description = desc.getDescription(language);

        // Empty or null fields become "" so the Jsoup.clean calls below get a string.
        if (BZUtils.isNullOrEmptyString(sellingPoint)) {
            sellingPoint = "";
        }
        
        if (BZUtils.isNullOrEmptyString(rule)) {
            rule = "";
        }
        
        if (BZUtils.isNullOrEmptyString(about)) {
            about = "";
        }
        
        if (BZUtils.isNullOrEmptyString(description)) {
            description = "";
        }

        String basePath = AppManager.getInstance(getActivity())
                .getDealDescriptionHtmlBasePath();

        htmlString = AppManager.getInstance(getActivity())
                .loadDealDescriptionHtmlString();
        
        Document htmlDoc = Jsoup.parse(htmlString);
        // Scripts, event handlers and unsafe links go; ids (which showImage finds), classes and styles stay.
        Safelist safelist = Safelist.relaxed().addAttributes(":all", "id", "class", "style");
        
        // Google +1
        htmlDoc.select(DOM_ID_DEAL_GOOGLE_PLUS_ONE).attr(DOM_ATTR_DATA_HREF, dealUrl);
        
        // Facebook like
        htmlDoc.select(DOM_ID_FACEBOOK_LIKE).attr(DOM_ATTR_SRC, facebookLikeUrl);
        
        // String.valueOf turns a null topic into the text "null" before cleaning; html() replaces
        // each matched element's inner HTML.
        htmlDoc.select(DOM_ID_SHORT_TOPIC).html(Jsoup.clean(String.valueOf(shortTopic), safelist));
        htmlDoc.select(DOM_ID_TOPIC).html(Jsoup.clean(String.valueOf(topic), safelist));
        htmlDoc.select(DOM_ID_TARGET_REMAIN).html(String.valueOf(totalQty - totalPurchased));
        htmlDoc.select(DOM_ID_OLD_PRICE).html(String.valueOf(oldPrice));
        htmlDoc.select(DOM_ID_FINAL_PRICE).html(String.valueOf(finalPrice));
        htmlDoc.select(DOM_ID_DISCOUNT).html(discount);
        htmlDoc.select(DOM_ID_TOTAL_PURCHASED).html(totalPurchasedString);
        htmlDoc.select(DOM_ID_SELLING_POINT).html(Jsoup.clean(sellingPoint, safelist));
        // Only the first ten characters are kept, so "YYYY-MM-DD hh:mm:ss" shows "YYYY-MM-DD"; a
        // shorter value throws StringIndexOutOfBoundsException.
        htmlDoc.select(DOM_ID_COUPON_START_DATE).html(couponStartDate.substring(0, 10));
        htmlDoc.select(DOM_ID_COUPON_END_DATE).html(couponEndDate.substring(0, 10));
        htmlDoc.select(DOM_ID_RULE).html(Jsoup.clean(rule, safelist));
        htmlDoc.select(DOM_ID_ABOUT).html(Jsoup.clean(about, safelist));
        
        // Description
        Document descDoc = Jsoup.parseBodyFragment(Jsoup.clean(description, safelist));
        
        // Cleared because every description load rebuilds the image list from scratch.
        _desciptionImageList.clear();
        int imageIndex = 0;
        Elements imgElements = descDoc.select(DOM_TAG_IMG);
        // Images get ids by position. Each src is URL-decoded as UTF-8, so "a%20b.jpg" becomes "a
        // b.jpg", while a malformed escape keeps the raw src; after UnsupportedEncodingException
        // the bundle has no src entry and getString returns null for it.
        for (Element image : imgElements) {
            String domId = String.format(DOM_ID_DESC_IMAGE, imageIndex);
            String source = image.attr(DOM_ATTR_SRC);
            Bundle bundle = new Bundle();
            bundle.putString(DOM_ATTR_ID, domId);
            try {
                bundle.putString(DOM_ATTR_SRC, URLDecoder.decode(source, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                bundle.putString(DOM_ATTR_SRC, source);
            }
            _desciptionImageList.add(bundle);
            
            imageIndex++;
        }
        
        htmlDoc.select(DOM_ID_DESCRIPTION).html(descDoc.toString());
        
        htmlString = htmlDoc.toString();
        // Replaced in the serialized text so the placeholder works anywhere, attributes and
        // scripts included.
        htmlString = htmlString.replace(INJECT_DEVICE_PLATFORM, "android");
        // Relative URLs in the page, including image paths passed to showImage, resolve against
        // basePath.
        _webView.loadDataWithBaseURL(basePath, htmlString, "text/html", "UTF-8", null);
        
        updatePurchaseButtonState();
    }
    
    
    
    // Re-reads the selected deal because AppManager holds the new count, then pushes counts to the
    // page; 12 purchased of a 50 target sends updateTotalPurchased(12, 38, false) when
    // limit-provide is off.
    private void onDealTotalPurchasedUpdated() {
        
        _selectedDeal = AppManager.getInstance(getActivity()).getSelectedDeal();
        
        int totalQty = _selectedDeal.getQuantity().getTargetPerson();
        int totalPurchased = _selectedDeal.getTotalPurchased();
        boolean limit = _selectedDeal.getOther().isLimitProvide();
        
        if (_webView != null) {
            String func = String.format(FUNC_UPDATE_TOTAL_PURCHASED,
                    totalPurchased, totalQty - totalPurchased, limit ? "true" : "false");
            _webView.loadUrl(func);
            Log.d(DEBUG_TAG, "func: " + func);
        }
        
        updatePurchaseButtonState();
    }
    
    
    // Routes each local broadcast by action, compared without case, to the matching handler;
    // LocalBroadcastManager delivers these on the main thread.
    private class MessageReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED")) {
                boolean success = intent.getBooleanExtra(
                        "intentSuccess", false);
                String type = intent.getStringExtra("intentUpdateType");
                onDealDataUpdated(type, success);
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_DESCRIPTION_UPDATED")) {
                DealDescription desc = intent.getParcelableExtra(INTENT_DEAL_DESCRIPTION);
                onDealDescriptionUpdated(desc);
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED")) {
                onDealTotalPurchasedUpdated();
            }
        }
    }
    
    
    
    // WebView calls onBzEvent on a thread other than the UI thread, so each event's work is posted
    // to _webView to run on the UI thread.
    public class JavaScriptInterface {

        @JavascriptInterface
        public void onBzEvent(final String event) {
            Log.d(DEBUG_TAG, "onBzEvent: " + event);
            
            // The page sends this once its scripts are ready, so addresses and images are only
            // injected after the page functions and element ids they rely on exist.
            if (event.startsWith(EVENT_HTML_INITED)) {
                _webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Load exchange address
                        loadExchangeAddress();
                        
                        // Load desciption images
                        loadDealImages();
                        
                        // Get total purchased info from server
                        getTotalPurchasedInfoFromServer();
                        
                        _resourcesLoaded = true;
                    }
                });
            } else if (event.startsWith(EVENT_SHOW_MAP)) {
                _webView.post(new Runnable() {
                    @Override
                    public void run() {
                        _actionList.add(Action.SHOW_MAP);
                    }
                });
            } else if (event.startsWith(EVENT_SHARE_DEAL)) {
                _webView.post(new Runnable() {
                    @Override
                    public void run() {
                        shareDeal();
                    }
                });
            }
        }
    }
    
    
    
    // Kinds of page actions the back stack can hold; onBackPressed undoes only SHOW_MAP and drops
    // the others.
    private enum Action {
        SHOW_MAP,
        FACEBOOK_LIKE,
        GOOGLE_PLUS_ONE
    }
}
