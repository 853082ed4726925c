/*
 * Time zone helpers chosen by the configured provider. For PELEPHONE the server zone is UTC and
 * server times are converted to device-local millis. For any other provider the device default
 * zone is used, and millis pass through unchanged.
 */
package com.galravo.pelrano.Protocol;

import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.CarODBSettings;
import com.galravo.utils.Utils;

import java.util.TimeZone;

public class GlobalDefs {

    public static TimeZone getServerTimeZone(){
        CarODBSettings settings = PelraNoApp.getInstance().getSettings();

        switch (settings.getProvider()) {

            case PELEPHONE: return TimeZone.getTimeZone("UTC");
        }

        return TimeZone.getDefault();
    }

    public static TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }

    public static long toLocalMillis(long millis) {
        CarODBSettings settings = PelraNoApp.getInstance().getSettings();

        switch (settings.getProvider()) {
            case PELEPHONE:
                // PELEPHONE times are converted to the device time zone
                return Utils.toLocalMillis(millis, getDefaultTimeZone());
        }

        return millis;
    }

}
