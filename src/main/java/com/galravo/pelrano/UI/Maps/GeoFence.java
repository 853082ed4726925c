/*
 * Wraps a model geofence for display on a Google map as a circle with a centre marker whose title
 * shows the radius in kilometres. CircleOptions and MarkerOptions hold the current centre, radius,
 * colours and title. While the fence is attached, the live Circle and Marker are also kept. Every
 * setter updates the model object, the options and any live objects together, so attaching again
 * reproduces the current state. The class also serves as an info-window adapter for its own
 * marker, reports its bounds, and tests whether a point lies within the radius.
 */
package com.galravo.pelrano.UI.Maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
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
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.UnitType;
import com.galravo.pelrano.R;
import com.galravo.utils.LatLonUtils;

public class GeoFence implements IMapAttachable, GoogleMap.InfoWindowAdapter{
    /**
     * The model object; setPosition, setRadius and setName write through to it so that it matches
     * what is drawn.
     */
    private com.galravo.pelrano.Model.GeoFence mFenceTransport = null;
    private CircleOptions mCircleOptions = null;
    private Circle mCircle = null;
    private GroundOverlayOptions mGroundOverlayOptions = null;
    private MarkerOptions mMarkerOptions = null;
    private Marker mMarker = null;
    /**
     * Fill and normal stroke share one resource colour; selectionColor replaces only the stroke
     * while the fence is selected.
     */
    private int fillColor = 0;
    private int strokeColor = 0;
    private int selectionColor = 0;
    private boolean isSelected = false;

    /**
     * setPosition and setRadius run last because they write into the options built above; no live
     * circle or marker exists yet, so only the options and the model change.
     */
    public GeoFence(com.galravo.pelrano.Model.GeoFence fence) {
        this.mFenceTransport = fence;
        fillColor = PelraNoApp.getInstance().getResources().getColor(R.color.geofence_fill);
        strokeColor = fillColor;
        selectionColor = PelraNoApp.getInstance().getResources().getColor(R.color.geofence_selected);
        mCircleOptions = new CircleOptions();
        mCircleOptions.strokeColor(strokeColor);
        mCircleOptions.strokeWidth(5.0f);
        mCircleOptions.fillColor(fillColor);
        mCircleOptions.zIndex(1.0f);

        mMarkerOptions = new MarkerOptions();
        mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_map_point_location));
        mMarkerOptions.flat(true);
        mMarkerOptions.draggable(false);

        setPosition(new LatLng(fence.latitude, fence.longitude));
        setRadius(fence.radius);
    }

    /**
     * Creates a new model fence from the arguments and delegates to the model-based constructor.
     */
    public GeoFence(int id, String name, LatLng position, int radius){
        this(new com.galravo.pelrano.Model.GeoFence(id, name, position.latitude, position.longitude, radius));
    }

    /**
     * Returns the point radius metres from pos along the given bearing, as computed by
     * LatLonUtils.
     */
    private LatLng getPosition(LatLng pos, float bearing, int radius){
        double[] pt = LatLonUtils.getLocation(new double[]{pos.latitude, pos.longitude}, bearing, radius);
        return new LatLng(pt[0], pt[1]);
    }

    private Bitmap stringToBitmap(String strSource){
        Paint paint_thick = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_thick.setTextSize(100);
        paint_thick.setColor(PelraNoApp.getInstance().getResources().getColor(R.color.black));
        paint_thick.setStyle(Paint.Style.FILL);
        paint_thick.setTypeface(Typeface.DEFAULT_BOLD);

        //Get the thick text width value
        float stroke_width_thick = paint_thick.measureText(strSource);

        //Draw the text on bitmap
        Bitmap bm = Bitmap.createBitmap(Math.round(stroke_width_thick), 100, Bitmap.Config.ARGB_8888);
        Canvas	canvas_text = new Canvas(bm);
        canvas_text.drawText(strSource, 0, 100, paint_thick);

        return bm;
    }

    @Override
    public void attachToMap(GoogleMap map) {
        // Removing any existing circle and marker first means repeated attach calls never leave
        // duplicates on the map.
        detachFromMap(map);
        // create new
        this.mCircle = map.addCircle(mCircleOptions);
        this.mMarker = map.addMarker(mMarkerOptions);
        // The info window opens at once, so the radius title is visible without a tap.
        this.mMarker.showInfoWindow();
    }

    @Override
    public void detachFromMap(GoogleMap map) {
        // Removal is skipped when nothing is attached, and both fields are cleared so setters stop
        // updating objects that have been removed.
        if (this.mCircle != null) {
            this.mCircle.remove();
        }
        this.mCircle = null;
        if (this.mMarker != null){
            this.mMarker.remove();
        }
        this.mMarker = null;
    }

    @Override
    public LatLngBounds getViewBounds(GoogleMap map) {
        // Takes the latitudes of points radius metres south (180) and north (0) of the center and
        // the longitudes of points west (-90) and east (+90); the radius is cut to whole metres.
        LatLng sw = new LatLng(getPosition(mCircleOptions.getCenter(), 180, (int)mCircleOptions.getRadius()).latitude,
                getPosition(mCircleOptions.getCenter(), -90, (int)mCircleOptions.getRadius()).longitude);
        LatLng ne = new LatLng(getPosition(mCircleOptions.getCenter(), 0, (int)mCircleOptions.getRadius()).latitude,
                getPosition(mCircleOptions.getCenter(), -90 + 180, (int)mCircleOptions.getRadius()).longitude);
        LatLngBounds bounds = new LatLngBounds(sw, ne);
        return bounds;
    }

    public boolean isLocationInside(LatLng location) {
        return isPositionInside(location.latitude, location.longitude);
    }

    public boolean isPositionInside(double latitude, double longitude ) {
        // distanceBetween puts the distance in metres into element 0; the extra slots hold
        // bearings and are not read.
        float[] distanceMetres = new float[3];
        Location.distanceBetween(getPosition().latitude, getPosition().longitude, latitude, longitude, distanceMetres);
        // The distance is truncated to whole metres before comparing; for example, with radius 100
        // a point 100.9 m away counts as 100 m and is inside.
        return getRadius() >= (int)distanceMetres[0];
    }

    /**
     * The radius is applied to the model, the live circle (if any) and the options, so the next
     * attach keeps it.
     */
    public void setRadius(int radius){
        this.mFenceTransport.radius = radius;
        if (this.mCircle != null) {
            this.mCircle.setRadius(radius);
        }
        this.mCircleOptions.radius(radius);
        // The title shows the radius converted from metres to kilometres, followed by the
        // kilometre label.
        String title = UnitType.conversion(radius, UnitType.METER, UnitType.KILOMETER) + " " + UnitType.KILOMETER.getLabel();
        if (this.mMarker != null) {
            this.mMarker.setTitle(title);
            // The info window is shown again so the updated title appears on screen.
            this.mMarker.showInfoWindow();
        }
        this.mMarkerOptions.title(title);

    }
    /**
     * Reads the radius from the options, truncated to an int.
     */
    public int getRadius(){
        return (int)mCircleOptions.getRadius();
    }

    /**
     * The live marker and circle are moved only when attached; the options always change so a
     * later attach uses the new centre.
     */
    public void setPosition(LatLng location){
        this.mFenceTransport.longitude = location.longitude;
        this.mFenceTransport.latitude = location.latitude;

        if (this.mCircle != null) {
            this.mCircle.setCenter(location);
        }
        this.mCircleOptions.center(location);
        if (this.mMarker != null) {
            this.mMarker.setPosition(location);
            // Anchor units are fractions of the marker icon, so 8.0 places the info window eight
            // icon widths to the right, at half height.
            this.mMarker.setInfoWindowAnchor(8.0f, 0.5f);
        }
        this.mMarkerOptions.position(location);
        this.mMarkerOptions.infoWindowAnchor(8.0f, 0.5f);
    }

    public LatLng getPosition(){
        return mCircleOptions.getCenter();
    }

    /**
     * Returns -1 when there is no model fence.
     */
    public int getId(){
        return mFenceTransport == null ? -1 : mFenceTransport.id;
    }

    /**
     * Selection changes only the stroke colour; the fill stays the same.
     */
    public void setSelected(boolean toSelect){
        final int stroke = toSelect ? selectionColor : strokeColor;
        isSelected = toSelect;
        if (this.mCircle != null) {
            this.mCircle.setStrokeColor(stroke);
        }
        this.mCircleOptions.strokeColor(stroke);
    }

    public boolean isSelected(){
        return isSelected;
    }

    public String getName() {
        return mFenceTransport.name;
    }

    public void setName(String name) {
        // A null name is stored as an empty string.
        mFenceTransport.name = name != null ? name : "";
    }

    public com.galravo.pelrano.Model.GeoFence getTransportFence(){ return mFenceTransport; }

    /**
     * The copy gets its own model object and starts detached and unselected, with colours read
     * again from resources.
     */
    public static GeoFence cloneFence(final GeoFence source) {
        com.galravo.pelrano.Model.GeoFence fenceTransport = com.galravo.pelrano.Model.GeoFence.cloneGeofence(source.getTransportFence());
        return new GeoFence(fenceTransport);
    }

    @Override
    public String toString(){
        return mFenceTransport + "";
    }

    /**
     * A view is built only for this fence's own marker, matched by marker id; other markers get
     * null, and the map then falls back to getInfoContents or its default window.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View result = null;
        if (marker != null) {
            if (this.mMarker != null) {
                if (TextUtils.equals(marker.getId(), this.mMarker.getId())) {
                    TextView txtv = new TextView(new ContextThemeWrapper(PelraNoApp.getInstance().getBaseContext(), R.style.MapGeoFenceMarkerStyle));
                    txtv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    txtv.setText(marker.getTitle());
                    result = txtv;
                }
            }
        }
        return result;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null leaves the contents to the map's default rendering.
        return null;
    }
}
