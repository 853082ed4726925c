package com.galravo.pelrano.Protocol.Device.Firmware;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.pelrano.Model.FirmwareDetails;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

/**
 * Fetches firmware details for one device. The device id is fixed into the path at construction,
 * so each device needs its own instance.
 */
public class GetFirmware extends AbstractAppTransaction<IRequestContainer, FirmwareDetails> {

    public GetFirmware(long deviceId, IAppConnection<IRequestContainer, FirmwareDetails> iConnection) {
        super("mobile/device/" + deviceId + "/firmware",
                iConnection,
                new TypeToken<BaseObjectWrapperResponse<FirmwareDetails>>(){}
        );
    }

    @Override
    public IRequestContainer composeRequest() {
        return null;
    }
}
