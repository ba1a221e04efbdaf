package com.lanvizo.groupbuyer.activities.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZFile;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs member account requests against the API and reports each outcome as a local broadcast. It
 * keeps the logged-in user in memory and saves every change to it into "user_data.bz", so the
 * saved copy follows the in-memory one.
 */
public class AppManager implements NetworkManager.ConnectionListener {

    private Context _context = null;

    private User _loggedInUser = null;
    private GlobalSetting _globalSetting = null;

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

}
