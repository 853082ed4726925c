/*
 * Lets the owner of the selected device reset its settings or clear its trip data, with each
 * action confirmed in a dialog first. Confirming sends the matching server transaction; only the
 * settings reset reacts to its outcome, and it does so by replaying onDeviceSelected to refresh
 * the screen. A user who is not the owner is sent away from the screen as soon as a device is
 * selected.
 */
package com.galravo.pelrano.UI;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Model.TripItem;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;
import app.pelrano.request.TripRequest;
import activity.AbstractSideBarActivity;
import app.device.transaction.ResetDeviceProfileTransaction;

public class ResetActivity extends AbstractSideBarActivity {

    private View rootView = null;

    /**
     * Reuses the car-profile item layout as a plain menu row: it sets the title from the text
     * bundle and clears the hints on both the text and edit value fields so no placeholder shows.
     */
    private void bindSettingItem(View view, int titleSID) {
        ((TextView) view.findViewById(R.id.car_profile_item_title)).setText(
                TextBundleManager.getInstance().getText2(titleSID));

        ((TextView) view.findViewById(R.id.car_profile_item_value_tv)).setHint("");
        ((EditText) view.findViewById(R.id.car_profile_item_value_et)).setHint("");
    }

    /**
     * Shows an OK/Cancel dialog. Only the positive button starts the clear request, and the dialog
     * is dismissed whichever button is pressed.
     */
    public void onClearTripData(View view) {
        getApp().getInflaterBuilder()
                .setTitle(TextBundleManager.getInstance().getText2(R.string.reset_approve_clear_trip_data_title))
                .setMessage(TextBundleManager.getInstance().getText2(R.string.reset_approve_clear_trip_data_message))
                .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
                .setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
                .setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Sends a CLEAR trip action with a null second argument. Every
                            // callback is empty, so neither success nor failure of the clear is
                            // shown to the user.
                            new TripRequest(TripRequest.TripAction.CLEAR, null, new TransactionCallback<RequestBody, TripItem>() {
                                @Override
                                public void onConnectionStart(AbstractAppTransaction<RequestBody, TripItem> t) {}

                                @Override
                                public void onConnectionEnd(AbstractAppTransaction<RequestBody, TripItem> t) {}

                                @Override
                                public void onConnectionError(AbstractAppTransaction<RequestBody, TripItem> t, ResponseError responseError, Exception ex) {}

                                @Override
                                public void onConnectionAborted(AbstractAppTransaction<RequestBody, TripItem> t) {}
                            }).start2();
                        }
                        dialog.dismiss();
                    }
                })
                .create(this)
                .show();
    }

    /**
     * Same confirm-then-send flow as clearing trips, but it resets the selected device's profile
     * by its id, which is read when OK is pressed.
     */
    public void onResetDeviceSettings(View view) {
        getApp().getInflaterBuilder()
                .setTitle(TextBundleManager.getInstance().getText2(R.string.reset_approve_reset_settings_title))
                .setMessage(TextBundleManager.getInstance().getText2(R.string.reset_approve_reset_settings_message))
                .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
                .setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
                .setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            new ResetDeviceProfileTransaction(DeviceManager.getInstance().getSelectedDevice().getId(),
                                    new TransactionCallback<RequestBody, ResponseWrapper>() {
                                @Override
                                public void onConnectionStart(AbstractAppTransaction<RequestBody, ResponseWrapper> transaction) {}

                                @Override
                                public void onConnectionEnd(AbstractAppTransaction<RequestBody, ResponseWrapper> transaction) {
                                    // The transaction ends asynchronously, so the selection is
                                    // checked again and a finishing activity is skipped before the
                                    // screen is refreshed through onDeviceSelected.
                                    if(DeviceManager.getInstance().getSelectedDevice() != null &&
                                            !isFinishing()) {
                                        onDeviceSelected(DeviceManager.getInstance().getSelectedDevice());
                                    }
                                }

                                @Override
                                public void onConnectionError(AbstractAppTransaction<RequestBody, ResponseWrapper> transaction, ResponseError error, Exception e) {}

                                @Override
                                public void onConnectionAborted(AbstractAppTransaction<RequestBody, ResponseWrapper> transaction) {}
                            }).start2();
                        }
                        dialog.dismiss();
                    }
                })
                .create(this)
                .show();
    }

    @Override
    protected boolean isCarSelectionShown() {
        return true;
    }

    @Override
    protected void onDeviceSelected(Device device) {
        // The base handling runs first, and then ownership decides whether this screen may stay
        // open at all.
        super.onDeviceSelected(device);

        if(!device.isOwner()) {
            finish();
            return;
        }
        // Only owners reach this line, so the condition is true here and the reset rows become
        // visible.
        rootView.setVisibility((device.isOwner()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        // Both rows are bound and wired in code rather than in the layout, and each click handler
        // forwards to the same public method that drives its dialog.
        setTitle(R.string.reset_title);
        setContentView(R.layout.reset_settings);

        rootView = findViewById(R.id.reset_rootView);

        View resetDeviceSettings = findViewById(R.id.reset_device_settings);
        bindSettingItem(resetDeviceSettings, R.string.reset_device_settings);
        resetDeviceSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetDeviceSettings(v);
            }
        });

        View clearTripData = findViewById(R.id.reset_trip_data);
        bindSettingItem(clearTripData, R.string.reset_trip_data);
        clearTripData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearTripData(v);
            }
        });
    }
}
