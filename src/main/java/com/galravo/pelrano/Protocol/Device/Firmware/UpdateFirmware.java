package com.galravo.pelrano.Protocol.Device.Firmware;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.pelrano.Model.FirmwareDetails;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

/**
 * Uses the same path as GetFirmware plus "/update". It composes no request body, and the response
 * is parsed with the FirmwareDetails wrapper token.
 */
public class UpdateFirmware extends AbstractAppTransaction<IRequestContainer, BaseObjectWrapperResponse> {

    public UpdateFirmware(long deviceId,IAppConnection<IRequestContainer, BaseObjectWrapperResponse> iConnection) {
        super("mobile/device/" + deviceId + "/firmware/update",
                iConnection,
                new TypeToken<BaseObjectWrapperResponse<FirmwareDetails>>(){}
        );
    }

    @Override
    public IRequestContainer composeRequest() {
        return null;
    }
}
