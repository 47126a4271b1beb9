// Stand-in for Firebase Analytics: no network; logs each user id, user property and event (with its
// parameters) as it gets them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics
{
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics s_instance;

    public static FirebaseAnalytics getInstance(Context context)
    {
        if (s_instance == null) {
            s_instance = new FirebaseAnalytics();
        }
        return s_instance;
    }

    public void setUserId(String id)
    {
        Log.d(TAG, "setUserId: " + id);
    }

    public void setUserProperty(String name, String value)
    {
        Log.d(TAG, "setUserProperty: " + name + "=" + value);
    }

    /**
     * Logs any name, while real Firebase drops events with invalid names.
     */
    public void logEvent(String name, Bundle params)
    {
        Log.d(TAG, "logEvent: " + name + " " + params);
    }
}
