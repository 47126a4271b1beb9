package com.eltenix.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class b_2 {

    /**
     * True on the first run after the app is installed, false on every later run
     */
    public static boolean a(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ElteNix", Context.MODE_PRIVATE);
        if (preferences.getBoolean("installed", false)) {
            return false;
        }
        preferences.edit().putBoolean("installed", true).apply();
        return true;
    }
}
