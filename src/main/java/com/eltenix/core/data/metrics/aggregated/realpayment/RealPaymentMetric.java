/*
 * Accumulates real-money payment records grouped by the currencyName key and serializes them for
 * upload. A new metric holds exactly one payment, tagged with the current session id. addEntry
 * folds another metric's payments into this one, and addRecordParameter tags every payment held at
 * that moment. toJSON writes one object per currencyName with that key's payments inside, and it
 * removes nothing.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RealPaymentMetric extends AggregatedMetric<RealPaymentMetric> {

    private static final long serialVersionUID = 1L;

    /**
     * Keys are the currencyName values, and each list keeps payments in the order they were added.
     */
    private HashMap<String, CopyOnWriteArrayList<RealPaymentData>> paymentsByName;

    public RealPaymentMetric(String currencyName, String orderId, float price, String
            currencyISOCode) {
        super("Real payment", "rp");
        RealPaymentData data = new RealPaymentData(orderId, price, currencyISOCode);
        data.addRecordParameter("sessionId", SDKClient.getInstance()
                        .getUsersStorages()
                        .getUserDataStorage()
                        .getSessionId());
        paymentsByName = new HashMap<String, CopyOnWriteArrayList<RealPaymentData>>();
        paymentsByName.put(currencyName, new CopyOnWriteArrayList<RealPaymentData>());
        paymentsByName.get(currencyName).add(data);
    }

    @Override
    public boolean addEntry(RealPaymentMetric metric) {
        // A null metric is ignored. The other metric's payment objects are appended under the same
        // currencyName, and the list is created when that key is absent. The method returns false
        // on every path, even after appending.
        if (metric != null) {
            for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> pair : metric.paymentsByName.entrySet()) {
                String currencyName = pair.getKey();
                if (paymentsByName.get(currencyName) == null) {
                    paymentsByName.put(currencyName, new CopyOnWriteArrayList<RealPaymentData>());
                }
                paymentsByName.get(currencyName).addAll(pair.getValue());
            }
        }
        return false;
    }

    @Override
    public void addRecordParameter(String key, Object value) {
        // Only payments held at the time of the call receive the parameter; payments added later
        // through addEntry do not.
        for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> paymentsList : paymentsByName.entrySet()) {
            for (RealPaymentData realPaymentData : paymentsList.getValue()) {
                realPaymentData.addRecordParameter(key, value);
            }
        }
    }

    @Override
    public int size() {
        // Counts every payment across all keys; for example, two payments under one name and one
        // under another give 3.
        int result = 0;
        for (CopyOnWriteArrayList<RealPaymentData> currencyList : paymentsByName.values()) {
            result += currencyList.size();
        }
        return result;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonEntries = new JSONArray();

            // Produces entries as an array of {name, entries[]} objects, where name is the UTF-8
            // encoded currencyName. Each payment writes orderId, price, currencyCode, timestamp
            // and its record parameters. On an exception the trace is printed and the object comes
            // back without an entries key.
            for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> paymentsPair : paymentsByName.entrySet()) {
                JSONObject paymentsJSON = new JSONObject();
                paymentsJSON.put("name", StringEncoder.encode(paymentsPair.getKey(), "UTF-8"));

                JSONArray paymentsJSONEntries = new JSONArray();
                for (RealPaymentData payment : paymentsPair.getValue()) {
                    JSONObject paymentJSON = new JSONObject();
                    paymentJSON.put("orderId", payment.getPaymentId());
                    paymentJSON.put("price", payment.getInAppPrice());
                    paymentJSON.put("currencyCode", payment.getInAppCurrencyISOCode());
                    paymentJSON.put("timestamp", payment.getTimestamp());
                    putDataProperties(paymentJSON, payment.getRecordParameters());
                    paymentsJSONEntries.put(paymentJSON);
                }
                paymentsJSON.put("entries", paymentsJSONEntries);
                jsonEntries.put(paymentsJSON);
            }
            json.put("entries", jsonEntries);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }
}
