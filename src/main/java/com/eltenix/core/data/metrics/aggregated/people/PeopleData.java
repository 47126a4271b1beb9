/*
 * Holds one people entry: its data map, a creation timestamp and extra properties; copyWithoutData
 * makes a data-less twin that keeps the stamp and properties.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One people entry: the user data it sets (null for a data-less marker), its timestamp and its
 * own parameters.
 */
public final class PeopleData implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> data;
    private long timestamp;
    private HashMap<String, Object> properties;

    PeopleData(HashMap<String, Object> data) {
        // The map is kept by reference, not copied, so later changes the caller makes to it show
        // here.
        this.data = data;
        this.timestamp = DeviceUtils.getCurrentUnixTime();
        this.properties = new HashMap<>();
    }

    HashMap<String, Object> getData() {
        return data;
    }

    void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    long getTimestamp() {
        return timestamp;
    }

    void addParameter(String name, Object value) {
        properties.put(name, value);
    }

    HashMap<String, Object> getProperties() {
        return properties;
    }

    /**
     * Builds through the constructor, so the copy gets its own properties map; its timestamp is
     * then set to this one's and the properties are copied entry by entry, so later addParameter
     * calls on either object don't reach the other.
     */
    PeopleData copyWithoutData() {
        PeopleData copy = new PeopleData(null);
        copy.timestamp = timestamp;
        copy.properties.putAll(properties);
        return copy;
    }
}
