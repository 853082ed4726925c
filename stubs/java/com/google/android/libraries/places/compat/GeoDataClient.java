// Stand-in for com.google.android.libraries.places.compat.GeoDataClient (places-compat): hands on
// to android.location.Geocoder on a worker thread (its listener form from API 33, the blocking form
// before). Predictions are the addresses getFromLocationName finds for the query (inside the
// bounds when given, in the filter's country when it names one); a place id ("latitude,longitude",
// see AutocompletePrediction) is looked up with getFromLocation. Geocoder failures fail the task.
package com.google.android.libraries.places.compat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GeoDataClient {
    private static final int MAX_RESULTS = 5;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GeoDataClient");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;

    GeoDataClient(Context context) {
        this.context = context;
    }

    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(
            final String query, final LatLngBounds bounds, final AutocompleteFilter filter) {
        final TaskCompletionSource<AutocompletePredictionBufferResponse> source = new TaskCompletionSource<>();
        worker.execute(() -> {
            try {
                List<Address> found = lookUp(query, bounds, 0, 0, MAX_RESULTS);
                List<AutocompletePrediction> predictions = new ArrayList<>();
                String country = filter == null ? null : filter.country;
                if (found != null) {
                    for (Address address : found) {
                        if (!address.hasLatitude() || !address.hasLongitude()) continue;
                        if (!TextUtils.isEmpty(country) && !country.equalsIgnoreCase(address.getCountryCode())) continue;
                        predictions.add(new AutocompletePrediction(address, query));
                    }
                }
                source.setResult(new AutocompletePredictionBufferResponse(predictions));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    public Task<PlaceBufferResponse> getPlaceById(final String... placeIds) {
        final TaskCompletionSource<PlaceBufferResponse> source = new TaskCompletionSource<>();
        worker.execute(() -> {
            try {
                List<Place> places = new ArrayList<>();
                for (String placeId : placeIds) {
                    String[] latLng = placeId.split(",");
                    List<Address> found = lookUp(null, null,
                            Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), 1);
                    if (found == null || found.isEmpty()) continue;
                    Address address = found.get(0);
                    if (!address.hasLatitude() || !address.hasLongitude()) continue;
                    places.add(new Place(new LatLng(address.getLatitude(), address.getLongitude())));
                }
                source.setResult(new PlaceBufferResponse(places));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** By name when query is given (within bounds if given), else by the point. */
    @SuppressWarnings("deprecation")
    private List<Address> lookUp(String query, LatLngBounds bounds, double latitude, double longitude, int max)
            throws IOException, InterruptedException {
        Geocoder geocoder = new Geocoder(context);
        if (Build.VERSION.SDK_INT < 33) {
            if (query == null) return geocoder.getFromLocation(latitude, longitude, max);
            if (bounds == null) return geocoder.getFromLocationName(query, max);
            return geocoder.getFromLocationName(query, max, bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude);
        }
        final List<List<Address>> result = new ArrayList<>();
        final String[] error = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                result.add(addresses);
                done.countDown();
            }

            @Override
            public void onError(String message) {
                error[0] = message == null ? "Geocoder failed" : message;
                done.countDown();
            }
        };
        if (query == null) geocoder.getFromLocation(latitude, longitude, max, listener);
        else if (bounds == null) geocoder.getFromLocationName(query, max, listener);
        else geocoder.getFromLocationName(query, max, bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude, listener);
        if (!done.await(60, TimeUnit.SECONDS)) throw new IOException("Geocoder timed out");
        if (error[0] != null) throw new IOException(error[0]);
        return result.get(0);
    }
}
