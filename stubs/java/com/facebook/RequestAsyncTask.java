// Stand-in for the Session-era Facebook SDK's RequestAsyncTask: runs a Request and delivers its
// (error) response on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
    private final Request _request;

    public RequestAsyncTask(Request request) {
        _request = request;
    }

    public RequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _request.complete();
            }
        });
        return this;
    }
}
