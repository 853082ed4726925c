/*
 * Shows the firmware-over-the-air status of the selected device and lets its owner request an
 * update. onContentReady binds the views and shows a spinner. onDeviceSelected then fetches
 * FirmwareDetails, stores them in FirmwareDataHolder and moves the screen to update-available,
 * up-to-date or unresolved-firmware. showState is the one place that switches layouts and records
 * currentState, which OnSubmit reads to either send a FirmwareUpdateRequest or close the screen.
 * Non-owners, aborted detail requests and unexpected server errors all close the screen.
 */
package com.galravo.pelrano.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.FirmwareDataHolder;
import com.galravo.pelrano.Model.FirmwareDetails;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TransactionCallback;

import logging.LogWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import activity.AbstractSideBarActivity;
import firmware.FirmwareDetailsRequest;
import firmware.FirmwareUpdateRequest;

public class FotaActivity extends AbstractSideBarActivity {

    private View updateLayout = null;
    private View upToDateLayout = null;

    private ProgressBar progressBar = null;

    private TextView updateToVersion = null;
    private TextView updateTitle = null;
    private TextView updateDescription = null;
    private Button updateButton = null;

    private TextView noUpdateVersion = null;
    private TextView noUpdateSubtitle = null;
    private TextView lastUpdateDate = null;

    /**
     * WAIT_FOR_STATUS shows only the progress bar. The two update states share updateLayout, and
     * UP_TO_DATE and UNRESOLVED_FIRMWARE share upToDateLayout.
     */
    private enum UpdateState{WAIT_FOR_STATUS, UPDATE_AVAILABLE, UPDATE_PENDING, UP_TO_DATE, UNRESOLVED_FIRMWARE};
    private UpdateState currentState = null;
    private Device device = null;

    /**
     * Set from the details response. OnSubmit's callbacks read its pending version, and OnSubmit
     * only sends a request in UPDATE_AVAILABLE, which is reached after the details arrive.
     */
    private FirmwareDetails firmwareDetails = null;


    /**
     * Hides all three sections first so that exactly one is visible afterwards, then fills it.
     * version and lastUpdatedOn are ignored by states that don't display them.
     */
    private void showState(UpdateState state, String version, String lastUpdatedOn){
        currentState = state;
        upToDateLayout.setVisibility(View.GONE);
        updateLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        noUpdateSubtitle.setVisibility(View.VISIBLE); //always visible except in case of unresolvable firmware

        //both update available and up to date have version
        String fullVersion = TextBundleManager.getInstance().getText2(R.string.fota_update_version) + " " + version;

        switch (state){

            case WAIT_FOR_STATUS:
                progressBar.setVisibility(View.VISIBLE);
                break;

            case UPDATE_AVAILABLE:
            case UPDATE_PENDING:

                updateLayout.setVisibility(View.VISIBLE);
                updateToVersion.setText(fullVersion);
                // Both states use the same layout; only the title, description and button text
                // change with the state.
                updateTitle.setText((state==UpdateState.UPDATE_AVAILABLE)?
                        TextBundleManager.getInstance().getText2(R.string.fota_update_available_title):
                        TextBundleManager.getInstance().getText2(R.string.fota_update_pending_title));
                updateDescription.setText((state==UpdateState.UPDATE_AVAILABLE)?
                        TextBundleManager.getInstance().getText2(R.string.fota_update_available_description):
                        TextBundleManager.getInstance().getText2(R.string.fota_update_pending_description));
                updateButton.setText((state==UpdateState.UPDATE_AVAILABLE)?
                        TextBundleManager.getInstance().getText2(R.string.fota_update_available_btn):
                        TextBundleManager.getInstance().getText2(R.string.fota_update_pending_btn));
                break;

            case UP_TO_DATE:

                upToDateLayout.setVisibility(View.VISIBLE);

                noUpdateVersion.setText(fullVersion);
                lastUpdateDate.setText(TextBundleManager.getInstance().getText2(R.string.fota_no_update_last_updated) + " " + lastUpdatedOn);
                break;

            case UNRESOLVED_FIRMWARE:
                upToDateLayout.setVisibility(View.VISIBLE);
                noUpdateVersion.setText(TextBundleManager.getInstance().getText2(R.string.fota_update_version_unresolvable));
                // Cleared so that text from an earlier up-to-date display does not remain.
                lastUpdateDate.setText(null);
                noUpdateSubtitle.setVisibility(View.GONE);
                break;
        }
    }

    public void OnSubmit(View view){

        try {
            // Other states do nothing. Any exception here, including a switch on a null state, is
            // logged and closes the screen.
            switch (currentState){

                case UPDATE_AVAILABLE:
                    new FirmwareUpdateRequest(device.getId(), new TransactionCallback<RequestBody, ResponseWrapper>() {
                        @Override
                        public void onConnectionStart(AbstractAppTransaction<RequestBody, ResponseWrapper> transaction) {
                            showState(UpdateState.WAIT_FOR_STATUS, null, null);
                        }

                        @Override
                        public void onConnectionEnd(AbstractAppTransaction<RequestBody, ResponseWrapper> transaction) {
                            // On success the update layout stays up but in the pending state, so
                            // the next tap on the button finishes the activity.
                            showState(UpdateState.UPDATE_PENDING, firmwareDetails.getPendingVersion(), null);
                        }

                        @Override
                        public void onConnectionAborted(AbstractAppTransaction<RequestBody, ResponseWrapper> transaction) {

                        }

                        @Override
                        public void onConnectionError(AbstractAppTransaction<RequestBody, ResponseWrapper> transaction, ResponseError error, Exception cause) {
                            // On failure the screen returns to the available state so the user can
                            // tap again.
                            showState(UpdateState.UPDATE_AVAILABLE, firmwareDetails.getPendingVersion(), null);
                            LogWriter.logExceptionTag(Level.WARNING, "Update firmware command result with error", cause, "FotaActivity");
                        }
                    }).start2();
                    break;

                case UPDATE_PENDING:
                    // With an update already pending, the button only closes the screen.
                    finish();
                    break;
            }
        }catch (Exception e){
            LogWriter.logExceptionTag(Level.SEVERE,"OnSubmit failed", e, "FotaActivity");
            finish();
        }
    }

    @Override
    protected void onDeviceSelected(Device selectedDevice){
        // Keeps a Device.copyOf result in device for OnSubmit's update request and passes that
        // object to the base class.
        super.onDeviceSelected(device = Device.copyOf(selectedDevice));

        // Non-owners leave immediately, before any details request is sent.
        if(!device.isOwner()) {finish(); return;}
        try {
            new FirmwareDetailsRequest(selectedDevice.getId(), new TransactionCallback<RequestBody, FirmwareDetails>() {
                @Override
                public void onConnectionStart(AbstractAppTransaction<RequestBody, FirmwareDetails> transaction) {
                    showState(UpdateState.WAIT_FOR_STATUS, null, null);
                }

                @Override
                public void onConnectionEnd(AbstractAppTransaction<RequestBody, FirmwareDetails> transaction) {
                    firmwareDetails = (FirmwareDetails) transaction.getResponse().getData();
                    // Cached per device id in FirmwareDataHolder, as well as kept in
                    // firmwareDetails for OnSubmit.
                    FirmwareDataHolder.getInstance().setFirmwareDetails(selectedDevice.getId(), firmwareDetails);
                    if(firmwareDetails.hasPendingUpdate()){
                        showState(UpdateState.UPDATE_AVAILABLE, firmwareDetails.getPendingVersion(), null);
                    } else{
                        Date lastUpdateDate = firmwareDetails.getLastUpdateDate();
                        // The last update date is formatted with the app config's date pattern and
                        // locale. A missing date shows as an empty string after the label.
                        showState(UpdateState.UP_TO_DATE, firmwareDetails.getCurrentVersion(),
                                (lastUpdateDate==null)?"":new SimpleDateFormat(getApp().getAppConfig().getDateFormat(),
                                        PelraNoApp.getInstance2().getAppConfig().getLocale()).format(lastUpdateDate));
                    }
                }

                @Override
                public void onConnectionAborted(AbstractAppTransaction<RequestBody, FirmwareDetails> transaction) {
                    // An aborted details request leaves nothing to show, so the screen closes.
                    finish();
                }

                @Override
                public void onConnectionError(AbstractAppTransaction<RequestBody, FirmwareDetails> transaction, ResponseError error, Exception cause) {
                    // error code 101 is treated as an unresolvable firmware version
                    if(transaction.getResponseError().getErrorCode() == 101){
                        // Empty version and date are passed because UNRESOLVED_FIRMWARE replaces
                        // both with its own text and hides the subtitle.
                        showState(UpdateState.UNRESOLVED_FIRMWARE, "", "");
                    }
                    else{
                        // Any other code is logged together with the transaction's ResponseError,
                        // and the screen closes.
                        LogWriter.logExceptionTag(Level.WARNING, "Unexpected error code returned from server[" + transaction.getResponseError() + "]", cause, "FotaActivity");
                        finish();
                    }
                }
            }).start2();
        }catch (Exception e){
            // If the request cannot be created or started, the exception is only logged and the
            // screen keeps whatever state it was showing.
            LogWriter.logExceptionTag(Level.WARNING, "Unable to process firmware details request", e, "FotaActivity");
        }
    }


    @Override
    protected void onContentReady(Bundle bundle) {
        // The layout must be set before the findViewById calls, and every view showState touches
        // must be bound before its first call below.
        setContentView(R.layout.fota_activity);
        setTitle(TextBundleManager.getInstance().getText2(R.string.fota_title));

        updateLayout = findViewById(R.id.fota_update_layout);
        updateTitle = (TextView) findViewById(R.id.fota_update_title);
        updateDescription = (TextView) findViewById(R.id.fota_update_description);
        updateToVersion = (TextView) findViewById(R.id.fota_update_to_version);
        updateButton = (Button) findViewById(R.id.fota_update_button);

        progressBar = (ProgressBar) findViewById(R.id.fota_progress);

        upToDateLayout = findViewById(R.id.fota_up_to_date_layout);
        noUpdateVersion = (TextView) findViewById(R.id.fota_no_update_version);
        noUpdateSubtitle = (TextView) findViewById(R.id.fota_no_update_version_subtitle);
        lastUpdateDate = (TextView) findViewById(R.id.fota_no_update_last_update_date);

        // Starts on the spinner; the details request callbacks move the screen on from here.
        showState(UpdateState.WAIT_FOR_STATUS, null, null);
    }
}
