/*
 * Holds a progression's earned and spent resource maps and its success flag; ProgressionRecord
 * reads all three when it writes its JSON.
 */
package com.eltenix.core.data.metrics.aggregated.progression.params;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What a progression earned and spent, and whether it succeeded.
 */
public class ProgressionEventParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both maps are kept by reference; a null map leaves its key out of the record's JSON.
     */
    private HashMap<String, Number> earned;
    private HashMap<String, Number> spent;
    /**
     * Stays false until setSuccess is called.
     */
    private boolean success;

    public void setEarned(HashMap<String, Number> earned) {
        this.earned = earned;
    }

    public HashMap<String, Number> getEarned() {
        return earned;
    }

    public void setSpent(HashMap<String, Number> spent) {
        this.spent = spent;
    }

    public HashMap<String, Number> getSpent() {
        return spent;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
