/*
 * Callback contract for one authentication step: onStart when the request begins, then onEnd with
 * the response wrapper, onError with the error and exception, or onAbort on cancellation.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.ResponseError;

public interface IAuthentication<REQ extends IRequest, RESP extends IResponse> {
	void onStart(REQ req);

	void onError(REQ req, ResponseError error, Exception e);

	void onEnd(REQ req, BaseObjectWrapperResponse<RESP> resp);

	void onAbort(REQ req);
}
