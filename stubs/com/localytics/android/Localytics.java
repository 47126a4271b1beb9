// Stand-in for Localytics (analytics): no network; logs each event (with its attributes), profile
// attribute, customer id and new intent as it gets them.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

/**
 * Offers the Localytics static calls but only logs them; autoIntegrate records no sessions, unlike
 * Localytics, which hooks the activity lifecycle to open and close sessions.
 */
public final class Localytics
{
    public enum ProfileScope
    {
        ORGANIZATION
    }

    private static final String TAG = "Localytics";

    public static void autoIntegrate(Application application)
    {
        Log.d(TAG, "autoIntegrate: " + application);
    }

    public static void onNewIntent(Activity activity, Intent intent)
    {
        Log.d(TAG, "onNewIntent: " + intent);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes)
    {
        Log.d(TAG, "tagEvent: " + eventName + " " + attributes);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease)
    {
        Log.d(TAG, "tagEvent: " + eventName + " " + attributes + " (customer value +" + customerValueIncrease + ")");
    }

    public static void setProfileAttribute(String attributeName, String attributeValue, ProfileScope scope)
    {
        Log.d(TAG, "setProfileAttribute: " + scope + " " + attributeName + "=" + attributeValue);
    }

    public static void setCustomerId(String customerId)
    {
        Log.d(TAG, "setCustomerId: " + customerId);
    }
}
