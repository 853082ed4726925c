/*
 * Shows an on/off measurement as a toggle button inside a gauge container. setConfig applies the
 * measurement type and its icon, title or toggle texts. setMeasurement checks the toggle when the
 * value is above zero. onGaugeViewCreate reapplies the current measurement so a newly created
 * gauge view starts in step with it.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.GaugeConfiguration;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.TextBundleManager;

public class GaugeToggleContainer extends AbstractPelephoneGaugeContainer {

    private GaugeConfiguration mConfig = new GaugeConfiguration();
    protected ToggleButton mToggleButton = null;

    public GaugeToggleContainer(Context context) {
        super(context);
        // Looked up right after the base constructor. If the layout has no such view, the field
        // stays null and every toggle update is skipped.
        mToggleButton = (ToggleButton) findViewById(R.id.pg_container_toggle);
    }

    public GaugeToggleContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mToggleButton = (ToggleButton) findViewById(R.id.pg_container_toggle);
    }

    public GaugeToggleContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mToggleButton = (ToggleButton) findViewById(R.id.pg_container_toggle);
    }

    @Override
    public GaugeConfiguration getConfig() {
        return this.mConfig;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.pelephone_gauge_container_toggle;
    }

    @Override
    public void onGaugeViewCreate(View gaugeView) {
        this.setMeasurement(getMeasurement());
    }

    @Override
    public void setConfig(final GaugeConfiguration config) {
        super.setConfig(config);
        this.mConfig = config;
        getMeasurement().setType(config.getMeasurementType());

        // Only engine temperature sets an icon and title, and only engine status sets on and off
        // texts. Other types keep what the layout provides.
        switch (config.getMeasurementType()) {
            case ENGINE_TEMP:
                setImageIcon(R.drawable.ico_gauge_type_heat);
                setTitle(R.string.gauge_type_engine_temp);
                break;
            case ENGINE_STATUS:
                if (mToggleButton != null) {
                    mToggleButton.setTextOff(TextBundleManager.getInstance().getText2(R.string.gauge_off));
                    mToggleButton.setTextOn(TextBundleManager.getInstance().getText2(R.string.gauge_on));
                }
                break;
        }
    }

    @Override
    public void setMeasurement(Measurement measurement) {
        super.setMeasurement(measurement);

        if (mToggleButton != null) {
            // Null, zero and negative values leave the toggle off. For example, 1 turns it on and
            // 0 turns it off.
            mToggleButton.setChecked(measurement.getValue() != null && measurement.getValue() > 0);
        }
    }
}
