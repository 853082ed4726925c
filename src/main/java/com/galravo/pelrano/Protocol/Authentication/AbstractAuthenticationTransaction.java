/*
 * Base for authentication transactions built on the shared JSON transaction machinery. It holds
 * the caller's callback and reports local errors as ResponseError. Subclasses supply their
 * connection through getConnection and expose their outcome through getSyncResponse. connect
 * installs that connection into iConnection just before handing off to the inherited connect.
 * Every request carries an X-PROVIDER header naming the configured provider, and the remaining
 * hooks add nothing beyond accepting the response.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.AbstractJsonTransaction;
import com.galravo.Protocol.IConnection;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.IResponseContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Protocol.ResponseError;

abstract class AbstractAuthenticationTransaction<W_REQ extends IRequest, W_RESP extends IResponse, REQ extends IRequestContainer, RESP extends IResponseContainer>
		extends AbstractJsonTransaction<ResponseError, REQ, RESP> {

	protected final IAuthentication<W_REQ, W_RESP> iCallBack;

	public AbstractAuthenticationTransaction(IAuthentication<W_REQ, W_RESP> iCallBack,
			TypeToken type) {
		// Delegates with an empty transaction name.
		this(iCallBack, "", type);
	}

	public AbstractAuthenticationTransaction(
			IAuthentication<W_REQ, W_RESP> iCallBack, String transactionName,
			TypeToken type) {
		super(transactionName, null, type);
		this.iCallBack = iCallBack;

	}

	protected abstract IConnection<ResponseError, AbstractJsonTransaction<ResponseError, REQ, RESP>> getConnection();

	abstract public SyncResponse<W_RESP> getSyncResponse();

	@Override
	public void connect(boolean async) {
		// The connection is fetched at connect time rather than in the constructor, so the
		// subclass's getConnection is consulted on each connect.
		iConnection = getConnection();
		super.connect(async);
	}

	@Override
	public void onPrepareConnection(HttpUrlConnectionWrapper urlConnectionWrapper) {

	}

	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper urlConnectionWrapper, RESP response) throws ProtocolException {
		// Returning true accepts every parsed response without extra checks.
		return true;
	}

	@Override
	public void onPrepareHeaders(HttpUrlConnectionWrapper connection) {
		// The provider is read from settings each time headers are prepared, so the header follows
		// the current configuration.
		connection.setRequestProperty("X-PROVIDER", PelraNoApp.getInstance()
				.getSettings().getProvider().getName());
	}

	@Override
	public ResponseError composeLocalError(int errorCode, String description) {
		return new ResponseError(errorCode, description);
	}

}
