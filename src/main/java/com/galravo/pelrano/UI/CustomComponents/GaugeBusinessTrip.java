/*
 * Shows a gauge container with a switch for business trip mode, where on means the trip is not
 * private. The constructor reads the current privacy setting and enables the switch only when the
 * selected device is active. Each toggle sends a settings transaction; the switch is disabled
 * while it runs, set to the requested state when it ends, and set back on abort or error. setOn
 * detaches the listener while it changes the switch, so these updates from code do not start
 * another transaction.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.Protocol.Settigns.SetSettingsTransaction;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

public class GaugeBusinessTrip extends AbstractPelephoneGaugeContainer implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat mSwitch = null;
    private TextView     mText   = null;

    public GaugeBusinessTrip(Context context) {
        super(context);

        mSwitch = (SwitchCompat) findViewById(R.id.pg_container_switch);
        mText = (TextView) findViewById(R.id.pg_container_switch_text);
        // The switch is on when the stored setting says the trip is not private.
        setOn(!PelraNoApp.getInstance2().getSettingsTransport().isTripPrivate());

        mSwitch.setEnabled(DeviceManager.getInstance().getSelectedDevice().isActive());
    }

    @Override
    public int getLayoutResource() {
        return R.layout.gauge_container_toggle_switchable;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // The switch and text change at once, before the server answers; the callbacks below
        // confirm or revert using the captured isChecked.
        setOn(isChecked);

        AppSettingsTransport at = new AppSettingsTransport();
        // The stored flag is the inverse of the switch: checked means not private.
        at.setTripPrivate(!isChecked);

        SetSettingsTransaction sst = new SetSettingsTransaction(at, new TransactionCallback<AppSettingsTransport, ResponseWrapper>() {
            @Override
            public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                mSwitch.setEnabled(false);
            }

            @Override
            public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                GaugeBusinessTrip.this.setOn(isChecked);
                mSwitch.setEnabled(true);
            }

            @Override
            public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                // Abort and error both return the switch to its state before the toggle.
                GaugeBusinessTrip.this.setOn(!isChecked);
                mSwitch.setEnabled(true);
            }

            @Override
            public void onConnectionError(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction, ResponseError responseError, Exception exception) {
                GaugeBusinessTrip.this.setOn(!isChecked);
                mSwitch.setEnabled(true);
            }
        });
        sst.start2();
    }

    public void setOn(boolean on) {
        // Without detaching the listener, setChecked would call onCheckedChanged and send another
        // transaction for a change made by code.
        mSwitch.setOnCheckedChangeListener(null);
        mText.setText(TextBundleManager.getInstance().getText2(on ? R.string.gauge_on : R.string.gauge_off));
        mSwitch.setChecked(on);
        mSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onGaugeViewCreate(View view) {
    }
}
