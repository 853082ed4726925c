/*
 * Sends a device object to the server to be stored and expects its id back as a Long.
 */
package app.device.transaction;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

public class SetDeviceTransaction extends AbstractAppTransaction<Device, Long> implements RequestBody {
	private final Device device;
	public SetDeviceTransaction(final Device device) {
		// With no callback, the caller reads the result directly, as SyncDeviceTransaction does
		// after a synchronous start.
		this(device, null);
	}

	public SetDeviceTransaction(final Device device, final TransactionCallback<Device, Long> callback) {
		super("mobile/device/set", 
				callback, 
				new TypeToken<ResponseWrapper<Long>>() {});
		this.device = device;
	}

	@Override public Device getRequest() {
		return this.device;
	}
}
