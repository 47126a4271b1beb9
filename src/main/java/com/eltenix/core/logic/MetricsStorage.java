/*
 * Holds a user's pending metrics in per-level buckets keyed by the level number as a string, and
 * builds the JSON for them. setLevel creates a level's bucket and also the next level's bucket.
 * The purchase, earned and spent counters write into that next bucket, so setLevel must run for a
 * level before those counters are used with it. addMetricWithProgress filters metrics through the
 * network storage and files them under a level, and toJSON emits each level's data plus its events
 * grouped by metric code. Only addMetric, addMetricWithProgress, toJSON and size take the instance
 * lock.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.utils.encoding.StringEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Внутреннее хранилище метрик у пользователя на уровне
 */
public class MetricsStorage implements Serializable {
    public static final String NAME = "MetricsStorage";
    private static final long serialVersionUID = 5L;
    //userIds
    private String userId;
    private String prevUserId;
    /**
     * Keyed by String.valueOf(level), so level 3 is stored under "3"; each value's LevelData holds
     * the level number itself.
     */
    private HashMap<String, LevelMetrics> levelMetrics;

    public MetricsStorage() {
        levelMetrics = new HashMap<>();
        // Creates the buckets for levels 1 and 2.
        setLevel(1, null, false);
    }

    public MetricsStorage(int level) {
        // this() has already created levels 1 and 2, so after MetricsStorage(5) the map holds 1,
        // 2, 5 and 6.
        this();
        setLevel(level, null, false);
    }

    /**
     * Добавление метрики
     *
     * @param level         уровень
     * @param metric        метрика для добавления
     * @return <code>true</code> если добавление метрики успешно
     */
    synchronized boolean addMetric(int level, Metric metric) {
        // Passes no progress list, so no inProgress parameter is attached.
        return addMetricWithProgress(level, metric, null);
    }

    /**
     * Добавление метрики
     *
     * @param level                 уровень
     * @param metric                метрика для добавления
     * @param formattedInProgress   список идетификаторов прогрессий в процессе
     * @return <code>true</code> если добавление метрики успешно
     */
    synchronized boolean addMetricWithProgress(int level, Metric metric, ArrayList<String>
            formattedInProgress) {
        if (metric != null) {
            // Progress names are UTF-8 encoded and attached as inProgress only when the list is
            // non-empty. Aggregated metrics get the parameter on each of their records, other
            // metrics on the metric itself. Tagging happens before the allow check, so a rejected
            // metric still carries the parameter.
            ArrayList<String> inProgress = new ArrayList<>();
            if (
                    formattedInProgress != null &&
                            formattedInProgress.size() > 0
                    ) {
                for (String progressName : formattedInProgress) {
                    inProgress.add(StringEncoder.encode(progressName, "UTF-8"));
                }

                if (metric instanceof AggregatedMetric) {
                    ((AggregatedMetric) metric).addRecordParameter("inProgress", inProgress);
                } else {
                    metric.addParameter("inProgress", inProgress);
                }
            }
            // Without a network storage, or when it disallows the metric, nothing is stored and
            // false is returned. A missing level bucket is created on demand, with isNew false and
            // no resources.
            NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
            if (networkStorage != null && networkStorage.isMetricAllowed(metric)) {
                if (levelMetrics.get(String.valueOf(level)) == null) {
                    levelMetrics.put(String.valueOf(level), new LevelMetrics(level, false, null));
                }

                boolean success = levelMetrics.get(String.valueOf(level)).addMetric(metric);
                // Success is decided by LevelMetrics.addMetric; the log adds the event name only
                // for custom events.
                boolean isCustomEvent = metric instanceof CustomEvent;
                if (success) {
                    CoreLog.i("ElteNix", "Event Add: " + metric.getMetricName() +
                            (isCustomEvent ? " '" + ((CustomEvent) metric).getEventName() + "'" : ""));
                } else {
                    CoreLog.i("ElteNix", "Failed add " + metric.getMetricName() + " event");
                }
                return success;
            }
        }
        return false;
    }

    private boolean containsMetricCode(String metricCode) {
        // Returns true as soon as any level reports the code.
        for (Map.Entry<String, LevelMetrics> entry : levelMetrics.entrySet()) {
            if (entry.getValue().containsMetricCode(metricCode)) return true;
        }
        return false;
    }

    public synchronized JSONObject toJSON() {
        // A level whose size is 0 is skipped entirely, even if it holds level data.
        JSONObject result = new JSONObject();
        try {
            for (Map.Entry<String, LevelMetrics> pair : levelMetrics.entrySet()) {

                LevelData levelData = pair.getValue().getLevelData();
                ArrayList<Metric> simpleMetrics = pair.getValue().getSimpleMetrics();
                HashMap<String, AggregatedMetric> aggregatedMetrics = pair.getValue().getAggregatedMetrics();

                if (pair.getValue().size() != 0) {
                    JSONObject level = new JSONObject();
                    writeLevel(level, levelData);
                    JSONObject entry = new JSONObject();
                    // Simple metrics that share a code are gathered into one JSON array under that
                    // code.
                    if (simpleMetrics.size() > 0) {
                        for (Metric metric : simpleMetrics) {
                            if (!entry.has(metric.getMetricCode()))
                                entry.put(metric.getMetricCode(), new JSONArray());
                            entry.getJSONArray(metric.getMetricCode())
                                    .put(metric.toJSON());
                        }
                    }
                    if (aggregatedMetrics.size() > 0) {
                        for (Map.Entry<String, AggregatedMetric> aggregatedMetric : aggregatedMetrics.entrySet()) {
                            AggregatedMetric aggregated = aggregatedMetric.getValue();
                            // An aggregated metric contributes the value under its own entries
                            // key, and only when no simple metric already used that code.
                            // Serializing can change the metric; for example,
                            // ProgressionEventMetric.toJSON removes the completed records it
                            // writes.
                            if (!entry.has(aggregated.getMetricCode())) {
                                entry.put(aggregated.getMetricCode(), aggregated.toJSON()
                                        .get("entries"));
                            }
                        }
                    }
                    // Empty parts are left out: events only when some code was written, and the
                    // level only when it got level data or events.
                    if (entry.length() > 0) {
                        level.put("events", entry);
                    }
                    if (level.length() > 0) {
                        result.put(pair.getKey(), level);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and the levels written before it are still returned.
            CoreLog.e("MetricsStorage", "", e);
        }
        return result;
    }

    private void writeLevel(JSONObject level, LevelData levelData) throws Exception {
        // Nothing is written unless the level has a nonzero timestamp; a sessionId of 0 is also
        // omitted.
        if (levelData.getTimestamp() != 0) {
            level.put("timestamp", levelData.getTimestamp());
            if (levelData.getSessionId() != 0) {
                level.put("sessionId", levelData.getSessionId());
            }

            // Each of the four resource maps is written only when non-empty, with UTF-8 encoded
            // names and counts as stored.
            if (levelData.getBalance()
                    .size() > 0) {
                JSONObject resources = new JSONObject();
                for (Map.Entry<String, Integer> resource : levelData.getBalance()
                        .entrySet()) {
                    resources.put(StringEncoder.encode(resource.getKey(), "UTF-8"), resource.getValue());
                }
                level.put("balance", resources);
            }
            if (levelData.getEarned()
                    .size() > 0) {
                JSONObject resources = new JSONObject();
                for (Map.Entry<String, Integer> resource : levelData.getEarned()
                        .entrySet()) {
                    resources.put(StringEncoder.encode(resource.getKey(), "UTF-8"), resource.getValue());
                }
                level.put("earned", resources);
            }
            if (levelData.getSpent()
                    .size() > 0) {
                JSONObject resources = new JSONObject();
                for (Map.Entry<String, Integer> resource : levelData.getSpent()
                        .entrySet()) {
                    resources.put(StringEncoder.encode(resource.getKey(), "UTF-8"), resource.getValue());
                }
                level.put("spent", resources);
            }
            if (levelData.getBought()
                    .size() > 0) {
                JSONObject resources = new JSONObject();
                for (Map.Entry<String, Integer> resource : levelData.getBought()
                        .entrySet()) {
                    resources.put(StringEncoder.encode(resource.getKey(), "UTF-8"), resource.getValue());
                }
                level.put("bought", resources);
            }
        }
    }

    public synchronized int size() {
        int result = 0;

        try {
            for (Map.Entry<String, LevelMetrics> pair : levelMetrics.entrySet()) {
                // Sums the level sizes; on an exception it logs the error and returns the partial
                // sum.
                result += pair.getValue().size();
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
        return result;
    }

    /**
     * An existing level keeps its metrics, and only its isNew flag and balance are replaced;
     * resources may be null. The next level's bucket is created if missing but never reset, so
     * setLevel(3, …) ensures both "3" and "4" exist.
     */
    public void setLevel(int level, HashMap<String, Integer> resources, boolean isNew) {
        String levelStr = String.valueOf(level);
        String nextLevelStr = String.valueOf(level + 1);

        if (!levelMetrics.containsKey(levelStr)) {
            levelMetrics.put(levelStr, new LevelMetrics(level, isNew, resources));
        } else {
            levelMetrics.get(levelStr).getLevelData().setNew(isNew);
            levelMetrics.get(levelStr).getLevelData().setBalance(resources);
        }

        if (!levelMetrics.containsKey(nextLevelStr)) {
            levelMetrics.put(nextLevelStr, new LevelMetrics(level + 1, false, null));
        }
    }

    void addPurchase(int level, int value, String currencyName) {
        // Purchases made on a level are counted in the following level's bucket, so level 3 writes
        // to "4". That bucket must exist, which setLevel(level, …) ensures; otherwise get returns
        // null and the call throws NullPointerException.
        String levelStr = String.valueOf(level + 1);

        levelMetrics.get(levelStr).addBought(currencyName, value);
    }

    void addEarned(int level, int value, String currencyName) {
        // Follows the same next-level rule and precondition as addPurchase.
        String levelStr = String.valueOf(level + 1);

        levelMetrics.get(levelStr).addEarned(currencyName, value);
    }

    void addSpent(int level, int value, String currencyName) {
        // Follows the same next-level rule and precondition as addPurchase.
        String levelStr = String.valueOf(level + 1);

        levelMetrics.get(levelStr).addSpent(currencyName, value);
    }

    void mergeLevelsAbove(int level, MetricsStorage storage) {
        // Copies each level of the other storage whose number is strictly above the given one,
        // replacing any bucket here under the same key. Levels at or below it stay as they are;
        // with level 3, the other storage's 4 and 5 overwrite this storage's 4 and 5.
        for (Map.Entry<String, LevelMetrics> pair : storage.levelMetrics
                .entrySet()) {
            int l = pair.getValue()
                    .getLevelData()
                    .getLevel();
            if (l > level) {
                LevelMetrics item = pair.getValue().copy();
                levelMetrics.put(pair.getKey(), item);
            }
        }
    }

    @Override
    public String toString() {
        return "MetricsStorage{" +
                "userMetrics=" + levelMetrics +
                '}';
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public void absorbPeopleData(MetricsStorage pendingStorage) {
        // Does nothing unless some pending level holds a people metric under code "pl". Each such
        // metric is removed from the pending storage and then added to this storage's matching
        // level if that level has none, or merged into the one already there. A level missing here
        // is created with the pending level's number.
        if (pendingStorage.containsMetricCode("pl")) {
            for (Map.Entry<String, LevelMetrics> pendingLevelEntry : pendingStorage.levelMetrics.entrySet()) {
                String levelKey = pendingLevelEntry.getKey();
                LevelMetrics pendingLevelMetrics = pendingLevelEntry.getValue();
                AggregatedMetric metric = pendingLevelMetrics.getAggregatedMetrics()
                        .get("pl");
                if (metric != null) {
                    PeopleMetric pendingPeopleMetric = (PeopleMetric) metric;
                    pendingLevelMetrics.getAggregatedMetrics().remove("pl");
                    LevelMetrics levelMetrics = this.levelMetrics.get(levelKey);
                    if (levelMetrics == null) {
                        levelMetrics = new LevelMetrics(pendingLevelMetrics.getLevelData()
                                .getLevel(), false, null);
                        this.levelMetrics.put(levelKey, levelMetrics);
                    }
                    if (!levelMetrics.getAggregatedMetrics().containsKey("pl")) {
                        levelMetrics.addMetric(pendingPeopleMetric);
                    } else {
                        ((PeopleMetric) levelMetrics.getAggregatedMetrics().get("pl")).merge(pendingPeopleMetric);
                    }
                }
            }
        }
    }

    void updateLevels() {

        // Calls update on every level bucket.
        for (LevelMetrics lm : levelMetrics.values()) {
            lm.update();
        }
    }
}
