/*
 * Specializes InitTransaction by reporting that no additional transaction follows it.
 */
package com.galravo.pelrano.Protocol;

import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.Device;

public class InitTransactionWrapper
extends InitTransaction
{
    public static final int DEFAULT_VALUE = 0;

    public InitTransactionWrapper(TransactionCallback<RequestBody, Device[]> transactionCallback) {
        super(transactionCallback);
}

	@Override
	protected AbstractAppTransaction getAdditionalTransaction() {
		return null;
	}
}
