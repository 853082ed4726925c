/*
 * Fetches the selected device's settings profile from the server and merges the reply into the
 * app-wide settings. The filter bitmask defaults to the ALL section. It decides both the request
 * body and which sections mergeSettings applies. The endpoint path is built once, at construction,
 * from the device selected at that moment.
 */
package com.galravo.pelrano.Protocol.Settigns;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

import net.jalvovia.HttpWrapper;

public class GetSettingsTransaction extends AbstractAppTransaction<AppSettingsTransport.SettingsTagList, AppSettingsTransport>{
    private final int filter;

    @Override
    protected boolean isDeviceResetAllowed(){
        return false;
    }

    public GetSettingsTransaction(TransactionCallback<AppSettingsTransport.SettingsTagList, AppSettingsTransport> callback){
        this(callback, AppSettingsTransport.SettingsSection.ALL.bitwise);
    }

    public GetSettingsTransaction(TransactionCallback<AppSettingsTransport.SettingsTagList, AppSettingsTransport> callback, int filter){
        // The selected device is read here, so changing the selection later does not retarget an
        // existing transaction. A device must already be selected when this constructor runs.
        super("mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() +
                "/profile/get", callback, new TypeToken<ResponseWrapper<AppSettingsTransport>>(){});
        this.filter = filter;
    }

    @Override
    public boolean processResponse(HttpWrapper pHttpWrapper, ResponseWrapper<AppSettingsTransport> response) throws ProtocolException {
        boolean result = super.processResponse(pHttpWrapper, response);
        // The merge runs whatever super.processResponse returned, using the same filter that shaped the
        // request.
        PelraNoApp.getInstance2().mergeSettings(response.getData(), filter);
        return result;
    }

    @Override
    public AppSettingsTransport.SettingsTagList getRequest() {
        // With the ALL filter no body is sent. Any narrower mask sends the tag list that
        // SettingsTagList.tagsFor derives from it.
        return filter == AppSettingsTransport.SettingsSection.ALL.bitwise ? null : AppSettingsTransport.SettingsTagList.tagsFor(filter);
    }
}
