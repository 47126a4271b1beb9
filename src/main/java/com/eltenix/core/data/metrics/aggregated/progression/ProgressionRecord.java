/*
 * Represents one progression step and writes it as JSON. Each record is stamped when built; close
 * turns an opened start into a completed one, taking the end's params and setting the duration
 * from the two stamps. The JSON holds only duration, success and the earned and spent maps.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A progression's start or end. An end closes the opened record of its name, which is then
 * completed: it keeps its start and parameters and takes the end's params and the duration.
 */
public final class ProgressionRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private ProgressionEventParams params;
    private ProgressionState state;
    /**
     * Kept apart from state: an end record has state Completed but completed false, which is how
     * ProgressionMerger tells an unmatched end from a closed start.
     */
    private boolean completed;
    /**
     * Set at construction; the difference between a start's and an end's stamps is the duration.
     */
    private long timestamp;
    private long duration;
    private HashMap<String, Object> parameters;

    ProgressionRecord(ProgressionEventParams params, ProgressionState state) {
        this.params = params;
        this.state = state;
        this.timestamp = DeviceUtils.getCurrentUnixTime();
        this.parameters = new HashMap<>();
    }

    void close(ProgressionRecord end) {
        // The end's params replace the start's, so success, earned and spent are reported from the
        // end.
        params = end.params;
        state = ProgressionState.Completed;
        // For example, a start stamped at 1000 and an end at 1075 give a duration of 75, in
        // DeviceUtils time units.
        duration = end.timestamp - timestamp;
        completed = true;
    }

    void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    HashMap<String, Object> getParameters() {
        return parameters;
    }

    ProgressionState getState() {
        return state;
    }

    /**
     * Only a closed record is completed; an end that closed nothing is not.
     */
    boolean isCompleted() {
        return completed;
    }

    long getTimestamp() {
        return timestamp;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Stays 0 for a record that was never closed.
        json.put("duration", duration);
        // params must be non-null here, since success is read from it.
        json.put("success", params.isSuccess());
        if (params.getEarned() != null) {
            json.put("earned", resources(params.getEarned()));
        }
        if (params.getSpent() != null) {
            json.put("spent", resources(params.getSpent()));
        }
        return json;
    }

    private JSONObject resources(HashMap<String, Number> values) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Number> value : values.entrySet()) {
            // Each key goes through StringEncoder.encode with "UTF-8"; values are put as the
            // numbers given.
            json.put(StringEncoder.encode(value.getKey(), "UTF-8"), value.getValue());
        }
        return json;
    }
}
