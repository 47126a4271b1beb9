// Stand-in for Facebook's Android SDK (set-up): keeps and logs the context it is initialized with.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk
{
    private static Context s_applicationContext;

    public static boolean isInitialized()
    {
        return s_applicationContext != null;
    }

    public static void sdkInitialize(Context context)
    {
        s_applicationContext = context.getApplicationContext();
        Log.d("FacebookSdk", "sdkInitialize: " + s_applicationContext);
    }
}
