/*
 * Concrete drawer adapter whose rows are the static visible SideBarItem list, so getCount, getItem
 * and the click listener all resolve positions through the same list. bindItem sets the icon and
 * label and then per-item extras: the message badge, WiFi status, switches read from the cached
 * settings, and the firmware-update marker. isEnabled disables WiFi without a supporting device,
 * and disables the notification, SMS and OBD rows while a settings fetch runs. Only the guard
 * switch is made clickable; taps on other rows go through the row click.
 */
package activity;

import android.view.View;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.FirmwareDataHolder;
import com.galravo.pelrano.Model.TextBundleManager;

class SideMenuAdapter extends AbstractSideBarActivity.DrawerMenuAdapter {

    final AbstractSideBarActivity activity;

    SideMenuAdapter(AbstractSideBarActivity activity) {
        // DrawerMenuAdapter is an inner class of the activity, so this qualified super call
        // supplies the enclosing instance.
        activity.super();
        this.activity = activity;
    }

    public @Override
    int getCount() {
        return AbstractSideBarActivity.SideBarItem.visibleCount();
    }

    public @Override
    Object getItem(int position) {
        return AbstractSideBarActivity.SideBarItem.fromVisiblePosition(position);
    }

    View bindItem(int position, View view, DrawerItemHolder holder) {
        AbstractSideBarActivity.SideBarItem drawerItem = AbstractSideBarActivity.SideBarItem.fromVisiblePosition(position);

        if (drawerItem == null)
            return view;

        holder.iconView.setVisibility(View.VISIBLE);

        // Positive resources are used as is. A value of 0 falls back to the arrow icon, as for
        // UPDATE_VERSION, TOS_AND_PRIVACY_POLICY and ABOUT, and a negative value hides the icon.
        if (drawerItem.drawableResource > 0)
            holder.iconView.setImageResource(drawerItem.drawableResource);
        else if (drawerItem.drawableResource == 0)
            holder.iconView.setImageResource(R.drawable.ico_menu_arrow);
        else {
            holder.iconView.setImageDrawable(null);
            holder.iconView.setVisibility(View.GONE);
        }

        if (drawerItem.textResource > 0)
            holder.labelView.setText(TextBundleManager.getInstance().getText2(drawerItem.textResource));
        else
            holder.labelView.setText(null);

        holder.statusView.setVisibility(View.INVISIBLE);
        holder.importantMarker.setVisibility(View.GONE);

        // Switches are greyed out when no device is selected or the selected one cannot be
        // accessed.
        boolean canEditSettings = DeviceManager.getInstance().getSelectedDevice() != null && DeviceManager.getInstance().getSelectedDevice().canAccess();

        switch (drawerItem) {
            // The badge shows messageCount and is hidden at 0.
            case NOTIFICATIONS:
                holder.notificationView.setVisibility(activity.messageCount > 0 ? View.VISIBLE : View.INVISIBLE);
                holder.notificationView.setText(Integer.toString(activity.messageCount));
                break;
            case WIFI:
                // Missing settings or WiFi config throws NullPointerException; the row then keeps
                // the hidden status that getView set.
                try {
                    boolean enabled = PelraNoApp.getInstance2().getSettingsTransport().getWifiConfig().enabled;
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText(TextBundleManager.getInstance().getText2(enabled ? R.string.side_bar_on : R.string.side_bar_off));
                } catch (NullPointerException e) {
                    return view;
                }

                break;
            case NOTIFICATIONS_STATE:
                if (PelraNoApp.getInstance2().getSettingsTransport() != null) {
                    holder.switchView.setEnabled(canEditSettings);
                    holder.switchView.setChecked(PelraNoApp.getInstance2().getSettingsTransport().isEventsEnabled());
                    holder.switchView.setVisibility(View.VISIBLE);
                }
                break;
            case SMS_NOTIFICATIONS_STATE:
                if (PelraNoApp.getInstance2().getSettingsTransport() != null) {
                    holder.switchView.setEnabled(canEditSettings);
                    holder.switchView.setChecked(PelraNoApp.getInstance2().getSettingsTransport().isSMSEnabled());
                    holder.switchView.setVisibility(View.VISIBLE);
                }
                break;
            case READ_OBD_DATA:
                if (PelraNoApp.getInstance2().getSettingsTransport() != null) {
                    holder.switchView.setEnabled(canEditSettings);
                    holder.switchView.setChecked(PelraNoApp.getInstance2().getSettingsTransport().isOBDEnabled());
                    holder.switchView.setVisibility(View.VISIBLE);
                }
                break;
            // The marker shows for one provider only, when FirmwareDataHolder reports an update
            // for the selected device; fetchFirmwareDetails fills that holder.
            case UPDATE_VERSION:
                try {
                    if (PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE) {
                        Device d = DeviceManager.getInstance().getSelectedDevice();
                        if (d != null && FirmwareDataHolder.getInstance().isUpdateAvailable(d.getId()))
                            holder.importantMarker.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    return view;
                }
                break;
            // The only clickable switch, handled by MenuSwitchListener. Without a cached guard
            // config it stays hidden.
            case GUARD:
                if (PelraNoApp.getInstance2().getSettingsTransport() == null || PelraNoApp.getInstance2().getSettingsTransport().getGuardConfig() == null)
                    return view;

                holder.switchView.setEnabled(canEditSettings);
                holder.switchView.setChecked(PelraNoApp.getInstance2().getSettingsTransport().getGuardConfig().enabled);
                holder.switchView.setVisibility(View.VISIBLE);
                holder.switchView.setClickable(true);
                holder.switchView.setOnCheckedChangeListener(new MenuSwitchListener(this));
                return view;
            // Reflects the current ads flag. The switch is not clickable, so a tap goes to the row
            // click and its consent dialog.
            case ADDS_ENABLED:
                holder.switchView.setEnabled(canEditSettings);
                holder.switchView.setChecked(activity.getApp().isAdsEnabled());
                holder.switchView.setVisibility(View.VISIBLE);
                return view;
        }
        return view;
    }

    public @Override
    boolean isEnabled(int position) {

        AbstractSideBarActivity.SideBarItem item = AbstractSideBarActivity.SideBarItem.fromVisiblePosition(position);

        if (item == null)
            return false;

        // Toggle rows follow connectionIdle, which is false while fetchAppSettings has a request
        // running; rows without a case use BaseAdapter's default.
        switch (item) {
            case WIFI:
                return DeviceManager.getInstance().getSelectedDevice() != null ? DeviceManager.getInstance().getSelectedDevice().isWifiSupport() : false;
            case NOTIFICATIONS_STATE:
                return activity.connectionIdle;
            case SMS_NOTIFICATIONS_STATE:
                return activity.connectionIdle;
            case READ_OBD_DATA:
                return activity.connectionIdle;
            default:
                return super.isEnabled(position);
        }
    }
}
