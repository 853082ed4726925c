/*
 * Guard switch listener for the drawer row. It puts the switch back and asks setGuardEnabled for
 * the new state, so the switch moves only after sendAppSettings updates the cached guard config
 * and redraws the drawer.
 */
package activity;

import android.widget.CompoundButton;

class MenuSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final SideMenuAdapter adapter;

    MenuSwitchListener(SideMenuAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        buttonView.setChecked(!isChecked);
        adapter.activity.setGuardEnabled(isChecked);
    }
}
