package com.lanvizo.groupbuyer.activities.main;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.MerchantBeacon;
import com.lanvizo.groupbuyer.activities.database.MerchantGift;
import com.lanvizo.groupbuyer.activities.database.MissionApplication;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.network.ApiError;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;
import com.lanvizo.groupbuyer.activities.network.MerchantGiftRedeemResult;
import com.lanvizo.groupbuyer.activities.network.MissionApplicationResult;
import com.lanvizo.groupbuyer.activities.network.MissionProgressResult;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import com.lanvizo.groupbuyer.activities.network.StampRedeemResult;
import java.util.ArrayList;

/*
 * Sends stamp, gift, mission, customer and device requests to the server
 * and broadcasts the results.
 */
public class AppManager implements NetworkManager.ConnectionListener {


    /**
     * Supplies the app code for device registration; it must be set before registerDevice is
     * called.
     */
    private GlobalSetting _globalSetting;

    /**
     * Null means no user is logged in; requests then fall back to default values.
     */
    private User _loggedInUser;

	private Context _context;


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
}
