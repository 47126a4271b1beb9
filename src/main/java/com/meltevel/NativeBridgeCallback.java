/*
 * Logs each received action and JSON payload, then hands both to the native method.
 */
package com.meltevel;

import android.util.Log;

public class NativeBridgeCallback
{
    public static void messageReceived(String action, String json)
    {
        Log.d("BakeACake", "NativeBridgeCallback.messageReceived: " + action + " " + json);
        try {
            // A missing native implementation throws UnsatisfiedLinkError, which is printed here
            // instead of propagated.
            nativeMessageReceived(action, json);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private static native void nativeMessageReceived(String action, String json);
}
