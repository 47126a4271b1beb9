package com.meltevel.bakeacake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity activity;

    @Before
    public void setUp()
    {
        System.setProperty("eltenix.server.url", "http://127.0.0.1:9/");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void appStartsWithItsApplicationAndActivity()
    {
        // The window must carry the fullscreen flag, and the Localytics log must hold the
        // autoIntegrate line that names this very application object.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        boolean integrated = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Localytics"))
            integrated |= item.msg.equals("autoIntegrate: " + RuntimeEnvironment.getApplication());
        assertTrue(integrated);
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice()
    {
        // The language and region answers follow the default locale at the time of the call, so
        // setting de-AT after the activity is built still yields de and AT.
        Locale.setDefault(new Locale("de", "AT"));
        assertEquals("de", activity.obtainValue("deviceLang"));
        assertEquals("AT", activity.obtainValue("deviceRegion"));
        assertEquals(Build.MODEL, activity.obtainValue("deviceName"));
        // The device id is the ANDROID_ID put in place by setUp.
        assertEquals("a1b2c3d4e5f60708", activity.obtainValue("deviceId"));
        assertEquals("true", activity.obtainValue("isNetEnabled"));
        assertEquals("true", activity.obtainValue("isNotificationEnabled"));
        assertEquals("false", activity.obtainValue("ds::checkInstalledDSCards"));
    }

    @Test
    public void openUrlAndRateAppStartViewIntents()
    {
        activity.sendNativeBridgeMessage("openUrl", "https://example.org/cake");
        Intent url = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.org/cake", url.getDataString());

        // The rate message opens the store page for the app's own package.
        activity.sendNativeBridgeMessage("Apple::openRateApp", "");
        assertEquals("market://details?id=com.meltevel.bakeacake", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownNamesLogTodoAndAnswerEmpty()
    {
        assertEquals("", activity.sendNativeBridgeMessage("noSuchMessage", "x"));
        assertEquals("", activity.obtainValue("noSuchValue"));
        boolean message = false, value = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BakeACake")) {
            message |= item.msg.equals("TODO MainActivity.sendNativeBridgeMessage: noSuchMessage x");
            value |= item.msg.equals("TODO MainActivity.obtainValue: noSuchValue");
        }
        assertTrue(message && value);
    }
}
