/*
 * Produces the list of users who share the selected device. For an owner, it fetches the list from
 * the sharing endpoint and prepends the owner under the localized "myself" label. For anyone else,
 * it builds the list locally without sending a request. connect must run before onProcessResponse,
 * because it stores the selected device that the later step reads.
 */
package com.galravo.pelrano.Protocol.Device;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.UserData;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;
import com.galravo.pelrano.R;

import java.util.Vector;

public class GetSharedList extends AbstractAppTransaction<IRequestContainer, Vector<UserData>> {
	private Device selectedDevice = null;
	
	public GetSharedList(long deviceId, IAppConnection<IRequestContainer, Vector<UserData>> iConnection ) {
		super("mobile/device/" + deviceId + "/sharing", iConnection, new TypeToken<BaseObjectWrapperResponse<Vector<UserData>>>(){});
	}

	
	@Override
	public void connect(final boolean async) {
        // Which path is taken depends on the selected device from DeviceManager, not on the
        // deviceId given to the constructor, which only shapes the URL.
        selectedDevice = DeviceManager.getInstance().getSelectedDevice();
        if(this.selectedDevice.isOwner()){
            super.connect(async);
        }else {
            // non-owners get a local list of the owner and themselves
            Vector<UserData> users = new Vector<UserData>(2);
            if(this.selectedDevice.ownerData != null){
				UserData clonedOwnerData = this.selectedDevice.ownerData.clone();
                clonedOwnerData.isOwner = true;
                users.add(clonedOwnerData);
            }

            // The self entry uses the selected device's id and the "myself" string. With no
            // ownerData, this is the only entry in the list.
            UserData user = new UserData((Long.valueOf(this.selectedDevice.getId())), PelraNoApp.getInstance().getResources().getString(R.string.device_management_myself), "");
            user.isSelf = true;
            users.add(user);
            response = (new BaseObjectWrapperResponse<Vector<UserData>>(users));
            // The local list is set as the response and state 1 is fired directly, so neither a
            // network round trip nor onProcessResponse happens on this path.
            fireConnectionStateChanged(1, iConnection);
        }
	}
	
	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper con, BaseObjectWrapperResponse<Vector<UserData>> response) throws ProtocolException {
		boolean result = super.onProcessResponse(con, response);
		if(result && response.getStatus() == 1 && this.selectedDevice.isOwner()){
			Vector<UserData> users = response.getData();
			if(this.selectedDevice.ownerData != null){
				UserData clonedOwnerData = this.selectedDevice.ownerData.clone();
				clonedOwnerData.isOwner = true;
				clonedOwnerData.name = PelraNoApp.getInstance().getResources().getString(R.string.device_management_myself);
				// The owner entry goes at index 0, ahead of the users the server returned.
				users.insertElementAt(clonedOwnerData, 0);
			}
		}
		return result;
	}

	@Override
	public IRequestContainer composeRequest() {
		return null;
	}

}
