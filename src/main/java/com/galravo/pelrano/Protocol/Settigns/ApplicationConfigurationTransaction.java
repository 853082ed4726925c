/*
 * Sends the platform and resolved language to the customer init endpoint, built without a
 * callback. When the reply has status 1, it stores the reply data as the app configuration. The
 * transaction object is its own request body, returned by getRequest, with platform and lang as
 * its exposed fields.
 */
package com.galravo.pelrano.Protocol.Settigns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.ApplicationConfig;
import com.galravo.pelrano.Model.HandShakeManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;

import net.jalvovia.HttpWrapper;

public class ApplicationConfigurationTransaction
        extends AbstractAppTransaction<ApplicationConfigurationTransaction, ApplicationConfig>
        implements RequestBody {

    @Expose
    @SerializedName("platform")
    private final String platform = "Android";
    @Expose
    @SerializedName("lang")
    private String language = "he";

    public ApplicationConfigurationTransaction() {
        super("mobile/customer/init",
                null,
                new TypeToken<ResponseWrapper<ApplicationConfig>>() {});

        // Replaces the initial language with the one resolved by the handshake manager at
        // construction time.
        this.language = HandShakeManager.getInstance().getResolvedLanguage();
    }


    @Override
    public boolean processResponse(HttpWrapper aHttp, ResponseWrapper<ApplicationConfig> aResponse)
            throws ProtocolException {

        // The base check runs first. A status other than 1 still returns true but leaves the
        // stored configuration untouched.
        if (super.processResponse(aHttp, aResponse)) {
            if (aResponse.getStatus() == 1) {
                PelraNoApp.getInstance2().setAppConfig(aResponse.getData());
            }

            return true;
        }
        return false;
    }

    @Override
    public ApplicationConfigurationTransaction getRequest() {
        return this;
    }

}
