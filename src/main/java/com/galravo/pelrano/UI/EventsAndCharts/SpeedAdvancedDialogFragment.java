/*
 * A dialog that edits a speed event with a knob and an on/off row, reporting every change through
 * the inherited callback. The knob writes into value slot 6, the same slot setEvent reads from,
 * and a knob value of zero also turns the event off.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Event;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.UI.CustomComponents.GaugeKnob;

public class SpeedAdvancedDialogFragment extends EventDialogFragment {
    private GaugeKnob    speedGauge   = null;
    private SwitchCompat enableSwitch = null;

    public Event getEvent() {
        return event;
    }

    /**
     * Both views must exist, so this can only be called after onCreateView.
     */
    public void setControlsEnabled(boolean enabled) {
        enableSwitch.setEnabled(enabled);
        speedGauge.setEnabled(enabled);
    }

    /**
     * Before onCreateView the views are null, so only the reference is stored.
     */
    public void setEvent(Event event) {
        this.event = event;

        if(event != null && speedGauge != null) {
            speedGauge.setValue(event.getClampedValue(6));
            enableSwitch.setChecked(event.isEnabled());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A frameless dialog using the platform Holo Light theme.
        int style = DialogFragment.STYLE_NO_FRAME;
        int theme = android.R.style.Theme_Holo_Light;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = PelraNoApp.getInstance2().wrapInflater(getActivity(), inflater);
        View root = inflater.inflate(R.layout.event_settings_speed, container, false);

        enableSwitch = (SwitchCompat) root.findViewById(R.id.event_item_switch);
        speedGauge = (GaugeKnob) root.findViewById(R.id.event_settings_speed_gauge);
        speedGauge.setMeasurement(MeasurementType.SPEED);
        speedGauge.setOnChangeListener(new GaugeKnob.IChangeListener() {
            @Override
            public void onValueChange(float value1) {
                // The knob's float is rounded before it is stored; for example, 52.6 becomes 53.
                getEvent().setValue(6, Math.round(value1));
                // Switch off
                if (value1 == 0) {
                    enableSwitch.setChecked(false);
                    getEvent().setEnabled(false);
                }
                if (callback != null) callback.onAccepted(getEvent());
            }
        });

        root.findViewById(R.id.event_setting_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling is ignored while setControlsEnabled has disabled the switch. Otherwise
                // the event flag flips, the switch mirrors it, and the callback receives the
                // event.
                if (enableSwitch.isEnabled()) {
                    event.setEnabled(!event.isEnabled());
                    enableSwitch.setChecked(event.isEnabled());
                    if (callback != null) callback.onAccepted(getEvent());
                }
            }
        });

        return root;
    }
}
