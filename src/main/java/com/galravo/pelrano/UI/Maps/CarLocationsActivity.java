/*
 * Hosts the map fragment that shows the reported locations of the cars, with the sidebar's car
 * picker enabled; a chosen car is passed to the fragment before the base activity handles the
 * selection.
 */
package com.galravo.pelrano.UI.Maps;

import android.os.Bundle;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Device;

import activity.AbstractSideBarActivity;

/**
 * Implements map activity for showing current cars reported locations
 */
public class CarLocationsActivity extends AbstractSideBarActivity {

	CarLocationsFragment carLocationsFragment = null;
	
	@Override
	protected int getBaseFlags() {
		return 8;
	}

	@Override
	protected boolean isCarSelectionShown() {
		return true;
	}
	
	@Override
	protected void onDeviceSelected(Device device){
		// carLocationsFragment is assigned only in onContentReady, so a selection has to arrive
		// after the content has been set.
		carLocationsFragment.setDevice(device);
		super.onDeviceSelected(device);
	}

	@Override
	protected void onContentReady(Bundle savedInstanceState) {
		setContentView(R.layout.map_show_all_cars_activity);
		carLocationsFragment = (CarLocationsFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
	}
}
