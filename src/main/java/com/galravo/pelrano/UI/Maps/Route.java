/*
 * Builds a map route from a list of coordinates. The constructors compute a bounding box, polyline
 * options and start and end marker options. Later, attachToMap turns those options into live map
 * objects. The overloads convert snapped points to LatLng, or fill in the closed flag and colour,
 * before handing off to the main constructor. The closed-route flag only controls whether the end
 * marker is visible, both in the stored options and on a marker already on the map.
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
import com.galravo.Protocol.GoogleAPI.SnappedPoint;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Route implements IMapAttachable {
	
	/**
	 * Stroke width handed to PolylineOptions.width for the route line.
	 */
	private static final float LINE_WIDTH = 10f;
	private static final float MARKER_WIDTH = 40f;
	
	private PolylineOptions mPolyLineOptions;
	private Polyline mPolyLine;
	private MarkerOptions mStartMarkerOptions = new MarkerOptions();
	private Marker mStartMarker = null;
	private MarkerOptions mEndMarkerOptions = new MarkerOptions();
	private Marker mEndMarker = null;
	private boolean mIsClosedRoute = false;
	private LatLngBounds mBounds = null;

	public Route(List<LatLng> points, boolean isClosedRoute, int color) {
		// Calculate bounds for this route
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		for (LatLng loc : points) {
			boundsBuilder.include(loc);
		}
		// The bounds are computed once here and returned unchanged by getViewBounds.
		// LatLngBounds.Builder.build needs at least one included point.
		mBounds = boundsBuilder.build();

		// Create the polyline options for the route's path line
		mPolyLineOptions = new PolylineOptions();
		mPolyLineOptions.addAll(points);
		mPolyLineOptions.color(color);
		mPolyLineOptions.startCap(new RoundCap());
		mPolyLineOptions.endCap(new RoundCap());
		mPolyLineOptions.width(LINE_WIDTH);

		// Create the marker options for the start location
		if (points.size() > 0)
		{
			mStartMarkerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.ico_map_point_location));
			mStartMarkerOptions.position(points.get(0));
			// Anchor (0.5, 1.0) puts the bottom centre of the icon on the coordinate, so the tip
			// of the pin marks the point.
			mStartMarkerOptions.anchor(0.5f, 1.0f);
		}

		// Create the marker options for the end location (if one exists)
		if (points.size() > 1)
		{
			mEndMarkerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.ico_map_point_location_end));
			mEndMarkerOptions.anchor(0.5f, 1.0f);

			// With points A..B the start marker sits on A and the end marker on B. With a single
			// point the end options keep no position, and attachToMap checks for that.
			mEndMarkerOptions.position(points.get(points.size() - 1));

			// Setting route to be a closed route
			setIsClosedRoute(isClosedRoute);
		}
		else
			setIsClosedRoute(false);
	}

	/**
	 * Copies each snapped point's location into a LatLng, keeping the order. A null list gives an
	 * empty list.
	 */
	private static List<LatLng> snappedPointsToLatLan(ArrayList<SnappedPoint> snappedPoints) 
	{
		if (snappedPoints == null)
			return new ArrayList<LatLng>(0);
		
		ArrayList<LatLng> points = new ArrayList<LatLng>(snappedPoints.size());
		for (SnappedPoint sp : snappedPoints)
		{
			points.add( new LatLng(sp.location.latitude, sp.location.longitude));
		}
		
		return points;
	}
	
	public Route(ArrayList<SnappedPoint> snappedPoints) {
		this(snappedPointsToLatLan(snappedPoints));
	}
	public Route(ArrayList<SnappedPoint> snappedPoints, boolean isClosedRoute, int color) {
		this(snappedPointsToLatLan(snappedPoints), isClosedRoute, color);
	}

	public Route(List<LatLng> points) {
		// Defaults to a closed route drawn in the app's route colour resource.
		this(points, true, PelraNoApp.getInstance().getResources().getColor(R.color.route));
	}

	public Route(LatLng start, LatLng end) {
		// Two-point route, closed so that its end marker shows, with colour value 0.
		this(Arrays.asList(start, end), true, 0);
	}

	@Override
	public void attachToMap(GoogleMap map) {
		detachFromMap(map);	// make sure not to attach it twice

		mPolyLine = map.addPolyline(mPolyLineOptions);
		mStartMarker = map.addMarker(mStartMarkerOptions);
		// An end marker is only added when the constructor gave it a position, which takes at
		// least two points.
		mEndMarker = mEndMarkerOptions.getPosition() != null ? map.addMarker(mEndMarkerOptions) : null;
	}

	@Override
	public void detachFromMap(GoogleMap map) {
		if (mPolyLine != null)
			mPolyLine.remove();
		if (mStartMarker != null)
			mStartMarker.remove();
		if (mStartMarker != null)
			mStartMarker.remove();
		if (mEndMarker != null)
			mEndMarker.remove();
	}

	@Override
	public LatLngBounds getViewBounds(GoogleMap map) {
		return mBounds;
	}

	public boolean isClosedRoute() {
		return mIsClosedRoute;
	}

	/**
	 * Updates the stored options for future attaches, and also the live marker if one is attached.
	 */
	public void setIsClosedRoute(boolean isClosedRoute) {
		mIsClosedRoute = isClosedRoute;
		mEndMarkerOptions.visible(isClosedRoute);
		if (mEndMarker != null)
			mEndMarker.setVisible(mIsClosedRoute);
	}
	
	public LatLng getEndMarkerPosition() {
		// Returns null for routes built from fewer than two points, since no end position was set.
		return mEndMarkerOptions.getPosition();
	}
}
