/*
 * A bitmap drawable that also remembers the AsyncTask tied to it, through a weak reference, so the
 * task can later be found from the drawable itself.
 */
package com.lanvizo.groupbuyer.activities.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
    /**
     * Because the reference is weak, getTask returns null once the task has been collected.
     */
    private final WeakReference<AsyncTask<?, ?, ?>> _taskRef;

    public AsyncDrawable(Resources res, Bitmap bitmap, AsyncTask<?, ?, ?> task) {
        super(res, bitmap);
        _taskRef = new WeakReference<AsyncTask<?, ?, ?>>(task);
    }

    public AsyncTask<?, ?, ?> getTask() {
        return _taskRef.get();
    }
}
