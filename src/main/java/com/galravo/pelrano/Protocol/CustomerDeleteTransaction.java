/*
 * Asks the server to delete the current customer through the "customer/delete" path, with the
 * instance as the request body. The reply is parsed with a raw ResponseWrapper type, and its
 * handling is left entirely to the base class.
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;

import net.jalvovia.HttpWrapper;

/**
 * Delete current customer from the server
 */
public class CustomerDeleteTransaction  extends AbstractAppTransaction<CustomerDeleteTransaction, Object>
                                        implements RequestBody {

    public CustomerDeleteTransaction(TransactionCallback<CustomerDeleteTransaction, Object> iCallBack) {
        // A raw ResponseWrapper token is used because no payload from the reply is read.
        super("customer/delete", iCallBack, new TypeToken<ResponseWrapper>() {});
    }

    @Override
    public CustomerDeleteTransaction getRequest() {
        return this;
    }

    @Override
    public boolean processResponse(HttpWrapper conMan, ResponseWrapper<Object> response) throws ProtocolException {
        return super.processResponse(conMan, response);
    }

}
