package com.eltenix.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class InstallUtils {

    /**
     * True on the first run after the app is installed, false on every later run
     */
    public static boolean isNewInstall(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ElteNix", Context.MODE_PRIVATE);
        if (preferences.getBoolean("installed", false)) {
            return false;
        }
        // apply writes in the background, but the in-memory value is set at once, so a second call
        // in the same process already answers false.
        preferences.edit().putBoolean("installed", true).apply();
        return true;
    }
}
