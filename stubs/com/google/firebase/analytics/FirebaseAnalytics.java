// Stand-in for Firebase Analytics: no network; keeps and logs each user id, user property and event
// (with its parameters) as it gets them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics
{
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics s_instance;

    private String m_userId;
    private final Map<String, String> m_userProperties = new HashMap<String, String>();
    private final List<String> m_events = new ArrayList<String>();

    public static FirebaseAnalytics getInstance(Context context)
    {
        if (s_instance == null) {
            s_instance = new FirebaseAnalytics();
        }
        return s_instance;
    }

    public void setUserId(String id)
    {
        m_userId = id;
        Log.d(TAG, "setUserId: " + id);
    }

    public void setUserProperty(String name, String value)
    {
        m_userProperties.put(name, value);
        Log.d(TAG, "setUserProperty: " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params)
    {
        String event = name + " " + params;
        m_events.add(event);
        Log.d(TAG, "logEvent: " + event);
    }
}
