package com.lanvizo.groupbuyer.activities.main;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZFile;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.DealCategory;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealExchangeAddress;
import com.lanvizo.groupbuyer.activities.database.DealLocation;
import com.lanvizo.groupbuyer.activities.database.DealSubCategory;
import com.lanvizo.groupbuyer.activities.network.FileUpdate;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches global setting, static files, categories, sub-categories, locations and deal data from
 * the API. It stores the results through DataManager or the app data folder and reports them as
 * local broadcasts, most carrying an intentSuccess flag.
 */
public class AppManager implements NetworkManager.ConnectionListener {

    private boolean _dealDataUpdating;
    private GlobalSetting _globalSetting;
    private Context _context;
    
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
            if (milliSeconds < 1000 * 60 * 5) {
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
            if (milliSeconds < 1000 * 60 * 5) {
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

}
