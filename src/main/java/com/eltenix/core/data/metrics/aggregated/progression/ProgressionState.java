/*
 * Progression record states: an open start, or a closed one.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

public enum ProgressionState {
    Opened,
    Completed
}
