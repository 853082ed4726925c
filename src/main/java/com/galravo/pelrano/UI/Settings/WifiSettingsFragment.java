/*
 * Edits the selected device's Wi-Fi setup: an on/off switch, SSID, password and a timeout, plus
 * data package usage for the PELEPHONE provider. showConfig stores the received WifiConfig as the
 * baseline and fills the form. Every input change calls updateSaveButton, which enables Save only
 * when the device can be accessed, the credentials pass validation and the form differs from the
 * baseline. Saving copies the form into that same baseline object and sends it in a
 * SetSettingsTransaction. The activity closes when the response arrives, and the old values are
 * put back on error.
 */
package com.galravo.pelrano.UI.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import activity.BaseFragment;

import analytics.Analytics;

import app.pelrano.request.DataPackageRequest;

import com.pelephone.car_obd.R;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.Model.DataPackage;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Model.WifiConfig;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.Protocol.Settigns.SetSettingsTransaction;
import com.galravo.pelrano.Protocol.TransactionCallback;
import com.galravo.pelrano.UI.EventsAndCharts.TimeoutRangeHelper;

import java.util.logging.Level;

import logging.LogWriter;
import logging.LogFormatUtils;

public class WifiSettingsFragment extends BaseFragment {

	/**
	 * Baseline that hasChanges compares the form against; showConfig replaces it, and
	 * collectConfig overwrites it in place when saving.
	 */
	private WifiConfig config = new WifiConfig();

	private SwitchCompat wifiSwitch = null;
	private TextView stateDescView = null;
	private View credentialsGroup = null;
	private EditText ssidInput = null;
	private EditText passwordInput = null;
	private TextView passwordError = null;
	private TextView dataLeftView = null;
	private TextView dataUsedView = null;
	private TextView progressTitle = null;
	private ProgressBar dataProgress = null;
	private TextView dataUsedPpView = null;
	private View dataPackageGroup = null;
	private View updatePackageView = null;
	private Button saveButton = null;

	private TextView seekbarValue = null;
	private AppCompatSeekBar timeoutSeekBar = null;
	/**
	 * Range for the timeout seek bar, set by these overrides: 15 progress steps, minimum value 1,
	 * up to 30 minutes. It is used through toMillis, formatTime and bindSeekBar; setCurrentValue
	 * is empty, so value notifications from the helper are ignored here.
	 */
	private TimeoutRangeHelper timeoutRange = new TimeoutRangeHelper() {
		@Override
		public int getMaxProgress() {
			return 15;
		}

		@Override
		public int getMinValue() {
			return 1;
		}

		@Override
		public int getMaxMinutes() {
			return 30;
		}

		@Override
		public void setCurrentValue(long value) {
		}
	};

	private WifiConfig collectConfig() {
		// Writes the form into the baseline object itself rather than a copy, so afterwards
		// hasChanges sees no difference; saveConfig snapshots the old fields first for that
		// reason.
		config.enabled = wifiSwitch.isChecked();
		config.ssid = ssidInput.getText().toString();
		config.password = passwordInput.getText().toString();
		config.timeout = timeoutRange.toMillis(timeoutSeekBar.getProgress());
		return config;
	}

	private void updateStateText(boolean isConnected) {
		TextBundleManager.setTextViewText(stateDescView, isConnected ? R.string.wifi_setting_state_desc_on : R.string.wifi_setting_state_desc_off);

		// Credentials are hidden while the switch is off, matching isCredentialsValid, which
		// ignores them in that state.
		credentialsGroup.setVisibility(isConnected ? View.VISIBLE : View.GONE);
	}

	private boolean isCredentialsValid() {
		// With the switch off, credentials are not checked at all; with it on, an SSID is required
		// and the password must pass isPasswordValid.
		return !wifiSwitch.isChecked() || (hasSsid() && isPasswordValid());
	}

	private boolean hasChanges() {
		if (wifiSwitch.isChecked() != config.enabled)
			return true;

		if (!TextUtils.equals(ssidInput.getText().toString(), config.ssid))
			return true;

		if (!TextUtils.equals(passwordInput.getText().toString(), config.password))
			return true;

		// A null baseline timeout counts as unchanged whatever the bar shows, so with no stored
		// timeout, moving the bar alone never enables Save.
		return config.timeout != null && timeoutRange.toMillis(timeoutSeekBar.getProgress()) != config.timeout.longValue();
	}

	private boolean hasSsid() {
		return ssidInput.getText().length() > 0;
	}

	private boolean isPasswordValid() {
		// An empty password is accepted; otherwise at least 8 characters are needed, so 5
		// characters fail and 8 pass.
		return passwordInput.getText().length() == 0 || passwordInput.getText().length() >= 8;
	}

	private void loadDataPackage() {
		DataPackageRequest dpr = new DataPackageRequest(new TransactionCallback<RequestBody, DataPackage>() {

			@Override
			public void onConnectionStart(AbstractAppTransaction<RequestBody, DataPackage> transaction) {

			}

			@Override
			public void onConnectionEnd(AbstractAppTransaction<RequestBody, DataPackage> transaction) {
				// Only status 1 is treated as success; any other status leaves the data package
				// views as they are.
				if (transaction.getResponse().getStatus() != 1) {
					return;
				}
				DataPackage dp = (DataPackage) transaction.getResponse().getData();
				// The response can arrive after the fragment is detached; the isAdded check keeps
				// its views from being touched then.
				if (dp == null || !isAdded())
					return;

				updateDataPackageInfo(dp.getUsed(), dp.getTotal());
			}

			@Override
			public void onConnectionError(AbstractAppTransaction<RequestBody, DataPackage> transaction, ResponseError error, Exception ex) {
				// Failures are only logged, and the views keep what resetForDevice put there.
				LogWriter.logExceptionTag(Level.SEVERE, "Unable to retrieve package data", ex, "WifiSettingsFragment");
			}

			@Override
			public void onConnectionAborted(AbstractAppTransaction<RequestBody, DataPackage> transaction) {
			}
		});
		dpr.start2();
	}

	private void applyTimeout(final WifiConfig config) {
		if (config == null || config.timeout == null) {
			// resetForDevice passes null here, which binds the bar to 0 milliseconds.
			timeoutRange.bindSeekBar(0L, timeoutSeekBar, seekbarValue);
		} else {
			timeoutRange.bindSeekBar(config.timeout, timeoutSeekBar, seekbarValue);
		}

	}

	private void updateSaveButton() {
		// Called by every input listener and by the save callbacks; it dereferences the selected
		// device without a null check, so a device must be selected.
		saveButton.setEnabled(
			DeviceManager.getInstance().getSelectedDevice().canAccess() &&
				isCredentialsValid() && hasChanges());
	}

	/**
	 * Set when the save transaction starts and cleared on end, error or abort; while it is set,
	 * further Save clicks are ignored.
	 */
	private volatile boolean saving = false;

	private void saveConfig() {
		if (saving) return;
		// baseline is the very object that collectConfig overwrites, so its fields are copied out
		// here to be restored if the request fails.
		final WifiConfig baseline = config;
		final boolean oldEnabled = baseline.enabled;
		final String oldSsid = baseline.ssid;
		final String oldPassword = baseline.password;
		final Long oldTimeout = baseline.timeout;
		collectConfig();

		AppSettingsTransport appSettingsTransport = new AppSettingsTransport();
		appSettingsTransport.setWifiConfig(config);
		SetSettingsTransaction setTransaction = new SetSettingsTransaction(appSettingsTransport, new TransactionCallback<AppSettingsTransport, ResponseWrapper>() {

			@Override
			public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
				saving = true;
				updateSaveButton();
			}

			@Override
			public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
				try {
					saving = false;
					updateSaveButton();
					// Any response closes the activity; the try block keeps a detached fragment,
					// whose getActivity() returns null, from throwing out of the callback.
					getActivity().finish(); // Close activity after get response
				} catch (Exception ex) {
					LogWriter.logExceptionTag(Level.WARNING, "onConnectionEnd failed", ex, "WifiSettingsFragment");
				}
			}

			@Override
			public void onConnectionError(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction, ResponseError error, Exception ex) {
				try {
					// Restoring the baseline makes hasChanges compare against the pre-save values
					// again, so the edits count as unsaved and Save can be enabled for a retry.
					baseline.enabled = oldEnabled;
					baseline.ssid = oldSsid;
					baseline.password = oldPassword;
					baseline.timeout = oldTimeout;
					saving = false;
					updateSaveButton();
				} catch (Exception e) {
					LogWriter.logExceptionTag(Level.WARNING, "Unable to process onConnectionError method", e, "WifiSettingsFragment");
				}

			}

			@Override
			public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
				// An abort does not restore the baseline, so the values collectConfig wrote stay
				// in it; only the button state is refreshed.
				saving = false;
				updateSaveButton();
			}
		});
		setTransaction.start2();
	}

	private void updateDataPackageInfo(long dataUsed, long packageSize) {
		// Only the PELEPHONE provider shows data package figures; for other providers the views
		// are left untouched.
		if (getApp().getSettings().getProvider() != AppSettings.Provider.PELEPHONE) return;
		Device device = DeviceManager.getInstance().getSelectedDevice();
		dataProgress.setProgress(0);
		// Pay status 1 switches to a single remaining-amount line and hides the progress group.
		if (device != null && device.getPayStatus() == 1) {
			TextBundleManager.setTextViewText(progressTitle, R.string.wifi_setting_data_package_title_pp);
			dataUsedPpView.setVisibility(View.VISIBLE);
			dataPackageGroup.setVisibility(View.GONE);
			dataUsedPpView.setText(
				TextBundleManager.getInstance().getText2(R.string.wifi_setting_data_package_used_pp) + " " +
					LogFormatUtils.formatBytes(packageSize - dataUsed, "%.1f"));
		} else {
			dataUsedPpView.setVisibility(View.GONE);
			dataPackageGroup.setVisibility(View.VISIBLE);
			TextBundleManager.setTextViewText(progressTitle, R.string.wifi_setting_data_package_title);
			// The bar counts in units of 1024 so the long sizes fit an int: packageSize 10240 and
			// dataUsed 2048 give max 10 and progress 8, so the filled part shows what remains.
			if (packageSize >= dataUsed && packageSize > 0) {
				dataLeftView.setText(TextBundleManager.getInstance().getFormattedText(R.string.wifi_setting_data_package_left,
					LogFormatUtils.formatBytes(packageSize - dataUsed, "%.1f")));

				dataUsedView.setText(TextBundleManager.getInstance().getFormattedText(R.string.wifi_setting_data_package_used,
					LogFormatUtils.formatBytes(dataUsed, "%.1f"),
					LogFormatUtils.formatBytes(packageSize, "%.1f")));
				dataProgress.setMax((int) (packageSize / 1024));
				dataProgress.setProgress((int) ((packageSize - dataUsed) / 1024));
			} else {
				// Usage above the package size, or a zero size, shows nothing left and empties the
				// bar; resetForDevice reaches this branch with (0, 0) for devices whose pay status
				// is not 1.
				dataLeftView.setText(TextBundleManager.getInstance().getFormattedText(R.string.wifi_setting_data_package_left, LogFormatUtils.formatBytes(0L, "%.1f")));
				dataUsedView.setText(TextBundleManager.getInstance().getFormattedText(R.string.wifi_setting_data_package_used,
					LogFormatUtils.formatBytes(dataUsed, "%.1f"), LogFormatUtils.formatBytes(0L, "%.1f")));
				dataProgress.setProgress(0);
				dataProgress.setMax(0);
			}
		}
	}

	public void setUpdatePackageVisible(boolean visible) {
		// Does nothing when updates are not allowed, so the view stays hidden as createContentView left
		// it.
		if (!getApp().getAppConfig().isDataPackageExtendable())
			return;

		if (updatePackageView != null)
			updatePackageView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void showConfig(WifiConfig newConfig) {
		// A null config is replaced with defaults, so the form is still filled and the baseline is
		// never null for hasChanges or collectConfig.
		if (newConfig == null) {
			newConfig = new WifiConfig();
		}
		this.config = newConfig;
		// An empty SSID or password leaves the field untouched; WifiConfigActivity clears the
		// fields through resetForDevice before settings arrive.
		if (!TextUtils.isEmpty(config.ssid)) {
			ssidInput.setText(config.ssid);
		}
		if (!TextUtils.isEmpty(config.password)) {
			passwordInput.setText(config.password);
		}
		// setChecked fires switchListener only when the state actually changes, so the explicit
		// calls below also cover an unchanged switch.
		wifiSwitch.setChecked(newConfig.enabled);
		updateStateText(newConfig.enabled);
		applyTimeout(newConfig);
		updateSaveButton();
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.wifi_settings_fragment, null);

		wifiSwitch = view.findViewById(R.id.wifi_settings_switch_state);
		wifiSwitch.setOnCheckedChangeListener(switchListener);
		stateDescView = view.findViewById(R.id.wifi_setting_state_tv_desc);

		credentialsGroup = view.findViewById(R.id.wifi_settings_view_group_creds);

		ssidInput = (EditText) view.findViewById(R.id.wifi_settings_et_ssid_name);
		ssidInput.setHint(TextBundleManager.getInstance().getText2(R.string.wifi_setting_ssid_hint));
		// Each typed or pasted chunk must match the bracket class as a whole; any other chunk is
		// dropped.
		ssidInput.setFilters(new InputFilter[]{new PatternInputFilter("[A-z\\d-_]+")});
		ssidInput.addTextChangedListener(ssidWatcher);

		passwordError = view.findViewById(R.id.wifi_settings_tv_ssid_password_error);
		passwordInput = (EditText) view.findViewById(R.id.wifi_settings_et_ssid_password);
		passwordInput.setHint(TextBundleManager.getInstance().getText2(R.string.wifi_setting_password_hint));
		passwordInput.addTextChangedListener(passwordWatcher);
		// The class runs from space to tilde, so the password takes printable ASCII only.
		passwordInput.setFilters(new InputFilter[]{new PatternInputFilter("[ -~]+")});

		dataLeftView = view.findViewById(R.id.wifi_setting_tv_data_package_left);
		dataUsedView = view.findViewById(R.id.wifi_setting_tv_data_package_used);
		progressTitle = view.findViewById(R.id.wifi_settings_tv_progress_title);
		// The progress title and the data package group start visible only for PELEPHONE, matching
		// the early return in updateDataPackageInfo.
		progressTitle.setVisibility(getApp().getSettings().getProvider() == AppSettings.Provider.PELEPHONE ? View.VISIBLE : View.GONE);
		dataProgress = view.findViewById(R.id.wifi_setting_progress_data_package);
		dataPackageGroup = view.findViewById(R.id.wifi_settings_view_group_data_package);
		dataPackageGroup.setVisibility(getApp().getSettings().getProvider() == AppSettings.Provider.PELEPHONE ? View.VISIBLE : View.GONE);
		dataUsedPpView = view.findViewById(R.id.wifi_setting_tv_data_package_used_pp);

		updatePackageView = view.findViewById(R.id.wifi_setting_update_data_package);
		// The upgrade entry starts hidden unless the app config allows extending the package;
		// setUpdatePackageVisible narrows it per device later.
		updatePackageView.setVisibility(getApp().getAppConfig().isDataPackageExtendable() ? View.VISIBLE : View.GONE);
		if (updatePackageView != null)
			updatePackageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Analytics.getInstance().action("WiFiSettings", "Data Package Pressed");
					startActivity(new Intent(getActivity(), DataPackageUpgradeActivity.class));
				}
			});

		saveButton = view.findViewById(R.id.wifi_settings_btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.getInstance().action("WiFiSettings", "Save WiFi Settings");
				saveConfig();
			}
		});

		//seek bar for timeout support
		view.findViewById(R.id.wifi_setting_timeout_view).setVisibility(
			(getApp().getSettings().getProvider() == AppSettings.Provider.BECONNECTED
				|| getApp().getSettings().getProvider() == AppSettings.Provider.VODAFONEUA ? View.VISIBLE : View.GONE));
		// The timeout row above is visible only for BECONNECTED and VODAFONEUA; the bar's value
		// still feeds hasChanges and the saved config for every provider.
		seekbarValue = view.findViewById(R.id.event_setting_seekbar_value);
		timeoutSeekBar = view.findViewById(R.id.event_setting_seekbar);
		timeoutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
				// updated continuously as the user slides the thumb
				long seekbarTimeValue = timeoutRange.toMillis(progress);
				seekbarValue.setText(timeoutRange.formatTime(seekbarTimeValue));
				// The timeout is part of hasChanges, so every move of the bar re-checks Save.
				updateSaveButton();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// called when the user first touches the SeekBar
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// called after the user finishes moving the SeekBar
			}
		});
		return view;
	}

	private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				updateStateText(isChecked);
				updateSaveButton();
			} catch (Exception e) {
				LogWriter.logException(Level.WARNING, "View probably not available anymore", e);
			}

		}
	};

	private TextWatcher ssidWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateSaveButton();
		}
	};

	private TextWatcher passwordWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateSaveButton();

			// The error shows while 1 to 7 characters are typed and hides at 0 characters or from
			// 8 on.
			if (!isPasswordValid()) {
				passwordError.setVisibility(View.VISIBLE);
				passwordError.setText(TextBundleManager.getInstance().getText2(R.string.wifi_password_too_short));
			} else {
				passwordError.setText(null);
				passwordError.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Accepts an inserted chunk only if the whole chunk matches the pattern, so a paste with one
	 * disallowed character inserts nothing. Deletions pass because their source is empty: it fails
	 * the + pattern, and the returned empty string is the same replacement. A matching error is
	 * logged and treated as a rejection.
	 */
	private static class PatternInputFilter implements InputFilter {
		private final String pattern;

		public PatternInputFilter(String pattern) {
			this.pattern = pattern;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {
				String subSequence = source.subSequence(start, end).toString();
				if (subSequence.matches(pattern)) {
					return null;
				}
			} catch (Exception e) {
				LogWriter.logExceptionTag(Level.WARNING, "Unable to match pattern: " + pattern, e, "WifiSettingsFragment");
			}

			return "";
		}
	}

	protected void updateEnabledState() {
		// Data package figures are requested on each call, for PELEPHONE only; the response
		// arrives asynchronously and reaches the views through updateDataPackageInfo.
		if (getApp().getSettings().getProvider() == AppSettings.Provider.PELEPHONE) {
			loadDataPackage();
		}

		// The inputs follow the device's access right; updateSaveButton checks the same flag for
		// Save.
		boolean selectedDeviceCanAccess = DeviceManager.getInstance().getSelectedDevice().canAccess();
		wifiSwitch.setEnabled(selectedDeviceCanAccess);
		passwordInput.setEnabled(selectedDeviceCanAccess);
		ssidInput.setEnabled(selectedDeviceCanAccess);
		timeoutSeekBar.setEnabled(selectedDeviceCanAccess);
	}

	public void resetForDevice(Device device) {
		// Clears the form before settings for the new device arrive; each clear fires the
		// listeners and watchers, which refresh Save along the way.
		wifiSwitch.setChecked(false);
		passwordInput.setText(null);
		ssidInput.setText(null);

		passwordError.setText(null);
		dataUsedView.setText(null);
		dataUsedPpView.setText(null);
		dataLeftView.setText(null);
		updateDataPackageInfo(0, 0);
		progressTitle.setText(null);
		applyTimeout(null);
		// The upgrade entry is offered to owners and to devices with pay status 1, and only if the
		// app config allows extending the package.
		setUpdatePackageVisible(device != null && (device.isOwner() || device.getPayStatus() == 1));

		// Final refresh after the clears; the baseline still holds the previous config until
		// showConfig replaces it.
		updateSaveButton();
	}
}
