/*
 * Wraps the Facebook SDK Session as a process-wide singleton for login, permission upgrades and
 * Graph requests. facebookAuthorize either reuses an already opened active session or opens a new
 * one with the read permissions loaded from UserConfig at construction. Its status callback
 * reports to a FacebookSessionListener, and on a fresh open it first fetches the user's profile
 * and saves id and name through AppManager. The host activity must forward onActivityResult to
 * facebookOnActivityResult so the login flow can finish. The _facebookSession field set during
 * authorization is shared by every request method, which run asynchronously and report to a
 * FacebookRequestListener.
 */
package com.lanvizo.groupbuyer.activities.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.config.UserConfig;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Manage Facebook services
 *
 */
public class SocialManager {
    private static final String DEBUG_TAG = "SocialManager"; //  Log tag

    /**
     * Created lazily by getInstance and cleared by releaseInstance; only one instance is reachable
     * at a time.
     */
    private static SocialManager _socialManager;
    /**
     * Set by facebookAuthorize, either to the opened active session or to whatever session the
     * status callback reports. All permission and Graph request methods read it.
     */
    private Session _facebookSession;
    /**
     * Replaced on every facebookAuthorize call, so callbacks from earlier sessions and later
     * permission requests all report to the most recent listener.
     */
    private FacebookSessionListener _facebookSessionListener;
    private Context _context;

    /**
     * Static and non-final: each constructor run replaces it with a one-element list, so creating
     * a new instance changes it for all code reading it.
     */
    public static List<String> FACEBOOK_READ_PERMISSIONS = Arrays.asList(
            "email", "user_friends");
    public final static List<String> FACEBOOK_PUBLISH_PERMISSIONS = Arrays
            .asList("publish_actions");

    private UserConfig userConfig;
    private String facebookPermission;


    /**
     * Reads the initial permission string stored under the key named by the
     * INITIAL_FB_PERMISSION_REQUIRED resource, falling back to an empty string, and makes it the
     * sole read permission.
     */
    private SocialManager(Context context) { //  Constructor
        Log.d(DEBUG_TAG, "Init");
        _context = context;
        userConfig = UserConfig.getInstance(_context);

        facebookPermission = (String) userConfig.getAppDataByKey(
                _context.getResources().getString(
                        R.string.INITIAL_FB_PERMISSION_REQUIRED),"",UserConfig.SHARE_PREFERENCES_MODE_STRING);
        FACEBOOK_READ_PERMISSIONS = Arrays.asList(new String[]{ facebookPermission });

    }

    /**
     * Only drops the static reference; the next getInstance builds a new instance and reloads the
     * permission from UserConfig.
     */
    public void releaseInstance() { //  Release instance
        _socialManager = null;
        Log.d(DEBUG_TAG, "Release");
    }

    /**
     * The context argument is used only when the instance is first created; later calls ignore it,
     * so setContext is the way to change it.
     */
    public static SocialManager getInstance(Context context) {  //  Get SocialManager instance
        if (_socialManager != null) {
            return _socialManager;
        } else {
            _socialManager = new SocialManager(context);
            return _socialManager;
        }
    }

    public void setContext(Context context) {   //  Set context
        _context = context;
    }

    public Context getContext() {   //  Get context
        return _context;
    }

    /**
     * If an opened active session exists, success is reported at once with its token and no
     * profile fetch happens. Otherwise a new session is opened for read, and the outcome arrives
     * later through the status callback.
     */
    public void facebookAuthorize(Activity activity, boolean allowLoginUI,
                                  final FacebookSessionListener listener) {    //  Facebook authorization
        _facebookSessionListener = listener;
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {    //	If facebook session is already opened
            Log.d(DEBUG_TAG,
                    "facebookAuthorize: Active Session found");
            _facebookSession = session;
            if (_facebookSessionListener != null) {
                listener.onFacebookAuthorizeSucceeded(_facebookSession
                        .getAccessToken());
            }
        } else {
            Log.d(DEBUG_TAG,
                    "facebookAuthorize: Create new OpenRequest");
            // The new session is made active before openForRead so that facebookOnActivityResult,
            // which looks it up with getActiveSession, can deliver the login result to it.
            session = new Session(activity);
            Session.OpenRequest request = new Session.OpenRequest(activity);
            request.setPermissions(FACEBOOK_READ_PERMISSIONS);
            request.setCallback(new Session.StatusCallback() {  //  Session state callback
                @Override
                public void call(Session session, SessionState state,
                                 Exception exception) {
                    Log.d(DEBUG_TAG, "facebookAuthorize: "
                            + session.isOpened() + " " + state);
                    // The reported session is stored even when it is not open, so later request
                    // methods see a non-null field in that case too.
                    _facebookSession = session;
                    if (session != null && session.isOpened()) {
                        // OPENED marks the first successful login: success is reported only after
                        // the profile fetch below succeeds. OPENED_TOKEN_UPDATED follows a
                        // permission upgrade and is reported as new permissions granted.
                        if (state.equals(SessionState.OPENED)) {
                            Session.setActiveSession(_facebookSession);
                            facebookGetMyAccountInfo(new FacebookRequestListener() {

                                @Override
                                public void onFacebookRequestError(Error error) {
                                    Log.d(DEBUG_TAG,
                                            "onFacebookRequestError: " + error);
                                    if (_facebookSessionListener != null) {
                                        _facebookSessionListener
                                                .onFacebookAuthorizeCancelled();
                                    }
                                }

                                @Override
                                public void onFacebookRequestCompleted(
                                        Response response) {
                                    GraphUser user = response
                                            .getGraphObjectAs(GraphUser.class);
                                    // A response that can't be read as a GraphUser is treated as a
                                    // cancelled login, and no account info is saved.
                                    if (user == null) {
                                        if (_facebookSessionListener != null) {
                                            _facebookSessionListener
                                                    .onFacebookAuthorizeCancelled();
                                        }
                                        return;
                                    }
                                    AppManager.getInstance(_context)
                                            .saveFacebookAccountInfo(
                                                    user.getId(), user.getName());

                                    if (_facebookSessionListener != null) {
                                        _facebookSessionListener
                                                .onFacebookAuthorizeSucceeded(_facebookSession
                                                        .getAccessToken());
                                    }
                                }
                            });
                        } else if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                            if (_facebookSessionListener != null) {
                                _facebookSessionListener
                                        .onFacebookNewPermissionsGranted(_facebookSession
                                                .getAccessToken());
                            }
                        }
                    } else {
                        // Of the non-open states, only CLOSED_LOGIN_FAILED is reported; others,
                        // such as an intermediate opening state, are ignored.
                        if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                            if (_facebookSessionListener != null) {
                                _facebookSessionListener
                                        .onFacebookAuthorizeCancelled();
                            }
                        }
                    }
                }
            });
            Session.setActiveSession(session);
            session.openForRead(request);
        }
    }

    /**
     * Closes the active session, clears its cached token and blanks the saved account info. It
     * does nothing when no session is active and leaves _facebookSession unchanged.
     */
    public void facebookLogout() {  //  Facebook logout
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
            AppManager.getInstance(_context).saveFacebookAccountInfo("", "");
        }
    }

    /**
     * Requires facebookAuthorize to have set _facebookSession. A null or empty list falls back to
     * FACEBOOK_READ_PERMISSIONS. If every requested permission is already granted, the listener is
     * told immediately. Otherwise the request is started and the result is handled by the status
     * callback as OPENED_TOKEN_UPDATED.
     */
    public void facebookRequestNewReadPermissions(Activity activity,
                                                  List<String> permissions) { //   Request reading permissions
        if (permissions == null || permissions.size() == 0) {
            permissions = FACEBOOK_READ_PERMISSIONS;
        }
        List<String> myPermissions = _facebookSession.getPermissions();
        if (isSubsetOf(permissions, myPermissions)) { //   If reading permission is already authorized
            if (_facebookSessionListener != null) {
                _facebookSessionListener
                        .onFacebookNewPermissionsGranted(_facebookSession
                                .getAccessToken());
            }
        } else {
            Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(
                    activity, permissions);
            request.setDefaultAudience(SessionDefaultAudience.EVERYONE);
            _facebookSession.requestNewReadPermissions(request);
        }
    }

    /**
     * Same flow as facebookRequestNewReadPermissions, but it defaults to
     * FACEBOOK_PUBLISH_PERMISSIONS and asks for publish rights with the audience set to everyone.
     */
    public void facebookRequestNewPublishPermissions(Activity activity,
                                                     List<String> permissions) {    //  Request publishing permissions
        if (permissions == null || permissions.size() == 0) {
            permissions = FACEBOOK_PUBLISH_PERMISSIONS;
        }
        List<String> myPermissions = _facebookSession.getPermissions();
        if (isSubsetOf(permissions, myPermissions)) {  //  If publishing permission is already authorized
            if (_facebookSessionListener != null) {
                _facebookSessionListener
                        .onFacebookNewPermissionsGranted(_facebookSession
                                .getAccessToken());
            }
        } else {
            Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(
                    activity, permissions);
            request.setDefaultAudience(SessionDefaultAudience.EVERYONE);
            _facebookSession.requestNewPublishPermissions(request);
        }
    }

    /**
     * Must be called from the host activity's onActivityResult during login or a permission
     * request; without it the session never receives the dialog result and the status callback is
     * not invoked.
     */
    public void facebookOnActivityResult(Activity activity, int requestCode,
                                         int resultCode, Intent data) {  //  Facebook session onActivityResult
        Session session = Session.getActiveSession();
        Log.d(DEBUG_TAG, "onActivityResult: " + session);
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Reports SESSION_NOT_ACTIVE synchronously when no session is stored. Otherwise the me request
     * runs on a background task and the raw Response, including error responses, goes to the
     * listener.
     */
    public void facebookGetMyAccountInfo(
            final FacebookRequestListener listener) {   //  Facebook account information request
        if (_facebookSession == null) {
            if (listener != null) {
                listener.onFacebookRequestError(FacebookRequestListener.Error.SESSION_NOT_ACTIVE);
            }
        } else {
            Request request = Request.newMeRequest(_facebookSession,
                    new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user,
                                                Response response) {
                            if (listener != null) {
                                listener.onFacebookRequestCompleted(response);
                            }
                        }
                    });
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }

    /**
     * Needs every entry of FACEBOOK_PUBLISH_PERMISSIONS to be granted, else NO_PERMISSIONS is
     * reported without a network call. postParams are posted unchanged to me/feed.
     */
    public void facebookPublishStatus(Bundle postParams,
                                      final FacebookRequestListener listener) { //  Facebook publish status request
        if (_facebookSession == null) {
            if (listener != null) {
                listener.onFacebookRequestError(FacebookRequestListener.Error.SESSION_NOT_ACTIVE);
            }
        } else {
            List<String> myPermissions = _facebookSession.getPermissions();
            if (!isSubsetOf(FACEBOOK_PUBLISH_PERMISSIONS, myPermissions)) {
                if (listener != null) {
                    listener.onFacebookRequestError(FacebookRequestListener.Error.NO_PERMISSIONS);
                }
            } else {
                Request request = new Request(_facebookSession, "me/feed",
                        postParams, HttpMethod.POST, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        if (listener != null) {
                            listener.onFacebookRequestCompleted(response);
                        }
                    }
                });
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        }
    }

    /**
     * The same permission guard as facebookPublishStatus applies. like selects the verb: objectId
     * "123" with like false sends DELETE to "123/likes", and with true sends POST to the same
     * path.
     */
    public void facebookLikeObject(String objectId, boolean like,
                                   final FacebookRequestListener listener) {   //  Facebook like request
        if (_facebookSession == null) {
            if (listener != null) {
                listener.onFacebookRequestError(FacebookRequestListener.Error.SESSION_NOT_ACTIVE);
            }
        } else {
            List<String> myPermissions = _facebookSession.getPermissions();
            if (!isSubsetOf(FACEBOOK_PUBLISH_PERMISSIONS, myPermissions)) {
                if (listener != null) {
                    listener.onFacebookRequestError(FacebookRequestListener.Error.NO_PERMISSIONS);
                }
            } else {
                String graphApiPath = objectId + "/likes";
                HttpMethod httpMethod = like ? HttpMethod.POST
                        : HttpMethod.DELETE;
                Request request = new Request(_facebookSession, graphApiPath,
                        null, httpMethod, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        if (listener != null) {
                            listener.onFacebookRequestCompleted(response);
                        }
                    }
                });
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        }
    }

    /**
     * Posts the text as the "message" parameter to the object's comments edge, after the same
     * session and publish-permission checks.
     */
    public void facebookPostComment(String objectId, String message,
                                    final FacebookRequestListener listener) {   //  Facebook comment request
        if (_facebookSession == null) {
            if (listener != null) {
                listener.onFacebookRequestError(FacebookRequestListener.Error.SESSION_NOT_ACTIVE);
            }
        } else {
            List<String> myPermissions = _facebookSession.getPermissions();
            if (!isSubsetOf(FACEBOOK_PUBLISH_PERMISSIONS, myPermissions)) {
                if (listener != null) {
                    listener.onFacebookRequestError(FacebookRequestListener.Error.NO_PERMISSIONS);
                }
            } else {
                String graphApiPath = objectId + "/comments";
                Bundle params = new Bundle();
                params.putString("message", message);
                Request request = new Request(_facebookSession, graphApiPath,
                        params, HttpMethod.POST, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        if (listener != null) {
                            listener.onFacebookRequestCompleted(response);
                        }
                    }
                });
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        }
    }

    /**
     * Returns the Base64 SHA digest of the app's signing certificate. With several signatures only
     * the last one's digest survives the loop. Base64.DEFAULT adds a trailing newline, and any
     * exception yields an empty string.
     */
    public String getFacebookKeyHash() {
        String key_hash = "";
        try {
            String packageName = _context.getApplicationContext()
                    .getPackageName();
            PackageInfo info = _context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest sha = MessageDigest.getInstance("SHA");
                sha.update(signature.toByteArray());
                key_hash = Base64.encodeToString(sha.digest(), Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key_hash;
    }

    /**
     * True when every element of subset appears in superset; an empty subset is always true.
     * superset must be non-null.
     */
    private boolean isSubsetOf(Collection<String> subset,
                               Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancelled covers a failed login and an unreadable profile. The token callbacks pass the
     * current session's access token.
     */
    public interface FacebookSessionListener {  //  Facebook session status listener
        void onFacebookAuthorizeCancelled();

        void onFacebookAuthorizeSucceeded(String accessToken);

        void onFacebookNewPermissionsGranted(String accessToken);
    }

    public interface FacebookRequestListener {  //  Facebook request listener
        /**
         * SESSION_NOT_ACTIVE is reported when no session is stored; NO_PERMISSIONS when publish
         * rights are missing.
         */
        enum Error {
            UNKNOWN_ERROR, SESSION_NOT_ACTIVE, NO_PERMISSIONS
        }

        void onFacebookRequestCompleted(Response response);

        void onFacebookRequestError(Error error);
    }
}
