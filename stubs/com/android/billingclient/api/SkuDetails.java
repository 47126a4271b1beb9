// Stand-in for the Google Play Billing Library: a product of the store (sku, price text, price in
// micros, currency code).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetails
{
    public static class SkuDetailsResult
    {
        private final int m_responseCode;
        private final List<SkuDetails> m_skuDetailsList;

        SkuDetailsResult(int responseCode, List<SkuDetails> skuDetailsList)
        {
            m_responseCode = responseCode;
            m_skuDetailsList = skuDetailsList;
        }

        public int getResponseCode()
        {
            return m_responseCode;
        }

        public List<SkuDetails> getSkuDetailsList()
        {
            return m_skuDetailsList;
        }
    }

    private final String m_sku;
    private final String m_price;
    private final long m_priceAmountMicros;
    private final String m_priceCurrencyCode;

    /**
     * Fields are kept as given; the library's SkuDetails is built from a JSON string and reads
     * them from it.
     */
    public SkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode)
    {
        m_sku = sku;
        m_price = price;
        m_priceAmountMicros = priceAmountMicros;
        m_priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku()
    {
        return m_sku;
    }

    public String getPrice()
    {
        return m_price;
    }

    public long getPriceAmountMicros()
    {
        return m_priceAmountMicros;
    }

    public String getPriceCurrencyCode()
    {
        return m_priceCurrencyCode;
    }
}
