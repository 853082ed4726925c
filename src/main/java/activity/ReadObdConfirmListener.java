/*
 * Confirmation for turning OBD reading off. The positive button sends a settings change with OBD
 * disabled, and sendAppSettings then inverts the cached OBD flag for the given item. Every button
 * dismisses the dialog.
 */
package activity;

import android.content.DialogInterface;

import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;

class ReadObdConfirmListener implements DialogInterface.OnClickListener {

    final DrawerItemClickListener drawerListener;
    final AbstractSideBarActivity.SideBarItem item;

    ReadObdConfirmListener(DrawerItemClickListener drawerListener, AbstractSideBarActivity.SideBarItem item) {
        this.drawerListener = drawerListener;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final AppSettingsTransport ast = new AppSettingsTransport();
            ast.setOBDEnabled(false);
            drawerListener.activity.sendAppSettings(ast, item);
        }

        dialog.dismiss();
    }
}
