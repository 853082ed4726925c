// Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaLocation (play-services-maps):
// where a street view panorama stands.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(LatLng position, String panoId) {
        this.position = position;
        this.panoId = panoId;
    }
}
