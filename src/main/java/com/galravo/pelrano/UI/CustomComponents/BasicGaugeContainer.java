/*
 * Supplies a gauge tile whose content layout holds a Gauge view, and keeps that view in step with
 * the container's configuration and measurement. The Gauge is looked up when the container
 * attaches to a window. Until then setConfig and setMeasurement only store their values, which
 * onGaugeViewCreate then pushes into it. setConfig also chooses the tile's icon and title for each
 * measurement type and hides the gauge view for engine status.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.GaugeConfiguration;
import com.galravo.pelrano.Model.Measurement;

public class BasicGaugeContainer extends AbstractPelephoneGaugeContainer {

    /**
     * Stays null until onGaugeViewCreate runs on attach; isAnalog, setAnalog and toggleAnalog need
     * it to be set.
     */
    private Gauge mPelephoneGaugeView;

    public BasicGaugeContainer(Context context) {
        super(context);
    }

    public BasicGaugeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicGaugeContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLayoutResource() {
        // This is called from the superclass constructor, so it returns a constant and reads no
        // fields.
        return R.layout.pelephone_gauge_container_basic_gauge;
    }

    public boolean isAnalog() {
        return mPelephoneGaugeView.isAnalog();
    }

    @Override
    public void onGaugeViewCreate(View gaugeView) {
        mPelephoneGaugeView = (Gauge) gaugeView.findViewById(R.id.pg_container_gauge);

        mPelephoneGaugeView.setConfig(getConfig());
        mPelephoneGaugeView.setMeasurement(getMeasurement());
    }

    public void setAnalog(boolean isAnalog) {
        mPelephoneGaugeView.setAnalog(isAnalog);
    }

    @Override
    public void setConfig(GaugeConfiguration config) {
        super.setConfig(config);
        if (mPelephoneGaugeView != null) {
            mPelephoneGaugeView.setConfig(config);
        }

        // Holds the icon and title resource ids. A 0 left by the switch keeps the values that
        // super.setConfig already set from the measurement type.
        int[] res = new int[2];
        res[0] = res[1] = 0;

        // Resets the gauge view to visible, so a tile reconfigured away from engine status shows
        // its gauge again.
        setBoolean(false);

        switch (config.getMeasurementType()) {
            case ACCUMULATOR_VOLTAGE:
                res[0] = R.drawable.ico_gauge_type_accumulator;
                res[1] = R.string.gauge_type_accumulator_voltage;
                break;
            case CAR_LOCATION:
                res[0] = R.drawable.ico_gauge_type_compass;
                res[1] = R.string.gauge_type_location;
                break;
            case DATA:
                res[0] = R.drawable.ico_gauge_type_data;
                res[1] = R.string.gauge_type_data;
                break;
            case DATA_ROAMING:
                res[0] = R.drawable.ico_gauge_type_data;
                res[1] = R.string.gauge_type_data_roaming;
                break;
            case DEVICE_BATTERY_VOLTAGE:
                res[0] = R.drawable.ico_gauge_type_device_battery;
                res[1] = R.string.gauge_type_device_battery_voltage;
                break;
            case ENGINE_STATUS:
                res[0] = R.drawable.ico_gauge_type_engine_type;
                res[1] = R.string.gauge_type_engine_status;
                // Engine status hides the gauge view while keeping its layout space.
                setBoolean(true);
                break;
            case FUEL_CONSUMPTION:
                res[0] = R.drawable.ico_gauge_type_fuel;
                res[1] = R.string.gauge_type_fuel_consumption;
                break;
            case FUEL_PERCENTAGE:
                res[0] = R.drawable.ico_gauge_type_fuel_percentage;
                res[1] = R.string.gauge_type_fuel_percentage;
                break;
            case RPM:
                res[0] = R.drawable.ico_gauge_type_speed;
                res[1] = R.string.gauge_type_rpm;
                break;
            case SPEED:
                res[0] = R.drawable.ico_gauge_type_speed;
                res[1] = R.string.gauge_type_speed;
                break;
            case MILEAGE:
                res[0] = R.drawable.ico_gauge_type_trip;
                res[1] = R.string.gauge_type_mileage;
                break;
        }

        // Types not listed in the switch, such as BASIC, arrive here with zeros and skip both
        // calls.
        if (res[0] != 0)
            setImageIcon(res[0]);
        if (res[1] != 0)
            setTitle(res[1]);
    }

    @Override
    public void setMeasurement(Measurement measurement) {
        super.setMeasurement(measurement);
        // Before attach the measurement is only stored, and onGaugeViewCreate forwards it later.
        if (mPelephoneGaugeView != null) {
            mPelephoneGaugeView.setMeasurement(measurement);
        }
    }

    public void toggleAnalog() {
        mPelephoneGaugeView.toggleAnalog();
    }
}
