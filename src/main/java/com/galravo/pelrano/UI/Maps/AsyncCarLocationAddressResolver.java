/*
 * Resolves a street address for each CarLocation on a background thread, writes it into the
 * location's address field and returns the same array. Each location is first looked up in the
 * MapsDBHelper cache by latitude and longitude. The Android Geocoder is queried only on a cache
 * miss, and any address it finds is saved back so later lookups hit the cache. The two static
 * counters are shared by every instance and only feed the log line written after each lookup.
 */
package com.galravo.pelrano.UI.Maps;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.maps.MapsDBHelper;

import logging.LogWriter;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

public class AsyncCarLocationAddressResolver extends AsyncTask<CarLocation, Void, CarLocation[]> {
    private CarLocation[] locations = null;
    private static int dbHitCount = 0;
    private static int geocoderHitCount = 0;

    /**
     * Never throws: a failure in the cache or the geocoder is logged, and the location keeps
     * whatever address it already had. The finally block logs the running counts even on the early
     * return for a cache hit.
     */
    private void resolveAddress(CarLocation location) {
        try {
            final MapsDBHelper db = MapsDBHelper.getInstance(PelraNoApp.getInstance());

            final String cachedAddress = db.getAddress(location.getLatitude(), location.getLongitude());
            // A null or empty cached value counts as a miss, so a blank address stored in the
            // cache leads to a fresh geocoder query.
            if(!TextUtils.isEmpty(cachedAddress)){
                dbHitCount++;
                location.address = cachedAddress;
                return;
            } else {
                geocoderHitCount++;
            }

            // The geocoder locale comes from the app's configured language, not from the device
            // default, so the returned address lines follow that setting.
            final Geocoder geocoder = new Geocoder(PelraNoApp.getInstance(), new Locale(PelraNoApp.getInstance2().getProperties().getLanguage().resolveCode(true)));
            // Asks for at most one result; this call can block on network I/O, which is why it is
            // reached only from doInBackground.
            final List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                location.address = getAddressText(addresses.get(0));
                db.saveAddress(location.getLatitude(), location.getLongitude(), location.address);
            } else {
                LogWriter.logCaller(Level.WARNING, "Address not found for location" + location, "AsyncCarLocationAddressResolver");
            }

        } catch (Exception e) {
            LogWriter.logExceptionTag(Level.WARNING, "Unable to resolve location for: " + location, e, "AsyncCarLocationAddressResolver");
        } finally {
            LogWriter.logCaller(Level.INFO, "### Addresses(" + location + ") from DB = " + dbHitCount + ", GGLE = " + geocoderHitCount, "AsyncCarLocationAddressResolver");
        }
    }

    /**
     * Resolves the locations one after another in argument order and hands the same array, changed
     * in place, on to onPostExecute.
     */
    @Override
    protected CarLocation[] doInBackground(CarLocation... target) {
        for (CarLocation location : target) {
            this.resolveAddress(location);
        }
        return target;
    }

    /**
     * Uses only the first address line; a subclass can override this to format the Address
     * differently.
     */
    protected String getAddressText(Address address) {
        return address.getAddressLine(0);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
