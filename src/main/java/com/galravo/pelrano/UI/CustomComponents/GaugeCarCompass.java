/*
 * Turns the car's last reported position into a compass needle that points from the phone toward
 * the car and a readout of the distance to it. Car positions arrive by local broadcast, the
 * phone's own position comes from fused location updates, and the phone's heading is computed from
 * low-pass filtered accelerometer and magnetometer readings. Each of these three sources calls
 * updateLocationGauge, which merges the latest values into the shared locationMeasurement and
 * pushes it to the gauge. The needle angle is read back from the measurement on each redraw. All
 * listeners are registered in onAttachedToWindow and removed in onDetachedFromWindow.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.pelephone.car_obd.R;
import com.fenrato.widget.indicators.PointerIndicator;
import com.fenrato.widget.scales.RadialScale;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.GaugeConfiguration;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.UnitType;

import logging.LogWriter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.logging.Level;

public class GaugeCarCompass extends Gauge implements SensorEventListener {

    /**
     * Passed through getOnScreenValue and negated to give the needle's offset in
     * composeGaugeNeedle.
     */
    private static final float NEEDLE_OFFSET_FRACTION = 0.62f;
    /**
     * A full circle starting at -90, so the whole dial covers every bearing from 0 to 360.
     */
    private static final float SCALE_SWEEP_ANGLE = 360f;
    private static final float SCALE_START_ANGLE = -90f;
    /**
     * Half-width in degrees of the highlighted arc around the needle; with the needle at 100 the
     * arc runs from 83 to 117.
     */
    private static final float NEEDLE_BAR_HALF_SHARE = 17f;

    /**
     * Maximum age in milliseconds of a car position before updateLocationGauge clears the display.
     */
    private static final long CAR_LOCATION_TIMEOUT = 3000;
    private static final long HANDSET_LOCATION_TIMEOUT = 30000;

    private static final String LOG_TAG = "ExampleGaugeCarCompass";

    private BroadcastReceiver locationBroadcastReceiver = null;
    /**
     * Shared between updates: value holds the bearing in degrees and value2 holds the distance,
     * converted from meters to kilometers.
     */
    private Measurement locationMeasurement =
            new Measurement(MeasurementType.CAR_LOCATION, UnitType.KILOMETER);

    private FusedLocationProviderClient locationClient = null;
    private CarLocation lastCarLocation = null;
    /**
     * Starts at Long.MAX_VALUE, so the age check in updateLocationGauge comes out negative and
     * passes until the first broadcast arrives.
     */
    private volatile long lastCarLocationTimeStamp = Long.MAX_VALUE;

    // Related to user's location
    private Location mMyCurrentLocation = null;
    private volatile long mMyCurrentLocationTimeStamp = Long.MAX_VALUE;
    private FusedLocationProviderClient mLocationClient = null;
    private LocationCallback mLocationCallBack = null;

    // Related to device's compass.
    private SensorManager mSensorManager = null;
    /**
     * Smoothed sensor vectors, updated in place by onSensorChanged and read by
     * updateOrientationAngles.
     */
    private float[] accelerometerVector = new float[3];
    private float[] magneticFieldVector = new float[3];
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientationAngles = new float[3];

    // Last displayed bearing and distance, respectively.
    float[] oldValues = new float[]{0f, 0f};

    private PointerIndicator needle = null;

    public GaugeCarCompass(Context context) {
        super(context);
    }

    public GaugeCarCompass(Context context, GaugeConfiguration config) {
        super(context, config);
    }

    public GaugeCarCompass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GaugeCarCompass(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Wraps an angle into 0..360 and treats null as 0; for example -30 becomes 330 and 370 becomes
     * 10.
     */
    private float adjustTo360Degrees(Float angle) {
        if (angle == null) angle = 0f;
        angle = (angle + 360f) % 360;
        return angle;
    }

    /**
     * Builds a short needle that is pointed at the tip and 30 wide at the base, with no hub
     * circle, and starts it at the current measurement angle.
     */
    private PointerIndicator composeGaugeNeedle(RadialScale scale) {
        PointerIndicator needle = new PointerIndicator(scale.getContext());
        needle.setFillColor(getResources().getColor(R.color.gauge_neutral));
        needle.setLength(0.1f);
        needle.setCircleRadius(0);
        needle.setOffset(-getOnScreenValue(NEEDLE_OFFSET_FRACTION));
        needle.setTopWidth(0f);
        needle.setBottomWidth(30);
        needle.setValue(getNeedleAngle());
        return needle;
    }

    /**
     * True if either the GPS or the network provider is enabled; updateLocationGauge uses this as
     * its first check.
     */
    private boolean isLocationServiceAvailable() {
        LocationManager locationManager =
                (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressLint("VisibleForTests")
    private void registerLocationUpdate() {
        if (mLocationClient == null)
            locationClient = LocationServices.getFusedLocationProviderClient(getContext());
        // Updates are requested only if coarse or fine location permission is granted; otherwise
        // no callback is created.
        if ((getContext().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) || (getContext().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            LocationRequest locationRequest = new LocationRequest();

            // Asks for high-accuracy fixes about once a second, at most every 100 ms, and only
            // after the phone has moved 10 meters; a batch may be held back for up to 3 s.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setSmallestDisplacement(10);
            locationRequest.setInterval(1000);
            locationRequest.setMaxWaitTime(3000);
            locationRequest.setFastestInterval(100);
            mLocationCallBack = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    LogWriter.logCaller(Level.SEVERE, "My location result = " + locationResult, LOG_TAG);
                    // Keeps only the newest fix in the batch, then recomputes the needle right
                    // away rather than waiting for the next sensor event.
                    mMyCurrentLocation = locationResult.getLastLocation();
                    mMyCurrentLocationTimeStamp = System.currentTimeMillis();
                    updateLocationGauge();
                }
            };
            locationClient.requestLocationUpdates(locationRequest, mLocationCallBack, Looper.getMainLooper());
        }
    }

    private void unregisterLocationsUpdate() {
        // Does nothing if registerLocationUpdate never created a callback, for example because
        // permission was missing.
        if (mLocationCallBack != null) locationClient.removeLocationUpdates(mLocationCallBack);
    }

    /**
     * Any condition that makes the reading invalid is thrown as IllegalArgumentException, so the
     * single catch clause below both clears the display and logs the reason.
     */
    private void updateLocationGauge() {
        try {
            if (!isLocationServiceAvailable()) {
                // Handled by the catch below.
                throw new IllegalArgumentException("No location provider available");
            }
            // Recognize that car's info, if too old, might just be misleading.
            if (System.currentTimeMillis() - lastCarLocationTimeStamp > CAR_LOCATION_TIMEOUT)
                throw new IllegalArgumentException("Car location is outdated");

            // Determine the direction to car, according to user's current location,
            // and his device compass direction.
            // Calculate location parameters
            Location carLocation = lastCarLocation.toAndroidLocation();
            // Bearing and distance are measured from the phone to the car. The azimuth is added so
            // the needle is relative to where the phone is facing: if the phone faces east
            // (azimuth -90 after getAzimuthInDegrees) and the car bears 120, the needle shows 30.
            float[] values = {
                    /* Add the user's orientation, so the arrow will be pointing at actual car's location */
                    mMyCurrentLocation.bearingTo(carLocation) + getAzimuthInDegrees(),
                    mMyCurrentLocation.distanceTo(carLocation)
            };

            // Don't update the screen unless value differ from previous by some amount.
            if ((Math.abs(values[0] - oldValues[0]) > 5) || (Math.abs(values[1] - oldValues[1]) > 1.9)) {
                // Only the stored value is wrapped into 0..360; oldValues keeps the raw sum so the
                // next comparison uses the same scale.
                locationMeasurement.setValue(adjustTo360Degrees(values[0]));
                locationMeasurement.setValue2(UnitType.convertValue(values[1], UnitType.METER, locationMeasurement.getUnitType()));
                oldValues[0] = values[0];
                oldValues[1] = values[1];
                setMeasurement(locationMeasurement);
            }
        } catch (IllegalArgumentException e) {
            // Clear the displayed values once when no valid location is available.
            if (oldValues[0] != 0f || oldValues[1] != 0f) {
                LogWriter.logExceptionTag(Level.INFO, "Won't set compass info: ", e, LOG_TAG);
                oldValues[0] = 0f;
                oldValues[1] = 0f;
                locationMeasurement.setValue(null);
                locationMeasurement.setValue2(null);
                setMeasurement(locationMeasurement);
            }
        } catch (NullPointerException e) {
            // This could happen when either mMyCurrentLocation or lastCarLocation uninitialized.
        }
    }

    /**
     * A one-shot read of the last known phone position; unlike the update callback, it stores the
     * fix without redrawing.
     */
    private void updateMyCurrentLocation() {
        locationClient = LocationServices.getFusedLocationProviderClient(getContext());
        if ((getContext().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) || (getContext().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    mMyCurrentLocation = location;
                    mMyCurrentLocationTimeStamp = System.currentTimeMillis();
                }
            });
        }
    }

    /**
     * The azimuth from getOrientation is in radians; it is negated and converted to degrees, so an
     * azimuth of 0.5 rad gives about -28.6.
     */
    public float getAzimuthInDegrees() {
        updateOrientationAngles();
        return (float) (-mOrientationAngles[0] * (180 / Math.PI)); // orientation
    }

    /**
     * A cleared measurement draws the needle at 0.
     */
    public float getNeedleAngle() {
        return getMeasurement().getValue() == null ? 0 : (float) getMeasurement().getValue();
    }

    @Override
    protected float getScaleStartAngle() {
        return SCALE_START_ANGLE;
    }

    @Override
    protected float getScaleSweepAngle() {
        return SCALE_SWEEP_ANGLE;
    }

    @Override
    protected String getValueAsString() {
        // When no bearing is set, the parent's text is shown; otherwise the readout shows the
        // formatted distance from value2.
        return locationMeasurement.getValue() == null ? super.getValueAsString() :
                getMeasurement().getFormattedValue2();
    }

    @Override
    protected void initBarIndicators(RadialScale scale) {
        super.initBarIndicators(scale);
        // Add an indicator for current car position
        scale.addIndicator(needle = composeGaugeNeedle(scale));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Car positions arrive as a serialized CarLocation extra; their receipt time is used for
        // the timeout check.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                (locationBroadcastReceiver =
                        new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                lastCarLocation = (CarLocation) intent.getExtras().getSerializable("EXTRA_LOCATION");
                                lastCarLocationTimeStamp = System.currentTimeMillis();
                                updateLocationGauge();
                            }
                        }),
                new IntentFilter("com.galravo.pelrano.ACTION_LOCATION_SYNC"));

        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors feed the same listener; onSensorChanged tells them apart by sensor type.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_NORMAL);

        registerLocationUpdate();
    }

    @Override
    public void onConfigChanged(GaugeConfiguration oldConfig, GaugeConfiguration newConfig) {
        // A change into or out of the compass type rebuilds the whole scale rather than taking the
        // parent's handling.
        if (oldConfig.getMeasurementType() == MeasurementType.CAR_LOCATION || newConfig.getMeasurementType() == MeasurementType.CAR_LOCATION) {
            // A compass configuration is involved; rebuild the scale.
            initializeScale();
        } else {
            super.onConfigChanged(oldConfig, newConfig);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Undoes everything registered in onAttachedToWindow, guarding against parts that were
        // never set up.
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
        unregisterLocationsUpdate();
        if (locationBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationBroadcastReceiver);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        /* Low-pass filter the sensor values. */
        final float alpha = 0.97f;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerVector[0] = alpha * accelerometerVector[0] + (1 - alpha) * event.values[0];
            accelerometerVector[1] = alpha * accelerometerVector[1] + (1 - alpha) * event.values[1];
            accelerometerVector[2] = alpha * accelerometerVector[2] + (1 - alpha) * event.values[2];
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticFieldVector[0] = alpha * magneticFieldVector[0] + (1 - alpha) * event.values[0];
            magneticFieldVector[1] = alpha * magneticFieldVector[1] + (1 - alpha) * event.values[1];
            magneticFieldVector[2] = alpha * magneticFieldVector[2] + (1 - alpha) * event.values[2];
        }
        // A recompute is tried on every sensor event; the thresholds in updateLocationGauge limit
        // actual redraws.
        updateLocationGauge();
    }

    @Override
    public void setConfig(GaugeConfiguration config) {
        // Forces the compass measurement type onto any configuration passed in, whatever it was
        // before.
        config.setMeasurementType(MeasurementType.CAR_LOCATION);
        super.setConfig(config);
    }

    public void setNeedleAngle(float needleAngle) {
        getMeasurement().setValue(adjustTo360Degrees(needleAngle));
        updateValues();
    }

    @Override
    protected void updateForeGroundIndicators() {
        // Each foreground segment is lit over the part of its background segment that overlaps the
        // needle's arc: from the lower edge to the segment's maximum, or from the segment's
        // minimum to the upper edge. A segment that contains neither edge is hidden.
        float fromAngle = adjustTo360Degrees(getNeedleAngle() - NEEDLE_BAR_HALF_SHARE);
        float toAngle = adjustTo360Degrees(getNeedleAngle() + NEEDLE_BAR_HALF_SHARE);
        if (foreGroundIndicators != null && backGroundIndicators != null)
            for (int i = 0; i < foreGroundIndicators.length; i++) {
                foreGroundIndicators[i].setVisibility(View.VISIBLE);
                if (fromAngle >= backGroundIndicators[i].getMinimum() && fromAngle <= backGroundIndicators[i].getMaximum()) {
                    foreGroundIndicators[i].setMinimum(fromAngle);
                    foreGroundIndicators[i].setMaximum(backGroundIndicators[i].getMaximum());
                } else if (toAngle >= backGroundIndicators[i].getMinimum() && toAngle <= backGroundIndicators[i].getMaximum()) {
                    foreGroundIndicators[i].setMinimum(backGroundIndicators[i].getMinimum());
                    foreGroundIndicators[i].setMaximum(toAngle);
                } else {
                    foreGroundIndicators[i].setVisibility(View.INVISIBLE);
                }
            }
    }

    public void updateOrientationAngles() {
        // No inclination matrix is requested; the rotation matrix comes straight from the two
        // smoothed vectors.
        SensorManager.getRotationMatrix(mRotationMatrix, null, accelerometerVector, magneticFieldVector);
        SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);
    }

    @Override
    protected void updateValues() {
        super.updateValues();
        // Keeps the needle in step with the measurement after the parent has refreshed the rest of
        // the gauge.
        if (needle != null) needle.setValue(getNeedleAngle());
    }
}
