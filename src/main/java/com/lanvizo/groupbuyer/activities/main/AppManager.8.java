package com.lanvizo.groupbuyer.activities.main;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZFile;
import com.beyondz.android.library.BZUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.DealCoupon;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.FacebookFeed;
import com.lanvizo.groupbuyer.activities.database.Gift;
import com.lanvizo.groupbuyer.activities.database.GroupDollarTransaction;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Central app manager that keeps the global setting, the logged-in user, the language and the
 * selected deal and coupon. One-off API calls report back through local broadcasts, while this
 * class, as the connection listener, only handles queued file downloads.
 */
public class AppManager implements NetworkManager.ConnectionListener {

    private Context _context;

    private GlobalSetting _globalSetting;
    private User _loggedInUser;
    private AppSetting.Language _appLanguage;

    // Temporarily recorded items
    /**
     * Currently selected Deal
     */
    private DealDetail _selectedDeal;
    /**
     * Currently selected Coupon
     */
    private DealCoupon _selectedCoupon;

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
        editor.putLong("GcmServerExpirationTime", System.currentTimeMillis() + 1209600000L);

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

}
