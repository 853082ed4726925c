/*
 * Draws a route on a Google Map as a round-capped polyline, with a start pin at the first point
 * and an end pin at the last. The constructor builds everything up front into PolylineOptions and
 * MarkerOptions, plus a LatLngBounds covering all points. addTo turns these templates into live
 * map objects, and removeFrom takes them off again. A route can be built from road points, a
 * LatLng list, or just two points.
 */
package com.galravo.pelrano.UI.Maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;

import roads.RoadPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RouteOverlay {

    private Polyline polyline;
    private MarkerOptions startMarkerOptions = new MarkerOptions();
    private Marker startMarker = null;
    private MarkerOptions endMarkerOptions = new MarkerOptions();
    private Marker endMarker = null;

    /**
     * Bounds covering every point, computed once in the constructor and returned as-is by
     * getBounds.
     */
    private LatLngBounds bounds = null;

    private PolylineOptions polylineOptions;

    /**
     * setVisible applies this flag only to the end pin.
     */
    private boolean visible = false;

    public RouteOverlay(ArrayList<RoadPoint> points) {
        this(toLatLngs(points));
    }

    /**
     * A null list becomes an empty list. Each RoadPoint contributes its coordinates in the same
     * order.
     */
    private static List<LatLng> toLatLngs(ArrayList<RoadPoint> points) {
        if (points == null) {
            return new ArrayList<>(0);
        }

        final ArrayList<LatLng> latlngs = new ArrayList<>(points.size());

        for (RoadPoint point : points) {
            latlngs.add(new LatLng(point.coordinates.latitude, point.coordinates.longitude));
        }
        return latlngs;
    }

    public RouteOverlay(List<LatLng> latLngs) {
        this(latLngs, true,  PelraNoApp.getInstance().getResources().getColor(R.color.route));
    }

    /**
     * A two-point route drawn in colour 0, which is fully transparent in ARGB, so only the two
     * pins show.
     */
    public RouteOverlay(LatLng start, LatLng end) {
        this(Arrays.asList(start, end), true, 0);
    }

    /**
     * latlngs must be non-null and hold at least one point, because LatLngBounds.Builder.build
     * throws IllegalStateException when nothing was included.
     */
    public RouteOverlay(List<LatLng> latlngs, boolean visible, int color) {
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        final Iterator<LatLng> itor = latlngs.iterator();
        while (itor.hasNext()) {
            LatLng existing = itor.next();
            builder.include(existing);
        }
        bounds = builder.build();

        polylineOptions = new PolylineOptions();
        polylineOptions.addAll(latlngs);
        polylineOptions.color(color);
        polylineOptions.startCap(new RoundCap());
        polylineOptions.endCap(new RoundCap());
        polylineOptions.width(10);

        // The start pin is anchored at its bottom centre (0.5, 1), so the pin tip sits on the
        // first point.
        if(latlngs.size()>0) {
            {
                //start marker
                startMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_map_point_location));
                startMarkerOptions.position(latlngs.get(0));
                startMarkerOptions.anchor(0.5f, 1);
            }
        }

        // With fewer than two points the end options get no position and visibility is forced off;
        // addTo then skips the end marker.
        if(latlngs.size()>1){
            {
                //end marker
                endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_map_point_location_end));
                endMarkerOptions.anchor(0.5f,1);
                endMarkerOptions.position(latlngs.get(latlngs.size() - 1));
            }
            setVisible(visible);
        } else {
            setVisible(false);
        }
    }

    /**
     * Clears earlier map objects first. The end marker is added only when its options got a
     * position, which needs at least two route points.
     */
    public void addTo(GoogleMap map) {
        removeFrom(map);
        this.polyline = map.addPolyline(polylineOptions);
        this.startMarker = map.addMarker(startMarkerOptions);
        this.endMarker = endMarkerOptions.getPosition() != null ? map.addMarker(endMarkerOptions) : null;
    }

    public void removeFrom(GoogleMap map) {
        if (polyline != null)
            polyline.remove();
        if (startMarker != null)
            startMarker.remove();
        if(startMarker != null)
            startMarker.remove();
        if(endMarker != null)
            endMarker.remove();
    }

    /**
     * Returns null for a route of fewer than two points.
     */
    public LatLng getEndPosition() {
        return endMarkerOptions.getPosition();
    }

    public LatLngBounds getBounds(GoogleMap map) {
        return bounds;
    }

    /**
     * Updates the template and, once added, the live end marker, so the setting survives a later
     * addTo.
     */
    public void setVisible(boolean visible){
        this.visible = visible;
        this.endMarkerOptions.visible(visible);
        if(endMarker != null){
            this.endMarker.setVisible(visible);
        }
    }
}
