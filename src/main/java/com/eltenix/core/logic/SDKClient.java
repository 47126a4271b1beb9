/*
 * Holds the process's single SDK core and passes the game's tracking calls to the active user's
 * storages. init builds the core from the application context, loads the stored state and network
 * settings, and starts it. It then registers activity callbacks and fetches the advertising id on
 * a background thread, which hands the result back to the main thread. The callbacks count started
 * activities: a session is tracked when the count leaves zero, and engagement is recorded and
 * storages saved when it returns to zero. Every tracking method dereferences getUsersStorages, so
 * calling one before init throws a NullPointerException.
 */
package com.eltenix.core.logic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.people.Player;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionState;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;
import com.eltenix.core.data.metrics.simple.TutorialCompleted;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;

/**
 * Runs the SDK: starts it, follows the app's activities and takes the calls of ElteNix.
 * Before init, getInstance and its getters answer null.
 */
public class SDKClient
{
    /**
     * Created with the class, so getInstance never returns null; only the core inside is null
     * until init.
     */
    private static final SDKClient instance = new SDKClient();

    /**
     * Assigned only in init, and replaced only when init receives a different application context.
     */
    private SDKCore core;

    public static SDKClient getInstance()
    {
        return instance;
    }

    /**
     * Loads the storages (moving an old single-user storage in), starts the user and the session
     * and follows the activities of the app; a new init in the same process keeps the state it has
     */
    public void init(Context context, String appKey, String secret)
    {
        Context appContext = context.getApplicationContext();
        // Activities of one app share one application context, so a second activity's init keeps
        // the same core and storages instead of reloading them from files.
        if (core != null && core.getContext() == appContext)
            return;

        core = new SDKCore.Builder(appContext).setApplicationKey(appKey).setSecretKey(secret).build();
        core.loadStorages();
        // createIfMissing is true, so a missing or unreadable file gives a new NetworkStorage
        // rather than null.
        core.setNetworkStorage(IOUtils.loadStorage(appContext, NetworkStorage.class, NetworkStorage.NAME, true));
        core.start();
        // On Android getApplicationContext returns the Application, which is why this cast holds.
        trackActivities((Application) appContext);
        // Runs after start, so the user storages already exist when the posted
        // replaceAnonymousUserId runs.
        requestAdvertisingId(appContext);
    }

    // Once the advertising id is known, off the main thread, the anonymous user switches to it
    private void requestAdvertisingId(final Context context)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // getAdvertisingIdInfo blocks and may not be called on the main thread, hence
                    // the separate thread; the id is published through the static field that
                    // DeviceUtils.getAdvertiserID returns.
                    DeviceUtils.CurrentAdId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    // The storage switch is posted so it runs on the main thread, the same thread
                    // as the lifecycle callbacks and the saves.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            getUsersStorages().replaceAnonymousUserId();
                        }
                    });
                }
                catch (Exception e)
                {
                    // Any failure only logs: CurrentAdId keeps its earlier value and
                    // replaceAnonymousUserId is not called.
                    CoreLog.e("ElteNix", "Can't get the advertising id", e);
                }
            }
        }, "ElteNix AdvertisingId").start();
    }

    private static void runOnMainThread(Runnable runnable)
    {
        // The runnable runs later on the main looper, after the caller returns, even when the
        // caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Saves the storages on the main thread, as the app's stop does
    void saveStorages()
    {
        // Posting keeps this save on the main thread, in order with the lifecycle callbacks,
        // whichever thread calls it.
        runOnMainThread(new Runnable() {
            @Override
            public void run()
            {
                core.saveStorages();
            }
        });
    }

    private void trackActivities(Application application)
    {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Started minus stopped activities, touched only by these main-thread callbacks;
            // moving from activity A to B starts B before A stops, so the count goes 1, 2, 1 and
            // no session boundary is seen.
            private int startedActivities;

            @Override
            public void onActivityStarted(Activity activity)
            {
                // The first started activity brings the app to the foreground
                if (startedActivities++ == 0)
                {
                    getUsersStorages().trackSession();
                    getUsersStorages().getUserDataStorage().setEngagementStartTime(DeviceUtils.getCurrentUnixTime());
                }
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                // The last stopped activity sends the app to the background
                if (--startedActivities == 0)
                {
                    // Engagement is tracked before lastSessionTime moves and before the save, so
                    // the written file holds both.
                    getUsersStorages().trackEngagement();
                    // The gap to the next session is measured from here
                    getUsersStorages().getUserDataStorage().setLastSessionTime(DeviceUtils.getCurrentUnixTime());
                    // Saved directly rather than through saveStorages because this already runs on
                    // the main thread and the process may be killed once in the background.
                    core.saveStorages();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public ActiveUserStorage getUsersStorages()
    {
        // Null before init; the tracking methods below call it without checking.
        return core != null ? core.getUsersStorages() : null;
    }

    public NetworkStorage getNetworkStorage()
    {
        return core != null ? core.getNetworkStorage() : null;
    }

    public Context getContext()
    {
        return core != null ? core.getContext() : null;
    }

    String getApplicationKey()
    {
        // Unlike the public getters, this assumes init has run.
        return core.getApplicationKey();
    }

    public void sendBufferedEvents()
    {
        // Before init the flush is skipped with no error.
        if (core != null)
            core.flushData();
    }

    public void setUserId(String userId)
    {
        getUsersStorages().setActiveUserId(userId);
    }

    public void customEvent(String eventName, CustomEventParams params)
    {
        getUsersStorages().addMetric(new CustomEvent(eventName, params));
    }

    public Player getActivePlayer()
    {
        return getUsersStorages().getUserDataStorage().getPeople();
    }

    public void setCurrentLevel(int level)
    {
        getUsersStorages().changeLevel(level);
    }

    public void levelUp(int level, HashMap<String,Integer> resources)
    {
        getUsersStorages().setLevel(level, resources, true);
    }

    // A step is reported once
    public void tutorialCompleted(int step)
    {
        ActiveUserStorage usersStorages = getUsersStorages();
        // Example: two calls with step 2 send one TutorialCompleted; the second finds the step
        // recorded and returns.
        if (usersStorages.isTutorialStepDone(step))
            return;

        usersStorages.setTutorialStep(step);
        usersStorages.addMetric(new TutorialCompleted(step));
    }

    public void startProgressionEvent(String eventName, ProgressionEventParams params)
    {
        getUsersStorages().addMetric(new ProgressionEventMetric(eventName, params, ProgressionState.Opened));
    }

    public void endProgressionEvent(String eventName, ProgressionEventParams params)
    {
        getUsersStorages().addMetric(new ProgressionEventMetric(eventName, params, ProgressionState.Completed));
    }

    // An order id is tracked once, for all users
    public void realPayment(String orderId, float price, String productName, String currencyCode)
    {
        ActiveUserStorage usersStorages = getUsersStorages();
        // Example: a purchase that is delivered again with the same order id logs the message
        // below and sends nothing.
        if (usersStorages.hasTransaction(orderId))
        {
            CoreLog.i("ElteNix", "Payment '" + orderId + "' is already tracked, ignored");
            return;
        }

        usersStorages.getUserDataStorage().addTransaction(orderId);
        usersStorages.addMetric(new RealPaymentMetric(productName, orderId, price, currencyCode));
    }
}
