// Stand-in for the Google Play Billing Library: told when a purchase is consumed.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(String purchaseToken, int responseCode);
}
