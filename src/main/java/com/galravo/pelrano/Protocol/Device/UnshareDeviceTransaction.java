/*
 * Builds the request that removes a sharing entry from the currently selected device, with the
 * given ID in the body.
 */
package com.galravo.pelrano.Protocol.Device;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

public class UnshareDeviceTransaction extends AbstractAppTransaction<UnshareDeviceTransaction, ResponseWrapper> implements RequestBody {
	
	/**
	 * Sent under the JSON key ID; the device itself is chosen by the endpoint path, not by this
	 * field.
	 */
	@Expose
	@SerializedName("ID")
	private final Long id;
	
	public UnshareDeviceTransaction(Long aId, TransactionCallback<UnshareDeviceTransaction, ResponseWrapper> callback) {
		// The path embeds the selected device's id at construction time, so a device must already
		// be selected. A later change of selection does not alter this request.
		super("mobile/device/"+DeviceManager.getInstance().getSelectedDevice().getId()+"/sharing/delete",
				callback,
				new TypeToken<ResponseWrapper>() {});
		this.id = aId;

		
	}


}
