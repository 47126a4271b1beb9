package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A level's data: the level, whether it was levelled up to (then stamped with the time and
 * session of the level-up), its balance and the resources earned, spent and bought on it.
 */
public class LevelData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int level;
    private boolean isNew;
    private long timestamp;
    private long sessionId;
    private HashMap<String, Integer> balance;
    private HashMap<String, Integer> earned = new HashMap<>();
    private HashMap<String, Integer> spent = new HashMap<>();
    private HashMap<String, Integer> bought = new HashMap<>();

    /**
     * setNew runs update, so a levelled-up level is stamped at creation with the session current
     * then.
     */
    public LevelData(int level, boolean isNew, HashMap<String, Integer> resources) {
        this.level = level;
        setBalance(resources);
        setNew(isNew);
    }

    /**
     * A new level that has no stamp yet is stamped now.
     */
    void update() {
        // A timestamp of 0 marks an unstamped level, so the first stamp is kept and setting new
        // again doesn't move it.
        if (isNew && timestamp == 0) {
            timestamp = DeviceUtils.getCurrentUnixTime();
            sessionId = SDKClient.getInstance().getUsersStorages().getUserDataStorage().getSessionId();
        }
    }

    public int getLevel() {
        return level;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
        update();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSessionId() {
        return sessionId;
    }

    public HashMap<String, Integer> getBalance() {
        return balance;
    }

    /**
     * A null balance is kept as an empty one.
     */
    public void setBalance(HashMap<String, Integer> resources) {
        // This makes a copy, so later changes to the caller's map do not show here.
        balance = resources == null ? new HashMap<String, Integer>() : new HashMap<>(resources);
    }

    public HashMap<String, Integer> getEarned() {
        return earned;
    }

    public HashMap<String, Integer> getSpent() {
        return spent;
    }

    public HashMap<String, Integer> getBought() {
        return bought;
    }

    void addEarned(String currencyName, int value) {
        add(earned, currencyName, value);
    }

    void addSpent(String currencyName, int value) {
        add(spent, currencyName, value);
    }

    void addBought(String currencyName, int value) {
        add(bought, currencyName, value);
    }

    private void add(HashMap<String, Integer> resources, String currencyName, int value) {
        Integer old = resources.get(currencyName);
        // Adds to the running total: 5 then 3 gives 8. The int sum wraps past Integer.MAX_VALUE.
        resources.put(currencyName, old == null ? value : old + value);
    }
}
