/*
 * Sends one user's sharing settings for the currently selected device, with the UserData itself as
 * the request body, and expects a user record back.
 */
package app.device.transaction;

import com.google.gson.reflect.TypeToken;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.UserData;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

public class SetDeviceSharingTransaction extends AbstractAppTransaction<UserData, UserData> {
	private final UserData userData;
	public SetDeviceSharingTransaction(UserData ud, TransactionCallback<UserData, UserData> callback) {
		// The selected device's id is read once, when the transaction is built, so changing the
		// selection later does not change the path.
		super(
				"mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/sharing/set" ,
				callback, 
				new TypeToken<ResponseWrapper<UserData>>() {}
		);
		this.userData = ud;
	}

	@Override public UserData getRequest() {
		return userData;
	}
}
