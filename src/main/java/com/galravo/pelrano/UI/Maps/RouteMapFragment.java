/*
 * Shows one vehicle trip on a map, with a bottom sheet of trip statistics below it. setTripItem
 * fills the start and end times and addresses, resolves missing addresses in the background,
 * requests full trip details by id, and draws the route. drawTripRoute first puts a straight line
 * between the trip's first and last points. For a full TripItem it then swaps in road-snapped
 * points, taken from the MapsDBHelper cache or from a SnapToRoadTransaction whose good results are
 * also cached. When no view exists yet, the trip waits in pendingTripItem until onMapReady. The
 * StyleHost obtained in onAttach decides which buttons, panels and peek heights apply.
 */
package com.galravo.pelrano.UI.Maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelephone.car_obd.R;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.RequestBody;
import com.galravo.Protocol.TransactionError;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Model.TripBaseItem;
import com.galravo.pelrano.Model.TripItem;
import com.galravo.pelrano.Model.UnitType;
import com.galravo.pelrano.Model.maps.MapsDBHelper;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TimeUtils;
import com.galravo.pelrano.Protocol.TransactionCallback;
import app.pelrano.request.TripRequest;
import logging.LogWriter;
import roads.RoadPoint;
import roads.SnapToRoadTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;

public class RouteMapFragment extends BaseMapFragment {

    /**
     * Supplies the display style; onAttach requires the attaching context to implement it and to
     * return a non-null style.
     */
    public interface StyleHost {
        RouteStyle getStyle();
    }

    /**
     * BOXED shows the details panel with a drag button, STAND_ALONE hides search and location
     * buttons, and NO_INFO hides the details panel and shows a placeholder image.
     */
    public enum RouteStyle {
        BOXED,
        STAND_ALONE,
        NO_INFO
    }

    /**
     * Formats trip durations as clock times by treating the duration as milliseconds after the
     * epoch; UTC keeps the zone offset out of the result, so 5,400,000 ms prints as 01:30:00.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    static {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private CarLocation[] carLocations = new CarLocation[0];
    /**
     * Index 0 holds the start address and index 1 the end address; bindTripHeader uses them to
     * fill blank addresses on the trip.
     */
    private String[] addresses = {"", ""};
    /**
     * At most one route is kept on the map; every redraw removes the previous overlay before
     * adding a new one, and getCarPosition reads its end point.
     */
    private RouteOverlay routeOverlay = null;
    /**
     * The trip last bound; bindTripDetails overwrites it, with null if it is given null, and the
     * snap-to-road request reads its locationList.
     */
    private TripBaseItem tripItem = null;

    private TextView fromDateView = null;
    private TextView toDateView = null;
    private TextView fromPositionView = null;
    private TextView toPositionView = null;
    private TextView distanceView = null;
    private TextView distanceUnitView = null;
    private TextView travelTimeView = null;
    private TextView roughBreaksView = null;
    private TextView fuelConsumptionView = null;
    private TextView fuelConsumptionUnitView = null;
    private TextView maxSpeedView = null;
    private TextView maxSpeedUnitView = null;
    private TextView accumulatorVoltageView = null;
    private TextView accumulatorVoltageUnitView = null;
    private TextView inactiveTimeView = null;
    private TextView inactiveTimeUnitView = null;
    private TextView fuelConsumptionValueView = null;
    private TextView fuelConsumptionValueUnitView = null;
    private TextView rapidAccelerationView = null;
    private TextView courseRapidChangeView = null;

    /**
     * The road-snap request in flight, if any; it is aborted before a new route is drawn and when
     * the fragment detaches.
     */
    private SnapToRoadTransaction snapToRoadRequest = null;
    /**
     * Holds a trip passed to setTripItem before the view existed; onMapReady replays it and then
     * clears it.
     */
    private TripBaseItem pendingTripItem = null;

    /**
     * Only STAND_ALONE hides the search control; BOXED and NO_INFO keep it.
     */
    @Override
    protected boolean shouldShowSearch() {
        return styleHost.getStyle() != RouteStyle.STAND_ALONE;
    }

    @Override
    public boolean shouldShowLocationButton() {
        return styleHost.getStyle() != RouteStyle.STAND_ALONE;
    }

    @Override
    public boolean shouldShowStreetViewButton() {
        return true;
    }

    /**
     * Only NO_INFO gets a placeholder image; every other style returns 0.
     */
    @Override
    protected int getPlaceHolderImageRes() {
        return styleHost.getStyle() == RouteStyle.NO_INFO ? R.drawable.ico_map_update_route : 0;
    }

    /**
     * Only BOXED allows the details sheet to be dragged.
     */
    @Override
    protected boolean shouldShowDragButton() {
        return styleHost.getStyle() == RouteStyle.BOXED;
    }

    /**
     * With a selected device, tapping the placeholder loads a trip through fetchTrips with no
     * caller callback.
     */
    @Override
    protected void onPlaceHolderClick() {
        if (DeviceManager.getInstance().getSelectedDevice() != null)
            fetchTrips(null);
    }

    @Override
    protected LatLng getCarPosition() {
        // When routeOverlay is null or has no end point, the exception is caught and the base
        // class position is used.
        try {
            return routeOverlay.getEndPosition();
        }
        catch (Exception e) {
            return super.getCarPosition();
        }
    }

    private void abortSnapToRoad() {
        try {
            // Clears the field after aborting so that a second call does nothing; a failing abort
            // is only logged.
            if(snapToRoadRequest != null) {
                snapToRoadRequest.abort();
                LogWriter.logCaller(Level.INFO, "Aborting current SnapToRoad request", "RouteMapFragment");
                snapToRoadRequest = null;
            }
        } catch (Exception e){
            LogWriter.logExceptionTag(Level.INFO, "Unable to aborting current SnapToRoad request", e, "RouteMapFragment");
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Overlay removal can fail once the map is gone, so errors are ignored, and the
            // finally block still drops the reference.
            if (this.routeOverlay != null) {
                this.routeOverlay.removeFrom(getMap());
            }
        } catch (Exception e) {
        } finally {
            this.routeOverlay = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Aborting here stops a late snap response from drawing onto a fragment that has no host.
        abortSnapToRoad();
        styleHost = null;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is created first so that the bottom sheet layout exists before its views
        // are looked up below.
        final View view = super.createContentView(inflater, container, savedInstanceState);

        showBottomSheetLayout(R.layout.map_route_details_layout);

        this.fromDateView = (TextView) view.findViewById(R.id.map_route_details_from_date);
        this.toDateView = (TextView) view.findViewById(R.id.map_route_details_to_date);
        this.fromPositionView = (TextView) view.findViewById(R.id.map_route_details_from_position);
        this.toPositionView = (TextView) view.findViewById(R.id.map_route_details_to_position);
        this.distanceView = (TextView) view.findViewById(R.id.map_route_details_distance);
        this.distanceUnitView = (TextView) view.findViewById(R.id.map_route_details_distance_unit_type);
        this.travelTimeView = (TextView) view.findViewById(R.id.map_route_details_travel_time);
        this.roughBreaksView = (TextView) view.findViewById(R.id.map_route_details_rough_breaks);
        this.fuelConsumptionView = (TextView) view.findViewById(R.id.map_route_details_fuel_consumption);
        this.fuelConsumptionUnitView = (TextView) view.findViewById(R.id.map_route_details_fuel_consumption_unit_type);
        this.maxSpeedView = (TextView) view.findViewById(R.id.map_route_details_max_speed);
        this.maxSpeedUnitView = (TextView) view.findViewById(R.id.map_route_details_max_speed_unit_type);
        this.accumulatorVoltageView = (TextView) view.findViewById(R.id.map_route_details_accumulator_voltage);
        this.accumulatorVoltageUnitView = (TextView) view.findViewById(R.id.map_route_details_accumulator_voltage_unit_type);
        this.inactiveTimeView = (TextView) view.findViewById(R.id.map_route_details_inactive_time);
        this.inactiveTimeUnitView = (TextView) view.findViewById(R.id.map_route_details_inactive_time_unit_type);
        this.fuelConsumptionValueView = (TextView) view.findViewById(R.id.map_route_details_fuel_consumption_value);
        this.fuelConsumptionValueUnitView = (TextView) view.findViewById(R.id.map_route_details_fuel_consumption_value_unit_type);
        this.rapidAccelerationView = (TextView) view.findViewById(R.id.map_route_details_rapid_acceleration);
        this.courseRapidChangeView = (TextView) view.findViewById(R.id.map_route_details_course_rapid_change);

        // In BOXED style the sheet's peek height follows the height of the compact peek row and is
        // refreshed on every layout pass.
        view.findViewById(R.id.map_route_details_peek_view).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (styleHost.getStyle() == RouteStyle.BOXED) {
                    setExtraPeekHeight(v.getHeight());
                }
            }
        });

        // In STAND_ALONE style the whole details panel counts as peek height, so the panel stays
        // fully visible.
        view.findViewById(R.id.map_route_details_root_view).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (styleHost.getStyle() == RouteStyle.STAND_ALONE) {
                    setExtraPeekHeight(v.getHeight());
                }
            }
        });

        // NO_INFO hides the details panel entirely, but its views are still looked up above, so
        // binding code can keep writing to them.
        if (styleHost.getStyle() == RouteStyle.NO_INFO) {
            view.findViewById(R.id.map_route_details_root_view).setVisibility(View.GONE);
        }

        return view;
    }

    public void clearTrip() {
        // Binding an empty TripItem resets every field to its not-available text before the old
        // route is removed from the map.
        bindTripDetails(new TripItem());
        if (this.routeOverlay != null && getMap() != null)
            this.routeOverlay.removeFrom(getMap());
    }

    /**
     * Without a selected device, nothing is requested and the callback is never called.
     */
    public void fetchTrips(final TransactionCallback<RequestBody, TripItem> callback) {
        if (DeviceManager.getInstance().getSelectedDevice() == null) return;

        new TripRequest(new TransactionCallback<RequestBody, TripItem>() {
            @Override
            public void onConnectionStart(AbstractAppTransaction<RequestBody, TripItem> appTransaction) {
                if (callback != null) callback.onConnectionStart(appTransaction);
            }

            @Override
            public void onConnectionEnd(AbstractAppTransaction<RequestBody, TripItem> appTransaction) {
                try {
                    // The response is bound before the caller hears of it; if the fragment is
                    // detached, resource access throws IllegalStateException and the caller's
                    // onConnectionEnd is skipped.
                    bindTripDetails(appTransaction.getResponse().getData());
                    if (callback != null) callback.onConnectionEnd(appTransaction);
                } catch (final IllegalStateException e) {/*not attached to activity*/}
            }

            @Override
            public void onConnectionError(AbstractAppTransaction<RequestBody, TripItem> appTransaction, ResponseError error, Exception e) {
                // Errors and aborts are only forwarded to the caller; the displayed trip stays as
                // it was.
                if (callback != null) callback.onConnectionError(appTransaction, error, e);
            }

            @Override
            public void onConnectionAborted(AbstractAppTransaction<RequestBody, TripItem> appTransaction) {
                if (callback != null) callback.onConnectionAborted(appTransaction);
            }
        }).start2();
    }

    private SimpleDateFormat createTimeFormat() {
        // The time goes on the first line and the configured date format on the second; a new
        // formatter is built on every call, in the app's time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm" + "\n" +
                getApp().getAppConfig().getDateFormat());
        formatter.setTimeZone(TimeUtils.getAppTimeZone());
        return formatter;
    }

    /*
    Inserts interpolated midpoints into the locations array so that no two
    consecutive locations are more than 300 meters apart before the track
    is sent to snap-to-road.
    */
    private final float INTERPOLATION_THRESHOLD = 300;
    private CarLocation[] interpolateLocations (CarLocation[] rawLocations) {
        ArrayList<CarLocation> locations = new ArrayList<CarLocation>(Arrays.asList(rawLocations));

        // idx advances only when the current pair is close enough, so after a midpoint is inserted
        // the current point is checked again against that midpoint.
        int idx = 0;
        // For an empty or single-element array the loop body never runs, and the points come back
        // unchanged.
        while (idx < locations.size() - 1) {
            CarLocation current = locations.get(idx);
            CarLocation next = locations.get(idx + 1);
            // Worked case: points 1000 m apart give a midpoint at 500 m, which is still over the
            // threshold, so a second midpoint goes in at 250 m; the gap is halved until each span
            // is at most 300 m, which here gives four 250 m spans.
            if (current.toAndroidLocation().distanceTo(next.toAndroidLocation()) > INTERPOLATION_THRESHOLD) {
                // The midpoint is the plain average of latitude and longitude, which for spans
                // this short lies close to the true midpoint.
                CarLocation midpoint = new CarLocation(
                        (current.getLatitude() + next.getLatitude()) / 2,
                        (current.getLongitude() + next.getLongitude()) / 2);
                locations.add(idx + 1, midpoint);
            } else {
                idx++;
            }
        }

        return locations.toArray(new CarLocation[]{});
    }

    /**
     * Returns false when the route could not be attached to the map.
     * */
    private boolean attachRoute(ArrayList<RoadPoint> roadpoints, boolean markSuccessfulRoute) {
        //try to remove old route/tail (if exists) from map
        if (routeOverlay != null && roadpoints != null && roadpoints.size() > 0) {
            // The old route is removed only when replacement points exist, so an empty snap result
            // leaves the straight line in place.
            routeOverlay.removeFrom(this.getMap());
            routeOverlay = null;
        }

        try {
            if (roadpoints != null && roadpoints.size() > 0) {
                routeOverlay = new RouteOverlay(roadpoints);
                // Unfinished trips get a hidden overlay, which still exists for bounds and
                // end-position lookups.
                routeOverlay.setVisible(markSuccessfulRoute);
                routeOverlay.addTo(this.getMap());

                // The extra 100 px on top of the top offset keeps the route clear of overlapping
                // controls when the camera fits its bounds.
                int margin = this.getTopOffset() + 100;
                // Only the first route fit animates; later fits jump at once, since firstRouteFit
                // is never set back to true.
                if (firstRouteFit) {
                    this.animateMap(CameraUpdateFactory
                            .newLatLngBounds(routeOverlay.getBounds(this.getMap()), margin));
                } else {
                    this.moveCamera(CameraUpdateFactory
                            .newLatLngBounds(routeOverlay.getBounds(this.getMap()), margin));
                }

                firstRouteFit = false;
                return true;
            } else {
                return false;
            }
        } catch (final Exception e) {
            LogWriter.logExceptionTag(Level.SEVERE, "Unable to attach route to map", e, "RouteMapFragment");
            return false;
        }
    }

    private void drawTripRoute(final TripBaseItem tripItem) {
        // Invalid trips and a map not yet ready draw nothing; setTripItem covers the second case
        // by deferring through pendingTripItem.
        if (tripItem == null || !tripItem.isValid()) return;
        if (getMap() == null) return;

        // Aborting first stops an older request from landing after this one and replacing the new
        // route.
        abortSnapToRoad();

        //try to remove old route/tail (if exists) from map
        if (routeOverlay != null) {
            routeOverlay.removeFrom(this.getMap());
            routeOverlay = null;
        }

        //try to add linear display
        routeOverlay = new RouteOverlay(tripItem.getFirstLocation().toLatLng(), tripItem.getLastLocation().toLatLng());
        // Like the snapped route, the straight line stays hidden until the trip is finished.
        routeOverlay.setVisible(tripItem.isFinishedTrip());
        routeOverlay.addTo(this.getMap());

        // Only full TripItem data is road-snapped; a bare TripBaseItem header keeps the straight
        // line.
        if (tripItem instanceof TripItem) {

            // use cached snapped route if present, else send request
            MapsDBHelper helper = MapsDBHelper.getInstance(PelraNoApp.getInstance2());
            // Snapped points are cached by trip id, so a redraw of the same trip skips the network
            // request.
            ArrayList<RoadPoint> cachedData = helper.getSnapToRoadData(tripItem.id);
            if (cachedData != null && cachedData.size() > 0) {
                attachRoute(cachedData, tripItem.isFinishedTrip());
                return;
            }

            snapToRoadRequest = new SnapToRoadTransaction(PelraNoApp.getInstance2().getAppConfig().getMapKey(),
                    new ConnectionListener<TransactionError, SnapToRoadTransaction>() {
                        @Override
                        public void onConnectionStart(SnapToRoadTransaction appTransaction) {/*do nothing*/}

                        @Override
                        public void onConnectionError(SnapToRoadTransaction appTransaction, TransactionError error, Exception e) {/*do nothing*/}

                        @Override
                        public void onConnectionAborted(SnapToRoadTransaction appTransaction) {/*do nothing*/}

                        @Override
                        public void onConnectionEnd(SnapToRoadTransaction appTransaction) {
                            // A response that arrives after the fragment lost its activity is
                            // dropped.
                            if (!hasActivity()) return;

                            ArrayList<RoadPoint> response = appTransaction.getRoadPoints();

                            //copy data to db if valid
                            if (attachRoute(response, tripItem.isFinishedTrip()) && !appTransaction.hasErrors()) {
                                MapsDBHelper dbh = MapsDBHelper.getInstance(PelraNoApp.getInstance2());
                                dbh.saveSnapToRoad(tripItem.id, response);
                            }
                        }
                    });
            // Locations are densified first so that no gap over 300 m reaches the snap service.
            snapToRoadRequest.snap(true, true, interpolateLocations(this.tripItem.locationList));
        }
    }

    public void setTripItem(final TripBaseItem headerItem) {
        try {
            // Before the view exists, the views this method writes to are absent, so the trip is
            // stored and replayed from onMapReady.
            if (this.getView() == null) {
                pendingTripItem = headerItem;
                return;
            }

            tripItem = headerItem;
            addresses[0] = headerItem.getFirstLocation().address;
            addresses[1] = headerItem.getLastLocation().address;
            // Background resolution runs only when either address is blank; it then overwrites
            // both addresses and both labels when it finishes.
            if (TextUtils.isEmpty(addresses[0]) || TextUtils.isEmpty(addresses[1])) {
                new AsyncCarLocationAddressResolver() {
                    @Override
                    protected void onPostExecute(CarLocation[] result) {
                        super.onPostExecute(result);
                        // Results come back in argument order, first location then last.
                        addresses[0] = result[0].address;
                        fromPositionView.setText(result[0].address);
                        addresses[1] = result[1].address;
                        toPositionView.setText(result[1].address);
                    }
                }.execute(headerItem.getFirstLocation(), headerItem.getLastLocation());
            }

            //bind items & retrieve full details from server
            bindTripHeader(headerItem);
            // Full details are fetched by id only for a valid header; errors and aborts are
            // ignored, so the header-only display stays.
            if (headerItem.isValid()) {
                new TripRequest(TripRequest.TripAction.GET, headerItem.id, new TransactionCallback<RequestBody, TripItem>() {
                    @Override
                    public void onConnectionStart(AbstractAppTransaction<RequestBody, TripItem> appTransaction) {

                    }

                    @Override
                    public void onConnectionEnd(AbstractAppTransaction<RequestBody, TripItem> appTransaction) {
                        // A late reply after the fragment left its activity is ignored, and a
                        // detachment during binding is caught as well.
                        if (!hasActivity()) return;
                        try {
                            bindTripDetails(appTransaction.getResponse().getData());
                        } catch (final IllegalStateException e) {
                            //not attached to activity
                        }
                    }

                    @Override
                    public void onConnectionError(AbstractAppTransaction<RequestBody, TripItem> appTransaction, ResponseError error, Exception e) {

                    }

                    @Override
                    public void onConnectionAborted(AbstractAppTransaction<RequestBody, TripItem> appTransaction) {

                    }
                }).start2();
            }

            //draw trip path
            drawTripRoute(headerItem);
        } catch (Exception e) {
            // Any failure in this chain, such as a header with no first or last location, is
            // logged and leaves the display partly updated.
            LogWriter.logExceptionTag(Level.WARNING, "Unable to set trip header item because", e, "RouteMapFragment");
        }
    }

    private void bindTripHeader (final TripBaseItem item) {
        // Every header field falls back to this not-available text when the item is invalid.
        String driving_na = getResources().getString(R.string.map_route_details_NA);
        if (!item.isValid()) fromDateView.setText(driving_na);
        else fromDateView.setText(createTimeFormat().format(new Date(item.getFirstLocation().dateTime)));
        if (!item.isValid()) toDateView.setText(driving_na);
        else toDateView.setText(createTimeFormat().format(new Date(item.getLastLocation().dateTime)));
        if (!item.isValid()) fromPositionView.setText(driving_na);
        else {
            // A blank address on the item is filled from the value stored in addresses before it
            // is displayed.
            if (TextUtils.isEmpty(item.getFirstLocation().address))
                tripItem.getFirstLocation().address = addresses[0];
            fromPositionView.setText(item.getFirstLocation().address);
        }
        if (!item.isValid()) toPositionView.setText(driving_na);
        else {
            if (TextUtils.isEmpty(tripItem.getLastLocation().address))
                tripItem.getLastLocation().address = addresses[1];
            toPositionView.setText(tripItem.getLastLocation().address);
        }
    }

    public void bindTripDetails (final TripItem item) {
        // The given item is stored even when it is null; only the local copy used for display is
        // swapped for an empty TripItem.
        this.tripItem = item;
        final TripItem data;
        if (item == null) data = new TripItem();
        else data = item;

        String driving_na = getResources().getString(R.string.map_route_details_NA);
        bindTripHeader(data);
        // Meters are converted to kilometers with one decimal in the app locale, and a missing
        // distance counts as 0; for example, 12345 m prints as 12.3.
        distanceView.setText(!data.isValid() ? driving_na : String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), "%.1f", UnitType.convertValue(data.distance != null ? data.distance : 0.0f, UnitType.METER, UnitType.KILOMETER)));
        distanceUnitView.setVisibility(data.isValid() ? View.VISIBLE : View.INVISIBLE);
        // The duration goes through the shared UTC formatter, so it reads as hours, minutes and
        // seconds.
        travelTimeView.setText(!data.isValid() ? driving_na : timeFormat.format(new Date(tripItem.getDuration())));
        // Counts show as numbers when zero or more and as not-available when null or negative; any
        // positive count turns red while zero stays black.
        roughBreaksView.setText(data.roughBreaksCount != null && data.roughBreaksCount >= 0 ? String.valueOf(data.roughBreaksCount) : driving_na);
        roughBreaksView.setTextColor(getResources().getColor((data.roughBreaksCount != null && data.roughBreaksCount > 0) ? R.color.alerts_notification_failed : R.color.black));
        // Fuel consumption and maximum speed are shown only when present and not negative, and
        // their unit labels are hidden otherwise.
        fuelConsumptionView.setText(data.fuelConsumption != null && !(data.fuelConsumption < 0) ? String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), "%.1f", data.fuelConsumption) : driving_na);
        fuelConsumptionUnitView.setText(MeasurementType.FUEL_CONSUMPTION.defaultUnitType.getLabel());
        fuelConsumptionUnitView.setVisibility(data.fuelConsumption != null && !(data.fuelConsumption < 0) ? View.VISIBLE : View.INVISIBLE);
        maxSpeedView.setText(data.maximalSpeed != null && !(data.maximalSpeed < 0) ? String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), "%.0f", data.maximalSpeed) : driving_na);
        maxSpeedUnitView.setVisibility(data.maximalSpeed != null && !(data.maximalSpeed < 0) ? View.VISIBLE : View.INVISIBLE);
        // For this provider the voltage field shows a status text with a happy or sad icon instead
        // of a number; a null status is treated like a failure.
        if (PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE) {
            try {
                accumulatorVoltageUnitView.setVisibility(View.INVISIBLE);
                Drawable icons[] = {getResources().getDrawable(R.drawable.ico_smiley_happy), getResources().getDrawable(R.drawable.ico_smiley_sad)};
                if (data.getAccumulatorStatus() == null) {
                    accumulatorVoltageView.setText(R.string.map_route_details_NA);
                    accumulatorVoltageView.setCompoundDrawablesWithIntrinsicBounds(null, null, icons[1], null);
                    accumulatorVoltageView.setTextColor(getResources().getColor(R.color.alerts_notification_failed));
                } else if (data.getAccumulatorStatus()) {
                    accumulatorVoltageView.setText(TextBundleManager.getInstance().getText2(R.string.map_route_details_voltage_ok));
                    accumulatorVoltageView.setCompoundDrawablesWithIntrinsicBounds(null, null, icons[0], null);
                    accumulatorVoltageView.setTextColor(getResources().getColor(R.color.alerts_notification_ok2));
                } else {
                    accumulatorVoltageView.setText(TextBundleManager.getInstance().getText2(R.string.map_route_details_voltage_not_ok));
                    accumulatorVoltageView.setCompoundDrawablesWithIntrinsicBounds(null, null, icons[1], null);
                    accumulatorVoltageView.setTextColor(getResources().getColor(R.color.alerts_notification_failed));
                }
            } catch (Resources.NotFoundException e) {
                accumulatorVoltageView.setText(data.accumulatorVoltage == null ? driving_na : String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), "%.1f", data.accumulatorVoltage));
            }
        } else {
            // Other providers show the server's preformatted voltage string, and the unit label is
            // hidden when that string is empty.
            if (TextUtils.isEmpty(data.accumulatorVoltageStr)) {
                accumulatorVoltageUnitView.setVisibility(View.INVISIBLE);
                accumulatorVoltageView.setText("");
            } else {
                accumulatorVoltageUnitView.setVisibility(View.VISIBLE);
                accumulatorVoltageView.setText(data.accumulatorVoltageStr);
            }
        }
        // Inactive time is shown as a percentage of trip duration, that is, inactive time divided
        // by duration times 100; the duration check avoids dividing by zero.
        if (data.inactiveTime != null && tripItem.getDuration() > 0) {
            inactiveTimeView.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), "%.1f", (data.inactiveTime / tripItem.getDuration() * 100f)));
            inactiveTimeUnitView.setVisibility(View.VISIBLE);
        } else {
            inactiveTimeView.setText(driving_na);
            inactiveTimeUnitView.setVisibility(View.GONE);
        }
        // Only a positive fuel value is shown; zero counts as not available and the unit label is
        // removed from layout.
        if (data.fuelConsumptionValue != null && data.fuelConsumptionValue > 0) {
            fuelConsumptionValueView.setText(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), "%.1f", data.fuelConsumptionValue));
            fuelConsumptionValueUnitView.setText(MeasurementType.FUEL_CONSUMPTION.defaultUnitType.getLabel());
            fuelConsumptionValueUnitView.setVisibility(View.VISIBLE);
        } else {
            fuelConsumptionValueView.setText(driving_na);
            fuelConsumptionValueUnitView.setVisibility(View.GONE);
        }
        // Rapid accelerations follow the same show-and-color rule as rough breaks; course changes
        // below have no color rule.
        rapidAccelerationView.setText(data.rapidAccelerations != null && data.rapidAccelerations >= 0 ? String.valueOf(data.rapidAccelerations) : driving_na);
        rapidAccelerationView.setTextColor(getResources().getColor((data.rapidAccelerations != null && data.rapidAccelerations > 0) ? R.color.alerts_notification_failed : R.color.black));
        courseRapidChangeView.setText(data.courseRapidChange != null && data.courseRapidChange >= 0 ? String.valueOf(data.courseRapidChange) : driving_na);
        // The route is redrawn from the stored item; a null or invalid item is skipped by
        // drawTripRoute's guard.
        drawTripRoute(this.tripItem);
    }

    /**
     * True until the first route is fitted to the camera; it decides between an animated move and
     * an instant move in attachRoute.
     */
    private boolean firstRouteFit = true;
    StyleHost styleHost = null;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context passed here, usually the host activity, must implement StyleHost, and a null
        // style is rejected at once, since every style check assumes a value.
        if (!(context instanceof StyleHost)) throw new RuntimeException("Hosting activity or fragment must implement Binding interface");
        this.styleHost = (StyleHost) context;
        if (styleHost.getStyle() == null) throw new RuntimeException("Style must not be null");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // Replays a trip that arrived before the view existed, now that the map can be drawn on.
        if(pendingTripItem != null) {
            setTripItem(pendingTripItem);
            pendingTripItem = null;
        }
    }
}
