/*
 * Runs the app under Robolectric from a plain main method and lets standard input drive it the way
 * the native game would, with each line sent as a bridge message or a value query and the answer
 * printed. main runs the single Session test through JUnitCore, prints any failure traces and
 * exits with 0 or 1. After each line the session fires the alarms that are due and drains the main
 * looper. At end of input it shuts the activity down and waits for the SDK's queued metrics.
 */
package com.meltevel.bakeacake;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Random;

import com.eltenix.core.logic.SDKClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app with Robolectric as its host and plays the part of the native game.
 * Each line of standard input is "send MESSAGE [PARAM]" or "get NAME".
 */
public class GameHost
{
    public static void main(String[] args)
    {
        // Running Session through JUnitCore is what gives it the Robolectric runner and its
        // Android environment; main itself has neither.
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // Robolectric's threads and SharedPreferences' queued-work looper don't end by themselves
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session
    {
        @Test
        public void run() throws Exception
        {
            ShadowLog.stream = System.out;
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                // Splitting into at most three words keeps any spaces in the parameter: "send
                // openUrl a b" gives send, openUrl and "a b", while "get x y" has three words and
                // so prints the usage line.
                String[] words = line.trim().split(" ", 3);
                if (words.length >= 2 && "send".equals(words[0]))
                    System.out.println("=> \"" + activity.sendNativeBridgeMessage(words[1], words.length > 2 ? words[2] : "") + "\"");
                else if (words.length == 2 && "get".equals(words[0]))
                    System.out.println("=> \"" + activity.obtainValue(words[1]) + "\"");
                else if (line.trim().length() > 0)
                    System.out.println("usage: send MESSAGE [PARAM] | get NAME");
                // The system's part: fires the alarms whose time has come
                ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
                for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
                    if (alarm.getTriggerAtMs() <= System.currentTimeMillis())
                        alarms.fireAlarm(alarm);
                // Idling runs whatever the message, the query or the fired alarms posted to the
                // main thread before the next line is read.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The activity goes through pause, stop and destroy first; the loop below then polls
            // up to 50 times at 100 ms, about five seconds, and stops as soon as the user's
            // metrics storages are empty.
            controller.pause().stop().destroy();

            // Gives the SDK's last sends a few seconds to reach the server
            for (int i = 0; i < 50 && !SDKClient.getInstance().getUsersStorages().getUserDataStorage().getMetricsStorages().isEmpty(); i++)
                Thread.sleep(100);
        }
    }
}
