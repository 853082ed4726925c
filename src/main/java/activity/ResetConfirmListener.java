/*
 * Positive button of the reset confirmation: starts a ResetDeviceProfileTransaction for the
 * selected device's id, with ResetCallback handling the result. Every button dismisses the dialog.
 */
package activity;

import android.content.DialogInterface;

import com.galravo.pelrano.Model.DeviceManager;

import app.device.transaction.ResetDeviceProfileTransaction;

class ResetConfirmListener implements DialogInterface.OnClickListener {

    final DrawerItemClickListener drawerListener;

    ResetConfirmListener(DrawerItemClickListener drawerListener) {
        this.drawerListener = drawerListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            new ResetDeviceProfileTransaction(DeviceManager.getInstance().getSelectedDevice().getId(), new ResetCallback(this)).start2();
        dialog.dismiss();
    }
}
