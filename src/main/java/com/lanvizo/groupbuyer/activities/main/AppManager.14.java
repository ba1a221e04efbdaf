package com.lanvizo.groupbuyer.activities.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import com.beyondz.android.library.BZFile;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lanvizo.groupbuyer.activities.FriendAddActivity;
import com.lanvizo.groupbuyer.activities.FriendFacebookActivity;
import com.lanvizo.groupbuyer.activities.FriendPendingListFragment;
import com.lanvizo.groupbuyer.activities.PaymentShopDetailActivity;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.MobilePaymentHttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds app-wide state: the logged-in user, parsed category and region selections, and cached
 * payment shop strings. It also sends the shop and friend requests and forwards their results to
 * the current screen.
 */
public class AppManager implements NetworkManager.ConnectionListener {

    private List<String> _categoryList = new ArrayList<String>();
    private List<String> _regionList = new ArrayList<String>();
    private HashMap<String, Object> _categoryData = new HashMap<String, Object>();
    private HashMap<String, Object> _regionData = new HashMap<String, Object>();
    /**
     * Keyed by region id. Each region id maps to the area ids, or area objects, gathered from all
     * of that region's districts.
     */
    private HashMap<String, List<String>> _areaList = new HashMap<String, List<String>>();
    private HashMap<String, HashMap<String, Object>> _areaData = new HashMap<String, HashMap<String, Object>>();

    private Context _context;
    private User _loggedInUser;

    private Activity mActivity;
    private Fragment mFragment;

    private UserConfig userConfig;

    private ImageLoader _imgLoader;

    private String _paymentShopListData;
    private String _paymentShopListMemberData;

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
        Object tmpData = userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0);

        if (tmpData != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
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

        Object tmpData = userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0);
        if (tmpData != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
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

        Object tmpData = userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0);
        if (tmpData != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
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

        Object tmpData = userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0);
        if (tmpData != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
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

        Object tmpData = userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0);
        if (tmpData != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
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
