/*
 * Hosts one of several screens in a single full-screen activity, choosing which fragment goes into
 * the container from the "from" extra of the starting intent. An optional "key_data" extra marks
 * where the user came from. A shared header fragment is set up per screen, and its button clicks
 * and the back key run through onHeaderButtonClick and onBackPressed, which read the same three
 * fields (_currentPage, _currentFragment, _keyData) to decide whether to swap fragments, go back
 * or jump to ContentActivity. The payment-method screens swap between the list and the add form in
 * place rather than through the back stack, so their back handling is done by hand. Coupon
 * selections are stored on AppManager and shown as a detail fragment pushed on the back stack,
 * while a settings toggle starts or stops LocationMonitorService after asking for location
 * permissions when needed.
 */
package com.lanvizo.groupbuyer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.database.DealCoupon;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.LocationMonitorService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener interfaces so it can receive header button clicks, setting changes and
 * coupon selections; each callback is handled below.
 */
public class FragmentContainerActivity extends Activity implements HeaderFragment.OnButtonClickListener, SettingsFragment.OnSettingOptionSelectListener, CouponsFragment.OnCouponSelectListener {
    public static final String DEBUG_TAG = "FragContainerActivity";

    /**
     * Intent extra key whose value picks the screen in onCreate; it must equal one of the page
     * constants below, otherwise no fragment is placed and the container stays empty.
     */
    public static final String KEY_FROM_PAGE = "from";

    /**
     * Intent extra key for a source marker; its value is compared with "from_register",
     * "from_payment_method" and "from_scan" to change header buttons and back behaviour.
     */
    public static final String KEY_DATA = "key_data";

    /**
     * Page values accepted for KEY_FROM_PAGE; each maps to one case of the switch in onCreate.
     */
    public static final String MEMBER_DETAIL = "member_detail";
    public static final String COUPON = "coupon";
    public static final String GROUPDOLLAR_DETAIL = "groupdollar_detail";
    public static final String WELCOME_GIFT = "welcome_gift";
    public static final String REBATE_DESCRIPTION = "rebate_desc";
    public static final String MISSION = "mission";
    public static final String REDEEM = "redeem";
    public static final String COMMENT = "comment";
    public static final String PAYMENT_TUTORIAL = "payment_tutorial";
    public static final String ABOUT = "about";
    public static final String POLICY = "policy";
    public static final String SETTING = "setting";
    public static final String PAYMENT_PASSWORD = "payment_password";

    /**
     * These two pages are also checked by name in onBackPressed and onHeaderButtonClick, so the
     * payment list and the add-card form can replace each other inside this activity.
     */
    public static final String PAYMENT_METHOD = "payment_method";
    public static final String CREDIT_CARD = "credit_card";

    /**
     * Overlay shown by showPaymentTutorialLayout and hidden again by a tap on itself.
     */
    private LinearLayout _tutorialLayout;

    private AppManager appManager;
    private UserConfig userConfig;
    private HeaderFragment _headerFragment;

    /**
     * Page chosen at start from KEY_FROM_PAGE; it is never changed afterwards, even when the
     * header payment button swaps fragments.
     */
    private String _currentPage;
    /**
     * Fragment this class last put in the container; the coupon detail added in showCouponDetail
     * does not update it.
     */
    private Fragment _currentFragment;
    /**
     * Source marker from KEY_DATA; it starts as "" so the equals checks in the back and header
     * handlers work when the extra is absent.
     */
    private String _keyData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide status bar
        this.setContentView(R.layout.activity_fragment_container);

        // The header is a static fragment in the layout, found by id; the layout must contain it
        // or the calls below fail with a NullPointerException.
        _headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);   // 設定標題的左邊為 Back
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);

        _tutorialLayout = (LinearLayout) findViewById(R.id.payment_method_tutorial);
        // Tapping the tutorial overlay dismisses it.
        _tutorialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPaymentTutorialLayout(false);
            }
        });

        appManager = AppManager.getInstance(this);
        userConfig = UserConfig.getInstance(this);
        _keyData = "";
        // Extras are null when the activity is started without any; then no page is chosen and the
        // container stays empty.
        Bundle activityBundle = getIntent().getExtras();
        // One bundle serves as arguments for whichever case runs; CREDIT_CARD and the new-password
        // branch create their own instead.
        Bundle bundle = new Bundle();
        if (activityBundle != null) {
            if (activityBundle.containsKey(KEY_DATA))
                _keyData = activityBundle.getString(KEY_DATA);

            if (activityBundle.containsKey(KEY_FROM_PAGE)) {
                _currentPage = activityBundle.getString(KEY_FROM_PAGE);

                // Each case replaces the container content and tags the fragment with its class
                // name; only some cases set a header title, and the others keep the header as it
                // is.
                switch (_currentPage) {
                    case MEMBER_DETAIL:
                        _currentFragment = new MemberDetailFragment();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, MemberDetailFragment.class.getName()).commit();
                        break;

                    case COUPON:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_MY_COUPON));

                        // Coupons open on the LATEST display type; a selection comes back through
                        // onCouponSelect.
                        CouponsFragment couponFragment = new CouponsFragment();
                        bundle.putSerializable("intentCouponType", CouponsFragment.DisplayType.LATEST);
                        couponFragment.setArguments(bundle);
                        _currentFragment = couponFragment;
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, CouponsFragment.class.getName()).commit();
                        break;

                    case GROUPDOLLAR_DETAIL:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.HEADER_TITLE_GROUPDOLLAR_TRANSACTION));

                        _currentFragment = new GroupDollarTransactionFragment();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, GroupDollarTransactionFragment.class.getName()).commit();
                        break;

                    case WELCOME_GIFT:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.welcome_gift));

                        // Reads the stored app content string (default ""), parses it as JSON and
                        // takes the "gifts" field as the page address. If the value is empty, is
                        // not JSON or lacks the field, the exception is swallowed and the web view
                        // gets "". For example, a stored "{}" throws on getString("gifts"),
                        // leaving gift_link as "".
                        String welcome_gift = (String) userConfig.getAppDataByKey(getResources().getString(R.string.INITIAL_APP_CONTENT), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
                        String gift_link = "";
                        try {
                            JSONObject giftObj = new JSONObject(welcome_gift);
                            gift_link = giftObj.getString("gifts");
                        } catch (JSONException e) {
                        }

                        _currentFragment = new WebViewFragment();
                        bundle.putSerializable("intent_key_url", gift_link);
                        _currentFragment.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, WebViewFragment.class.getName()).commit();
                        break;

                    case REBATE_DESCRIPTION:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.rebate_desc));
                        // Same lookup as the welcome gift case, but the address comes from the
                        // "rebate_introduction" field, with "" on any parse failure.
                        String rebate_desc = (String) userConfig.getAppDataByKey(getResources().getString(R.string.INITIAL_APP_CONTENT), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
                        String rebate_link = "";
                        try {
                            JSONObject rebateObj = new JSONObject(rebate_desc);
                            rebate_link = rebateObj.getString("rebate_introduction");
                        } catch (JSONException e) {
                        }

                        _currentFragment = new WebViewFragment();
                        bundle.putSerializable("intent_key_url", rebate_link);
                        _currentFragment.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, WebViewFragment.class.getName()).commit();
                        break;

                    case MISSION:
                        _currentFragment = new MissionsFragment();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, MissionsFragment.class.getName()).commit();
                        break;

                    case PAYMENT_METHOD:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.payment_method_setting));
                        // This page shows the header's payment button, whose click is handled in
                        // onHeaderButtonClick to open the add form.
                        _headerFragment.setButtonRightIcon(HeaderFragment.Tag.PAYMENT_METHOD);
                        _headerFragment.setButtonsEnable(true, true);

                        _currentFragment = new PaymentMethodListFragment();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, PaymentMethodListFragment.class.getName()).commit();
                        break;

                    case CREDIT_CARD:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.payment_add_payment_method_title));
                        _headerFragment.setButtonsEnable(true, false);

                        Fragment paymentMethodFragment = new PaymentMethodFragment();
                        bundle = new Bundle();
                        // KEY_DATA is read again here and passed to the form as "key_from"; when
                        // it is "from_register", both header buttons are disabled.
                        if (activityBundle.containsKey(KEY_DATA)) {
                            _keyData = activityBundle.getString(KEY_DATA);
                            bundle.putSerializable("key_from", _keyData);

                            if (_keyData.equals("from_register")) {
                                _headerFragment.setButtonsEnable(false, false);
                            }
                        }
                        paymentMethodFragment.setArguments(bundle);
                        _currentFragment = paymentMethodFragment;
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, PaymentMethodFragment.class.getName()).commit();
                        break;

                    case REDEEM:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.PROFILE_GROUP_DOLLAR_RECHARGE));

                        _currentFragment = new GroupDollarRechargeFragment();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, GroupDollarRechargeFragment.class.getName()).commit();
                        break;

                    case COMMENT:
                        _currentFragment = new CommentHistoryFragment();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, CommentHistoryFragment.class.getName()).commit();
                        break;

                    case PAYMENT_TUTORIAL:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_PAYMENT_TUTORIAL));

                        bundle.putSerializable("intentCompanyInfo", CompanyInfoFragment.Type.PAYMENT_TUTORIAL);
                        CompanyInfoFragment paymentTutorialFragment = new CompanyInfoFragment();
                        paymentTutorialFragment.setArguments(bundle);
                        _currentFragment = paymentTutorialFragment;
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, CompanyInfoFragment.class.getName()).commit();
                        break;

                    case ABOUT:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_ABOUT));

                        bundle.putSerializable("intentCompanyInfo", CompanyInfoFragment.Type.ABOUT_US);
                        CompanyInfoFragment aboutUsFragment = new CompanyInfoFragment();
                        aboutUsFragment.setArguments(bundle);
                        _currentFragment = aboutUsFragment;
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, CompanyInfoFragment.class.getName()).commit();
                        break;

                    case POLICY:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_POLICY));

                        bundle.putSerializable("intentCompanyInfo", CompanyInfoFragment.Type.POLICY);
                        CompanyInfoFragment policyFragment = new CompanyInfoFragment();
                        policyFragment.setArguments(bundle);
                        _currentFragment = policyFragment;
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, CompanyInfoFragment.class.getName()).commit();
                        break;

                    case SETTING:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.SIDE_MENU_SETTINGS));

                        _currentFragment = new SettingsFragment();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, SettingsFragment.class.getName()).commit();
                        break;

                    case PAYMENT_PASSWORD:
                        _headerFragment.setHeaderTitle(getResources().getString(R.string.setting_payment_password));
                        // The stored flag decides which screen opens. Exactly "1" opens
                        // PaymentPasswordFragment, and any other value, including the default "",
                        // opens the new-password form with an empty "current_pwd".
                        String has_payment_pwd = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_HAS_PAYMENT_PWD), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
                        if (has_payment_pwd.equals("1")) {
                            _currentFragment = new PaymentPasswordFragment();
                            getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, PaymentPasswordFragment.class.getName()).commit();
                        } else {
                            Fragment newPasswordFragment = new PaymentPasswordNewFragment();
                            bundle = new Bundle();
                            bundle.putSerializable("current_pwd","");
                            // As in CREDIT_CARD, the source marker is forwarded as "key_from", and
                            // "from_register" disables both header buttons.
                            if (activityBundle.containsKey(KEY_DATA)) {
                                _keyData = activityBundle.getString(KEY_DATA);
                                bundle.putSerializable("key_from", _keyData);

                                if (_keyData.equals("from_register")) {
                                    _headerFragment.setButtonsEnable(false, false);
                                }
                            }
                            newPasswordFragment.setArguments(bundle);
                            _currentFragment = newPasswordFragment;
                            getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, PaymentPasswordNewFragment.class.getName()).commit();
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onSettingOptionSelect(int key) {
    }

    @Override
    public void onSettingOptionValueChanged(int key, Object value) {
        // Only the location notification toggle is handled; other keys are ignored. The value is
        // unboxed to boolean, so a non-Boolean value throws ClassCastException.
        switch (key) {
            case R.id.settings_toggle_location_notification:
                boolean toggled = (boolean) value;
                // The preference is saved before the service is toggled, so it records the user's
                // choice even if the permission request that follows is denied.
                appManager.savePreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", toggled);
                toggleLocationService(toggled);
                break;
        }
    }

    /**
     * Starts the location service only if both location permissions are already granted. Otherwise
     * it asks for the missing ones under request code 3, and onRequestPermissionsResult starts the
     * service once all are granted. Turning the setting off always stops the service.
     */
    private void toggleLocationService(boolean toggle) {
        Log.d(DEBUG_TAG, "toggleLocationService: " + toggle);
        // The same intent serves both start and stop, since both identify the service by its
        // class.
        Intent serviceIntent = new Intent(this, LocationMonitorService.class);

        // Collects only the permissions not yet granted, so the request may hold one or both.
        List<String> reqList = new ArrayList<>();
        if (toggle) {
            if (!appManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Log.i(getClass().getName(), "PERMISSION_ACCESS_COARSE_LOCATION has not permission");
                reqList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!appManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.i(getClass().getName(), "PERMISSION_ACCESS_FINE_LOCATION has not permission");
                reqList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (reqList.size() > 0) {
                ActivityCompat.requestPermissions(this, reqList.toArray(new String[reqList.size()]), 3);
            } else {
                startService(serviceIntent);
            }
        } else {
            stopService(serviceIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 3 matches the request made in toggleLocationService, and an empty result array, as
        // when the request is interrupted, is ignored. Every entry must be granted: for example,
        // results of granted and denied return without starting the service.
        if (requestCode == 3 && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // A fresh intent for the same service class as the one built in toggleLocationService.
            startService(new Intent(this, LocationMonitorService.class));
        }
    }

    @Override
    public void onCouponSelect(DealCoupon coupon) {
        // The coupon is kept on the shared AppManager; the detail fragment is created without
        // arguments of its own.
        AppManager.getInstance(this).setSelectedCoupon(coupon);
        showCouponDetail();
    }

    private void showCouponDetail() {
        CouponDetailFragment couponFragment = new CouponDetailFragment();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The detail is added on top of the coupon list rather than replacing it, and it is put on
        // the back stack. The back key, which reaches super.onBackPressed for this page, pops it
        // and shows the list again.
        fragmentTransaction.add(R.id.fragment_container, couponFragment, CouponDetailFragment.class.getName());
        fragmentTransaction.addToBackStack(CouponDetailFragment.class.getName());
        fragmentTransaction.commit();
    }

    //  //////////////////// Interface Implement ////////////////////
    @Override
    public void onHeaderButtonClick(int id) {
        switch (id) {
            case R.id.header_button_more:
                // A user coming from registration is sent to ContentActivity. CLEAR_TOP drops
                // activities above an existing ContentActivity in the task, and this activity
                // finishes.
                if (_keyData.equals("from_register")) {
                    Intent intent = new Intent(this, ContentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // On the add-card form the button reuses onBackPressed, which may return to
                    // the payment list instead of closing.
                    if (_currentFragment instanceof PaymentMethodFragment) {
                        onBackPressed();
                    } else {
                        finish();
                    }
                }

                break;

            case R.id.header_button_payment:
                // Only the payment method page opens the add form. The form gets
                // "from_payment_method" as its source, but _keyData and _currentPage stay
                // unchanged, so onBackPressed takes the PAYMENT_METHOD branch and rebuilds the
                // list.
                if (_currentPage.equals(PAYMENT_METHOD)) {
                    _headerFragment.setHeaderTitle(getResources().getString(R.string.payment_add_payment_method_title));
                    _headerFragment.setButtonsEnable(true, false);

                    _currentFragment = new PaymentMethodFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("key_from", "from_payment_method");

                    _currentFragment.setArguments(bundle);
                    // replace without addToBackStack, so getting back to the list depends on
                    // onBackPressed rather than the fragment back stack.
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, PaymentMethodFragment.class.getName()).commit();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The registration source overrides every page, so back always leads to ContentActivity.
        if (_keyData.equals("from_register")) {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // The add-card page opened with "from_payment_method" goes back to the list instead of
            // leaving; any other source gets the default back behaviour.
            if (_currentPage.equals(CREDIT_CARD)) {
                if (_keyData.equals("from_payment_method")) {   //  from Payment method
                    _headerFragment.setHeaderTitle(getResources().getString(R.string.payment_method_setting));
                    _headerFragment.setButtonRightIcon(HeaderFragment.Tag.PAYMENT_METHOD);
                    _headerFragment.setButtonsEnable(true, true);

                    _currentFragment = new PaymentMethodListFragment();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, PaymentMethodListFragment.class.getName()).commit();
                } else if (_keyData.equals("from_register")) {      //  from Register page
                    super.onBackPressed();
                } else if (_keyData.equals("from_scan")) {          //   from Scan page
                    super.onBackPressed();
                } else {
                    super.onBackPressed();
                }
            } else if (_currentPage.equals(PAYMENT_METHOD)) {
                // On the payment page, back leaves normally while the list is shown. Any other
                // fragment here is the add form opened from the header button, so back rebuilds
                // the list in its place.
                if (_currentFragment instanceof PaymentMethodListFragment) {
                    super.onBackPressed();
                } else {
                    _headerFragment.setHeaderTitle(getResources().getString(R.string.payment_method_setting));
                    _headerFragment.setButtonRightIcon(HeaderFragment.Tag.PAYMENT_METHOD);
                    _headerFragment.setButtonsEnable(true, true);

                    _currentFragment = new PaymentMethodListFragment();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, _currentFragment, PaymentMethodListFragment.class.getName()).commit();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    //  //////////////////// Custom Function ////////////////////
    public void showPaymentTutorialLayout(boolean bnShow) {
        if (bnShow) {
            _tutorialLayout.setVisibility(View.VISIBLE);
        } else {
            _tutorialLayout.setVisibility(View.GONE);
        }
    }
}
