/*
 * Home screen that combines an alert summary, a gauge preview fragment, a map fragment and a line
 * showing the car's resolved address. While started on a non-rooted device, it listens through the
 * local broadcast manager for message-sync and location-sync intents. Message syncs restyle the
 * alert panel by malfunction state. Location syncs resolve an address off the caller unless the
 * car is moving with the engine on. lastCarLocation holds the location now shown, so repeats are
 * skipped, and it is cleared when the device changes. onStart and onDeviceSelected use the
 * fragments bound in onContentReady without null checks.
 */
package com.galravo.pelrano.UI.HomePage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.GaugeManager;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.Message;
import com.galravo.pelrano.Model.MessageGroup;
import com.galravo.pelrano.Model.Messages;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.UI.CustomComponents.AbstractPelephoneGaugeContainer;
import com.galravo.pelrano.UI.DashBoard.DashBoardActivity;
import com.galravo.pelrano.UI.DashBoard.GaugesFragment;
import com.galravo.pelrano.UI.DeviceManagement.DeviceRegistrationActivity;
import com.galravo.pelrano.UI.Maps.AsyncCarLocationAddressResolver;
import com.galravo.pelrano.UI.Maps.BaseMapFragment;
import com.galravo.pelrano.UI.Maps.MapMainActivity;
import com.galravo.pelrano.UI.MediaPageActivity;
import com.galravo.pelrano.UI.Messages.InboxActivity;

import analytics.Analytics;
import logging.LogWriter;
import activity.AbstractSideBarActivity;
import activity.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Level;

public class HomeActivity extends AbstractSideBarActivity {

    private View alertView = null;
    private View alertProgressView = null;
    private TextView alertMessageView = null;
    private ImageView alertIconView = null;
    private TextView alertDateView = null;
    private TextView additionalInfoView = null;
    private TextView carLocationView = null;
    private GaugesFragment gaugesFragment;
    private BaseMapFragment mapFragment;

    /**
     * Registered only between onStart and onStop, so the views it touches have been bound by then.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        // The engine counts as running when the first ENGINE_STATUS measurement has a value above
        // 0; a null array, or no measurement of that type, counts as stopped.
        private boolean isEngineRunning() {
            boolean result = false;
            Measurement[] measurements = PelraNoApp.getInstance2().getMeasurements();
            if (measurements != null) {
                for (Measurement measurement : measurements) {
                    if (measurement.getType() == MeasurementType.ENGINE_STATUS) {
                        result = measurement.getValue() > 0.0f;
                        break;
                    }
                }
            }
            return result;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages arrive as a serializable extra; a missing extra reaches updateAlertView as
            // null and changes nothing.
            if (TextUtils.equals(intent.getAction(), "com.galravo.pelrano.ACTION_MESSAGES_SYNC")) {
                updateAlertView((Messages) intent.getSerializableExtra("EXTRA_MESSAGES"));
            } else if (TextUtils.equals(intent.getAction(), "com.galravo.pelrano.ACTION_LOCATION_SYNC")) {
                final CarLocation location = (CarLocation) intent.getSerializableExtra("EXTRA_LOCATION");
                // Skips a null location, a view not yet bound, and a location equal to the one
                // already shown, so repeated syncs of a parked car do not trigger new lookups.
                if (location != null
                        && carLocationView != null
                        && !location.equals(lastCarLocation)) {
                    // While driving, no address is looked up: the line is cleared and the cache
                    // reset, so the next stationary location resolves again. Speed 40 with engine
                    // value 1 clears the line; speed 40 with engine value 0 still resolves.
                    if (location.speed > 0 && isEngineRunning()) {
                        if (lastCarLocation != null) {
                            lastCarLocation = null;
                            carLocationView.setText(null);
                        }
                        return;
                    }
                    // result[0] is the resolved location. An empty address clears the line and the
                    // cache; otherwise a copy is cached and shown after the localized prefix. Any
                    // exception, such as an empty result array, is logged and also clears the
                    // line.
                    new AsyncCarLocationAddressResolver() {

                        @Override
                        protected void onPostExecute(CarLocation[] result) {
                            try {
                                if (TextUtils.isEmpty(result[0].address)) {
                                    lastCarLocation = null;
                                    carLocationView.setText(null);
                                } else {
                                    lastCarLocation = new CarLocation(result[0]);
                                    carLocationView.setText(TextBundleManager.getInstance().getText2(R.string.home_main_car_location) + lastCarLocation.address);
                                }
                            } catch (Exception e) {
                                LogWriter.logExceptionTag(Level.WARNING, "Unable to resolve car location", e, "HomeActivity");
                                if (carLocationView != null) {
                                    carLocationView.setText(null);
                                }
                            }
                        }

                    }.execute(location);
                }
            }
        }

    };
    /**
     * Location whose address is on screen; null means nothing is shown, so the next location that
     * passes the checks is resolved.
     */
    private CarLocation lastCarLocation = null;

    private void openDashboard() {
        Intent navigatePage = new Intent();
        navigatePage.setClass(this, DashBoardActivity.class);
        startActivity(navigatePage);
    }

    /**
     * Hides the progress indicator and shows the panel. The background drawable level picks the
     * style: 1 for no malfunction, 2 for malfunction, 3 for unknown. When malfunctioning, a single
     * filtered message shows its own title, and zero or several show a generic text. The date line
     * shows the time followed by the app's configured date format, or stays empty when the last
     * check date is 0 or less.
     */
    private void updateAlertView(Messages messages) {
        if (messages == null) {
            return;
        }
        alertView.setVisibility(View.VISIBLE);
        alertProgressView.setVisibility(View.GONE);
        switch (messages.getMalfunctionState()) {
            case UNKNOWN: { // Unknown
                alertView.getBackground().setLevel(3);
                alertIconView.setImageDrawable(null);
                TextBundleManager.setTextViewText(alertMessageView, R.string.home_main_alert_message_unknown);
                break;
            }
            case NO_MALFUNCTION: { // No Malfunctions
                alertView.getBackground().setLevel(1);
                alertIconView.setImageResource(R.drawable.ico_alerts_notification_ok);
                TextBundleManager.setTextViewText(alertMessageView, R.string.home_main_alert_message_all_ok);
                break;
            }
            case MALFUNCTION: { // Malfunction(s)
                alertView.getBackground().setLevel(2);
                alertIconView.setImageResource(R.drawable.ico_alerts_notification_failed);
                ArrayList<Message> msgList = messages.filterMessages(MessageGroup.UNDEF.BIT_FLAG, 3);
                if (msgList.size() == 1) {
                    alertMessageView.setText(msgList.get(0).getTitle());
                } else {
                    TextBundleManager.setTextViewText(alertMessageView, R.string.home_main_alert_message_something_wrong);
                }
                break;
            }
            default:
                break;
        }
        long lastCheckDate = Messages.getLastCheckDate(DeviceManager.getInstance().getSelectedDevice());
        alertDateView.setText(lastCheckDate > 0 ?
                new SimpleDateFormat("HH:mm " + getApp().getAppConfig().getDateFormat()).format(lastCheckDate) : "");
    }

    @Override
    protected boolean showsGreeting() {
        return true;
    }

    public void OnMapsButtonClick(View v) {
        OnLocationClick(v);
    }

    /**
     * The analytics label is "prepaid" for pay status 1 and "postpaid" otherwise or with no
     * device; roaming overrides both with "Roaming".
     */
    public void OnMediaClick(View v) {
        Device device = DeviceManager.getInstance().getSelectedDevice();
        String paymentMethod = device != null && device.getPayStatus() == 1 ? "prepaid" : "postpaid";
        if (device != null && device.isRoaming()) {
            paymentMethod = "Roaming";
        }
        Analytics.getInstance().action("Home", "Media Portal Pressed", paymentMethod);
        Intent newsIntent = new Intent(this, MediaPageActivity.class);
        startActivity(newsIntent);
    }

    /**
     * Starts at 19 when the fragment has a last-travel gauge, otherwise 3, then sets bit 0x20 when
     * it has a data gauge. With both gauges this gives 19 | 32 = 51; with neither, 3.
     */
    @Override
    protected int getBaseFlags() {
        int result = (gaugesFragment != null && gaugesFragment.hasLastTravelGauge()) ? 19 : 3;
        if (gaugesFragment != null && gaugesFragment.hasDataGauge()) {
            result |= 0x20;
        }
        return result;
    }

    @Override
    protected int getTutorialLayoutId() {
        return R.layout.home_main_page_tutorial;
    }

    /**
     * After the default back handling, the splash initialized flag is cleared.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SplashActivity.setInitialized(false);
    }

    /**
     * Stores the new intent so that later getIntent calls return it rather than the launching one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * On a rooted device it returns before resetting the gauges and registering the receiver, so
     * no syncs update the screen. Otherwise the gauges go back to preview on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isDeviceRooted()) {
            return;
        }
        gaugesFragment.setContentSet(GaugeManager.GaugeMeasurementContentSet.PREVIEW);
        IntentFilter filter = new IntentFilter("com.galravo.pelrano.ACTION_MESSAGES_SYNC");
        filter.addAction("com.galravo.pelrano.ACTION_LOCATION_SYNC");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister since the activity is not active anymore
        unregisterReceiverSafely(syncReceiver);
    }

    /**
     * The cache is cleared before the base handling, so the new car's first location is never
     * compared with the old car's; afterwards the map follows the new device and the gauges return
     * to preview. An exception from clearing the text is ignored.
     */
    @Override
    protected void onDeviceSelected(Device selectedDevice) {
        lastCarLocation = null;
        if (carLocationView != null) {
            try {
                carLocationView.setText(null);
            } catch (Exception e) {
                // ignored
            }
        }
        super.onDeviceSelected(selectedDevice);
        mapFragment.setDevice(selectedDevice);
        gaugesFragment.setContentSet(GaugeManager.GaugeMeasurementContentSet.PREVIEW);
    }

    /**
     * Keeps the screen on while this activity's window is shown. Tapping the alert panel opens the
     * inbox. Gauge item taps and gauge context buttons both open the dashboard. The map hides its
     * location, search and street-view controls, follows the car, and opens the full map when
     * clicked.
     */
    @Override
    protected void onContentReady(Bundle state) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Initialize UI
        setContentView(R.layout.home_main_page);

        // Keep alert views
        alertView = findViewById(R.id.home_main_alert_view);
        alertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, InboxActivity.class));
            }
        });
        alertProgressView = findViewById(R.id.home_main_alert_view_progress);
        alertMessageView = (TextView) findViewById(R.id.home_main_tv_alert_message);
        alertIconView = (ImageView) findViewById(R.id.home_main_alert_icon);
        alertDateView = (TextView) findViewById(R.id.home_main_tv_alert_date);
        additionalInfoView = (TextView) findViewById(R.id.home_main_tv_alert_additional_ifo);
        gaugesFragment = (GaugesFragment) getSupportFragmentManager().findFragmentById(R.id.home_main_fragment_gauges);
        gaugesFragment.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View item, int pos, long id) {
                openDashboard();
            }
        });
        gaugesFragment.setContextButtonClickListener(new AbstractPelephoneGaugeContainer.OnContextButtonClick() {

            @Override
            public void onContextButtonClicked(AbstractPelephoneGaugeContainer gaugeContainer) {
                openDashboard();
            }
        });
        carLocationView = (TextView) findViewById(R.id.home_main_txt_car_location);

        mapFragment = (BaseMapFragment) getSupportFragmentManager().findFragmentById(R.id.home_main_fragment_map);
        mapFragment.setLocationButtonVisible(false);
        mapFragment.setSearchVisible(false);
        mapFragment.setStreetViewVisible(false);
        mapFragment.setFollowCar(true);
        mapFragment.setMapClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent navigatePage = new Intent(HomeActivity.this, MapMainActivity.class);
                startActivity(navigatePage);
            }
        });
        // Adds an extra spinner item with the localized add-car text; picking it opens device
        // registration.
        View viewExtra = inflateExtraView(R.layout.spinner_aditional_option_layout);
        TextView textView = (TextView) viewExtra.findViewById(R.id.spinner_additional_option_text);
        textView.setText(TextBundleManager.getInstance().getText2(R.string.home_main_add_car));
        setExtraItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(HomeActivity.this, DeviceRegistrationActivity.class));
            }
        });
    }

}
