/*
 * Binds the generic IConnection to ResponseError and to this app's transaction type for a given
 * request and response pair.
 */
package com.galravo.pelrano.Protocol;

import com.galravo.Protocol.IConnection;
import com.galravo.Protocol.IRequestContainer;

public interface IAppConnection<REQ extends IRequestContainer,RESP> extends IConnection<ResponseError, AbstractAppTransaction<REQ,RESP>> {
}
