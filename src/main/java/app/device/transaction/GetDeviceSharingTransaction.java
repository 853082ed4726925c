/*
 * Produces the list of users who share the currently selected device. For an owner the request
 * goes to the server, and a successful list gets a relabelled copy of the owner's data inserted at
 * its head. For a non-owner no request is made: a list of the owner and the user themselves is
 * built locally and reported as a finished connection. processResponse reads the device field that
 * startConnection sets, so that field is null until a connection has been started.
 */
package app.device.transaction;

import com.google.gson.reflect.TypeToken;
import com.pelephone.car_obd.R;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Model.UserData;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

import net.jalvovia.HttpWrapper;

import java.util.Vector;

public class GetDeviceSharingTransaction extends AbstractAppTransaction<RequestBody, Vector<UserData>> {
	public GetDeviceSharingTransaction(long deviceId, TransactionCallback<RequestBody, Vector<UserData>> callback) {
		super(
			"mobile/device/" + deviceId + "/sharing",
			callback, 
			new TypeToken<ResponseWrapper<Vector<UserData>>>() {}
		);	
	}
	
	@Override public RequestBody getRequest() { return null; }
	
	@Override public boolean processResponse(HttpWrapper http, ResponseWrapper<Vector<UserData>> pkt) throws ProtocolException {
		boolean ret = super.processResponse(http, pkt);
		
		if (ret) {
			// The owner entry is added only for a status of 1 on an owner's device. It is built
			// from a clone rather than device.ownerData itself, named with the localized "myself"
			// text and placed at index 0.
			if (pkt.getStatus() == 1 && device.isOwner()) {
				Vector<UserData> data = pkt.getData();

				if (device.ownerData != null) {
					UserData owner = device.ownerData.clone();
					owner.isOwner = true;
					owner.name = TextBundleManager.getInstance().getText2(R.string.device_management_myself).toString();
					data.insertElementAt(owner, 0);
				}
			}
		}

		return ret;
	}
	
	/**
	 * Set by startConnection from the device manager's selection, not from the id given to the
	 * constructor.
	 */
	private Device device = null;

	@Override public void startConnection(boolean asyncCall) {
		device = DeviceManager.getInstance().getSelectedDevice();
		if (device.isOwner()) {
			super.startConnection(asyncCall);
		} else {
			// Non-owners get a locally built list of the owner and themselves.
			Vector<UserData> data = new Vector<UserData>(2);
			if (device.ownerData != null) {
				UserData owner = device.ownerData.clone();
				owner.isOwner = true;
				data.add(owner);
			}
			// The entry for the current user combines the device id, the localized "myself" text
			// and the app's primary phone number, and is flagged isSelf.
			UserData self = new UserData(device.getId(), 
				TextBundleManager.getInstance().getText2(R.string.device_management_myself).toString(), 
				PelraNoApp.getInstance2().getProperties().getPrimaryPhoneNumber());
			self.isSelf = true;
			data.add(self);

			// The local list becomes the response and event 1 is fired on iConnection directly, so
			// callers see a finished request without any network call.
			this.response = new ResponseWrapper<Vector<UserData>>(data); 
			fireConnectionEvent(1, iConnection);
		}
	}
}
