/*
 * Fetches the location of a given device, not necessarily the selected one, and stores it on that
 * Device object when processing succeeds. The connection-settings flag is supplied by the caller.
 */
package app.pelrano.request;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;
import net.jalvovia.HttpWrapper;

public class LocationRequest2 extends AbstractAppTransaction<RequestBody, CarLocation> {
	/**
	 * Kept so processResponse can update this same object, and so callers can tell through
	 * getDevice which device the request concerned.
	 */
	private final Device device;
	private final boolean enabled;

    public LocationRequest2(final boolean enabled, Device device, TransactionCallback<RequestBody, CarLocation> callback) {
		super("mobile/device/" + device.getId() + "/location", callback,
                new TypeToken<ResponseWrapper<CarLocation>>(){});
		this.device = device;
		this.enabled = enabled;
	}

	@Override
	public RequestBody getRequest() {
		return null;
	}

    @Override
    protected boolean usesCustomConnectionSettings() {
        return this.enabled;
    }
	
	@Override
	public boolean processResponse(HttpWrapper conn, ResponseWrapper<CarLocation> response) throws ProtocolException {
		boolean result = super.processResponse(conn, response);
		if(result) {
			// Written whenever base processing succeeds, even if the data is null.
			device.setLocation(response.getData());
		}
		return result;
	}

	public Device getDevice() {
		return device;
	}
}
