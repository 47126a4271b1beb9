// Stand-in for the Google Play Billing Library's BillingClient: a store that answers unpaid. It
// connects at once, has no products and sells nothing (launchBillingFlow reports ITEM_UNAVAILABLE)
// unless a test's own call to setTestStore gives it products and lets the next purchase go through.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient
{
    public static final class BillingResponse
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType
    {
        public static final String INAPP = "inapp";
    }

    public static class Builder
    {
        private PurchasesUpdatedListener m_listener;

        public Builder(Context context)
        {
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            m_listener = listener;
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(m_listener);
        }
    }

    private static List<SkuDetails> s_products = new ArrayList<SkuDetails>();
    private static Purchase s_nextPurchase;
    private static final List<Purchase> s_unconsumed = new ArrayList<Purchase>();

    /**
     * For tests only: the store's products, and the purchase that the next launchBillingFlow for its
     * sku makes (null: none). Purchases not yet consumed are forgotten.
     */
    public static void setTestStore(List<SkuDetails> products, Purchase nextPurchase)
    {
        s_products = (products != null ? products : new ArrayList<SkuDetails>());
        s_nextPurchase = nextPurchase;
        s_unconsumed.clear();
    }

    private final PurchasesUpdatedListener m_listener;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        m_listener = listener;
    }

    /**
     * Reports OK before startConnection returns, unlike the library, which binds to the Play
     * service and calls the listener later.
     */
    public void startConnection(BillingClientStateListener listener)
    {
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    /**
     * skuType is ignored and the listener is called before this returns, where the library asks
     * the store for products of that type and answers asynchronously.
     */
    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener listener)
    {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (SkuDetails details : s_products) {
            if (skuList.contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(new SkuDetails.SkuDetailsResult(BillingResponse.OK, found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>(s_unconsumed));
    }

    /**
     * No purchase screen is shown and the listener hears the outcome before this returns; the
     * library reports through it only after the user has acted.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        Purchase purchase = s_nextPurchase;
        if (purchase != null && purchase.getSku().equals(params.getSku())) {
            s_nextPurchase = null;
            s_unconsumed.add(purchase);
            m_listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
        }
        else {
            m_listener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null);
        }
        return BillingResponse.OK;
    }

    /**
     * Answers before returning, unlike the library, which consumes asynchronously.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener)
    {
        for (Purchase purchase : s_unconsumed) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                s_unconsumed.remove(purchase);
                listener.onConsumeResponse(purchaseToken, BillingResponse.OK);
                return;
            }
        }
        listener.onConsumeResponse(purchaseToken, BillingResponse.ITEM_NOT_OWNED);
    }
}
