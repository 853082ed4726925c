/*
 * Shows one trip on the route map in the stand-alone style, with the car picker hidden. Each time
 * the activity starts, it takes the trip from the EXTRA_TRIP_HEADER extra and titles the screen
 * with the date of the trip's last location. Without that extra it sends a GET TripRequest and,
 * when the request ends, binds the returned trip and sets the title the same way.
 */
package com.galravo.pelrano.UI.Maps;

import android.os.Bundle;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.TripBaseItem;
import com.galravo.pelrano.Model.TripItem;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TransactionCallback;
import com.galravo.Protocol.RequestBody;
import activity.AbstractSideBarActivity;
import logging.LogWriter;
import app.pelrano.request.TripRequest;

import java.text.SimpleDateFormat;
import java.util.logging.Level;

public class RouteActivity extends AbstractSideBarActivity implements RouteMapFragment.StyleHost {

	private RouteMapFragment routeMapFragment = null;
	
	/**
	 * Built again on each call from the date pattern in the app config, with no locale argument,
	 * so the default locale applies.
	 */
	private SimpleDateFormat createDateFormat(){
		return new SimpleDateFormat(getApp().getAppConfig().getDateFormat());
	}
	
	@Override
	protected boolean isCarSelectionShown() {
		return false;
	}
	
	@Override
	public RouteMapFragment.RouteStyle getStyle(){
		return RouteMapFragment.RouteStyle.STAND_ALONE;
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		try{
			// Read in onStart, so the trip is bound again every time the activity comes back to
			// the foreground.
			TripBaseItem trip = (TripBaseItem) getIntent().getSerializableExtra("EXTRA_TRIP_HEADER");
			if(trip != null){
				routeMapFragment.setTripItem(trip);
				setTitle(createDateFormat().format(trip.getLastLocation().dateTime));
			}else{
				// Only onConnectionEnd acts: start, abort and error are ignored, so on error the
				// title and map stay as they were.
				new TripRequest(TripRequest.TripAction.GET, null, new TransactionCallback<RequestBody, TripItem>() {
					@Override
					public void onConnectionStart(AbstractAppTransaction<RequestBody, TripItem> transaction) {}

					@Override
					public void onConnectionAborted(AbstractAppTransaction<RequestBody, TripItem> transaction) {}

					@Override
					public void onConnectionError(AbstractAppTransaction<RequestBody, TripItem> transaction, ResponseError error, Exception exception) {}

					@Override
					public void onConnectionEnd(AbstractAppTransaction<RequestBody, TripItem> transaction) {
						try{
							// The cast and binding sit inside their own try, so a response that is
							// missing, has another type or has no last location is logged instead
							// of thrown on the callback thread.
							TripItem trip = (TripItem) transaction.getResponse().getData();
							routeMapFragment.bindTripDetails(trip);
							setTitle(createDateFormat().format(trip.getLastLocation().dateTime));
						}catch(Exception e){
							LogWriter.logExceptionTag(Level.SEVERE, "Unable to set trip data", e, "RouteActivity");
						}
					}
				}).start2();
			}
		}catch(NullPointerException e){
			// Only NullPointerException is caught, for example a trip without a last location or
			// an unset routeMapFragment; other exceptions still propagate out of onStart.
			LogWriter.logExceptionTag(Level.SEVERE, "Unexpected exception", e, "RouteActivity");
		}
	}

	@Override
	protected void onContentReady(Bundle savedInstanceState) {
		setContentView(R.layout.map_route_activity);
		routeMapFragment = (RouteMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
	}
}
