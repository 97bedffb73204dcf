/*
 * Follows the app's foreground activity through lifecycle callbacks, kept in two forms. A strong
 * reference is set on resume and cleared on pause. A weak reference is also set on resume, but it
 * lasts past the pause and is cleared on destroy or when the activity is collected. Only resume,
 * pause and destroy change either one; the other callbacks do nothing.
 */
package com.instabug.library.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities; the app registers it with registerActivityLifecycleCallbacks.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * Strong reference; it is null from a pause until the next resume.
     */
    private Activity currentActivity;
    /**
     * Weak, so this singleton does not keep an activity alive; it starts empty, so get() is null
     * before the first resume.
     */
    private WeakReference<Activity> trackedActivity = new WeakReference<>(null);

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * @return the resumed activity, or null when none is
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * @return the last resumed activity until it is destroyed
     */
    public Activity getTrackedActivity() {
        return trackedActivity.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        trackedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The identity check keeps a pause from an activity that is no longer current from
        // clearing the one that did resume.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity's own destroy clears it; destroying some other activity leaves
        // it in place.
        if (trackedActivity.get() == activity) {
            trackedActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
