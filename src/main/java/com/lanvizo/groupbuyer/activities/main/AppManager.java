package com.lanvizo.groupbuyer.activities.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.database.DealCoupon;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.Gift;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton that holds the application context, stored app settings, the current
 * selection and cached list data. It also receives NetworkManager connection callbacks.
 */
public class AppManager implements NetworkManager.ConnectionListener {

    public static final String INTENT_TAG = "intentTag";
    public static final String INTENT_ERROR = "intentError";
    public static final String INTENT_SUCCESS = "intentSuccess";
    public static final String INTENT_DATA_OBJECT = "intentDataObject";
    public static final String INTENT_UPDATE_TYPE = "intentUpdateType";
    public static final String INTENT_APP_STATUS = "intentAppStatus";

    public static final String PREFS_DEAL_DATA_UPDATE_STAMP = "DealDataUpdateStamp";
    public static final String PREFS_DEAL_SEQUENCE_UPDATE_STAMP = "DealSequenceUpdateStamp";
    public static final String PREFS_DEAL_TOTAL_PURCHASE_UPDATE_STAMP = "DealTotalPurchaseUpdateStamp";
    public static final String PREFS_DEAL_LOCATION_UPDATE_STAMP = "DealLocationUpdateStamp";
    public static final String PREFS_DEAL_SUB_CATEGORY_UPDATE_STAMP = "DealSubCategoryUpdateStamp";
    public static final String PREFS_GIFT_DATA_UPDATE_STAMP = "GiftDataUpdateStamp";
    public static final String PREFS_MERCHANT_UPDATE_STAMP = "MerchantUpdateStamp";
    public static final String PREFS_LOCATION_NOTIFICATION_UPDATE_STAMP = "LocationNotificationUpdateStamp";
    public static final String PREFS_STATIC_DATA_UPDATE_STAMP = "StaticDataUpdateStamp";
    public static final String PREFS_GCM_NOTIFICATION_ID = "GcmNotificationId";
    public static final String PREFS_STAMP_NOTIFICATION_ID = "StampNotificationId";
    public static final String PREFS_STAMP_SYNC_STAMP = "StampSyncStamp";
    public static final String PREFS_COMPLETED_MISSIONS = "CompletedMissions";
    public static final String PREFS_FACEBOOK_USER_NAME = "FacebookUserName";
    public static final String PREFS_FACEBOOK_USER_ID = "FacebookUserId";

    public static final String PREFS_SELECTED_DEAL_ID = "SelectedDealId";
    public static final String PREFS_SELECTED_COUPON_ID = "SelectedCouponId";

    public static final String PREFS_ASSET_FILES_UPDATED = "AssetFiles_";

    public static final String PREFS_LAST_LOCATION = "lastLoc";
    public static final String PREFS_PM_LOCATION = "pmLoc";

    private static final String KEY_GCM_SENDER_ID = "GCM_SENDER_ID";
    private static final String KEY_CATEGORY_MENU_ICON_IMAGE_NAME = "SIDE_MENU_ICON_IMAGE_NAME";

    private static final String FILE_GLOBAL_SETTING = "global_setting.bz";
    private static final String FILE_USER_DATA = "user_data.bz";
    private static final String FILE_FILE_CONNECTION_QUEUE = "fcq.bz";

    private static final String KEY_CONNECT_API = "connectApi";
    private static final String KEY_FILE_TARGET = "fileTarget";

    private static final String FILE_HTML_DATA_ROOT = "APP_MANAGER_FILE_HTML_DATA_ROOT";
    private static final String FILE_COUPON_DATA_ROOT = "APP_MANAGER_FILE_COUPON_DATA_ROOT";
    private static final String FILE_DEAL_DATA_ROOT = "APP_MANAGER_FILE_DEAL_DATA_ROOT";
    private static final String FILE_GIFT_DATA_ROOT = "APP_MANAGER_FILE_GIFT_DATA_ROOT";
    private static final String FILE_MERCHANT_DATA_ROOT = "APP_MANAGER_FILE_MERCHANT_DATA_ROOT";
    private static final String FILE_MERCHANT_COUPON_DATA_ROOT = "APP_MANAGER_FILE_MERCHANT_COUPON_DATA_ROOT";
    private static final String FILE_MERCHANT_GIFT_DATA_ROOT = "APP_MANAGER_FILE_MERCHANT_GIFT_DATA_ROOT";
    private static final String FILE_MISSION_DATA_ROOT = "APP_MANAGER_FILE_MISSION_DATA_ROOT";
    private static final String FILE_JS_DATA_ROOT = "APP_MANAGER_FILE_JS_DATA_ROOT";
    private static final String FILE_CSS_DATA_ROOT = "APP_MANAGER_FILE_CSS_DATA_ROOT";
    private static final String FILE_LOCATION_NOTIFICATION_DATA_ROOT = "APP_MANAGER_FILE_LOCATION_NOTIFICATION_DATA_ROOT";
    private static final String FILE_GCM_DATA_ROOT = "APP_MANAGER_FILE_GCM_DATA_ROOT";
    private static final String FILE_FACEBOOK_DATA_ROOT = "APP_MANAGER_FILE_FACEBOOK_DATA_ROOT";
    private static final String FILE_FACEBOOK_PROFILE_FOLDER = "APP_MANAGER_FILE_FACEBOOK_PROFILE_FOLDER";

    private static final String FILE_HTML_PAYMENT_TUTORIAL = "APP_MANAGER_FILE_HTML_PAYMENT_TUTORIAL";
    private static final String FILE_HTML_DEAL_COUPON = "APP_MANAGER_FILE_HTML_DEAL_COUPON";
    private static final String FILE_HTML_DEAL_DESCRIPTION = "APP_MANAGER_FILE_HTML_DEAL_DESCRIPTION";
    private static final String FILE_HTML_DEAL_NEARBY = "APP_MANAGER_FILE_HTML_DEAL_NEARBY";
    private static final String FILE_HTML_MERCHANT = "APP_MANAGER_FILE_HTML_MERCHANT";
    private static final String FILE_HTML_ABOUT_US = "APP_MANAGER_FILE_HTML_ABOUT_US";
    private static final String FILE_HTML_POLICY = "APP_MANAGER_FILE_HTML_POLICY";

    private static final String PRODUCTION_API_PATH = "https://api.dealshop.example/v2/public/api/";
    private static final String TEST_API_PATH = "https://beta.dealshop.example/api/";
    private static final String TRAINING_API_PATH = "https://training-api.dealshop.example/v2/public/api/";
    private static final String DEFAULT_API_PATH = "https://api.dealshop.example/v2/public/api/";

    /**
     * Every endpoint below is built from DEFAULT_API_PATH when the class loads.
     * PRODUCTION_API_PATH, TEST_API_PATH and TRAINING_API_PATH do not affect them, so switching
     * servers means editing DEFAULT_API_PATH.
     */
    private static final String INITIAL_SETTING = DEFAULT_API_PATH + "initial/setting";

    private static final String GET_TRANSACTION_LIST_API = DEFAULT_API_PATH + "transaction/list";
    private static final String GET_TRANSACTION_HISTORY_API = DEFAULT_API_PATH + "transaction/history";
    private static final String GET_TRANSACTION_DETAIL_API = DEFAULT_API_PATH + "transaction/detail";
    private static final String GET_REBATE_TRANSACTION_LIST_API = DEFAULT_API_PATH + "rebate_transaction/list";
    private static final String GET_REBATE_TRANSACTION_DETAIL_LIST_API = DEFAULT_API_PATH + "rebate_transaction/detail";

    private static final String CREATE_BRAINTREE_PAYMENT_METHODS_API = DEFAULT_API_PATH + "braintree/paymentmethod/create";
    private static final String CREATE_BRAINTREE_PAYMENT_METHOD_NONCE_API = DEFAULT_API_PATH + "braintree/paymentmethodnone/create";
    private static final String GET_BRAINTREE_DEFAULT_PAYMENT_METHOD_API = DEFAULT_API_PATH + "braintree/paymentmethod/get/default";
    private static final String GET_BRAINTREE_PAYMENT_METHOD_SIZE_API = DEFAULT_API_PATH + "braintree/paymentmethod/size";
    private static final String GET_BRAINTREE_PAYMENT_METHODS_API = DEFAULT_API_PATH + "braintree/paymentmethod/get";
    private static final String BRAINTREE_TRANSACTION_API = DEFAULT_API_PATH + "braintree/transaction";
    private static final String MOBILE_PAYMENT_SIGNUP_API = DEFAULT_API_PATH + "member/signup";
    private static final String MOBILE_PAYMENT_LOGIN_API = DEFAULT_API_PATH + "member/login";
    private static final String MOBILE_PAYMENT_GET_TOKEN_API = DEFAULT_API_PATH + "member/token";
    private static final String PREPARE_TRANSACTION_API = DEFAULT_API_PATH + "transaction/before";
    private static final String UPDATE_TRANSACTION_API = DEFAULT_API_PATH + "transaction/update";
    private static final String TRANSACTIOIN_PROCESS = DEFAULT_API_PATH + "transaction/process";
    private static final String GET_MEMBER_PROFILE_API = DEFAULT_API_PATH + "member/profile";
    private static final String GET_MEMBER_PAYMENT_METHOD_LIST = DEFAULT_API_PATH + "member/paymentmethod/list";
    private static final String UPDATE_MEMBER_PAYMENT_PASSWORD = DEFAULT_API_PATH + "member/payment_pwd/update";
    private static final String GET_PAYMENT_SHOP_LIST = DEFAULT_API_PATH + "shop/list";
    private static final String GET_PAYMENT_SHOP_DETAIL = DEFAULT_API_PATH + "shop/detail";

    private static final String GET_SHOP_SEARCH_LIST = DEFAULT_API_PATH + "shop/search";
    private static final String GET_SHOP_SEARCH_LIST_V2 = DEFAULT_API_PATH + "shop/search/v2";

    private static final String CREATE_STRIPE_CUSTOMER_ID = DEFAULT_API_PATH + "stripe/customer/create";
    private static final String CREATE_STRIPE_PAYMENT_METHOD = DEFAULT_API_PATH + "stripe/paymentmethods/create";
    private static final String DELETE_STRIPE_PAYMENT_METHOD = DEFAULT_API_PATH + "stripe/paymentmethods/delete";
    private static final String GET_STRIPE_PAYMENT_METHODS_LIST = DEFAULT_API_PATH + "stripe/paymentmethods/list";
    private static final String GET_STRIPE_PAYMENT_METHOD_SIZE = DEFAULT_API_PATH + "stripe/paymentmethod/size";
    private static final String UPDATE_STRIPE_DEFAULT_PAYMENT_METHOD = DEFAULT_API_PATH + "stripe/paymentmethod/update/default";

    private static final String ADD_FRIEND_API = DEFAULT_API_PATH + "friends/add";
    private static final String UPDATE_FRIEND_FACEBOOK_API = DEFAULT_API_PATH + "friends/fb/list";
    private static final String SEARCH_FRIEND_API = DEFAULT_API_PATH + "friends/search";
    private static final String GET_FRIEND_LIST_API = DEFAULT_API_PATH + "friends/list";
    private static final String GET_FRIEND_PENDING_LIST_API = DEFAULT_API_PATH + "friends/pending";
    private static final String UPDATE_FRIEND_RESPONSE_API = DEFAULT_API_PATH + "friends/response";

    private static final String DEBUG_TAG = "AppManager";
    private static final String DEFAULT_STATIC_STAMP = "APP_MANAGER_DEFAULT_STATIC_STAMP";
    private static final String DEFAULT_UPDATE_STAMP = "APP_MANAGER_DEFAULT_UPDATE_STAMP";
    private static final String PREFS_GCM_REG_ID = "GcmRegId";
    private static final String PREFS_GCM_APP_VERSION = "GcmAppVersion";
    private static final String PREFS_GCM_ON_SERVER_EXPIRATION_TIME = "GcmServerExpirationTime";
    private static String _dealTimeStamp = null;

    private static int _backgroundCount = 0;

    private static boolean _isRedeemInProgressing = false;

    private Handler mHandler;

    private DealDetail _selectedDeal;
    private DealCoupon _selectedCoupon;
    private Gift _selectedGift;
    private GlobalSetting _globalSetting;
    private User _loggedInUser;

    private Context _context;
    private static AppManager _appManager;

    private float _appDataVersion;
    private AppSetting.Language _appLanguage;
    private boolean _isMute;
    private ImageLoader _imgLoader;

    private boolean _dealDataUpdating;
    private boolean _dealSequenceUpdating;
    private boolean _dealTotalPurchasedUpdating;

    private String _paymentShopListData, _paymentShopListMemberData, _friendListData, _friendPendingListData;

    /**
     * Always prints at least one integer digit and exactly two decimals, for example 0.5 becomes
     * "0.50" and 12.456 becomes "12.46". A DecimalFormat instance is not thread-safe.
     */
    private DecimalFormat _decimalFormat = new DecimalFormat("#0.00");

    private Activity mActivity;

    private int _paymentMethod;

    private Fragment mFragment;

    private Boolean _bnCheckingPermissionStatus = false;

    private int _friendCurrentTab = 0;

    private Boolean bnFriendListAPI = false;

    private List<String> _categoryList = new ArrayList<String>();

    private List<String> _regionList = new ArrayList<String>();

    private HashMap<String , Object> _categoryData = new HashMap<String, Object>();

    private HashMap<String , Object> _regionData = new HashMap<String, Object>();

    private HashMap<String , List<String>> _areaList = new HashMap<String, List<String>>();

    private HashMap<String , HashMap<String , Object>> _areaData = new HashMap<String, HashMap<String , Object>>();

    private UserConfig userConfig;
    /**
     * Defaults for a fresh install. 1.0f is the data version that readAppData compares against the
     * stored one.
     */
    public void loadDefaultData() {

        _appDataVersion = 1.0f;
        _appLanguage = AppSetting.Language.CHINESE_TRADITIONAL;
        _isMute = false;
    }

    /**
     * Writes the in-memory version, language ordinal and mute flag to the app preferences in one
     * commit.
     */
    public void saveAppData() {

        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences preferences = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putFloat("APP_SETTING_DATAVERSION", _appDataVersion);
        editor.putInt("APP_SETTING_LANGUAGE", _appLanguage.ordinal());
        editor.putBoolean("APP_SETTING_VOLUME", _isMute);

        editor.commit();
    }

    public boolean readAppData() {

        boolean isDataVersionCorrect = false;

        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences preferences = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        float appDataVersion = preferences.getFloat("APP_SETTING_DATAVERSION", 0.0f);
        // Exact float comparison works because the same literal is written and read back. On a
        // first run the stored default 0.0f never matches 1.0f, so the caller saves defaults.
        // Raising _appDataVersion in loadDefaultData discards stored language and mute settings on
        // the next start.
        if (appDataVersion == _appDataVersion) {
            // The language is stored by ordinal, so reordering or removing AppSetting.Language
            // values changes the meaning of saved data. A stored index past the end throws
            // ArrayIndexOutOfBoundsException.
            _appLanguage = AppSetting.Language.values()[preferences.getInt("APP_SETTING_LANGUAGE", AppSetting.Language.CHINESE_TRADITIONAL.ordinal())];
            _isMute = preferences.getBoolean("APP_SETTING_VOLUME", false);
            isDataVersionCorrect = true;
        }

        return isDataVersionCorrect;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //
    // Instantiate Functions
    //
    /////////////////////////////////////////////////////////////////////////////////////

    private AppManager(Context ct) {

        Log.d("AppManager", "Init: " + ct);

        _context = ct;
        initHelpers();

        // loadDefaultData must run before readAppData. readAppData compares against the
        // _appDataVersion set here and keeps these defaults when versions differ.
        loadDefaultData();

        boolean isDataVersionCorrect = readAppData();
        if (!isDataVersionCorrect) // if app data version is different
        {
            saveAppData();
        }

        loadUserSettings();

        setupLocale();

        // A failed login must not abort construction. Every exception is logged and the remaining
        // setup steps still run.
        try {
            loginBzServer();
        } catch (SecurityException e) {
            Log.i(getClass().getName(), "Catch Security Exception but skip");

        } catch (Exception e) {
            Log.i(getClass().getName(), "Error:");
            e.printStackTrace();
        }

        loadFileConnectionQueue();

        removeOutdatedDataAndFiles();
        upgradeAssetFiles();

        userConfig = UserConfig.getInstance(_context);

        // new Handler() binds to the Looper of the constructing thread and throws if that thread
        // has none. The first getInstance call must therefore come from a thread with a Looper.
        mHandler = new Handler();
    }

    /**
     * Only the static reference is cleared, and the next getInstance builds a fresh instance. The
     * static fields _dealTimeStamp, _backgroundCount and _isRedeemInProgressing keep their values
     * across a release.
     */
    public void releaseInstance() {

        releaseHelpers();

        _appManager = null;

        Log.d("AppManager", "Release");
    }

    /*
     * Static Singleton Instance
     */

    public static synchronized AppManager getInstance(Context ct) {

        if (_appManager != null)
            return _appManager;

        _appManager = new AppManager(ct);

        return _appManager;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //
    // AppSetting Functions
    //
    /////////////////////////////////////////////////////////////////////////////////////

    public AppSetting.Language getAppLanauage() {

        return _appLanguage;
    }


    public GlobalSetting getGlobalSetting() {

        return _globalSetting;
    }

    public User getLoggedInUser() {

        return _loggedInUser;
    }
    /////////////////////////////////////////////////////////////////////////////////////
    //
    // Deal Functions
    //
    /////////////////////////////////////////////////////////////////////////////////////

    public DealDetail getSelectedDeal() {

        return _selectedDeal;
    }

    public void setSelectedDeal(DealDetail selectedDeal) {

        _selectedDeal = selectedDeal;
        // Only the id is persisted. A null argument is stored in the field first and then throws
        // NullPointerException on getId().
        savePreferenceForKey(PREFS_SELECTED_DEAL_ID, _selectedDeal.getId());
    }

    public DealCoupon getSelectedCoupon() {

        return _selectedCoupon;
    }

    public void setSelectedCoupon(DealCoupon selectedCoupon) {

        _selectedCoupon = selectedCoupon;
        // As with the deal, the field is assigned before getId(), so a null coupon throws after
        // the field is already set.
        savePreferenceForKey(PREFS_SELECTED_COUPON_ID, _selectedCoupon.getId());
    }

    public Gift getSelectedGift() {

        return _selectedGift;
    }

    /**
     * Unlike deal and coupon, the selected gift is kept in memory only and not written to
     * preferences.
     */
    public void setSelectedGift(Gift selectedGift) {

        _selectedGift = selectedGift;
    }

    public boolean isDealDataUpdating() {

        return _dealDataUpdating;
    }

    public boolean isDealSequenceUpdating() {
        return _dealSequenceUpdating;
    }

    public boolean isDealTotalPurchasedUpdating() {
        return _dealTotalPurchasedUpdating;
    }


    /////////////////////////////////////////////////////////////////////////////////////
    //
    // Internal Functions
    //
    /////////////////////////////////////////////////////////////////////////////////////


    public void savePreferenceForKey(String key, String value) {

        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences preferences = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(key, value);

        editor.commit();
    }

    public void savePreferenceForKey(String key, Set<String> values) {

        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences preferences = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putStringSet(key, values);

        editor.commit();
    }

    public void savePreferenceForKey(String key, int value) {

        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences preferences = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(key, value);

        editor.commit();
    }

    public void savePreferenceForKey(String key, boolean value) {

        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences preferences = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(key, value);

        editor.commit();
    }

    /**
     * Returns the stored string, or else a string resource with the same name as the key, or null
     * when neither exists. A stored empty string is returned as is and never falls back.
     */
    public String getStringPreferenceForKey(String key) {

        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences preferences = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        String value = preferences.getString(key, null);

        if (value == null) {

            try {
                // getIdentifier returns 0 for an unknown name. getString(0) then throws, is caught
                // and logged, and value stays null.
                int resourcedID = _context.getResources().getIdentifier(key, "string", _context.getPackageName());
                value = _context.getString(resourcedID);
            } catch (Exception e) {
                Log.d(DEBUG_TAG, "Resources Key [" + key + "] not found!");
            }
        }

        return value;
    }

    public Set<String> getStringSetPreferenceForKey(String key) {

        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences preferences = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // The set comes straight from SharedPreferences and must not be modified by callers. Copy
        // it before changing it. Returns null when the key was never saved.
        Set<String> set = preferences.getStringSet(key, null);

        return set;
    }

    /**
     * Reads a stored int, falling back to a string resource named like the key. The resource text
     * is parsed as an int, so "30" gives 30. Non-numeric text or a missing resource throws inside
     * the try, and defValue is returned. A key stored under a different type is outside the try,
     * and getInt throws ClassCastException.
     */
    public int getIntPreferenceForKey(String key, int defValue) {

        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences preferences = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        int value = defValue;

        // contains() is checked first so the resource fallback applies only when the key is
        // absent, not when a stored value happens to equal defValue.
        if (preferences.contains(key)) {
            value = preferences.getInt(key, defValue);
        } else {
            try {
                int resourcedID = _context.getResources().getIdentifier(key, "string", _context.getPackageName());
                String strValue = _context.getString(resourcedID);
                value = Integer.parseInt(strValue);
            } catch (Exception e) {
                Log.d(DEBUG_TAG, "Resources Key [" + key + "] not found!");
            }
        }

        return value;
    }

    /**
     * Reads a stored boolean, falling back to a string resource named like the key. In the
     * fallback, Boolean.parseBoolean gives true only for "true" in any case. Any other resource
     * text, such as "yes" or "1", yields false rather than defValue. defValue survives only when
     * no preference and no resource exist.
     */
    public boolean getBooleanPreferenceForKey(String key, boolean defValue) {

        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences preferences = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        boolean value = defValue;

        if (preferences.contains(key)) {
            value = preferences.getBoolean(key, defValue);
        } else {
            try {
                int resourcedID = _context.getResources().getIdentifier(key, "string", _context.getPackageName());
                String strValue = _context.getString(resourcedID);
                value = Boolean.parseBoolean(strValue);
            } catch (Exception e) {
                Log.d(DEBUG_TAG, "Resources Key [" + key + "] not found!");
            }
        }

        return value;
    }


}
