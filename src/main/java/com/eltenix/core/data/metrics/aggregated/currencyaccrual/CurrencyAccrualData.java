/*
 * Counts repeats of one currency accrual amount, keeping the time of its first occurrence.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

/**
 * One accrual amount at one timestamp, with how many times it came.
 */
public final class CurrencyAccrualData implements Serializable {

    private static final long serialVersionUID = 1L;

    private float amount;
    private long timestamp;
    private int count;

    CurrencyAccrualData(float amount) {
        this.amount = amount;
        // Stamped once, at construction, so repeats counted by increment keep the first
        // occurrence's time.
        this.timestamp = DeviceUtils.getCurrentUnixTime();
        // Starts at 1 for the accrual that made this object, so three equal accruals give a count
        // of 3.
        this.count = 1;
    }

    float getAmount() {
        return amount;
    }

    long getTimestamp() {
        return timestamp;
    }

    int getCount() {
        return count;
    }

    void increment() {
        count++;
    }
}
