/*
 * Lifecycle callbacks for one authentication request: onStart before the work, then onSuccess,
 * onError or onAborted, each given the request it refers to.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;

public interface AuthCallback<REQ extends AuthRequest, RESP> {
    void onStart(final REQ request);
    void onError(final REQ request, final ResponseError error, final Exception e);
    void onSuccess(final REQ request, final ResponseWrapper<RESP> response);
    void onAborted(final REQ request);
}
