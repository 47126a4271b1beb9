package com.eltenix.core.data.metrics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric has a name, a short code that the server groups it by, and its own parameters.
 */
public abstract class Metric implements Serializable {

    /**
     * Metrics are deep-copied by Java serialization in LevelMetrics.copy, so every field must stay
     * Serializable.
     */
    private static final long serialVersionUID = 1L;

    private String metricName;
    private String metricCode;
    /**
     * Values must be Serializable for that copy, and they are written through JSONObject.wrap.
     */
    private HashMap<String, Object> parameters;

    public Metric(String metricName, String metricCode) {
        this.metricName = metricName;
        this.metricCode = metricCode;
        this.parameters = new HashMap<>();
    }

    public String getMetricName() {
        return metricName;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    /**
     * Writes the parameters; metrics with values of their own add them to this object.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                json.put(parameter.getKey(), JSONObject.wrap(parameter.getValue()));
            }
        } catch (JSONException e) {
            // A JSONException loses only the parameters not yet written, and the partial object is
            // still returned.
            e.printStackTrace();
        }
        return json;
    }
}
