/*
 * Metric "ue" carrying the time spent in the app, in seconds, as given by the caller.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Time spent in the app, in seconds.
 */
public final class UserEngagement extends Metric {

    private static final long serialVersionUID = 1L;

    private long seconds;

    public UserEngagement(long seconds) {
        super("User Engagement", "ue");
        this.seconds = seconds;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // The seconds go out under the key "duration", overriding any base parameter of that
            // name.
            json.put("duration", seconds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
