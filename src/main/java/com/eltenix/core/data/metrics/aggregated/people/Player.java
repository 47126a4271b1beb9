package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.data.consts.Gender;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The active player's data; values pend until the next flush takes them as one PeopleMetric.
 */
public final class Player implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> pending = new HashMap<>();

    /**
     * A null value is kept as the marker that PeopleMetric sends as JSON null.
     */
    public void setUserData(String key, String value) {
        pending.put(key, value == null ? "[eltenix_null]" : value);
    }

    public void setGender(Gender gender) {
        // A null gender throws NullPointerException.
        pending.put("gender", gender.name());
    }

    public void setAge(int age) {
        pending.put("age", age);
    }

    /**
     * Returns null when nothing pends. Otherwise the metric gets a copy and pending is cleared, so
     * each value goes out once.
     */
    public PeopleMetric getPeopleMetric() {
        if (pending.isEmpty()) return null;
        PeopleMetric metric = new PeopleMetric(new HashMap<>(pending));
        pending.clear();
        return metric;
    }

    public int size() {
        return pending.size();
    }
}
