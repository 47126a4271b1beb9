/*
 * Holds one custom event as a single flat params map, stamped when built, and writes params and
 * timestamp as JSON.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One custom event: its params, taken from CustomEventParams when the event is made, its
 * timestamp and its own parameters.
 */
public final class EventRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> params;
    private long timestamp;
    private HashMap<String, Object> properties;

    EventRecord(CustomEventParams eventParams, boolean isEventBegan) {
        // The number, string and long params go into one map; later putAll calls overwrite, so a
        // key in several maps keeps its long value, else its string value.
        params = new HashMap<>();
        params.putAll(eventParams.getNumberParams());
        params.putAll(eventParams.getStringParams());
        params.putAll(eventParams.getLongParams());
        timestamp = DeviceUtils.getCurrentUnixTime();
        // Starts empty and is filled only through addParameter.
        properties = new HashMap<>();
    }

    void addParameter(String name, Object value) {
        properties.put(name, value);
    }

    HashMap<String, Object> getProperties() {
        return properties;
    }

    /**
     * The JSON holds exactly two keys: "params", an object of the merged params, and "timestamp".
     */
    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("params", new JSONObject(params));
        json.put("timestamp", timestamp);
        return json;
    }
}
