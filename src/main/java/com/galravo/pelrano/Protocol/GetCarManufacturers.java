/*
 * Fetches the car manufacturer list and stores it in the app singleton. The request path carries
 * the version of the list already held, read once when the transaction is built. A successful
 * response with data replaces the stored list.
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarManufacturers;

public class GetCarManufacturers extends AbstractAppTransaction<IRequestContainer, CarManufacturers> {

    public GetCarManufacturers(IAppConnection<IRequestContainer,CarManufacturers> connStack) {
        // getLastVersion is static so it can run inside the super call, and it needs a stored
        // manufacturer list that is not null.
        super("mobile/car/manufacturers?version=" + getLastVersion(),connStack,new TypeToken<BaseObjectWrapperResponse<CarManufacturers>>(){});
    }

    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper conn, BaseObjectWrapperResponse<CarManufacturers> aResponse) throws ProtocolException {

        // A non-OK status or missing data leaves the stored list unchanged, yet the method still
        // returns true.
        if(aResponse.getStatus() == STATUS_OK && aResponse.getData() != null) {
            PelraNoApp.getInstance().setCarManufacturers(aResponse.getData());
        }

        return true;
    }

    private static String getLastVersion() {
        return PelraNoApp.getInstance().getCarManufacturers().getVersion();
    }

    @Override
    public IRequestContainer composeRequest() {
        // No request body is built, since the version travels in the query string.
        return null;
    }


}
