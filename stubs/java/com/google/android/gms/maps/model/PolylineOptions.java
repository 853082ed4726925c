// Stand-in for com.google.android.gms.maps.model.PolylineOptions (play-services-maps): the
// settings a polyline is added with (defaults as the real one: black, 10 px).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    float width = 10f;
    Cap startCap;
    Cap endCap;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions color(int color) { this.color = color; return this; }

    public PolylineOptions width(float width) { this.width = width; return this; }

    public PolylineOptions startCap(Cap cap) { this.startCap = cap; return this; }

    public PolylineOptions endCap(Cap cap) { this.endCap = cap; return this; }
}
