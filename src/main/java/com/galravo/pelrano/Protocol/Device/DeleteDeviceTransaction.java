/*
 * Asks the server to delete one device by putting its id into the request path. No request body is
 * supplied, and the reply is parsed as a raw BaseObjectWrapperResponse and reported to the given
 * listener.
 */
package com.galravo.pelrano.Protocol.Device;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

public class DeleteDeviceTransaction extends
		AbstractAppTransaction<IRequestContainer, BaseObjectWrapperResponse> {
			
	public DeleteDeviceTransaction(
            long deviceId,
            IAppConnection<IRequestContainer, BaseObjectWrapperResponse> iConnection) {
		super("mobile/device/" + deviceId + "/delete", iConnection, new TypeToken<BaseObjectWrapperResponse>(){});
	}

	@Override
	public IRequestContainer composeRequest() {
		return null;
	}

}
