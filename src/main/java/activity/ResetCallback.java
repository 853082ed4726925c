/*
 * Completion handler for the device-profile reset started by ResetConfirmListener. When the
 * transaction ends, a device is still selected and the activity is not finishing, it reruns
 * onDeviceSelected for the selected device. That refreshes menu visibility, schedules the
 * reminder, triggers a sync and refetches settings. Abort, error and start are ignored.
 */
package activity;

import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.TransactionCallback;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Protocol.ResponseWrapper;

class ResetCallback implements TransactionCallback<RequestBody, ResponseWrapper> {

    final ResetConfirmListener confirmListener;

    ResetCallback(ResetConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onConnectionAborted(AbstractAppTransaction<RequestBody, ResponseWrapper> a_) {

    }

    @Override
    public void onConnectionEnd(AbstractAppTransaction<RequestBody, ResponseWrapper> a_) {
        if (DeviceManager.getInstance().getSelectedDevice() != null && !confirmListener.drawerListener.activity.isFinishing())
            confirmListener.drawerListener.activity.onDeviceSelected(DeviceManager.getInstance().getSelectedDevice());
    }

    @Override
    public void onConnectionError(AbstractAppTransaction<RequestBody, ResponseWrapper> a_, ResponseError responseError, Exception exception) {

    }

    @Override
    public void onConnectionStart(AbstractAppTransaction<RequestBody, ResponseWrapper> a_) {

    }
}
