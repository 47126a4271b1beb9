// Stand-in for the Google Play Billing Library: a purchase (order id, sku, token, original JSON).
package com.android.billingclient.api;

import java.util.List;

public class Purchase
{
    public static class PurchasesResult
    {
        private final List<Purchase> m_purchasesList;

        PurchasesResult(List<Purchase> purchasesList)
        {
            m_purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList()
        {
            return m_purchasesList;
        }
    }

    private final String m_orderId;
    private final String m_sku;
    private final String m_purchaseToken;
    private final String m_originalJson;

    /**
     * Fields are kept as given, not read from originalJson as the library's Purchase(json,
     * signature) does.
     */
    public Purchase(String orderId, String sku, String purchaseToken, String originalJson)
    {
        m_orderId = orderId;
        m_sku = sku;
        m_purchaseToken = purchaseToken;
        m_originalJson = originalJson;
    }

    public String getOrderId()
    {
        return m_orderId;
    }

    public String getSku()
    {
        return m_sku;
    }

    public String getPurchaseToken()
    {
        return m_purchaseToken;
    }

    public String getOriginalJson()
    {
        return m_originalJson;
    }
}
