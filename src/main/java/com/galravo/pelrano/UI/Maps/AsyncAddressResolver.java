/*
 * Fills the address field of every CarLocation handed to the task on a background thread and
 * returns the same array, changed in place. Each location is looked up first in a local cache
 * keyed by its coordinates; on a miss it goes to the platform Geocoder, and a found address is
 * saved back to the cache. Two static counters, shared by all instances, count cache hits and
 * Geocoder lookups for logging.
 */
package com.galravo.pelrano.UI.Maps;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.maps.MapsDBHelper;
import com.galravo.utils.VayoLog;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

public class AsyncAddressResolver extends AsyncTask<CarLocation, Void, CarLocation[]> {
    private static final String LOG_TAG = "AsyncCarLocationAddressResolver";
    private CarLocation[] mCarLocations = null;
    /**
     * These counters are static, so they accumulate across every task run in the process, not per
     * task.
     */
    private static int DB_COUNTER = 0;
    private static int GOOGLE_COUNTER = 0;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected CarLocation[] doInBackground(CarLocation... carLocations) {
        // Locations are handled one after another; resolveAddress catches its own exceptions, so
        // one failure does not stop the rest.
        for (CarLocation loc : carLocations) {
            resolveAddress(loc);
        }
        return carLocations;
    }

    private void resolveAddress(CarLocation location) {
        try {
            final MapsDBHelper mapDb = MapsDBHelper.getInstance(PelraNoApp.getInstance());
            String addrDb = mapDb.getAddress(location.getLatitude(), location.getLongitude());
            // A null or empty cached string counts as a cache miss.
            if (!TextUtils.isEmpty(addrDb)) {
                DB_COUNTER++;
                location.address = addrDb;
                return;
            } else {
                GOOGLE_COUNTER++;
                // The Geocoder's locale follows the language set in the app's properties.
                Geocoder gcd = new Geocoder(PelraNoApp.getInstance(), new Locale(PelraNoApp.getInstance().getProperties().getLanguage().getName(true)));
                // Asks for at most one result; network or service failures raise exceptions that
                // the catch below logs.
                List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    location.address = formatAddress(addresses.get(0));
                    // Only successful lookups are cached, so an address that is not found is
                    // queried again on the next call.
                    mapDb.saveAddress(location.getLatitude(), location.getLongitude(), location.address);
                } else {
                    VayoLog.log(Level.WARNING, "Address not found for location" + location, LOG_TAG);
                }
            }
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to resolve location for: " + location, e, LOG_TAG);
        }
        finally {
            // The finally block runs even after the early return on a cache hit, so every location
            // logs the running totals.
            VayoLog.log(Level.INFO, "### Addresses(" + location + ") from DB = " + DB_COUNTER + ", GGLE = " + GOOGLE_COUNTER, LOG_TAG);
        }
    }

    /**
     * Uses only the first address line; this method is protected, so a subclass can change the
     * format.
     */
    protected String formatAddress(Address addr){
        return addr.getAddressLine(0);
    }
}
