/*
 * Chooses the time zone for event times by provider: UTC for the operator provider and the device
 * default for any other.
 */
package com.galravo.pelrano.Protocol;

import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;

import logging.LogFormatUtils;

import java.util.TimeZone;

public class TimeUtils {

    public static TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }

    public static TimeZone getAppTimeZone() {
        // The provider is read on every call, so a change in the settings takes effect at once.
        return AppSettings.Provider.PELEPHONE ==  PelraNoApp.getInstance2().getSettings().getProvider()
                ? TimeZone.getTimeZone("UTC") : getDefaultTimeZone();
    }
    
    /**
     * Only the operator provider passes the date through convertToUtc with the device's default
     * zone. Other providers get the value back unchanged.
     */
    public static long toLocalTime(long date) {

        // Operator provider: event date is converted using the default time zone
        return (AppSettings.Provider.PELEPHONE ==  PelraNoApp.getInstance2().getSettings().getProvider())
                ? LogFormatUtils.convertToUtc(date, getDefaultTimeZone()) : date;
    }

}
