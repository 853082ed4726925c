/*
 * Sends a settings object to the selected device's profile/set endpoint. On a status-1 reply it
 * first updates local state: it clears each event's edited flag, broadcasts the sent settings
 * under ACTION_SETTINGS_UPDATE, and records analytics for each event and for the events and SMS
 * switches. The base class's response processing runs last whatever the status.
 */
package com.galravo.pelrano.Protocol.Settigns;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

import logging.LogWriter;

import net.jalvovia.HttpWrapper;

import analytics.Analytics;

import java.util.logging.Level;

public class SetSettingsTransaction extends AbstractAppTransaction<AppSettingsTransport, ResponseWrapper>{
    private AppSettingsTransport settings;

    public SetSettingsTransaction(AppSettingsTransport settings, TransactionCallback<AppSettingsTransport, ResponseWrapper> callback){
        super("mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() +
                "/profile/set", callback, new TypeToken<ResponseWrapper>(){});
        this.settings = settings;
    }

    @Override
    public boolean processResponse(HttpWrapper pHttpWrapper, ResponseWrapper<ResponseWrapper> response) throws ProtocolException {
        // Status 1 is treated as success. Any other status skips the local update and analytics
        // and goes straight to the base handling.
        if(response.getStatus() == 1){
            // After a successful save the local events match what the server accepted, so their
            // edited marks are reset.
            for(com.galravo.pelrano.Model.Event e : settings.getEvents()){
                e.clearEdited();
            }
            // Receivers get the same object that was sent, not data taken from the response, which
            // carries no settings payload.
            LocalBroadcastManager.getInstance(PelraNoApp.getInstance2()).sendBroadcast(new Intent("ACTION_SETTINGS_UPDATE")
                    .putExtra("EXTRA_SETTINGS", settings));

            // Analytics failures are caught here so they never stop super.processResponse from running.
            try{
                for(com.galravo.pelrano.Model.Event e : settings.getEvents()){
                    // Each event is logged under its type name, with the active value turned into
                    // a string label.
                    Analytics.getInstance().action("Settings", e.getType().name(), e.getActiveValue() + "");
                }
                Analytics.getInstance().action("Settings", "Events status", settings.isEventsEnabled() ? "1" : "0");
                Analytics.getInstance().action("Settings", "SMS status", settings.isSMSEnabled() ? "1" : "0");
            } catch (Exception e){
                LogWriter.logExceptionTag(
                        Level.WARNING, "Unable to add event status to tracker", e, SetSettingsTransaction.class.getSimpleName() );
            }
        }
        return super.processResponse(pHttpWrapper, response);
    }

    @Override
    public AppSettingsTransport getRequest() {
        return settings;
    }
}
