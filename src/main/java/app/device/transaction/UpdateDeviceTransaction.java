/*
 * Sends changes to an existing device. When the server accepts them, the matching device in the
 * device manager is replaced with the object that was sent. A failed replacement is only logged,
 * and the call still returns true.
 */
package app.device.transaction;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

import logging.LogWriter;

import net.jalvovia.HttpWrapper;

import java.util.logging.Level;

public class UpdateDeviceTransaction extends AbstractAppTransaction<Device, Long> implements RequestBody {
	private final Device device;

	public UpdateDeviceTransaction(final Device device, final TransactionCallback<Device, Long> callback) {
		super("mobile/device/" + formatDeviceId(device) + "/update", 
				callback,
				new TypeToken<ResponseWrapper<Long>>() {});
		this.device = device;
	}

	private static String formatDeviceId(final Device device) {
		// Ids below 1 give an empty segment. For example, id 0 yields "mobile/device//update",
		// while id 42 yields "mobile/device/42/update".
		return device.getId() < 1 ? "" : Long.toString(device.getId());
	}

	@Override
	public boolean processResponse(HttpWrapper http,
			ResponseWrapper<Long> pkt) throws ProtocolException {
		if (super.processResponse(http, pkt)) {

			// The manager receives the request device, not data from the response.
			if (!DeviceManager.getInstance().updateDevice(getDevice())) {
				LogWriter.logCaller(Level.SEVERE, "Unable to replace updated device: " + getDevice(), "UpdateDeviceTransaction");
			}

			return true;
		}

		return false;
	}

	@Override public Device getRequest() {
		return device;
	}

	public Device getDevice() { return device; }
}
