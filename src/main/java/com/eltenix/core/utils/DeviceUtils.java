package com.eltenix.core.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Time and ids of the device
 */
public final class DeviceUtils {

    /**
     * The advertising id, null until it is known
     */
    public static String CurrentAdId;

    public static long getCurrentUnixTime() {
        // Whole seconds, rounded down: 2,500 ms gives 2.
        return System.currentTimeMillis() / 1000;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAdvertiserID() {
        return CurrentAdId;
    }
}
