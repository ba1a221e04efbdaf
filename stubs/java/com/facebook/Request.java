// Stand-in for the Session-era Facebook SDK's Request: a Graph API call, plain here; it completes
// with an error response and sends nothing.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final String _graphPath;
    private final Callback _callback;

    /**
     * This stub drops the session, parameters and method, while the Facebook SDK sends them with
     * the Graph API call.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        _graphPath = graphPath;
        _callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, null, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
                }
            }
        });
    }

    void complete() {
        if (_callback != null) {
            _callback.onCompleted(new Response("Facebook is not available here (" + _graphPath + ")"));
        }
    }
}
