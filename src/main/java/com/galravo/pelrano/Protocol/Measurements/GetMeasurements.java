/*
 * Fetches current gauge readings for the selected device. It then caches the measurements on the
 * app object and the location in DeviceManager. A successful response without data clears both
 * cached values. Unlike the other measurement requests, it always uses the fast-response
 * configuration.
 */
package com.galravo.pelrano.Protocol.Measurements;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;

public class GetMeasurements extends AbstractAppTransaction<IRequestContainer, MeasurementsTransport> {
    public GetMeasurements(IAppConnection<IRequestContainer, MeasurementsTransport> iConnection) {
        // The device id is read once here, so a later change of selected device does not redirect
        // this transaction.
        super("mobile/device/" + DeviceManager.getInstance().getSelectedDevice().getId() + "/gauges",
                iConnection,
                new TypeToken<BaseObjectWrapperResponse<MeasurementsTransport>>() {}
        );
    }
    @Override
    public void onPrepareConnection(HttpUrlConnectionWrapper connection) {
        // Adds nothing to the base preparation.
        super.onPrepareConnection(connection);
    }

    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper connection, BaseObjectWrapperResponse<MeasurementsTransport> deviceResponse) throws ProtocolException {
        boolean result = super.onProcessResponse(connection, deviceResponse);
        // When the base processing fails, both cached values are left untouched.
        if(result){
            if(deviceResponse.getData() != null) {
                //cache measurements and location of the selected device
                PelraNoApp.getInstance().setMeasurements(deviceResponse.getData().getMeasurements());
                DeviceManager.getInstance().setSelectedDeviceLocation(deviceResponse.getData().getLocation());
            } else {
                //no data: reset cached measurements and location
                PelraNoApp.getInstance().setMeasurements(null);
                DeviceManager.getInstance().setSelectedDeviceLocation(null);
            }

        }
        return result;
    }

    @Override
    public IRequestContainer composeRequest() {
        return null;
    }

    @Override
    protected boolean isToUseFastResponseConfiguration() {
        // Fixed to true with no constructor flag, unlike GetCarLocation and GetDataPackage.
        return true;
    }
}
