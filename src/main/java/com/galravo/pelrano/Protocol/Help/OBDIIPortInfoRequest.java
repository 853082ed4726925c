/*
 * Fetches the help index JSON and keeps the parsed OBDIIPortInfo, which callers read with
 * getPortInfo once the transaction completes. No request body is sent. setupRequest sets an
 * explicit URL built from the install help link, ending in /index.json.
 */
package com.galravo.pelrano.Protocol.Help;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.JsonTransaction;
import com.galravo.Protocol.RequestBody;
import com.galravo.Protocol.TransactionError;
import com.galravo.pelrano.PelraNoApp;

import net.jalvovia.HttpWrapper;

import java.net.MalformedURLException;
import java.net.URL;

public class OBDIIPortInfoRequest extends JsonTransaction<TransactionError, RequestBody, OBDIIPortInfo> {
    private OBDIIPortInfo mPortInfo;

    public OBDIIPortInfoRequest(ConnectionListener<TransactionError, OBDIIPortInfoRequest> aCallback) {
        // The parsed body type is OBDIIPortInfo itself, with no response wrapper around it.
        super("cdm/ihelp/index.json", aCallback, new TypeToken<OBDIIPortInfo>() {});
        
    }

	@Override
	public RequestBody getRequest() {
        return null;
    }

    public OBDIIPortInfo getPortInfo() {
        return this.mPortInfo;
    }

    @Override
    public boolean processResponse(HttpWrapper aHttp, OBDIIPortInfo serviceResponse) {
        // Stores the parsed body and always reports success; getPortInfo returns null until this
        // has run.
        this.mPortInfo = (OBDIIPortInfo)serviceResponse;
        return true;
    }

    @Override
    public TransactionError buildError(int aCode, String anErrorDetails) {
        return new TransactionError(aCode);
    }

    @Override
    public void setupRequest(HttpWrapper aRequest) {
        try {
        	URL url = new URL(PelraNoApp.getInstance2().getSettings().getInstallHelpLink() + "/index.json");
			aRequest.setExplicitUrl(url);
        } catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }

    @Override
    public void addHeaders(HttpWrapper aRequest) {
    }
}
