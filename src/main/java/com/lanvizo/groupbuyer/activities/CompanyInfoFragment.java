package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvizo.groupbuyer.activities.main.AppManager;

/**
 * Shows one of the company pages (payment tutorial, about us, policy) from the HTML files in the
 * app's data folder. The page is chosen by the Type passed in the arguments under
 * "intentCompanyInfo".
 */
public class CompanyInfoFragment extends Fragment {

    private static final String DEBUG_TAG = "CompanyInfoFragment";

    public enum Type {
        PAYMENT_TUTORIAL,
        ABOUT_US,
        POLICY
    }

    private Type _type;
    private WebView _webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            _type = (Type) bundle.getSerializable("intentCompanyInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_company_info, container, false);

        _webView = (WebView) view.findViewById(R.id.company_info_web_view);
        // The pages are files under the app's data folder, reached through file:// URLs.
        _webView.getSettings().setAllowFileAccess(true);
        _webView.setWebViewClient(new WebViewClient());

        String url = AppManager.getInstance(getActivity()).getCompanyInfoHtmlPath(_type);
        Log.d(DEBUG_TAG, "url: " + url);
        _webView.loadUrl(url);

        return view;
    }

    public Type getType() {
        return _type;
    }
}
