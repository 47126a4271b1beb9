/*
 * Static entry point of the SDK: every method hands its arguments, unchanged, to the object
 * returned by SDKClient.getInstance(), and getActivePlayer returns that object's result. The class
 * keeps no state of its own, so all SDK state and every check on the arguments live behind that
 * call.
 */
package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.people.Player;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.SDKClient;

import java.util.HashMap;

/**
 * The ElteNix analytics SDK; init first, from the app's first activity
 */
public final class ElteNix
{
    public static void init(Context context, String appKey, String secret)
    {
        // Context, app key and secret pass through as given; how the other calls behave before
        // this one has run is decided in SDKClient.
        SDKClient.getInstance().init(context, appKey, secret);
    }

    public static void setUserId(String userId)
    {
        SDKClient.getInstance().setUserId(userId);
    }

    public static void customEvent(String eventName, CustomEventParams params)
    {
        SDKClient.getInstance().customEvent(eventName, params);
    }

    /**
     * The current user's people data: what is set on it goes out with the next send
     */
    public static Player getActivePlayer()
    {
        return SDKClient.getInstance().getActivePlayer();
    }

    public static void setCurrentLevel(int level)
    {
        SDKClient.getInstance().setCurrentLevel(level);
    }

    public static void levelUp(int level, HashMap<String,Integer> resources)
    {
        SDKClient.getInstance().levelUp(level, resources);
    }

    public static void tutorialCompleted(int step)
    {
        SDKClient.getInstance().tutorialCompleted(step);
    }

    public static void startProgressionEvent(String eventName, ProgressionEventParams params)
    {
        SDKClient.getInstance().startProgressionEvent(eventName, params);
    }

    public static void endProgressionEvent(String eventName, ProgressionEventParams params)
    {
        SDKClient.getInstance().endProgressionEvent(eventName, params);
    }

    /**
     * The price is a float, so an amount with more than about seven significant digits loses
     * precision before SDKClient sees it.
     */
    public static void realPayment(String orderId, float price, String productName, String currencyCode)
    {
        SDKClient.getInstance().realPayment(orderId, price, productName, currencyCode);
    }

    public static void sendBufferedEvents()
    {
        SDKClient.getInstance().sendBufferedEvents();
    }
}
