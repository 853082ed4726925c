/*
 * Maps the drawer's logout dialog buttons to confirmLogout: positive asks to confirm a single
 * logout, neutral a logout of all; cancel only dismisses.
 */
package activity;

import android.content.DialogInterface;

class LogoutDialogListener implements DialogInterface.OnClickListener {

    final DrawerItemClickListener drawerListener;

    LogoutDialogListener(DrawerItemClickListener drawerListener) {
        this.drawerListener = drawerListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE)
            drawerListener.activity.confirmLogout(false);
        else if (which == DialogInterface.BUTTON_NEUTRAL)
            drawerListener.activity.confirmLogout(true);
    }
}
