// Stand-in for Google Play services' advertising id client (an ad service): no network; gives this
// device one random id for the run.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient
{
    private static final String s_id = UUID.randomUUID().toString();

    /**
     * Returns at once on any thread; the real call blocks and throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
    {
        return new Info();
    }

    public static final class Info
    {
        public String getId()
        {
            return s_id;
        }
    }
}
