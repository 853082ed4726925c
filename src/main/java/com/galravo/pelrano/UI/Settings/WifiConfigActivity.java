/*
 * Hosts the Wi-Fi settings fragment and forwards the base activity's settings events to it. When a
 * settings load starts, the fragment is cleared for the selected device and its inputs are enabled
 * or disabled. Received settings then fill its form. Selecting a device without Wi-Fi support
 * closes the screen.
 */
package com.galravo.pelrano.UI.Settings;

import android.os.Bundle;

import activity.AbstractSideBarActivity;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;

public class WifiConfigActivity extends AbstractSideBarActivity {

	private WifiSettingsFragment wifiFragment = null;

	@Override
	protected void onSettingsError(ResponseError error, Exception ex) {
		super.onSettingsError(error, ex);
	}

	@Override
	protected void onSettingsStart() {
		super.onSettingsStart();
		wifiFragment.resetForDevice(DeviceManager.getInstance().getSelectedDevice());
		wifiFragment.updateEnabledState();
	}

	@Override
	protected void onSettingsReceived(AppSettingsTransport trunc) {
		super.onSettingsReceived(trunc);
		wifiFragment.showConfig(trunc.getWifiConfig());
	}

	@Override
	protected void onDeviceSelected(Device selectedDevice) {
		super.onDeviceSelected(selectedDevice);
		if(!selectedDevice.isWifiSupport()) {
			finish();
		}
	}

	@Override
	protected void onContentReady(Bundle savedInstanceState) {
		setTitle(R.string.wifi_settings_title);
		setContentView(R.layout.wifi_config_activity);
		// The fragment comes from the layout, so it exists only after setContentView; the settings
		// callbacks above dereference it.
		wifiFragment = (WifiSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.wifi_config_fragment);
	}
}
