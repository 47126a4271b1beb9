/*
 * Builds a new name-to-records map from two progression maps: each list in current is copied, then
 * every incoming record is applied in list order against those copies. Only the lists are copied;
 * the records themselves are shared, so closing a record also changes it where current holds it.
 * Names are processed independently.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Merges incoming progression records into the current ones, by name: a start while one is
 * opened replaces it; an end closes the opened one, or is dropped when none is opened; completed
 * records are kept.
 */
final class ProgressionMerger {

    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionRecord>> current;
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionRecord>> incoming;

    ProgressionMerger(ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionRecord>> current,
                      ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionRecord>> incoming) {
        this.current = current;
        this.incoming = incoming;
    }

    ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionRecord>> merge() {
        ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionRecord>> result = new ConcurrentHashMap<>();
        for (Map.Entry<String, CopyOnWriteArrayList<ProgressionRecord>> pair : current.entrySet()) {
            result.put(pair.getKey(), new CopyOnWriteArrayList<>(pair.getValue()));
        }
        for (Map.Entry<String, CopyOnWriteArrayList<ProgressionRecord>> pair : incoming.entrySet()) {
            CopyOnWriteArrayList<ProgressionRecord> list = result.get(pair.getKey());
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                result.put(pair.getKey(), list);
            }
            for (ProgressionRecord record : pair.getValue()) {
                // Looked up again before each record, so it sees records added or closed earlier
                // in the same loop.
                ProgressionRecord opened = findOpened(list);
                // A record already completed is appended as is, whatever else the list holds.
                if (record.isCompleted()) {
                    list.add(record);
                } else if (record.getState() == ProgressionState.Opened) {
                    if (opened != null) list.remove(opened);
                    list.add(record);
                } else if (opened != null) {
                    // For example, current "boss": [start A] and incoming "boss": [end B, start
                    // C]: B closes A, which becomes Completed; C then finds nothing opened and is
                    // appended, giving [A, C].
                    opened.close(record);
                }
            }
            // A name left with no records is dropped, as when incoming holds only an end for a
            // name that current lacks.
            if (list.size() == 0) {
                result.remove(pair.getKey());
            }
        }
        return result;
    }

    private ProgressionRecord findOpened(CopyOnWriteArrayList<ProgressionRecord> list) {
        for (ProgressionRecord record : list) {
            if (record.getState() == ProgressionState.Opened) return record;
        }
        return null;
    }
}
