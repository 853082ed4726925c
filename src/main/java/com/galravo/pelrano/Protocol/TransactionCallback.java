/*
 * Binds the generic connection listener to ResponseError and AbstractAppTransaction, so app
 * transactions can take a single callback type.
 */
package com.galravo.pelrano.Protocol;

import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.RequestBody;

public interface TransactionCallback<REQ extends RequestBody, RESP> extends ConnectionListener<ResponseError,
                                                                            AbstractAppTransaction<REQ, RESP>> {

}
