package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;

import java.io.Serializable;

/**
 * Settings for collecting and sending metrics, kept between runs
 */
public class NetworkStorage implements Serializable
{
    public static final String NAME = "NetworkStorage";

    /**
     * Instances are kept between runs, and a stored copy with another UID can't be read back.
     */
    private static final long serialVersionUID = 5L;

    /**
     * This is fixed at 10, and no setter changes it.
     */
    private int maxCustomParams = 10;

    // Seconds without activity after which the next activity starts a new session
    private long sessionTimeout = 1800;

    public int getMaxCustomParams()
    {
        return maxCustomParams;
    }

    public long getSessionTimeout()
    {
        return sessionTimeout;
    }

    /**
     * Every metric is allowed; no setting limits them.
     */
    public boolean isMetricAllowed(Metric metric)
    {
        return true;
    }
}
