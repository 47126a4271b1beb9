// Stand-in for Localytics (analytics): no network; keeps and logs each event (with its attributes),
// profile attribute, customer id and new intent as it gets them.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics
{
    public enum ProfileScope
    {
        ORGANIZATION
    }

    private static final String TAG = "Localytics";

    private static Application s_application;
    private static Intent s_lastIntent;
    private static String s_customerId;
    private static final Map<String, String> s_profileAttributes = new HashMap<String, String>();
    private static final List<String> s_events = new ArrayList<String>();

    public static void autoIntegrate(Application application)
    {
        s_application = application;
        Log.d(TAG, "autoIntegrate: " + application);
    }

    public static void onNewIntent(Activity activity, Intent intent)
    {
        s_lastIntent = intent;
        Log.d(TAG, "onNewIntent: " + intent);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes)
    {
        tagged(eventName + " " + attributes);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease)
    {
        tagged(eventName + " " + attributes + " (customer value +" + customerValueIncrease + ")");
    }

    private static void tagged(String event)
    {
        s_events.add(event);
        Log.d(TAG, "tagEvent: " + event);
    }

    public static void setProfileAttribute(String attributeName, String attributeValue, ProfileScope scope)
    {
        s_profileAttributes.put(scope + ":" + attributeName, attributeValue);
        Log.d(TAG, "setProfileAttribute: " + scope + " " + attributeName + "=" + attributeValue);
    }

    public static void setCustomerId(String customerId)
    {
        s_customerId = customerId;
        Log.d(TAG, "setCustomerId: " + customerId);
    }
}
