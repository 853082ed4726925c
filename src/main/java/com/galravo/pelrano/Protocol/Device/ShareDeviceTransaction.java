/*
 * Sends a UserData entry to the sharing endpoint of the currently selected device and reads a
 * UserData back.
 */
package com.galravo.pelrano.Protocol.Device;

import com.google.gson.reflect.TypeToken;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.UserData;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

public class ShareDeviceTransaction extends AbstractAppTransaction<UserData, UserData> {
	
	private final UserData userData;

	public ShareDeviceTransaction(final UserData userData, IAppConnection<UserData, UserData> iConnection) {
        // The device id is read from DeviceManager once, here, so the path stays fixed even if the
        // selection changes later. A selected device must exist at construction.
        super("mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/sharing/set", iConnection, new TypeToken<BaseObjectWrapperResponse<UserData>>(){});
        this.userData = userData;
	}
	
	@Override
	public UserData composeRequest() {
		return userData;
	}
}
