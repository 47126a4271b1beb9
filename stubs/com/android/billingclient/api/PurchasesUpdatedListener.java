// Stand-in for the Google Play Billing Library: told what a billing flow bought, if anything.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
