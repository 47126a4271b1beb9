// Stand-in for the Google Play Billing Library: told the store's products.
package com.android.billingclient.api;

public interface SkuDetailsResponseListener
{
    void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result);
}
