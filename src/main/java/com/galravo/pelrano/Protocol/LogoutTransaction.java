/*
 * Logs the user out on the server, with the instance as the body. The all flag goes into the
 * query, giving "logout?all=true" or "logout?all=false".
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;

import net.jalvovia.HttpWrapper;

/**
 * Logout current user from the server
 */
public class LogoutTransaction  extends AbstractAppTransaction<LogoutTransaction, Object>
                                implements RequestBody {

    public LogoutTransaction(boolean all, TransactionCallback<LogoutTransaction, Object> iCallBack) {
        // The path is fixed at construction, and a raw ResponseWrapper token is used because the
        // reply body is not read.
        super("logout?all=" + all, iCallBack, new TypeToken<ResponseWrapper>() {});
    }

    @Override
    public LogoutTransaction getRequest() {
        return this;
    }

    @Override
    public boolean processResponse(HttpWrapper conMan, ResponseWrapper<Object> response) throws ProtocolException {
        return super.processResponse(conMan, response);
    }

}
