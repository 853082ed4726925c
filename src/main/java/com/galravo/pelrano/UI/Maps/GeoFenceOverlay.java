/*
 * Draws a GeoFence on a Google Map as a filled circle plus a pin marker whose info window shows
 * the radius in kilometres. The GeoFence object is the model. The setters write to it, to the
 * CircleOptions and MarkerOptions templates, and to the live Circle and Marker once addTo has
 * placed them, so the overlay can be edited before or after it is shown. The class also acts as
 * the map's InfoWindowAdapter, building a styled view only for its own label marker. It offers
 * helpers for the bounding box and for testing whether a point lies within the radius.
 */
package com.galravo.pelrano.UI.Maps;

import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.GeoFence;
import com.galravo.pelrano.Model.UnitType;

import logging.GeoUtils;

public class GeoFenceOverlay implements GoogleMap.InfoWindowAdapter {
    private CircleOptions circleOptions = null;
    private Circle circle = null;

    private GroundOverlayOptions groundOverlayOptions = null;

    private MarkerOptions labelOptions = null;
    private Marker label = null;

    /**
     * The model that this overlay edits in place; copyOf builds a new overlay over GeoFence.copyOf
     * of this overlay's fence.
     */
    private GeoFence geoFence;

    /**
     * Fill and normal stroke take the same colour; only the selected stroke colour differs.
     */
    private int fillColor = 0;
    private int strokeColor = 0;
    private int selectedStrokeColor = 0;
    private boolean selected = false;

    /**
     * Builds the GeoFence model from an id, a name, the centre and a radius in meters, then goes
     * through the main constructor.
     */
    public GeoFenceOverlay(int id, String name, LatLng center, int radius) {
        this(new GeoFence(id,name,center.latitude,center.longitude,radius));
    }

    public static GeoFenceOverlay copyOf(GeoFenceOverlay from){
        return new GeoFenceOverlay(GeoFence.copyOf(from.getGeoFence()));
    }

    /**
     * Returns the point reached by travelling the given meters along the bearing in degrees from
     * pt; GeoUtils works on {latitude, longitude} arrays.
     */
    private LatLng offsetPoint(LatLng pt, float bearing, int meters){
        double pt1[] = {pt.latitude, pt.longitude};
        double pt2[] = GeoUtils.destinationPoint(pt1, bearing, meters);
        return new LatLng(pt2[0], pt2[1]);
    }

    public GeoFenceOverlay(GeoFence geoFence){
        this.geoFence = geoFence;
        // Fill and stroke both use geofence_fill, so an unselected circle has no contrasting
        // border.
        fillColor = strokeColor = PelraNoApp.getInstance().getResources().getColor(R.color.geofence_fill);
        this.selectedStrokeColor = PelraNoApp.getInstance().getResources().getColor(R.color.geofence_selected);

        //main shape
        this.circleOptions = new CircleOptions();
        this.circleOptions.strokeColor(strokeColor);
        this.circleOptions.strokeWidth(5);
        this.circleOptions.fillColor(fillColor);
        this.circleOptions.zIndex(1);

        //label
        this.labelOptions = new MarkerOptions();
        labelOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_map_point_location));
        labelOptions.flat(true);
        labelOptions.draggable(false);

        // Runs the setters so the templates and the label title are filled from the model; circle
        // and label are still null here, so only the options change.
        this.setCenter(new LatLng(geoFence.latitude, geoFence.longitude));
        this.setRadius(geoFence.radius);
    }

    /**
     * Removes any previous shapes first, so calling addTo twice leaves one circle and one label.
     * The info window opens at once, so the radius text shows without a tap.
     */
    public void addTo(GoogleMap map) {
        removeFrom(map);
        this.circle = map.addCircle(this.circleOptions);
        this.label = map.addMarker(this.labelOptions);
        this.label.showInfoWindow();
    }

    /**
     * Clears the references so that later setters update only the templates until addTo runs
     * again.
     */
    public void removeFrom(GoogleMap map) {
        if(this.circle !=null){
            this.circle.remove();
        }
        this.circle = null;
        if(this.label !=null){
            this.label.remove();
        }
        this.label = null;
    }

    public int getId(){
        // Returns -1 when no model is attached.
        return geoFence == null ? -1 : geoFence.id;
    }

    public String getName(){
        return geoFence.name;
    }

    public LatLng getCenter(){
        return this.circleOptions.getCenter();
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Builds a view only for this overlay's own label marker, matched by marker id. For any other
     * marker it returns null, so the map falls back to getInfoContents, which also returns null,
     * and the default window is used.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View form = null;
        if(marker != null && label != null && TextUtils.equals(marker.getId(), label.getId())){
            // The text view is themed with MapGeoFenceMarkerStyle and shows the marker title,
            // which setRadius fills with the radius text.
            final TextView changeButton = new TextView(new ContextThemeWrapper(PelraNoApp.getInstance().getBaseContext(), R.style.MapGeoFenceMarkerStyle));
            changeButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            changeButton.setText(marker.getTitle());
            form = changeButton;
        }
        return form;
    }

    public int getRadius(){
        // Truncates the circle radius in meters toward zero.
        return (int)this.circleOptions.getRadius();
    }

    public com.galravo.pelrano.Model.GeoFence getGeoFence() {
        return this.geoFence;
    }

    /**
     * The southwest corner comes first, as LatLngBounds requires; the radius is cut to whole
     * meters before the four points are offset.
     */
    public LatLngBounds getBounds(GoogleMap map) {
        // The corners take their latitudes from the points radius meters due south and due north
        // of the center, and their longitudes from the points due west and due east.
        return new LatLngBounds(
                new LatLng(offsetPoint(this.circleOptions.getCenter(), 180f, (int) this.circleOptions.getRadius()).latitude,
                        offsetPoint(this.circleOptions.getCenter(), -90f, (int) this.circleOptions.getRadius()).longitude),
                new LatLng(offsetPoint(this.circleOptions.getCenter(), 0f, (int) this.circleOptions.getRadius()).latitude,
                        offsetPoint(this.circleOptions.getCenter(),  90f, (int) this.circleOptions.getRadius()).longitude)
            );
    }

    public boolean contains(LatLng position) {
        return containsCoordinates(position.latitude, position.longitude);
    }

    /**
     * Location.distanceBetween puts the distance in meters in result[0]. It is truncated before
     * the comparison, so a point 100.9 m away is inside a 100 m fence, and a point exactly on the
     * edge counts as inside.
     */
    public boolean containsCoordinates(double latitude, double longitude) {
        float[] result = new float[3];
        Location.distanceBetween(getCenter().latitude, getCenter().longitude, latitude, longitude, result);
        return getRadius() >= (int) result[0];
    }

    public boolean isSelected(){
        return selected;
    }

    public void setName(String name){
        // A null name is stored as an empty string.
        this.geoFence.name = name == null? "": name;
    }

    /**
     * Updates the model, the live circle and label if placed, and the templates, so a later addTo
     * uses the new centre.
     */
    public void setCenter(LatLng location) {
        this.geoFence.longitude = location.longitude;
        this.geoFence.latitude = location.latitude;

        if (this.circle != null) {
            this.circle.setCenter(location);
        }

        this.circleOptions.center(location);

        if (this.label != null) {
            this.label.setPosition(location);
            // Info window anchors are measured in icon widths, so a horizontal value of 8.0 puts
            // the window eight icon widths to the right of the pin.
            this.label.setInfoWindowAnchor(8.0f, 0.5f);
        }

        this.labelOptions.position(location);
        this.labelOptions.infoWindowAnchor(8.0f, 0.5f);
    }

    public void setRadius(int radius){
        this.geoFence.radius = radius;

        if (this.circle != null) {
            this.circle.setRadius(radius);
        }

        this.circleOptions.radius(radius);

        // Title is the radius converted from meters to kilometres by UnitType.convertValue,
        // followed by a space and the kilometre label.
        final String label =
                UnitType.convertValue(radius, UnitType.METER, UnitType.KILOMETER) +
                " " + UnitType.KILOMETER.getLabel();

        if (this.label != null) {
            this.label.setTitle(label);
            // Showing the info window again makes the map redraw it with the new title.
            this.label.showInfoWindow();
        }

        this.labelOptions.title(label);
    }

    /**
     * Changes only the stroke colour; the fill stays the same.
     */
    public void setSelected(boolean selected){
        int stroke = selected? this.selectedStrokeColor : strokeColor;
        this.selected = selected;

        if (this.circle != null) {
            this.circle.setStrokeColor(stroke);
        }

        this.circleOptions.strokeColor(stroke);
    }

    @Override
    public String toString() {
        // Concatenating with an empty string turns a null fence into the text "null" instead of
        // throwing.
        return "" + geoFence;
    }
}
