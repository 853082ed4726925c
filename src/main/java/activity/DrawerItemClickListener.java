/*
 * Turns a tap on a drawer row into an action. The row position goes through
 * SideBarItem.fromVisiblePosition, so it must match the list SideMenuAdapter shows. Items that
 * open a screen only fill in the intent and break out, after which the drawer closes and
 * startActivityMaybeFinish launches it. Items that act in place, such as dialing, settings toggles
 * and confirmation dialogs, return early and leave the drawer open. Dialog results go to the
 * listener classes created here, which reach the activity through this listener's activity field.
 */
package activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.UI.DashBoard.DashBoardActivity;
import com.galravo.pelrano.UI.EventsAndCharts.GuardSettingActivity;
import com.galravo.pelrano.UI.FotaActivity;
import com.galravo.pelrano.UI.Help.FaqActivity;
import com.galravo.pelrano.UI.Help.TermsOfServiceActivity;
import com.galravo.pelrano.UI.Help.TosAndPrivacyActivity;
import com.galravo.pelrano.UI.Messages.InboxActivity;
import com.galravo.pelrano.UI.ResetActivity;
import com.galravo.pelrano.UI.Settings.LanguageSettingsActivity;
import com.galravo.pelrano.UI.Settings.WifiConfigActivity;

import app.dialog.CustomDialog;

import analytics.Analytics;

import settings.AdvancedSettingsActivity;

//Method for processing click events in the list of drawer
class DrawerItemClickListener implements AdapterView.OnItemClickListener
{
    final AbstractSideBarActivity activity;

    DrawerItemClickListener(AbstractSideBarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
    {
        Intent intent = new Intent();
        // True only with a selected device the user can access; the NOTIFICATIONS_STATE and GUARD
        // cases check it.
        boolean canEditSettings = DeviceManager.getInstance().getSelectedDevice() != null && DeviceManager.getInstance().getSelectedDevice().canAccess();
        AbstractSideBarActivity.SideBarItem drawerItem = AbstractSideBarActivity.SideBarItem.fromVisiblePosition(position);

        if (drawerItem != null)
            switch (drawerItem) {
                case NOTIFICATIONS:
                    intent.setClass(activity, InboxActivity.class);
                    break;

                // Dials at once; dialSupportNumber first requests the call permission if it is
                // missing.
                case PANIC_BUTTON:
                    activity.dialSupportNumber();
                    return;

                case WIFI:
                    intent.setClass(activity, WifiConfigActivity.class);
                    break;

                case WIDGETS:
                    intent.setClass(activity, DashBoardActivity.class);
                    break;

                case HELP:
                    intent.setClass(activity, FaqActivity.class);
                    intent.putExtra("EXTRA_IS_FROM_PAIRING", false);
                    break;

                // The provider decides which terms screen opens.
                case TOS_AND_PRIVACY_POLICY:
                    if (activity.getApp().getSettings().getProvider() == AppSettings.Provider.DU) {
                        intent.setClass(activity, TermsOfServiceActivity.class);
                    } else {
                        intent.setClass(activity, TosAndPrivacyActivity.class);
                    }
                    break;

                // Uses canEditSettings, which is false when no device is selected.
                // Without settings or edit rights the click does nothing.
                case NOTIFICATIONS_STATE:
                    AppSettingsTransport settings = PelraNoApp.getInstance2().getSettingsTransport();
                    if (settings != null && canEditSettings) {
                        AppSettingsTransport ast = new AppSettingsTransport();
                        ast.setEventsEnabled(!settings.isEventsEnabled());
                        activity.sendAppSettings(ast, drawerItem);
                        return;
                    }
                    return;

                // Sends the inverse of the cached SMS flag; sendAppSettings flips the cache when
                // the request ends.
                case SMS_NOTIFICATIONS_STATE:
                    settings = PelraNoApp.getInstance2().getSettingsTransport();
                    if (settings != null) {
                        AppSettingsTransport ast = new AppSettingsTransport();
                        ast.setSMSEnabled(!settings.isSMSEnabled());
                        activity.sendAppSettings(ast, drawerItem);
                        return;
                    }
                    return;

                // The dialog text depends on whether ads are on now; AdsConsentDialogListener
                // sends the change on accept.
                case ADDS_ENABLED:
                    CharSequence adsMessage = activity.getApp().isAdsEnabled() ? TextBundleManager.getInstance().getText2(R.string.side_bar_menu_dilaog_decline_marketing) : TextBundleManager.getInstance().getText2(R.string.side_bar_menu_dilaog_accept_marketing);
                    new CustomDialog.Builder()
                            .setMessage(adsMessage)
                            .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.accept))
                            .setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
                            .setClickListener(new AdsConsentDialogListener(this))
                            .create(activity)
                            .show();

                    return;


                case GUARD:
                    if (!canEditSettings)
                        return;
                    intent.setClass(activity, GuardSettingActivity.class);
                    break;

                // Implicit intent: the action is the package of the app's resources plus
                // .DeviceManagement, restricted to this app's package. Only an activity here that
                // declares that action can receive it.
                case DEVICE_MANAGEMENT:
                    //Will enter a 'deviceManagement' activity
                    intent.setAction(activity.getResources().getResourcePackageName(R.string.ok) + ".DeviceManagement");
                    intent.setPackage(activity.getPackageName());
                    break;

                // The class is chosen by provider and named as a string, so a renamed class is not
                // caught at compile time.
                case ABOUT:
                    if (activity.getApp().getSettings().getProvider() == AppSettings.Provider.PELEPHONE) {
                        intent.setClassName(activity, "com.galravo.pelrano.UI.AboutActivityPelephone");
                    } else {
                        intent.setClassName(activity, "com.galravo.pelrano.UI.AboutActivity");
                    }
                    break;

                case LANGUAGE:
                    intent.setClass(activity, LanguageSettingsActivity.class);
                    break;

                case UPDATE_VERSION:
                    intent.setClass(activity, FotaActivity.class);
                    break;

                // One provider goes straight to the reset screen; the others confirm first, and
                // ResetConfirmListener starts the reset. In both cases the drawer stays open and
                // this activity is not finished.
                case RESET_SETTINGS:
                    Analytics.getInstance().action("SideBar", "Reset Settings");
                    if (activity.getApp().getSettings().getProvider() == AppSettings.Provider.PELEPHONE)
                        activity.startActivity(new Intent(activity, ResetActivity.class));
                    else {
                        activity.getApp().getInflaterBuilder()
                                .setTitle(TextBundleManager.getInstance().getText2(R.string.side_bar_approve_reset_title))
                                .setMessage(TextBundleManager.getInstance().getText2(R.string.side_bar_approve_reset_message))
                                .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
                                .setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
                                .setClickListener(new ResetConfirmListener(this))
                                .create(activity)
                                .show();
                    }
                    return;

                // Turning OBD reading off needs confirmation through ReadObdConfirmListener, while
                // turning it on is sent at once. Without cached settings nothing happens.
                case READ_OBD_DATA:
                    AppSettingsTransport sets = PelraNoApp.getInstance2().getSettingsTransport();
                    if (sets != null) {
                        if (sets.isOBDEnabled()) {
                            activity.getApp().getInflaterBuilder()
                                    .setMessage(TextBundleManager.getInstance().getText2(R.string.side_bar_read_obd_data_message))
                                    .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
                                    .setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
                                    .setClickListener(new ReadObdConfirmListener(this, drawerItem))
                                    .create(activity)
                                    .show();
                        } else {
                            final AppSettingsTransport ast = new AppSettingsTransport();
                            ast.setOBDEnabled(true);

                            activity.sendAppSettings(ast, drawerItem);
                        }
                    }

                    return;

                case ADVANCED_SETTINGS:

                    intent.setClass(activity, AdvancedSettingsActivity.class);
                    break;

                // Three-way dialog: positive leads to a single logout and neutral to logout-all,
                // each through confirmLogout's second confirmation.
                case LOGOUT:
                    new CustomDialog.Builder()
                            .setMessage(TextBundleManager.getInstance().getText2(R.string.side_bar_logout_dialog_message))
                            .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.side_bar_logout_dialog_button_logout))
                            .setNeutralButtonText(TextBundleManager.getInstance().getText2(R.string.side_bar_logout_dialog_button_logout_all))
                            .setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
                            .setClickListener(new LogoutDialogListener(this))
                            .create(activity)
                            .show();
                    return;

                // Reached only by a constant without its own case; such an item does nothing.
                default:
                    return;
            }

        // Screen-opening items arrive here: the drawer is closed before the new screen starts, and
        // this activity finishes unless it is the task root.
        activity.setDrawerOpen(false);
        activity.startActivityMaybeFinish(intent, true);
    }
}
