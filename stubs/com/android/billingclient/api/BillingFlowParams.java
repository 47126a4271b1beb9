// Stand-in for the Google Play Billing Library: what to buy (the sku; only in-app products exist here).
package com.android.billingclient.api;

public class BillingFlowParams
{
    private final String m_sku;

    private BillingFlowParams(String sku)
    {
        m_sku = sku;
    }

    public String getSku()
    {
        return m_sku;
    }

    public static class Builder
    {
        private String m_sku;

        public Builder setSku(String sku)
        {
            m_sku = sku;
            return this;
        }

        /**
         * The type is ignored; only the sku is kept.
         */
        public Builder setType(String type)
        {
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(m_sku);
        }
    }
}
