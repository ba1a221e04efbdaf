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
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZFile;
import com.beyondz.android.library.BZNetwork;
import com.beyondz.android.library.BZUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanvizo.groupbuyer.activities.CompanyInfoFragment;
import com.lanvizo.groupbuyer.activities.ContentActivity;
import com.lanvizo.groupbuyer.activities.FriendAddActivity;
import com.lanvizo.groupbuyer.activities.FriendFacebookActivity;
import com.lanvizo.groupbuyer.activities.FriendListFragment;
import com.lanvizo.groupbuyer.activities.FriendListInviteActivity;
import com.lanvizo.groupbuyer.activities.FriendMainActivity;
import com.lanvizo.groupbuyer.activities.FriendPendingListFragment;
import com.lanvizo.groupbuyer.activities.InformationMainActivity;
import com.lanvizo.groupbuyer.activities.MainActivity;
import com.lanvizo.groupbuyer.activities.MemberProfileFragment;
import com.lanvizo.groupbuyer.activities.MobilePaymentLoginActivity;
import com.lanvizo.groupbuyer.activities.MyApplication;
import com.lanvizo.groupbuyer.activities.PaymentActivity;
import com.lanvizo.groupbuyer.activities.PaymentDetailActivity;
import com.lanvizo.groupbuyer.activities.PaymentDetailFragment;
import com.lanvizo.groupbuyer.activities.PaymentMainActivity;
import com.lanvizo.groupbuyer.activities.PaymentMainFragment;
import com.lanvizo.groupbuyer.activities.PaymentMethodFragment;
import com.lanvizo.groupbuyer.activities.PaymentMethodListFragment;
import com.lanvizo.groupbuyer.activities.PaymentMethodSettingFragment;
import com.lanvizo.groupbuyer.activities.PaymentPasswordConfirmActivity;
import com.lanvizo.groupbuyer.activities.PaymentPasswordNewFragment;
import com.lanvizo.groupbuyer.activities.PaymentShopDetailActivity;
import com.lanvizo.groupbuyer.activities.PaymentShopSearchActivity;
import com.lanvizo.groupbuyer.activities.RebateTransactionDetailFragment;
import com.lanvizo.groupbuyer.activities.RebateTransactionListFragment;
import com.lanvizo.groupbuyer.activities.StripeResponseActivity;
import com.lanvizo.groupbuyer.activities.TransactionDetailFragment;
import com.lanvizo.groupbuyer.activities.TransactionListFragment;
import com.lanvizo.groupbuyer.activities.database.Campaign;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.DealCategory;
import com.lanvizo.groupbuyer.activities.database.DealDescription;
import com.lanvizo.groupbuyer.activities.database.DealDetailGroup;
import com.lanvizo.groupbuyer.activities.database.DealExchangeAddress;
import com.lanvizo.groupbuyer.activities.database.DealListResponse;
import com.lanvizo.groupbuyer.activities.database.DealLocation;
import com.lanvizo.groupbuyer.activities.database.DealNearBy;
import com.lanvizo.groupbuyer.activities.database.DealSelective;
import com.lanvizo.groupbuyer.activities.database.DealSequence;
import com.lanvizo.groupbuyer.activities.database.DealSubCategory;
import com.lanvizo.groupbuyer.activities.database.ECoupon;
import com.lanvizo.groupbuyer.activities.database.ExpireStampInfo;
import com.lanvizo.groupbuyer.activities.database.FacebookFeed;
import com.lanvizo.groupbuyer.activities.database.GroupDollarTransaction;
import com.lanvizo.groupbuyer.activities.database.LocationNotificationUpdate;
import com.lanvizo.groupbuyer.activities.database.Merchant;
import com.lanvizo.groupbuyer.activities.database.MerchantBeacon;
import com.lanvizo.groupbuyer.activities.database.MerchantDetails;
import com.lanvizo.groupbuyer.activities.database.MerchantGift;
import com.lanvizo.groupbuyer.activities.database.MerchantGiftRedeem;
import com.lanvizo.groupbuyer.activities.database.Mission;
import com.lanvizo.groupbuyer.activities.database.MissionApplication;
import com.lanvizo.groupbuyer.activities.database.StampRedeem;
import com.lanvizo.groupbuyer.activities.database.UserTotalPurchase;
import com.lanvizo.groupbuyer.activities.network.ApiError;
import com.lanvizo.groupbuyer.activities.network.FileUpdate;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;
import com.lanvizo.groupbuyer.activities.network.MerchantGiftRedeemResult;
import com.lanvizo.groupbuyer.activities.network.MerchantUpdate;
import com.lanvizo.groupbuyer.activities.network.MissionApplicationResult;
import com.lanvizo.groupbuyer.activities.network.MissionProgressResult;
import com.lanvizo.groupbuyer.activities.network.MobilePaymentHttpTask;
import com.lanvizo.groupbuyer.activities.network.StampRedeemResult;
import com.lanvizo.groupbuyer.activities.network.SyncStampResult;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

        _appDataVersion = AppSetting.DATA_VERSION;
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




    /**
     * Writes the whole queue to "fcq.bz", replacing the previous contents, so the saved file
     * always mirrors the queue passed in last. A null queue is ignored and the old file stays as
     * it is. Write errors are only printed, so the caller is never told that persisting failed.
     */
    public void saveFileConnectionQueue(Vector<HttpTask> fileConnectionQueue) {
        if (fileConnectionQueue == null) {
            return;
        }
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = _context.openFileOutput("fcq.bz", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(fileConnectionQueue);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The object stream wraps the file stream, so it is closed first to flush its
                // buffered bytes into the file.
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public void loadFileConnectionQueue() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Vector<HttpTask> fileConnectionQueue = null;
        try {
            fis = _context.openFileInput("fcq.bz");
            ois = new ObjectInputStream(fis);
            // HttpTask and everything it holds must stay serializable. A file written by an
            // incompatible class fails here, lands in the generic catch and loads nothing.
            fileConnectionQueue = (Vector<HttpTask>) ois.readObject();
        } catch (FileNotFoundException e) {
            Log.d("AppManager", "File Queue file not found");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        if (fileConnectionQueue != null) {
            Log.d("AppManager", "loadFileConnectionQueue: " + fileConnectionQueue.size());
            for (HttpTask httpTask : fileConnectionQueue) {
                NetworkManager.getInstance().addHttpTask(httpTask);
                Log.d("AppManager", "loadFileConnectionQueue: " + httpTask.getUrlString());
            }
        }
    }
    
    public void saveFacebookAccountInfo(String userId, String userName) {
        String sharedPrefKey = _context.getString(R.string.APP_PREFS);
        SharedPreferences sharedPreferences = _context.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("FacebookUserId", userId);
        editor.putString("FacebookUserName", userName);
        editor.commit();
    }
    
    public Bundle loadFacebookAccountInfo() {
        String sharedPrefKey = _context.getString(R.string.APP_PREFS);
        SharedPreferences sharedPreferences = _context.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
        // Returns null only when both keys are absent. If only one was saved, the other comes back
        // as an empty string.
        if (!sharedPreferences.contains("FacebookUserId") && !sharedPreferences.contains("FacebookUserName")) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("FacebookUserId", sharedPreferences.getString("FacebookUserId", ""));
        bundle.putString("FacebookUserName", sharedPreferences.getString("FacebookUserName", ""));
        return bundle;
    }
    
    public void downloadFile(FileUpdate fileUpdate) {
        String urlString = fileUpdate.getSource();
        String fileTarget = fileUpdate.getTarget();
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.setType(HttpTask.Type.FILE);
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_DOWNLOAD_FILE");
        httpTask.addExtraInfo("fileTarget", fileTarget);
        // The queue returned after adding is persisted at once, so pending downloads survive a
        // restart and are re-queued by loadFileConnectionQueue.
        Vector<HttpTask> fileQueue = NetworkManager.getInstance().addHttpTask(httpTask);
        saveFileConnectionQueue(fileQueue);
        Log.d("AppManager", "downloadFile(fileUpdate): " + fileQueue.size());
    }
    
    /**
     * All tasks are built first and handed over in one call, so the queue is persisted once rather
     * than once per file.
     */
    public void downloadFile(List<FileUpdate> fileUpdateList) {
        String urlString;
        String fileTarget;
        List<HttpTask> httpTaskList = new ArrayList<HttpTask>();
        HttpTask httpTask;
        for (FileUpdate fileUpdate : fileUpdateList) {
            urlString = fileUpdate.getSource();
            fileTarget = fileUpdate.getTarget();
            httpTask = new HttpTask();
            httpTask.setUrlString(urlString);
            httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
            httpTask.setType(HttpTask.Type.FILE);
            httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_DOWNLOAD_FILE");
            httpTask.addExtraInfo("fileTarget", fileTarget);
            httpTaskList.add(httpTask);
        }
        Vector<HttpTask> fileQueue = NetworkManager.getInstance().addFileUpdateTask(httpTaskList);
        saveFileConnectionQueue(fileQueue);
        Log.d("AppManager", "downloadFile(updateList): " + fileQueue.size());
    }
    
    public String getApiUrlString(String apiConstantKeyName) {
        String host = getStringPreferenceForKey("API_CONSTANT_SERVER_HOST");
        String root = getStringPreferenceForKey("API_CONSTANT_API_ROOT");
        String path = getStringPreferenceForKey(apiConstantKeyName);
        String urlString;
        // Any path beginning with "http" (including "https") is used as a full URL. Otherwise
        // host, root and path are joined with nothing added between them, so any separating
        // slashes must already be in the stored values.
        if (path.startsWith("http")) {
            urlString = path;
        } else {
            urlString = host + root + path;
        }
        return urlString;
    }
    
    public void loginBzServer() {
        String appKey = _context.getPackageName();
        String appVersion = BZDevice.getAppVersionString(_context, "%s");
        String deviceId = BZDevice.getDeviceId(_context);
        String deviceModel = BZDevice.getDeviceName();
        String jailBroken = "0";
        String osVersion = BZDevice.getOSVersionString();
        String userName = "-";
        String language = _appLanguage.getName();
        String platform = "2";
        deviceId = BZNetwork.encodeString(deviceId);
        // Read straight from preferences rather than through getApiUrlString, so this stored value
        // must already be a complete URL. The same holds for the update and sync paths below.
        String urlString = getStringPreferenceForKey("API_CONSTANT_PATH_BZ_LOGIN");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        httpTask.addParameter("appKey", appKey);
        httpTask.addParameter("appVersion", appVersion);
        httpTask.addParameter("deviceId", deviceId);
        httpTask.addParameter("deviceModel", deviceModel);
        httpTask.addParameter("jailBroken", jailBroken);
        httpTask.addParameter("osVersion", osVersion);
        httpTask.addParameter("userName", userName);
        httpTask.addParameter("language", language);
        httpTask.addParameter("platform", platform);
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_BZ_LOGIN");
        // Only a finished login is parsed; a failed request is dropped without a retry.
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {
                // Nothing
            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
                byte[] byteArray = httpResult.getResponseData();
                JSONParser.parseBzLoginResult(_context, byteArray);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
                // Nothing
            }
        });
    }
    
    public void getLocationNotificationUpdate() {
        String timeStamp = getStringPreferenceForKey("LocationNotificationUpdateStamp");
        // A null or empty stored stamp is replaced by a fixed all-zero timestamp, so the request
        // always carries time_stamp. After the first reply with a stamp, the saved stamp is sent
        // instead.
        if (BZUtils.isNullOrEmptyString(timeStamp)) {
            timeStamp = "0000-00-00 00:00:00";
        }
        String urlString = getStringPreferenceForKey("API_CONSTANT_PATH_BZ_GET_LOCATION_NOTIFICATION_UPDATE");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("time_stamp", timeStamp);
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_BZ_GET_LOCATION_NOTIFICATION_UPDATE");
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {
                // Nothing
            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
                byte[] byteArray = httpResult.getResponseData();
                LocationNotificationUpdate locationNotificationUpdate= JSONParser.parseBzGetLocationNotificationUpdate(byteArray);
                if (!BZUtils.isNullOrEmptyString(locationNotificationUpdate.getTimeStamp())) {
                    DataManager.getInstance(_context).updateNotifcationShop(locationNotificationUpdate.getShopList());
                    DataManager.getInstance(_context).updateLocationNotification(locationNotificationUpdate.getNotificationList());
                    // The stamp is advanced only after both tables are updated. If an update
                    // throws, the stamp stays old and the next call asks for the same range again.
                    // A reply without a stamp changes nothing.
                    savePreferenceForKey("LocationNotificationUpdateStamp", locationNotificationUpdate.getTimeStamp());
                }
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
                // Nothing
            }
        });
    }
    
    public void getMerchantUpdate() {
        String timeStamp = this.getStringPreferenceForKey("MerchantUpdateStamp");
        if (BZUtils.isNullOrEmptyString(timeStamp)) {
            timeStamp = "0000-00-00 00:00:00";
        }
        String urlString = this.getStringPreferenceForKey("API_CONSTANT_PATH_BZ_GET_MERCHANT_UPDATE");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("time_stamp", timeStamp);
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_BZ_GET_MERCHANT_UPDATE");
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {
                // Nothing
            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
                byte[] byteArray = httpResult.getResponseData();
                MerchantUpdate merchantUpdate = JSONParser.parseBzGetMerchantUpdate(byteArray);
                boolean isSuccessful = false;
                if (!BZUtils.isNullOrEmptyString(merchantUpdate.getTimeStamp())) {
                    DataManager.getInstance(_context).updateMerchant(merchantUpdate.getMerchantList());
                    DataManager.getInstance(_context).updateMerchantStore(merchantUpdate.getStoreList());
                    DataManager.getInstance(_context).updateMerchantSequence(merchantUpdate.getSequenceList());
                    DataManager.getInstance(_context).updateBeacon(merchantUpdate.getBeaconList());
                    DataManager.getInstance(_context).updateCampaign(merchantUpdate.getCampaignList());
                    DataManager.getInstance(_context).updateMerchantGift(merchantUpdate.getGiftList());
                    DataManager.getInstance(_context).updateECoupon(merchantUpdate.getCouponList());
                    DataManager.getInstance(_context).updateMission(merchantUpdate.getMissionList());
                    // Saved last, after all eight updates, for the same reason: the stamp must
                    // never run ahead of the stored data.
                    savePreferenceForKey("MerchantUpdateStamp", merchantUpdate.getTimeStamp());
                    isSuccessful = true;
                }
                // Sent whether or not the reply carried a stamp; intentSuccess tells receivers
                // which. A failed request only logs and sends no ACTION_MERCHANT_DATA_UPDATED
                // broadcast.
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_DATA_UPDATED");
                intent.putExtra("intentSuccess", isSuccessful);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
                Log.e("AppManager", "### Error: " + httpResult.getResponseCode());
            }
        });
    }
    
    public void syncUserStamp() {
        // Without a logged-in user, no request is made, but receivers still get a failed
        // ACTION_MERCHANT_STAMP_SYNCED so they are not left waiting.
        if (this._loggedInUser == null) {
            Intent intent = new Intent();
            intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED");
            intent.putExtra("intentSuccess", false);
            LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            return;
        }
        String deviceId = BZDevice.getDeviceId(_context);
        String platform = "2";
        String appVersion = BZDevice.getAppVersionString(_context, "%s");
        String stampSyncStamp = getStringPreferenceForKey("StampSyncStamp");
        if (BZUtils.isNullOrEmptyString(stampSyncStamp)) {
            stampSyncStamp = "0000-00-00 00:00:00";
        }
        int userId = _loggedInUser.getId();
        String urlString = this.getStringPreferenceForKey("API_CONSTANT_PATH_BZ_SYNC_STAMP");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        httpTask.addParameter("device_id", deviceId);
        httpTask.addParameter("device_platform", platform);
        httpTask.addParameter("app_version", appVersion);
        httpTask.addParameter("user_id", Integer.toString(userId));
        httpTask.addParameter("time_stamp", stampSyncStamp);
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_BZ_SYNC_STAMP");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {
                // Nothing
            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
                byte[] byteArray = httpResult.getResponseData();
                boolean isSuccessful = false;
                SyncStampResult syncStampResult = JSONParser.parseBzSyncStampResult(byteArray);
                
                if (!BZUtils.isNullOrEmptyString(syncStampResult.getTimeStamp())) {
                    DataManager.getInstance(_context).updateStampRedeem(syncStampResult.getStampList());
                    DataManager.getInstance(_context).updateMerchantGiftRedeem(syncStampResult.getGiftList());
                    DataManager.getInstance(_context).updateMissionApplication(syncStampResult.getApplicationList());
                    
                    // CompletedMissions is stored before the new stamp, so a stamp is never saved
                    // without the mission set from the same reply.
                    savePreferenceForKey("CompletedMissions", syncStampResult.getCompletedMissionSet());
                    savePreferenceForKey("StampSyncStamp", syncStampResult.getTimeStamp());
                    
                    isSuccessful = true;
                }
                
                // Settings are handled apart from the stamp check, so user fields can change even
                // when intentSuccess ends up false.
                if(syncStampResult.getSettings() != null){
                    
                    SyncStampResult.Settings settings = syncStampResult.getSettings();
                    
                    _loggedInUser.setGender(settings.getGender());
                    _loggedInUser.setAgeGroup(settings.getAgeGroup());
                    
                    // Saved after both setters, so the file holds the gender and age group from
                    // this reply.
                    BZFile.saveSerializableObjectToAppDataFolder(_context, _loggedInUser, "user_data.bz");
                    
                    savePreferenceForKey("APP_SETTING_STAMP_REMINDER", settings.isReceiveStampNotification());
                    // Stored one lower than received: a remind day of 1 is saved as 0 and 7 as 6.
                    // Anyone wanting the server's value must add one back.
                    savePreferenceForKey("APP_SETTING_STAMP_REMINDER_DATE", settings.getStampRemindDay()-1);
                    
                }else{
                    // No settings in the response
                    updateCustomerInfo();
                }
                
                // Sent after settings and the user file are written, so receivers see the updated
                // values.
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED");
                intent.putExtra("intentSuccess", isSuccessful);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
                // Failure always produces the same broadcast as the no-user case, so receivers
                // handle one outcome shape.
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED");
                intent.putExtra("intentSuccess", false);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }
    
    public void redeemStamp(MerchantBeacon merchantBeacon){
        // A single beacon redemption counts as one stamp.
        redeemStampWithCount(merchantBeacon, 1);
    }

    /*
     * Sends stamp, gift, mission, customer and device requests to the server
     * and broadcasts the results.
     */

    /**
     * The beacon must be non-null. Anonymous users are sent as user id 0, and the result is
     * reported through a local broadcast, not a return value.
     */
    public void redeemStampWithCount(MerchantBeacon beacon, final int count) {
        // Zero stands for "no logged-in user"; the same default is used by every request except
        // device registration.
        int userId = 0;
        if (_loggedInUser != null) {
            userId = _loggedInUser.getId();
        }
        int beaconId = beacon.getId();
        String beaconUuid = beacon.getUuid();
        int beaconMajor = beacon.getMajor();
        int beaconMinor = beacon.getMinor();

        String serverUrl = getStringPreferenceForKey("API_CONSTANT_PATH_BZ_REDEEM_STAMP2");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(serverUrl);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        httpTask.addParameter("user_id", Integer.toString(userId));
        httpTask.addParameter("beacon_id", Integer.toString(beaconId));
        httpTask.addParameter("uuid", beaconUuid);
        httpTask.addParameter("major", Integer.toString(beaconMajor));
        httpTask.addParameter("minor", Integer.toString(beaconMinor));
        // The version is formatted with a bare "%s" pattern, so only the version string itself is
        // sent.
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addParameter("count", Integer.toString(count));

        // The task is tagged with the API name without the "2" suffix, while the URL comes from
        // the "...STAMP2" preference; changing one does not change the other.
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_BZ_REDEEM_STAMP");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask task) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask task, HttpResult result) {
                // Whether the response body was empty or malformed is left to the parser; this
                // callback uses whatever result it returns.
                byte[] data = result.getResponseData();
                ArrayList<StampRedeemResult> results = JSONParser.parseBzRedeemStampArrayResult(data);
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_REDDEM_STAMP_COMPLETED");

                // Only the first result's error decides the outcome: if it has an error, the whole
                // batch is reported as failed and nothing is stored, even if later results
                // succeeded.
                StampRedeemResult firstResult = results.get(0);
                if (firstResult.getError() != null) {
                    intent.putExtra("intentSuccess", false);
                    intent.putExtra("intentError", firstResult.getError());
                    // LocalBroadcastManager delivers only within this app's process; receivers
                    // must register for this exact action string.
                    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
                } else {
                    intent.putExtra("intentSuccess", true);

                    // The success broadcast carries only the first result's merchant id, not the
                    // list of results.
                    intent.putExtra("intentDataObject", firstResult.getMerchantId());

                    // With a clean first result, each later result is checked on its own; results
                    // with an error are skipped rather than failing the batch.
                    for (int i = 0; i < results.size(); i++) {
                        StampRedeemResult aResult = results.get(i);
                        if (aResult.getError() == null) {
                            DataManager.getInstance(_context).updateStampRedeem(aResult.getRedeemRecord());
                        }
                    }
                    // The broadcast is sent only after every error-free record has been written,
                    // so receivers reading DataManager see the new stamps.
                    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
                }
            }

            @Override
            public void onHttpTaskFailed(HttpTask task, HttpResult result) {
                // Connection failures reuse the completion action, so receivers handle both paths
                // by reading intentSuccess and intentError. The error carries the HTTP response
                // code and a fixed message.
                ApiError error = new ApiError();
                error.setCode(result.getResponseCode());
                error.setMessage("Connection failed");

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_REDDEM_STAMP_COMPLETED");
                intent.putExtra("intentSuccess", false);
                intent.putExtra("intentError", error);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });

    }

    /**
     * Voids a single stamp; same as passing a count of 1, which skips the follow-up sync.
     */
    public void voidStamp(MerchantBeacon beacon, int targetStampId) {
        this.voidStamp(beacon, targetStampId, 1);
    }

    /**
     * The count is sent as is; the server decides how many stamps are voided.
     */
    public void voidStamp(MerchantBeacon beacon, int targetStampId, final int count) {
        int userId = 0;
        if (_loggedInUser != null) {
            userId = _loggedInUser.getId();
        }
        int beaconId = beacon.getId();
        String beaconUuid = beacon.getUuid();
        int beaconMajor = beacon.getMajor();
        int beaconMinor = beacon.getMinor();


        String serverUrl = getStringPreferenceForKey("API_CONSTANT_PATH_BZ_VOID_STAMP2");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(serverUrl);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        httpTask.addParameter("user_id", Integer.toString(userId));
        httpTask.addParameter("beacon_id", Integer.toString(beaconId));
        httpTask.addParameter("uuid", beaconUuid);
        httpTask.addParameter("major", Integer.toString(beaconMajor));
        httpTask.addParameter("minor", Integer.toString(beaconMinor));
        httpTask.addParameter("stamp_id", Integer.toString(targetStampId));
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
        // As with redeeming, the tag omits the "2" suffix that the URL preference key carries.
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_BZ_VOID_STAMP");
        httpTask.addParameter("count", Integer.toString(count));

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask task) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask task, HttpResult result) {
                byte[] data = result.getResponseData();
                StampRedeemResult aResult = JSONParser.parseBzRedeemStampResult(data);
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_VOID_STAMP_COMPLETED");

                if (aResult.getError() == null) {
                    // The record is stored before the broadcast so receivers see the updated
                    // stamps.
                    DataManager.getInstance(_context).updateStampRedeem(aResult.getRedeemRecord());
                    intent.putExtra("intentSuccess", true);
                    intent.putExtra("intentDataObject", aResult.getMerchantId());
                } else {
                    intent.putExtra("intentSuccess", false);
                    intent.putExtra("intentError", aResult.getError());
                }
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

                // A separate stamp sync runs only for multi-count voids, and only after the
                // completion broadcast, whether the void succeeded or failed.
                if (count > 1) {
                    syncUserStamp();
                }

            }

            @Override
            public void onHttpTaskFailed(HttpTask task, HttpResult result) {
                ApiError error = new ApiError();
                error.setCode(result.getResponseCode());
                error.setMessage("Connection failed");

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_VOID_STAMP_COMPLETED");
                intent.putExtra("intentSuccess", false);
                intent.putExtra("intentError", error);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });

    }

    /**
     * Both the gift and the beacon must be non-null; the gift is final only to keep it reachable
     * from the callback.
     */
    public void redeemGift(final MerchantGift gift, MerchantBeacon beacon) {
        int userId = 0;
        if (_loggedInUser != null) {
            userId = _loggedInUser.getId();
        }
        int giftId = gift.getId();
        int beaconId = beacon.getId();
        String beaconUuid = beacon.getUuid();
        int beaconMajor = beacon.getMajor();
        int beaconMinor = beacon.getMinor();

        String serverUrl = getStringPreferenceForKey("API_CONSTANT_PATH_BZ_REDEEM_GIFT");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(serverUrl);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        httpTask.addParameter("user_id", Integer.toString(userId));
        httpTask.addParameter("gift_id", Integer.toString(giftId));
        httpTask.addParameter("beacon_id", Integer.toString(beaconId));
        httpTask.addParameter("uuid", beaconUuid);
        httpTask.addParameter("major", Integer.toString(beaconMajor));
        httpTask.addParameter("minor", Integer.toString(beaconMinor));
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_BZ_REDEEM_GIFT");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask task) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask task, HttpResult result) {
                byte[] data = result.getResponseData();
                MerchantGiftRedeemResult aResult = JSONParser.parseBzRedeemMerchantGiftResult(data);
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_REDDEM_MERCHANT_GIFT_COMPLETED");

                if (aResult.getError() == null) {
                    // On success both the gift redemption and the returned stamp list are stored
                    // before the broadcast; no data object is attached.
                    DataManager.getInstance(_context).updateMerchantGiftRedeem(aResult.getRedeemRecord());
                    DataManager.getInstance(_context).updateStampRedeem(aResult.getStampList());
                    intent.putExtra("intentSuccess", true);

                } else {
                    intent.putExtra("intentSuccess", false);
                    intent.putExtra("intentError", aResult.getError());
                }

                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask task, HttpResult result) {
                ApiError error = new ApiError();
                error.setCode(result.getResponseCode());
                error.setMessage("Connection failed");

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_REDDEM_MERCHANT_GIFT_COMPLETED");
                intent.putExtra("intentSuccess", false);
                intent.putExtra("intentError", error);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

            }
        });

    }

    /**
     * The whole parsed result is attached as the data object so receivers can read the progress
     * fields directly; nothing is stored locally.
     */
    public void getMissionProgress(int missionId) {

        int userId = 0;
        if (_loggedInUser != null) {
            userId = _loggedInUser.getId();
        }

        String serverUrl = getStringPreferenceForKey("API_CONSTANT_PATH_BZ_CHECK_MISSION_PROGRESS");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(serverUrl);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        httpTask.addParameter("user_id", Integer.toString(userId));
        httpTask.addParameter("mission_id", Integer.toString(missionId));
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_BZ_CHECK_MISSION_PROGRESS");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask task) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask task, HttpResult result) {
                byte[] data = result.getResponseData();
                MissionProgressResult aResult = JSONParser.parseBzCheckMissionProgressResult(data);
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.CHECK_MISSION_PROGRESS_COMPLETED");
                if (aResult.getError() == null) {
                    intent.putExtra("intentSuccess", true);
                    // Receivers get the result object itself, not a copy of selected fields.
                    intent.putExtra("intentDataObject", aResult);
                } else {
                    intent.putExtra("intentSuccess", false);
                    intent.putExtra("intentError", aResult.getError());
                }
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask task, HttpResult result) {
                ApiError error = new ApiError();
                error.setCode(result.getResponseCode());
                error.setMessage("Connection failed");

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.CHECK_MISSION_PROGRESS_COMPLETED");
                intent.putExtra("intentSuccess", false);
                intent.putExtra("intentError", error);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }

    /**
     * The customer details are sent as given, with no checks for empty or null values.
     */
    public void applyMissionAward(int missionId, String customerName, String customerPhoneNumber, String customerShippingAddress) {

        int userId = 0;
        if (_loggedInUser != null) {
            userId = _loggedInUser.getId();
        }

        String serverUrl = getStringPreferenceForKey("API_CONSTANT_PATH_BZ_APPLY_MISSION_AWARD");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(serverUrl);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        httpTask.addParameter("user_id", Integer.toString(userId));
        httpTask.addParameter("mission_id", Integer.toString(missionId));
        httpTask.addParameter("name", customerName);
        httpTask.addParameter("phone", customerPhoneNumber);
        httpTask.addParameter("address", customerShippingAddress);
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_BZ_APPLY_MISSION_AWARD");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask task) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask task, HttpResult result) {
                byte[] data = result.getResponseData();
                MissionApplicationResult aResult = JSONParser.parseBzApplyMissionAwardResult(data);
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_APPLY_MISSION_AWARD_COMPLETED");
                if (aResult.getError() == null) {
                    intent.putExtra("intentSuccess", true);
                    intent.putExtra("intentDataObject", aResult);

                    // The local record takes its ids from the server response, not from the
                    // arguments, and its creation time from the device clock at the moment the
                    // response arrives.
                    MissionApplication application = new MissionApplication();
                    application.setCreationTime(BZDevice.getCurrentTimeStringWithFormat("yyyy-MM-dd HH:mm:ss"));
                    application.setId(aResult.getApplicationId());
                    application.setMissionId(aResult.getMissionId());
                    application.setUserId(aResult.getUserId());

                    // Stored before the broadcast below, so receivers can already find the
                    // application.
                    DataManager.getInstance(_context).updateMissionApplication(application);

                } else {
                    intent.putExtra("intentSuccess", false);
                    intent.putExtra("intentError", aResult.getError());
                }
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask task, HttpResult result) {
                ApiError error = new ApiError();
                error.setCode(result.getResponseCode());
                error.setMessage("Connection failed");

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_APPLY_MISSION_AWARD_COMPLETED");
                intent.putExtra("intentSuccess", false);
                intent.putExtra("intentError", error);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }


    /**
     * Sends the logged-in user's profile together with the current reminder settings read from
     * preferences.
     */
    public void updateCustomerInfo() {

        // With no logged-in user, id 0, empty names and email, and zero gender and age group are
        // sent.
        int userId = 0;
        String firstName = "";
        String lastName = "";
        String name = "";
        String email = "";
        int gender = 0;
        int ageGroup = 0;

        if (_loggedInUser != null) {
            userId = _loggedInUser.getId();
            firstName = _loggedInUser.getFirstName();
            lastName = _loggedInUser.getLastName();
            name = _loggedInUser.getName();
            email = _loggedInUser.getEmail();
            gender = _loggedInUser.getGender();
            ageGroup = _loggedInUser.getAgeGroup();
        }

        // The server expects 1 or 0 here; reminders count as on unless the setting was turned off.
        int isReceiveStampNotification = 1;
        boolean isNeedStampNotication = getBooleanPreferenceForKey("APP_SETTING_STAMP_REMINDER", true);
        if (!isNeedStampNotication) {
            isReceiveStampNotification = 0;
        }

        // The stored setting is one lower than the value sent: the default 9 is sent as 10, and a
        // stored 0 is sent as 1.
        int stampRemindDay = getIntPreferenceForKey("APP_SETTING_STAMP_REMINDER_DATE", 9) + 1;

        String serverUrl = getStringPreferenceForKey("API_CONSTANT_PATH_BZ_UPDATE_CUSTOMER");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(serverUrl);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        httpTask.addParameter("user_id", Integer.toString(userId));
        httpTask.addParameter("first_name", firstName);
        httpTask.addParameter("last_name", lastName);
        httpTask.addParameter("name", name);
        httpTask.addParameter("email", email);
        httpTask.addParameter("gender", Integer.toString(gender));
        httpTask.addParameter("age_group", Integer.toString(ageGroup));
        httpTask.addParameter("receive_stamp_notification", Integer.toString(isReceiveStampNotification));
        httpTask.addParameter("stamp_remind_day", Integer.toString(stampRemindDay));
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_BZ_UPDATE_CUSTOMER");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask task) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask task, HttpResult result) {
                byte[] data = result.getResponseData();
                // The parse result is only logged; nothing is broadcast or stored either way.
                boolean success = JSONParser.parseBzUpdateCustomerResult(data);
                Log.d("AppManager", "updateCustomerInfo: " + success);
            }

            // Connection failures are ignored here, so callers get no signal that the update did
            // not reach the server.
            @Override
            public void onHttpTaskFailed(HttpTask task, HttpResult result) {

            }
        });
    }





    /**
     * The token is sent as given, even when null; only the log line masks it.
     */
    public void registerDevice(final String token) {

        String outputFormat = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        // Throws if the global setting has not been set on this manager before registering.
        String appId = _globalSetting.getCode();

        String typeKey = "update";
        // The device id, OS release and model are read at call time, so each registration reports
        // the current values.
        String deviceId = BZDevice.getDeviceId(_context);
        String platform = "android";
        String deviceOs = Build.VERSION.RELEASE;
        String deviceModel = BZDevice.getDeviceName();
        String appVersion = BZDevice.getAppVersionString(_context, "%s");

        // Sent as "Y" or "N"; notifications count as on unless the setting was turned off.
        boolean receiveNotification = getBooleanPreferenceForKey("APP_SETTING_NOTIFICATION", true);

        String serverUrl = getStringPreferenceForKey("API_CONSTANT_PATH_BZ_REGISTER_DEVICE");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(serverUrl);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        // Preparing POST parameters
        httpTask.addParameter("output", outputFormat);
        httpTask.addParameter("code", appId);
        httpTask.addParameter("type", typeKey);
        httpTask.addParameter("device_id", deviceId);
        httpTask.addParameter("device_platform", platform);
        httpTask.addParameter("device_os", deviceOs);
        httpTask.addParameter("device_model", deviceModel);
        httpTask.addParameter("app_version",  appVersion);
        httpTask.addParameter("token", token);
        httpTask.addParameter("is_receive_notification",  receiveNotification ? "Y" : "N");

        // Unlike the other requests, no user id is sent when nobody is logged in; the member_id
        // parameter is left out entirely.
        if (_loggedInUser != null) {
            httpTask.addParameter("member_id", String.valueOf(_loggedInUser.getId()));
        }

        // The tag name differs from the preference key used for the URL.
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_SET_DEVICE");

        // The push token is not written to the log
        String strTest = "";
        strTest += "KEY_OUTPUT_FORMAT: " + outputFormat + "<br/>";
        strTest += "KEY_CODE: " + appId + "<br/>";
        strTest += "KEY_TYPE: " + typeKey + "<br/>";
        strTest += "KEY_DEVICE_ID: " + deviceId + "<br/>";
        strTest += "KEY_PLATFORM: " + platform + "<br/>";
        strTest += "KEY_DEVICE_OS: " + deviceOs + "<br/>";
        strTest += "KEY_DEVICE_MODEL: " + deviceModel + "<br/>";
        strTest += "KEY_APP_VERSION: " + appVersion + "<br/>";
        // Only whether a token was given is logged, never its value.
        strTest += "KEY_TOKEN: " + (token == null ? "null" : "<hidden>") + "<br/>";
        strTest += "KEY_IS_RECEIVE_NOTIFICATION: " + (receiveNotification ? "Y" : "N") + "<br/>";
        strTest += "KEY_APP_VERSION: " + BZDevice.getAppVersionString(_context, "%s") + "<br/>";

        // The summary is logged at info level, so it also appears in release builds unless logging
        // is filtered.
        Log.i("AppManager", "strTest: " + strTest);

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask task) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask task, HttpResult result) {
                byte[] data = result.getResponseData();
                boolean success = JSONParser.parseRegisterDeviceResult(data);
                Log.d("AppManager", "registerDevice: " + success);
            }

            // Registration failures are ignored and no retry is started here.
            @Override
            public void onHttpTaskFailed(HttpTask task, HttpResult result) {

            }
        });

    }

    /*
     * Fetches global setting, static files, categories, sub-categories, locations and deal data from
     * the API. It stores the results through DataManager or the app data folder and reports them as
     * local broadcasts, most carrying an intentSuccess flag.
     */

    public void getGlobalSettingFromServer() {
        String outputFormat = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        String devicePlatform = "android";
        String appVersion = BZDevice.getAppVersionString(_context, "%s");
        
        String urlString = getApiUrlString("API_CONSTANT_PATH_GET_GLOBAL_SETTING_V213");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", outputFormat);
        httpTask.addParameter("device_platform", devicePlatform);
        httpTask.addParameter("app_version", appVersion);
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_GLOBAL_SETTING_V213");
        
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask sentTask) {
            }
            
            @Override
            public void onHttpTaskFinished(HttpTask sentTask, HttpResult result) {
                byte[] responseData = result.getResponseData();
                Log.i("AppManager", "global setting: " + responseData.toString());
                // The setting is saved to global_setting.bz and replaces the in-memory one only
                // when it parses. Otherwise the previous _globalSetting stays in use.
                final GlobalSetting globalSetting = JSONParser.parseGlobalSetting(responseData);
                boolean b = false;
                if (globalSetting != null) {
                    BZFile.saveSerializableObjectToAppDataFolder(_context, globalSetting, "global_setting.bz");
                    _globalSetting = globalSetting;
                    b = true;
                }

                // Exactly one ACTION_GLOBAL_SETTING_UPDATED is sent per request, on both the
                // finished and failed paths. intentSuccess is true only when a setting was parsed.
                final Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GLOBAL_SETTING_UPDATED");
                intent.putExtra("intentSuccess", b);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
            
            @Override
            public void onHttpTaskFailed(HttpTask sentTask, HttpResult result) {
                // sendBroadcast
                final Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GLOBAL_SETTING_UPDATED");
                intent.putExtra("intentSuccess", false);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }
    
    public void getStaticInfoFromServer() {
        String outputFormat = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        // _globalSetting must already be loaded, since its code is read directly.
        String code = _globalSetting.getCode();
        String type = "list";
        String staticUpdateStamp = getStringPreferenceForKey("StaticDataUpdateStamp");
        // A missing or empty saved stamp falls back to the default static stamp.
        if (BZUtils.isNullOrEmptyString(staticUpdateStamp)) {
            staticUpdateStamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_STATIC_STAMP");
        }
        
        String urlString = getApiUrlString("API_CONSTANT_PATH_GET_STATIC_INFORMATION_V213");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", outputFormat);
        httpTask.addParameter("code", code);
        httpTask.addParameter("type", type);
        httpTask.addParameter("static_timestamp", staticUpdateStamp);
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_STATIC_INFORMATION_V213");
        
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask sentTask) {
            }
            
            @Override
            public void onHttpTaskFinished(HttpTask sentTask, HttpResult result) {
                byte[] responseData = result.getResponseData();
                // Files are downloaded only when the response parses to a list. A failed request
                // sends no broadcast.
                final List<FileUpdate> updateList = JSONParser.parseStaticInformationData(_context, responseData);
                if (updateList != null) {
                    downloadFile(updateList);
                }
            }
            
            @Override
            public void onHttpTaskFailed(HttpTask sentTask, HttpResult result) {
            }
        });
    }
    
    public void getCategoryInfoFromServer() {
        String outputFormat = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        // _globalSetting must already be loaded, since its code is read directly.
        String code = _globalSetting.getCode();
        String type = "category";
        
        String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_CATEGORY_INFORMATION");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", outputFormat);
        httpTask.addParameter("code", code);
        httpTask.addParameter("type", type);
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_CATEGORY_INFORMATION");
        
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask sentTask) {
            }
            
            @Override
            public void onHttpTaskFinished(HttpTask sentTask, HttpResult result) {
                byte[] responseData = result.getResponseData();
                List<DealCategory> categoryList = JSONParser.parseDealCategoryData(responseData);
                boolean b = false;
                // The category table is replaced only for a parsed list. The broadcast is sent
                // either way, with intentSuccess showing which.
                if (categoryList != null) {
                    DataManager.getInstance(_context).updateDealCategory(categoryList);
                    b = true;
                }
                
                // sendBroadcast
                final Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_CATEGORY_UPDATED");
                intent.putExtra("intentSuccess", b);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
            
            @Override
            public void onHttpTaskFailed(HttpTask sentTask, HttpResult result) {
                // sendBroadcast
                final Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_CATEGORY_UPDATED");
                intent.putExtra("intentSuccess", false);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }
    
    public void getSubCategoryInfoFromServer() {
        // The code parameter comes from the global setting, so nothing is requested until it has
        // been loaded.
        if (_globalSetting == null) {
            return;
        }
        
        String lastUpdateTimeString = getStringPreferenceForKey("DealSubCategoryUpdateStamp");
        if (lastUpdateTimeString != null) {
            Date lastUpdateTime = BZDevice.convertDateStringToDate(lastUpdateTimeString, "yyyy-MM-dd HH:mm:ss");
            Date currentTime = new Date();
            long milliSeconds = currentTime.getTime() - lastUpdateTime.getTime();
            Log.d("AppManager", "getSubCategoryInfoFromServer: " + milliSeconds);
            
            // Same 300000 ms (5 minute) throttle as the location fetch. A missing stamp always
            // fetches, and only a parsed response moves the stamp forward.
            if (milliSeconds < AppSetting.DEAL_SUB_CATEGORY_UPDATE_TIME_MS) {
                return;
            }
        }
        
        String outputFormat = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        String code = _globalSetting.getCode();
        String type = "subcategory";
        
        String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_SUB_CATEGORY_INFORMATION");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", outputFormat);
        httpTask.addParameter("code", code);
        httpTask.addParameter("type", type);
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_SUB_CATEGORY_INFORMATION");
        
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask sentTask) {
            }
            
            @Override
            public void onHttpTaskFinished(HttpTask sentTask, HttpResult result) {
                byte[] responseData = result.getResponseData();
                List<DealSubCategory> subCategoryList = JSONParser.parseDealSubCategoryData(responseData);
                if (subCategoryList != null) {
                    DataManager.getInstance(_context).updateDealSubCategory(subCategoryList);

                    String timeString = BZDevice.getCurrentTimeStringWithFormat("yyyy-MM-dd HH:mm:ss");
                    savePreferenceForKey("DealSubCategoryUpdateStamp", timeString);
                }
            }
            
            @Override
            public void onHttpTaskFailed(HttpTask sentTask, HttpResult result) {
            }
        });
    }
    
    public void getDealLocationFromServer() {
        // The code parameter comes from the global setting, so nothing is requested until it has
        // been loaded.
        if (_globalSetting == null) {
            return;
        }
        
        String lastUpdateTimeString = getStringPreferenceForKey("DealLocationUpdateStamp");
        if (lastUpdateTimeString != null) {
            Date lastUpdateTime = BZDevice.convertDateStringToDate(lastUpdateTimeString, "yyyy-MM-dd HH:mm:ss");
            Date currentTime = new Date();
            long milliSeconds = currentTime.getTime() - lastUpdateTime.getTime();
            Log.d("AppManager", "getDealLocationFromServer: " + milliSeconds);
            
            // 5 minutes is 1000 * 60 * 5 = 300000 ms. A stamp saved 2 minutes ago gives about
            // 120000 and returns without a request. A missing stamp always fetches. The stamp is
            // written only after a successful parse, so a failed or unparsable response leaves the
            // old stamp and the next call retries.
            if (milliSeconds < AppSetting.DEAL_LOCATION_UPDATE_TIME_MS) {
                return;
            }
        }
        
        String outputFormat = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        String code = _globalSetting.getCode();
        String type = "list";
        
        String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_LOCATION_INFORMATION");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", outputFormat);
        httpTask.addParameter("code", code);
        httpTask.addParameter("type", type);
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_LOCATION_INFORMATION");
        
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask sentTask) {
            }
            
            @Override
            public void onHttpTaskFinished(HttpTask sentTask, HttpResult result) {
                byte[] responseData = result.getResponseData();
                List<DealLocation> locationList = JSONParser.parseDealLocationData(responseData);
                if (locationList != null) {
                    DataManager.getInstance(_context).updateDealLocation(locationList);

                    String timeString = BZDevice.getCurrentTimeStringWithFormat("yyyy-MM-dd HH:mm:ss");
                    savePreferenceForKey("DealLocationUpdateStamp", timeString);
                }
            }
            
            @Override
            public void onHttpTaskFailed(HttpTask sentTask, HttpResult result) {
            }
        });
    }
    
    public void getDealDetailInfoFromServer() {
        // Only this timestamp-based update checks the in-progress flag. The single-deal and map
        // overloads always send. The flag is set in onHttpTaskStarted, not here.
        if (!_dealDataUpdating) {
            String dealUpdateStamp = getStringPreferenceForKey("DealDataUpdateStamp");
            // With no saved stamp, the default stamp is sent instead. The callbacks compare
            // against that same default to detect the first full load.
            if (BZUtils.isNullOrEmptyString(dealUpdateStamp)) {
                dealUpdateStamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP");
            }
            
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("type", "update");
            parameters.put("timestamp", dealUpdateStamp);
            
            getDealDetailInfoFromServer(parameters);
        }
    }
    
    /**
     * used to update deal data and exchange address infos for single deal
     */
    public void getDealDetailInfoFromServer(final int dealId) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("type", "detail");
        parameters.put("deal_id", String.valueOf(dealId));
        
        getDealDetailInfoFromServer(parameters);
    }
    
    /**
     * Both other overloads end here. The fixed output, code and app_version parameters are added
     * first and each map entry follows. A null map sends only the fixed ones and leaves the update
     * type and deal_id out of the broadcast. Requires _globalSetting to be loaded, since its code
     * is read directly.
     */
    public void getDealDetailInfoFromServer(final HashMap<String, String> parameters) {
        String outputFormat = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        String code = _globalSetting.getCode();
        
        String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_DETAIL_INFORMATION");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", outputFormat);
        httpTask.addParameter("code", code);
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
        String strTest = "";
        strTest += "Type: " + HttpTask.Type.DATA + "<br/>";
        strTest += "KEY_OUTPUT_FORMAT: " + outputFormat + "<br/>";
        strTest += "KEY_CODE: " + code + "<br/>";
        strTest += "KEY_APP_VERSION: " + BZDevice.getAppVersionString(_context, "%s") + "<br/>";
        
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                String value = parameters.get(key);
                httpTask.addParameter(key, value);
                strTest += key + ": " + value + "<br/>";
            }
        }
        
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_DETAIL_INFORMATION");
        
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask sentTask) {
                _dealDataUpdating = true;
                // Parameters are read back from the sent task. Only the timestamp-based update
                // puts a "timestamp" key there.
                String timeStamp = (String) sentTask.getParameters().get("timestamp");
                if (timeStamp != null) {
                    String defaultTimeStamp = getStringPreferenceForKey(
                            "APP_MANAGER_DEFAULT_UPDATE_STAMP");
                    // The request carries the default stamp only when no DealDataUpdateStamp was
                    // saved, meaning the first full load. Only then do receivers get the
                    // INITIALIZING notice. Single-deal requests have no timestamp and never reach
                    // this.
                    if (timeStamp.equalsIgnoreCase(defaultTimeStamp)) {
                        final Intent intent = new Intent();
                        intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZING");
                        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
                    }
                }
            }
            
            @Override
            public void onHttpTaskFinished(HttpTask sentTask, HttpResult result) {
                byte[] responseData = result.getResponseData();
                final List<DealDetail> dealDetailList = JSONParser.parseDealDetailData(_context, responseData);
                boolean b = false;
                // Deal details and their exchange addresses are written only when the response
                // parses. Otherwise nothing in the database changes and intentSuccess is false.
                if (dealDetailList != null) {
                    DataManager.getInstance(_context).updateDealDetail(dealDetailList);
                    b = true;

                    List<Integer> dealIdList = new ArrayList<Integer>();
                    List<DealExchangeAddress> addressList = new ArrayList<DealExchangeAddress>();
                    for (DealDetail detail : dealDetailList) {
                        String exchangeAddressString = detail.getExchangeAddress();
                        List<DealExchangeAddress> list = JSONParser.parseDealExcahngeAddress(detail.getId(), detail.getLastPostDate(), exchangeAddressString);
                        dealIdList.add(detail.getId());
                        addressList.addAll(list);
                    }
                    
                    // Old exchange addresses for every deal in this response are removed before
                    // the new ones are stored, so a deal whose address list got shorter keeps no
                    // leftover rows. With deals 7 and 9 in the response, rows for 7 and 9 are
                    // replaced and rows for other deals are untouched. Swapping these two calls
                    // would delete the addresses just written.
                    DataManager.getInstance(_context).removeDealExchangeAddress(dealIdList);
                    DataManager.getInstance(_context).updateDealExchangeAddress(addressList);
                }

                System.gc();
                
                // Cleared before DEAL_DATA_UPDATED goes out, so an update started from that
                // broadcast is not skipped by the guard in getDealDetailInfoFromServer().
                _dealDataUpdating = false;
                
                // sendBroadcast
                final Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
                intent.putExtra("intentSuccess", b);
                // type and deal_id are echoed back so receivers can tell a full "update" from a
                // single-deal "detail" refresh. deal_id is absent for full updates.
                if (parameters != null) {
                    intent.putExtra("intentUpdateType", parameters.get("type"));
                    intent.putExtra("deal_id", parameters.get("deal_id"));
                }
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

                // On this path DEAL_DATA_INITIALIZED follows DEAL_DATA_UPDATED. In
                // onHttpTaskFailed the two go out in the reverse order.
                String timeStamp = (String) sentTask.getParameters().get("timestamp");
                if (timeStamp != null) {
                    String defaultTimeStamp = getStringPreferenceForKey(
                            "APP_MANAGER_DEFAULT_UPDATE_STAMP");
                    if (timeStamp.equalsIgnoreCase(defaultTimeStamp)) {
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZED");
                        intent3.putExtra("intentSuccess", true);
                        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent3);
                    }
                    
                    String appVersion = BZDevice.getAppVersionString(_context, "%s");
                    // Update logs are submitted only for timestamp-based updates, and only when
                    // the version string contains "debug" or "demo" in any case.
                    boolean debugOrDemoVersion = appVersion.toLowerCase().contains("debug")|| appVersion.toLowerCase().contains("demo");
                    if (debugOrDemoVersion) {
                        submitUpdateLog(dealDetailList, timeStamp);
                    }
                }
            }
            
            @Override
            public void onHttpTaskFailed(HttpTask sentTask, HttpResult result) {
                Log.i("AppManager", "responseData:onHttpTaskFailed ");
                String timeStamp = (String) sentTask.getParameters().get("timestamp");
                if (timeStamp != null) {
                    String defaultTimeStamp = getStringPreferenceForKey(
                            "APP_MANAGER_DEFAULT_UPDATE_STAMP");
                    // A failed first load still ends the initializing state, with intentSuccess
                    // false, so receivers waiting on DEAL_DATA_INITIALIZED are not left hanging.
                    if (timeStamp.equalsIgnoreCase(defaultTimeStamp)) {
                        final Intent intent = new Intent();
                        intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZED");
                        intent.putExtra("intentSuccess", false);
                        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
                    }
                }
                _dealDataUpdating = false;
                
                // sendBroadcast
                final Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
                intent.putExtra("intentSuccess", false);
                if (parameters != null) {
                    intent.putExtra("intentUpdateType", parameters.get("type"));
                    intent.putExtra("deal_id", parameters.get("deal_id"));
                }
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }

    /*
     * Fetches deal data from the server, writes it through DataManager and reports each outcome as a
     * local broadcast. Receivers key on the action strings and the "intentSuccess" extra, so those
     * names must stay in step with them.
     */

	/**
	 * From the sixth call on, this sends ACTION_DEAL_DATA_UPDATED with success true and makes no
	 * request, so listeners waiting on that broadcast are still released.
	 */
	private void getDealInBackground() {
		_backgroundCount++;

		/* Skip if more than threshold */
		if (_backgroundCount > 5) {
			Log.e("AppManager", "### Download too much, skip...");

			Intent intent = new Intent();
			intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
			intent.putExtra("intentSuccess", true);

			LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

			return;
		}

		String timeStamp = _dealTimeStamp;
		// Returns without any broadcast, so a caller waiting for ACTION_DEAL_DATA_UPDATED gets
		// nothing on this path.
		if (BZUtils.isNullOrEmptyString(timeStamp)) {
			Log.e("AppManager", "### Invalid time stamp...");
			return;
		}

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_DETAIL_INFORMATION");
		Log.e("AppManager", "getDealInBackground #" + _backgroundCount + " /urlString=" + urlString + " /_dealTimeStamp=" + _dealTimeStamp);

		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("type", "update");
		parameters.put("timestamp", timeStamp);

		Iterator itr = parameters.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String value = parameters.get(key);
			httpTask.addParameter(key, value);
		}

		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_DETAIL_INFORMATION");

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
				// This shares the flag with the paged list download, so the two downloads block
				// each other's no-argument entry point.
				_dealDataUpdating = true;
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();

				// Used only for logging. It is decoded with the platform default charset.
				String json = new String(responseData);
				Log.e("AppManager", "getDealInBackground #" + _backgroundCount + " result: " + json);

				List<DealDetail> dealList = JSONParser.parseDealDetailData(_context, responseData);
				// A null result means parsing failed: nothing is stored, but the flag is still
				// cleared below.
				if (dealList != null) {
					/* Save deal data into database */
					DataManager.getInstance(_context).updateDealDetail(dealList);

					/* Update exchange address */
					List<Integer> deleteDealIds = new ArrayList<Integer>();
					List<DealExchangeAddress> exchangeAddressList = new ArrayList<DealExchangeAddress>();

					for (DealDetail deal : dealList) {

						String address = deal.getExchangeAddress();
						List<DealExchangeAddress> addressList = JSONParser.parseDealExcahngeAddress(deal.getId(), deal.getLastPostDate(), address);

						// Every deal in the batch is queued for address deletion, even if its new
						// address list is empty. A deal whose addresses were dropped on the server
						// therefore loses them locally too.
						deleteDealIds.add(deal.getId());
						exchangeAddressList.addAll(addressList);
					}

					// The delete must run before the insert, or the fresh rows for these deal ids
					// would be removed with the old ones.
					DataManager.getInstance(_context).removeDealExchangeAddress(deleteDealIds);
					DataManager.getInstance(_context).updateDealExchangeAddress(exchangeAddressList);
				}

				// Asks for a collection once the response bytes and parsed lists are no longer
				// needed. The VM may ignore the request.
				System.gc();

				_dealDataUpdating = false;
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {
				_dealDataUpdating = false;
			}
		});
	}

	/**
	 * Entry point for an incremental update. It resumes from the last saved stamp, falls back to
	 * the default stamp on a first run, and always starts at page 0.
	 */
	public void getDealListInfoFromServer() {

		if (_dealDataUpdating)
			return;

		String timeStamp = getStringPreferenceForKey("DealDataUpdateStamp");
		if (BZUtils.isNullOrEmptyString(timeStamp))
			timeStamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP");

		getDealListInfoFromServer(timeStamp, 0);
	}

	/**
	 * Builds a plain "update" request. Extras such as "deal_id" from an earlier request are not
	 * carried over.
	 */
	public void getDealListInfoFromServer(String timeStamp, int page) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "update");
		params.put("timestamp", timeStamp);
		params.put("page", String.valueOf(page));

		getDealListInfoFromServer(params);
	}

	/**
	 * params may be null, in which case only the fixed output, code and app_version parameters are
	 * sent.
	 */
	public void getDealListInfoFromServer(HashMap<String, String> params) {

		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_LIST_INFORMATION");
		Log.e("AppManager", "getDealListInfoFromServer: " + urlString);

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

		/* Add parameters */
		if (params != null) {
			Iterator itr = params.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				String value = params.get(key);
				httpTask.addParameter(key, value);
			}
		}

		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_LIST_INFORMATION");

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
				_dealDataUpdating = true;

				String timeStamp = task.getParameters().get("timestamp");
				String defaultTimeStamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP");
				// Stays -1 if "page" is missing or not a number, so the initializing broadcast
				// below is skipped.
				int page = -1;
				try {
					page = Integer.parseInt(task.getParameters().get("page"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// ACTION_DEAL_DATA_INITIALIZING is sent only for page 0 of a load that began from
				// the default stamp, which is a first full download.
				if (timeStamp.equalsIgnoreCase(defaultTimeStamp) && page == 0) {
					Intent intent = new Intent();
					intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZING");
					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				}
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();

				boolean isSuccess = false;

				DealListResponse dealListResponse = JSONParser.parseDealListResponse(_context, responseData);
				if (dealListResponse != null && dealListResponse.getDealList() != null) {
					List<DealDetail> dealList = dealListResponse.getDealList();

					DataManager.getInstance(_context).updateDealDetail(dealList);

					/* Update exchange address */
					List<Integer> deleteDealIds = new ArrayList<Integer>();
					List<DealExchangeAddress> exchangeAddressList = new ArrayList<DealExchangeAddress>();

					for (DealDetail deal : dealList) {

						String address = deal.getExchangeAddress();
						List<DealExchangeAddress> addressList = JSONParser.parseDealExcahngeAddress(deal.getId(), deal.getLastPostDate(), address);

						deleteDealIds.add(deal.getId());
						exchangeAddressList.addAll(addressList);
					}

					DataManager.getInstance(_context).removeDealExchangeAddress(deleteDealIds);
					DataManager.getInstance(_context).updateDealExchangeAddress(exchangeAddressList);

					isSuccess = true;
				}

				System.gc();

				/* A time stamp of "0" means more pages are waiting */
				if (dealListResponse != null && dealListResponse.getTimeStamp().equals("0")) {
					String timeStamp = task.getParameters().get("timestamp");
					// The next page reuses the original stamp and leaves _dealDataUpdating true
					// across the whole chain. The new request's params hold only type, timestamp
					// and page, so "deal_id" is absent from its final broadcast.
					getDealListInfoFromServer(timeStamp, dealListResponse.getPage());
					Log.e("AppManager", "getDealListInfoFromServer: Still have data");
				} else {
					// This branch also runs when the response could not be parsed. The flag is
					// cleared, the stored stamp is kept and UPDATED reports success false.
					_dealDataUpdating = false;
					Log.e("AppManager", "getDealListInfoFromServer: Update done");

					// The stamp is saved only at the end of the chain, so an interrupted paged
					// download restarts from the previous stamp on the next call.
					if (dealListResponse != null && !BZUtils.isNullOrEmptyString(dealListResponse.getTimeStamp()))
						savePreferenceForKey("DealDataUpdateStamp", dealListResponse.getTimeStamp());

					Intent intent = new Intent();
					intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
					intent.putExtra("intentSuccess", isSuccess);
					// params is the map given to this particular request. After paging, that is
					// the map of the last page.
					if (params != null) {
						intent.putExtra("intentUpdateType", params.get("type"));
						intent.putExtra("deal_id", params.get("deal_id"));
					}

					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

					/* Check if finish init */
					String timeStamp = task.getParameters().get("timestamp");
					String defaultTimeStamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP");
					// After the last page of a first full download, ACTION_DEAL_DATA_INITIALIZED
					// also goes out with success true.
					if (timeStamp.equalsIgnoreCase(defaultTimeStamp)) {
						Intent intent2 = new Intent();
						intent2.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZED");
						intent2.putExtra("intentSuccess", true);
						LocalBroadcastManager.getInstance(_context).sendBroadcast(intent2);
					}
				}
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {

				// A failure on any page ends the chain here. On a first full download, INITIALIZED
				// reports false before UPDATED does.
				String timeStamp = task.getParameters().get("timestamp");
				String defaultTimeStamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP");
				if (timeStamp.equalsIgnoreCase(defaultTimeStamp)) {
					Intent intent = new Intent();
					intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZED");
					intent.putExtra("intentSuccess", false);
					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				}

				_dealDataUpdating = false;

				Intent intent2 = new Intent();
				intent2.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
				intent2.putExtra("intentSuccess", false);
				if (params != null) {
					intent2.putExtra("intentUpdateType", params.get("type"));
					intent2.putExtra("deal_id", params.get("deal_id"));
				}
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent2);
			}
		});
	}

	/**
	 * Posts device details, the received deal ids, the stored display sequence and the database
	 * file for the current update.
	 */
	private void submitUpdateLog(List<DealDetail> dealList, String timeStamp) {
		String appVersion = BZDevice.getAppVersionString(_context, "%s");
		String deviceId = BZDevice.getDeviceId(_context);
		String deviceModel = BZDevice.getDeviceName();
		String osVersion = BZDevice.getOSVersionString();

		// Both lists start with a newline so that each entry sits on its own line. For example,
		// deal 12 with url "u" adds "12@u\n".
		String dealIds = "\n";
		String dealSeq = "\n";

		for (DealDetail deal : dealList) {
			dealIds += String.format("%d@%s\n", deal.getId(), deal.getDealUrl());
		}

		List<DealSequence> seqList = DataManager.getInstance(_context).getAllDealSequenceInformation();
		for (DealSequence seq : seqList) {
			// Each line reads type(category)|id|displayOrder, for example "a(b)|3|1".
			dealSeq += String.format("%s(%s)|%d|%d\n", seq.getType(), seq.getCategory(), seq.getId(), seq.getDisplayOrder());
		}

		String urlString = getStringPreferenceForKey("API_CONSTANT_PATH_BZ_SUBMIT_UPDATE_LOG");

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.POST);

		httpTask.addParameter("appVersion", appVersion);
		httpTask.addParameter("deviceId", deviceId);
		httpTask.addParameter("deviceModel", deviceModel);
		httpTask.addParameter("osVersion", osVersion);
		httpTask.addParameter("platform", "Android");
		httpTask.addParameter("timestamp", timeStamp);
		httpTask.addParameter("dealIds", dealIds);
		httpTask.addParameter("dealSeq", dealSeq);

		// Environment.getDataDirectory() is normally "/data", so this resolves to
		// /data/data/<package>/databases/gbGroupBuyer.db.
		String filePath = Environment.getDataDirectory().toString() + "/data/com.lanvizo.groupbuyer.activities/databases/gbGroupBuyer.db";
		Log.d("AppManager", "filePath: " + filePath);
		httpTask.addFile("database", filePath);

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();

				String json = new String(responseData);
				Log.d("AppManager", "submit_update_log: " + json);
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {
			}
		});

	}

	/**
	 * Stores the description if it parses and always broadcasts ACTION_DEAL_DESCRIPTION_UPDATED.
	 * Receivers must handle a null or missing "intentDealDescription".
	 */
	public void getDealDescriptionFromServer(final int dealId) {

		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "detail";

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_DESCRIPTION_INFORMATION");

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("deal_id", String.valueOf(dealId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_DESCRIPTION_INFORMATION");

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();
				DealDescription dealDescription = JSONParser.parseDealDescriptionData(responseData, dealId);
				if (dealDescription != null) {
					DataManager.getInstance(_context).updateDealDescription(dealDescription);
				}

				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DESCRIPTION_UPDATED");
				intent.putExtra("intentDealDescription", dealDescription);
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DESCRIPTION_UPDATED");
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}
		});
	}

	public void getDealSelectiveFromServer(final int dealId) {

		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "list";

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_SELECTIVE_INFORMATION");

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("deal_id", String.valueOf(dealId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_SELECTIVE_INFORMATION");

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();
				List<DealSelective> dealSelectvie = JSONParser.parseDealSelectiveData(responseData, dealId);

				boolean isSuccess = false;

				// A null list means the response did not parse. The broadcast then carries a null
				// list and success false.
				if (dealSelectvie != null) {
					DataManager.getInstance(_context).updateDealSelective(dealSelectvie);
					isSuccess = true;
				}

				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SELECTIVE_UPDATED");
				// The parser must return an ArrayList, or this cast throws.
				intent.putParcelableArrayListExtra("intentDealSelectvie", (ArrayList<DealSelective>) dealSelectvie);
				intent.putExtra("intentSuccess", isSuccess);
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SELECTIVE_UPDATED");
				intent.putExtra("intentSuccess", false);
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}
		});
	}


	public void getUserTotalPurchasedFromServer(final int dealId) {

		Log.d("AppManager", "getUserTotalPurchasedFromServer: " + dealId);

		// Without a logged-in user, this reports success with an empty UserTotalPurchase and sends
		// no request.
		if (_loggedInUser == null) {
			Intent intent = new Intent();
			intent.setAction("com.beyondz.gb.groupbuyer.ACTION_USER_TOTAL_PURCHASED_UPDATED");
			intent.putExtra("intentSuccess", true);
			intent.putExtra("intentUserTotalPurchased", new UserTotalPurchase());
			LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

			Log.d("AppManager", "getUserTotalPurchasedFromServer null user");
			return;
		}

		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "list";

		int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_TOTAL_PURCHASED_INFORMATION");

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);

		httpTask.addParameter("member_id", String.valueOf(memId));
		httpTask.addParameter("mem_key", memKey);

		httpTask.addParameter("deal_id", String.valueOf(dealId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_TOTAL_PURCHASED_INFORMATION");

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();

				UserTotalPurchase userTotalPurchase = JSONParser.parseUserTotalPurchasedData(responseData);

				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_USER_TOTAL_PURCHASED_UPDATED");
				// Success is reported whenever a response arrives, so the parsed purchase may
				// still be null.
				intent.putExtra("intentSuccess", true);
				intent.putExtra("intentUserTotalPurchased", userTotalPurchase);
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_USER_TOTAL_PURCHASED_UPDATED");
				intent.putExtra("intentSuccess", false);
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}
		});

	}

	public void getDealTotalPurchasedInformationFromServer() {

		HashMap<String, String> dealTotalPurchasedSeqs = new HashMap<String, String>();

		// Delegates with an empty map, so the overload receives no sequence entries.
		getDealTotalPurchasedInformationFromServer(dealTotalPurchasedSeqs);

	}

    /*
     * Issues the deal, coupon and member API requests through NetworkManager, stores parsed results
     * through DataManager, and reports each outcome as a local broadcast whose boolean extra
     * "intentSuccess" tells receivers whether the data was stored.
     */

	/**
	 * Refreshes the totals for one deal. Because a deal id is always present here, the five-minute
	 * throttle below never applies.
	 */
	public void getDealTotalPurchasedInformationFromServer(int dealId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deal_id", String.valueOf(dealId));
		getDealTotalPurchasedInformationFromServer(params);
	}
	
	/**
	 * A missing "deal_id" means a full refresh of all deals. Without a global setting nothing is
	 * sent and no broadcast is made.
	 */
	private void getDealTotalPurchasedInformationFromServer(HashMap<String, String> params) {
		if (_globalSetting == null) return;
		
		// Kept final so the callbacks can tell a single-deal refresh from a full one.
		final String dealId = params.get("deal_id"); 
		
		// a full refresh (no deal id) is skipped if the last one is less than 5 minutes old
		final String timeStamp = getStringPreferenceForKey("DealTotalPurchaseUpdateStamp");
		if (dealId == null && timeStamp != null) {
			Date lastUpdateDate = BZDevice.convertDateStringToDate(timeStamp, "yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date();
			// A saved stamp later than the device clock gives a negative difference, which also
			// counts as fresh.
			long milliSeconds = curDate.getTime() - lastUpdateDate.getTime();
			Log.d("AppManager", "getDealTotalPurchasedInformationFromServer: " + milliSeconds);
			if (milliSeconds < AppSetting.DEAL_TOTAL_PURCHASE_UPDATE_TIME_MS) return;
		}
	
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "list";
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_TOTAL_PURCHASED_INFORMATION");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		// Only a single-deal refresh sends deal_id. A full refresh leaves it out entirely.
		if (dealId != null) {
			httpTask.addParameter("deal_id", dealId);
		}
		// Tags the task with the same key that was used to build its URL.
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_TOTAL_PURCHASED_INFORMATION");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				_dealTotalPurchasedUpdating = true;
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				
				HashMap<String, Object> result = JSONParser.parseDealTotalPurchasedInformationData(data);
				if (result != null) {
					DataManager.getInstance(_context).updateDealTotalPurchasedInformation(result);
					
					// Only a full refresh writes the stamp, so a single-deal refresh never resets
					// the five-minute window.
					if (dealId == null) {
						String datetimeString = BZDevice.getCurrentTimeStringWithFormat("yyyy-MM-dd HH:mm:ss");
						savePreferenceForKey("DealTotalPurchaseUpdateStamp", datetimeString);
					} else {
						
						// The cached selected deal is reloaded from DataManager only when one is
						// selected, so it reflects the totals just stored.
						if (_selectedDeal != null) {
							// The catch covers a non-numeric "deal_id" in params. In that case the
							// selected deal is left as it was.
							try {
								int id = Integer.parseInt(dealId);
								_selectedDeal = getDealDetailById(id);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					
					// Cleared before the broadcast, so receivers already see the refresh as
					// finished.
					_dealTotalPurchasedUpdating = false;
					
					Intent intent = new Intent();
					intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED");
					intent.putExtra("intentSuccess", true);
					//send intent to receiver
					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				}
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				_dealTotalPurchasedUpdating = false;
				
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);				
			}});
	}
	
	/**
	 * The throttle here always applies, since there is no single-item variant.
	 */
	public void getDealSequenceInformationFromServer() {
		if (_globalSetting == null) return;
		
		// skipped if the last refresh is less than 5 minutes old
		final String timeStamp = getStringPreferenceForKey("DealSequenceUpdateStamp");
		if (timeStamp != null) {
			Date lastUpdateDate = BZDevice.convertDateStringToDate(timeStamp, "yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date();
			long milliSeconds = curDate.getTime() - lastUpdateDate.getTime();
			Log.d("AppManager", "getDealSequenceInformationFromServer: " + milliSeconds);
			if (milliSeconds < AppSetting.DEAL_SEQUENCE_UPDATE_TIME_MS) return;
		}
		
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "list";

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_SEQUENCE_INFORMATION");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_SEQUENCE_INFORMATION");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				_dealSequenceUpdating = true;
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				List<DealSequence> dealSequenceList = JSONParser.parseDealSequenceInformationData(data);
				if (dealSequenceList != null) {
					DataManager.getInstance(_context).updateDealSequenceInformation(dealSequenceList);
					
					// The stamp is written only after the list is stored. A response that fails to
					// parse keeps the old stamp, so the next call tries again.
					String datetimeString = BZDevice.getCurrentTimeStringWithFormat("yyyy-MM-dd HH:mm:ss");
					savePreferenceForKey("DealSequenceUpdateStamp", datetimeString);
					
					// Cleared before the broadcast, for the same reason as the total-purchased
					// refresh.
					_dealSequenceUpdating = false;
					
					Intent intent = new Intent();
					intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SEQUENCE_UPDATED");
					intent.putExtra("intentSuccess", true);
					//send intent to receiver
					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				}
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				_dealSequenceUpdating = false;
				
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SEQUENCE_UPDATED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				
			}});
	}
	
	/**
	 * Requires a loaded global setting and a logged-in user; both are read without a null check. A
	 * null dealCoupon leaves coupon_id out of the request.
	 */
	public void getDealCouponFromServer(DealCoupon dealCoupon) {
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "list";
		// Captured at request time, so the parsed coupons are tied to the member who asked, even
		// if the logged-in user changes before the response arrives.
		final int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_MEMBER_COUPON");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("id", String.valueOf(memId));
		httpTask.addParameter("mem_key", memKey);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		if (dealCoupon != null) {
			httpTask.addParameter("coupon_id", String.valueOf(dealCoupon.getId()));
		}
		
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_MEMBER_COUPON");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				List<DealCoupon> couponList = JSONParser.parseDealCouponData(data, memId);
				// Unlike the deal refreshes, this always broadcasts on a finished request. A
				// response that does not parse is reported as false.
				boolean updated = false;
				if (couponList != null) {
					DataManager.getInstance(_context).updateDealCoupon(couponList);
					updated = true;
				}
				
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_COUPON_UPDATED");
				intent.putExtra("intentSuccess", updated);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_COUPON_UPDATED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);				
			}});
	}
	
	/**
	 * Uses the same endpoint as the coupon list, with type "detail" and one coupon_id. It has the
	 * same preconditions as getDealCouponFromServer.
	 */
	public void getCouponDetailFromServer(int couponId) {
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "detail";
		final int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_MEMBER_COUPON");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("id", String.valueOf(memId));
		httpTask.addParameter("mem_key", memKey);
		httpTask.addParameter("coupon_id", String.valueOf(couponId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_MEMBER_COUPON");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				// memId ties the parsed coupon to the member captured when the request was made.
				DealCoupon dealCoupon = JSONParser.parseGetDealCouponDetailResult(data, memId);
				boolean updated = false;
				if (dealCoupon != null) {
					DataManager.getInstance(_context).updateDealCoupon(dealCoupon);
					updated = true;
				}
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GET_COUPON_DETAIL_COMPLETED");
				intent.putExtra("intentSuccess", updated);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GET_COUPON_DETAIL_COMPLETED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);		
			}});
	}
	
	/**
	 * Sends the chosen deal, coupon, sel_id and address_id with type "update". The coupon returned
	 * by the server replaces the stored one.
	 */
	public void setMemberCoupon(int dealId, int couponId, int selectiveId, int addressId) {
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "update";
		final int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_SET_MEMBER_COUPON");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("id", String.valueOf(memId));
		httpTask.addParameter("mem_key", memKey);
		httpTask.addParameter("deal_id", String.valueOf(dealId));
		httpTask.addParameter("coupon_id", String.valueOf(couponId));
		httpTask.addParameter("sel_id", String.valueOf(selectiveId));
		httpTask.addParameter("address_id", String.valueOf(addressId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_SET_MEMBER_COUPON");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				// Success means the response parsed into a coupon; that coupon is then written to
				// DataManager.
				DealCoupon dealCoupon = JSONParser.parseSetMemberCouponResult(data, memId);
				boolean success = false;
				if (dealCoupon != null) {
					DataManager.getInstance(_context).updateDealCoupon(dealCoupon);
					success = true;
				}
				
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SET_MEMBER_COUPON_COMPLETED");
				intent.putExtra("intentSuccess", success);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SET_MEMBER_COUPON_COMPLETED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);				
			}});
		
	}
	
	/**
	 * Every string argument is added as a request parameter exactly as passed. No "type" parameter
	 * is sent for this endpoint.
	 */
	public void setDeliveryAddress(int dealId, int couponId, String date, String email, String address, String consignee, String consigneeTel) {
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		final int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_SET_DELIVERY_ADDRESS");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("mem_key", memKey);
		httpTask.addParameter("deal_id", String.valueOf(dealId));
		httpTask.addParameter("coupon_id", String.valueOf(couponId));
		httpTask.addParameter("d_date", date);
		httpTask.addParameter("d_email", email);
		httpTask.addParameter("d_address", address);
		httpTask.addParameter("d_consignee", consignee);
		httpTask.addParameter("d_consignee_tel", consigneeTel);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_SET_DELIVERY_ADDRESS");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				// The coupon parsed from the response replaces the stored one, tagged with the
				// member captured at request time.
				DealCoupon dealCoupon = JSONParser.parseSetDeliveryAddressResult(data, memId);
				boolean success = false;
				if (dealCoupon != null) {
					DataManager.getInstance(_context).updateDealCoupon(dealCoupon);
					success = true;
				}
				
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SET_DELIVERY_ADDRESS_COMPLETED");
				intent.putExtra("intentSuccess", success);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SET_DELIVERY_ADDRESS_COMPLETED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				
			}});		
	}
	
	/**
	 * Asks the server to send a coupon with type "send". Nothing local is stored, so the broadcast
	 * carries only the parser's result.
	 */
	public void sendCouponToMemberEmail(int couponId) {
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "send";
		final int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_SEND_MEMBER_COUPON");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("id", String.valueOf(memId));
		httpTask.addParameter("mem_key", memKey);
		httpTask.addParameter("coupon_id", String.valueOf(couponId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_SEND_MEMBER_COUPON");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				// The result comes straight from the parser. It is false in the failure callback
				// as well.
				boolean success = JSONParser.parseSendMemberCouponResult(data);
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SEND_MEMBER_COUPON_COMPLETED");
				intent.putExtra("intentSuccess", success);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SEND_MEMBER_COUPON_COMPLETED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}});		
	}
	
	/**
	 * Creates an account of type "normal" from email and password. A null name is left out of the
	 * request rather than sent empty.
	 */
	public void memberCreate(String email, String passwd, String name) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "create");
		params.put("account_type", "normal");
		params.put("email", email);
		params.put("password", passwd);
		if (name != null) params.put("name", name);

		memberCreate(params);
	}

	/**
	 * Creates an account of type "facebook" from an access token, with no email or password. Both
	 * overloads share the same request path.
	 */
	public void memberCreate(String accessToken) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "create");
		params.put("account_type", "facebook");
		params.put("access_token", accessToken);
		
		memberCreate(params);
	}

    /*
     * Runs member account requests against the API and reports each outcome as a local broadcast. It
     * keeps the logged-in user in memory and saves every change to it into "user_data.bz", so the
     * saved copy follows the in-memory one.
     */

    /**
     * Signs up a new member. A null params map is allowed, and then only app_version is sent. The
     * outcome is broadcast as ACTION_MEMBER_LOG_IN, because a successful signup also logs the
     * member in.
     */
    private void memberCreate(HashMap<String, String> params)
    {
        String urlString = "https://api.groupbuyer.example/v2/public/api/member/signup";
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        httpTask.addParameter("app_version",
                BZDevice.getAppVersionString(_context, "%s"));

        // Text summary of the request
        String strTest = "";
        strTest += "urlString: " + urlString + "\r\n";
        strTest += "Type: " +  HttpTask.Type.DATA + "\r\n";
        strTest += "KEY_APP_VERSION: " + BZDevice.getAppVersionString(_context, "%s") + "\r\n";
        if (params != null)
        {
            for (String key : params.keySet()) {
                String value = params.get(key);
                httpTask.addParameter(key, value);
                strTest += key + ": " + value + "\r\n";
            }
        }

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_MEMBER_CREATE");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {

                byte[] responseData = httpResult.getResponseData();
                String jsonData = new String(responseData);

                try {
                    JSONObject obj = new JSONObject(jsonData);
                    String from = obj.getString("from");
                    String status = obj.getString("status");

                    // A response whose "from" is not "memberSignup" (compared case-insensitively)
                    // is dropped without any broadcast. A JSONException is only logged, so
                    // listeners also get nothing when a field below is missing.
                    if (from.equalsIgnoreCase("memberSignup")) {
                        if (status.equals("1")) {
                            String data = obj.getString("data");
                            if (UserConfig.getInstance(_context).setAppData(data)) {

                            }
                            // The whole response is parsed again from its bytes. The String and
                            // byte conversions both use the platform default charset.
                            Bundle bundle = JSONParser.parseUserInformation(jsonData.getBytes());
                            boolean success = bundle.getBoolean("result", false);
                            if (success)
                            {
                                User user = (User)bundle.getSerializable("member");
                                // A parse that reports success but yields no member is turned into
                                // a failure. The Facebook session is also closed so the two logins
                                // do not disagree.
                                if (user != null)
                                {
                                    _loggedInUser = user;
                                    BZFile.saveSerializableObjectToAppDataFolder(_context, _loggedInUser, "user_data.bz");
                                }
                                else
                                {
                                    success = false;

                                    // Sign up failed. Logout for the facebook account
                                    SocialManager.getInstance(_context).facebookLogout();
                                }
                            }

                            Intent intent = new Intent();
                            intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
                            intent.putExtra("intentSuccess", success);
                            // The alert text is attached only on failure. It comes from the parsed
                            // bundle, so it is present only if the parser put one there.
                            if (!success)
                            {
                                String alert = bundle.getString("alert");
                                intent.putExtra("alert", alert);
                            }
                            LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
                            // The stamp sync runs after the broadcast whenever status is "1",
                            // whether or not a member was obtained.
                            syncUserStamp();
                        }
                        else
                        {

                            // The error payload is nested JSON three levels deep: "error" holds an
                            // object with "code" and "msg", and "msg" holds an object keyed by the
                            // name from getAppLanauage(). If that key is missing, this throws into
                            // the catch and nothing is broadcast.
                            String error = obj.getString("error");
                            JSONObject error_obj = new JSONObject(error);
                            String code = error_obj.getString("code");
                            String msg = error_obj.getString("msg");
                            msg = (new JSONObject(msg)).getString(getAppLanauage().getName());

                            Log.i("AppManager", "code: " + code + " - msg: " + msg);

                            Intent intent = new Intent();
                            intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
                            intent.putExtra("intentSuccess", false);
                            intent.putExtra("alert", error_obj.getString("msg"));
                            LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

                        }
                    }
                }
                catch (JSONException error) {
                    Log.i("AppManager", "Error", error);
                }

            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
                // A transport failure uses the shared network-error action and carries no
                // "intentSuccess" extra.
                Log.i("AppManager", "onHttpTaskFailed");
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR");
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }

    /**
     * Email/password login. The outcome arrives as ACTION_MEMBER_LOG_IN, or as
     * ACTION_NETWORK_ERROR on transport failure.
     */
    public void memberLogin(String email, String password)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "login");
        params.put("email", email);
        params.put("password", password);
        memberLogin(params);
    }

    /**
     * Facebook login. The stored Facebook account info must exist and hold "FacebookUserName",
     * because the result is dereferenced directly.
     */
    public void memberLogin(String accessToken)
    {

        String username = loadFacebookAccountInfo().getString("FacebookUserName");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "facebook");
        params.put("access_token", accessToken);
        params.put("username", username);
        memberLogin(params);
    }

    /**
     * Shared login request. params must not be null, because it is iterated without a check.
     */
    private void memberLogin(HashMap<String, String> params)
    {

        String urlString = "https://api.groupbuyer.example/v2/public/api/member/login";

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);

        for (String key : params.keySet()) {
            String value = params.get(key);
            httpTask.addParameter(key, value);

        }

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_MEMBER_LOGIN");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {

                byte[] responseData = httpResult.getResponseData();
                String jsonData = new String(responseData);

                try {
                    JSONObject obj = new JSONObject(jsonData);
                    String from = obj.getString("from");
                    String status = obj.getString("status");
                    // "data" is read before "from" and "status" are checked. A response without
                    // "data" throws and ends in the catch, even on a failure status, and no
                    // broadcast goes out.
                    String data = obj.getString("data");

                    if (from.equalsIgnoreCase("memberLogin"))
                    {
                        if (status.equals("1"))
                        {
                            if (UserConfig.getInstance(_context).setAppData(data)) {

                            }
                            Bundle bundle = JSONParser.parseUserInformation(jsonData.getBytes());
                            User user = null;
                            // A null bundle is tolerated here and counts as a failed login.
                            if (bundle != null)
                                user = (User)bundle.getSerializable("member");

                            boolean success = false;
                            // A member is accepted only when one was parsed. Otherwise the
                            // Facebook session is closed so a half-finished social login does not
                            // persist.
                            if (user != null)
                            {
                                success = true;
                                _loggedInUser = user;
                                BZFile.saveSerializableObjectToAppDataFolder(_context, _loggedInUser, "user_data.bz");
                            }
                            else
                            {
                                // Log in failed. Logout for the facebook account
                                SocialManager.getInstance(_context).facebookLogout();
                            }

                            Intent intent = new Intent();
                            intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
                            intent.putExtra("intentSuccess", success);
                            LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

                            // As in signup, the stamp sync follows every status "1" response,
                            // successful or not.
                            syncUserStamp();
                        }
                        else if (status.equals("0"))
                        {
                            String alert = obj.getString("alert");
                            JSONObject alert_obj = new JSONObject(alert);
                            String code = alert_obj.getString("code");
                            String msg = alert_obj.getString("msg");
                            msg = (new JSONObject(msg)).getString(getAppLanauage().getName());

                            Log.i("AppManager", "code: " + code + " - msg: " + msg);

                            Intent intent = new Intent();
                            intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_REGISTER");
                            intent.putExtra("intentSuccess", false);
                            intent.putExtra("intentError", code + " - " + msg);
                            LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
                        } else {
                            String error = obj.getString("error");
                            JSONObject error_obj = new JSONObject(error);
                            String code = error_obj.getString("code");
                            String msg = error_obj.getString("msg");
                            msg = (new JSONObject(msg)).getString(getAppLanauage().getName());

                            Log.i("AppManager", "code: " + code + " - msg: " + msg);

                            Intent intent = new Intent();
                            intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
                            intent.putExtra("intentSuccess", false);
                            intent.putExtra("intentError", code + " - " + msg);
                            LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
                        }
                        // The mobile-payment login screen takes the member data through its
                        // listener rather than the broadcast.
                        if (mActivity instanceof MobilePaymentLoginActivity) {
                            if (status.equals("1")) {
                                ((MobilePaymentLoginActivity) mActivity).onServerResponse(data.getBytes());
                            } else {
                                ((MobilePaymentLoginActivity) mActivity).onServerError();
                            }
                        }
                    }
                }
                catch (JSONException error) {
                    Log.i("AppManager", "Error", error);
                }

            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR");
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }

    /**
     * Reloads the logged-in member from the server. _globalSetting and _loggedInUser must be
     * non-null before calling. The request goes to the login path with type "list" and is sent as
     * GET.
     */
    public void memberRefreshData()
    {
        String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        String code = _globalSetting.getCode();
        String type = "list";
        int memId = _loggedInUser.getId();
        String memKey = _loggedInUser.getKey();
        String urlString = getApiUrlString("API_CONSTANT_PATH_MEMBER_LOGIN");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", output);
        httpTask.addParameter("code", code);
        httpTask.addParameter("type", type);
        httpTask.addParameter("id", String.valueOf(memId));
        httpTask.addParameter("mem_key", memKey);
        httpTask.addParameter("app_version",
                BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_MEMBER_LOGIN");

        String strTest = "";
        strTest += "memberRefreshData urlString: " + urlString + "<br/>";
        if (httpTask.getParameters() != null)
        {
            for (String key : httpTask.getParameters().keySet()) {
                String value = (String) httpTask.getParameters().get(key);
                httpTask.addParameter(key, value);
                // The member key is a credential and is kept out of the log
                strTest += key + ": " + ("mem_key".equals(key) ? "***" : value) + "<br/>";
            }
        }
        Log.i("AppManager", "strTest: " + strTest);

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {

                byte[] responseData = httpResult.getResponseData();

                // The parser's bundle is used without a null check on this path.
                Bundle bundle = JSONParser.parseUserInformation(responseData);
                User user = (User)bundle.getSerializable("member");

                boolean success = false;
                if (user != null)
                {
                    // Age group and gender from the previous in-memory user are copied onto the
                    // refreshed record. They override whatever the parser set for those fields.
                    user.setAgeGroup(_loggedInUser.getAgeGroup());
                    user.setGender(_loggedInUser.getGender());
                    _loggedInUser = user;
                    BZFile.saveSerializableObjectToAppDataFolder(_context, _loggedInUser, "user_data.bz");

                    // Customer info is refreshed only after the new user has replaced the old one
                    // and been saved.
                    updateCustomerInfo();

                    success = true;
                }

                // ACTION_MEMBER_DATA_UPDATED is sent on every path, including transport failure,
                // with "intentSuccess" telling them apart.
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_DATA_UPDATED");
                intent.putExtra("intentSuccess", success);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_DATA_UPDATED");
                intent.putExtra("intentSuccess", false);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }

    /**
     * Updates nickname and names. The request uses the create path with type "update", sent as
     * GET. A logged-in user and global setting are required.
     */
    public void memberUpdateInformation(String nickName, String firstName, String lastName)
    {
        String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        String code = _globalSetting.getCode();
        String type = "update";
        int memId = _loggedInUser.getId();
        String memKey = _loggedInUser.getKey();
        String urlString = getApiUrlString("API_CONSTANT_PATH_MEMBER_CREATE");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", output);
        httpTask.addParameter("code", code);
        httpTask.addParameter("type", type);
        httpTask.addParameter("id", String.valueOf(memId));
        httpTask.addParameter("mem_key", memKey);

        httpTask.addParameter("first_name", firstName);
        httpTask.addParameter("last_name", lastName);
        httpTask.addParameter("name", nickName);

        httpTask.addParameter("app_version",
                BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_MEMBER_CREATE");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {

                byte[] responseData = httpResult.getResponseData();

                boolean success = JSONParser.parseMemberUpdateInfomationResult(responseData);
                // The local user is changed only after the server confirms. A failed update leaves
                // both the memory and file copies unchanged.
                if (success)
                {
                    _loggedInUser.setName(nickName);
                    _loggedInUser.setFirstName(firstName);
                    _loggedInUser.setLastName(lastName);
                    BZFile.saveSerializableObjectToAppDataFolder(_context, _loggedInUser, "user_data.bz");

                    updateCustomerInfo();
                }

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_UPDATE_INFORMATION");
                intent.putExtra("intentSuccess", success);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_UPDATE_INFORMATION");
                intent.putExtra("intentSuccess", false);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }

    /**
     * Ends the server session. A logged-in user and global setting are required.
     */
    public void memberLogout()
    {
        String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        String code = _globalSetting.getCode();
        String type = "logout";
        int memId = _loggedInUser.getId();
        String memKey = _loggedInUser.getKey();
        String urlString = getApiUrlString("API_CONSTANT_PATH_MEMBER_LOGOUT");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", output);
        httpTask.addParameter("code", code);
        httpTask.addParameter("type", type);
        httpTask.addParameter("id", String.valueOf(memId));
        httpTask.addParameter("mem_key", memKey);

        httpTask.addParameter("app_version",
                BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_MEMBER_LOGOUT");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {

                byte[] responseData = httpResult.getResponseData();

                boolean success = JSONParser.parseMemberLogoutResult(responseData);
                // The local logout runs only when the server confirms. On failure the member stays
                // logged in locally.
                if (success)
                    logout();

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT");
                intent.putExtra("intentSuccess", success);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT");
                intent.putExtra("intentSuccess", false);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });
    }

    /**
     * Requests a password reset for an email address. No logged-in user is needed, only the global
     * setting.
     */
    public void memberForgetPassword(final String email)
    {
        String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        String code = _globalSetting.getCode();
        String urlString = getApiUrlString("API_CONSTANT_PATH_MEMBER_FORGET_PASSWORD");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", output);
        httpTask.addParameter("code", code);
        httpTask.addParameter("email", email);

        httpTask.addParameter("app_version",
                BZDevice.getAppVersionString(_context, "%s"));
        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_MEMBER_FORGET_PASSWORD");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {

                byte[] responseData = httpResult.getResponseData();
                // The email is passed along so the parser can report which account the result
                // refers to.
                Bundle bundle = JSONParser.parseMemberForgetPasswordResult(responseData, email);
                boolean success = bundle.getBoolean("result", false);

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_FORGET_PASSWORD");
                intent.putExtra("intentSuccess", success);
                // On failure, the bundle's "member" string is forwarded as-is for the listener to
                // show.
                if (!success)
                {
                    String member = bundle.getString("member");
                    intent.putExtra("member", member);
                }
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {

                // A transport failure is reported on the shared network-error action rather than
                // the forget-password action.
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR");
                intent.putExtra("intentSuccess", false);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });

    }

    /**
     * Changes the password of the logged-in member. The old password is sent as "password" and the
     * new one as "new_password".
     */
    public void memberChangePassword(String oldPassword, String newPassword)
    {
        String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        String code = _globalSetting.getCode();
        // Final so the callback can pass the id to the result parser.
        final int memId = _loggedInUser.getId();
        String memKey = _loggedInUser.getKey();
        String urlString = getApiUrlString("API_CONSTANT_PATH_MEMBER_CHANGE_PASSWORD");
        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
        httpTask.addParameter("output", output);
        httpTask.addParameter("code", code);
        httpTask.addParameter("member_id", String.valueOf(memId));
        httpTask.addParameter("mem_key", memKey);
        httpTask.addParameter("password", oldPassword);
        httpTask.addParameter("new_password", newPassword);
        httpTask.addParameter("app_version",
                BZDevice.getAppVersionString(_context, "%s"));

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_MEMBER_CHANGE_PASSWORD");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {

                byte[] responseData = httpResult.getResponseData();
                Bundle bundle = JSONParser.parseMemberChangePasswordResult(responseData, memId);
                boolean success = bundle.getBoolean("result", false);

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_CHANGE_PASSWORD");
                intent.putExtra("intentSuccess", success);
                if (!success)
                {
                    String member = bundle.getString("member");
                    intent.putExtra("member", member);
                }
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {

                Intent intent = new Intent();
                // As with forget-password, a transport failure goes to the network-error action,
                // so ACTION_MEMBER_CHANGE_PASSWORD listeners receive nothing.
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR");
                intent.putExtra("intentSuccess", false);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }
        });

    }

    /*
     * Central app manager that keeps the global setting, the logged-in user, the language and the
     * selected deal and coupon. One-off API calls report back through local broadcasts, while this
     * class, as the connection listener, only handles queued file downloads.
     */

    /**
     * Requests a page of Facebook feed items. until uses "yyyy-MM-dd HH:mm:ss" and is sent as Unix
     * seconds. A null until sends 0.
     */
    public void getFacebookFeedFromServer(int limit, String until) {

        String type = "list";
        long untilUnix = 0;

        if (until != null) {
            Log.d("AppManager", "until: " + until);
            Date date = BZDevice.convertDateStringToDate(until, "yyyy-MM-dd HH:mm:ss");
            // Milliseconds are divided by 1000 into Unix seconds, e.g. 1,500,000,000,123 ms
            // becomes 1,500,000,000.
            untilUnix = date.getTime() / 1000L;
        }

        String urlString = getApiUrlString("API_CONSTANT_PATH_GET_FACEBOOK_FEED");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

        httpTask.addParameter("type", type);
        httpTask.addParameter("limit", String.valueOf(limit));
        httpTask.addParameter("until", String.valueOf(untilUnix));
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_FACEBOOK_FEED");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {
            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
                byte[] responseData = httpResult.getResponseData();

                List<FacebookFeed> feedList = JSONParser.parseFacebookFeedData(responseData);

                boolean updated = false;

                // A null list means the response could not be parsed. The database is then left as
                // it is, and intentSuccess is false.
                if (feedList != null) {
                    DataManager.getInstance(_context).updateFacebookFeed(feedList);
                    updated = true;
                }

                // Success and failure send the same action. Receivers tell them apart only by
                // "intentSuccess".
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_FEED_UPDATED");

                intent.putExtra("intentSuccess", updated);

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
                localBroadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_FEED_UPDATED");

                intent.putExtra("intentSuccess", false);

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
                localBroadcastManager.sendBroadcast(intent);
            }
        });

    }

    /**
     * Requests comments for one feed item. The result goes out as ACTION_FACEBOOK_COMMENT_UPDATED
     * with the parsed bundle as extras.
     */
    public void getFacebookFeedCommentFromServer(String id, int limit, String after) {

        String type = "comment";

        String urlString = getApiUrlString("API_CONSTANT_PATH_GET_FACEBOOK_FEED");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

        httpTask.addParameter("type", type);
        httpTask.addParameter("feed_id", id);
        httpTask.addParameter("limit", String.valueOf(limit));
        // String.valueOf turns a null after into the text "null".
        httpTask.addParameter("after", String.valueOf(after));
        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_FACEBOOK_FEED");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {
            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
                byte[] responseData = httpResult.getResponseData();

                Bundle bundle = JSONParser.parseFacebookCommentData(responseData);

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_COMMENT_UPDATED");

                // If failed, add nothing to intent
                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
                localBroadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
                // A network failure sends the action with no extras, the same as a parse failure,
                // so receivers must treat missing extras as failure.
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_COMMENT_UPDATED");

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
                localBroadcastManager.sendBroadcast(intent);
            }
        });


    }

    /**
     * Fetches Group Dollar history for the logged-in user, so _globalSetting and _loggedInUser
     * must be loaded first.
     */
    public void getGroupDollarTransactionFromServer(GroupDollarTransaction syncStamp) {
        String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        final String code = _globalSetting.getCode();

        String type = "list";
        // memId is final so the listener can pass it to the parser along with the response.
        final int memId = _loggedInUser.getId();
        final String memKey = _loggedInUser.getKey();

        String urlString = getApiUrlString("API_CONSTANT_PATH_GET_GROUP_DOLLAR_HISTORY");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

        httpTask.addParameter("output", output);
        httpTask.addParameter("code", code);

        httpTask.addParameter("type", type);
        httpTask.addParameter("id", String.valueOf(memId));
        httpTask.addParameter("mem_key", memKey);

        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

        // With a null syncStamp no "groupdollar_id" is sent. Otherwise the id of the given
        // transaction goes with the request.
        if (syncStamp != null) {
            httpTask.addParameter("groupdollar_id", String.valueOf(syncStamp.getId()));
        }

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_GROUP_DOLLAR_HISTORY");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {
            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
                byte[] responseData = httpResult.getResponseData();

                List<GroupDollarTransaction> transactionList = JSONParser.parseGroupDollarTransactionData(responseData, memId);

                boolean updated = false;

                if (transactionList != null) {
                    DataManager.getInstance(_context).updateGroupDollarTransaction(transactionList);
                    updated = true;
                }

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GROUPDOLLAR_TRANSACTION_DATA_UPDATED");

                intent.putExtra("intentSuccess", updated);

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
                localBroadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GROUPDOLLAR_TRANSACTION_DATA_UPDATED");

                intent.putExtra("intentSuccess", false);

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
                localBroadcastManager.sendBroadcast(intent);
            }
        });

    }

    /**
     * Redeems a Group Dollar code for the logged-in user. The outcome is broadcast as
     * ACTION_GROUPDOLLAR_RECHARGE_COMPLETED with the parsed bundle, or with no extras on failure.
     */
    public void rechargeGroupDollar(String groupDollarCode) {
        String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        final String code = _globalSetting.getCode();

        String type = "create";
        final int memId = _loggedInUser.getId();
        final String memKey = _loggedInUser.getKey();

        String urlString = getApiUrlString("API_CONSTANT_PATH_SET_GROUP_DOLLAR");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

        httpTask.addParameter("output", output);
        httpTask.addParameter("code", code);

        httpTask.addParameter("type", type);
        httpTask.addParameter("id", String.valueOf(memId));
        httpTask.addParameter("mem_key", memKey);
        httpTask.addParameter("groupdollar_code", groupDollarCode);

        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_SET_GROUP_DOLLAR");

        String strTest = "";
        strTest += "urlString: " + urlString + "<br/>";
        if (httpTask.getParameters() != null) {
            for (String key : httpTask.getParameters().keySet()) {
                String value = (String) httpTask.getParameters().get(key);
                httpTask.addParameter(key, value);
                // The member key is a credential and is not written to the log
                strTest += key + ": " + ("mem_key".equals(key) ? "***" : value) + "<br/>";
            }
        }

        Log.i("AppManager", "strTest: " + strTest);

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {
            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
                byte[] responseData = httpResult.getResponseData();
                Log.i("AppManager", "responseData: " + new String(responseData));

                Bundle bundle = JSONParser.parseGroupDollarRechargeResult(responseData);

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GROUPDOLLAR_RECHARGE_COMPLETED");

                // If failed, add nothing to intent
                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
                localBroadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GROUPDOLLAR_RECHARGE_COMPLETED");

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
                localBroadcastManager.sendBroadcast(intent);
            }
        });

    }

    /**
     * Incremental gift update from the last stored stamp. The default stamp is used when none has
     * been stored yet.
     */
    public void getGiftInfoFromServer() {

        String timestamp = getStringPreferenceForKey("GiftDataUpdateStamp");
        if (BZUtils.isNullOrEmptyString(timestamp)) {
            timestamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP");
        }

        HashMap<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("type", "update");
        parameterMap.put("timestamp", timestamp);

        getGiftInfoFromServer(parameterMap);
    }

    /**
     * Requests the detail of a single gift.
     */
    public void getGiftInfoFromServer(int giftId) {

        HashMap<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("type", "detail");
        parameterMap.put("gift_id", String.valueOf(giftId));

        getGiftInfoFromServer(parameterMap);
    }

    /**
     * Shared gift request. Caller entries are added after the fixed output, code and app_version
     * parameters.
     */
    public void getGiftInfoFromServer(final HashMap<String, String> parameterMap) {
        String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
        final String code = _globalSetting.getCode();

        String urlString = getApiUrlString("API_CONSTANT_PATH_GET_GIFT_INFORMATION");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

        httpTask.addParameter("output", output);
        httpTask.addParameter("code", code);

        httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

        if (parameterMap != null) {
            for (String key : parameterMap.keySet()) {
                String value = parameterMap.get(key);
                httpTask.addParameter(key, value);
            }
        }

        httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_GIFT_INFORMATION");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {
            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
                byte[] responseData = httpResult.getResponseData();

                List<Gift> giftList = JSONParser.parseGiftData(_context, responseData);

                boolean updated = false;

                if (giftList != null) {
                    DataManager.getInstance(_context).updateGift(giftList);
                    updated = true;
                }

                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GIFT_DATA_UPDATED");

                intent.putExtra("intentSuccess", updated);

                // "type" and "gift_id" are echoed back so receivers can tell an update from a
                // detail request. For "update" the gift_id extra is null.
                if (parameterMap != null) {
                    intent.putExtra("intentUpdateType", (String) parameterMap.get("type"));
                    intent.putExtra("gift_id", (String) parameterMap.get("gift_id"));
                }

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
                localBroadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
                Intent intent = new Intent();
                intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GIFT_DATA_UPDATED");

                intent.putExtra("intentSuccess", false);

                if (parameterMap != null) {
                    intent.putExtra("intentUpdateType", (String) parameterMap.get("type"));
                    intent.putExtra("gift_id", (String) parameterMap.get("gift_id"));
                }

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
                localBroadcastManager.sendBroadcast(intent);
            }
        });

    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Network connection callbacks
    ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onConnectionStarted(HttpTask httpTask) {
    }

    @Override
    public void onConnectionFinished(HttpTask httpTask, HttpResult httpResult) {

        HashMap<String, Object> extraInfoMap = httpTask.getExtraInfo();
        // Every task in this class tags itself with "connectApi". That tag is the only way this
        // shared callback knows which request finished.
        String connectAPI = (String) extraInfoMap.get("connectApi");

        byte[] responseData = httpResult.getResponseData();

        // Only file downloads are processed here. Every other request in this class gets its own
        // SingleRequestListener, so its "connectApi" tag is ignored in this callback.
        if (connectAPI.equalsIgnoreCase("API_CONSTANT_PATH_DOWNLOAD_FILE")) {
            // Process pre-loaded file from network connection
            String targetPath = (String) extraInfoMap.get("fileTarget");
            boolean success = BZFile.saveFileToAppDataFolder(_context, responseData, targetPath);
            // The queue is changed and saved only when the file was written. A download whose data
            // could not be saved stays in the queue.
            if (success) {
                // Completed, remove current task from queue
                Vector<HttpTask> queue = NetworkManager.getInstance().removeHttpTask(httpTask);
                saveFileConnectionQueue(queue);
                Log.d("AppManager", "removeHttpTask: " + httpTask.getUrlString() + " | count: " + queue.size());
            }

        }
    }

    @Override
    public void onConnectionFailed(HttpTask httpTask, HttpResult httpResult) {

        HashMap<String, Object> extraInfoMap = httpTask.getExtraInfo();
        String connectAPI = (String) extraInfoMap.get("connectApi");

        // The failed task is removed and added again, so it goes back through the queue as the
        // shown comment says rather than being dropped.
        if (connectAPI.equalsIgnoreCase("API_CONSTANT_PATH_DOWNLOAD_FILE")) {
            // Data download failed, remove and push again to end of queue
            NetworkManager.getInstance().removeHttpTask(httpTask);

            Vector<HttpTask> queue = NetworkManager.getInstance().addHttpTask(httpTask);
            saveFileConnectionQueue(queue);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // GCM/Push registration
    ////////////////////////////////////////////////////////////////////////////////////

    public void registerGcmIfNeeded(boolean isTokenExpireDateChanged) {
        // Check local GCM data first
        String registrationId = getGcmRegistrationId();
        // getGcmRegistrationId returns an empty string when the id is missing, is from another app
        // version or has expired. Any of these falls through to a fresh registration.
        if (registrationId.length() != 0) {
            // Valid registrationId stored locally, register it with the server if requested
            Log.d("AppManager", "registerGcm: Device registered, registrationId = " + registrationId);

            // With a still-valid local id, the server is contacted only when the caller says the
            // token expiry changed. Otherwise nothing is sent.
            if (isTokenExpireDateChanged) {
                // Verified by server
                registerDevice(registrationId);
            }
            return;
        }

        // No valid registrationId, register current device for GCM service
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.d("AppManager", "registerGcmIfneeded: onPreExecute");
            }

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // gcm.register blocks on the network, which is why this runs in doInBackground
                    // and not on the main thread.
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_context);
                    String gcmSenderId = getStringPreferenceForKey("GCM_SENDER_ID");
                    // The id is saved locally before registerDevice is called. If register throws,
                    // nothing is saved and the next call tries again.
                    String registrationId = gcm.register(gcmSenderId);

                    // Save registrationId to local storage
                    saveGcmRegistrationId(registrationId);

                    // Verified by server
                    registerDevice(registrationId);

                    msg = "::Device registered to " + getStringPreferenceForKey("GCM_SENDER_ID") + ", registrationId = " + registrationId;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    msg = ex.getMessage();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    msg = exception.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d("AppManager", "registerGcm: onPostExecute - " + msg);
            }

        }.execute();
    }

    /**
     * Gets the current registration id for application on GCM service.
     * If result is empty string, the device needs to register.
     */
    private String getGcmRegistrationId() {
        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences prefs = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        String registrationId = prefs.getString("GcmRegId", "");
        if (registrationId.length() == 0) {
            // No registration ID, needs to register the App to GCM service
            return "";
        }
        // Check if app was updated; if so, it needs to re-register GCM service
        // since the code or data can be stale
        int registeredVersion = prefs.getInt("GcmAppVersion", Integer.MIN_VALUE);
        int currentVersion = BZDevice.getAppVersionCode(_context);
        if (registeredVersion != currentVersion || isGcmRegistrationExpired())  {
            // Client version changed or registration expired, needs to re-register GCM service
            registrationId = "";
        }
        return registrationId;
    }

    /**
     * Checks if GCM token expired
     */
    private boolean isGcmRegistrationExpired() {
        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences prefs = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // Checks if the token has expired
        long expirationTime = prefs.getLong("GcmServerExpirationTime", -1);

        // Get current system time
        long currentTimeInMillis = System.currentTimeMillis();
        // The comparison is strict, so the token is still valid at exactly the expiry millisecond.
        return currentTimeInMillis > expirationTime;
    }

    /**
     * Save current registration ID, valid for 14 days
     */
    private void saveGcmRegistrationId(String registrationId) {
        String prefName = _context.getString(R.string.APP_PREFS);
        SharedPreferences prefs = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GcmRegId", registrationId);
        editor.putInt("GcmAppVersion", BZDevice.getAppVersionCode(_context));
        // Expiry is now plus 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
        editor.putLong("GcmServerExpirationTime", System.currentTimeMillis() + AppSetting.GCM_REGISTRATION_EXPIRY_TIME_MS);

        editor.commit();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Check Application Status/Limitation
    //////////////////////////////////////////////////////////////////////////////////////
    public AppSetting.Status checkAppStatus() {
        AppSetting.Status status = AppSetting.Status.UNDEFINED;

        String statusString = getStringPreferenceForKey("APP_SETTING_STATUS");

        try {
            int offset = Integer.parseInt(statusString);
            // The stored string is an ordinal into AppSetting.Status. Null, non-numeric, negative
            // or out-of-range values all land in the catch and give UNDEFINED.
            status = AppSetting.Status.values()[offset];
        } catch (Exception e) {
            Log.e("AppManager", "### checkAppStatus unknown error");
        }

        return status;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // System related tasks
    //////////////////////////////////////////////////////////////////////////////////////
    public void initHelpers() {
        // The listener is set before the network thread starts, so callbacks from the first queued
        // tasks already reach this class.
        NetworkManager.getInstance().setConnectionListener(this);
        NetworkManager.getInstance().startNetworkThread();
    }

    private void releaseHelpers() {
        // This is the reverse of initHelpers. The thread is stopped before the listener is
        // cleared.
        NetworkManager.getInstance().stopNetworkThread();
        NetworkManager.getInstance().setConnectionListener(null);
    }

    /**
     * Copies the HTML, CSS and JS asset folders named in preferences into the app folder.
     */
    public void copyFilesIfNeeded() {
        // Copy required files to local app folder from assets folder

        String htmlFileFolder = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
        copyFilesFromAssetsToAppFolder(htmlFileFolder);

        String cssFileFolder = getStringPreferenceForKey("APP_MANAGER_FILE_CSS_DATA_ROOT");
        copyFilesFromAssetsToAppFolder(cssFileFolder);

        String jsFileFolder = getStringPreferenceForKey("APP_MANAGER_FILE_JS_DATA_ROOT");
        copyFilesFromAssetsToAppFolder(jsFileFolder);
    }

    public void loadUserSettings() {

        _globalSetting = (GlobalSetting) BZFile.loadSerializableObjectFromAppDataFolder(_context, "global_setting.bz");

        _loggedInUser = (User) BZFile.loadSerializableObjectFromAppDataFolder(_context, "user_data.bz");

        if (_loggedInUser != null) {
            // Found saved user info, check user email to see if data is valid
            if (BZUtils.isNullOrEmptyString(_loggedInUser.getEmail())) {
                // Invalid data, reset to null
                _loggedInUser = null;

                // Delete local information
                BZFile.deleteFileFromAppDataFolder(_context, "user_data.bz");

                // Log out of Facebook
                SocialManager.getInstance(_context).facebookLogout();
            }
        }

        // -1 is the "nothing selected" sentinel for both the deal id and the coupon id.
        int selectedDealId = getIntPreferenceForKey("SelectedDealId", -1);
        if (selectedDealId != -1) {
            _selectedDeal = getDealDetailById(selectedDealId);
        }

        int couponId = getIntPreferenceForKey("SelectedCouponId", -1);
        if (couponId != -1) {
            _selectedCoupon = getDealCouponByCouponId(couponId);
        }

    }

    public void changeLanguage(int offset) {
        Log.d("AppManager", "changeLanguage: " + offset);
        int currentOffset = getIntPreferenceForKey("APP_SETTING_LANGUAGE", 0);
        if (currentOffset != offset) {
            // offset is an ordinal into AppSetting.Language. An invalid offset throws here, before
            // anything is saved. When offset equals the stored value (default 0), _appLanguage is
            // left untouched.
            _appLanguage = AppSetting.Language.values()[offset];

            // Save language setting
            savePreferenceForKey("APP_SETTING_LANGUAGE", offset);

            setupLocale();
        }
    }

    public void setupLocale() {
        // _appLanguage must already be set, either here by changeLanguage or by the caller, before
        // this runs.
        String lang = _appLanguage.getName();

        Log.d("AppManager", "setupLocale: " + lang);

        //Change system-wide locale
        Locale locale = new Locale(lang);
        // Locale.setDefault changes the default for the whole process. The application resources
        // are also updated so later string lookups use the new language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = _context.getApplicationContext().getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public void updateUserGender(int gender) {
        // This requires a logged-in user. The gender is saved to the local file before the server
        // update is started.
        _loggedInUser.setGender(gender);

        BZFile.saveSerializableObjectToAppDataFolder(_context, _loggedInUser, "user_data.bz");

        // Gender data needs to be updated to network server
        updateCustomerInfo();
    }


	/**
	 * Requires a logged-in user. The change is written to "user_data.bz" before updateCustomerInfo
	 * runs, so the local copy is updated first.
	 */
	public void updateUserAgeGroup(int ageGroup)
	{
		_loggedInUser.setAgeGroup(ageGroup);
		BZFile.saveSerializableObjectToAppDataFolder(_context, _loggedInUser, "user_data.bz");
		
		updateCustomerInfo();
	}

	public List<DealCategory> getDealCategoryList()
	{
		List<DealCategory> categoryList = DataManager.getInstance(_context).getAllDealCategory();
		return categoryList;
	}
	
	/**
	 * The preference value is a format with one %s for the icon name. 0 is returned both when no
	 * drawable matches and when the lookup throws.
	 */
	public int getCategoryMenuIconResId(String iconName) 
	{
		String iconFormat = getStringPreferenceForKey("SIDE_MENU_ICON_IMAGE_NAME");
		String iconFullName = String.format(iconFormat, iconName);
		int resId = 0;
		try {
			resId = _context.getResources().getIdentifier(iconFullName, "drawable", _context.getPackageName());	
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return resId;
	}
	
	public List<DealSubCategory> getDealSubCategoryList(String categoryCode)
	{
		List<DealSubCategory> subCategoryList = DataManager.getInstance(_context).getDealSubCategory(categoryCode);
		return subCategoryList;
	}
	
	public List<DealLocation> getDealLocationList()
	{
		List<DealLocation> locationList = DataManager.getInstance(_context).getAllDealLocation();
		return locationList;
	}
	
	/**
	 * The main deal, if any, comes first as a group with null name and code. After it comes one
	 * group per category that has deals. Without global settings the limit is 0, the same value
	 * showMore passes.
	 */
	public List<DealDetailGroup> getLatestDealDetailList()
	{
		int showLimit = 0;
		if(_globalSetting != null) {
			showLimit = _globalSetting.getDealShowCoupon();
		}
		
		List<DealDetailGroup> groupList = new ArrayList<DealDetailGroup>();
			
		//Create main deal detail group.
		DealDetail mainDeal = DataManager.getInstance(_context).getMainDealDetail();
		if(mainDeal != null) {
			List<DealDetail> mainDealList = new ArrayList<DealDetail>();
			mainDealList.add(mainDeal);

			// A null name and code mark the group that holds only the main deal.
			DealDetailGroup group = new DealDetailGroup(null, null, mainDealList);	
			groupList.add(group);
		}

		List<DealCategory> categoryList = DataManager.getInstance(_context).getAllDealCategory();
		for(DealCategory category : categoryList) {
			List<DealDetail> detailList = DataManager.getInstance(_context).getIndexDealDetail(category.getCode(), showLimit);
			if(detailList.size() != 0) {
				// Category names are looked up by the current app language name.
				String groupName = category.getName(_appLanguage.getName());
				DealDetailGroup group = new DealDetailGroup(groupName, category.getCode(), detailList);	
				groupList.add(group);	
			}
		}

		Log.d("AppManager", "getLatestDealDetailList: " + groupList.size());
		return groupList;
	}
	
	/**
	 * Builds the "new" list from chunk categories "new_1" to "new_N", e.g. 3 reads new_1, new_2
	 * and new_3 in that order. A currentChunk of 0 still adds a "new" group, with an empty deal
	 * list. Without a category coded "new" (any case), nothing is returned, not even the main
	 * deal.
	 */
	public List<DealDetailGroup> getLatestDealDetailList(int currentChunk)
	{
    	List<DealDetailGroup> groupList = new ArrayList<DealDetailGroup>();
		
		List<DealCategory> categoryList = DataManager.getInstance(_context).getAllDealCategory();
		
		//Get new category.
		DealCategory newCategory = null;
		for(DealCategory category : categoryList) {
			if(category.getCode().equalsIgnoreCase("new")) {
				newCategory = category;
				break;
			}
		}
			
		if(newCategory != null) {
			DealDetail mainDeal = DataManager.getInstance(_context).getMainDealDetail();
			if(mainDeal != null) {
				List<DealDetail> mainDealList = new ArrayList<DealDetail>();
				mainDealList.add(mainDeal);

				DealDetailGroup group = new DealDetailGroup(null, null, mainDealList);	
				groupList.add(group);	
			}

			List<DealDetail> chunkList = new ArrayList<DealDetail>();
			for(int i = 1; i <= currentChunk; i++) {
				String categoryCode = String.format("new_%s", Integer.toString(i));
				List<DealDetail> detailList = DataManager.getInstance(_context).getIndexDealDetail(categoryCode, 0);
				chunkList.addAll(detailList);
			}
			
			String groupName = newCategory.getName(_appLanguage.getName());
			DealDetailGroup group = new DealDetailGroup(groupName, newCategory.getCode(), chunkList);	
			groupList.add(group);
		}

		return groupList;
	}
	
	/**
	 * Returns an empty list when global settings are not loaded. showMore replaces the configured
	 * record limit with 0.
	 */
	public List<DealDetailGroup> getLatestDealDetailList(boolean showMore)
	{
		List<DealDetailGroup> groupList = new ArrayList<DealDetailGroup>();
		if(_globalSetting != null) {
			int limit = _globalSetting.getDealShowRecord();
			if(showMore) {
				limit = 0;
			}
			
			List<DealCategory> categoryList = DataManager.getInstance(_context).getAllDealCategory();
			
			//Get new category.
			DealCategory newCategory = null;
			for(DealCategory category : categoryList) {
				if(category.getCode().equalsIgnoreCase("new")) {
					newCategory = category;
					break;
				}
			}
			
			if(newCategory != null) {
				DealDetail mainDeal = DataManager.getInstance(_context).getMainDealDetail();
				if(mainDeal != null) {
					List<DealDetail> mainDealList = new ArrayList<DealDetail>();
					mainDealList.add(mainDeal);

					DealDetailGroup group = new DealDetailGroup(null, null, mainDealList);	
					groupList.add(group);	
				}
				
				List<DealDetail> detailList = DataManager.getInstance(_context).getIndexDealDetail(newCategory.getCode(), limit);	
			
				String groupName = newCategory.getName(_appLanguage.getName());
				DealDetailGroup group = new DealDetailGroup(groupName, newCategory.getCode(), detailList);	
				groupList.add(group);	
			}
		}
		
		return groupList;
	}
	
	public boolean isLatestDealHasMoreChunk(int chunk)
	{
		boolean hasMore = DataManager.getInstance(_context).hasMoreIndexDealDetail(chunk);
		return hasMore;
	}
	
	public List<DealDetail> getDealDetailListByCategory(String categoryCode)
	{
		List<DealDetail> detailList = DataManager.getInstance(_context).getDealDetailByCategory(categoryCode, 0);
		return detailList;
	}
	
	public List<DealDetail> getDealDetailListByKeyword(String keyword)
	{
		List<DealDetail> detailList = DataManager.getInstance(_context).getDealDetailByKeyword(keyword);
		return detailList;
	}
	
	public DealDetail getDealDetailById(int dealId)
	{
		DealDetail dealDetail = DataManager.getInstance(_context).getDealDetailById(dealId);
		return dealDetail;
	}
	
	public List<DealNearBy> getDealNearByList(Location location)
	{
		List<DealNearBy> dealList = DataManager.getInstance(_context).getDealNearBy(location, AppSetting.NEARBY_DEAL_DEFAULT_RADIUS_KM);
		return dealList;
	}
	
	public List<DealExchangeAddress> getDealExchangeAddressList(int dealId)
	{
		List<DealExchangeAddress> addressList = DataManager.getInstance(_context).getDealExchangeAddress(dealId);
		return addressList;
	}
	
	public String getDealImagePath(int dealId, String sourcePath)
	{	
		// Keeps only the text after the last "/"; a path without "/" is used whole, e.g.
		// "a/b/c.jpg" gives "c.jpg".
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_DEAL_DATA_ROOT");
		// No separator is added after dataRoot, so the root must end with one, e.g. root +
		// "12/c.jpg".
		String imagePath = dataRoot + String.valueOf(dealId) + File.separator + filename;

		return imagePath;
	}
	
	public String getDealNearByHtmlBasePath()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		String basePath = "file://" + BZFile.getAppDataFolderPath(_context) + dataRoot;
		return basePath;
	}
	
	public String loadDealNearByHtmlString()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		
		// The file name format takes the app language name through %s, so each language has its
		// own HTML file.
		String filename = String.format(getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DEAL_NEARBY"), _appLanguage.getName());
		String htmlPath = dataRoot + filename;

		String htmlString = loadHtmlStringFromFile(htmlPath);
		return htmlString;
	}
	
	public DealDescription getDealDescriptionById(int dealId)
	{
		DealDescription dealDescription = DataManager.getInstance(_context).getDealDescriptionByDealId(dealId);
		return dealDescription;
	}
	
	public String getDealDescriptionHtmlBasePath()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		String basePath = "file://" + BZFile.getAppDataFolderPath(_context) + dataRoot;
		return basePath;
	}
	
	public String loadDealDescriptionHtmlString()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		
		String filename = String.format(getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DEAL_DESCRIPTION"), _appLanguage.getName());
		
		String htmlPath = dataRoot + filename;

		String htmlString = loadHtmlStringFromFile(htmlPath);
		return htmlString;
	}
	
	public String getDealShareUrl(DealDetail dealDetail)
	{
		String htmlPrefix = getStringPreferenceForKey("API_CONSTANT_DEAL_PREFIX");
		String htmlPath = htmlPrefix + dealDetail.getDealUrl();
		return htmlPath;
	}
	
	public List<DealSelective> getDealSelectiveList(int dealId)
	{
		List<DealSelective> selectiveList = DataManager.getInstance(_context).getDealSelective(dealId);
		return selectiveList;
	}
		
	/**
	 * Needs _globalSetting, _loggedInUser and _selectedDeal to be set. The deal id comes from
	 * _selectedDeal, not from the option list or address.
	 */
	public String getPaymentUrl(PaymentActivity.Type type, List<DealSelective> selectedOptionList, DealExchangeAddress address, int qty)
	{
		// Stays empty for any type other than PAYPAL or GROUP_DOLLAR, and "type=" is still sent.
		String paymentType = "";
		switch(type) {
		case PAYPAL:
            paymentType = "payment";
            break;
            
		case GROUP_DOLLAR:
			paymentType = "groupdollar";
			break;
        }
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("code",	_globalSetting.getCode());
		params.put("type",	paymentType);
		params.put("id", String.valueOf(_loggedInUser.getId()));
		params.put("mem_key", _loggedInUser.getKey());
		params.put("deal_id", String.valueOf(_selectedDeal.getId()));
		params.put("qty", String.valueOf(qty));
		params.put("lang", _appLanguage.getName());
		
		//Add mobile data.
		params.put("device_platform", "android");		
		params.put("device_os", BZDevice.getOSVersionString());
		params.put("app_version", BZDevice.getAppVersionString(_context, "%s"));
		
		//Add response format data.
		params.put("output", getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT"));
		
		if(address != null) {
			params.put("address_id", String.valueOf(address.getAddressId()));
		}
		
		if(selectedOptionList != null) {
			int size = selectedOptionList.size();
			String[] selIdArray = new String[size];
			for(int i = 0; i < size; i++) {
				DealSelective selective = selectedOptionList.get(i);
				selIdArray[i] = String.valueOf(selective.getId());
			}
			
			// Option ids are colon-joined, e.g. ids 3 and 7 give "3:7". An empty list still sends
			// sel_id with an empty value; only a null list omits it.
			String selIdString = TextUtils.join(":", selIdArray);
			params.put("sel_id", selIdString);
		}

		Log.d("AppManager", "selectedOptionList: " + (selectedOptionList != null ? selectedOptionList.size() : null));
		
		StringBuilder builder = new StringBuilder();
		for(String key : params.keySet()) {
			String value = params.get(key);
			
			try {
				// URLEncoder.encode throws NullPointerException on a null value, so every getter
				// feeding params must return non-null. If UTF-8 were unsupported, the raw value
				// would be appended unencoded.
				value = URLEncoder.encode(value, "UTF-8");	
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			
			builder.append("&" + key + "=" + value);
		}
		// Every value is URL-encoded, so the only literal "&" left is the leading one. Turning it
		// into "?" yields a query string, e.g. "&qty=2&lang=en" becomes "?qty=2&lang=en".
		// Parameter order follows HashMap iteration and is not fixed.
		String queryString = builder.toString().replaceFirst("&", "?");
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_PAYMENT") + queryString;
		Log.i("AppManager", "urlString: " + getApiUrlString("API_CONSTANT_PATH_PAYMENT"));
		
		return urlString;
	}

	public List<DealCoupon> getDealCouponList(DealCoupon firstCoupon, DealCoupon lastCoupon, int limit)
	{
		List<DealCoupon> couponList = DataManager.getInstance(_context).getDealCoupon(_loggedInUser.getId(), firstCoupon, lastCoupon, limit);
		return couponList;
	}
	
	public List<DealCoupon> getWillExpireDealCouponList()
	{
		List<DealCoupon> couponList = DataManager.getInstance(_context).getWillExpireDealCoupon(_loggedInUser.getId(), 7);
		return couponList;
	}
	
	public DealCoupon getDealCouponByCouponId(int couponId)
	{
		// Only this coupon lookup tolerates a missing user. The other coupon and transaction
		// queries dereference _loggedInUser directly.
		if(_loggedInUser == null){
			return null;
		}
		
		DealCoupon coupon = DataManager.getInstance(_context).getDealCouponByCouponId(_loggedInUser.getId(), couponId);
		return coupon;
	}
	
	public String getDealCouponHtmlBasePath()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		String basePath = "file://" + BZFile.getAppDataFolderPath(_context) + dataRoot;
		return basePath;
	}
	
	public String loadDealCouponHtmlString()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		
		String filename = String.format(getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DEAL_COUPON"), _appLanguage.getName());
		
		String htmlPath = dataRoot + filename;

		String htmlString = loadHtmlStringFromFile(htmlPath);
		return htmlString;
	}
	
	public String getCouponImagePath(int dealId, String couponCode)
	{	
		// Coupon images are named by deal id and coupon code, e.g. deal 12 with code ABC gives
		// "12_ABC.jpg".
		String filename = dealId + "_" + couponCode + ".jpg";
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_COUPON_DATA_ROOT");
		String imagePath = dataRoot + filename;

		return imagePath;
	}
	
	public String getCouponStatusString(String status, boolean couponIsDownload)
	{
		String couponStatus;
		// Status is matched ignoring case and must be non-null. Any status other than pending or
		// disable shows download or downloaded, chosen by the flag.
		if (status.equalsIgnoreCase("pending")) {
			couponStatus = _context.getString(R.string.COUPON_STATUS_PENDING);
		} else if (status.equalsIgnoreCase("disable")) {
			couponStatus = _context.getString(R.string.COUPON_STATUS_DISABLE);
		} else {
			couponStatus = _context.getString(couponIsDownload ? R.string.COUPON_STATUS_DOWNLOADED : R.string.COUPON_STATUS_DOWNLOAD);
		}
		
		return couponStatus;
	}
	
	public boolean willCouponExpire(String couponEndDate)
	{
		boolean willExpire = false;
		
		Date endDate = BZDevice.convertDateStringToDate(couponEndDate, "yyyy-MM-dd");
		Date curDate = new Date();
		
		// The end date has no time part, so it is read as the start of that day. The difference is
		// measured from now.
		long mSecDiff = (endDate.getTime() - curDate.getTime());		
		// Rounds up to whole days. 36 hours left gives 1.5, which becomes 2. On the end date
		// itself at noon, -0.5 rounds to 0 and still counts as expiring. A day later, -1.5 gives
		// -1, which does not.
		int dayDiff = (int) Math.ceil((mSecDiff / 86400000.0f));
		
		int reminderDay = getIntPreferenceForKey("APP_SETTING_REMINDER_DATE", 0);
		// The window is the stored reminder days plus one, never under 7. A stored 3 gives 4,
		// raised to 7; a stored 10 gives 11.
		reminderDay += 1;
		if(reminderDay < 7) {
			reminderDay = 7;
		}

		Log.d("AppManager", "willCouponExpire: " + couponEndDate + " / " + dayDiff);
		// Both bounds are inclusive. Already-expired coupons, with a negative dayDiff, never
		// count.
		if(dayDiff >= 0 && dayDiff <= reminderDay) {
			willExpire = true;
		}
		
		return willExpire;
	}
	
	public int getWillExpireCouponCount(int userId, int expireDay) {
		int count = DataManager.getInstance(_context).getWillExpireCouponCount(userId, expireDay);
		return count;
	}
	
	public List<FacebookFeed> getFacebookFeedList(String since, String until, int limit)
	{
		List<FacebookFeed> feedList = DataManager.getInstance(_context).getFacebookFeed(since, until, limit);
		return feedList;
	}

	public String getFacebookImagePath(String feedId, String sourcePath)
	{	
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		// File names are cut to at most 30 characters. Two long names sharing that prefix map to
		// the same file.
		if(filename.length() > 30) {
			filename = filename.substring(0, 30);
		}
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_FACEBOOK_DATA_ROOT");
		String imagePath = dataRoot + feedId + File.separator + filename;

		return imagePath;
	}

	public String getFacebookProfileImagePath(String userId)
	{
		String filename = userId + ".jpg";
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_FACEBOOK_DATA_ROOT");
		String profileFolder = getStringPreferenceForKey("APP_MANAGER_FILE_FACEBOOK_PROFILE_FOLDER");
		String imagePath = dataRoot + profileFolder + File.separator + filename;

		return imagePath;
	}
	
	public String getFacebookProfileRequestPath(String userId)
	{
		String apiPathFormat = getStringPreferenceForKey("API_CONSTANT_PATH_GET_FACEBOOK_PROFILE");
		String apiPath = String.format(apiPathFormat, userId);
		return apiPath;
	}

	public String getFacebookPrettyDate(String dateString)
	{
		Calendar curDate = Calendar.getInstance();
		curDate.setTime(new Date());

		Calendar feedDate = Calendar.getInstance();
		feedDate.setTime(BZDevice.convertDateStringToDate(dateString, "yyyy-MM-dd HH:mm:ss"));

		int year = feedDate.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added for display.
		int month = feedDate.get(Calendar.MONTH) + 1;
		int date = feedDate.get(Calendar.DATE);
		int hour = feedDate.get(Calendar.HOUR_OF_DAY);
		int minute = feedDate.get(Calendar.MINUTE);

		// Seconds elapsed since the feed time. It is used only inside the same-day branch.
		long diff = (long) ((curDate.getTimeInMillis() - feedDate.getTimeInMillis()) / 1000f);
		// Compares day-of-year numbers, so it counts calendar days rather than 24-hour periods. A
		// feed from 23:50 yesterday gives 1 even a few minutes later.
		int dayDiff = curDate.get(Calendar.DAY_OF_YEAR) - feedDate.get(Calendar.DAY_OF_YEAR);
		int yearDiff = curDate.get(Calendar.YEAR) - year;

		String prettyDateString;
		// Same calendar day. Under 60 seconds shows "just now". Under an hour shows whole minutes,
		// e.g. 150 s gives 2. Otherwise whole hours, e.g. 7300 s gives 2.
		if(dayDiff < 1) {
			if(diff < 60) {
				prettyDateString = _context.getString(R.string.NEWS_DATE_JUST_NOW);
			} else if(diff < 60*60) {
				int minutes = (int) Math.floor(diff/60f);
				prettyDateString = _context.getResources().getQuantityString(R.plurals.NEWS_DATE_MINUTE, minutes, minutes);
			} else {
				int hours = (int) Math.floor(diff/3600f);
				prettyDateString = _context.getResources().getQuantityString(R.plurals.NEWS_DATE_HOUR, hours, hours);
			}
		} else {
			if(yearDiff < 1) {
				if(dayDiff == 1) {
					// Yesterday shows only the time of day; older dates in the same year add month
					// and day.
					prettyDateString = _context.getString(R.string.NEWS_DATE_YESTERDAY, hour, minute);
				} else {
					prettyDateString = _context.getString(R.string.NEWS_DATE_DAY, month, date, hour, minute);
				}
			} else {
				prettyDateString = _context.getString(R.string.NEWS_DATE_YEAR, year, month, date, hour, minute);
			}
		}

		return prettyDateString;
	}

	public void updateFacebookFeed(FacebookFeed feed)
	{
		DataManager.getInstance(_context).updateFacebookFeed(feed);
	}
	
	public List<GroupDollarTransaction> getGroupDollarTransactionList(GroupDollarTransaction firstTransaction, GroupDollarTransaction lastTransaction, int limit)
	{
		List<GroupDollarTransaction> transactionList = DataManager.getInstance(_context).getGroupDollarTransaction(firstTransaction, lastTransaction, limit, _loggedInUser.getId());
		return transactionList;
	}
	
	public List<Gift> getGiftList()
	{
		List<Gift> giftList = DataManager.getInstance(_context).getAvailableGift();
		return giftList;
	}
	
	public String getGiftImagePath(int giftId, String sourcePath)
	{	
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_GIFT_DATA_ROOT");
		String imagePath = dataRoot + String.valueOf(giftId) + File.separator + filename;

		return imagePath;
	}
	
	public String getCompanyInfoHtmlPath(CompanyInfoFragment.Type type)
	{
		String filename = "";
		switch(type) {
			case PAYMENT_TUTORIAL:
				filename = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_PAYMENT_TUTORIAL");
				break;
				
			case ABOUT_US:
				filename = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_ABOUT_US");
				break;
				
			case POLICY:
				filename = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_POLICY");
				break;
		}
		
		// Types not listed leave the file name empty, so the path ends at the data root.
		filename = String.format(filename, _appLanguage.getName());
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		String htmlPath = "file://" + BZFile.getAppDataFolderPath(_context) + dataRoot + filename;
		return htmlPath;
	}
	
	public String getGcmImagePath(String sourcePath)
	{	
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
				
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_GCM_DATA_ROOT");
		// Unlike the other image paths, a separator is inserted right after the root.
		String imagePath = dataRoot + File.separator	+ filename;

		return imagePath;
	}

    /*
     * Facade over DataManager, shared preferences, AlarmManager and the application object; when no
     * user is logged in, user-scoped lookups pass user id 0.
     */

	/**
	 * Repeats daily from the next local midnight in the device zone; milliseconds are not cleared,
	 * so the trigger keeps the current millisecond.
	 */
	public void startCouponReminderAlarm() {
		boolean reminderOn = getBooleanPreferenceForKey("APP_SETTING_NOTIFICATION_REMINDER", true);
		if (reminderOn) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			int interval = 1000 * 60 * 60 * 24;
			Intent intent = new Intent(_context, CouponAlarmReceiver.class);
			// Request code 90005 must match stopCouponReminderAlarm; FLAG_UPDATE_CURRENT means a
			// second start replaces this alarm rather than adding one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 90005,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
		}
	}

	public void stopCouponReminderAlarm() {
		Intent intent = new Intent(_context, CouponAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 90005, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	public String getLocationNotificationImagePath(String sourcePath) {
		// Keeps only the text after the last "/", so "a/b/c.png" gives "c.png"; with no "/",
		// lastIndexOf returns -1 and the whole string is kept.
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_LOCATION_NOTIFICATION_DATA_ROOT");
		String imagePath = dataRoot + File.separator + filename;
		return imagePath;
	}

	/**
	 * A null location is ignored and the previously stored value is kept.
	 */
	public void saveUserLocation(Location location) {
		if (location != null) {
			String locString = location.getLatitude() + "," + location.getLongitude();
			String encodedLocString = BZNetwork.encodeString(locString);
			savePreferenceForKey("lastLoc", encodedLocString);
		}
	}

	/**
	 * Only a stored value that splits into exactly two parts yields a Location; otherwise null is
	 * returned. A part that fails to parse leaves that coordinate at 0, and a Location is still
	 * returned.
	 */
	public Location getUserLastLocation() {
		Location location = null;
		String encodedLocString = getStringPreferenceForKey("lastLoc");
		if (encodedLocString != null) {
			String[] loc = BZNetwork.decodeString(encodedLocString).split(",");
			if (loc.length == 2) {
				double latitude = 0;
				double longitude = 0;
				try {
					latitude = Double.parseDouble(loc[0]);
					longitude = Double.parseDouble(loc[1]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				location = new Location("");
				location.setLatitude(latitude);
				location.setLongitude(longitude);
			}
		}
		return location;
	}

	public void savePmLocation(Location location) {
		if (location != null) {
			String locString = location.getLatitude() + "," + location.getLongitude();
			String encodedLocString = BZNetwork.encodeString(locString);
			savePreferenceForKey("pmLoc", encodedLocString);
		}
	}

	public Location getPmLocation() {
		Location location = null;
		String encodedLocString = getStringPreferenceForKey("pmLoc");
		if (encodedLocString != null) {
			String[] loc = BZNetwork.decodeString(encodedLocString).split(",");
			if (loc.length == 2) {
				double latitude = 0;
				double longitude = 0;
				try {
					latitude = Double.parseDouble(loc[0]);
					longitude = Double.parseDouble(loc[1]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				location = new Location("");
				location.setLatitude(latitude);
				location.setLongitude(longitude);
			}
		}
		return location;
	}

	public void startLocationAlarm() {
		boolean reminderOn = getBooleanPreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", false);
		if (reminderOn) {
			Log.d("AppManager", "startLocationAlarm");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// Fields are read and set in GMT+8, not the device zone. At 15:30 the alarm starts
			// tomorrow at 12:00; at 09:00 it starts today at 12:00.
			calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			// past today's noon: start tomorrow
			if (calendar.get(Calendar.HOUR_OF_DAY) > 12
					|| (calendar.get(Calendar.HOUR_OF_DAY) == 12 && calendar.get(Calendar.MINUTE) > 0)) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			// At 12:00 exactly the minute is 0, so today's noon is kept even though it has just
			// passed; AlarmManager delivers a trigger time in the past at once.
			int interval = 1000 * 60 * 60 * 24; // 24 hour
			Intent intent = new Intent(_context, LocationAlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, LocationAlarmReceiver.REQUEST_CODE,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
		}
	}

	public void stopLocationAlarm() {
		Log.d("AppManager", "stopLocationAlarm");
		Intent intent = new Intent(_context, LocationAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, LocationAlarmReceiver.REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Spreads the one-shot report alarm over half-hour slots by device id. With the default count
	 * of 12, id 25 gives group 1, so 00:30 GMT+8; ids in groups 0..11 land between 00:00 and
	 * 05:30. Without a device id the group equals the count, so 12 gives 06:00. A stored count of
	 * 0 with a non-zero id throws ArithmeticException.
	 */
	public void setReportLocationAlarm() {
		int bzDeviceId = getIntPreferenceForKey("APP_SETTING_BZ_DEVICE_ID", 0);
		int userGroupCount = getIntPreferenceForKey("APP_SETTING_BZ_USER_GROUP_COUNT", AppSetting.USER_GROUP_COUNT);
		int groupId;
		if (bzDeviceId != 0) {
			groupId = bzDeviceId % userGroupCount;
		} else {
			groupId = userGroupCount;
		}

		int hour = groupId / 2;
		int minute = groupId % 2 == 0 ? 0 : 30;

		Log.w("AppManager", "bzDeviceId: " + bzDeviceId + " | groupId: " + groupId + " - time: " + hour + ":" + minute);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Switching the zone after setting the time keeps the instant, so the hour and minute set
		// below are GMT+8 wall-clock fields.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// The day is added before the slot is set, so the alarm always falls on the next day, even
		// when today's slot is still ahead.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);

		Intent intent = new Intent(_context, ReportAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, ReportAlarmReceiver.REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		
		// One-shot, not repeating; the next report time is only set when this method is called
		// again.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	// Merchant

	public List<MerchantDetails> loadAllAvailableMerchantList(Location location) {
		List<MerchantDetails> merchantList = DataManager.getInstance(_context).getAllMerchant(location, 0f);
		return merchantList;
	}

	public List<MerchantDetails> loadAllAvailableMerchantListWithoutDuplication(Location location) {
		List<MerchantDetails> merchantList = DataManager.getInstance(_context).getAllMerchantWithoutDuplication(
				location, 0f);
		return merchantList;
	}

	public List<Merchant> loadMerchants(List<Integer> idList) {
		List<Merchant> merchantList = DataManager.getInstance(_context).getMerchantById(idList);
		return merchantList;
	}

	public List<MerchantDetails> loadMerchantDetails(List<Integer> idList) {
		List<MerchantDetails> merchantList = DataManager.getInstance(_context).getMerchantDetailsById(idList);
		return merchantList;
	}

	public MerchantDetails loadMerchantById(int merchantId) {
		List<Integer> idList = new ArrayList<Integer>();
		idList.add(merchantId);
		List<MerchantDetails> merchantList = loadMerchantDetails(idList);
		MerchantDetails merchant = null;
		// Returns the first match, or null when nothing matches.
		if (merchantList != null && merchantList.size() > 0) {
			merchant = merchantList.get(0);
		}
		return merchant;
	}

	public List<MerchantDetails> loadMyStampMerchantList() {
		int userId = _loggedInUser == null ? 0 : _loggedInUser.getId();
		List<MerchantDetails> merchantList = DataManager.getInstance(_context).getUserRedeemedMerchant(userId);
		return merchantList;
	}

	public List<MerchantDetails> searchMerchants(String keyword) {
		List<MerchantDetails> merchantList = DataManager.getInstance(_context).searchMerchants(keyword);
		return merchantList;
	}

	public String getMerchantImagePath(String sourcePath) {
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_MERCHANT_DATA_ROOT");
		String imagePath = dataRoot + File.separator + filename;
		return imagePath;
	}

	public String getMerchantHtmlBasePath() {
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		// dataRoot is appended without a separator, so any separator has to be part of the stored
		// value.
		String basePath = "file://" + BZFile.getAppDataFolderPath(_context) + dataRoot;
		return basePath;
	}

	public String loadMerchantHtmlString() {
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		// The stored file name is a format pattern that receives the language name; it is joined
		// to dataRoot with no separator.
		String filename = String.format(getStringPreferenceForKey("APP_MANAGER_FILE_HTML_MERCHANT"),
				_appLanguage.getName());
		String htmlPath = dataRoot + filename;
		String htmlString = loadHtmlStringFromFile(htmlPath);
		return htmlString;
	}

	public List<Campaign> loadAvailableMerchantCampaign(int merchantId) {
		List<Campaign> campaignList = DataManager.getInstance(_context).getStampCampaignByMerchantId(merchantId);
		return campaignList;
	}
	
	public List<MerchantGift> loadAvailableGiftForCampaign(Campaign campaign) {
		List<MerchantGift> giftList = DataManager.getInstance(_context).getMerchantGiftByCampaignId(campaign.getId());
		return giftList;
	}
	
	public List<MerchantGiftRedeem> loadUserRedeemedGiftListForCampaign(Campaign campaign) {
		int userId = _loggedInUser == null ? 0 : _loggedInUser.getId();
		List<MerchantGiftRedeem> redeemList = DataManager.getInstance(_context).getMerchantGiftRedeemListByCampaignIdAndUserId(campaign.getId(), userId);
		return redeemList;
	}

	public List<StampRedeem> loadUserRedeemedStampForCampaign(Campaign campaign, boolean available) {
		return loadUserRedeemedStampForCampaign(campaign.getId(), available);
	}
	
	public List<StampRedeem> loadUserRedeemedStampForCampaign(int campaignId, boolean available) {
		int userId = _loggedInUser == null ? 0 : _loggedInUser.getId();
		List<StampRedeem> stampList = DataManager.getInstance(_context).getStampRedeemByCampaignIdAndUserId(campaignId, userId, available);
		return stampList;
	}

	public MerchantGiftRedeem loadUserLatestRedeemedGift(int giftId) {
		int userId = _loggedInUser == null ? 0 : _loggedInUser.getId();
		MerchantGiftRedeem redeem = DataManager.getInstance(_context).getLatestMerchantGiftRedeemByGiftIdAndUserId(giftId, userId);
		return redeem;
	}

	public List<ECoupon> loadAvailableMerchantCoupons(int merchantId) {
		List<ECoupon> couponList = DataManager.getInstance(_context).getECouponByMerchantId(merchantId);
		return couponList;
	}

	public String getMerchantCouponImagePath(String sourcePath) {
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_MERCHANT_COUPON_DATA_ROOT");
		String imagePath = dataRoot + File.separator + filename;
		return imagePath;
	}
	
	public String getMerchantGiftImagePath(String sourcePath) {
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_MERCHANT_GIFT_DATA_ROOT");
		String imagePath = dataRoot + File.separator + filename;
		return imagePath;
	}

	public MerchantBeacon getMerchantBeacon(String uuid, int major, int minor, int type) {
		MerchantBeacon beacon = DataManager.getInstance(_context).getMerchantBeacon(uuid, major, minor, type);
		return beacon;
	}

	public List<Mission> loadAllAvailableMissionList() {
		int userId;
		if (_loggedInUser == null) {
			userId = 0;
		} else {
			userId = _loggedInUser.getId();
		}
		// Missions are sorted by Mission's natural order before completion flags are applied.
		List<Mission> missionList = DataManager.getInstance(_context).getAllMission(10, userId);
		
		Collections.sort(missionList);
		Set<String> completedMissionSet = getStringSetPreferenceForKey("CompletedMissions");
		
		if (completedMissionSet != null) {
			for (Mission mission : missionList) {
				// Completed mission ids are stored as strings, so the id is converted before
				// lookup; a missing set leaves every mission as not completed.
				if (completedMissionSet.contains(String.valueOf(mission.getId()))) {
					mission.setCompleted(true);
					Log.e("AppManager", "completed: " + mission.getId());
				}
			}
		}
		
		return missionList;
	}

	public Mission loadMissionById(int missionId) {
		Mission mission = DataManager.getInstance(_context).getMissionById(missionId);
		return mission;
	}

	public String getMissionImagePath(String sourcePath) {
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_MISSION_DATA_ROOT");
		String imagePath = dataRoot + File.separator + filename;
		return imagePath;
	}
	
	/**
	 * More than 1 gives the counted form, exactly 1 the last-day text, and 0 or less the ended
	 * text.
	 */
	public String getMissionDayLeftString(int daysLeft) {
		String daysLeftString = _context.getString(R.string.MERCHANT_MISSION_ENDED);
		if (daysLeft > 1) {
			daysLeftString = _context.getString(R.string.MERCHANT_MISSION_DAYS_LEFT, daysLeft);
		} else if (daysLeft == 1) {
			daysLeftString = _context.getString(R.string.MERCHANT_MISSION_DAYS_LEFT_LAST);
		}
		return daysLeftString;
	}

	public void startStampReminderAlarm() {
		boolean reminderOn = getBooleanPreferenceForKey("APP_SETTING_STAMP_REMINDER", true);
		if (reminderOn) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			int interval = 1000 * 60 * 60 * 24;
			
			Intent intent = new Intent(_context, StampAlarmReceiver.class);
			// The request code must match stopStampReminderAlarm for cancel to find this alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, StampAlarmReceiver.REQUEST_CODE,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
		}
	}
	
	public void stopStampReminderAlarm() {
		Intent intent = new Intent(_context, StampAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, StampAlarmReceiver.REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
	public int getWillExpireStampCount(int userId, int expireDay) {
		int count = DataManager.getInstance(_context).getWillExpireStampCount(userId, expireDay);
		return count;
	}
	
	public List<ExpireStampInfo> getWillExpireStampInfo(int userId, int expireDay){
		List<ExpireStampInfo> infoList = DataManager.getInstance(_context).getWillExpireStampInfo(userId, expireDay);
		return infoList;
	}

	public void startBackgroundBeaconScan() {
		// Uses the same preference as the location alarm, default off; stopping is unconditional.
		boolean receiveNotification = getBooleanPreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", false);
		if (receiveNotification) {
			MyApplication app = (MyApplication) _context.getApplicationContext();
			app.startBackgroundBeaconScan();
		}
	}

	public void stopBackgroundBeaconScan() {
		MyApplication app = (MyApplication) _context.getApplicationContext();
		app.stopBackgroundBeaconScan();
	}

	public String formatPrice(double price) {
		// "#0.00" always gives two decimals: 5 becomes "5.00" and 0.5 becomes "0.50".
		return _context.getString(R.string.COMMON_HK_DOLLAR_FORMAT) + _decimalFormat.format(price);
	}

	public String formatDistnace(double distanceKM) {
		String distString;
		// Values are truncated, not rounded: 0.4567 km gives 456 metres, and 2.9 km gives 2
		// kilometres.
		if (distanceKM < 1) {
			int meter = (int) (distanceKM * 1000);
			distString = String.valueOf(meter) + _context.getString(R.string.COMMON_DISTANCE_METER);
		} else {
			int kilometer = (int) distanceKM;
			distString = String.valueOf(kilometer) + _context.getString(R.string.COMMON_DISTANCE_KILOMETER);
		}
		return distString;
	}

	public String formatGroupDollar(double groupDollar) {
		return _decimalFormat.format(groupDollar);
	}
	
	public boolean isDealExpired(String dealEndDate) {
		// Strings longer than 10 characters are parsed with a time part; shorter ones are parsed
		// with the date-only pattern.
		Date endDate = BZDevice.convertDateStringToDate(dealEndDate, dealEndDate.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		Date curDate = new Date();
		
		return curDate.after(endDate);
	}

	public boolean isDealSelectiveAvailable(String selectiveDate, int delayDay) {
		Date selDate = BZDevice.convertDateStringToDate(selectiveDate, selectiveDate.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// The comparison point is midnight, delayDay days from today. The result is true when the
		// date falls on or after that midnight.
		calendar.add(Calendar.DAY_OF_MONTH, delayDay);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date checkDate = calendar.getTime();
		
		return selDate.compareTo(checkDate) >= 0;
	}

	public boolean isAppInForeground() {
		ActivityManager.RunningTaskInfo componentInfo = ((ActivityManager) _context.getSystemService(
				Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
		return componentInfo.topActivity.getPackageName().equals(_context.getPackageName());
	}

	public boolean isEmailValid(String email) {
		String regex = _context.getString(R.string.COMMON_REGEX_EMAIL);
		return email.matches(regex);
	}

	public boolean isPhoneValid(String phone) {
		String regex = _context.getString(R.string.COMMON_REGEX_TELEPHONE);
		return phone.matches(regex);
	}

	public String getDealsUpdateTimeString() {
		String timeString = "";
		String timeStamp = getStringPreferenceForKey("DealDataUpdateStamp");
		if (!BZUtils.isNullOrEmptyString(timeStamp)) {
			long stamp;
			try {
				// The stored stamp is in seconds. A value of 0 or one that fails to parse gives an
				// empty string; a valid value is formatted in the device zone.
				stamp = Long.parseLong(timeStamp) * 1000;
				if (stamp == 0) {
					return timeString;
				}
			} catch (Exception e) {
				return timeString;
			}

			Date date = new Date();
			date.setTime(stamp);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			timeString = dateFormat.format(date);
		}
		return timeString;
	}
	
	public int calculateDaysLeft(String endDateString) {
		Date endDate = BZDevice.convertDateStringToDate(endDateString, endDateString.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		Date todayDate = new Date();
		// Integer division truncates toward zero, then 1 is added. 36 hours ahead gives 2, 2 hours
		// ahead gives 1, and 2 hours past also gives 1, because the -0.08 day truncates to 0. 30
		// hours past gives 0.
		int daysLeft = (int) ((endDate.getTime() - todayDate.getTime()) / (1000 * 60 * 60 * 24)) + 1;
		return daysLeft;
	}
	
	public int calculateDaysLeft(String endDateString, int extraDays) {
		Date endDate = BZDevice.convertDateStringToDate(endDateString, endDateString.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(endDate);
		// Moves the end date by extraDays before the same day count is taken, so an extra day
		// raises the result by one.
		calendar.add(Calendar.DAY_OF_MONTH, extraDays);
		endDate = calendar.getTime();
		Date todayDate = new Date();
		int daysLeft = (int) ((endDate.getTime() - todayDate.getTime()) / (1000 * 60 * 60 * 24)) + 1;
		return daysLeft;
	}

    /*
     * This class keeps app-wide flags, removes cached files by age or outdated id, upgrades copied
     * asset files once per version key, and sends payment requests whose results go to the registered
     * activity or fragment.
     */

    public void removeOutdatedDataAndFiles() {
        String appDataFolder = BZFile.getAppDataFolderPath(_context);

        ////////////////////////////// Deal data ///////////////////////////////////
        String dealDataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_DEAL_DATA_ROOT");
        String couponDataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_COUPON_DATA_ROOT");
        List<String> idList = DataManager.getInstance(_context).getOutdatedDealId(AppSetting.DEAL_DATA_EXPIRE_DAY);
        for (String id : idList) {
            // Delete all files in deal data sub-folder
            String dataFolder = dealDataRoot + id;
            boolean success = BZFile.deleteFileFromAppDataFolder(_context, dataFolder);

            Log.d("AppManager", "removeOutdatedDataAndFiles: " + dataFolder + " | " + success);

            // Check all coupon image files for this deal.
            File file = new File(appDataFolder, couponDataRoot);
            if (file.exists()) {
                // The "_" keeps id "12" from matching another deal's files, so "12_a.png" is
                // deleted but "123_a.png" is kept.
                String filePrefix = id + "_";
                String[] fileList = file.list();
                for (String filename : fileList) {
                    if(filename.startsWith(filePrefix)) {
                        String filePath = couponDataRoot + filename;
                        success = BZFile.deleteFileFromAppDataFolder(_context, filePath);

                        Log.d("AppManager", "removeOutdatedDataAndFiles: " + filePath + " | " + success);
                    }
                }
            }
        }
        // The database rows go only after their files are deleted, and the same idList drives both
        // steps.
        DataManager.getInstance(_context).removeOutdatedDealData(idList);

        // 2 * 24 * 60 * 60 = 172800 seconds.
        long expireTimeSec = 2 * 24 * 60 * 60;  // Convert 2 days to seconds

        // Scan all files within deal data root sub-folders.
        // If the last modified timestamp have more that 2 days, delete them
        File dealDataFile = new File(appDataFolder, dealDataRoot);
        // This age sweep also removes files left under the deal root that belong to no outdated
        // id.
        removeOutdatedFiles(dealDataFile, expireTimeSec);

        ////////////////////////// Facebook feed data ////////////////////////////////
        String facebookDataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_FACEBOOK_DATA_ROOT");
        // Feed data has no per-id coupon files, so only each feed's folder is deleted.
        idList = DataManager.getInstance(_context).getOutdatedFacebookFeedId(AppSetting.FACEBOOK_DATA_EXPIRE_DAY);
        for (String id : idList) {
            // Delete all files in Facebook feed data sub-folder
            String dataFolder = facebookDataRoot + id;
            boolean success = BZFile.deleteFileFromAppDataFolder(_context, dataFolder);

            Log.d("AppManager", "removeOutdatedDataAndFiles: " + dataFolder + " | " + success);
        }
        DataManager.getInstance(_context).removeOutdatedFacebookFeed(idList);

        // Scan all outdated Facebook profile images and remove them
        String profileFolder = getStringPreferenceForKey("APP_MANAGER_FILE_FACEBOOK_PROFILE_FOLDER");
        // The profile folder sits inside the Facebook root, so its path is the two values joined.
        File profileFile = new File(appDataFolder, facebookDataRoot + profileFolder);
        removeOutdatedFiles(profileFile, expireTimeSec);

        ////////////////////////// GCM & Location data ////////////////////////////////
        String[] folders = new String[]{"APP_MANAGER_FILE_GCM_DATA_ROOT", "APP_MANAGER_FILE_LOCATION_NOTIFICATION_DATA_ROOT"};
        // These folders have no database rows, so only the age sweep applies.
        for (String folder : folders) {
            String dataRoot = getStringPreferenceForKey(folder);
            File dataFile = new File(appDataFolder, dataRoot);
            removeOutdatedFiles(dataFile, expireTimeSec);
        }

        ////////////////////// Merchant, Coupon, Gift and Mission Data ///////////////////////
        expireTimeSec = 2 * 7 * 24 * 60 * 60;  // Convert 2 weeks to seconds

        folders = new String[] {
                "APP_MANAGER_FILE_MERCHANT_DATA_ROOT",
                "APP_MANAGER_FILE_MERCHANT_COUPON_DATA_ROOT",
                "APP_MANAGER_FILE_MERCHANT_GIFT_DATA_ROOT",
                "APP_MANAGER_FILE_MISSION_DATA_ROOT"
        };
        for (String folder : folders) {
            String dataRoot = getStringPreferenceForKey(folder);
            File dataFile = new File(appDataFolder, dataRoot);
            removeOutdatedFiles(dataFile, expireTimeSec);
        }
    }

    private void removeOutdatedFiles(File file, long expireTimeSec) {
        if (file.exists()) {
            Date curDate = new Date();
            String[] fileList = file.list();
            for (String filename : fileList) {
                File subFile = new File(file, filename);
                // Children are handled before the folder itself. File.delete() only removes an
                // empty folder, so a folder whose whole contents expired can be removed in the
                // same pass.
                if (subFile.isDirectory()) {
                    removeOutdatedFiles(subFile, expireTimeSec);
                }

                // The age is taken from milliseconds and cut to whole seconds, so 3 days is
                // 259200000 ms, which gives 259200 s. File.lastModified() gives 0 for a file it
                // cannot read, which makes that file look very old, so it counts as expired.
                long timeDiffSec = (long) ((curDate.getTime() - subFile.lastModified()) / 1000.0f);
                if (timeDiffSec > expireTimeSec) {
                    boolean success = subFile.delete();

                    Log.d("AppManager", "removeOutdatedFiles: " + subFile.getAbsolutePath() + " | " +
                            subFile.lastModified() + " | " + timeDiffSec + " | " + success);
                }
            }
        }
    }

    private void upgradeAssetFiles() {
        String appDataFolderPath = BZFile.getAppDataFolderPath(_context);

        String prefKey = "AssetFiles_v2.20";
        boolean upgraded = getBooleanPreferenceForKey(prefKey, false);
        if (!upgraded) {
            Log.w("AppManager", "upgradeAssetFiles: " + prefKey);

            String[] filenameArray = new String[] {
                    "html/deal_description_en.html",
                    "html/deal_description_zh.html",
                    "html/deal_coupon_en.html",
                    "html/deal_coupon_zh.html",
                    "js/BZLibrary.js"
            };
            boolean allSuccess = true;
            for (String filename : filenameArray) {
                // Concatenation here needs the app data folder path to end with a separator.
                String targetFileName = appDataFolderPath + filename;

                boolean success = BZFile.copyAssetsFileTo(_context, filename, targetFileName, true);

                Log.w("AppManager", "upgradeAssetFiles: " + filename + " | " + success);

                allSuccess &= success;
            }

            // The version flag is saved only if every copy succeeded, so a failed step runs again
            // on the next call.
            if (allSuccess) {
                savePreferenceForKey(prefKey, true);
            }
        }

        prefKey = "AssetFiles_v2.25";
        upgraded = getBooleanPreferenceForKey(prefKey, false);
        if (!upgraded) {
            Log.w("AppManager", "upgradeAssetFiles: " + prefKey);

            savePreferenceForKey("DealDataUpdateStamp",
                    getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP"));
            // This step has no success check, so it runs exactly once.
            savePreferenceForKey(prefKey, true);
        }

        prefKey = "AssetFiles_v3.00";
        upgraded = getBooleanPreferenceForKey(prefKey, false);
        if (!upgraded) {
            Log.w("AppManager", "upgradeAssetFiles: " + prefKey);
            // Each version step has its own flag, so a fresh install runs every step in order and
            // some files are copied more than once. The later copy wins.
            String[] filenameArray = new String[] {
                    "html/deal_coupon_en.html",
                    "html/deal_coupon_zh.html",
                    "js/BZLibrary.js"
            };
            boolean allSuccess = true;
            for (String filename : filenameArray) {
                String targetFileName = appDataFolderPath + filename;

                boolean success = BZFile.copyAssetsFileTo(_context, filename, targetFileName, true);

                Log.w("AppManager", "upgradeAssetFiles: " + filename + " | " + success);

                allSuccess &= success;
            }

            if (allSuccess) {
                savePreferenceForKey(prefKey, true);
            }
        }

        prefKey = "AssetFiles_v3.11";
        upgraded = getBooleanPreferenceForKey(prefKey, false);
        if (!upgraded) {
            Log.w("AppManager", "upgradeAssetFiles: " + prefKey);
            String[] filenameArray = new String[] {
                    "html/deal_description_en.html",
                    "html/deal_description_zh.html",
                    "js/BZLibrary.js"
            };
            boolean allSuccess = true;
            for (String filename : filenameArray) {
                String targetFileName = appDataFolderPath + filename;

                boolean success = BZFile.copyAssetsFileTo(_context, filename, targetFileName, true);

                Log.w("AppManager", "upgradeAssetFiles: " + filename + " | " + success);

                allSuccess &= success;
            }

            if (allSuccess) {
                savePreferenceForKey(prefKey, true);
            }
        }

        prefKey = "AssetFiles_v3.21";
        upgraded = getBooleanPreferenceForKey(prefKey, false);
        if (!upgraded) {
            // Like the v2.25 step, the flag is saved right after the stamp is reset, so the reset
            // happens once.
            savePreferenceForKey("MerchantUpdateStamp", "0000-00-00 00:00:00");
            savePreferenceForKey(prefKey, true);
        }
    }

    public void clearECouponNotificationRecords() {
        // Clear all eCoupon notification records.
        DataManager.getInstance(_context).clearECouponNotificationRecords();
    }

    private void copyFilesFromAssetsToAppFolder(String targetFolderPath) {
        if (targetFolderPath != null && targetFolderPath.length() != 0) {
            try {
                String appDataFolderPath = BZFile.getAppDataFolderPath(_context);

                String assetsFolderName = targetFolderPath;
                // AssetManager.list() takes the folder without a trailing separator, so "html/" is
                // listed as "html". The separator is kept in targetFolderPath because it is joined
                // to file names below.
                if (assetsFolderName.lastIndexOf(File.separator) == assetsFolderName.length() - 1) {
                    assetsFolderName = assetsFolderName.substring(0, assetsFolderName.length() - 1);
                }
                String[] filenameArray = _context.getAssets().list(assetsFolderName);
                for (String filename : filenameArray) {
                    String sourceFilename = targetFolderPath + filename;
                    String targetFilename = appDataFolderPath + sourceFilename;

                    boolean success = BZFile.copyAssetsFileTo(_context, sourceFilename, targetFilename, true);

                    Log.d("AppManager", "Copy file from assets [" + sourceFilename + "] to [" + targetFilename + "] " +
                            (success ? "success" : "failed"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private String loadHtmlStringFromFile(String filePath) {
        String htmlText = null;
        InputStream in = BZFile.openDataResourceInputStream(_context, filePath);
        if (in != null) {
            BufferedReader reader = null;
            StringBuilder stringBuilder = new StringBuilder();

            try {
                // InputStreamReader without a charset uses the platform default.
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine() strips line endings and none are added back, so
                    // "<p>a</p>\n<p>b</p>" comes back as "<p>a</p><p>b</p>".
                    stringBuilder.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Have error and discard data
                stringBuilder.setLength(0);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    // The underlying stream is also closed here, which covers the case where the
                    // reader was never created.
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            htmlText = stringBuilder.toString();
        }

        return htmlText;
    }

    public void redeemInProgressing(boolean value) {
        _isRedeemInProgressing = value;
        Log.d("AppManager", String.format("Set RIP: %b", _isRedeemInProgressing));
    }

    public boolean isRedeemInProgressing() {
        return _isRedeemInProgressing;
    }

    public Boolean checkPermission(String permission){
        if (ContextCompat.checkSelfPermission(_context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public void setCheckingPermissionStatus(Boolean bnChecking){
        _bnCheckingPermissionStatus = bnChecking;
    }

    public int getPaymentMethodSize(){
        return _paymentMethod;
    }

    public void setPaymentMethodSize(int size){
        _paymentMethod = size;
    }

    public void setFriendCurrentTab(int tab){
        _friendCurrentTab = tab;
    }

    public int getFriendCurrentTab(){
        return _friendCurrentTab;
    }

    public Boolean getCheckingPermissionStatus(){
        return _bnCheckingPermissionStatus ;
    }

    /**
     * Only one fragment and one activity are held. A later call replaces the earlier one, and a
     * response goes to whichever is registered when the request finishes, not when it started.
     */
    public void setOnServerResponseListener(Fragment fragment) {
        mFragment = fragment;
    }
    public void setOnServerResponseListener(Activity activity) {
        mActivity = activity;
    }

    public void initialSetting(String device_platform) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.shop.example/v2/public/api/initial/setting");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("device_platform",device_platform);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                // Only a MainActivity is told about the result. Any other registered activity gets
                // nothing.
                if(mActivity != null && mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).onServerResponse(httpResult.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if(mActivity != null && mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).onServerError();
                }
            }
        });
    }

    public void createStripeCustomerId(String mem_id) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.shop.example/v2/public/api/stripe/customer/create");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id",mem_id);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // The access token is attached only when the member id lookup returns non-null.
        if(userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null){
            httpTask.setAuth(""+userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                // The activity and fragment checks are independent, so a registered
                // PaymentMainActivity and a matching fragment both receive the same response.
                if(mActivity != null && mActivity instanceof PaymentMainActivity) {
                    ((PaymentMainActivity) mActivity).onServerResponse(httpResult.getResponseData());
                }
                if(mFragment != null && mFragment instanceof PaymentMainFragment){
                    ((PaymentMainFragment) mFragment).onServerResponse(httpResult.getResponseData());
                }
                if(mFragment != null && mFragment instanceof PaymentMethodFragment){
                    ((PaymentMethodFragment) mFragment).onServerResponse(httpResult.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if(mActivity != null && mActivity instanceof PaymentMainActivity) {
                    ((PaymentMainActivity) mActivity).onServerError();
                }
                if(mFragment != null && mFragment instanceof PaymentMainFragment){
                    ((PaymentMainFragment) mFragment).onServerError();
                }
                if(mFragment != null && mFragment instanceof PaymentMethodFragment){
                    ((PaymentMethodFragment) mFragment).onServerError();
                }
            }
        });
    }

    public void getStripePaymentMethodSize(String stripe_customer_id) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.shop.example/v2/public/api/stripe/paymentmethod/size");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("cust_id",stripe_customer_id);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        if(userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null){
            httpTask.setAuth(""+userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if(mActivity != null && mActivity instanceof PaymentMainActivity) {
                    ((PaymentMainActivity) mActivity).onServerResponse(httpResult.getResponseData());
                }
                if(mFragment != null && mFragment instanceof PaymentMainFragment){
                    ((PaymentMainFragment) mFragment).onServerResponse(httpResult.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if(mActivity != null && mActivity instanceof PaymentMainActivity) {
                    ((PaymentMainActivity) mActivity).onServerError();
                }
                if(mFragment != null && mFragment instanceof PaymentMainFragment){
                    ((PaymentMainFragment) mFragment).onServerError();
                }
            }
        });
    }

    public void getStripePaymentMethodsList(String stripe_customer_id) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.shop.example/v2/public/api/stripe/paymentmethods/list");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("cust_id",stripe_customer_id);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        if(userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null){
            httpTask.setAuth(""+userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }
        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                // Only a PaymentMethodListFragment receives the list. A registered activity is not
                // notified.
                if(mFragment != null && mFragment instanceof PaymentMethodListFragment){
                    ((PaymentMethodListFragment) mFragment).onServerResponse(httpResult.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if(mFragment != null && mFragment instanceof PaymentMethodListFragment){
                    ((PaymentMethodListFragment) mFragment).onServerError();
                }
            }
        });
    }

    // Sends payment, transaction and friend-list requests over the network and passes
    // the responses or errors back to the active activity or fragment.

    /**
     * Fetches the member's saved payment methods. Only PaymentMethodListFragment receives the
     * result or the error.
     */
    public void getMemberPaymentMethodList(String mem_id) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/member/paymentmethod/list");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("mem_id", mem_id);

        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            // The token is attached only when a stored member id exists. The "" + concatenation
            // turns a null token into the text "null" rather than leaving auth unset.
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            // Nothing is reported when the task starts, so callers get no progress signal before
            // the result or the error.
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                // Results are routed by the runtime type of the current fragment. With no
                // fragment, or a fragment of another type, the response is dropped and nothing
                // retries it.
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            // The failure carries an HttpResult, but only the no-argument onServerError is called,
            // so the handler never sees the status or body.
            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }


    /**
     * Registers a Stripe payment method for the given customer. Results go to
     * StripeResponseActivity, PaymentMethodSettingFragment or PaymentMethodFragment, whichever is
     * current.
     */
    public void createStripePaymentMethod(String type, String id, String stripe_customer_id) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/stripe/paymentmethods/create");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("type", type);
        httpTask.addParameter("id", id);
        // The Stripe customer id is sent under the key cust_id, the same key the update and delete
        // calls use.
        httpTask.addParameter("cust_id", stripe_customer_id);

        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                // Each target is checked separately, so a matching activity and a matching
                // fragment both get the same response.
                if (mActivity != null) {
                    if (mActivity instanceof StripeResponseActivity) {
                        ((StripeResponseActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
                // PaymentMethodSettingFragment and PaymentMethodFragment are tested in separate
                // blocks, and whichever one is current gets the result.
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodSettingFragment) {
                        ((PaymentMethodSettingFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodFragment) {
                        ((PaymentMethodFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof StripeResponseActivity) {
                        ((StripeResponseActivity) mActivity).onServerError();
                    }
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodSettingFragment) {
                        ((PaymentMethodSettingFragment) mFragment).onServerError();
                    }
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodFragment) {
                        ((PaymentMethodFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }


    /**
     * Makes card_id the customer's default method. Results go to StripeResponseActivity and
     * PaymentMethodListFragment.
     */
    public void updateStripeDefaultPaymentMethod(String card_id, String stripe_customer_id) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/stripe/paymentmethod/update/default");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("card_id", card_id);
        httpTask.addParameter("cust_id", stripe_customer_id);
        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof StripeResponseActivity) {
                        ((StripeResponseActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof StripeResponseActivity) {
                        ((StripeResponseActivity) mActivity).onServerError();
                    }
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }


    /**
     * Removes card_id from the customer. Only PaymentMethodListFragment is notified of the
     * outcome.
     */
    public void deleteStripePaymentMethod(String card_id, String stripe_customer_id) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/stripe/paymentmethods/delete");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("card_id", card_id);
        httpTask.addParameter("cust_id", stripe_customer_id);
        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }


    /**
     * 取得交易記录
     */
    public void getTransactionDetail(String trans_num, String shop_id, String company_id, String lang, String mem_id) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/transaction/detail");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("transaction_number", trans_num);
        httpTask.addParameter("shop_id", shop_id);
        httpTask.addParameter("company_id", company_id);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("mem_id", mem_id);

        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof PaymentDetailFragment) {
                        ((PaymentDetailFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                    if (mFragment instanceof TransactionDetailFragment) {
                        ((TransactionDetailFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }

                // This branch runs even when a fragment has already handled the result, so a
                // screen with both a matching activity and a matching fragment gets two callbacks.
                if (mActivity != null) {
                    if (mActivity instanceof PaymentDetailActivity) {
                        ((PaymentDetailActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof PaymentDetailFragment) {
                        ((PaymentDetailFragment) mFragment).onServerError();
                    }
                    if (mFragment instanceof TransactionDetailFragment) {
                        ((TransactionDetailFragment) mFragment).onServerError();
                    }
                }

                if (mActivity != null) {
                    if (mActivity instanceof PaymentDetailActivity) {
                        ((PaymentDetailActivity) mActivity).onServerError();
                    }
                }
            }
        });
    }

    /**
     * 取得交易记录
     */
    public void getTransactionHistory(String trans_num, String shop_id, String company_id, Integer lang, String mem_id, Integer mem_type) {
        // Unlike getTransactionDetail, lang and mem_type arrive as Integer and are turned into
        // text before sending.
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/transaction/history");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("transaction_number", trans_num);
        httpTask.addParameter("shop_id", shop_id);
        httpTask.addParameter("company_id", company_id);
        // lang and mem_type are boxed, so String.valueOf turns 2 into "2" and turns null into the
        // text "null", which is then sent as the value.
        httpTask.addParameter("lang", String.valueOf(lang));
        httpTask.addParameter("mem_id", mem_id);
        httpTask.addParameter("mem_type", String.valueOf(mem_type));

        Log.d("transaction_number", trans_num);
        Log.d("shop_id", shop_id);
        Log.d("company_id", company_id);
        Log.d("lang", String.valueOf(lang));
        Log.d("mem_id", mem_id);
        Log.d("mem_type", String.valueOf(mem_type));
        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            // Delivered to the same receivers and methods as getTransactionDetail, so those
            // screens cannot tell a history payload from a detail payload by the callback alone.
            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof PaymentDetailFragment) {
                        ((PaymentDetailFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                    if (mFragment instanceof TransactionDetailFragment) {
                        ((TransactionDetailFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }

                if (mActivity != null) {
                    if (mActivity instanceof PaymentDetailActivity) {
                        ((PaymentDetailActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof PaymentDetailFragment) {
                        ((PaymentDetailFragment) mFragment).onServerError();
                    }
                    if (mFragment instanceof TransactionDetailFragment) {
                        ((TransactionDetailFragment) mFragment).onServerError();
                    }
                }

                if (mActivity != null) {
                    if (mActivity instanceof PaymentDetailActivity) {
                        ((PaymentDetailActivity) mActivity).onServerError();
                    }
                }
            }
        });
    }

    /**
     * 轉賬交易
     */
    public void transactionProcess(String trans_num, String company_id, String shop_id, String lang, String payment_pwd) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/transaction/process");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("transaction_number", trans_num);
        httpTask.addParameter("shop_id", shop_id);
        httpTask.addParameter("company_id", company_id);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("mem_payment_pwd", payment_pwd);

        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    // Only PaymentPasswordConfirmActivity receives the outcome of this call. If
                    // any other screen is current, the result is dropped.
                    if (mActivity instanceof PaymentPasswordConfirmActivity) {
                        ((PaymentPasswordConfirmActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof PaymentPasswordConfirmActivity) {
                        ((PaymentPasswordConfirmActivity) mActivity).onServerError();
                    }
                }
            }
        });
    }


    // Only one friend-list request runs at a time
    public void getFriendList(String memberId, int type, int page) {

        // While one friend-list call is in flight, further calls return at once, send nothing and
        // trigger no callback. A caller cannot tell a skipped page from one that is still pending.
        if(!bnFriendListAPI){
            bnFriendListAPI = true;

            // Setup task object
            final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
            httpTask.setUrlString("https://api.marketplace.example/v2/public/api/friends/list");

            httpTask.setType(MobilePaymentHttpTask.Type.DATA);

            // Set parameter
            httpTask.addParameter("mem_id", memberId);
            // The int values go out as decimal text. For example, type 1 and page 3 are sent as
            // "1" and "3".
            httpTask.addParameter("type", "" + type);
            httpTask.addParameter("page", "" + page);

            // Set request method
            httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

            // Handle auth token
            if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
                httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
            }

            /**
             * Trigger network call
             */

            NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
                @Override
                public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

                }
                @Override
                public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                    // Cleared before the results are dispatched, so a handler that asks for the
                    // next page from inside onServerResponse gets its request sent instead of
                    // being turned away by the guard in getFriendList.
                    bnFriendListAPI = false;

                    // Each activity type is tested on its own, so whichever friend-related screen
                    // is current gets the page data.
                    if (mActivity != null) {
                        if (mActivity instanceof FriendMainActivity) {
                            ((FriendMainActivity) mActivity).onServerResponse(httpResult.getResponseData());
                        }
                        if (mActivity instanceof FriendListInviteActivity) {
                            ((FriendListInviteActivity) mActivity).onServerResponse(httpResult.getResponseData());
                        }
                        if (mActivity instanceof InformationMainActivity) {
                            ((InformationMainActivity) mActivity).onServerResponse(httpResult.getResponseData());
                        }
                        if (mActivity instanceof ContentActivity) {
                            ((ContentActivity) mActivity).onServerResponse(httpResult.getResponseData());
                        }
                    }
                    // The fragment is checked after the activity, so a FriendListFragment inside a
                    // matching activity gets the same page as well.
                    if (mFragment != null) {
                        if (mFragment instanceof FriendListFragment) {
                            ((FriendListFragment) mFragment).onServerResponse(httpResult.getResponseData());
                        }
                    }
                }

                @Override
                public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                    // Cleared on failure as well, so a failed page does not block later
                    // friend-list requests.
                    bnFriendListAPI = false;

                    // instanceof is false for null, so this check needs no null guard like the
                    // ones below.
                    if (mActivity instanceof FriendMainActivity) {
                        ((FriendMainActivity) mActivity).onServerError();
                    }
                    if (mActivity != null) {
                        if (mActivity instanceof FriendListInviteActivity) {
                            ((FriendListInviteActivity) mActivity).onServerError();
                        }
                        if (mActivity instanceof InformationMainActivity) {
                            ((InformationMainActivity) mActivity).onServerError();
                        }
                        if (mActivity instanceof ContentActivity) {
                            ((ContentActivity) mActivity).onServerError();
                        }
                    }
                    if (mFragment != null) {
                        if (mFragment instanceof FriendListFragment) {
                            ((FriendListFragment) mFragment).onServerError();
                        }
                    }
                }
            });
        }
    }

    // Network requests for friends, transactions, rebates, member profiles and payment shops.
    // Each server response or error is routed to the activity or fragment that is currently shown.

    //Start Friend Call -----------------------

    /**
     * Request for return the friend pending list (pending friendRequest)
     * @param memberId
     * @param page
     */
    public void getFriendPendingList(final String memberId, final int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/friends/pending");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", memberId);
        // The page number is sent as its decimal string, so page 3 gives "3".
        httpTask.addParameter("page", "" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        // The access token is attached only when the lookup for the stored member id gives a
        // non-null value; otherwise the request goes out with no auth set. Every request method
        // below repeats this same rule.
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            // The "" + prefix turns whatever the stored value is into a String before it is set as
            // auth.
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            // onHttpTaskStarted does nothing, so no screen is told that a request began; only the
            // finish and fail paths report back.
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Friend pending results go only to FriendMainActivity, and mFragment is not
                // consulted.
                if (mActivity != null && mActivity instanceof FriendMainActivity) {
                    ((FriendMainActivity) mActivity).onServerResponse(result.getResponseData());
                }
            }

            // On failure only onServerError() is called and nothing from result is passed on, so
            // the screen cannot see why the request failed.
            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mActivity != null && mActivity instanceof FriendMainActivity) {
                    ((FriendMainActivity) mActivity).onServerError();
                }
            }
        });
    }

    public void setFriendListData(String data) {
        this._friendListData = data;
    }
    public void setFriendPendingListData(String data) {
        this._friendPendingListData = data;
    }
    public String getFriendListData() {
        return this._friendListData;
    }
    public String getFriendPendingListData() {
        return this._friendPendingListData;
    }

    //Start Transaction Detail Call ---------------------------------------------------------------------------
    /**
     * Get Transaction Detail from server
     * @param trans_num
     * @param shop_id
     * @param company_id
     * @param lang
     */
    public void getTransactionDetail(String trans_num, String shop_id, String company_id, int lang) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/transaction/detail");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("transaction_number", trans_num);
        httpTask.addParameter("shop_id", shop_id);
        httpTask.addParameter("company_id", company_id);
        // lang is an int here and is sent as its decimal string, while the other requests take
        // lang as a String already.
        httpTask.addParameter("lang", "" + lang);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null) {
                	// The two type checks are independent, so a fragment of either type gets the
                	// detail, and any other fragment type drops it.
                	if (mFragment instanceof PaymentDetailFragment) {
                    	((PaymentDetailFragment) mFragment).onServerResponse(result.getResponseData());
	                }
                	if (mFragment instanceof TransactionDetailFragment) {
		                ((TransactionDetailFragment) mFragment).onServerResponse(result.getResponseData());
	                }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null) {
                	if (mFragment instanceof PaymentDetailFragment) {
		                ((PaymentDetailFragment) mFragment).onServerError();
	                }
                	if (mFragment instanceof TransactionDetailFragment) {
		                ((TransactionDetailFragment) mFragment).onServerError();
	                }
                }
            }
        });
    }
    //End Transaction Detail Call ---------------------------------------------------------------------------

    //Start Member Profile Call ---------------------------------------------------------------------------
    /**
     * Get member info from server
     * @param mem_id
     */
    public void getMemberProfile(String mem_id) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/member/profile");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", mem_id);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                if (mActivity != null && mActivity instanceof InformationMainActivity) {
                    ((InformationMainActivity) mActivity).onServerResponse(result.getResponseData());
                }
                // One response can reach both an InformationMainActivity and a
                // MemberProfileFragment or PaymentMainFragment when both are set, since the
                // activity check and the fragment check are independent.
                if (mFragment != null) {
                    if (mFragment instanceof MemberProfileFragment) {
                        ((MemberProfileFragment) mFragment).onServerResponse(result.getResponseData());
                    }
                    if (mFragment instanceof PaymentMainFragment) {
                        ((PaymentMainFragment) mFragment).onServerResponse(result.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mActivity != null && mActivity instanceof InformationMainActivity) {
                    ((InformationMainActivity) mActivity).onServerError();
                }
                if (mFragment != null) {
                    if (mFragment instanceof MemberProfileFragment) {
                        ((MemberProfileFragment) mFragment).onServerError();
                    }
                    if (mFragment instanceof PaymentMainFragment) {
                        ((PaymentMainFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }
    //End Member Profile Call ---------------------------------------------------------------------------

    //Start Update Payment Password Call ---------------------------------------------------------------------------
    /**
     * Update member payment password to server
     * @param mem_id
     * @param current_payment_pwd
     * @param new_payment_pwd
     */
    public void updateMemberPaymentPassword(String mem_id,String current_payment_pwd, String new_payment_pwd) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        // Both passwords are sent exactly as passed in, and this method does not check them for
        // being non-empty or different.
        httpTask.setUrlString("https://api.payments.example/v2/public/api/member/payment_pwd/update");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", mem_id);
        httpTask.addParameter("current_mem_payment_pwd", current_payment_pwd);
        httpTask.addParameter("new_mem_payment_pwd", new_payment_pwd);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Only a PaymentPasswordNewFragment hears the outcome of the update.
                if (mFragment != null && mFragment instanceof PaymentPasswordNewFragment) {
                    ((PaymentPasswordNewFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null && mFragment instanceof PaymentPasswordNewFragment) {
                    ((PaymentPasswordNewFragment) mFragment).onServerError();
                }
            }
        });
    }
    //End Update Payment Password Call ---------------------------------------------------------------------------

    //Start Transaction List Call ---------------------------------------------------------------------------
    /**
     * Get Transaction List from server
     * @param mem_id
     * @param lang
     * @param page
     */
    public void getTransactionList(String mem_id, String lang, int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/transaction/list");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", mem_id);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("page","" + page);
        // mem_type is always "1" here, and callers cannot change it.
        httpTask.addParameter("mem_type", "1");
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Only a TransactionListFragment receives the list or the error.
                if (mFragment != null && mFragment instanceof TransactionListFragment) {
                    ((TransactionListFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null && mFragment instanceof TransactionListFragment) {
                    ((TransactionListFragment) mFragment).onServerError();
                }
            }
        });
    }
    //End Transaction List Call ---------------------------------------------------------------------------

    //Start Rebate Transaction List Call ---------------------------------------------------------------------------
    /**
     * Get Rebate Transaction List from server
     * @param mem_id
     * @param page
     */
    public void getRebateTransactionList(String mem_id,int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/rebate_transaction/list");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", mem_id);
        httpTask.addParameter("page","" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Only a RebateTransactionListFragment receives the list or the error.
                if (mFragment != null && mFragment instanceof RebateTransactionListFragment) {
                    ((RebateTransactionListFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null && mFragment instanceof RebateTransactionListFragment) {
                    ((RebateTransactionListFragment) mFragment).onServerError();
                }
            }
        });
    }
    //End Rebate Transaction List Call ---------------------------------------------------------------------------

    //Start Rebate Transaction Detail List Call ---------------------------------------------------------------------------
    /**
     * Get Rebate Transaction Detail from server
     * @param mem_id
     * @param created_date
     */
    public void getRebateTransactionDetailList(String mem_id, String created_date) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/rebate_transaction/detail");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", mem_id);
        // created_date is passed through unchanged, with no formatting done here.
        httpTask.addParameter("created_date", created_date);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Only a RebateTransactionDetailFragment receives the detail or the error.
                if (mFragment != null && mFragment instanceof RebateTransactionDetailFragment) {
                    ((RebateTransactionDetailFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null && mFragment instanceof RebateTransactionDetailFragment) {
                    ((RebateTransactionDetailFragment) mFragment).onServerError();
                }
            }
        });
    }
    //End Rebate Transaction Detail List Call ---------------------------------------------------------------------------

    //Start Shop Search Call ---------------------------------------------------------------------------
    /**
     * Get Shop Search from server
     * @param search_field
     * @param latitude
     * @param longitude
     * @param lang
     * @param page
     */
    public void searchShop(String search_field, double latitude, double longitude, String lang,int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/shop/search");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("search_field", search_field);
        httpTask.addParameter("lat", "" + latitude);
        httpTask.addParameter("lng","" + longitude);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("page", "" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // PaymentMainFragment gets results from searchShop, getMemberProfile and
                // getPaymentShopList through the same onServerResponse. Nothing marks which
                // request a reply answers, so the fragment has to tell them apart by the reply
                // content.
                if (mFragment != null && mFragment instanceof PaymentMainFragment) {
                    ((PaymentMainFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null && mFragment instanceof PaymentMainFragment) {
                    ((PaymentMainFragment) mFragment).onServerError();
                }
            }
        });
    }
    //End Shop Search Call ---------------------------------------------------------------------------

    //Start Shop Search Call ---------------------------------------------------------------------------
    /**
     * Get Shop Search from server (for V2), with district and category filters
     * @param search_field  (search string | keyword)
     * @param district      (Filter via different ID of Districts)
     * @param category      (Filter via different ID of Categories)
     * @param latitude      (GPS)
     * @param longitude     (GPS)
     * @param lang          (Current Language)
     * @param page          (Pagination)
     */
    public void searchShopV2(String search_field, String district, String category, double latitude, double longitude, String lang,int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        // This is the same URL as searchShop. This variant differs only by the area and category
        // filters and by routing the result to PaymentShopSearchActivity instead of
        // PaymentMainFragment.
        httpTask.setUrlString("https://api.payments.example/v2/public/api/shop/search");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("search_field", search_field);
        // The district argument is sent under the key "area".
        httpTask.addParameter("area", district);
        httpTask.addParameter("category", category);
        // "" + latitude uses Double.toString, so 22.3193 gives "22.3193". Values below 0.001 in
        // size switch to scientific form, so 0.0005 gives "5.0E-4".
        httpTask.addParameter("lat", "" + latitude);
        httpTask.addParameter("lng","" + longitude);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("page", "" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Results of this search go only to PaymentShopSearchActivity, so a
                // PaymentMainFragment shown at the time gets nothing.
                if (mActivity != null && mActivity instanceof PaymentShopSearchActivity) {
                    ((PaymentShopSearchActivity) mActivity).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mActivity != null && mActivity instanceof PaymentShopSearchActivity) {
                    ((PaymentShopSearchActivity) mActivity).onServerError();
                }
            }
        });
    }
    //End Shop Search Call ---------------------------------------------------------------------------


	/*
	 * Start Get Payment Shop List Call -----------------------------------------------------
	 */

    public void getPaymentShopList(double latitude, double longitude, String lang, int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        // This request uses the shop list endpoint, which takes only location, language and page,
        // with no search text or filters.
        httpTask.setUrlString("https://api.payments.example/v2/public/api/shop/list");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("lat", "" + latitude);
        httpTask.addParameter("lng", "" + longitude);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("page", "" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // A PaymentMainActivity and a PaymentMainFragment can both be notified of the same
                // shop list reply.
                if (mActivity != null && mActivity instanceof PaymentMainActivity) {
                    ((PaymentMainActivity) mActivity).onServerResponse(result.getResponseData());
                }
                if (mFragment != null && mFragment instanceof PaymentMainFragment) {
                    ((PaymentMainFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mActivity != null && mActivity instanceof PaymentMainActivity) {
                    ((PaymentMainActivity) mActivity).onServerError();
                }
                if (mFragment != null && mFragment instanceof PaymentMainFragment) {
                    ((PaymentMainFragment) mFragment).onServerError();
                }
            }
        });
    }

	/*
     * End Get Payment Shop List Call -----------------------------------------------------
	 */

    /*
     * Holds app-wide state: the logged-in user, parsed category and region selections, and cached
     * payment shop strings. It also sends the shop and friend requests and forwards their results to
     * the current screen.
     */

    /**
     * Fetches one shop's details. Only a PaymentShopDetailActivity that is current when the task
     * ends receives the result.
     */
    public void getPaymentShopDetail(String shop_id, String lang) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.dealshop.example/v2/public/api/shop/detail");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("shop_id", shop_id);
        httpTask.addParameter("lang", lang);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // The access token is attached only when a member id entry is found. Requests from a user
        // who is not logged in go out without auth.
        Object tmpData = userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);

        if (tmpData != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {

            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                // The result goes to whichever activity is current when the task finishes, and
                // only if it is the expected type. Otherwise the response or error is dropped.
                if (mActivity != null) {
                    if (mActivity instanceof PaymentShopDetailActivity) {
                        ((PaymentShopDetailActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof PaymentShopDetailActivity) {
                        ((PaymentShopDetailActivity) mActivity).onServerError();
                    }
                }
            }
        });
    }

    public void setPaymentShopListData(String output) {
        _paymentShopListData = output;
    }

    public String getPaymentShopListData() {
        return _paymentShopListData;
    }

    public void setPaymentShopListMemberData(String output) {
        _paymentShopListMemberData = output;
    }

    public String getPaymentShopListMemberData() {
        return _paymentShopListMemberData;
    }

    /**
     * Creates and initialises the shared ImageLoader on the first call only, using _context, so
     * _context must be set before the first call.
     */
    public ImageLoader getImageLoader() {
        if (_imgLoader == null) {
            _imgLoader = ImageLoader.getInstance();
            _imgLoader.init(ImageLoaderConfiguration.createDefault(_context));
        }

        return _imgLoader;
    }

    /**
     * A NameNotFoundException from getPackageInfo means the package is not installed. Any other
     * exception propagates.
     */
    public boolean checkAppInstall(PackageManager pm, String appPackageName) {
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }

        return appInstalled;
    }

    /**
     * Sends a friend request from mem_id to friend_id.
     */
    public void addFriends(String mem_id, String friend_id) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.dealshop.example/v2/public/api/friends/add");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("friend_id", friend_id);
        httpTask.addParameter("mem_id", mem_id);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        Object tmpData = userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        if (tmpData != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {

            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                // The same request serves two screens. Either FriendAddActivity or
                // FriendFacebookActivity receives the result, depending on which is current.
                if (mActivity != null) {
                    if (mActivity instanceof FriendAddActivity) {
                        ((FriendAddActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                    
                    if (mActivity instanceof FriendFacebookActivity) {
                        ((FriendFacebookActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof FriendAddActivity) {
                        ((FriendAddActivity) mActivity).onServerError();
                    }
                    
                    if (mActivity instanceof FriendFacebookActivity) {
                        ((FriendFacebookActivity) mActivity).onServerError();
                    }
                }
            }
        });
    }

    /**
     * Searches members by keyword. Only FriendAddActivity receives the results.
     */
    public void searchFriends(String keyword) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.dealshop.example/v2/public/api/friends/search");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("search_field", keyword);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        Object tmpData = userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        if (tmpData != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {

            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof FriendAddActivity) {
                        ((FriendAddActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof FriendAddActivity) {
                        ((FriendAddActivity) mActivity).onServerError();
                    }
                }
            }
        });
    }

    /**
     * Both the in-memory user and the stored member id must be present. A user object left without
     * a stored id counts as logged out.
     */
    public boolean checkMemberLogin() {
        boolean isLogin = (getLoggedInUser() != null);
        if (isLogin) {
            if (!userConfig.isAppDataExist(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID))) {
                isLogin = false;
            }
        }
        return isLogin;
    }

    public void updateFriendResponse(String mem_id, String friend_id, String is_accept) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.dealshop.example/v2/public/api/friends/response");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        // The server's mem_id receives friend_id and the server's friend_id receives mem_id.
        // Callers pass the ids in this method's own order, and the swap happens here.
        httpTask.addParameter("mem_id", friend_id);
        httpTask.addParameter("friend_id", mem_id);
        httpTask.addParameter("is_accept", is_accept);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        Object tmpData = userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        if (tmpData != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {

            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                // Unlike the other requests, this one reports to the current fragment, not the
                // activity.
                if (mFragment != null) {
                    if (mFragment instanceof FriendPendingListFragment) {
                        ((FriendPendingListFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof FriendPendingListFragment) {
                        ((FriendPendingListFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }

    /**
     * Requests one page of the member's Facebook friends. The id and token come from the Facebook
     * session passed in.
     */
    public void getFacebookFriendList(String fb_mem_id, String fb_mem_access_token, int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.dealshop.example/v2/public/api/friends/fb/list");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_facebook_id", fb_mem_id);
        httpTask.addParameter("mem_facebook_token", fb_mem_access_token);
        // The page number is sent as its decimal string, e.g. 2 becomes "2".
        httpTask.addParameter("page", "" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        Object tmpData = userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        if (tmpData != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {

            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof FriendFacebookActivity) {
                        ((FriendFacebookActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof FriendFacebookActivity) {
                        ((FriendFacebookActivity) mActivity).onServerError();
                    }
                }
            }
        });
    }

    /**
     * Removes stored data, the in-memory user, the saved user file and the Facebook session, so
     * checkMemberLogin returns false afterwards.
     */
    public void logout() {
        // Clear the app data
        userConfig.removeAppData();

        // Clear the user instance
        _loggedInUser = null;

        // Delete the user data file
        BZFile.deleteFileFromAppDataFolder(_context, "user_data.bz");

        // Facebook logout
        SocialManager.getInstance(_context).facebookLogout();
    }

    /**
     * Entries are appended to what earlier calls stored. A repeated id appears twice in
     * _categoryList, but _categoryData keeps only the last object for it. A malformed entry stops
     * the loop, and the entries before it are kept.
     */
    public void setCategorySelection(String input) {
        try {

            JSONArray tmpArr = new JSONArray(input);
            for (int i = 0; i < tmpArr.length(); i++) {
                JSONObject tmpObj = tmpArr.getJSONObject(i);
                String id = tmpObj.getString("id");

                _categoryList.add(id);
                _categoryData.put(id, tmpObj);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns the field itself, so changes a caller makes show up in later calls.
     */
    public List<String> getCategoryList() {
        return _categoryList;
    }

    public HashMap<String, Object> getCategoryData() {
        return _categoryData;
    }

    /**
     * Results are appended, never reset. Calling this twice duplicates ids in _regionList, while
     * the maps keep the last object per id. A JSONException ends parsing at the bad entry, and the
     * regions stored before it stay.
     */
    public void setDistrictSelection(String input) {
        try {

            JSONArray tmpArr = new JSONArray(input);
            for (int i = 0; i < tmpArr.length(); i++) {
                JSONObject tmpObj = tmpArr.getJSONObject(i);
                String id = tmpObj.getString("id");

                _regionList.add(id);
                _regionData.put(id, tmpObj);

                List<String> tmpAreaList = new ArrayList<String>();
                HashMap<String, Object> tmpAreaData = new HashMap<String, Object>();

                // Areas from every district of one region are merged into a single list per
                // region. The first area seen for an id wins in both the list and the map, so an
                // area id repeated across districts appears once.
                if (tmpObj.has("district")) {
                    JSONArray tmpDistrictArr = new JSONArray(tmpObj.getString("district"));
                    for (int j = 0; j < tmpDistrictArr.length(); j++) {
                        JSONObject tmpDistrictObj = tmpDistrictArr.getJSONObject(j);

                        if (tmpDistrictObj.has("area")) {
                            JSONArray tmpAreaArr = new JSONArray(tmpDistrictObj.getString("area"));
                            for (int k = 0; k < tmpAreaArr.length(); k++) {
                                JSONObject tmpAreaObj = tmpAreaArr.getJSONObject(k);
                                String areaId = tmpAreaObj.getString("id");

                                if (!tmpAreaList.contains(areaId))
                                    tmpAreaList.add(areaId);

                                if (!tmpAreaData.containsKey(areaId))
                                    tmpAreaData.put(areaId, tmpAreaObj);
                            }
                        }
                    }
                }

                // A region with no "district" key, or with districts that have no "area", still
                // gets an empty list and map. getAreaList therefore returns null only for region
                // ids never parsed.
                _areaList.put(id, tmpAreaList);
                _areaData.put(id, tmpAreaData);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns null for a region id that setDistrictSelection has not stored.
     */
    public List<String> getAreaList(String regionId) {
        return _areaList.get(regionId);
    }

    public HashMap<String, Object> getAreaData(String regionId) {
        return _areaData.get(regionId);
    }

    public List<String> getRegionList() {
        return _regionList;
    }

    public HashMap<String, Object> getRegionData() {
        return _regionData;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
