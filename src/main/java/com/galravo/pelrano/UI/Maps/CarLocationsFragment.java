/*
 * Shows each device from DeviceManager as a map marker with a floating text label that is kept
 * over its marker's screen position. onMapReady builds the markers array, reusing carLocator for
 * the device it already tracks, attaches a label to each marker, and only then registers for the
 * car-locations sync broadcast. Each broadcast refreshes the markers, moves the labels, turns the
 * selected device's address into a notification and, while follow mode is on, fits the camera
 * around all cars. Camera moves reposition the labels, and touching the map or recentring turns
 * follow mode off.
 */
package com.galravo.pelrano.UI.Maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import logging.LogWriter;

import java.util.logging.Level;

public class CarLocationsFragment extends BaseMapFragment {

	/**
	 * Stays null until onMapReady fills it; setDevice and onCameraMove return early while it is
	 * null.
	 */
	private CarMarker[] markers = null;

	/**
	 * The label is sized to wrap its text (-2 is WRAP_CONTENT) and added hidden to mapView;
	 * updateMarkerPosition shows it once its marker has a position.
	 */
	private TextView createLabelView(String alias) {
		TextView labelView = (TextView) PelraNoApp.getInstance2().
				getInflater(getActivity()).inflate(R.layout.map_label_layout, null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(new FrameLayout.LayoutParams(-2, -2));
		labelView.setLayoutParams(lp);
		labelView.setText(alias);
		labelView.setVisibility(View.GONE);
		mapView.addView(labelView);
		return labelView;
	}

	/**
	 * Converts the marker's coordinates to screen pixels with the map projection and translates
	 * the label from the view's top-left corner; a marker projected to (320, 540) moves its label
	 * 320 px right and 540 px down. A label whose marker has no position stays hidden.
	 */
	private void updateMarkerPosition(CarMarker marker) {
		if (marker == null) return;
		LatLng point_geo = marker.getPosition();
		if (point_geo == null) {
			marker.getInfoView().setVisibility(View.GONE);
			return;
		}
		Point point = getMap().getProjection().toScreenLocation(point_geo);
		marker.getInfoView().setVisibility(View.VISIBLE);
		marker.getInfoView().setTranslationX(point.x);
		marker.getInfoView().setTranslationY(point.y);
	}
	
	@Override
	protected boolean onMapTouch(MotionEvent event){
		// Any touch turns follow mode off, so the next sync broadcast does not pull the camera
		// back through showAllCars.
		setFollowCar(false);
		return super.onMapTouch(event);
	}
	
	@Override
	public void setFollowCar(boolean follow){
		super.setFollowCar(follow);
	}
	
	/**
	 * Makes the marker whose device id matches the current carLocator and adds it to the map;
	 * before onMapReady has built the markers, the call does nothing.
	 */
	@Override
	public void setDevice(Device device){
		if(markers == null) return;
		for(CarMarker marker: markers){
			if(device.getId() == marker.getDeviceId()){
				this.carLocator = marker;
				this.carLocator.addTo(getMap());
				break;
			}
		}
	}

	@Override
	protected void recenterOnCar(){
		setFollowCar(false);
		super.recenterOnCar();
	}
	
	@Override
	public void zoomToDefaultLocation() {
		// The default-location zoom runs only for the provider tested here, and showAllCars
		// returns early for exactly that provider, so at most one of the two camera framings
		// applies.
		if(PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE){
			super.zoomToDefaultLocation();
		}
	}
	
	/**
	 * Receives the sync broadcast registered in onMapReady; any exception during a pass is logged
	 * at SEVERE, which ends that pass without stopping later ones.
	 */
	private final BroadcastReceiver locationSyncReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				for(CarMarker locator: markers){
					locator.refresh();
					updateMarkerPosition(locator);
				}
				resolveDeviceAddress(DeviceManager.getInstance().getSelectedDevice());
				if(isFollowCar()){
					showAllCars();
				}
			}catch(Exception e){
				LogWriter.logException(Level.SEVERE, "Unable to update car locations ", e);
			}
		}
	};

	/**
	 * Resolves the device's current location to an address in the background and shows it as a
	 * notification under the localized title, using the first result; a null device or location
	 * skips the lookup, and errors reading the result are only logged as warnings.
	 */
	public void resolveDeviceAddress(Device device){
		if((device != null) && (device.getLocation() != null)){
			new AsyncCarLocationAddressResolver(){
				@Override
				protected void onPostExecute(CarLocation[] result) {
					try{
						showNotification(TextBundleManager.getInstance().getText2(R.string.map_car_locations_notification_title), result[0].address);
					}catch(Exception e){
						LogWriter.logExceptionTag(Level.WARNING, "Unable to resolve car address", e, "CarLocationsFragment");
					}
				}
				
			}.execute(device.getLocation());
		}
	}

	public void showAllCars(){
		if(PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE) return;
		try{
			// Only markers with a known position go into the bounds; if none do, build() throws
			// and the catch logs it.
			LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
			for(CarMarker locator: markers){
				if(locator.getPosition() != null)
					latLngBuilder.include(locator.getPosition());
			}
			LatLngBounds bounds = latLngBuilder.build();
			// 200 is the padding in pixels kept between the bounds and the map edges.
			animateMap(CameraUpdateFactory.newLatLngBounds(bounds, 200));
		}catch(Exception e){
			LogWriter.logExceptionTag(Level.WARNING, "Unable to show all cars", e, "CarLocationsFragment");
		}
	}

	@Override
	public void onCameraMove() {
		if(markers == null) return;
		// Screen positions change on every pan or zoom, so each label is projected again.
		for(CarMarker marker: markers){
			updateMarkerPosition(marker);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationSyncReceiver);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);
		// Follow mode starts on, so the first sync broadcast frames all the cars.
		setFollowCar(true);
		resolveDeviceAddress(DeviceManager.getInstance().getSelectedDevice());
		try{
			markers = new CarMarker[DeviceManager.getInstance().size()];
			for(int index=0;index<markers.length;index++){
				Device device = DeviceManager.getInstance().getActiveDevice(index);
				// The device already tracked by carLocator keeps that marker instead of getting a
				// second one; every other device gets a new marker added to the map, and each slot
				// gets a label with its device's alias.
				if(device.getId() == carLocator.getDeviceId()){
					markers[index] = carLocator;
				}else{
					markers[index] = new CarMarker(device);
					markers[index].addTo(googleMap);
				}
				markers[index].setInfoView(createLabelView(DeviceManager.getInstance().getActiveDevice(index).getAlias()));
			}
			// The receiver is registered only after every slot of markers is filled, since
			// onReceive walks the whole array.
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationSyncReceiver,
					new IntentFilter("com.galravo.pelrano.ACTION_CAR_LOCATIONS_SYNC"));
		}catch(Exception e){
		}
	}
}
