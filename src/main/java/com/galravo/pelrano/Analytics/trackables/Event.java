/*
 * Empty class with no members, and it does not implement ITrackable.
 */
package com.galravo.pelrano.Analytics.trackables;

public class Event {
}
