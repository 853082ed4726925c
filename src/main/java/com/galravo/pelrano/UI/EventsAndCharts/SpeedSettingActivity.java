/*
 * Edits the speed-exceeding event in an embedded SpeedAdvancedDialogFragment and saves it as a
 * one-event settings transaction. The launching intent must carry that event under EXTRA_EVENT.
 * The fragment always works on a copy, while the event field holds the last loaded or saved
 * version, so a failed save can reset the fragment from it. The accept button is enabled when the
 * fragment reports an accepted change. The result returns the saved event with RESULT_OK, null
 * with RESULT_FIRST_USER after a save error, or RESULT_CANCELED by default.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import activity.AbstractSideBarActivity;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.Event;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.Protocol.Settigns.SetSettingsTransaction;
import com.galravo.pelrano.Protocol.TransactionCallback;

import java.io.Serializable;
import java.util.ArrayList;

public class SpeedSettingActivity extends AbstractSideBarActivity {
    /**
     * Intent key used both for the incoming event and for the returned result.
     */
    public static String EXTRA_EVENT = "EXTRA_EVENT";
    private SpeedAdvancedDialogFragment advancedDialog = null ;
    private Button acceptButton = null;
    /**
     * Last loaded or saved version, kept apart from the fragment's working copy.
     */
    private Event event = null;

    private void saveSettings(){
        AppSettingsTransport transport = new AppSettingsTransport();
        ArrayList<Event> events = new ArrayList<>(1);
        // Only the fragment's edited event goes into the transport; no other events are included.
        events.add(advancedDialog.getEvent());
        transport.setEvents(events);
        SetSettingsTransaction transaction = new SetSettingsTransaction(transport, new TransactionCallback<AppSettingsTransport, ResponseWrapper>() {
            @Override
            public void onConnectionError(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction, ResponseError error, Exception e) {
                // On failure the result carries a null event and the fragment is reset to a copy
                // of the saved event, which discards the edit. The activity stays open.
                Intent result = new Intent();
                result.putExtra(EXTRA_EVENT, (Serializable) null);
                setResult(RESULT_FIRST_USER, result);
                advancedDialog.setEvent(Event.copy(event));
            }
            @Override
            public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                advancedDialog.setEvent(Event.copy(event));
            }

            @Override
            public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                // Records the sent event as the new saved version before returning it and closing.
                event = Event.copy(advancedDialog.getEvent());
                Intent result = new Intent();
                result.putExtra(EXTRA_EVENT, advancedDialog.getEvent());
                setResult(RESULT_OK, result);
                acceptButton.setEnabled(false);
                finish();
            }

            @Override
            public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {

            }
        });
        transaction.start2();
    }
    @Override
    protected void onSettingsError(ResponseError error, Exception ex) {
        super.onSettingsError(error, ex);
        // Closes the screen when loading settings fails.
        finish();
    }

    @Override
    protected void onSettingsStart() {
        super.onSettingsStart();
        // Controls stay disabled while loading; onSettingsReceived re-enables them only if the
        // selected device is accessible.
        advancedDialog.setControlsEnabled(false);
        acceptButton.setEnabled(false);
    }

    public void OnAccept(View view){
        saveSettings();
    }

    @Override
    protected void onSettingsReceived(AppSettingsTransport transport) {
        super.onSettingsReceived(transport);
        // The loaded event replaces the intent's event as the version a failed save restores.
        event = transport.findEvent(Event.Type.SPEED_EXCEEDING);
        advancedDialog.setEvent(Event.copy(event));
        advancedDialog.setControlsEnabled(DeviceManager.getInstance().getSelectedDevice().canAccess());
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setContentView(R.layout.events_setting_speed_activity);
        setTitle(R.string.event_type_speed_exceeding);

        advancedDialog = (SpeedAdvancedDialogFragment) getSupportFragmentManager()
                .findFragmentById(R.id.event_setting_speed_fragment);

        acceptButton = (Button) findViewById(R.id.event_setting_speed_btn_accept);
        acceptButton.setEnabled(false);

        event = (Event)getIntent().getSerializableExtra(EXTRA_EVENT);
        // Precondition: fails with a RuntimeException when the extra is missing or holds another
        // event type.
        if(event == null || event.getType() != Event.Type.SPEED_EXCEEDING){
            throw new RuntimeException("Bundle argument EXTRA_EVENT must be set with only type of Event.Type.SPEED_EXCEEDING");
        }
        advancedDialog.setEvent(Event.copy(event));
        advancedDialog.setCallBack(new EventDialogFragment.EventCallback() {
            @Override
            public void onAccepted(Event event) {
                acceptButton.setEnabled(true);
            }
        });
        // Default result if the user leaves without a successful save.
        setResult(RESULT_CANCELED);
    }
}
