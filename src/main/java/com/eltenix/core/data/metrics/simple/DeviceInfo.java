/*
 * Metric "di" reporting device model, manufacturer, OS release and locale, read once at
 * construction and written after the base parameters.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.os.Build;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's model, manufacturer, OS version and locale.
 */
public final class DeviceInfo extends Metric {

    private static final long serialVersionUID = 1L;

    private String model;
    private String manufacturer;
    private String osVersion;
    private String locale;

    public DeviceInfo(Context context) {
        super("Device Info", "di");
        model = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        osVersion = Build.VERSION.RELEASE;
        // Uses the first entry of the configuration's locale list in Locale.toString form, such as
        // "en_US"; getLocales needs API level 24 or later.
        locale = context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    @Override
    public JSONObject toJSON() {
        // These four keys are written after the base parameters, so they win over parameters of
        // the same names.
        JSONObject json = super.toJSON();
        try {
            json.put("model", model);
            json.put("manufacturer", manufacturer);
            json.put("osVersion", osVersion);
            json.put("locale", locale);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
