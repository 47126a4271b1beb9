// Stand-in for Google Mobile Ads (AdMob): the reward for watching a rewarded video ad; the app reads
// nothing from it.
package com.google.android.gms.ads.reward;

public class RewardItem
{
}
