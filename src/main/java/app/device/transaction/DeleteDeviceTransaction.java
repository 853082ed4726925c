/*
 * Builds a server call that deletes one device. The device id goes into the request path, no
 * request body is sent, and the outcome reaches the given callback.
 */
package app.device.transaction;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

public class DeleteDeviceTransaction extends AbstractAppTransaction<RequestBody, ResponseWrapper> {
	public DeleteDeviceTransaction(long deviceId, final TransactionCallback<RequestBody, ResponseWrapper> callback) {
		super("mobile/device/" + deviceId + "/delete",
				callback, 
				new TypeToken<ResponseWrapper>() {});
	}

	@Override public RequestBody getRequest() {
		// No request object is supplied, since the path alone names the device.
		return null;
	}
}
