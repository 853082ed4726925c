// Stand-in for com.google.android.gms.location.FusedLocationProviderClient
// (play-services-location): hands on to Android's LocationManager. High accuracy requests use the
// GPS provider (the network provider when GPS is off); other priorities the network provider
// (GPS when the network provider is off). Registrations are kept per callback for the whole
// process, as Play services keeps them, so any client instance can remove them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> registrations =
            Collections.synchronizedMap(new HashMap<LocationCallback, LocationListener>());

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null) source.setResult(network);
            else if (network == null) source.setResult(gps);
            else source.setResult(gps.getTime() >= network.getTime() ? gps : network);
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String provider = providerFor(request);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        try {
            LocationListener old = registrations.remove(callback);
            if (old != null) locationManager.removeUpdates(old);
            locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
                    listener, looper);
            registrations.put(callback, listener);
            source.setResult(null);
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        LocationListener listener = registrations.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        source.setResult(null);
        return source.getTask();
    }

    private String providerFor(LocationRequest request) {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            return gps || !network ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        }
        return network || !gps ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    }
}
