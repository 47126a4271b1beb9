package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric that holds records; a later metric of the same code is merged into it with addEntry.
 */
public abstract class AggregatedMetric<T extends Metric> extends Metric {

    private static final long serialVersionUID = 1L;

    public AggregatedMetric(String metricName, String metricCode) {
        super(metricName, metricCode);
    }

    /**
     * Folds a metric of the same code into this one. LevelMetrics calls it with raw types, so T is
     * not checked there.
     */
    public abstract boolean addEntry(T metric);

    /**
     * The number of records held, which LevelMetrics.size adds up across metrics.
     */
    public abstract int size();

    /**
     * Metrics without records of their own keep the parameter on the metric.
     */
    public void addRecordParameter(String name, Object value) {
        addParameter(name, value);
    }

    /**
     * Writes a record's parameters into its JSON; lists become arrays.
     */
    protected void putDataProperties(JSONObject json, Map<String, Object> parameters) throws JSONException {
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            json.put(parameter.getKey(), JSONObject.wrap(parameter.getValue()));
        }
    }
}
