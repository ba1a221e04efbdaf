/*
 * Hosts a payment screen with two tabs, a merchant list and a QR scanner, and swaps child
 * fragments into R.id.fragment_container as tabs are selected. On each start it registers itself
 * as AppManager's server-response listener and shows a loading dialog. It then either creates a
 * Stripe customer id or fetches the payment-method count for the stored one. Replies are routed by
 * their "from" field, cached in AppManager and announced to child fragments through local
 * broadcasts. Scanning requires login, and the login, register and forgot-password screens are
 * chained through activity results that lead back to the scan tab.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMainFragment extends Fragment implements OnServerResponseListener {
    private static final String DEBUG_TAG = "PaymentMainFragment";

    // intent 搜尋條件
    public static final int INTENT_PAYMENT_TYPE_LIST = 0;
    /**
     * Both constants double as tab positions and as indexes into _tabTitleList, so the list tab
     * must stay at 0 and the scan tab at 1.
     */
    public static final int INTENT_PAYMENT_TYPE_SCAN = 1;


    /**
     * Boolean argument read in onCreate; when true the screen opens with the scan tab selected.
     */
    public static final String KEY_PAYMENT_SHOW_SCAN    = "payment_show_scan";
    public static final String KEY_PAYMENT_KEYWORD      = "payment_search_shop";

    private AppManager appManager;
    private UserConfig userConfig;
    private TabLayout _tabLayout;
    private ScanQRFragment _scanQRFragment;
    private HeaderFragment _headerFragment;
    private PaymentShopListFragment _paymentShopListFragment;
    private List<String> _tabTitleList;

    private String _lang;

    // stripe customer id
    private String _stripeCustId;

    // scan flag
    private boolean _showScan = false;
    // block init onCreateView question
    private boolean _blockInit = false;

    /**
     * Shared by init, onServerResponse and onServerError; init replaces it on every start.
     */
    private ProgressDialog _progressDialog;

    private String _memberId;

    /**
     * A true flag means that request group has nothing outstanding; init sets the Stripe flag to
     * false only when it sends a Stripe request, and the matching reply sets it back.
     */
    boolean _stripeReplyReceived = true;
    boolean _shopListReplyReceived = true;
    boolean askPermission = true;

    public PaymentMainFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appManager = AppManager.getInstance(getActivity());
        userConfig = UserConfig.getInstance(getActivity());

        // add header
        _headerFragment = (HeaderFragment)getFragmentManager().findFragmentById(R.id.content_fragment_header);
        // The header is looked up by id in the host's fragment manager, so this fragment must be
        // attached where that header already exists; it is set up here for shop search.
        _headerFragment.setHeaderTitle(null);
        _headerFragment.setSearchEnable(true);
        _headerFragment.setButtonsEnable(true, true);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.HOME);
        _headerFragment.setSearchMode(HeaderFragment.SearchMode.SHOP);

        // Member id and Stripe customer id come from preferences with an empty-string default, so
        // a missing value yields "" rather than null, which init relies on when it calls equals.
        _memberId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);

        _lang = appManager.getAppLanauage().getLang();

        _stripeCustId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        Log.i(DEBUG_TAG, "_stripeCustId: " + _stripeCustId);

        if (getArguments() != null) {
            _showScan = getArguments().getBoolean(KEY_PAYMENT_SHOW_SCAN, false);
        }

        // With the scan flag set, setupTabIcons adds the list tab first to an empty TabLayout,
        // which selects it and calls setFragment(0) before the scan tab is selected; _blockInit
        // makes that first call skip loading the list and then clears itself.
        if (_showScan) {
            _blockInit = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");



        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment_main, container, false);

        // xml setup
        _tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Selected and unselected tabs share one white text color.
        _tabLayout.setTabTextColors(getResources().getColor(R.color.crWhite), getResources().getColor(R.color.crWhite));
        _tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // tab title list
        _tabTitleList = new ArrayList<>();
        // Titles are filled here because setupTabIcons reads them from onStart, which runs after
        // onCreateView; their order must match the INTENT_PAYMENT_TYPE_* positions.
        _tabTitleList.add(getResources().getString(R.string.payment_merchant));
        _tabTitleList.add(getResources().getString(R.string.payment_scan));

        return view;
    }

    public void selectTab(int index) {
        // The index must name an existing tab; selecting goes through the tab listener, so
        // setFragment runs when the tab becomes newly selected.
        TabLayout.Tab tab = _tabLayout.getTabAt(index);
        tab.select();
    }

    @Override
    public void onStart() {
        Log.i(DEBUG_TAG, "onStart");
        super.onStart();

        // init runs on every start, so returning from login or any other activity repeats the
        // Stripe request and rebuilds the tabs.
        init();
    }

    public void init() {
        appManager.setOnServerResponseListener(this);

        // A dialog left over from an earlier start is dismissed first, so repeated starts do not
        // stack dialogs.
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
        _progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_data_from_server), true);

        if (appManager.checkMemberLogin()) {
            // Only a logged-in member starts a Stripe call. When nobody is logged in, _stripeReplyReceived
            // stays as it was and does not hold the dialog open.
            _stripeReplyReceived = false;
            // A stored value of the text "null" or an empty string means there is no customer id
            // yet, so one is created for the member; otherwise the payment-method count is fetched
            // for the stored id.
            if (_stripeCustId.equals("null") || _stripeCustId.equals("")) {
                //createStripeCustomerId
                appManager.createStripeCustomerId(_memberId);
            } else {
                //getPaymentMethodSize
                appManager.getStripePaymentMethodSize(_stripeCustId);
            }
        }

        // Rebuilding the tabs selects one of them, which loads its fragment through setFragment.
        setupTabIcons();
    }

    public void getPaymentShopList(String keyword) {

        // Requires the list fragment to exist, which happens only after the list tab has been
        // shown once; the search starts again at page 1.
        _paymentShopListFragment.setSearchKeyword(keyword);
        _paymentShopListFragment.getPaymentShopList(keyword, 1);
    }

    /**
     * 依 menu 點選動作載入 fregment 內容
     *
     * @param pos menu item position
     */
    public void setFragment(int pos) {

        // Fragments are created once and reused on later selections, except that a completed login
        // or registration replaces the scan fragment.
        switch (pos) {
            case INTENT_PAYMENT_TYPE_LIST :
                if (!_blockInit) {
                    if (_paymentShopListFragment == null) {
                        _paymentShopListFragment = new PaymentShopListFragment();
                    }
                    replaceFragment(_paymentShopListFragment);
                } else {
                    _blockInit = false;
                }
                break;

            case INTENT_PAYMENT_TYPE_SCAN:
                // Scanning needs a logged-in member. Otherwise login opens with request code 1002,
                // and onActivityResult returns to scan once login succeeds. The scan flag is
                // cleared first, so the onStart that follows a closed login shows the list.
                if (appManager.checkMemberLogin()) {
                    if (_scanQRFragment == null) {
                        _scanQRFragment = new ScanQRFragment();
                    }

                    replaceFragment(_scanQRFragment);
                } else {
                    _showScan = false;
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, ActivityCode.LOGIN);
                }
                break;

            default:
                break;
        }
    }

    /**
     * replace fragment_container by fragment
     *
     * @param fragment want to replace fragment
     */
    public void replaceFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The class name is used as the transaction tag, so each child type gets one fixed tag.
        fragmentTransaction.replace(R.id.fragment_container, fragment, fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    private void setupTabIcons() {
        Log.i(DEBUG_TAG, "setupTabIcons");
        // Existing tabs are cleared so that each call from init leaves exactly two tabs.
        _tabLayout.removeAllTabs();

        // The tab added with true becomes selected and fires onTabSelected, loading its fragment;
        // for example, with _showScan false, tab 0 is selected and the shop list loads.
        if (_showScan) {
            _tabLayout.addTab(_tabLayout.newTab().setText(_tabTitleList.get(INTENT_PAYMENT_TYPE_LIST)));
            _tabLayout.addTab(_tabLayout.newTab().setText(_tabTitleList.get(INTENT_PAYMENT_TYPE_SCAN)), true);

        } else {
            _tabLayout.addTab(_tabLayout.newTab().setText(_tabTitleList.get(INTENT_PAYMENT_TYPE_LIST)), true);
            _tabLayout.addTab(_tabLayout.newTab().setText(_tabTitleList.get(INTENT_PAYMENT_TYPE_SCAN)));
        }

    }

    // OnServerResponseListener implements
    @Override
    public void onServerResponse(byte[] responseData) {
        // Replies are JSON objects whose "from" field names the request; a missing field or
        // invalid JSON lands in the catch below, which closes the dialog.
        String jsonData = new String(responseData);
        String from;

        try {
            JSONObject obj = new JSONObject(jsonData);
            from = obj.getString("from");

            if (from.equalsIgnoreCase("createStripeCustomerId")) {
                Log.i(DEBUG_TAG, "jsonData: " + jsonData);
                _stripeReplyReceived = true;
                // On success ("1") the new id is kept in memory and preferences, so later starts
                // fetch its payment-method count instead of creating another id; the count is set
                // to 0 and listeners are told to refresh.
                if (obj.getString("success").equals("1")) {

                    _stripeCustId = obj.getString("data");
                    userConfig.setAppDataByKey(getResources().getString(R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID), obj.getString("data"), UserConfig.SHARE_PREFERENCES_MODE_STRING);
                    Log.i(DEBUG_TAG, "api return _stripeCustId: " +_stripeCustId);
                    appManager.setPaymentMethodSize(0);
                    Intent intent = new Intent();
                    intent.setAction("update_payment_method_size");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }

            } else if (from.equalsIgnoreCase("getPaymentMethodSize")) {
                _stripeReplyReceived = true;
                String data = obj.getString("data");
                Log.i(DEBUG_TAG, "data: " + data);
                // data must be a decimal string; for example "2" stores a count of 2 before the
                // update broadcast.
                appManager.setPaymentMethodSize(Integer.parseInt(data));

                Intent intent = new Intent();
                intent.setAction("update_payment_method_size");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            } else if (from.equalsIgnoreCase("shopList")) {
                _shopListReplyReceived = true;

                // Shop list and shop search replies are handled alike: the whole JSON text is
                // cached and the list fragment is told to reload it, while any status other than
                // "1" only marks the reply as received.
                if (obj.getString("status").equals("1")) {
                    appManager.setPaymentShopListData(jsonData);

                    Intent intent = new Intent();
                    intent.setAction("update_payment_shop_list_fragment");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }

            } else if (from.equalsIgnoreCase("shopSearch")) {
                _shopListReplyReceived = true;

                if (obj.getString("status").equals("1")) {
                    appManager.setPaymentShopListData(jsonData);
                    Intent intent = new Intent();
                    intent.setAction("update_payment_shop_list_fragment");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            } else if (from.equalsIgnoreCase("memberprofile")) {

                // Member profile replies touch no reply flag, so they never hold the dialog open;
                // only their data field is cached.
                if (obj.getString("status").equals("1")) {
                    String data = obj.getString("data");
                    appManager.setPaymentShopListMemberData(data);
                    Intent intent = new Intent();
                    intent.setAction("update_payment_shop_list_fragment_member_data");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            } else {
                Log.i(DEBUG_TAG, "from: " + from + " :: " + jsonData);


                // Unrecognized replies close the dialog at once only on status "-1"; other
                // statuses leave it to the flag check below.
                if (obj.getString("status").equals("-1")) {

                    _progressDialog.dismiss();
                }
            }


            // The dialog closes only once both request groups have answered. _stripeReplyReceived covers the
            // Stripe customer or payment-method call and _shopListReplyReceived covers the shop list or shop
            // search. Each branch above sets its own flag back to true.
            if (_stripeReplyReceived && _shopListReplyReceived) {
                _progressDialog.dismiss();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            _progressDialog.dismiss();
        }

    }

    @Override
    public void onServerError() {
        Log.i(DEBUG_TAG, "-------------------------- Error ------------------------");
        // Any server error zeroes the cached payment-method count and closes the dialog, whichever
        // requests are still outstanding.
        appManager.setPaymentMethodSize(0);
        _progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.w(DEBUG_TAG, "onActivityResult: " + requestCode);
        LoginActivity.Tag tagLogin;
        RegisterActivity.Tag tagRegister;

        switch (requestCode) {
            case ActivityCode.LOGIN:
                tagLogin = LoginActivity.Tag.BACK;
                // With no result intent the tag stays BACK and nothing happens; a result intent is
                // expected to carry an intentTag extra.
                if (intent != null) {
                    tagLogin = (LoginActivity.Tag) intent.getSerializableExtra("intentTag");
                }
                switch (tagLogin) {
                    case LOG_IN_SUCCEEDED:
                        // A fresh scan fragment is created and the scan tab selected; setFragment
                        // then finds the member logged in and shows the scanner.
                        _scanQRFragment = new ScanQRFragment();
                        selectTab(INTENT_PAYMENT_TYPE_SCAN);
                        break;
                    case REGISTER:
                        // The email and msg extras from the login result are forwarded to the
                        // register screen.
                        showRegister(intent);
                        break;
                    case FORGET_PASSWORD:
                        showForgetPassword();
                        break;
                    default:
                        break;
                }
                break;
            case ActivityCode.REGISTER:
                tagRegister = RegisterActivity.Tag.BACK;

                if (intent != null) {
                    tagRegister = (RegisterActivity.Tag) intent.getSerializableExtra("intentTag");
                }
                switch (tagRegister) {
                    case CREATE_SUCCEEDED:
                        // The same path as a successful login: a new scanner fragment, shown
                        // through tab selection.
                        _scanQRFragment = new ScanQRFragment();
                        selectTab(INTENT_PAYMENT_TYPE_SCAN);
                        break;
                    case LOGIN:
                        // Register and login can hand off to each other repeatedly, and each
                        // result comes back here under its own request code.
                        showLogin();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    private void showLogin() {
        final Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, ActivityCode.LOGIN);

    }

    private void showRegister(Intent in) {
        final Intent intent = new Intent(getActivity(), RegisterActivity.class);
        // in is the login result intent, which is non-null whenever the REGISTER tag was read from
        // it.
        intent.putExtra("email", in.getStringExtra("email"));
        intent.putExtra("msg", in.getStringExtra("msg"));
        startActivityForResult(intent, ActivityCode.REGISTER);
    }

    private void showForgetPassword() {
        final Intent intent = new Intent(getActivity(), ForgetPasswordActivity.class);
        startActivityForResult(intent, ActivityCode.FORGET_PASSWORD);
    }

}
