// Stand-in for the Google Play Billing Library: told when the connection to the store is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
