// Stand-in for Google Mobile Ads (AdMob): no network; logs its set-up and hands out a rewarded video
// ad that plays a placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds
{
    public static void initialize(Context context, String applicationCode)
    {
        Log.d("MobileAds", "initialize: " + applicationCode);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context)
    {
        return new RewardedVideoAd();
    }
}
