/*
 * Asks the server to reset the profile of one device. The device is named by the id in the path,
 * no request body is sent, and the callback receives the outcome.
 */
package app.device.transaction;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

public class ResetDeviceProfileTransaction extends AbstractAppTransaction<RequestBody, ResponseWrapper> {
	public ResetDeviceProfileTransaction(long deviceId, TransactionCallback<RequestBody, ResponseWrapper> callback) {
		super("mobile/device/" + deviceId + "/profile/reset", 
				callback, 
				new TypeToken<ResponseWrapper>() {} 
				);
	}

	@Override public RequestBody getRequest() {
		return null;
	}
}
