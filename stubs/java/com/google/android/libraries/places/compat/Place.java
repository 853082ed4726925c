// Stand-in for com.google.android.libraries.places.compat.Place (places-compat): a place found by
// Geocoder. A Geocoder address is a point, so the viewport is that point.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class Place {
    private final LatLng latLng;

    Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLngBounds getViewport() {
        return new LatLngBounds(latLng, latLng);
    }
}
