/*
 * Holds one real-money payment as entered: order id, price and currency code, a timestamp taken at
 * construction, and a map of record parameters.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One payment: its order id, price, currency code, timestamp and its own parameters.
 */
public final class RealPaymentData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String paymentId;
    private float inAppPrice;
    private String inAppCurrencyISOCode;
    private long timestamp;
    /**
     * Starts empty; adding a name twice keeps the last value.
     */
    private HashMap<String, Object> recordParameters;

    /**
     * Package-private, so only classes in this package create payments.
     */
    RealPaymentData(String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
        this.paymentId = paymentId;
        // Stored as given, with no rounding or currency conversion.
        this.inAppPrice = inAppPrice;
        this.inAppCurrencyISOCode = inAppCurrencyISOCode;
        // The time this object is made, read from the device, not taken from the order.
        this.timestamp = DeviceUtils.getCurrentUnixTime();
        this.recordParameters = new HashMap<>();
    }

    void addRecordParameter(String name, Object value) {
        recordParameters.put(name, value);
    }

    HashMap<String, Object> getRecordParameters() {
        return recordParameters;
    }

    String getPaymentId() {
        return paymentId;
    }

    float getInAppPrice() {
        return inAppPrice;
    }

    String getInAppCurrencyISOCode() {
        return inAppCurrencyISOCode;
    }

    long getTimestamp() {
        return timestamp;
    }
}
