// Stand-in for com.google.android.libraries.places.compat.PlaceBufferResponse (places-compat):
// the places of one request.
package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.List;

public class PlaceBufferResponse {
    private final List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = new ArrayList<>(places);
    }

    public int getCount() { return places.size(); }

    public Place get(int index) { return places.get(index); }
}
