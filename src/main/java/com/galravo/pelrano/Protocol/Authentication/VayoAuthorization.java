/*
 * Authorization step for the default provider, which does no network work. The constructor
 * prebuilds a SyncResponse whose wrapper carries error -3 and an explanatory message, and
 * getSyncResponse returns that same object. connect skips the inherited path; when a callback
 * exists, it calls onStart and then onEnd with the prebuilt wrapper. Blocking callers read the
 * error from the return value, while async callers receive it through onEnd rather than onError.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.galravo.Protocol.AbstractJsonTransaction;
import com.galravo.Protocol.IConnection;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.IResponseContainer;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.ResponseError;

class VayoAuthorization
		extends
		AbstractAuthenticationTransaction<AuthorizationRequest, AuthorizationResponse, IRequestContainer, IResponseContainer> {

	private SyncResponse<AuthorizationResponse> syncResponse = null;
	private AuthorizationRequest request = new AuthorizationRequest();

	public VayoAuthorization(
			IAuthentication<AuthorizationRequest, AuthorizationResponse> iCallBack) {
		// Passes a null TypeToken; the overridden connect never reaches the inherited connection
		// path.
		super(iCallBack, null);
		request = new AuthorizationRequest();
		this.syncResponse = new SyncResponse<AuthorizationResponse>(
				new BaseObjectWrapperResponse<AuthorizationResponse>(
						new ResponseError(-3,
								"Authorization is not supported for Vayo client")));
	}

	@Override
	protected IConnection<ResponseError, AbstractJsonTransaction<ResponseError, IRequestContainer, IResponseContainer>> getConnection() {
		return null;
	}

	@Override
	public void connect(boolean async) {
		// Without a callback, as on the blocking authorize path, nothing happens here and the
		// result is read from getSyncResponse.
		if (iCallBack != null) {
			iCallBack.onStart(request);
			// The error wrapper is delivered through onEnd, so callbacks must check it for an
			// error themselves.
			iCallBack.onEnd(request, syncResponse.baseResponse);
		}
	}

	@Override
	public SyncResponse<AuthorizationResponse> getSyncResponse() {
		return this.syncResponse;
	}

	@Override
	public IRequestContainer composeRequest() {
		return null;
	}

}
