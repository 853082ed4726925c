// Stand-in for com.google.android.libraries.places.compat.Places (places-compat): hands out the
// geo data client, which here works over android.location.Geocoder.
package com.google.android.libraries.places.compat;

import android.content.Context;

public class Places {
    public static GeoDataClient getGeoDataClient(Context context) {
        return new GeoDataClient(context);
    }
}
