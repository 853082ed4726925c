/*
 * Fetches the OBD-II port help index as JSON and keeps the parsed OBDIIPortInfo for
 * getOBDIIPortInfo. The relative path given to the superclass is replaced in onPrepareConnection
 * by the help base link from the settings plus "/index.json". No request body is composed.
 */
package com.galravo.pelrano.Protocol.Help;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.AbstractJsonTransaction;
import com.galravo.Protocol.BaseResponseError;
import com.galravo.Protocol.IConnection;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.PelraNoApp;

import java.net.MalformedURLException;
import java.net.URL;

public class GetOBDIIPortDetailsTransaction extends AbstractJsonTransaction<BaseResponseError, IRequestContainer, OBDIIPortInfo> {

    private OBDIIPortInfo OBDIIPortInfo;

    public GetOBDIIPortDetailsTransaction(
            IConnection<BaseResponseError, GetOBDIIPortDetailsTransaction> iConnection
    ) {
        super("cdm/ihelp/index.json",
                iConnection,
                new TypeToken<OBDIIPortInfo>(){});
    }

    @Override
    public void onPrepareConnection(HttpUrlConnectionWrapper connection) {
        try {
             // The base link comes from the app settings at connect time, not at construction. A
             // malformed result is only printed, leaving the connection's earlier URL in place.
             URL url = new URL(PelraNoApp.getInstance().getSettings().getDeviceInstallationHelpLink() + "/index.json");
             connection.setURL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepareHeaders(HttpUrlConnectionWrapper connection) {

    }

    @Override
    public BaseResponseError composeLocalError(int status, String errorMessage) {
        return new BaseResponseError(status);
    }

    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper connection, OBDIIPortInfo obdiiPortInfo) throws ProtocolException {
        // The field shares the type's name, and it is assigned on every processed response without
        // any status check.
        OBDIIPortInfo = obdiiPortInfo;
        return true;
    }

    /**
     * Returns null until a response has been processed.
     */
    public OBDIIPortInfo getOBDIIPortInfo() {
        return OBDIIPortInfo;
    }

    @Override
    public IRequestContainer composeRequest() {
        return null;
    }
}
