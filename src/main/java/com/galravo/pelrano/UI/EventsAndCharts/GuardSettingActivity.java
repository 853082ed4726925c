/*
 * Lets the user view and change the selected device's guard configuration: an on/off switch, a
 * stand-by timeout and a heartbeat interval, with each timeout on a seek bar. onContentReady wires
 * the views, then the base activity's settings load calls onSettingsStart and onSettingsReceived,
 * which takes the received GuardConfig into config and binds the controls. Listeners edit config
 * in place and enable submit, and OnSubmit sends config through SetSettingsTransaction, closing
 * the screen when the transaction ends. The ignoreChanges flag is raised around every programmatic
 * control update, so listeners do not mistake it for a user edit.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import activity.AbstractSideBarActivity;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.GuardConfig;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.Protocol.Settigns.SetSettingsTransaction;
import com.galravo.pelrano.Protocol.TransactionCallback;

import logging.LogWriter;

import java.util.logging.Level;

public class GuardSettingActivity extends AbstractSideBarActivity {

    /**
     * Static and shared by every instance. Its setCurrentValue does nothing, so the stand-by bar
     * always has 15 steps of 30 minutes, where step 0 is 30 minutes and step 15 is 8 hours.
     */
    private static TimeoutRangeHelper standByRange = new TimeoutRangeHelper() {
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
        public void setCurrentValue(long timeInMillis) {
            // do nothing
        }
    };

    private ProgressBar progressBar = null;
    private View settingsView = null;
    private SwitchCompat enabledSwitch = null;
    private TextView enabledLabel = null;
    private AppCompatSeekBar timeoutSeekBar = null;
    private TextView timeoutValue = null;
    private AppCompatSeekBar heartBeatSeekBar = null;
    private TextView heartBeatValue = null;
    private Button submitButton = null;

    /**
     * The configuration being edited. It is null until settings arrive, and every listener checks
     * for null so control events before then are ignored.
     */
    private GuardConfig config = null;
    /**
     * Raised while code moves the controls itself, so the listeners skip the change instead of
     * enabling submit or writing back into config.
     */
    private boolean ignoreChanges = false;

    /**
     * Per-instance because its bar maximum changes: getMaxProgress returns currentMinutes, which
     * setCurrentValue derives from a millisecond value through toProgress. That lets the heartbeat
     * bar's range follow half the stand-by timeout. Each step is 15 minutes (900,000 ms), and step
     * 0 means 15 minutes.
     */
    private TimeoutRangeHelper heartBeatRange = new TimeoutRangeHelper() {
        int currentMinutes = 15;

        @Override
        public int getMaxProgress() {
            return currentMinutes;
        }

        @Override
        public int getMinValue() {
            return 1;
        }

        @Override
        public int getMaxMinutes() {
            return 15;
        }

        @Override
        public void setCurrentValue(long timeInMillis) {
            int mins = this.toProgress(timeInMillis);
            if (mins < this.getMinValue()) {
                currentMinutes = this.getMinValue();
            }
            currentMinutes = mins;
        }
    };

    /**
     * Apply configuration settings to the controls
     * @param config the configuration to apply
     */
    private void showConfig(final GuardConfig config) {
        // Raised before binding because setProgress fires the bar's change listener, which would
        // otherwise write into config and enable submit.
        ignoreChanges = true;

        // A null config binds at 0 ms, which toProgress turns into step -1, and the seek bar
        // clamps that to its minimum.
        final long timeoutMillis = config == null ? 0 : (long) config.standByTimeout;
        standByRange.bindSeekBar(timeoutMillis,
                timeoutSeekBar,
                timeoutValue);

        // bind heartBeat to correlate with the stand-by time
        heartBeatRange.setCurrentValue(this.config.standByTimeout / 2);
        final long heartBeatMillis = config == null ? 0 : (long) config.heartBeatInterval;
        heartBeatRange.bindSeekBar(heartBeatMillis,
                heartBeatSeekBar,
                heartBeatValue);

        ignoreChanges = false;
    }

    /**
     * Blocks a second submission while one is in progress. It is set in onConnectionStart and
     * cleared when the transaction errors, aborts or ends.
     */
    private volatile boolean submitting = false;

    /**
     * Sends the whole edited config in one settings transaction. An error or abort re-enables
     * submit so the user can retry, while a successful end closes the activity.
     */
    private void submitConfig(){
        if(submitting){
            return;
        }
        AppSettingsTransport transport = new AppSettingsTransport();
        transport.setGuardConfig(this.config);
        SetSettingsTransaction transaction = new SetSettingsTransaction(transport, new TransactionCallback<AppSettingsTransport, ResponseWrapper>() {
            @Override
            public void onConnectionError(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction, ResponseError error, Exception e) {
                try{
                    submitting = false;
                    submitButton.setEnabled(true);
                }catch (Exception ex){
                    LogWriter.logExceptionTag(Level.WARNING, "Unable to process onConnectionError method", ex, "GuardEventsActivity");
                }
            }
            @Override
            public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                submitting = false;
                submitButton.setEnabled(true);
            }

            @Override
            public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                try{
                    submitting = false;
                    finish();
                }catch (Exception ex){
                    LogWriter.logExceptionTag(Level.WARNING, "onConnectionEnd failed", ex, "GuardEventsActivity");
                }
            }

            @Override
            public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> transaction) {
                // Disabling submit stops a repeat tap from starting another transaction; only an
                // error or abort turns it back on.
                submitting = true;
                submitButton.setEnabled(false);
            }
        });
        transaction.start2();
    }

    private void applyConfig(AppSettingsTransport settings){
        // The received object becomes config, so later edits write straight into it.
        this.config = settings.getGuardConfig();
        if(config == null){
            // When the settings have no guard section, falls back to disabled with both bars at
            // step 0, that is, 30 minutes stand-by and 15 minutes heartbeat.
            config = new GuardConfig(false, standByRange.toMillis(0), heartBeatRange.toMillis(0));
        }
        // setChecked fires the switch listener, so the flag keeps this load from enabling submit.
        ignoreChanges = true;
        enabledSwitch.setChecked(this.config.enabled);
        ignoreChanges = false;
        settingsView.setVisibility(View.VISIBLE);
        showConfig(this.config);
    }

    @Override
    protected void onSettingsError(ResponseError error, Exception ex) {
        super.onSettingsError(error, ex);
        progressBar.setVisibility(View.GONE);
        String message = "Unable to load data";
        message += error.getMessage();
        LogWriter.logExceptionTag(Level.WARNING, message, ex, "GuardEventsActivity");
    }

    @Override
    protected void onSettingsStart() {
        super.onSettingsStart();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Public handler taking a View, used for the submit button's click.
     */
    public void OnSubmit(View view){
        submitConfig();
    }

    @Override
    protected void onSettingsReceived(AppSettingsTransport settings) {
        super.onSettingsReceived(settings);
        progressBar.setVisibility(View.GONE);
        applyConfig(settings);
    }

    @Override
    protected void onDeviceSelected(Device device) {
        super.onDeviceSelected(device);
        if(!device.canAccess()){
            finish();
        }
    }
    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setContentView(R.layout.events_guard_actvity);

        settingsView = findViewById(R.id.events_settings_view);

        progressBar = (ProgressBar) findViewById(R.id.events_list_progress);

        enabledSwitch = (SwitchCompat) findViewById(R.id.event_item_switch);
        enabledSwitch.setFocusable(true);
        enabledSwitch.setClickable(true);

        enabledLabel = (TextView) findViewById(R.id.event_item_text);
        enabledLabel.setText(TextBundleManager.getInstance().getText2(R.string.guard_enable_label));

        submitButton = (Button) findViewById(R.id.event_setting_btn_submit);
        // Submit starts disabled and is enabled only by a user edit after config has loaded.
        submitButton.setEnabled(false);

        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                // Edits made before config loads or during programmatic updates are ignored.
                if(config != null && !ignoreChanges) {
                    submitButton.setEnabled(true);
                    config.enabled = b;
                }
            }
        });

        timeoutSeekBar = (AppCompatSeekBar) findViewById(R.id.event_setting_seekbar);
        timeoutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int i, final boolean b) {
                if (config != null && !(ignoreChanges)) {
                    // Raised here as well because rebinding the heartbeat bar below fires its
                    // listener, which would otherwise overwrite the clamped heartBeatInterval with
                    // the bar's step value.
                    ignoreChanges = true;
                    submitButton.setEnabled(true);
                    // applyProgress converts the step to millis and updates the label; for
                    // example, step 1 gives 3,600,000 ms, shown as 1:00.
                    config.standByTimeout = standByRange.applyProgress(i, timeoutValue);

                    // bind heartBeat to correlate with the stand-by time
                    long newHeartbeat = config.standByTimeout / 2;
                    // The heartbeat is only ever lowered here. With stand-by at 3,600,000 ms the
                    // cap is 1,800,000 ms, so a heartbeat of 2,700,000 drops to 1,800,000, while
                    // one of 900,000 is kept.
                    if (newHeartbeat < config.heartBeatInterval) {
                        config.heartBeatInterval = newHeartbeat;
                    }
                    // Resizes the heartbeat bar from the new cap before rebinding, because
                    // bindSeekBar sets the bar's maximum from getMaxProgress.
                    heartBeatRange.setCurrentValue(newHeartbeat);
                    heartBeatRange.bindSeekBar(config.heartBeatInterval,
                            heartBeatSeekBar,
                            heartBeatValue);

                    ignoreChanges = false;
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });
        timeoutValue = (TextView) findViewById(R.id.event_setting_seekbar_value);

        heartBeatSeekBar = (AppCompatSeekBar) findViewById(R.id.event_setting_seekbar2);
        heartBeatValue = (TextView) findViewById(R.id.event_setting_seekbar_value2);
        heartBeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int i, final boolean b) {
                // A heartbeat edit changes only the interval and leaves the stand-by timeout as it
                // is.
                if (config != null && !ignoreChanges) {
                    submitButton.setEnabled(true);
                    config.heartBeatInterval = heartBeatRange.applyProgress(i, heartBeatValue);
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });
    }
}
