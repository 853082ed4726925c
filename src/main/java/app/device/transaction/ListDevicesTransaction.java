/*
 * Loads all devices of the account from the server. On success it replaces the device manager's
 * list and reselects the saved selection before returning true.
 */
package app.device.transaction;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;

import net.jalvovia.HttpWrapper;

public class ListDevicesTransaction extends AbstractAppTransaction<RequestBody, Device[]> {
	public ListDevicesTransaction() {
		super("mobile/device", null, new TypeToken<ResponseWrapper<Device[]>>() {});
	}
	
	@Override public RequestBody getRequest() {
		return null;
	}

	@Override
	public boolean processResponse(HttpWrapper http,
			ResponseWrapper<Device[]> pkt) throws ProtocolException {
		if (super.processResponse(http, pkt)) {
			DeviceManager.getInstance().setDevices(pkt.getData());
            // Reselection runs after the list is replaced. On failure neither the list nor the
            // selection is changed.
            DeviceManager.getInstance().selectDevice(DeviceManager.getInstance().loadSelectedDevice());
            return true;
		}
		return false;
	}
	
	
}
