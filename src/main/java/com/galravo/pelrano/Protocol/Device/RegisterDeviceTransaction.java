/*
 * Sends a Device object to "mobile/device/set" and reads back a Long.
 * DeviceRegistrationTransaction stores that Long as the device's new id.
 */
package com.galravo.pelrano.Protocol.Device;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

public class RegisterDeviceTransaction extends AbstractAppTransaction<Device, Long> implements IRequestContainer {
	private final Device mDevice;
	
	public RegisterDeviceTransaction(final Device device) {
		this(device, null);
	}
	
	public RegisterDeviceTransaction(final Device device, IAppConnection<Device, Long> iConnection) {
		super("mobile/device/set", iConnection, new TypeToken<BaseObjectWrapperResponse<Long>>(){});
		this.mDevice = device;
	}

	/**
	 * The device given to the constructor is the request body itself. Since only the reference is
	 * held, changes made to it before sending show up in the request.
	 */
	@Override
	public Device composeRequest() {
		return this.mDevice;
	}

	public Device getDevice(){
		return mDevice;
	}

}
