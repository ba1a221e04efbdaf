package com.lanvizo.groupbuyer.activities.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZFile;
import com.beyondz.android.library.BZNetwork;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.LocationNotificationUpdate;
import com.lanvizo.groupbuyer.activities.database.MerchantBeacon;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.network.FileUpdate;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;
import com.lanvizo.groupbuyer.activities.network.MerchantUpdate;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import com.lanvizo.groupbuyer.activities.network.SyncStampResult;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AppManager implements NetworkManager.ConnectionListener {
    
    private AppSetting.Language _appLanguage;
    private User _loggedInUser = null;
    private Context _context;
    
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
}
