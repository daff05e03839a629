// Stand-in for React Native's ReactApplicationContext (with what it inherits from ReactContext).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's context as native modules see it: the activity in front, and the results of the
 * activities that modules start, handed on to their listeners.
 */
public class ReactApplicationContext extends ContextWrapper {

    private final List<ActivityEventListener> activityEventListeners = new ArrayList<>();
    /**
     * Held strongly here; React Native keeps only a weak reference.
     */
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** React Native's host activity calls this when it comes to the front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        currentActivity.startActivityForResult(intent, code, bundle);
        return true;
    }

    /** React Native's host activity hands every activity result here. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
