/*
 * Fetches the locations of all devices in one request and hands each one to DeviceManager. Updates
 * happen only when the base processing succeeds and the wrapper status is 1. The base result is
 * returned either way.
 */
package com.galravo.pelrano.Protocol.Measurements;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

import java.util.ArrayList;

public class GetCarLocations extends AbstractAppTransaction<IRequestContainer, ArrayList<CarLocation>>{
    public GetCarLocations(IAppConnection<IRequestContainer, ArrayList<CarLocation>> iConnection) {
        super(
                "mobile/device/location",
                iConnection,
                new TypeToken<BaseObjectWrapperResponse<ArrayList<CarLocation>>>() {}
        );
    }

    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper connection, BaseObjectWrapperResponse<ArrayList<CarLocation>> wrapper) throws ProtocolException {
        boolean result = super.onProcessResponse(connection, wrapper);

        // The status must equal 1 in addition to base success. With any other status nothing is
        // updated, though true may still be returned.
        if (result && wrapper.getStatus() == 1) {

            // Applied in list order, and the loop expects getData() to be non-null whenever the
            // status is 1.
            for (CarLocation location : wrapper.getData())
                DeviceManager.getInstance().setDeviceLocation(location);

        }

        return result;
    }

    @Override
    public IRequestContainer composeRequest() {
        return null;
    }
}
