/*
 * Runs device registration as one composite task. Unless onlyCheckStatus is set, it first sends
 * the device with RegisterDeviceTransaction and copies the returned id onto it. It then polls
 * GetDeviceTransaction for as long as the server answers with error 604. A device reply with
 * status 1 is added to DeviceManager and selected, and the final response goes through the base
 * class's processing and state events. Both inner transactions run synchronously inside
 * connectionLogic, which runs either on the caller's thread or on a new worker thread.
 */
package com.galravo.pelrano.Protocol.Device;

import android.os.Handler;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class DeviceRegistrationTransaction extends AbstractAppTransaction<DeviceRegistrationTransaction, Device> implements
        IRequestContainer {

    public interface IDeviceRegistration extends IAppConnection<DeviceRegistrationTransaction, Device>
    {
        /**
         *
         * @param iTransaction - the current paused transaction
         * @param timeout - time in milliseconds
         */
        void onRequestDelay(DeviceRegistrationTransaction iTransaction, long timeout);
    }

    private RegisterDeviceTransaction mRegisterDeviceCon = null;
    private GetDeviceTransaction mGetDeviceCon = null;
    private Device mDevice = null;
    private IDeviceRegistration iConnection;
    private Thread mWorkingThread = null;
    private boolean onlyCheckStatus;

    /**
     *
     * @param device Device to register or check status for
     * @param onlyCheckStatus skip registration and only poll the device status
     * @param iConnection listener for the transaction events
     */
    public DeviceRegistrationTransaction(Device device, boolean onlyCheckStatus, IDeviceRegistration iConnection) {
        // The base gets a placeholder path and no listener, since this object sends no request
        // itself; the listener is kept in its own field instead.
        super("dummy_transaction", null, new TypeToken<BaseObjectWrapperResponse<IRequestContainer>>(){});

        this.onlyCheckStatus = onlyCheckStatus;
        this.iConnection = iConnection;
        this.mDevice = device;
        this.mRegisterDeviceCon = new RegisterDeviceTransaction(device);
    }

    public DeviceRegistrationTransaction(Device device, IDeviceRegistration iConnection){
        this(device, false, iConnection);
    }

    @Override
    public void connect(DeviceRegistrationTransaction iRequestContainer) {
        throw new RuntimeException("This call is not supported please use connectionLogic()");
    }

    @Override
    public void connect(boolean async, DeviceRegistrationTransaction iRequestContainer) {
        throw new RuntimeException("This call is not supported please use connectionLogic()");
    }

    /**
     * Runs the base response processing on the stored response. It fires state 1 if processing
     * completes, and state 3 with the caught exception if it throws a ProtocolException.
     */
    private void onProcessResponseWrapper(){
        try {
            onProcessResponse(conMan, this.response);
            fireConnectionStateChanged(1, iConnection);
        }catch(ProtocolException e){
            currentException = e;
            fireConnectionStateChanged(3, iConnection);
        }
    }

    /**
     * Returns true only when the inner transaction was not aborted, got a response, and that
     * response has status 1. A reply with any other status is copied into this transaction, with
     * its error and exception, and processed as this transaction's own result. An abort fires
     * state 4, and a missing reply fires state 3 with a NullPointerException.
     */
    private boolean checkForResponse(AbstractAppTransaction iTransaction){
        if(iTransaction.isAborted()){
            fireConnectionStateChanged(4, iConnection);
            return false;
        }

        if(iTransaction.getResponse() != null && iTransaction.getResponse().getStatus() != 1){
            this.response = new BaseObjectWrapperResponse(iTransaction.getResponse());
            this.mResponseError = (ResponseError) iTransaction.getResponseError();
            this.currentException = iTransaction.getCurrentException();
            onProcessResponseWrapper();
            return false;
        }

        if(iTransaction.getResponse() == null){
            currentException = new NullPointerException("Response is null");
            fireConnectionStateChanged(3, iConnection);
            return false;
        }
        return true;
    }

    private void connectionLogic() {
        fireConnectionStateChanged(0, iConnection);
        if(!onlyCheckStatus){
            mRegisterDeviceCon.connect(false);
            if(!checkForResponse(mRegisterDeviceCon))return;
            // The Long returned by registration becomes the id that the status poll uses in its
            // path.
            mDevice.setId(mRegisterDeviceCon.getResponse().getData());
        }
        mGetDeviceCon = new GetDeviceTransaction(mDevice.getId());
        int errorCode ;
        // Used when the first 604 value can't be parsed; after that, a failed parse reuses
        // whatever delay was last in force.
        long delayTime = 30000;

        // poll the device while the server asks to retry later (error 604)
        do{
            mGetDeviceCon.connect(false);
            if(mGetDeviceCon.getResponse() == null){
                // Called only to report the outcome: it fires state 4 if the poll was aborted,
                // otherwise state 3.
                checkForResponse(mGetDeviceCon);
                return;
            }

            errorCode = 0;
            if(mGetDeviceCon.getResponseError() != null){
                errorCode = mGetDeviceCon.getResponseError().getErrorCode();
            }

            if(mGetDeviceCon.getResponse().getStatus() != 1
                    && errorCode == 604){
                try {
                    // For example, a value of "5000" waits 5 s before the next poll, while a value
                    // like "later" is logged and the previous delay is kept.
                    delayTime = Long.parseLong(mGetDeviceCon.getResponseError().getValue());
                } catch (Exception e) {
                    VayoLog.log(Level.SEVERE, "Expected Int64 value, received: " + mGetDeviceCon.getResponseError().getValue());
                }
                fireOnRequestDelay(delayTime);

                synchronized(this){
                    try {
                        // The guard skips wait(0), which would wait until notified, and negative
                        // values, which wait rejects.
                        if (delayTime > 0) wait(delayTime);
                    } catch (InterruptedException e) {
                        // An interrupt, as sent to the worker by abortConnection, clears the error
                        // code so the loop ends and the last reply is processed.
                        errorCode = 0;
                    }
                }
            }
        }while(errorCode == 604);


        this.response = (BaseObjectWrapperResponse<Device>) mGetDeviceCon.getResponse();
        if(response.getStatus() == 1 &&
                response.getData() == null){
            // A status-1 reply without a device is turned into error -5, so it is not stored as a
            // device below.
            response = new BaseObjectWrapperResponse<Device>(new ResponseError(-5,"Server expected to return device object and not null"));
        }
        if(response.getStatus() == 1){
            Device device = (Device)mGetDeviceCon.getResponse().getData();
            DeviceManager.getInstance().add(device);
            DeviceManager.getInstance().setSelectedDevice(device);
        }


        onProcessResponseWrapper();
    }

    private int fireOnRequestDelay(final long timeGap){
        // Returns 2 without a listener, 1 when called on the thread that started connect, and 0
        // after posting itself to mHandler. In async mode that handler belongs to the calling
        // thread, so the reposted call takes the direct branch.
        if(iConnection == null)return 2;

        if(callingThread == Thread.currentThread()){
            iConnection.onRequestDelay(this, timeGap);
            return 1;
        }else{
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceRegistrationTransaction.this.fireOnRequestDelay(timeGap);
                }
            });
            return 0;
        }
    }


    @Override
    public void connect(){
        // The no-argument form always runs on a worker thread.
        connect(true);
    }

    @Override
    public void connect(boolean async){
        if(!async){
            connectionLogic();
        }else{
            // The Handler is created on the caller's thread so events can be posted back to it;
            // creating a Handler needs a Looper on this thread.
            this.callingThread = Thread.currentThread();
            mHandler = new Handler(this);
            mWorkingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connectionLogic();
                    mWorkingThread = null;
                }
            });
            mWorkingThread.start();
        }
    }

    @Override
    public void abortConnection() {
        super.abortConnection();
        // The field is read once into a local because the worker sets it to null when it finishes.
        Thread workingThread = mWorkingThread;
        if(workingThread != null)workingThread.interrupt();
    }

    @Override
    public DeviceRegistrationTransaction composeRequest() {
        return null;
    }

    @Override
    public boolean isAutoAuthenticationAvailable() {
        return false;
    }


}
