/*
 * Fetches every device from "mobile/device" as an array. Once the base class accepts the response,
 * it stores the array in DeviceManager and restores the saved selection.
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

public class GetDeviceListTransaction extends
		AbstractAppTransaction<IRequestContainer, Device[]> {
			
	public GetDeviceListTransaction() {
		super("mobile/device", null, new TypeToken<BaseObjectWrapperResponse<Device[]>>(){});
	}

	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper con, BaseObjectWrapperResponse<Device[]> response) throws ProtocolException {
		if(super.onProcessResponse(con, response)){
			// Runs only when super returns true, so a false result leaves DeviceManager untouched.
			// The list is set first, then the device returned by loadSelectedDevice is made the
			// selected one.
			DeviceManager.getInstance().setDevices(response.getData());
			DeviceManager.getInstance().setSelectedDevice(DeviceManager.getInstance().loadSelectedDevice());
            return true;
        }
        return false;
	}

	@Override
	public IRequestContainer composeRequest() {
		return null;
	}

}
