/*
 * Records occurrences of a named custom event, each as an EventRecord built from its parameters,
 * grouped in lists keyed by event name. Merging appends another event's records under matching
 * names, and addRecordParameter stamps a parameter on every stored record. toJSON writes one
 * object per name, holding its records and their data properties.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric<CustomEvent> {

    private static final long serialVersionUID = 1L;

    private String eventName;
    private HashMap<String, ArrayList<EventRecord>> recordsByName;

    public String getEventName() {
        return eventName;
    }

    public CustomEvent(String eventName, CustomEventParams params) {
        this(eventName, params, false);
    }

    /**
     * Each new event holds one record under its own name, tagged with the session id read through
     * SDKClient.getInstance() at construction. The public constructor always passes false for
     * isEventBegan.
     */
    private CustomEvent(String eventName, CustomEventParams params, boolean isEventBegan) {
        super("Custom Event", "ce");
        this.eventName = eventName;
        EventRecord record = new EventRecord(params, isEventBegan);
        record.addParameter("sessionId", SDKClient.getInstance().getUsersStorages().getUserDataStorage().getSessionId());
        recordsByName = new HashMap<>();
        recordsByName.put(eventName, new ArrayList<>());
        recordsByName.get(eventName).add(record);
    }

    @Override
    public boolean addEntry(CustomEvent metric) {
        if (metric != null) {
            for (Map.Entry<String, ArrayList<EventRecord>> metricEvents : metric.recordsByName.entrySet()) {
                // An unseen name takes the other event's list object itself rather than a copy; a
                // known name gets all its records appended in order.
                if (recordsByName.get(metricEvents.getKey()) == null) {
                    recordsByName.put(metricEvents.getKey(), metricEvents.getValue());
                } else {
                    recordsByName.get(metricEvents.getKey()).addAll(metricEvents.getValue());
                }
            }
            // True for any non-null argument, false only for null.
            return true;
        }
        return false;
    }

    @Override
    public void addRecordParameter(String paramName, Object paramValue) {
        for (ArrayList<EventRecord> records : recordsByName.values()) {
            for (EventRecord r : records) {
                r.addParameter(paramName, paramValue);
            }
        }
    }

    @Override
    public int size() {
        int size = 0;
        for (ArrayList<EventRecord> customEventRecords : recordsByName.values()) {
            size += customEventRecords.size();
        }
        return size;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, ArrayList<EventRecord>> eventsByName : recordsByName.entrySet()) {
                JSONObject events = new JSONObject();
                events.put("name", StringEncoder.encode(eventsByName.getKey(), "UTF-8"));
                JSONArray entriesArray = new JSONArray();
                for (EventRecord r : eventsByName.getValue()) {
                    JSONObject entry = r.toJSONObject();
                    // Each record's own JSON is extended with its properties through the inherited
                    // putDataProperties helper before being added.
                    putDataProperties(entry, r.getProperties());
                    entriesArray.put(entry);
                }
                events.put("entries", entriesArray);
                entries.put(events);
            }
            result.put("entries", entries);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
