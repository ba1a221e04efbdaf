/*
 * Counts start, stop, resume and pause events across all activities in static counters, so any
 * code can ask whether the app is visible or in the foreground. The counters are never reset, and
 * each answer comes from comparing a pair of counts once this class is registered for application
 * lifecycle callbacks.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String DEBUG_TAG = "MyActivityLifecycleCallbacks";

    private static int _resumed = 0;
    private static int _paused = 0;
    private static int _started = 0;
    private static int _stopped = 0;

    /**
     * Example: A resumes (1-0). On a switch to B, A pauses (1-1), making this false until B
     * resumes (2-1) and it turns true again.
     */
    public static boolean isApplicationInForeground() {
        return _resumed > _paused;
    }

    /**
     * During a switch, B starts before A stops (2-0, then 2-1), so this stays true throughout the
     * transition.
     */
    public static boolean isApplicationVisible() {
        return _started > _stopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        _started++;
        Log.d(DEBUG_TAG, "onActivityStarted: " + _started + "-" + _stopped + " / " + _resumed + "-" + _paused);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        _resumed++;
        Log.d(DEBUG_TAG, "onActivityResumed: " + _started + "-" + _stopped + " / " + _resumed + "-" + _paused);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        _paused++;
        Log.d(DEBUG_TAG, "onActivityPaused: " + _started + "-" + _stopped + " / " + _resumed + "-" + _paused);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        _stopped++;
        Log.d(DEBUG_TAG, "onActivityStopped: " + _started + "-" + _stopped + " / " + _resumed + "-" + _paused);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
