/*
 * Common contract for trackables, whose type string trackers use as the Firebase event name and
 * the Analytics category.
 */
package com.galravo.pelrano.Analytics.trackables;

public interface ITrackable {

    String getType();

}
