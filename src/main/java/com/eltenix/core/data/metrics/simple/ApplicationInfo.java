/*
 * Metric "ai" reporting the app's package name and version name, read from the Context once at
 * construction and written after the base parameters in toJSON.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.content.pm.PackageManager;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application's package name and version name.
 */
public final class ApplicationInfo extends Metric {

    private static final long serialVersionUID = 1L;

    private String packageName;
    private String versionName;

    public ApplicationInfo(Context context) {
        super("Application Info", "ai");
        packageName = context.getPackageName();
        try {
            // If the lookup throws NameNotFoundException, the error is logged and versionName
            // stays null.
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CoreLog.e("ElteNix", "", e);
        }
    }

    @Override
    public JSONObject toJSON() {
        // The base parameters come first, so a parameter named "packageName" or "appVersion" is
        // overwritten; a null versionName leaves "appVersion" out, since org.json's put drops null
        // values.
        JSONObject json = super.toJSON();
        try {
            json.put("packageName", packageName);
            json.put("appVersion", versionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
