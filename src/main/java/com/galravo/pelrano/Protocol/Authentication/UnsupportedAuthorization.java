/*
 * Stands in for authorization when the client cannot authorize. No request body or connection is
 * built. A fixed failure response with code -3 is prepared once in the constructor.
 * startConnection ignores its flag and reports start and then success to the callback, passing
 * that preset error response. getSyncResponse hands the same object to synchronous callers.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.JsonTransaction;
import com.galravo.Protocol.RequestBody;
import com.galravo.Protocol.ResponseBody;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;

class UnsupportedAuthorization extends AuthProtocolBase<TokenRequest, AuthorizationResult, RequestBody, ResponseBody> {
	private SyncResponse<AuthorizationResult> result = null;
	private TokenRequest request = new TokenRequest();

	public UnsupportedAuthorization(AuthCallback<TokenRequest, AuthorizationResult> iCallBack) {
		super(iCallBack, null);
		this.request = new TokenRequest();
		this.result = new SyncResponse<AuthorizationResult>(
				new ResponseWrapper(new ResponseError(-3, "Authorization is not supported for Vayo client")));
	}

	@Override
	public RequestBody getRequest() {
		return null;
	}

	@Override
	protected ConnectionListener<ResponseError, JsonTransaction<ResponseError, RequestBody, ResponseBody>> getConnection() {
		return null;
	}

	@Override
	public SyncResponse<AuthorizationResult> getSyncResponse() {
		return result;
	}

	@Override
	public void startConnection(boolean aSynchronous) {
		// With no callback nothing is reported, but the preset response can still be read through
		// getSyncResponse.
		if (iCallBack != null) {
			iCallBack.onStart(request);
			iCallBack.onSuccess(request, result.response);
		}
	}

}
