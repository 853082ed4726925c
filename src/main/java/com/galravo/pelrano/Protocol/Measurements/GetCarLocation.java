/*
 * Requests one given device's location and writes it into that Device object once the base class
 * accepts the response. The fast-response configuration is off unless the three-argument
 * constructor asks for it.
 */
package com.galravo.pelrano.Protocol.Measurements;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

public class GetCarLocation extends AbstractAppTransaction<IRequestContainer, CarLocation> {
    private final Device device;

    public GetCarLocation(Device device, IAppConnection<IRequestContainer, CarLocation> iConnection) {
        this(false, device, iConnection);
    }

    private final boolean useFastResponse;
    public GetCarLocation(boolean useFastResponse, Device device, IAppConnection<IRequestContainer, CarLocation> iConnection) {
        // The device id is read before the field is set, so device must be non-null. For example,
        // id 42 gives "mobile/device/42/location".
        super("mobile/device/" + device.getId() + "/location",
                iConnection,
                new TypeToken<BaseObjectWrapperResponse<CarLocation>>(){}
        );
        this.device = device;
        this.useFastResponse = useFastResponse;
    }

    @Override
    protected boolean isToUseFastResponseConfiguration() {
        return useFastResponse;
    }

    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper connection, BaseObjectWrapperResponse<CarLocation> response) throws ProtocolException {
        // On rejection the device keeps its old location and false is passed back. On success the
        // location is overwritten with getData(), even when that is null.
        if (super.onProcessResponse(connection, response)) {
            device.setLocation(response.getData());
            return true;
        }
        return false;
    }

    /**
     * Returns the same instance passed in, so callers can read the updated location from it.
     */
    public Device getDevice() {
        return device;
    }

    @Override
    public IRequestContainer composeRequest() {
        return null;
    }
}
