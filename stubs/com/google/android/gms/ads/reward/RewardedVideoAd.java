// Stand-in for Google Mobile Ads (AdMob): a rewarded video ad. loadAd loads a placeholder at once
// (an empty ad unit id fails to load); show plays it to its end: opened, started, rewarded, closed.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd
{
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private RewardedVideoAdListener m_listener;
    private boolean m_loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
        m_listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request)
    {
        if (adUnitId == null || adUnitId.isEmpty()) {
            m_listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            return;
        }
        m_loaded = true;
        m_listener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded()
    {
        return m_loaded;
    }

    public void show()
    {
        m_loaded = false;
        m_listener.onRewardedVideoAdOpened();
        m_listener.onRewardedVideoStarted();
        m_listener.onRewarded(new RewardItem());
        m_listener.onRewardedVideoAdClosed();
    }

    public void resume(Context context)
    {
    }

    public void pause(Context context)
    {
    }

    public void destroy(Context context)
    {
        m_loaded = false;
    }
}
