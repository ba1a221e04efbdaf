// Stand-in for the Session-era Facebook SDK's Session: a sign-in service, plain here. A session
// never opens: opening or asking for permissions reports CLOSED_LOGIN_FAILED to the callback.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback _callback;

        public OpenRequest(Activity activity) {
        }

        /**
         * The permissions are dropped in this stub, while the Facebook SDK asks for them when the
         * user signs in.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            _callback = callback;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }

        /**
         * The audience is ignored in this stub, while the Facebook SDK applies it when the new
         * permissions are granted.
         */
        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            return this;
        }
    }

    private static Session _activeSession;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private SessionState _state = SessionState.CREATED;
    private StatusCallback _callback;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return _activeSession;
    }

    public static void setActiveSession(Session session) {
        _activeSession = session;
    }

    public boolean isOpened() {
        return _state == SessionState.OPENED || _state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public String getAccessToken() {
        return null;
    }

    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    public void openForRead(OpenRequest request) {
        _callback = request._callback;
        reportLoginFailed();
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        reportLoginFailed();
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        reportLoginFailed();
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        _state = SessionState.CLOSED;
    }

    private void reportLoginFailed() {
        _state = SessionState.CLOSED_LOGIN_FAILED;
        final StatusCallback callback = _callback;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.call(Session.this, SessionState.CLOSED_LOGIN_FAILED,
                            new UnsupportedOperationException("Facebook sign-in is not available here"));
                }
            }
        });
    }
}
