/*
 * Collects progression records grouped by event name and hands each one out once it has finished.
 * Each event name maps to a thread-safe list of records, and a new metric carries at most one
 * record. Records from other metrics are folded in through ProgressionMerger, whose result
 * replaces the whole map. Completed records leave either through toJSON, which writes them and
 * then drops them, or through extractCompleted, which moves them into a fresh metric. Open records
 * stay until removeOpened discards them, and size counts only completed records.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressionEventMetric extends AggregatedMetric {
    public static final long serialVersionUID = 1L;

    /**
     * Maps event name to its records. A merge swaps in a new map, so a reference taken before a
     * merge does not see later changes.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionRecord>> entriesByEvent;

    /**
     * Builds a metric with no records; extractCompleted uses one as the target it fills.
     */
    public ProgressionEventMetric() {
        this(null, null, null);
    }

    public ProgressionEventMetric(String eventName, ProgressionEventParams params, ProgressionState progressionState) {
        super("Progression Event", "pe");

        entriesByEvent = new ConcurrentHashMap<>();

        // A record is created only when params is given, and eventName must then be non-null
        // because ConcurrentHashMap rejects null keys. The record is tagged with the session id
        // from the SDK client.
        if (params != null) {
            ProgressionRecord peParams = new ProgressionRecord(params, progressionState);
            peParams.addParameter("sessionId", SDKClient.getInstance()
                    .getUsersStorages()
                    .getUserDataStorage()
                    .getSessionId());
            CopyOnWriteArrayList<ProgressionRecord> lst = new CopyOnWriteArrayList<>();
            lst.add(peParams);
            entriesByEvent.put(eventName, lst);
        }
    }

    @Override
    public boolean addEntry(Metric metric) {
        // Only another ProgressionEventMetric can be added; any other Metric type fails the cast
        // with ClassCastException.
        return mergeFrom((ProgressionEventMetric) metric);
    }

    public boolean mergeFrom(ProgressionEventMetric pem) {
        ProgressionMerger pm = new ProgressionMerger(entriesByEvent, pem.entriesByEvent);
        // The merger's result replaces this metric's map, and the method returns true on every
        // path.
        entriesByEvent = pm.merge();
        return true;
    }

    @Override
    public int size() {
        // Open records are not counted, so a metric whose records are all still open reports 0.
        int result = 0;
        for (CopyOnWriteArrayList<ProgressionRecord> list : entriesByEvent.values()) {
            for (ProgressionRecord entry : list) {
                if (entry.isCompleted()) result++;
            }
        }
        return result;
    }

    @Override
    public JSONObject toJSON() {
        // Serializing changes the metric: each completed record is written once and then removed,
        // so a second call returns only records completed since the first. On an exception the
        // trace is printed and the object comes back without an entries key.
        JSONObject coreJSON = new JSONObject();
        try {
            JSONArray entries = new JSONArray();

            Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionRecord>>> iterator = entriesByEvent
                    .entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<ProgressionRecord>> pair = iterator.next();
                CopyOnWriteArrayList<ProgressionRecord> list = pair.getValue();
                appendCompleted(entries, pair.getKey(), list);
                // An event whose records were all completed disappears from the map; an event that
                // still has open records stays.
                if (list.size() == 0) {
                    iterator.remove();
                }
            }
            coreJSON.put("entries", entries);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coreJSON;
    }

    // Writes completed records to the array and drops them from the list
    private void appendCompleted(JSONArray entries, String progressionName, CopyOnWriteArrayList<ProgressionRecord> list) throws JSONException {
        // Matches are gathered first and removed with a single removeAll after the loop, because
        // the CopyOnWriteArrayList iterator walks a snapshot and would not see removals made
        // during the loop.
        ArrayList<ProgressionRecord> completed = new ArrayList<>();
        for (ProgressionRecord entry : list) {
            if (entry.isCompleted()) {
                JSONObject entryParams = entry.toJSON();
                // Each entry carries the UTF-8 encoded event name as id, the record timestamp, and
                // the record's extra parameters such as sessionId.
                entryParams.put("id", StringEncoder.encode(progressionName, "UTF-8"));
                entryParams.put("timestamp", entry.getTimestamp());
                putDataProperties(entryParams, entry.getParameters());
                entries.put(entryParams);
                completed.add(entry);
            }
        }
        list.removeAll(completed);
    }

    public ArrayList<String> getOpenedEventNames() {
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, CopyOnWriteArrayList<ProgressionRecord>> pair : entriesByEvent.entrySet()) {
            // The break lists each event name at most once, however many of its records are open.
            for (ProgressionRecord entry : pair.getValue()) {
                if (entry.getState() == ProgressionState.Opened) {
                    result.add(pair.getKey());
                    break;
                }
            }
        }
        return result;
    }

    public void removeOpened() {
        Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionRecord>>> iterator = entriesByEvent
                .entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CopyOnWriteArrayList<ProgressionRecord>> pair = iterator.next();
            CopyOnWriteArrayList<ProgressionRecord> list = pair.getValue();
            ArrayList<ProgressionRecord> toRemove = new ArrayList<>();
            for (ProgressionRecord entry : list) {
                if (entry.getState() == ProgressionState.Opened) {
                    toRemove.add(entry);
                }
            }
            list.removeAll(toRemove);
            // An event left empty is dropped, so an event with only completed records survives
            // this call.
            if (list.size() == 0) {
                iterator.remove();
            }
        }
    }

    public ProgressionEventMetric extractCompleted() {
        // Completed records are moved, not copied. For example, if event A holds one completed and
        // one open record, base gets A with the completed record and this metric keeps A with the
        // open one.
        ProgressionEventMetric base = new ProgressionEventMetric();
        try {
            Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionRecord>>> iterator = entriesByEvent
                    .entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<ProgressionRecord>> pair = iterator.next();
                CopyOnWriteArrayList<ProgressionRecord> list = pair.getValue();
                String pName = pair.getKey();
                ArrayList<ProgressionRecord> completed = new ArrayList<>();
                for (ProgressionRecord entry : list) {
                    if (entry.isCompleted()) {
                        if (base.entriesByEvent.get(pName) == null) {
                            base.entriesByEvent
                                    .put(pName, new CopyOnWriteArrayList<ProgressionRecord>());
                        }
                        base.entriesByEvent.get(pName).add(entry);
                        completed.add(entry);
                    }
                }
                list.removeAll(completed);
                if (list.size() == 0) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null rather than an empty metric when nothing was completed, so callers must
        // check for null.
        if (base.entriesByEvent.size() <= 0) base = null;
        return base;
    }
}
