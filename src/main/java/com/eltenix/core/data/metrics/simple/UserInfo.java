/*
 * Metric "ui" carrying a user id and install date, written after the base parameters in toJSON.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's id and install date (unix seconds, 0 while unknown).
 */
public final class UserInfo extends Metric {

    private static final long serialVersionUID = 1L;

    private String userId;
    private long installDate;

    public UserInfo(Context context, String userId, long installDate) {
        super("User Info", "ui");
        this.userId = userId;
        this.installDate = installDate;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // A null userId leaves the "userId" key out, since org.json's put drops null values.
            json.put("userId", userId);
            json.put("installDate", installDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
