/*
 * Result of an authentication call that callers can read after a blocking call, wrapping a
 * ResponseWrapper whose status decides success.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;

public class SyncResponse<RESP>
{
    public ResponseWrapper<RESP> response;

    /**
     * Success means status 1 exactly; response must be non-null, since it is dereferenced without
     * a check.
     */
    public boolean isSuccess(){
        return response.getStatus() == 1;
    }

    public SyncResponse(final ResponseError error) {
        this(new ResponseWrapper<RESP>(error));
    }

    public SyncResponse(final ResponseWrapper<RESP> response) {
        this.response = response;
    }

}
