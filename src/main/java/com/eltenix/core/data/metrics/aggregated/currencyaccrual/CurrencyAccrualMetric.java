/*
 * Collects currency accrual amounts per currency name and merges them across metrics of the same
 * kind. Each currency maps to a list of amount-and-timestamp entries. addEntry folds another
 * metric's lists into this one, counting an exact repeat instead of storing it again. toJSON emits
 * one object per currency holding its entries, with each amount scaled by its count.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CurrencyAccrualMetric extends AggregatedMetric<CurrencyAccrualMetric> {

    private static final long serialVersionUID = 5L;

    private HashMap<String, CopyOnWriteArrayList<CurrencyAccrualData>> currencyAccruals;

    public CurrencyAccrualMetric() {
        super("Currency Accrual", "ca");
    }

    /**
     * Starts the map with one currency holding a single entry for the given amount.
     */
    public CurrencyAccrualMetric(float amount, String currencyName) {
        super("Currency Accrual", "ca");
        currencyAccruals = new HashMap<>();
        currencyAccruals.put(currencyName, new CopyOnWriteArrayList<>());
        currencyAccruals.get(currencyName).add(new CurrencyAccrualData(amount));
    }

    @Override
    public boolean addEntry(CurrencyAccrualMetric metric) {
        if (metric != null) {
            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> accruals : metric.currencyAccruals.entrySet()) {
                String key = accruals.getKey();
                // A currency this metric has not seen yet gets a fresh list filled with all of the
                // incoming entries, and the duplicate search is skipped.
                if (currencyAccruals.get(key) == null) {
                    currencyAccruals.put(key, new CopyOnWriteArrayList<>());
                    currencyAccruals.get(key).addAll(accruals.getValue());
                    continue;
                }
                for (CurrencyAccrualData d : accruals.getValue()) {
                    boolean currencyFind = false;
                    for (CurrencyAccrualData accrualData : currencyAccruals.get(key)) {
                        // Two entries match only when amount and timestamp are exactly equal,
                        // compared with == on the returned values. A match has increment() called
                        // on it and the incoming entry is dropped; an unmatched entry is appended.
                        if (accrualData.getAmount() == d.getAmount() && accrualData.getTimestamp() == d.getTimestamp()) {
                            accrualData.increment();
                            currencyFind = true;
                            break;
                        }
                    }
                    if (!currencyFind) {
                        currencyAccruals.get(key).add(d);
                    }
                }
            }
        }

        // Reached on every path, so callers always get false back, even after a merge.
        return false;
    }

    @Override
    public int size() {
        int size = 0;
        for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> accrual : currencyAccruals.entrySet()) {
            size += accrual.getValue().size();
        }
        return size;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> entry : currencyAccruals.entrySet()) {
                JSONObject accruals = new JSONObject();
                JSONArray currencyAcruals = new JSONArray();
                accruals.put("name", StringEncoder.encode(entry.getKey(), "UTF-8"));
                for (CurrencyAccrualData currencyAccrualData : entry.getValue()) {
                    JSONObject object = new JSONObject();
                    // The emitted amount is the stored amount times the count, so an entry of 2.5
                    // seen three times reports 7.5 alongside count 3.
                    object.put("amount", currencyAccrualData.getAmount() * currencyAccrualData.getCount());
                    object.put("timestamp", currencyAccrualData.getTimestamp());
                    object.put("count", currencyAccrualData.getCount());
                    currencyAcruals.put(object);
                }
                accruals.put("entries", currencyAcruals);
                entries.put(accruals);
            }
            result.put("entries", entries);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }
}
