/*
 * Shared base for the provider authentication modules, each of which is a JSON HTTP transaction.
 * It keeps the caller's callback, tags every request with the current provider's alias in a
 * header, accepts every parsed response, and turns error codes into ResponseError. Subclasses
 * supply the connection listener that records their SyncResponse and calls the callback.
 * startConnection installs that listener before starting the transaction.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.JsonTransaction;
import com.galravo.Protocol.RequestBody;
import com.galravo.Protocol.ResponseBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Protocol.ResponseError;
import net.jalvovia.HttpWrapper;

abstract class AuthProtocolBase<W_REQ extends AuthRequest, W_RESP,
		REQ extends RequestBody, RESP extends ResponseBody> extends JsonTransaction<ResponseError, REQ, RESP> {

    protected final AuthCallback<W_REQ, W_RESP> iCallBack;

    public AuthProtocolBase(final AuthCallback<W_REQ, W_RESP> callback,
							final TypeToken responseType) {
        // An empty action string is passed, for modules such as PelephoneSubmission that set an
        // explicit URL in setupRequest instead.
        this(callback, "", responseType);
    }

	public AuthProtocolBase(final AuthCallback<W_REQ, W_RESP> callback,
							final String action, final TypeToken responseType) {
		super(action, null, responseType);
		this.iCallBack = callback;
	}

    protected abstract ConnectionListener<ResponseError, JsonTransaction<ResponseError, REQ, RESP>> getConnection();

	public abstract SyncResponse<W_RESP> getSyncResponse();

    @Override
    public void setupRequest(final HttpWrapper wrapper) {}

    @Override
    public void addHeaders(final HttpWrapper wrapper) {
        // The alias is looked up on every request, so a provider change applies to the next
        // transaction.
        wrapper.addHeader("X-PROVIDER", PelraNoApp.getInstance2().getSettings().getProvider().getAlias());
    }

    @Override
	public boolean processResponse(final HttpWrapper wrapper, final RESP resp) {
		// Always reports the response as accepted; success or failure is judged later by each
		// module's listener.
		return true;
	}

	@Override
	public ResponseError buildError(final int code, final String message) {
	    return new ResponseError(code, message);
	}

    @Override
    public void startConnection(boolean aSync) {
        // The listener must be assigned before super.startConnection, otherwise the transaction
        // would not report to this module's listener.
        iConnection = getConnection();
        super.startConnection(aSync);
    }
}
