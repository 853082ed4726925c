/*
 * Hosts the geofence map fragment and feeds it the geofences carried in the app settings: the
 * fences are set to null when a settings load starts and replaced by the received list when the
 * settings arrive, while each car selection is passed to the fragment after the base class has
 * handled it.
 */
package com.galravo.pelrano.UI.Maps;

import android.os.Bundle;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;

import activity.AbstractSideBarActivity;

public class GeoFenceActivity extends AbstractSideBarActivity {

    private GeoFenceMapFragment geoFenceFragment = null;

    @Override
    protected void onSettingsError(ResponseError error, Exception exception) {
        super.onSettingsError(error, exception);
    }

    @Override
    protected void onSettingsStart() {
        super.onSettingsStart();
        // Runs before the settings arrive, so the fragment holds null until onSettingsReceived
        // supplies the list; geoFenceFragment has to be set by onContentReady first.
        geoFenceFragment.loadFences(null);
    }

    @Override
    protected void onSettingsReceived(AppSettingsTransport settings) {
        super.onSettingsReceived(settings);
        geoFenceFragment.loadFences(settings.getGeofences());
    }

    @Override
    protected void onDeviceSelected(Device activeDevice) {
        super.onDeviceSelected(activeDevice);
        geoFenceFragment.setDevice(activeDevice);
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setContentView(R.layout.map_geofence_activity);
        geoFenceFragment = (GeoFenceMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        setTitle(R.string.map_menu_trip_geofence_title);
    }
}
