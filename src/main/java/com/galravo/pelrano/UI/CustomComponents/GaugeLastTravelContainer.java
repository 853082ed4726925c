/*
 * Shows the most recent trip as a duration in hours and minutes and a distance in kilometers
 * inside a two-value gauge container. On attach it reads the last trip from DataSyncService and
 * registers a local receiver that replaces the trip on each last-trip sync broadcast. On detach it
 * unregisters that receiver. The value getters read the stored trip, and a missing trip, location
 * or time falls back to a not-available text.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Model.TripItem;
import com.galravo.pelrano.Model.UnitType;
import com.galravo.pelrano.ServicesAndReceivers.DataSyncService;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class GaugeLastTravelContainer extends DoubleGaugeContainer {

    private static final String TIME_FORMAT = "HH:mm";
    private static final String DISTANCE_FORMAT = "%.1f";
    /**
     * Looked up once at class load. When it is null, the getters show zero readings instead.
     */
    private static final String notAvailableText = (String) TextBundleManager.getInstance().getOriginalText(10147);
    private static final SimpleDateFormat sDateFormat;

    static {
        sDateFormat = new SimpleDateFormat(TIME_FORMAT, PelraNoApp.getInstance2().getAppConfig().getLocale());
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public GaugeLastTravelContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GaugeLastTravelContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GaugeLastTravelContainer(Context context) {
        super(context);
    }

    private BroadcastReceiver mTripDataReceiver = null;

    private void updateData(TripItem trip) {
        this.tmpTripItem = trip;
        // Stores the trip and calls setMeasurement(null) on the base container. The trip itself is
        // read only by the value getters.
        setMeasurement(null);
    }

    @Override
    protected String getMainValueString() {
        try {
            // The gap between the first and last location times is formatted as a time of day. A
            // null trip or location throws here and ends in the catch.
            return sDateFormat.format(this.tmpTripItem.getLastLocation().dateTime - this.tmpTripItem.getFirstLocation().dateTime);
        } catch (NullPointerException ex) {
            return notAvailableText == null ? sDateFormat.format(0) : notAvailableText;
        }
    }

    @Override
    protected String getSecondaryValueString() {
        try {
            float distance = tmpTripItem.distance;
            // Formats one decimal in the app locale, so 12.34 km prints as 12.3 or 12,3 depending
            // on the decimal separator.
            return String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), DISTANCE_FORMAT, UnitType.convertValue(distance, UnitType.METER, UnitType.KILOMETER));
        } catch (NullPointerException ex) {
            return notAvailableText == null ? String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), DISTANCE_FORMAT, UnitType.convertValue(0, UnitType.METER, UnitType.KILOMETER)) : notAvailableText;
        }
    }

    @Override
    protected String getLabel(Measurement measurement) {
        // The label is the same for any measurement passed in.
        return (String) TextBundleManager.getInstance().getText2(R.string.unit_type_HOURS);
    }

    @Override
    protected String getSecondaryLabel(Measurement measurement) {
        return (String) TextBundleManager.getInstance().getText2(R.string.unit_type_KMILOMETER);
    }

    private TripItem tmpTripItem = null;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateData(DataSyncService.getLastTrip());
        // The receiver is kept in a field so onDetachedFromWindow can unregister it. Each attach
        // registers a new one.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mTripDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The trip arrives as a serializable extra. A missing extra gives null, which the
                // getters show as not available.
                updateData((TripItem) intent.getSerializableExtra("EXTRA_LAST_TRIP"));
            }
        }, new IntentFilter("com.galravo.pelrano.ACTION_LAST_TRIP_SYNC"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTripDataReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mTripDataReceiver);
        }
    }


}
