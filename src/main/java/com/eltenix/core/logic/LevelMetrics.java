package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The metrics of one level: its data, its simple metrics in order, and one aggregated metric a
 * code, into which later metrics of that code are merged.
 */
public class LevelMetrics implements Serializable {

    private static final long serialVersionUID = 1L;

    private LevelData levelData;
    private ArrayList<Metric> simpleMetrics = new ArrayList<>();
    /**
     * Keyed by metric code. The first aggregated metric of a code is kept, and later ones are
     * folded into it.
     */
    private HashMap<String, AggregatedMetric> aggregatedMetrics = new HashMap<>();

    public LevelMetrics(int level, boolean isNew, HashMap<String, Integer> resources) {
        levelData = new LevelData(level, isNew, resources);
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public ArrayList<Metric> getSimpleMetrics() {
        return simpleMetrics;
    }

    public HashMap<String, AggregatedMetric> getAggregatedMetrics() {
        return aggregatedMetrics;
    }

    boolean addMetric(Metric metric) {
        if (metric instanceof AggregatedMetric) {
            AggregatedMetric aggregated = aggregatedMetrics.get(metric.getMetricCode());
            if (aggregated == null) {
                // The metric passed in is stored itself, so later merges change that object.
                aggregatedMetrics.put(metric.getMetricCode(), (AggregatedMetric) metric);
            } else {
                // Some metrics' addEntry returns false even when merged, so it isn't passed on.
                aggregated.addEntry(metric);
            }
        } else {
            simpleMetrics.add(metric);
        }
        // Always true, so callers can't tell a merge from a new entry.
        return true;
    }

    boolean containsMetricCode(String metricCode) {
        if (aggregatedMetrics.containsKey(metricCode)) return true;
        for (Metric metric : simpleMetrics) {
            if (metric.getMetricCode().equals(metricCode)) return true;
        }
        return false;
    }

    /**
     * Counts the records; a levelled-up level counts one more, so that it is sent with no events.
     */
    int size() {
        int result = simpleMetrics.size();
        for (AggregatedMetric metric : aggregatedMetrics.values()) {
            result += metric.size();
        }
        if (levelData.isNew()) result++;
        return result;
    }

    void addEarned(String currencyName, int value) {
        levelData.addEarned(currencyName, value);
    }

    void addSpent(String currencyName, int value) {
        levelData.addSpent(currencyName, value);
    }

    void addBought(String currencyName, int value) {
        levelData.addBought(currencyName, value);
    }

    void update() {
        levelData.update();
    }

    /**
     * A deep copy, made by serializing.
     */
    LevelMetrics copy() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return (LevelMetrics) in.readObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
