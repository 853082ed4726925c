/*
 * Sends an edited Device to that device's update path. Once the base class accepts the response,
 * it puts this same Device object into DeviceManager in place of the stored one.
 */
package com.galravo.pelrano.Protocol.Device;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class UpdateDeviceTransaction extends
        AbstractAppTransaction<Device, Long> implements
		IRequestContainer {
	private static final String LOG_TAG = "UpdateDeviceTransaction";
	private final Device mDevice;

	public UpdateDeviceTransaction(final Device device) {
		this(device, null);

	}

	public UpdateDeviceTransaction(final Device device, IAppConnection<Device, Long> iConnection) {
		// resolveID has to be static because it runs in the argument list of super, before the
		// instance exists.
		super("mobile/device/" + resolveID(device) + "/update", iConnection,  new TypeToken<BaseObjectWrapperResponse<Long>>(){});
		this.mDevice = device;
	}

	@Override
	public Device composeRequest() {
		return mDevice;
	}

	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper con,
                                     BaseObjectWrapperResponse<Long> response) throws ProtocolException {
		if (!super.onProcessResponse(con, response))
			return false;

		// replace device in device manager
		if (!DeviceManager.getInstance().replace(getDevice())) {
			VayoLog.log(Level.SEVERE, "Unable to replace updated device: "
					+ getDevice(), LOG_TAG);
		}
		return true;
	}

	public Device getDevice() {
		return mDevice;
	}

	/**
	 * Ids below 1 become an empty string: id 42 gives "mobile/device/42/update", while id 0 gives
	 * "mobile/device//update".
	 */
	private static String resolveID(Device mDevice) {
		return mDevice.getId() < 1 ? "" : Long.toString(mDevice.getId());
	}

}
