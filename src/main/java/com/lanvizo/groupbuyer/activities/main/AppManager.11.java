package com.lanvizo.groupbuyer.activities.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import com.beyondz.android.library.BZFile;
import com.lanvizo.groupbuyer.activities.MainActivity;
import com.lanvizo.groupbuyer.activities.PaymentMainActivity;
import com.lanvizo.groupbuyer.activities.PaymentMainFragment;
import com.lanvizo.groupbuyer.activities.PaymentMethodFragment;
import com.lanvizo.groupbuyer.activities.PaymentMethodListFragment;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.MobilePaymentHttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

/**
 * This class keeps app-wide flags, removes cached files by age or outdated id, upgrades copied
 * asset files once per version key, and sends payment requests whose results go to the registered
 * activity or fragment.
 */
public class AppManager implements NetworkManager.ConnectionListener{
    /**
     * This is a boxed Boolean and the setter takes any Boolean, so the getter can return null if
     * null was set.
     */
    private Boolean _bnCheckingPermissionStatus = false;

    /**
     * Unlike the other fields this flag is static, so every AppManager instance shares one
     * redeem-in-progress state.
     */
    private static boolean _isRedeemInProgressing = false;
    private int _paymentMethod;
    private int _friendCurrentTab = 0;

    private Context _context;

    private Activity mActivity;
    private Fragment mFragment;

    private UserConfig userConfig;

    public void removeOutdatedDataAndFiles() {
        String appDataFolder = BZFile.getAppDataFolderPath(_context);

        ////////////////////////////// Deal data ///////////////////////////////////
        String dealDataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_DEAL_DATA_ROOT");
        String couponDataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_COUPON_DATA_ROOT");
        List<String> idList = DataManager.getInstance(_context).getOutdatedDealId(7);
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
        idList = DataManager.getInstance(_context).getOutdatedFacebookFeedId(2);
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
        if(userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null){
            httpTask.setAuth(""+userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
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

        if(userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null){
            httpTask.setAuth(""+userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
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

        if(userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null){
            httpTask.setAuth(""+userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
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
}
