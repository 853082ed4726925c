/*
 * Wraps a Google Maps marker that shows a device's car icon at its last known location. All
 * settings are kept in MarkerOptions so they exist before the marker is on a map. addTo creates
 * the live Marker from them, and updatePosition writes to both the options and the live marker so
 * the two stay in step. A position of exactly (0,0) means unknown: the marker is hidden and
 * getPosition returns null.
 */
package com.galravo.pelrano.UI.Maps;

import android.util.TypedValue;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.Device;

import logging.LogWriter;

import java.util.logging.Level;

public class CarMarker {
    /**
     * Computed once when the class loads by converting 20 dp to pixels at the app's display
     * density; for example, it is 40 px at density 2.0.
     */
    private static final float iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, PelraNoApp.getInstance().getResources().getDisplayMetrics());

    private final Device device;
    private MarkerOptions markerOptions = new MarkerOptions();
    private Marker marker = null;
    private TextView infoView = null;
    /**
     * Resource id of the icon last requested, so updateDevice can skip reloading when the device's
     * symbol has not changed; -1 means none yet.
     */
    private int iconResource = -1;
    /**
     * Visibility the caller wants; the marker is shown only when this is true and a non-zero
     * position is known. Nothing in this class sets it away from true.
     */
    private boolean visible = true;

    public CarMarker(Device device) {
        this.device = device;
        loadIcon(device);
        markerOptions.position(new LatLng(0.0, 0.0));
        markerOptions.zIndex(Float.MIN_NORMAL);
        markerOptions.visible(false); //because lat/long not yet known
        markerOptions.flat(true); //glue icon to ground
        markerOptions.anchor(0.5f, 0.5f);
        // Applies the device's current location, if it has one, so the marker becomes visible at
        // once when the position is already known.
        refresh();
    }

    private void loadIcon(Device device){
        try {
            // The assignment inside the call records the resource id before decoding, so
            // iconResource is updated even if loading the bitmap then fails.
            final BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(iconResource = device.getCarSymbolDrawableResourceId());
            markerOptions.icon(bitmap);
        } catch (Exception e) {
            LogWriter.logException(Level.SEVERE, "Failed to load car bitmap form resource", e);
        }
    }

    /**
     * Removes any earlier marker first, so re-adding the same CarMarker does not leave two copies
     * on the map.
     */
    public void addTo(GoogleMap map){
        if (map != null) {
            removeMarker(map);
            marker = map.addMarker(markerOptions);
        }
    }

    public void removeMarker(GoogleMap map){
        if(marker != null){
            marker.remove();
        }
    }

    public long getDeviceId(){
        return device==null? -1 : device.getId();
    }

    public TextView getInfoView() {
        return infoView;
    }

    public LatLng getPosition(){
        // Reads the live marker once it is on a map, and the pending options before that.
        final LatLng position  = marker != null? marker.getPosition(): markerOptions.getPosition();
        return !position.equals(new LatLng(0,0))? position : null;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setInfoView(TextView infoView) {
        this.infoView = infoView;
    }

    public void updatePosition(LatLng position, float rotation) {
        markerOptions.position(position);
        markerOptions.flat(true);
        markerOptions.rotation(rotation);
        // A position of exactly latitude 0 and longitude 0 is hidden whatever visible says, since
        // that is the placeholder the constructor sets.
        markerOptions.visible(position.latitude != 0 || position.longitude != 0 ? visible:false);

        if (marker != null) {
            marker.setPosition(position);
            marker.setRotation(rotation);
            marker.setVisible(position.latitude != 0 || position.longitude != 0 ? visible:false);
        }
    }

    /**
     * Returns true only when the icon resource differs and was reloaded. Only markerOptions gets
     * the new icon, so it reaches the map on the next addTo. The stored device is not replaced.
     */
    public boolean updateDevice(Device device){
        if(device.getCarSymbolDrawableResourceId() == iconResource){
            return false;
        }

        loadIcon(device);

        return true;
    }

    /**
     * Does nothing when there is no device or the device has no location yet.
     */
    public void refresh(){
        if(device == null) {
            return;
        }

        final CarLocation location = device.getLocation();
        if(location == null){
            return;
        }

        updatePosition(location.toLatLng(), location.bearing);
    }
}
