/*
 * Handles the marketing-consent dialog opened from the ADDS_ENABLED drawer item. On the positive
 * button it sends the opposite of the app's current ads flag with SetAdds, and SetAddsCallback
 * redraws the drawer when that ends. Every button dismisses the dialog.
 */
package activity;

import android.content.DialogInterface;

import com.galravo.pelrano.Protocol.Settigns.SetAdds;

class AdsConsentDialogListener implements DialogInterface.OnClickListener {

    final DrawerItemClickListener drawerListener;

    AdsConsentDialogListener(DrawerItemClickListener drawerListener) {
        this.drawerListener = drawerListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE)
            new SetAdds(!drawerListener.activity.getApp().isAdsEnabled(), new SetAddsCallback(this)).start2();
    }
}
