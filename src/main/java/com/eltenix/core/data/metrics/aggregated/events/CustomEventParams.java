/*
 * Collects named parameters for a custom event, keeping numbers and strings in separate maps, with
 * names and string values passed through StringEncoder with UTF-8. Every put method checks the
 * combined parameter count against a limit read from the network storage at construction. Once the
 * limit is reached, a put logs instead of storing. The package-private getters expose the live
 * maps to the package.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.StringEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

public final class CustomEventParams implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = CustomEventParams.class.getSimpleName();

    /**
     * Static, so the limit is shared by all instances, and each constructor call overwrites it for
     * every existing one as well.
     */
    private static int maxParams = 10;

    private HashMap<String, Number> numberParams;
    private HashMap<String, String> stringParams;
    private HashMap<String, Long> longParams;

    public CustomEventParams() {
        this.numberParams = new HashMap<>();
        this.stringParams = new HashMap<>();
        this.longParams = new HashMap<>();

        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        // Falls back to 10 when the client has no network storage.
        maxParams = (networkStorage == null) ? 10 : networkStorage.getMaxCustomParams();
    }

    /**
     * The limit check counts entries, not names, so when the count equals the limit even
     * re-putting an existing name is refused. With a limit of 10 and 10 stored parameters, this
     * call only logs.
     */
    public void putInteger(String propertyName, int propertyValue) {
        if (propertyName == null) return;

        if (canAddParam()) {
            addNumberParam(propertyName, propertyValue);
        } else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. " +
                    "Maximum count is " + maxParams);
        }
    }

    public void putString(String propertyName, String propertyValue) {
        if (propertyName == null) return;

        if (canAddParam()) {
            addStringParam(propertyName, propertyValue);
        } else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. " +
                    "Maximum count is " + maxParams);
        }
    }

    public void putFloat(String propertyName, float propertyValue) {
        if (propertyName == null) return;

        if (canAddParam()) {
            addNumberParam(propertyName, propertyValue);
        } else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. " +
                    "Maximum count is " + maxParams);
        }
    }

    public void putDouble(String propertyName, double propertyValue) {
        if (propertyName == null) return;

        if (canAddParam()) {
            addNumberParam(propertyName, propertyValue);
        } else {
            CoreLog.i(TAG, "You have exceeded the maximum number of arguments for the event. " +
                    "Maximum count is " + maxParams);
        }
    }

    public void putLong(String propertyName, long propertyValue) {
        if (propertyName == null) return;

        if (canAddParam()) {
            // Longs go into the number map through addNumberParam, boxed as Long.
            addNumberParam(propertyName, propertyValue);
        } else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. " +
                    "Maximum count is " + maxParams);
        }
    }

    private void addStringParam(String name, String value) {
        if (name == null) return;
        // A null string value is dropped without a log, even though the caller already passed the
        // limit check.
        if (value == null) return;

        try {
            this.stringParams.put(StringEncoder.encode(name, "UTF-8"), StringEncoder.encode(value, "UTF-8"));
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
    }

    private void addNumberParam(String name, Number value) {
        if (name == null) return;
        if (value == null) return;

        try {
            this.numberParams.put(StringEncoder.encode(name, "UTF-8"), value);
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
    }

    private boolean canAddParam() {
        // Numbers and strings under the same name are separate entries, and each counts toward the
        // limit.
        return (paramCount() < maxParams);
    }

    int paramCount() {
        return (numberParams.size() + stringParams.size() + longParams.size());
    }

    HashMap<String, Number> getNumberParams() {
        return this.numberParams;
    }

    HashMap<String, String> getStringParams() {
        return this.stringParams;
    }

    HashMap<String, Long> getLongParams() {
        return longParams;
    }
}
