/*
 * Sends the user's ad consent flag to the profile endpoint and, when the reply has status 1,
 * records the same flag in the application.
 */
package com.galravo.pelrano.Protocol.Settigns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

import net.jalvovia.HttpWrapper;

public class SetAdds extends AbstractAppTransaction<SetAdds, Object> implements RequestBody {
    @Expose
    @SerializedName("adsConsent")
    private boolean enabled;

    public SetAdds(boolean isEnabled) {
        // With no callback, the outcome shows only in the application's stored flag.
        this(isEnabled, null);
    }

    public SetAdds(boolean isEnabled, TransactionCallback<SetAdds, Object> callback) {
        super("mobile/customer/profile/set",
                callback,
                new TypeToken<ResponseWrapper>() {
                });

        this.enabled = isEnabled;
    }

    @Override
    public boolean processResponse(HttpWrapper aHttp, ResponseWrapper<Object> aResponse) throws ProtocolException {
        // Returns the base result, so a status other than 1 still returns true but leaves the
        // stored flag as it was.
        if (super.processResponse(aHttp, aResponse)) {
            if (aResponse.getStatus() == 1) {
                PelraNoApp.getInstance2().setAdsEnabled(enabled);
            }

            return true;
        }
        return false;
    }

    @Override
    public SetAdds getRequest() {
        // The transaction is its own body, with adsConsent as the field it carries.
        return this;
    }
}
