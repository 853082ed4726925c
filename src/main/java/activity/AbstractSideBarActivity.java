/*
 * Base activity that wraps each subclass screen in a toolbar, a car-selection spinner and a
 * right-hand drawer menu, and keeps them in step with the selected device. onCreate inflates the
 * decor layout, wires the toolbar, spinner and drawer, and sets which drawer items each provider
 * gets; it then calls onContentReady, where subclasses put their content into the content frame
 * through setContentView. Local broadcast receivers are registered and unregistered in pairs:
 * onCreate/onDestroy, onStart/onStop and onResume/onPause. A device picked in the spinner or
 * announced by broadcast goes through onDeviceSelected, which refreshes the visible menu, asks the
 * bound sync service to sync and refetches settings and firmware details. Menu item availability
 * and the profile-reminder timer are static, so every instance shares them.
 */
package activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelephone.car_obd.R;
import app.dialog.CustomDialog;
import app.locale.Language2;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DataPackage;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.FirmwareDataHolder;
import com.galravo.pelrano.Model.FirmwareDetails;
import com.galravo.pelrano.Model.GuardConfig;
import com.galravo.pelrano.Model.MessageGroup;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.LogoutTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TransactionCallback;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.Protocol.Settigns.GetSettingsTransaction;
import com.galravo.pelrano.Protocol.Settigns.SetSettingsTransaction;
import com.galravo.pelrano.ServicesAndReceivers.DataSyncService;
import com.galravo.pelrano.UI.CustomComponents.CustomSpinner;
import com.galravo.pelrano.UI.CustomComponents.ToggleHeaderButton;
import com.galravo.pelrano.UI.DeviceManagement.CarProfileActivity;
import com.galravo.pelrano.UI.DeviceManagement.CarProfileAnnoyingActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventAndChartsActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventCategory;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.Maps.MapMainActivity;
import com.galravo.pelrano.UI.MediaPageActivity;
import com.galravo.pelrano.UI.PrepaidOutOfBalanceActivity;
import com.galravo.Protocol.RequestBody;

import logging.LogWriter;

import push.PushActionService;

import firmware.FirmwareDetailsRequest;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import font.FontManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public abstract class AbstractSideBarActivity extends BaseActivity  implements ViewTreeObserver.OnGlobalLayoutListener  {
    /**
     * Drawer entries in display order, each with an icon resource, a label resource and an enabled
     * flag. The enabled and visible flags live on the enum constants, so they are process-wide and
     * shared by every activity. The drawer shows only the constants collected into visibleList.
     */
    public enum SideBarItem
    {
        NOTIFICATIONS			    (R.drawable.ico_side_bar_notifications, 		                            R.string.side_bar_menu_1_notifications			, true),
        PANIC_BUTTON			    (R.drawable.ico_side_bar_panic_button, 		                                R.string.side_bar_header_punic         		    , true),
        WIFI                        (R.drawable.ico_side_bar_wifi,                                              R.string.side_bar_menu_1_wifi,                              true),
        NOTIFICATIONS_STATE		    (R.drawable.ico_side_bar_notifications_state, 		                        R.string.side_bar_menu_1_notifications_state	, true),
        SMS_NOTIFICATIONS_STATE	    (R.drawable.ico_side_bar_sms_state, 		                                R.string.side_bar_menu_1_sms_state		        , true),
        GUARD			            (R.drawable.ico_side_bar_sms_state,		                                    R.string.side_bar_menu_list_guard               , true),
        WIDGETS                     (R.drawable.ico_side_bar_widgets,                   		                R.string.side_bar_menu_1_widgets				, true),
        DEVICE_MANAGEMENT	        (R.drawable.ico_side_bar_menu_device_management, 	                        R.string.side_bar_menu_list_2_device_management , true),
        LANGUAGE                    (R.drawable.ico_side_bar_menu_language,                                     R.string.side_bar_menu_list_language, 			true),
        RESET_SETTINGS              (R.drawable.ico_side_bar_menu_reset,                                        R.string.side_bar_menu_list_2_reset_settings	, true),
        HELP					    (R.drawable.ico_side_bar_help, 		                                        R.string.side_bar_menu_1_help					, true),
        UPDATE_VERSION              (0,                                                                         R.string.side_bar_menu_list_2_update_version	, true),
        TOS_AND_PRIVACY_POLICY      (0,                                                                         R.string.side_bar_menu_list_tos_and_privacy	    , true),
        READ_OBD_DATA			    (R.drawable.ico_side_bar_sms_state, 		                                R.string.side_bar_menu_list_read_obd_data		, false),
        ADDS_ENABLED                (R.drawable.ico_menu_arrow,                                                 R.string.side_bar_menu_list_adds				, true),
        ADVANCED_SETTINGS           (R.drawable.ico_menu_arrow, 			                                R.string.side_bar_menu_list_advanced			, true),
        LOGOUT					    (R.drawable.ico_menu_arrow, 			                                R.string.side_bar_menu_list_2_logout			, true),
        ABOUT                       (0, 			                                                            R.string.side_bar_menu_list_2_about				, true);

        /**
         * Ordered subset of values() whose isAvailable() is true; drawer row positions index into
         * it. It does not follow setEnabled or setVisible by itself, so after changing flags
         * rebuildVisibleList must run before the adapter is refreshed, or rows shift against the
         * click listener.
         */
        private static ArrayList<SideBarItem> visibleList = new ArrayList<>();
        static {
            rebuildVisibleList();
        }

        /**
         * Maps a drawer row position to its item. A position outside visibleList is caught and
         * returned as null, which SideMenuAdapter and DrawerItemClickListener treat as no item.
         */
        public static SideBarItem fromVisiblePosition(int pos)
        {
            try {
                return visibleList.get(pos);
            } catch (Exception e) {
                return null;
            }
        }

        public static int visibleCount() {
            return visibleList.size();
        }

        /**
         * Rebuilds the list first and only then notifies the adapter, so the ListView reads the
         * new count and positions together; a null adapter just gets the rebuilt list.
         */
        public static void refreshVisibleItems(DrawerMenuAdapter adapter) {
            rebuildVisibleList();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }

        private static void rebuildVisibleList() {
            visibleList.clear();
            for (SideBarItem item : SideBarItem.values()) {
                if (item.isAvailable())
                    visibleList.add(item);
            }
        }

        /**
         * Both flags must hold. enabled is set per provider in onCreate, and visible per device in
         * onDeviceSelected. For example RESET_SETTINGS disabled in onCreate stays hidden even
         * after setVisible(true) for an owned device.
         */
        public boolean isAvailable() {
            return enabled && visible;
        }

        public final int drawableResource;
        public final int textResource;

        private boolean enabled;
        private boolean visible;

        /**
         * Also resets visible to true, so a setEnabled call undoes an earlier setVisible(false)
         * until setVisible is called again.
         */
        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
            this.visible = true;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        /**
         * Every constant starts visible; a drawableResource of 0 is drawn as the default arrow
         * icon by SideBarItem's adapter.
         */
        SideBarItem(int imageResource, int textResource, boolean enabled)
        {
            this.drawableResource = imageResource;
            this.textResource = textResource;
            this.enabled = enabled;
            this.visible = true;
        }
    }

    AccessibilityManager accessibilityManager = null;

    /**
     * Intent extra keys read in onResume. A true openSideBarExtra opens the drawer, and an
     * openUrlExtra value is launched with ACTION_VIEW; both extras are removed after use so the
     * next resume does not repeat them.
     */
    public static String openSideBarExtra = "EXTRA_OPEN_SIDE_BAR";
    public static String openUrlExtra = "EXTRA_OPEN_URL";

    private View drawerHeader = null;
    private DrawerLayout  drawerLayout = null;
    private FrameLayout contentFrame = null;
    private FrameLayout rightDrawer = null;
    private ListView drawerMenu = null;
    /**
     * Receives drawer row clicks and holds this activity to reach sendAppSettings,
     * dialSupportNumber, confirmLogout and the navigation helpers.
     */
    private AdapterView.OnItemClickListener drawerItemClickListener = new DrawerItemClickListener(this);
    DrawerMenuAdapter drawerAdapter	= null;
    /**
     * Message count for the NOTIFICATIONS badge; written by refreshMessageCount and read by
     * SideMenuAdapter when it binds that row.
     */
    int messageCount = 0;

    private FrameLayout drawerTint = null;
    private ViewGroup carSelectionLayout = null;
    private  CustomSpinner carSpinner = null;

    /**
     * Handles a user pick in the car spinner: the picked device becomes the DeviceManager
     * selection, its icon goes into the toolbar and onDeviceSelected runs. Any exception on the
     * way is logged and the pick has no further effect.
     */
    private final AdapterView.OnItemSelectedListener carSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {

                Device device = (Device) parent.getSelectedItem();
                DeviceManager.getInstance().setSelectedDevice(device, false);
                toolbarCarLogo.setImageBitmap(device.getIconBitmap());
                onDeviceSelected(device);
            }
            catch (Exception e)
            {
                LogWriter.logExceptionTag(Level.SEVERE,"Unable to set selected item",e,  "AbstractSideBarActivity");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * extraAdapter supplies optional rows shown under the cars in the spinner drop-down.
     * extraItemClickListener receives taps on those rows with positions relative to extraAdapter,
     * not to the spinner.
     */
    private CarSpinnerAdapter 				carAdapter = null;
    private BaseAdapter 					extraAdapter = null;
    private AdapterView.OnItemClickListener extraItemClickListener = null;
    private Toolbar 						toolbar = null;
    private TextView toolbarTextLogo = null;
    private ImageView 						toolbarCarLogo = null;
    /**
     * State of the long-press sequence on the toolbar logo: the time of the arming press, and
     * whether a second press is awaited (1) or not (0).
     */
    long lastLogoClickTime = 0;
    int logoClickState = 0;

    /**
     * Redraws the drawer when settings change so switch rows read the cached settings again;
     * active only between onStart and onStop.
     */
    private BroadcastReceiver                   settingsReceiver                    = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_SETTINGS_UPDATE".equals(intent.getAction()))
                if (drawerAdapter != null)
                    drawerAdapter.notifyDataSetChanged();

        }
    };

    /**
     * Recomputes the NOTIFICATIONS badge after a message sync; active only between onStart and
     * onStop.
     */
    private BroadcastReceiver messagesSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(TextUtils.equals(intent.getAction(), "com.galravo.pelrano.ACTION_MESSAGES_SYNC"))
                refreshMessageCount();

        }
    };

    /**
     * Keeps the spinner and toolbar in step with DeviceManager for the whole activity lifetime,
     * from onCreate to onDestroy. A list update only redraws the spinner. Selection and update
     * both move the spinner to the device's index, set its icon and rerun onDeviceSelected, so an
     * update of the current device also refetches settings and re-syncs.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if("ACTION_DEVICE_LIST_UPDATED".equals(intent.getAction()))
            {
                carAdapter.notifyDataSetChanged();
                return;
            }

            // Selection and update broadcasts must carry the device under EXTRA_DEVICE; without it
            // a RuntimeException is thrown on the main thread.
            Device device = (Device)intent.getSerializableExtra("EXTRA_DEVICE");
            if(device == null)
                 throw  new RuntimeException("DeviceManager.EXTRA_DEVICE must not be NULL");

            if("ACTION_DEVICE_SELECTED".equals(intent.getAction())) {
                carSpinner.setSelection(carAdapter.indexOfDevice(device));
                toolbarCarLogo.setImageBitmap(device.getIconBitmap());
                carAdapter.notifyDataSetChanged();
                onDeviceSelected(device);

            }
            else if("ACTION_DEVICE_UPDATED".equals(intent.getAction())){
                carSpinner.setSelection(carAdapter.indexOfDevice(device));
                toolbarCarLogo.setImageBitmap(device.getIconBitmap());
                carAdapter.notifyDataSetChanged();
                onDeviceSelected(device);

            }
        }
    };

    /**
     * Binder of DataSyncService; non-null only while bound, between onStart and onStop.
     */
    private DataSyncService.SyncBinder syncService = null;

    /**
     * On connect the service gets its schedule from the base flags ORed with the selected device's
     * flags. onDeviceSelected uses the same combination to request an immediate sync.
     */
    private ServiceConnection syncConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            syncService = (DataSyncService.SyncBinder)service;
            syncService.setSchedule(getBaseFlags() | getSelectedDeviceFlags());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            syncService = null;
        }
    };

    /**
     * Active only while resumed. It stores the package's remaining balance on the selected device
     * and passes the package to onDataPackage. A missing package or no selected device makes it
     * skip both steps.
     */
    private BroadcastReceiver dataPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if("com.galravo.pelrano.DATA_PACKAGE".equals(intent.getAction())) {
                DataPackage p = (DataPackage)intent.getSerializableExtra("EXTRA_DATA_PACKAGE");
                Device device = DeviceManager.getInstance().getSelectedDevice();
                if(p != null && device != null){
                    device.setPayBalance(p.left);
                    onDataPackage(p);
                }
            }
        }
    };

    /**
     * Runs when the timer from scheduleAnnoyer fires. It checks shouldAnnoy again against the
     * device selected now, since the selection, the profile or the last-shown time may have
     * changed during the delay.
     */
    BroadcastReceiver annoyerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(shouldAnnoy(DeviceManager.getInstance().getSelectedDevice()))
                    startCarProfileAnnoyer(DeviceManager.getInstance().getSelectedDevice());

        }
    };

    /**
     * Sends a guard on/off change. Turning guard off is sent at once; turning it on first shows a
     * confirmation dialog and sends only on the positive button. The item passed on is null, so
     * sendAppSettings copies the guard state from ast into the cache instead of toggling an item
     * flag.
     */
    final void setGuardEnabled(final boolean state){

        final AppSettingsTransport ast = new AppSettingsTransport();
        ast.setGuardConfig(new GuardConfig(state));
        if(!state)
            sendAppSettings(ast, null);
        else
            new CustomDialog.Builder()
                    .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
                    .setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
                    .setMessage(TextBundleManager.getInstance().getText2(R.string.side_bar_header_guard_dialog_message))
                    .setClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (DialogInterface.BUTTON_POSITIVE == which)
                                sendAppSettings(ast, null);
                            dialog.dismiss();
                        }
                    }).create(AbstractSideBarActivity.this).show();
    }

    /**
     * Asks for confirmation, then runs a LogoutTransaction for this login or for all, as
     * isLogoutAll says. When the transaction ends the app is restarted unless this activity is
     * already finishing; errors are only logged.
     */
    final void confirmLogout(final boolean isLogoutAll){
        new CustomDialog.Builder()
                .setMessage(TextBundleManager.getInstance().getText2(isLogoutAll ? R.string.logout_all_confirmation_dialog_message : R.string.logout_confirmation_dialog_message))
                .setPositiveButtonText(TextBundleManager.getInstance().getText2(isLogoutAll ? R.string.side_bar_logout_dialog_button_logout_all : R.string.side_bar_logout_dialog_button_logout))
                .setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
                .setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            LogoutTransaction t = new LogoutTransaction(isLogoutAll, new TransactionCallback<LogoutTransaction, Object>() {

                                @Override
                                public void onConnectionAborted(AbstractAppTransaction<LogoutTransaction, Object> a_) {

                                }

                                @Override
                                public void onConnectionEnd(AbstractAppTransaction<LogoutTransaction, Object> a_) {
                                    if(!isFinishing())
                                        PelraNoApp.getInstance2().restartApp(AbstractSideBarActivity.this);
                                }

                                @Override
                                public void onConnectionError(AbstractAppTransaction<LogoutTransaction, Object> a_, ResponseError responseError, Exception exception) {
                                    LogWriter.logExceptionTag(Level.WARNING, "Error on log out", exception, "AbstractSideBarActivity");
                                }

                                @Override
                                public void onConnectionStart(AbstractAppTransaction<LogoutTransaction, Object> a_) {

                                }
                            });
                            t.start2();
                        }
                    }
                }).create(AbstractSideBarActivity.this).show();
    }

    /**
     * Sends a partial settings object and, when the transaction ends, brings the cached settings
     * in PelraNoApp in line. For NOTIFICATIONS_STATE, SMS_NOTIFICATIONS_STATE and READ_OBD_DATA
     * the cached flag is inverted rather than copied from ast. This matches because callers build
     * ast with the inverse of the cached value. A guard config in ast is copied as is, and the
     * drawer is redrawn so switches show the result.
     */
    final void sendAppSettings(final AppSettingsTransport ast, final SideBarItem item){
        new SetSettingsTransaction(ast, new TransactionCallback<AppSettingsTransport, com.galravo.pelrano.Protocol.ResponseWrapper>() {
            @Override
            public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport, com.galravo.pelrano.Protocol.ResponseWrapper> a_) {

            }

            @Override
            public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport, com.galravo.pelrano.Protocol.ResponseWrapper> a_) {
                try {
                    if (item != null) {
                        switch (item) {
                            case NOTIFICATIONS_STATE:
                                PelraNoApp.getInstance2().getSettingsTransport().setEventsEnabled(!PelraNoApp.getInstance2().getSettingsTransport().isEventsEnabled());
                                break;

                            case SMS_NOTIFICATIONS_STATE:
                                PelraNoApp.getInstance2().getSettingsTransport().setSMSEnabled(!PelraNoApp.getInstance2().getSettingsTransport().isSMSEnabled());
                                break;

                            case READ_OBD_DATA:
                                PelraNoApp.getInstance2().getSettingsTransport().setOBDEnabled(!PelraNoApp.getInstance2().getSettingsTransport().isOBDEnabled());
                                break;
                        }
                    }

                    if (ast.getGuardConfig() != null)
                        PelraNoApp.getInstance2().getSettingsTransport().getGuardConfig().enabled = ast.getGuardConfig().enabled;

                    drawerAdapter.notifyDataSetChanged();
                }
                catch (IllegalStateException ex){}
            }

            @Override
            public void onConnectionError(AbstractAppTransaction<AppSettingsTransport, com.galravo.pelrano.Protocol.ResponseWrapper> a_, ResponseError responseError, Exception exception) {

            }

            @Override
            public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport, com.galravo.pelrano.Protocol.ResponseWrapper> a_) {

            }
        }).start2();
    }

    /**
     * One timer per process: scheduling a reminder for any device cancels the one still pending
     * for the previous device.
     */
    private static Timer annoyerTimer = null;
    /**
     * Opens the car-profile reminder screen and stores the current time under a per-device
     * preference key. shouldAnnoy compares that time against the configured delay to space
     * reminders out.
     */
    private void startCarProfileAnnoyer(Device device){
        try {

            if (!shouldAnnoy(device))
                return;

            Intent i = new Intent(AbstractSideBarActivity.this, CarProfileAnnoyingActivity.class);
            i.putExtra("EXTRA_CAR_DATA", device);
            startActivity(i);
            getApp().getDefaultPreferences().edit().putLong("lastTimeAnnoyed_" + device.getId(), System.currentTimeMillis()).apply();
        } catch (Exception e) {
            LogWriter.logExceptionTag(Level.SEVERE,"Unable to execute properties annoyer logic",e,"AbstractSideBarActivity");
        }
    }

    /**
     * Has to run before drawerMenu gets its adapter and before any callback calls
     * drawerAdapter.notifyDataSetChanged, which would otherwise hit a null field.
     */
    private void createDrawerAdapter(){
        drawerAdapter = new SideMenuAdapter(this);
    }

    /**
     * Replaces any pending reminder with one that fires after the configured showing delay. The
     * task runs on the timer thread and only sends ACTION_EXECUTE_ANNOYER, leaving the UI work to
     * annoyerReceiver. Only the device id is captured and looked up again when the task runs, and
     * nothing is sent if DeviceManager no longer has that device.
     */
    private void scheduleAnnoyer(Device device) {

        final long deviceId = device.getId();

        if(annoyerTimer != null)
        {
            annoyerTimer.cancel();
            annoyerTimer.purge();
        }
        annoyerTimer = new Timer("propertiesAnnoyer");
        annoyerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(DeviceManager.getInstance().findDeviceById(deviceId) != null)
                    LocalBroadcastManager.getInstance(AbstractSideBarActivity.this).
                        sendBroadcast(new Intent("ACTION_EXECUTE_ANNOYER"));
            }
        }, getApp().getAppConfig().getPropertiesAnnoyerShowingDelay());
    }

    /**
     * Schedules a reminder only for a non-null device that already passes shouldAnnoy at selection
     * time; the check is repeated when the timer fires.
     */
    private void scheduleAnnoyerIfNeeded(Device device){
        if(device != null && shouldAnnoy(device))
            scheduleAnnoyer(device);
    }

    /**
     * Returns the flags that must be synced for the selected device
     * @return flags as integer
     */
    private int getSelectedDeviceFlags(){

        return getDeviceFlags(DeviceManager.getInstance().getSelectedDevice());
    }

    // same sync flags for every device
    private int getDeviceFlags(Device device){
       return 96;
    }

    /**
     * Returns true at the first missing field: an empty manufacturer, model, production year,
     * engine volume or mileage, or fuel type NDEF. A null device counts as complete.
     */
    private boolean isDeviceProfileIncomplete(Device selectedDevice){

        if(selectedDevice == null)
            return false;

        if(TextUtils.isEmpty(selectedDevice.getManufacturer()))
            return true;
        if(TextUtils.isEmpty(selectedDevice.getModel()))
            return true;
        if(TextUtils.isEmpty(selectedDevice.getCarModelProductionYear()))
            return true;
        if(TextUtils.isEmpty(selectedDevice.getEngineVolume()))
            return true;
        if(TextUtils.isEmpty(selectedDevice.getMileage()))
            return true;
        if(selectedDevice.getFuelType() == Device.FuelType.NDEF)
            return true;

        return false;
    }

    /**
     * Calls the support number stored in the text bundle directly. Without CALL_PHONE it requests
     * the permission with code 1000 instead, and onRequestPermissionsResult calls this method
     * again once it is granted. An empty number means no call is started.
     */
    final void dialSupportNumber(){
        if(ContextCompat.checkSelfPermission(this.getBaseContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1000);
        }
        else {
            CharSequence tel = TextBundleManager.getInstance().getOriginalText(10127);
            if(!TextUtils.isEmpty(tel)) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + tel));
                startActivity(callIntent);
            }
        }
    }

    /**
     * Moves adapterObserver from the old extra adapter to the new one, so later changes in the
     * extra rows redraw the car spinner that shows them. Passing null removes the extra rows and
     * the delimiter.
     */
    protected  void setExtraAdapter(BaseAdapter adapter)
    {
        if(this.extraAdapter != null)
            extraAdapter.unregisterDataSetObserver(adapterObserver);
        this.extraAdapter = adapter;
        if(this.extraAdapter != null)
            extraAdapter.registerDataSetObserver(adapterObserver);
    }

    /**
     * Inflates the layout with the app's inflater and installs it as the single extra row of the
     * spinner drop-down; the caller gets the view back to bind it.
     */
    protected View inflateExtraView(int layoutResId){

        View layout = getApp().getInflater(this).inflate(layoutResId, null);
        setExtraView(layout);

        return layout;
    }

    /**
     * Wraps one view in a one-item adapter whose getView returns that same view for any position,
     * so the row is never re-inflated.
     */
    protected  void setExtraView(View v)
    {
        setExtraAdapter(new ArrayAdapter<View>(this, android.R.layout.simple_list_item_1, new View[]{v}){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                return getItem(0);
            }
        });
    }

    protected void setDrawerOpen(boolean open) {
        if(open)
            drawerLayout.openDrawer(rightDrawer);
        else
            drawerLayout.closeDrawer(rightDrawer);

    }

    protected  void setExtraItemClickListener(AdapterView.OnItemClickListener listener)
    {
        this.extraItemClickListener = listener;
    }

    protected  void setToolbarVisible(boolean visible)
    {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Forwards extra-adapter changes to the car spinner adapter, whose count and rows include the
     * extra rows.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            carAdapter.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            carAdapter.notifyDataSetInvalidated();
        }
    };

    /**
     * Starts the intent, then finishes this activity only when finish is true and this is not the
     * task root, so the root screen stays in the back stack.
     */
    public void startActivityMaybeFinish(Intent intent, boolean finish)
    {
        super.startActivity(intent);
        if(!isTaskRoot() && finish)
            finish();
    }

    protected void toggleDrawer(){
        if(drawerLayout.isDrawerOpen(rightDrawer))
            drawerLayout.closeDrawer(rightDrawer);
        else
            drawerLayout.openDrawer(rightDrawer);
    }

    /**
     * Base of the drawer list adapter. getView inflates or reuses a row, resets its optional
     * widgets and hands it to bindItem, which a subclass implements per item. It is an inner
     * class, so each instance is tied to its enclosing AbstractSideBarActivity.
     */
    abstract class DrawerMenuAdapter extends BaseAdapter
    {
        final int headerType = 0;
        final int itemType = 1;
        final boolean showDivider = false;

        /**
         * Every row reports itemType, so getView takes the item branch and all rows recycle into
         * each other.
         */
        public @Override int getItemViewType(int position) { return itemType; }
        public @Override int getViewTypeCount() { return 1; }
        public @Override long getItemId(int position) { return position; }

        public @Override View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                // Header row: the guard toggle asks for the opposite of its current checked state,
                // and the panic toggle dials support on the UI thread. The guard state is read
                // from the cached settings; a failure there is only logged.
                case headerType:
                    if (convertView == null)
                        convertView = getApp().wrapInflater(AbstractSideBarActivity.this, getLayoutInflater()).inflate(R.layout.drawer_list_header_item, null);

                    ToggleHeaderButton guardSwitch = (ToggleHeaderButton)convertView.findViewById(R.id.switch_0);
                        guardSwitch.setOnClickListener(new ToggleHeaderButton.OnClickListener() {
                            @Override
                            public void OnClick(ToggleHeaderButton button) {
                                setGuardEnabled(!button.isChecked());
                            }
                        });

                    ToggleHeaderButton panicButton = (ToggleHeaderButton)convertView.findViewById(R.id.switch_1);
                    panicButton.setOnClickListener(new ToggleHeaderButton.OnClickListener() {
                        @Override
                        public void OnClick(ToggleHeaderButton button) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialSupportNumber();
                                }
                            });
                        }
                    });

                    try {guardSwitch.setChecked(PelraNoApp.getInstance2().getSettingsTransport().getGuardConfig().enabled);}catch(Exception ex){LogWriter.logDefault(Level.SEVERE,"Unable to se");}
                    break;

                case itemType:
                    if (convertView == null)
                        convertView = getApp().wrapInflater(AbstractSideBarActivity.this, getLayoutInflater()).inflate(R.layout.drawer_list_item, null);
                    // The holder is kept in the view tag, so the findViewById lookups run once per
                    // inflated row, not once per bind.
                    DrawerItemHolder holder = (DrawerItemHolder) convertView.getTag();
                    if (holder == null)
                        convertView.setTag(holder = new DrawerItemHolder(convertView));

                    // A recycled row may still show the previous item's switch, badge, status or
                    // marker. They are reset here, and bindItem turns on only what its item needs.
                    // The old checked-change listener is removed before bindItem calls setChecked,
                    // so it does not fire for the new item.
                    holder.switchView.setVisibility(View.INVISIBLE);
                    holder.switchView.setOnCheckedChangeListener(null);
                    holder.switchView.setClickable(false);
                    holder.notificationView.setVisibility(View.INVISIBLE);
                    holder.statusView.setVisibility(View.INVISIBLE);
                    holder.importantMarker.setVisibility(View.GONE);

                    convertView = bindItem(position, convertView, holder);
                    break;
            }

            // A subclass returning null gets an empty placeholder, because ListView does not
            // accept a null row view.
            return convertView != null ? convertView : new View(getBaseContext());
        }

        /**
         * Fills the row for the item at position and returns the view to show, which may differ
         * from the one passed in.
         */
        abstract View bindItem(int position, View view, DrawerItemHolder holder);

        class DrawerItemHolder {

            SwitchCompat switchView = null;
            TextView labelView = null;
            TextView notificationView = null;
            TextView statusView = null;
            ImageView iconView = null;
            View importantMarker = null;

            public DrawerItemHolder(View view) {

                iconView = (ImageView) view.findViewById(R.id.dli_iv_icon);
                importantMarker = view.findViewById(R.id.dli_v_important);
                switchView = (SwitchCompat) view.findViewById(R.id.dli_tv_switch);
                notificationView = (TextView) view.findViewById(R.id.dli_tv_notification);
                labelView = (TextView) view.findViewById(R.id.dli_iv_label);
                statusView = (TextView) view.findViewById(R.id.dli_tv_status);
            }
        }
    }

    public void startActivity(Intent intent) {

        super.startActivity(intent);
    }

    /**
     * unbindService throws when the connection is not bound, for example when onStart stopped
     * early. The exception is dropped so onStop can call this in every case.
     */
    protected void unbindSafely(ServiceConnection connection){
        try {unbindService(connection);} catch (Exception ex){}
    }

    protected void unregisterReceiverSafely(BroadcastReceiver receiver){
        try {LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);} catch (Exception ex){}
    }

    /**
     * Loads the server settings for the selected device and does nothing when none is selected.
     * connectionIdle is false from start until end, abort or error; SideMenuAdapter disables the
     * toggle rows while it is false, and each callback redraws the drawer to show that. On success
     * the data goes to onSettingsReceived, then firmware details are requested for the device
     * selected at that moment.
     */
    protected void fetchAppSettings() {
        if(DeviceManager.getInstance().getSelectedDevice() == null)
            return;
        new GetSettingsTransaction(new TransactionCallback<AppSettingsTransport.SettingsTagList, AppSettingsTransport>() {

            @Override
            public void onConnectionAborted(
                    AbstractAppTransaction<AppSettingsTransport.SettingsTagList, AppSettingsTransport> transaction) {
                drawerAdapter.notifyDataSetChanged();
                connectionIdle = true;
            }

            @Override
            public void onConnectionEnd(
                    AbstractAppTransaction<AppSettingsTransport.SettingsTagList, AppSettingsTransport> transaction) {
                connectionIdle = true;
                drawerAdapter.notifyDataSetChanged();
                onSettingsReceived(transaction.getResponse().getData());
                if (DeviceManager.getInstance().getSelectedDevice() != null)
                    fetchFirmwareDetails(DeviceManager.getInstance().getSelectedDevice().getId());
            }

            @Override
            public void onConnectionError(
                    AbstractAppTransaction<AppSettingsTransport.SettingsTagList, AppSettingsTransport> transaction,
                    ResponseError responseError, Exception exceptionToCheck) {
                drawerAdapter.notifyDataSetChanged();
                connectionIdle = true;
                onSettingsError(responseError, exceptionToCheck);

            }

            @Override
            public void onConnectionStart(
                    AbstractAppTransaction<AppSettingsTransport.SettingsTagList, AppSettingsTransport> transaction) {
                drawerAdapter.notifyDataSetChanged();
                connectionIdle = false;
                onSettingsStart();
            }
        }).start2();
    }

    /**
     * Read by SideMenuAdapter.isEnabled. It starts true, so toggles work before the first settings
     * request.
     */
    boolean connectionIdle = true;
    /**
     * Subclass hooks, called after the drawer was redrawn and connectionIdle was updated.
     */
    protected void onSettingsError(ResponseError error, Exception exception) {

    }

    protected void onSettingsStart() {

    }

    /**
     * Counts messages through filterMessages with the group mask and 2 and redraws the drawer.
     * drawerAdapter must exist, since this runs from onStart and from the sync receiver.
     */
    protected void refreshMessageCount(){

        messageCount = getApp().getMessages().filterMessages(MessageGroup.MESSAGE_GROUPS_MASK, 2).size();
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Drawer shortcut handlers bound from the layout. Each opens a screen and closes the drawer,
     * finishing this activity unless it is the task root.
     */
    public void OnDrivingWheelClick(View v)
    {
        Intent i = new Intent(this, EventAndChartsActivity.class);
        i.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.SAFETY_AND_CAUTION);
        this.startActivityMaybeFinish(i, true);
        setDrawerOpen(false);
    }

    public void OnEngineClick(View v)
    {
        Intent i = new Intent(this, EventAndChartsActivity.class);
        i.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.CAR_MECHANIC);
        this.startActivityMaybeFinish(i, true);
        setDrawerOpen(false);
    }

    /**
     * The provider decides whether the media screen or the report screen opens.
     */
    public void OnHeadPhonesClick(View v){
        Intent intent;
        if(getApp().getSettings().getProvider() == AppSettings.Provider.PELEPHONE)
            intent = new Intent(this, MediaPageActivity.class);
        else
           intent = new Intent(this, ReportActivity.class);

        this.startActivityMaybeFinish(intent, true);
        setDrawerOpen(false);
    }

    /**
     * The drawer is closed before the map screen starts, unlike the other shortcuts, which start
     * first.
     */
    public void OnLocationClick(View v){
        drawerLayout.closeDrawer(rightDrawer);
        this.startActivityMaybeFinish(new Intent(this, MapMainActivity.class), true);
    }

    public void OnXClicked(View v){
        setDrawerOpen(false);
    }

    protected void onSettingsReceived(AppSettingsTransport settings){}

    /**
     * Applies a newly selected device. It schedules the profile reminder, shows update and reset
     * only to owners and WiFi only when supported, then rebuilds the visible list and refreshes
     * the drawer. When the service is bound and the flags are non-zero it requests an immediate
     * sync, then refetches settings. Overrides that skip super lose all of these steps.
     */
    protected void onDeviceSelected(Device device) {
        scheduleAnnoyerIfNeeded(device);
        SideBarItem.UPDATE_VERSION.setVisible(device.isOwner());
        SideBarItem.RESET_SETTINGS.setVisible(device.isOwner());
        SideBarItem.WIFI.setVisible(device.isWifiSupport());
        SideBarItem.refreshVisibleItems(drawerAdapter);
        int flags = getBaseFlags() | getDeviceFlags(device);
        if(getSyncService() != null && flags > 0)
            getSyncService().syncNow(flags);
        fetchAppSettings();
    }

    /**
     * Sends the user to the out-of-balance screen when the selected device has no service, unless
     * this already is that screen. The data-package receiver ensures a device is selected before
     * calling.
     */
    protected void onDataPackage(DataPackage p) {
        if(!(AbstractSideBarActivity.this instanceof PrepaidOutOfBalanceActivity) && !DeviceManager.getInstance().getSelectedDevice().isServiceAvailable())
            startActivity(new Intent(AbstractSideBarActivity.this, PrepaidOutOfBalanceActivity.class));
    }

    /**
     * Read once in onCreate; change it later through setCarSelectionVisible.
     */
    protected boolean isCarSelectionShown(){

        return true;
    }

    protected void setCarSelectionVisible(boolean visible){

        carSelectionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Extra sync flags a subclass wants. They are ORed with the device flags for the service
     * schedule and for syncNow, which is skipped when the result is 0.
     */
    protected int getBaseFlags(){

        return 0;
    }

    /**
     * When true and no device is selected, onCreate restarts the app instead of building the
     * screen.
     */
    protected boolean requiresDevice(){
        return true;
    }

    /**
     * sets layout resource to decorate activity main content (the one with  @+id/content_frame id)
     * @param layoutRes - content layout resource id to inflate
     */
    public void setContentView(int layoutRes)
    {
        setContentView(getApp().wrapInflater(this, getLayoutInflater()).inflate(layoutRes, null));
    }

    /**
     * sets content to decorate activity main content (the one with  @+id/content_frame id)
     * @param view - content view
     */
    public void setContentView(View view)
    {
        // contentFrame exists only once onCreate has set the decor layout, so subclasses set
        // content from onContentReady; an earlier call hits a null frame.
        contentFrame.addView(view);
    }

    /**
     * Titles are resolved through TextBundleManager and also written to the toolbar's own title
     * text view once onCreate has bound the toolbar views.
     */
    public void setTitle(int titleId) {

        super.setTitle(TextBundleManager.getInstance().getText2(titleId));
        if(toolbarCarLogo != null)
            toolbarTextLogo.setText(TextBundleManager.getInstance().getText2(titleId));
    }

    public void setTitle(CharSequence title) {

        super.setTitle(title);
        if(toolbarCarLogo != null)
            toolbarTextLogo.setText(title);
    }

    /**
     * Allows the profile reminder only for an owned device, only once the configured delay has
     * passed since that device's last reminder, and only while isDeviceProfileIncomplete finds a
     * missing field. A device never reminded has a stored time of 0, so it passes the delay check.
     * With a one-day delay and a reminder two hours ago it returns false.
     */
    protected boolean shouldAnnoy(Device device){
        if(device == null)
            return false;
        if(!device.isOwner()) {
            LogWriter.logCaller(Level.INFO, "Don't annoy cause device " + device.getId() + " is not owned by the user.", "AbstractSideBarActivity");
            return false;
        }

        long lastTime = getApp().getDefaultPreferences().getLong("lastTimeAnnoyed_" + device.getId(), 0);
        if(System.currentTimeMillis() - lastTime < getApp().getAppConfig().getPropertiesAnnoyerDelayMillis()) {
            LogWriter.logCaller(Level.INFO, "Don't annoy cause last annoyer delay time did not passed yet " + getApp().getAppConfig().getPropertiesAnnoyerDelayDays() + " days", "AbstractSideBarActivity");
            return false;
        }

        if(!isDeviceProfileIncomplete(device)){
            LogWriter.logCaller(Level.INFO, "Don't annoy cause no fields left to fill", "AbstractSideBarActivity");
            return false;
        }

        return true;
    }

    /**
     * Adapter of the toolbar car spinner. Positions 0 to carCount-1 are the active devices. When
     * extraAdapter has rows, position carCount is a delimiter and the rest map to extraAdapter.
     * Example with 3 devices and 2 extra rows: getCount is 3+1+2 = 6; 0-2 are cars, 3 is the
     * delimiter, and 4 and 5 become extra rows 0 and 1.
     */
    private class CarSpinnerAdapter extends BaseAdapter
    {
        /**
         * Tag key under which each drop-down view stores its view type, checked before a
         * convertView is reused.
         */
        private final int viewTagKey = 0x7FFFFFFE;
        /**
         * Both are cached by getCount; the other methods read these cached values, so they reflect
         * the last getCount call.
         */
        private int carCount = 0;
        private int delimiterPosition = -1;

        /**
         * Converts a spinner position to an extraAdapter index: with 3 cars, 4 - 3 - 1 = 0.
         */
        private int toSpinnerPosition(int position){
            return position - carCount - 1;
        }

        /**
         * Matches by id among the active devices. A null device, no manager or no match all give
         * 0, the first car.
         */
        public int indexOfDevice(Device device)
        {
            DeviceManager manager = DeviceManager.getInstance();
            if(device == null || manager == null)
                return 0;

            for(int i = 0; i < manager.size(); i++)
                if(manager.getActiveDevice(i).getId() == device.getId())
                    return i;

            return 0;
        }

        @Override public int 	getCount()
        {
            carCount = DeviceManager.getInstance().size();
            if(extraAdapter == null || extraAdapter.getCount() < 1)
                return carCount;

            delimiterPosition = carCount;
            return carCount + 1 + extraAdapter.getCount();
        }

        /**
         * Only car rows are selectable. The delimiter is inert, and extra rows take taps through
         * the click listener set in getDropDownView.
         */
        @Override public  boolean 	isEnabled(int position)
        {
            return position < carCount;
        }

        @Override public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // A convertView is reused only when its stored view type equals this position's type,
            // so a car row is not reused as the delimiter or an extra row.
            View view = convertView == null || (Integer)convertView.getTag(viewTagKey) != getItemViewType(position) ? null : convertView;

            // Car rows show the alias; the row at the spinner's current position is checked and
            // uses the selected font style.
            if(position < carCount) {
                if (view == null)
                    view = getApp().getInflater(AbstractSideBarActivity.this).inflate(R.layout.spinner_checked_item_layout, null);

                ((CheckedTextView) view).setText(((Device)getItem(position)).getAlias());
                ((CheckedTextView) view).setChecked(carSpinner.getSelectedItemPosition() == position);
                ((CheckedTextView) view).setTypeface(carSpinner.getSelectedItemPosition() == position ? FontManager.fromStyle(getBaseContext(), R.style.FontStyle_CarSpinner_Item_Selected).getTypeface(getAssets()) : FontManager.fromStyle(getBaseContext(), R.style.FontStyle_CarSpinner_Item).getTypeface(getAssets()));

                view.setTag(viewTagKey, getItemViewType(position));
                return view;
            }
            else if(position == delimiterPosition) {

                if (view == null) {
                    view = new View(AbstractSideBarActivity.this);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                view.setBackground(getResources().getDrawable(R.drawable.spinner_delimeter));
                view.setTag(viewTagKey, getItemViewType(position));
                view.setClickable(false);
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
                return view;
            }
            else
            {
                // Extra rows come from extraAdapter. The click listener turns the position back
                // into an extraAdapter index, passes it to extraItemClickListener with the spinner
                // as parent, and closes the drop-down.
                view = extraAdapter.getView(toSpinnerPosition(position), view, parent);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (extraItemClickListener != null) {
                            int spinnerPostion = carAdapter.toSpinnerPosition(position);
                            extraItemClickListener.onItemClick(carSpinner, v, spinnerPostion, spinnerPostion);
                        }

                        carSpinner.close(v.getRootView());
                    }
                });
                view.setTag(viewTagKey, getItemViewType(position));
                return view;
            }
        }

        /**
         * Car positions and the delimiter use the position itself; extra rows take extraAdapter's
         * id, or their own index when there is no extra adapter.
         */
        @Override public long 	getItemId(int position)
        {
            if(position <= carCount)
                return position;
            int spinnerPosition = toSpinnerPosition(position);
            return extraAdapter == null ? spinnerPosition : extraAdapter.getItemId(spinnerPosition);
        }

        /**
         * Cars and the delimiter get two fixed type values, and extra rows take extraAdapter's
         * type. Any exception, such as a missing extra adapter, gives -1.
         */
        @Override public int getItemViewType(int pos)
        {
            try {
                if (pos < carCount)
                    return Integer.MIN_VALUE + 1;
                else if (pos == delimiterPosition)
                    return Integer.MIN_VALUE + 2;
                else
                    return extraAdapter.getItemViewType(toSpinnerPosition(pos));
            }
            catch (Exception e)
            {
                return -1;
            }
        }

        /**
         * One type when there are no extra rows; otherwise extraAdapter's types plus one each for
         * cars and the delimiter.
         */
        @Override public int getViewTypeCount()
        {

            if(extraAdapter == null || extraAdapter.getCount() < 1)
                return 1;
            return extraAdapter.getViewTypeCount() + 2;
        }

        @Override public boolean hasStableIds()
        {
            return true;
        }

        /**
         * Cars come from DeviceManager, position carCount gives null, and extra rows come from
         * extraAdapter. An out-of-range index is logged and gives null.
         */
        @Override public Object getItem(int position)
        {
            try {
                if (position < carCount)
                    return DeviceManager.getInstance().getActiveDevice(position);
                else if (position == carCount)
                    return null;
                else
                    return extraAdapter.getItem(toSpinnerPosition(position));
            }
            catch (ArrayIndexOutOfBoundsException e){
                LogWriter.logExceptionTag(Level.SEVERE,"Requested position: " + position + " carItemCount: " + carCount,e,  "AbstractSideBarActivity");
                return null;
            }
        }

        /**
         * The closed spinner shows the selected device's alias for any pos; with nothing selected
         * the text keeps its previous value.
         */
        @Override public View getView(int pos, View convertView, ViewGroup parent)
        {
            if(convertView == null)
                convertView = getApp().getInflater(AbstractSideBarActivity.this).inflate(R.layout.spinner_layout, null);

            TextView textView = (TextView)convertView;
            Device d = (Device)carSpinner.getSelectedItem();
            if(d != null)
                textView.setText(d.getAlias());
            textView.setTypeface(FontManager.fromStyle(getBaseContext(), R.style.FontStyle_CarSpinner_Title).getTypeface(getAssets()));
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When isDeviceRooted() is true the rest of setup is skipped; onStart makes the same check
        // before binding and registering.
        if(isDeviceRooted())
            return;

        // A screen that needs a device restarts the app when none is selected, instead of building
        // without one.
        if(DeviceManager.getInstance().getSelectedDevice() == null && requiresDevice()){
            LogWriter.logCaller(Level.SEVERE, "Activity " + this.getClass().getSimpleName() + " created  without DeviceManager initialization", "AbstractSideBarActivity");
            PelraNoApp.getInstance2().restartApp(this);
            return;
        }

        Device selectedDevice = DeviceManager.getInstance().getSelectedDevice();
        // An out-of-balance device opens the prepaid screen, and this activity still completes its
        // setup below.
        if(selectedDevice != null && !(this instanceof PrepaidOutOfBalanceActivity)){
            if(!selectedDevice.isServiceAvailable())
                startActivity(new Intent(AbstractSideBarActivity.this, PrepaidOutOfBalanceActivity.class));
        }

        // Goes through super because this class's setContentView overloads add views into
        // contentFrame, which only exists after this layout is set.
        super.setContentView(R.layout.sidebar_decor_activity);

        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Removed again in the first onGlobalLayout call, once the window and spinner have sizes.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);

        toolbarCarLogo = (ImageView)findViewById(R.id.toolbar_car_logo);
        // Opens the car profile when the selected device has service and this is not already the
        // profile screen. With no selected device the NullPointerException is caught and logged.
        toolbarCarLogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
        try {
          if (DeviceManager.getInstance().getSelectedDevice().isServiceAvailable() && !(AbstractSideBarActivity.this instanceof CarProfileActivity)) {

                    Intent i = new Intent(AbstractSideBarActivity.this, CarProfileActivity.class);
                    startActivityMaybeFinish(i, true);
                }
            }
            catch (NullPointerException e)
            {
                LogWriter.logExceptionTag(Level.SEVERE,"Unable to resolve selected device",e,  "AbstractSideBarActivity");
            }
            }
        });

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbarTextLogo =  (TextView) findViewById(R.id.toolbar_text_logo);
        toolbarTextLogo.setTypeface(FontManager.fromStyle(this, R.style.FontStyle_ToolBar).getTypeface(getAssets()));

        setSupportActionBar(toolbar);

        final View logoLayout = findViewById(R.id.toolbar_nav_bar_logo);
        // Goes home with CLEAR_TOP, except from the home screen and the out-of-balance screen.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!(AbstractSideBarActivity.this instanceof HomeActivity) && !(AbstractSideBarActivity.this instanceof PrepaidOutOfBalanceActivity)) {
                    Intent intent = new Intent(AbstractSideBarActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    AbstractSideBarActivity.this.startActivityMaybeFinish(intent,true);
                }
            }
        });

        // Two long presses within 10 seconds open a dialog of two values from the encrypted
        // preferences, for one provider only. The first press stamps the time and sets the state
        // to 1. A second within 10 s shows the dialog and sets the state to 0. With presses at 0
        // s, 4 s and 6 s the dialog shows once, at 4 s. The 6 s press neither shows nor re-stamps,
        // so a press at 12 s arms again.
        logoLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                long currentTime = System.currentTimeMillis();
                if(currentTime - lastLogoClickTime < 10 * 1000){
                    if(logoClickState == 1 && PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE)
                    {
                        logoClickState = 0;
                        String msg = "UserToken: " + PelraNoApp.getInstance2().getEncryptedPreferences().getString("Auth.userTokenEncrypted", "") +
                                "\n" + "AccessToken: " + PelraNoApp.getInstance2().getEncryptedPreferences().getString("Auth.authTokenEncrypted", "");
                        new CustomDialog.Builder()
                                .setPositiveButtonResId(R.string.ok)
                                .setCancelable(true)
                                .setTitle("Hidden options")
                                .setMessage(msg)
                                .create(AbstractSideBarActivity.this)
                                .show();
                    }
                }
                else {
                    lastLogoClickTime = System.currentTimeMillis();
                    logoClickState = 1;
                }

                return true;
            }
        });

        drawerHeader = findViewById(R.id.side_drawer_header);

        super.setTitle("");
        carSelectionLayout = (ViewGroup)findViewById(R.id.toolbar_car_selection_layout);
        // Read once here from isCarSelectionShown; setCarSelectionVisible changes it later.
        carSelectionLayout.setVisibility(isCarSelectionShown() ? View.VISIBLE : View.GONE);

        drawerTint = (FrameLayout)findViewById(R.id.side_drawer_tint);
        carSpinner = (CustomSpinner)findViewById(R.id.toolbar_spinner_car_selection);
        // The spinner gets its adapter before the listener is set, and opening or closing the
        // drop-down fades a dark tint over the content frame.
        carSpinner.setAdapter(carAdapter = new CarSpinnerAdapter());
        carSpinner.setOnItemSelectedListener(carSelectedListener);
        carSpinner.setOnEventListener(new CustomSpinner.ISpinnerEventListener() {
            @Override
            public void onSpinnerOpenStatusChanged(boolean state) {
                animateTint(state, false);
            }
        });

        drawerLayout 		= (DrawerLayout) findViewById(R.id.drawer_layout);
        contentFrame		= (FrameLayout) findViewById(R.id.content_frame);

        // creating drawer
        rightDrawer 	= (FrameLayout)findViewById(R.id.right_drawer);
        // The drawer content is inflated into rightDrawer before drawerMenu is looked up inside
        // it.
        rightDrawer.addView(getApp().getInflater(this).inflate(R.layout.drawer_content, null));

        if(!accessibilityManager.isEnabled()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, rightDrawer);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
        }

        createDrawerAdapter();

        drawerMenu = (ListView) rightDrawer.findViewById(R.id.drawer_content_menu);

        // Items start from a default availability before the provider switch; setEnabled also
        // makes each touched item visible again. LANGUAGE appears only when more than one language
        // is enabled. Because the flags are shared, each activity's onCreate applies them again.
        SideBarItem.SMS_NOTIFICATIONS_STATE.setEnabled(false);
        SideBarItem.ADDS_ENABLED.setEnabled(false);
        SideBarItem.PANIC_BUTTON.setEnabled(false);
        SideBarItem.GUARD.setEnabled(false);
        SideBarItem.LANGUAGE.setEnabled(Language2.getEnabledLanguages().size() > 1);
        SideBarItem.READ_OBD_DATA.setEnabled(false);
        SideBarItem.ADVANCED_SETTINGS.setEnabled(false);
        SideBarItem.LOGOUT.setEnabled(false);

        // Each named provider group disables RESET_SETTINGS and UPDATE_VERSION and enables LOGOUT,
        // plus its own extras. The default branch leaves those untouched and only enables SMS
        // notification state.
        switch (PelraNoApp.getInstance2().getSettings().getProvider()){
            case BECONNECTED:
            case VODAFONEUA:
                SideBarItem.GUARD.setEnabled(true);
                SideBarItem.PANIC_BUTTON.setEnabled(true);
                SideBarItem.ADVANCED_SETTINGS.setEnabled(true);
                SideBarItem.RESET_SETTINGS.setEnabled(false);
                SideBarItem.UPDATE_VERSION.setEnabled(false);
                SideBarItem.LOGOUT.setEnabled(true);
                break;
            case GALRAVO:
                SideBarItem.GUARD.setEnabled(true);
                SideBarItem.PANIC_BUTTON.setEnabled(true);
                SideBarItem.ADDS_ENABLED.setEnabled(true);
                SideBarItem.ADVANCED_SETTINGS.setEnabled(true);
                SideBarItem.RESET_SETTINGS.setEnabled(false);
                SideBarItem.UPDATE_VERSION.setEnabled(false);
                SideBarItem.LOGOUT.setEnabled(true);
                break;

            case TELENOR:
            case SUMOA:
                SideBarItem.ADDS_ENABLED.setEnabled(true);
                SideBarItem.ADVANCED_SETTINGS.setEnabled(true);
                SideBarItem.RESET_SETTINGS.setEnabled(false);
                SideBarItem.UPDATE_VERSION.setEnabled(false);
                SideBarItem.LOGOUT.setEnabled(true);
                break;
            case DU:
                SideBarItem.ADDS_ENABLED.setEnabled(false);
                SideBarItem.ADVANCED_SETTINGS.setEnabled(true);
                SideBarItem.RESET_SETTINGS.setEnabled(false);
                SideBarItem.UPDATE_VERSION.setEnabled(false);
                SideBarItem.LOGOUT.setEnabled(true);
                break;
            default:
                SideBarItem.SMS_NOTIFICATIONS_STATE.setEnabled(true);
        }

        // Rebuilt so the adapter attached next sees the availability just set.
        SideBarItem.rebuildVisibleList();

        drawerMenu.setAdapter(drawerAdapter);
        drawerMenu.setOnItemClickListener(drawerItemClickListener);

        IntentFilter filter = new IntentFilter("ACTION_DEVICE_SELECTED");
        filter.addAction("ACTION_DEVICE_LIST_UPDATED");
        filter.addAction("ACTION_DEVICE_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceReceiver, filter);
        // Called last, when the content frame, toolbar, spinner, drawer and device receiver are
        // all ready.
        onContentReady(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sidebar_decor_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceReceiver);
    }

    /**
     * Runs once after the first layout: the drop-down is as wide as the window and opens right
     * below the spinner, then the listener removes itself.
     */
    @Override
    public void onGlobalLayout() {

        carSpinner.setDropDownWidth(getWindow().getDecorView().getWidth());
        carSpinner.setDropDownVerticalOffset(carSpinner.getHeight());
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Every item of the options menu toggles the drawer.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
            toggleDrawer();
            return true;
    }

    @Override protected void onPause(){

        super.onPause();
        unregisterReceiverSafely(dataPackageReceiver);
    }

    /**
     * Code 1000 matches dialSupportNumber's request; once granted the call is tried again.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode  == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            dialSupportNumber();
    }

    @Override protected void onResume() {

        super.onResume();
        //processing of specific push-message
        String campaignId = getIntent().getStringExtra("campaign_id");
        // The campaign is reported and the extra removed, so resuming with the same intent does
        // not report it twice.
        if (campaignId != null) {
            PushActionService.notifyCampaignOpened(campaignId);
            getIntent().removeExtra("campaign_id");
        }

        if(getIntent().getBooleanExtra(openSideBarExtra, false))
        {
            //opening side bar
            drawerLayout.openDrawer(rightDrawer);
            getIntent().removeExtra(openSideBarExtra);
        }

        String url = getIntent().getStringExtra(openUrlExtra);
        if(!TextUtils.isEmpty(url)) {
            if(!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            Uri uri = Uri.parse(url);
            getIntent().removeExtra(openUrlExtra);
            startActivity(new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }

        // Registered on each resume and removed in onPause, so only the screen in front handles
        // data packages.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataPackageReceiver, new IntentFilter("com.galravo.pelrano.DATA_PACKAGE"));

        // The selection may have changed while another screen was in front, so the spinner and
        // logo are synced again.
        Device d = DeviceManager.getInstance().getSelectedDevice();
        if(d != null) {
            carSpinner.setSelection(carAdapter.indexOfDevice(d));
            toolbarCarLogo.setImageBitmap(d.getIconBitmap());
        }
    }

    /**
     * Binds the sync service and registers the settings, message and reminder receivers, which
     * onStop undoes. The badge is recomputed because syncs may have happened while stopped.
     */
    @Override protected void onStart() {
        super.onStart();
        if(isDeviceRooted())
            return;

        Intent intent = new Intent(this, DataSyncService.class);
        intent.setAction("com.galravo.pelrano.ACTION_SYNC");
        bindService(intent, syncConnection, Context.BIND_AUTO_CREATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver, new IntentFilter("ACTION_SETTINGS_UPDATE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messagesSyncReceiver, new IntentFilter("com.galravo.pelrano.ACTION_MESSAGES_SYNC"));
        LocalBroadcastManager.getInstance(this).registerReceiver(annoyerReceiver, new IntentFilter("ACTION_EXECUTE_ANNOYER"));

        refreshMessageCount();
    }

    @Override protected void onStop() {
        super.onStop();

        unregisterReceiverSafely(settingsReceiver);
        unregisterReceiverSafely(messagesSyncReceiver);
        unregisterReceiverSafely(annoyerReceiver);
        unbindSafely(syncConnection);
    }

    /**
     * Runs only for one provider. The result goes into FirmwareDataHolder, where SideMenuAdapter
     * reads update availability for the UPDATE_VERSION marker. Errors are logged and leave the
     * holder unchanged.
     */
    protected void fetchFirmwareDetails(final long deviceID){
        try {

            if ( PelraNoApp.getInstance2().getSettings().getProvider() != AppSettings.Provider.PELEPHONE )
                return;

            new FirmwareDetailsRequest(deviceID, new TransactionCallback<RequestBody, FirmwareDetails>() {
                @Override
                public void onConnectionAborted(AbstractAppTransaction<RequestBody, FirmwareDetails> a_) {

                }

                @Override
                public void onConnectionEnd(AbstractAppTransaction<RequestBody, FirmwareDetails> a_) {
                    FirmwareDetails data = a_.getResponse().getData();
                    FirmwareDataHolder.getInstance().setFirmwareDetails(deviceID, data);
                }

                @Override
                public void onConnectionError(AbstractAppTransaction<RequestBody, FirmwareDetails> a_, ResponseError responseError, Exception exception) {
                    LogWriter.logExceptionTag(Level.WARNING, "Unexpected error code returned from server[" + String.valueOf(a_.getResponseError()) + "]", exception, "AbstractSideBarActivity");
                }

                @Override
                public void onConnectionStart(AbstractAppTransaction<RequestBody, FirmwareDetails> a_) {

                }
            }).start2();
        } catch (Exception e) {
            LogWriter.logExceptionTag(Level.WARNING, "Unable to process firmware details request", e, "AbstractSideBarActivity");
        }
    }

    /**
     * Null while the service is not bound; callers check before use.
     */
    protected DataSyncService.SyncBinder getSyncService() {
        return syncService;
    }

    /**
     * Fades a black foreground from alpha 0 to 160, or back, over 300 ms. manualSelection tints
     * drawerTint, otherwise the content frame is tinted. The drawable is attached at start and
     * removed on cancel. At the end it is removed only after fading out, so a faded-in tint stays
     * until the reverse call.
     */
    protected void animateTint(final boolean add, boolean manualSelection)
    {
        final ColorDrawable drawable = new ColorDrawable(Color.BLACK);
        final FrameLayout target = manualSelection ? drawerTint : contentFrame;

        ValueAnimator animator = add ? ValueAnimator.ofInt(0, 160) : ValueAnimator.ofInt(160, 0);   // animate from 0 to 160

        animator.setDuration(300);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                target.setForeground(null);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if(!add)
                    target.setForeground(null);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {
                target.setForeground(drawable);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                drawable.setAlpha(value);
            }
        });
        animator.start();
    }

    /**
     * Back closes an open drawer first; only the next press leaves the screen.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(rightDrawer))
            drawerLayout.closeDrawer(rightDrawer);
        else
            super.onBackPressed();
    }

    /**
     * Called at the end of a completed onCreate, not after the early returns; subclasses add their
     * content here with setContentView.
     */
    abstract protected void onContentReady(Bundle savedInstanceState);

}
