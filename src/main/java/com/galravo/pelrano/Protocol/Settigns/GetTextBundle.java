/*
 * Requests the text resources for the resolved language, sending the stored bundle version. On a
 * reply with data, it passes the version and the integer-keyed bundles to updateIfChanged.
 */
package com.galravo.pelrano.Protocol.Settigns;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.HandShakeManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;

import net.jalvovia.HttpWrapper;

public class GetTextBundle extends AbstractAppTransaction<RequestBody, TextBundleData> {

    public GetTextBundle() {
        this(false);
    }

    @Override
    public RequestBody getRequest() {
        return null;
    }

    @Override
    public boolean processResponse(HttpWrapper aHttp, ResponseWrapper<TextBundleData> aResponse)
            throws ProtocolException {
        if (!super.processResponse(aHttp, aResponse)) {
            return false;
        }

        TextBundleData data = aResponse.getData();
        // A reply that passes the base check but carries no data counts as a failure.
        if (data == null) {
            return false;
        }
        TextBundleManager.getInstance().updateIfChanged(data.getVersion(), data.getBundles());
        
        return true;
    }

    public GetTextBundle(boolean forceUpdate) {
        // Formatted with the app config locale, so the app configuration must already be set. For
        // language en and stored version 12 the path is mobile/customer/resources/en?version=12,
        // and forceUpdate sends version=-1 instead.
        super(String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(),
                "mobile/customer/resources/%s?version=%d",
                HandShakeManager.getInstance().getResolvedLanguage(),
                forceUpdate ? -1L : TextBundleManager.getInstance().getVersion()),
                null,
                new TypeToken<ResponseWrapper<TextBundleData>>() {});
    }

}
