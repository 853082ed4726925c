/*
 * Shows how much of a data package remains, for the regular package or the roaming one depending
 * on the configured measurement type. On attach it takes the current package from DataSyncService
 * and then listens for the matching local broadcast. setData picks the largest byte unit the
 * remaining amount fills, sets the total as the maximum, and stores whether at least one gigabyte
 * remains. Scale labels are converted back to bytes and shown in compact binary units.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.galravo.pelrano.Model.DataPackage;
import com.galravo.pelrano.Model.GaugeConfiguration;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.UnitType;
import com.galravo.pelrano.ServicesAndReceivers.DataSyncService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class GaugeDataPackage extends Gauge {
    /**
     * Units in ascending order; index i corresponds to 1024 raised to the power i bytes, which
     * setData relies on.
     */
    private static UnitType[] _unitTypeOrder = new UnitType[]{UnitType.BYTES, UnitType.KILO_BYTES, UnitType.MEGA_BYTES, UnitType.GIGA_BYTES};

    private boolean isToStrokePositive = false;

    private final AbstractCustomTelerikRadRadialGauge.ILabelFormatter LABEL_FORMATTER =
            new AbstractCustomTelerikRadRadialGauge.ILabelFormatter() {
                // Formats a byte count in the largest fitting binary unit with at most one decimal
                // digit. For example, 1610612736 bytes is 1 GB with a remainder giving 50
                // hundredths, which is shown as 1.5. A fraction below 10 hundredths is dropped, so
                // 1126 bytes shows as 1 KB.
                private String toKBMB(long bytes, boolean compact) {
                    String sign = "";
                    if (bytes < 0) {
                        sign = "-";
                        bytes = -1 * bytes;
                    }

                    String result = "";
                    String separator = compact ? "" : " ";
                    if (bytes >= 1073741824) {
                        long _1 = bytes % 1073741824;
                        long _2 = _1 * 100 / 1073741824;
                        String _3 = "";
                        if (_2 > 9) {
                            // Only the first digit of the hundredths is kept, which truncates
                            // rather than rounds.
                            _3 = "." + ("" + _2).substring(0, 1);
                        }
                        result = sign + (long) (bytes / 1073741824) + _3 + separator + UnitType.GIGA_BYTES.getLabel();
                    }
                    else if (bytes >= 1048576) {
                        long _1 = bytes % 1048576;
                        long _2 = _1 * 100 / 1048576;
                        String _3 = "";
                        if (_2 > 9) {
                            _3 = "." + ("" + _2).substring(0, 1);
                        }
                        result = sign + (long) (bytes / 1048576) + _3 + separator +  UnitType.MEGA_BYTES.getLabel();
                    }
                    else if (bytes >= 1024) {
                        long _1 = bytes % 1024;
                        long _2 = _1 * 100 / 1024;
                        String _3 = "";
                        if (_2 > 9) {
                            _3 = "." + ("" + _2).substring(0, 1);
                        }
                        result = sign + (long) (bytes / 1024) + _3 + separator + UnitType.KILO_BYTES.getLabel();
                    }
                    else {
                        result = sign + bytes + separator +  UnitType.BYTES.getLabel();
                    }
                    return result;
                }

                @Override
                public String onLabelFormat(int i, float v) {
                    // Tick values are in the measurement's current unit, so they are converted to
                    // bytes before formatting.
                    long value = (long) UnitType.convertValue(v, getMeasurement().getUnitType(), UnitType.BYTES);
                    // The first tick and every tick on a non-analog gauge get an empty label.
                    return isAnalog() && i != 0 ? toKBMB(value, true) : "";
                }
            };

    private BroadcastReceiver mDataBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves both actions; each action determines which extra key holds the
            // package.
            boolean roaming = TextUtils.equals(intent.getAction(), "com.galravo.pelrano.DATA_PACKAGE_ROAMING");
            if (roaming || TextUtils.equals(intent.getAction(), "com.galravo.pelrano.DATA_PACKAGE")) {
                DataPackage dataPackage = (DataPackage) intent.getSerializableExtra(roaming ? "EXTRA_DATA_PACKAGE_ROAMING" : "EXTRA_DATA_PACKAGE");
                setData(dataPackage);
            }
        }
    };

    public GaugeDataPackage(Context context) {
        super(context);
    }

    public GaugeDataPackage(Context context, GaugeConfiguration config) {
        super(context, config);
    }

    public GaugeDataPackage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GaugeDataPackage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AbstractCustomTelerikRadRadialGauge.ILabelFormatter getLabelFormatter() {
        return LABEL_FORMATTER;
    }

    @Override
    protected String getValueAsString() {
        return getValue() != null ? super.getValueAsString() : " - ";
    }

    @Override
    protected boolean isStrokeDigitalPositive() {
        return isToStrokePositive;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The measurement type selects both the initial package and the only action this gauge
        // listens for.
        if (getConfig().getMeasurementType() == MeasurementType.DATA_ROAMING ) {
            setData(DataSyncService.getRoamingDataPackage());
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDataBroadcastReceiver, new IntentFilter("com.galravo.pelrano.DATA_PACKAGE_ROAMING"));
        }
        else {
            setData(DataSyncService.getDataPackage());
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDataBroadcastReceiver, new IntentFilter("com.galravo.pelrano.DATA_PACKAGE"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDataBroadcastReceiver);
    }

    public void setData(DataPackage dpk) {
        // A missing package or one with a zero total clears the value, which getValueAsString then
        // shows as " - ".
        if (dpk == null || dpk.getTotal() == 0) {
            setValue(null);
        }
        else {
            Measurement m = new Measurement(MeasurementType.DATA, _unitTypeOrder[0]);
            for (int i = 1; i < _unitTypeOrder.length; i++) {
                // Multiplication binds tighter than shift, so f is 1024, 1048576 and 1073741824
                // for i = 1, 2, 3. For 5,000,000 bytes remaining, the loop moves up to kilobytes
                // and then megabytes, and stops at gigabytes because the quotient there is 0.
                int f = 1 << i * 10;
                if (dpk.getRemaining() / f != 0) {
                    m.setUnitType(_unitTypeOrder[i]);
                }
                else break;
            }
            int toStrokeLimit = 3;
            float value = UnitType.convertValue(dpk.getRemaining(), UnitType.BYTES, m.getUnitType());
            // True when at least 1 << 30 bytes (one gigabyte) remain.
            isToStrokePositive = dpk.getRemaining() >= (1<<toStrokeLimit*10);
            // The total is expressed in the same unit as the remaining amount, so value and max
            // share one scale.
            m.setMax(UnitType.convertValue(dpk.getTotal(), UnitType.BYTES, m.getUnitType()));
            m.setValue(value);
            setMeasurement(m);
        }
    }
}
