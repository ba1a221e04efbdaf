/*
 * Shows one web page in a WebView, taking its address from the fragment arguments under
 * INTENT_KEY_URL. onCreate reads the address; onCreateView inflates the layout, starts the load
 * and sets JavaScript on and the page fitted to the screen width.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;

public class WebViewFragment extends Fragment{

    private static final String DEBUG_TAG = "WebViewFragment";

    /**
     * Argument key for the page address; the value is read back with getSerializable and cast to
     * String.
     */
    public static final String INTENT_KEY_URL = "intent_key_url";

    private WebView _webView;

    private UserConfig userConfig;

    private AppManager appManager;

    /**
     * Stays null when the arguments are missing or lack INTENT_KEY_URL.
     */
    private String _url;

    public WebViewFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appManager = AppManager.getInstance(getActivity());
        userConfig = UserConfig.getInstance(getActivity());

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey(INTENT_KEY_URL)) {
                _url = (String) bundle.getSerializable(INTENT_KEY_URL);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        _webView = (WebView) view.findViewById(R.id.webview);

        _webView.loadUrl(_url);
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Wide viewport honours the page's own viewport width, and overview mode zooms out so that
        // layout first fits the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Force links and redirects to open in the WebView instead of in a browser
        _webView.setWebViewClient(new WebViewClient());

        return view;
    }
}
