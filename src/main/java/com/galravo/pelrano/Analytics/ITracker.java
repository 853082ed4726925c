package com.galravo.pelrano.Analytics;

import com.galravo.pelrano.Analytics.trackables.ITrackable;

/**
 * One analytics backend. analytics.Analytics passes every trackable to each registered tracker.
 */
public interface ITracker {
    void send(ITrackable trackable);
    String getIdentifier();
}
