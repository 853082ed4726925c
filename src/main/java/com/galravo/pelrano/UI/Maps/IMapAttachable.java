/*
 * Contract for map overlays that can add themselves to a GoogleMap, remove themselves from it, and
 * report the geographic bounds they cover.
 */
package com.galravo.pelrano.UI.Maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

public interface IMapAttachable {

    void attachToMap(final GoogleMap map);
    void detachFromMap(final GoogleMap map);
    LatLngBounds getViewBounds(final GoogleMap map);
}
