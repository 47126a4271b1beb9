/*
 * Metric "tc" carrying the number of a completed tutorial step.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A completed tutorial step.
 */
public final class TutorialCompleted extends Metric {

    private static final long serialVersionUID = 1L;

    private int step;

    public TutorialCompleted(int step) {
        super("Tutorial Completed", "tc");
        this.step = step;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // Written after the base parameters, so it wins over one named "step"; any int, zero
            // or negative included, passes unchecked.
            json.put("step", step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
