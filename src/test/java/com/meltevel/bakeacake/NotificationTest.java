/*
 * Robolectric tests of local notifications scheduled through the bridge. setUp builds the activity
 * and schedules two notifications, each with fireDate in seconds and a ~~json~~ prefixed payload,
 * so every test starts with two alarms in the shadow AlarmManager. The tests fire an alarm and
 * read the notification it posts, cancel alarms by fireDate or all at once, check that alarms from
 * an earlier activity remain, and check the jbTest answer against the build tags.
 */
package com.meltevel.bakeacake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private MainActivity activity;
    private AlarmManager alarmManager;

    @Before
    public void setUp()
    {
        System.setProperty("eltenix.server.url", "http://127.0.0.1:9/");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        schedule("2000000000", "The cake is ready");
        schedule("2000003600", "Come back and bake");
    }

    /**
     * The payload is built by string concatenation, so alertBody must contain no quote; eventName
     * is always ev.
     */
    private void schedule(String fireDate, String alertBody)
    {
        activity.sendNativeBridgeMessage("scheduleNotification",
                "~~json~~{\"fireDate\":\"" + fireDate + "\",\"alertBody\":\"" + alertBody + "\",\"eventName\":\"ev\"}");
    }

    private List<ScheduledAlarm> alarms()
    {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    @Test
    public void scheduledAlarmPostsItsNotificationWhenItFires()
    {
        assertEquals(2, alarms().size());
        ScheduledAlarm first = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        // The trigger time is fireDate in milliseconds: 2000000000 seconds times 1000 gives
        // 2000000000000.
        assertEquals(2000000000000L, first.getTriggerAtMs());

        shadowOf(alarmManager).fireAlarm(first);
        // Idling lets the fired alarm's work on the main thread run before the list of posted
        // notifications is read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("The cake is ready", shadowOf(posted.get(0)).getContentText());
        // The text comes from alertBody, and the title is the app's fixed title, not the event
        // name ev.
        assertEquals("Bake a Cake", shadowOf(posted.get(0)).getContentTitle());
    }

    @Test
    public void cancelRemovesOnlyTheNamedAlarmAndCancelAllRemovesTheRest()
    {
        // A fireDate with no scheduled alarm removes nothing; a matching one removes just that
        // alarm, which leaves the one at 2000003600000 ms.
        activity.sendNativeBridgeMessage("cancelNotification", "~~json~~{\"fireDate\":\"1999999999\"}");
        assertEquals(2, alarms().size());

        activity.sendNativeBridgeMessage("cancelNotification", "~~json~~{\"fireDate\":\"2000000000\"}");
        assertEquals(1, alarms().size());
        assertEquals(2000003600000L, alarms().get(0).getTriggerAtMs());

        activity.sendNativeBridgeMessage("cancelAllNotifications", "");
        assertEquals(0, alarms().size());
    }

    @Test
    public void alarmsOfAnEarlierRunStayAndCancelAllRemovesThem()
    {
        // The app's next run starts with a new activity
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two alarms from setUp outlive the first activity, so one more from the new activity
        // makes three, and cancelAll on the new activity clears all of them.
        schedule("2000007200", "Your oven is free");
        assertEquals(3, alarms().size());

        activity.sendNativeBridgeMessage("cancelAllNotifications", "");
        assertEquals(0, alarms().size());
    }

    @Test
    public void jbTestFollowsTheBuildTags()
    {
        // jbTest reads Build.TAGS at call time: it answers false under the default tags and true
        // once test-keys is among them.
        assertEquals("false", activity.obtainValue("jbTest"));
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        assertEquals("true", activity.obtainValue("jbTest"));
    }
}
