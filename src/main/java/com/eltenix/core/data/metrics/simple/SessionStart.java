/*
 * Metric "ss" carrying a session start time as given by the caller.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start of a session, in unix seconds.
 */
public final class SessionStart extends Metric {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    public SessionStart(long timestamp) {
        super("Session Start", "ss");
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // Written after the base parameters, so it overrides a parameter named "timestamp".
            json.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
