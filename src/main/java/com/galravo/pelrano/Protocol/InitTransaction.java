/*
 * Performs app start-up by running a chain of sub-transactions synchronously on one thread,
 * instead of sending a request of its own. The order is: an optional extra transaction, the text
 * bundle, a registration check, operator authorization, app configuration, the device list,
 * settings when a device is selected, and the push token. The first failure stores its error and
 * exception in this transaction's fields and reports through its own callback. The final result is
 * the device array from the device-list transaction. startConnection never calls the base class,
 * so the path given to super is not requested here.
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.Authentication.AuthFactory;
import com.galravo.pelrano.Protocol.Authentication.SyncResponse;
import com.galravo.pelrano.Protocol.Settigns.ApplicationConfigurationTransaction;
import com.galravo.pelrano.Protocol.Settigns.GetSettingsTransaction;
import com.galravo.pelrano.Protocol.Settigns.GetTextBundle;
import com.galravo.pelrano.Protocol.Settigns.SetPushToken;

import app.device.transaction.ListDevicesTransaction;

import logging.LogWriter;

import net.jalvovia.HttpWrapper;

/**
 * Transaction that performs application Init event
 * - Gets the list of devices;
 * - Gets the application config info;
 */
public class InitTransaction extends AbstractAppTransaction<RequestBody, Device[]> {

    public InitTransaction(TransactionCallback<RequestBody, Device[]> iConnection) {
        super("dummy_transaction", iConnection, new TypeToken<ResponseWrapper<DeviceManager>>(){});
    }

    @Override
    public RequestBody getRequest() {
        return null;
    }

    @Override
    public boolean isAutoAuthenticationAvailable() {
        return false;
    }

    private void runInit() {

        // Event 0 is fired before any sub-transaction starts.
        fireConnectionEvent(0, iConnection);

        // This class returns null here. A transaction supplied by an override is never started
        // here, because processSubTransaction only reads its outcome, so it must already have run.
        AbstractAppTransaction subTransaction = getAdditionalTransaction();
        if (subTransaction != null) {
            if (!processSubTransaction(subTransaction)) {
                LogWriter.logCaller(java.util.logging.Level.WARNING, "Unable to get additional resources",
                        InitTransaction.class.getSimpleName());
                return;
            }
        }

        // The text bundle is requested only when no additional transaction was run
        boolean localBundleLoaded = (subTransaction != null) || TextBundleManager.getInstance().loadLocalBundle();
        // Because of short-circuit evaluation, loadLocalBundle is called only when no extra
        // transaction ran, and the server fetch happens only when the local load fails.
        if (!localBundleLoaded) {
            subTransaction = new GetTextBundle(); subTransaction.startConnection(false);
            if (!processSubTransaction(subTransaction)) {
                LogWriter.logCaller(java.util.logging.Level.WARNING, "Unable to get text bundle from server",
                        InitTransaction.class.getSimpleName());
                return;
            }
        }

        // Error 202 goes out through reportResult, so processResponse in the base class decides
        // whether event 1 or event 3 fires.
        if (!PelraNoApp.getInstance2().getProperties().isRegistered()) {
            mResponseError = new ResponseError(202, "Registration needed");
            response = new ResponseWrapper(null, 0, (ResponseError) mResponseError);
            currentException = new Exception("Registration needed");
            reportResult();
            return;
        }

        // Only the operator provider is checked. A failed authorization fires event 3 directly,
        // without calling processResponse.
        if (AppSettings.Provider.PELEPHONE == PelraNoApp.getInstance2().getSettings().getProvider()) {
            SyncResponse syncResponse = AuthFactory.getAuthorization();
            if (!syncResponse.isSuccess()) {
                response = syncResponse.response;
                mResponseError = response.error;
                currentException = new Exception(
                        "Authentication validation failed: " + syncResponse.response.error);
                fireConnectionEvent(3, iConnection);
                return;
            }
        }

        subTransaction =  new ApplicationConfigurationTransaction();
        // Runs synchronously so that its response is ready when processSubTransaction reads it.
        subTransaction.startConnection(false);
        if (!processSubTransaction(subTransaction)) {
            LogWriter.logCaller(java.util.logging.Level.WARNING, "Unable to get system configuration from server",
                    InitTransaction.class.getSimpleName());
            return;
        }

        subTransaction = new ListDevicesTransaction();
        subTransaction.startConnection(false);
        if (!processSubTransaction(subTransaction)) {
            LogWriter.logCaller(java.util.logging.Level.WARNING, "Failed to get device list from server",
                    InitTransaction.class.getSimpleName());
            return;
        }

        // Settings use their own variable, so subTransaction still points at the device-list
        // transaction for the final result.
        if (DeviceManager.getInstance().getSelectedDevice() != null) {
            AbstractAppTransaction settingsTransaction =  new GetSettingsTransaction(null);
            settingsTransaction.startConnection(false);
            if (!processSubTransaction(settingsTransaction)) {
                LogWriter.logCaller(java.util.logging.Level.WARNING, "Unable to get system settings from server",
                        InitTransaction.class.getSimpleName());
                return;
            }
        }

        // The push-token outcome is not checked, so its failure never stops start-up.
        new SetPushToken().startConnection(false);

        // the device list transaction provides the result
        response = new ResponseWrapper<Device[]>(((ResponseWrapper<Device[]>)subTransaction.getResponse()).getData());
        reportResult();
    }

    /**
     * Fires event 1 when processResponse returns normally, and event 3 with the thrown exception
     * otherwise.
     */
    private void reportResult() {
        try {
            processResponse(conMan, response);
            fireConnectionEvent(1, iConnection);
        } catch (ProtocolException e) {
            currentException = e;
            fireConnectionEvent(3, iConnection);
        }
    }

    @Override
    public boolean processResponse(HttpWrapper conMan, ResponseWrapper<Device[]> resp) throws ProtocolException {
        return super.processResponse(conMan, resp);
    }

    protected AbstractAppTransaction getAdditionalTransaction() {
        return null;
    }

    /**
     * Returns true only for a non-aborted sub-transaction with status 1. An abort fires event 4.
     * Any other status copies the error and exception, reports them, and returns false. Error -10
     * is rewrapped with the exception text; for example, message "x" gives "certificate error
     * [x]", and a null exception gives "certificate error []".
     */
    protected boolean processSubTransaction(AbstractAppTransaction subTransaction) {
        if (subTransaction.isAborted()) {
            fireConnectionEvent(4, iConnection);
            return false;
        } else if (subTransaction.getResponse().getStatus() != 1) {
            mResponseError = (ResponseError)subTransaction.getResponseError();
            currentException = subTransaction.getException();
            if (mResponseError != null && ((ResponseError) mResponseError).getErrorCode() == -10)
                response = new ResponseWrapper<>(
                                new ResponseWrapper(
                                        new ResponseError(-10, "certificate error [" +
                                            (currentException == null ? "" : currentException.getMessage()) + "]")));
            else
                response = new ResponseWrapper<>(subTransaction.getResponse());
            reportResult();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void startConnection(boolean async) {
        // A synchronous call runs on the caller's thread. An asynchronous call starts a new thread
        // each time.
        if (!async)
            runInit();
        else
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runInit();
                }
            }).start();
    }

}
