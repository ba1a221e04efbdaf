/*
 * Hosts the payment screens: a two-tab pager with a shop list and a QR scanner, under a header
 * whose button triggers Back. onCreate sends two server requests through the shared AppManager,
 * one to create or check the user's Stripe customer and one for payment shops, and shows a loading
 * dialog meanwhile. Both replies come back through onServerResponse, which stores the results in
 * AppManager and UserConfig, notifies other screens by local broadcast, and builds the pager once
 * a reply of each kind has arrived. The activity registers as the response listener before either
 * request is sent.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.lanvizo.groupbuyer.activities.adapter.ViewPagerAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.LocationMonitor;
import com.lanvizo.groupbuyer.activities.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMainActivity extends Activity implements HeaderFragment.OnButtonClickListener, OnServerResponseListener {
    private static final String DEBUG_TAG = "PaymentMainActivity";

    /*
    Global
     */
    private AppManager appManager;
    private UserConfig userConfig;
    private LocationMonitor _locationMoitor;
    /**
     * Page index sent with the shop-list request; nothing in this class changes it from 0.
     */
    private int _page = 0;
    private HeaderFragment _headerFragment;

    private TabLayout _tabLayout;
    private CustomViewPager _viewPager;
    private ViewPagerAdapter _viewPagerAdapter;
    private List<String> _tabTtitleList;
    private ProgressDialog _progressDialog;
    private PaymentShopListFragment _paymentShopListFragment;
    private String _memberId;
    /**
     * Read from UserConfig; an empty value or the text "null" means no customer exists yet, and
     * onCreate asks for one to be created.
     */
    private String _stripeCustId;
    private String _lang;
    /**
     * _stripeReplyReceived is set by either Stripe reply, _shopListReplyReceived by a "shopList" reply; the pager is set
     * up only once both are true.
     */
    boolean _stripeReplyReceived = false;
    boolean _shopListReplyReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        appManager = appManager.getInstance(this);
        userConfig = userConfig.getInstance(this);
        _locationMoitor = LocationMonitor.getInstance(this);

        // requestWindowFeature must be called before setContentView or Android throws; the
        // fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_payment_main);

        _headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

        _viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        _viewPager.setSwipeEnabled(false);

        _tabLayout = (TabLayout) findViewById(R.id.tabs);
        _tabLayout.setupWithViewPager(_viewPager);
        _tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.crOrangePlus));

        // Titles are in pager order, index 0 for the shop list and index 1 for the scanner, which
        // is the order setupViewPager adds them in.
        _tabTtitleList = new ArrayList<String>();
        _tabTtitleList.add(getResources().getString(R.string.payment_merchant));
        _tabTtitleList.add(getResources().getString(R.string.payment_scan));

        // init global data
        _memberId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        _lang = appManager.getAppLanauage().getLang();

        // payment method
        _stripeCustId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);

        // add on server response listener
        appManager.setOnServerResponseListener(this);

        // show loading message dialog
        _progressDialog = ProgressDialog.show(PaymentMainActivity.this, "",
                getString(R.string.loading_data_from_server), true);

        // create stripe customer id
        if ((_stripeCustId.equals("null") || _stripeCustId.equals(""))) {
            // Only one of the two Stripe requests is sent, and the reply to either one sets
            // _stripeReplyReceived.
            appManager.createStripeCustomerId(_memberId);
        }
        // check customer stripe payment method
        else {
            appManager.getStripePaymentMethodSize(_stripeCustId);
        }

        // Created here so setupViewPager can later put this same instance in the pager; the list
        // request goes out right away, alongside the Stripe request.
        _paymentShopListFragment = new PaymentShopListFragment();
        getPaymentShopList();
    }

    public void getPaymentShopList() {
        Location location = _locationMoitor.getUserLocation();
        // With no known location the request still goes out, using coordinates 0.0, 0.0.
        double latitude = location == null ? 0.0 : location.getLatitude();
        double longitude = location == null ? 0.0 : location.getLongitude();
        appManager.getPaymentShopList(latitude, longitude, _lang, _page);
    }

    @Override
    protected void onStart() {
        Log.d(DEBUG_TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(DEBUG_TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onRestart() {
        Log.d(DEBUG_TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onPause() {
        Log.d(DEBUG_TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(DEBUG_TAG, "onStop");
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        Log.d(DEBUG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(DEBUG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {


        // check if the top fragment is PaymentDetailFragment will close the current window
        int count = getFragmentManager().getBackStackEntryCount();
        // The top back stack entry's name is used as a fragment tag, so a match is found only for
        // fragments added with the same string as both tag and back stack name.
        String topTag = "";
        Fragment currentFragment;
        if (count > 0) {
            FragmentManager.BackStackEntry topFragment = getFragmentManager().getBackStackEntryAt(count - 1);
            topTag = topFragment.getName();
            currentFragment = getFragmentManager().findFragmentByTag(topTag);
            Log.d(DEBUG_TAG, "removeOverlayFragment: " + topTag);

            // Over a detail or scanner fragment, Back closes the whole activity;
            // super.onBackPressed still runs afterwards in every case.
            if (currentFragment instanceof PaymentDetailFragment || currentFragment instanceof ScanQRFragment) {
                this.finish();
            }
        }
        super.onBackPressed();
    }


    /*
    Header Fragment
     */
    @Override
    public void onHeaderButtonClick(int id) {
        switch (id) {
            // This is the only id handled, and it goes through onBackPressed so the back-stack
            // checks there apply.
            case R.id.header_button_more:
                onBackPressed();
                break;
        }
    }


    /*
    ViewPager
     */
    private void setupViewPager(ViewPager viewPager) {
        _viewPagerAdapter = new ViewPagerAdapter(getFragmentManager());
        // Insertion order sets tab order and has to match _tabTtitleList.
        _viewPagerAdapter.addFragment(_paymentShopListFragment, "PaymentShopListFragment");
        _viewPagerAdapter.addFragment(new ScanQRFragment(), "ScanQRFragment");
        viewPager.setAdapter(_viewPagerAdapter);
    }

    private void setupTabIcons() {
        // Runs after the adapter is set, so the linked TabLayout already has tabs to name; title i
        // goes to tab i.
        for (int i = 0; i < _tabTtitleList.size(); i++) {
            _tabLayout.getTabAt(i).setText(_tabTtitleList.get(i));
        }
    }

    @Override
    public void onServerResponse(byte[] aData) {

        // response data
        String mJsonResponse = new String(aData);
        // Each reply is a JSON object whose "from" field names the request it answers; a missing
        // required key throws JSONException and ends in the catch below.
        Log.d(DEBUG_TAG, mJsonResponse);

        try {
            JSONObject serverResponse = new JSONObject(mJsonResponse);

            String from = serverResponse.getString("from");

            if (from.equalsIgnoreCase("createStripeCustomerId")) {
                // The flag is set before success is checked, so a failed creation still counts as
                // the Stripe reply and lets the pager be built.
                _stripeReplyReceived = true;

                String success = serverResponse.getString("success");
                if (success.equals("1")) {
                    _stripeCustId = serverResponse.getString("data");
                    userConfig.setAppDataByKey(getResources().getString(R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID)
                            , serverResponse.getString("data"), UserConfig.SHARE_PREFERENCES_MODE_STRING);

                    // A customer created just now has no payment methods, so the size is set to 0
                    // without asking the server.
                    appManager.setPaymentMethodSize(0);

                    //update payment method fragment
                    Intent intent = new Intent();
                    intent.setAction("update_payment_method_size");
                    // The broadcast stays inside the app and tells receivers registered for this
                    // action that the payment method size has changed.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }

            } else if (from.equalsIgnoreCase("getPaymentMethodSize")) {
                _stripeReplyReceived = true;

                String data = serverResponse.getString("data");
                // "data" holds the count as decimal text; for example, "2" sets the size to 2.
                appManager.setPaymentMethodSize(Integer.parseInt(data));

                //update payment method fragment
                Intent intent = new Intent();
                intent.setAction("update_payment_method_size");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            } else if (from.equalsIgnoreCase("shopList")) {
                _shopListReplyReceived = true;

                String status = serverResponse.getString("status");
                String data = serverResponse.getString("data");
                // The value is not kept, but the call still makes a reply that lacks "nextpage"
                // throw into the catch.
                serverResponse.getString("nextpage");

                // A status other than "1" still counts as the shop-list reply but leaves the
                // stored list and the list page unchanged.
                if (status.equals("1")) {

                    // keep the whole response, as the list page parses it (as PaymentMainFragment does)
                    appManager.setPaymentShopListData(mJsonResponse);

                    // update on ui component
                    Intent intent = new Intent();
                    intent.setAction("update_payment_shop_list_fragment");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }

            // Once both flags are true the pager is set up, once: the list page asks for the shops
            // again when it resumes, and a new setup for its reply would resume it anew.
            // runOnUiThread runs the block at once when already on the UI thread, otherwise it
            // posts it.
            if (_stripeReplyReceived && _shopListReplyReceived) {
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (_viewPagerAdapter == null) {
                            setupViewPager(_viewPager);
                            setupTabIcons();
                        }
                        // The dialog is dismissed each time this runs, including on later replies
                        // after the pager already exists.
                        _progressDialog.dismiss();
                    }
                };
                runOnUiThread(myRunnable);
            }

        } catch (JSONException e) {
            // For a malformed reply, the payment method count is taken as 0 and the dialog closed;
            // the pager is not built on this path.
            appManager.setPaymentMethodSize(0);
            e.printStackTrace();
            _progressDialog.dismiss();
        }
    }

    @Override
    public void onServerError() {
        // A failed request is handled like a malformed reply: the count is 0, the loading dialog
        // is closed, and no pager is built.
        appManager.setPaymentMethodSize(0);
        _progressDialog.dismiss();
    }
}
