/*
 * Fetches the car manufacturer list and sends the version the app already holds as a query
 * parameter. The app's list is replaced only when the reply has status 1 and carries data.
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarManufacturers;

import net.jalvovia.HttpWrapper;

public class CarManufacturersTransaction extends AbstractAppTransaction<RequestBody, CarManufacturers> {

    public CarManufacturersTransaction(TransactionCallback<RequestBody, CarManufacturers> iCallBack) {
        // The path is built once, at construction. For example, a held version "12" gives
        // "mobile/car/manufacturers?version=12".
        super("mobile/car/manufacturers?version=" + getAppVersion(), iCallBack,
                new TypeToken<ResponseWrapper<CarManufacturers>>() {});
    }

    private static String getAppVersion() {
        return PelraNoApp.getInstance2().getManufacturers().getVersion();
    }

    @Override
    public RequestBody getRequest() {
        // There is no request body.
        return null;
    }

    @Override
    public boolean processResponse(HttpWrapper conMan, ResponseWrapper<CarManufacturers> resp) {
        // Always returns true. A failed or empty reply leaves the current list in place.
        if ((resp.getStatus() == 1)
                && (resp.getData() != null))
            PelraNoApp.getInstance2().setManufacturers(resp.getData());
        return true;
    }
}
