/*
 * Wraps a GaugeCarCompass in the standard gauge container, giving it the car-location
 * configuration, icon and title. The container and the inner gauge share one kilometer-based
 * measurement.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.GaugeConfiguration;
import com.galravo.pelrano.Model.GaugeManager;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.UnitType;

public class GaugeCarCompassContainer extends AbstractPelephoneGaugeContainer {

    private GaugeCarCompass mGaugue = null;

    public GaugeCarCompassContainer(Context context) {
        super(context);
    }


    public GaugeCarCompassContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GaugeCarCompassContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public GaugeConfiguration getConfig() {
        // Before the inner gauge is bound, the stored car-location configuration from GaugeManager
        // is returned.
        return mGaugue != null ? mGaugue.getConfig() : GaugeManager.getInstance().getConfiguration(MeasurementType.CAR_LOCATION);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.pelephone_gauge_container_compass_gauge;
    }

    @Override
    public void onGaugeViewCreate(View gaugue) {
        // The layout is expected to hold a GaugeCarCompass with this id; the cast fails otherwise.
        mGaugue = (GaugeCarCompass) gaugue.findViewById(R.id.pg_container_gauge);
        mGaugue.setConfig(GaugeManager.getInstance().getConfiguration(MeasurementType.CAR_LOCATION));
        setImageIcon(R.drawable.ico_gauge_type_compass);
        setTitle(R.string.gauge_type_location);

        // A fresh measurement is created and handed to both the container and the gauge, so they
        // refer to the same measurement.
        setMeasurement(new Measurement(MeasurementType.CAR_LOCATION, UnitType.KILOMETER));
        mGaugue.setMeasurement(getMeasurement());
    }

    @Override
    public void setMeasurement(Measurement measurement) {
        super.setMeasurement(measurement);
        // Forwarded only after onGaugeViewCreate has bound the inner gauge.
        if (mGaugue != null) mGaugue.setMeasurement(measurement);

    }
}
