/*
 * Holds a sequence of people data snapshots, each a map of named values with a timestamp, and
 * merges later snapshots into it. A data-carrying entry overwrites the last entry's map unless
 * that entry has none, and a data-less entry resets the list. toJSON writes every entry's map with
 * strings passed through StringEncoder, including strings inside collections, and turns a marker
 * string into JSON null.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleMetric extends AggregatedMetric {

    private CopyOnWriteArrayList<PeopleData> entries;

    /**
     * Casts without checking, so passing any other Metric type throws ClassCastException.
     */
    @Override
    public boolean addEntry(Metric metric) {
        return merge((PeopleMetric) metric);
    }

    public PeopleMetric(HashMap<String, Object> data) {
        super("People", "pl");
        entries = new CopyOnWriteArrayList();
        entries.add(new PeopleData(data));
    }

    @Override
    public int size() {
        return entries.size();
    }

    public boolean merge(PeopleMetric metric) {
        if (metric != null) {
            for (PeopleData mergedPeopleData : metric.entries) {
                // Relies on the list never being empty, which holds because the constructor adds
                // one entry and the reset branch adds at least one after clearing.
                PeopleData oldData = entries.get(entries.size() - 1);
                if (mergedPeopleData.getData() == null) {
                    // An entry without data replaces the list, followed by a data-less copy of the last entry
                    PeopleData savedData = null;
                    // Only the last entry's copy survives the loop, so with entries [A] and an
                    // incoming data-less B the list becomes [B, A without data].
                    for (PeopleData currentData : entries) {
                        savedData = currentData.copyWithoutData();
                    }
                    entries.clear();
                    entries.add(mergedPeopleData);
                    if (savedData != null) {
                        entries.add(savedData);
                    }
                } else {
                    // Continuing that example, an incoming C with data sees the data-less copy as
                    // last and is appended, giving [B, A', C]. Had the last entry held data, C's
                    // map would replace that entry's map, and C's own timestamp and properties
                    // would be dropped.
                    if (oldData.getData() == null) {
                        entries.add(mergedPeopleData);
                    } else {
                        oldData.setData(mergedPeopleData.getData());
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void addRecordParameter(String name, Object value) {
        for (PeopleData data : entries) {
            data.addParameter(name, value);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            JSONArray listEntries = new JSONArray();
            for (PeopleData peopleData : entries) {
                JSONObject peopleObject = new JSONObject();
                if (peopleData.getData() == null) {
                    peopleObject.put("data", JSONObject.NULL);
                } else {
                    HashMap<String, Object> oldPref = peopleData.getData();
                    HashMap<String, Object> newPref = new HashMap<String, Object>();
                    String key;
                    for (Map.Entry<String, Object> oldEntry : oldPref.entrySet()) {
                        key = StringEncoder.encode(oldEntry.getKey(), "UTF-8");
                        // Values equal to this marker string become JSON null rather than the
                        // text.
                        if (oldEntry.getValue().equals("[eltenix_null]")) {
                            newPref.put(key, JSONObject.NULL);
                        } else {
                            Object value = oldEntry.getValue();
                            if (value instanceof String) {
                                newPref.put(key, StringEncoder.encode((String) value, "UTF-8"));
                            } else if (value instanceof Collection) {
                                ArrayList newCollection = new ArrayList();
                                // Only String items inside a collection are encoded; other items
                                // and non-collection values pass through unchanged.
                                for (Object collectionEntry : ((Collection<Object>) value)) {
                                    if (collectionEntry instanceof String) {
                                        String item = (String) collectionEntry;
                                        newCollection.add(StringEncoder.encode(item, "UTF-8"));
                                    } else {
                                        newCollection.add(collectionEntry);
                                    }
                                }
                                newPref.put(key, newCollection);
                            } else {
                                newPref.put(key, value);
                            }

                        }
                    }
                    peopleObject.put("data", new JSONObject(newPref));
                }
                peopleObject.put("timestamp", peopleData.getTimestamp());
                putDataProperties(peopleObject, peopleData.getProperties());
                listEntries.put(peopleObject);
            }
            jo.put("entries", listEntries);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }
}
