/*
 * Builds and posts a notification when an alarm broadcast arrives. It uses the alertBody extra as
 * the text and the app's label and icon as the title and small icon. Tapping the notification
 * opens MainActivity through a PendingIntent, and the notification then clears itself.
 */
package com.meltevel.bakeacake;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Posts the notification of an alarm that MainActivity.scheduleAlarm set.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * A fixed id, so every alarm notification goes to one channel.
     */
    private static final String CHANNEL_ID = "bakeacake";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String alertBody = intent.getStringExtra("alertBody");
        Log.d("BakeACake", "AlarmReceiver.onReceive: " + intent.getStringExtra("eventName") + " " + alertBody);

        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O; creating a channel whose id already exists
            // does not add a second one.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(appName)
                .setContentText(alertBody)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // An id from the current time keeps each notification separate rather than replacing the
        // last; the int cast truncates, so ids can be negative.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
