/*
 * Provides a base activity that wraps each subclass screen in a decor layout with a toolbar, a
 * car-selection spinner and a side drawer menu, and keeps them in step with the selected device,
 * the app settings and background sync. onCreate builds the decor, picks which MenuListItem
 * entries show for the current provider and registers the car-state receiver. Only then does it
 * call onSuccessorCreate, so subclass setContentView calls land in the content frame. Receivers
 * and the sync binding are paired with their release across onCreate/onDestroy, onStart/onStop and
 * onResume/onPause. Selecting a car, from the spinner or a broadcast, runs onCarSelection, which
 * refreshes menu visibility, forces a sync, reloads settings from the server and may schedule the
 * profile-completion prompt.
 */
package com.galravo.pelrano.UI;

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
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calligraphy.Font;
import com.calligraphy.LayoutInflaterWrapper;
import com.galravo.Data.Language;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.UI.Activities.CustomDialog;
import com.galravo.pelrano.Analytics.VTracker;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.CarODBSettings;
import com.galravo.pelrano.Model.DataPackage;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.FirmwareDataHolder;
import com.galravo.pelrano.Model.FirmwareDetails;
import com.galravo.pelrano.Model.GuardConfig;
import com.galravo.pelrano.Model.MessageGroup;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.Device.Firmware.GetFirmware;
import com.galravo.pelrano.Protocol.Device.ResetDeviceProfileTransaction;
import com.galravo.pelrano.Protocol.IAppConnection;
import com.galravo.pelrano.Protocol.IResponseDataType;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.Protocol.Settigns.GetSettingsTransaction;
import com.galravo.pelrano.Protocol.Settigns.SetAdds;
import com.galravo.pelrano.Protocol.Settigns.SetSettingsTransaction;
import com.galravo.pelrano.R;
import com.galravo.pelrano.ServicesAndReceivers.DataSyncService;
import com.galravo.pelrano.ServicesAndReceivers.NotificationActionService;
import com.galravo.pelrano.UI.CustomComponents.CustomSpinner;
import com.galravo.pelrano.UI.CustomComponents.ToggleHeaderButton;
import com.galravo.pelrano.UI.DashBoard.DashBoardActivity;
import com.galravo.pelrano.UI.DeviceManagement.CarProfileActivity;
import com.galravo.pelrano.UI.DeviceManagement.CarProfileAnnoyingActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventAndChartsActivity;
import com.galravo.pelrano.UI.EventsAndCharts.GroupType;
import com.galravo.pelrano.UI.EventsAndCharts.GuardEventsActivity;
import com.galravo.pelrano.UI.Help.FaqActivity;
import com.galravo.pelrano.UI.Help.TosAndPrivacyActivity;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.Maps.MapMainActivity;
import com.galravo.pelrano.UI.Messages.InboxActivity;
import com.galravo.pelrano.UI.Settings.AdvancedSettingsActivity;
import com.galravo.pelrano.UI.Settings.LanguageSettingsActivity;
import com.galravo.pelrano.UI.Settings.WifiConfigActivity;
import com.galravo.utils.VayoLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public abstract class AbstractSideBarActivity extends AbstractBaseActivity
		implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Request code passed to requestPermissions in panic and matched again in
	 * onRequestPermissionsResult, where a grant retries the call.
	 */
	private static final int PERMISSION_REQUEST_CALL_PHONE 			= 1000;

	/**
	 * Preference key prefix; the full key is this prefix followed by the device id and holds the
	 * time in milliseconds when the profile prompt was last shown for that device.
	 */
	private static final String ANNOYER_SHARED_PREF_PREFIX				= "lastTimeAnnoyed_";
	/**
	 * Local broadcast action sent by the annoyer timer and handled by mAnnoyerBroadCastReceiver
	 * while the activity is started.
	 */
	private static final String ACTION_EXECUTE_ANNOYER 					= "ACTION_EXECUTE_ANNOYER";
	/**
	 * Boolean intent extra; when true, onResume opens the drawer once and removes the extra so
	 * later resumes do not reopen it.
	 */
	public static String EXTRA_OPEN_SIDE_BAR = "EXTRA_OPEN_SIDE_BAR";
	/**
	 * Intent extra carrying a URL that onResume opens in an external viewer once, then removes.
	 */
	public static String EXTRA_OPEN_URL = "EXTRA_OPEN_URL";


	/**
	 * Static, so one pending prompt timer is shared by every instance of every subclass;
	 * scheduling a new one cancels the previous.
	 */
	private static Timer mPropertiesAnnoyerTask						= null;

	AccessibilityManager mAccessibilityService = null;

	/** Header       {@code "side_drawer_header"} */
	private View 											mHeaderView 						= null;

	/**	Layout       {@code "R.id.drawer_layout"} */
	private DrawerLayout									mDrawerLayout						= null;

	/**	Layout       {@code "R.id.content_frame"} */
	private FrameLayout										mContentFrameLayout					= null;

	/**	Layout       {@code "R.id.right_drawer"} */
	private FrameLayout										mDrawerPage							= null;

	/** Drawer Final ListView for Options   {@code  "R.id.drawer_content_menu"} */
	private ListView 										mMenuList 							= null;

	/**
	 * Drawer menu adapter built by composeListAdapters; redrawn through notifyDataSetChanged
	 * whenever settings, message counts or visibility change.
	 */
	private ListAdapter 									mListAdapter						= 	null;
	/**
	 * Count shown in the badge of the NOTIFICATIONS row; recomputed by updateUnreadMessageNumber.
	 */
	private int 											numberOfUnreadMessages				= 	0;
	
	/**	Layout       {@code "R.id.side_drawer_tint"} */
	private FrameLayout										mTintView							= null;

	/** Car Selection Layout within the Tool Bar  */
	private ViewGroup										mViewGroupCarSelectionToolBar		= null;

	/**	Car Selection Spinner that exists within the  {@link #mViewGroupCarSelectionToolBar}*/
	private CustomSpinner									mCarSpinner							= null;
	/**
	 * Handles a car picked from the spinner. Only car rows are enabled in CarSpinnerAdapter, so
	 * the selected item is expected to be a Device. Any failure, such as a class cast or a null
	 * device, is logged rather than thrown.
	 */
	private final OnItemSelectedListener					mCarSpinnerItemSelectionListener	= new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id ) {
			try {
			Device device = (Device) parent.getSelectedItem();
				// Pushes the choice into the shared DeviceManager before updating this screen, so
				// onCarSelection and later lookups see the new device.
				DeviceManager.getInstance().setSelectedDevice(device, false);
			mToolBarCarLogo.setImageBitmap(device.getIcon());
			AbstractSideBarActivity.this.onCarSelection(device);
			} catch (Exception e) {
				VayoLog.log(Level.SEVERE, "Unable to set selected item", e, AbstractSideBarActivity.class.getSimpleName());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * @see      {@link #onCreate(Bundle)}
	 * @see      {@link #onCarSelection(Device)}
	 */
	private CarSpinnerAdapter 								mSpinnerAdapter						= null;

	/**
	 * Optional extra adapter whose rows are appended below the cars and a delimiter in the spinner
	 * drop-down; set through setCarSpinnerAttachedAdapter.
	 */
	private BaseAdapter										mAttachedCarAdapter					= null;
	/**
	 * Receives clicks on the attached rows, with positions counted from the start of the attached
	 * adapter, not the spinner.
	 */
	private OnItemClickListener								mAttachedItemClickListener			= null;

	private Toolbar											mToolBar							= null;
	private TextView 										mToolBarLogo						= null;
	private ImageView										mToolBarCarLogo						= null;

	long 													mHiddenOptionActionStartTime		= 0;
	int 													mHiddenOptionActionStatus			= 0;

	/**
	 * Binds to DataSyncService from onStart to onStop. On connect it immediately requests a sync
	 * of the subclass types ORed with the fixed bitmask from getSyncDataBitwise.
	 */
	private ServiceConnection mSyncServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mDataSyncBinder = (DataSyncService.Binder) binder;
			mDataSyncBinder.syncDataTypes(getDataTypeToSync() | getSyncDataBitwise());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the binder makes onCarSelection skip its forced update until the service
			// reconnects.
			mDataSyncBinder = null;
		}
	};

	/**
	 * Hook for subclasses to add sync-type bits; the default adds none, so only the fixed bitmask
	 * is requested.
	 */
	protected int getDataTypeToSync() {
		return 0;
	}

	private int getSyncDataBitwise(){
		return getSyncDataBitwise(DeviceManager.getInstance().getSelectedDevice());
	}


	/**
	 * Returns the same constant for every device; the device argument is not read.
	 */
	private int getSyncDataBitwise(Device device){
		return 96;
	}

	/**
	 * Null until the service connects and again after it disconnects; callers must check before
	 * use.
	 */
	private DataSyncService.Binder mDataSyncBinder = null;

	protected DataSyncService.Binder getDataSyncBinder() {
		return mDataSyncBinder;
	}


	/**
	 * Registered only between onResume and onPause. On a package update it stores the remaining
	 * balance on the selected device and lets onDataPackageUpdate decide whether to redirect. A
	 * package or selected device that is null is ignored.
	 */
	private BroadcastReceiver mDataPackageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.galravo.pelrano.DATA_PACKAGE".equals(intent.getAction())) {
				DataPackage dataPackage = (DataPackage) intent.getSerializableExtra("EXTRA_DATA_PACKAGE");
				Device device = DeviceManager.getInstance().getSelectedDevice();

				if (dataPackage != null && device != null) {
					device.setPrepaidBalance(dataPackage.left);
					onDataPackageUpdate(dataPackage);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Screens that need a selected car cannot run without one, so the whole app is restarted.
		// The early return skips all view setup and onSuccessorCreate, so no field below is
		// initialized on this path.
		if (DeviceManager.getInstance().getSelectedDevice() == null && isSelectedCarEssential()) {
			VayoLog.log(Level.SEVERE, "Activity " + getClass().getSimpleName() + " created " + " without DeviceManager initialization", AbstractSideBarActivity.class.getSimpleName());
			PelraNoApp.getInstance().restartApplication(this);
			return;
		}

		Device selectedDevice = DeviceManager.getInstance().getSelectedDevice();

		// A device with no positive prepaid balance sends the user to the out-of-balance screen.
		// That screen is excluded so it does not relaunch itself; the current activity keeps
		// building underneath.
		if (selectedDevice != null
				&& !(AbstractSideBarActivity.this instanceof PrepaidOutOfBalanceActivity)
				&& !selectedDevice.isPrePayedHasPositiveBalance()) {
			startActivity(new Intent(this, PrepaidOutOfBalanceActivity.class));
		}

		IntentFilter intentFilter = null;

		/*  Decorator layout as parent. */
		super.setContentView(R.layout.sidebar_decor_activity);

		mAccessibilityService = ((AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE));

		// One-shot listener: onGlobalLayout sizes the spinner drop-down after the first layout
		// pass and then unregisters itself.
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);

		// Toolbar car icon
		(mToolBarCarLogo = (ImageView) findViewById(R.id.toolbar_car_logo)).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {
							// No profile screen without a positive balance or when already on it.
							// A missing selected device raises a NullPointerException here, which
							// the catch below only logs.
							if(!DeviceManager.getInstance().getSelectedDevice().isPrePayedHasPositiveBalance() ||
									AbstractSideBarActivity.this instanceof CarProfileActivity)
								return;
							Intent intent = new Intent(AbstractSideBarActivity.this, CarProfileActivity.class);

							// Passing true finishes this screen unless it is the task root.
							startActivity(intent, true);

					} catch (NullPointerException ex) {
						VayoLog.log(Level.SEVERE, "Unable to resolve selected device", ex, AbstractSideBarActivity.class.getSimpleName());
					}
				}
		});
		mToolBar = (Toolbar) findViewById(R.id.toolbar);
		(mToolBarLogo = (TextView) findViewById( R.id.toolbar_text_logo ))
				.setTypeface( Font.getFromStyle(this, R.style.FontStyle_ToolBar).getTypeFace(getAssets()) );
		setSupportActionBar(mToolBar);
		View view = findViewById(R.id.toolbar_nav_bar_logo);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The home screen and the out-of-balance screen do not navigate to home; CLEAR_TOP
				// reuses an existing home instance and drops the activities above it.
				if (!(AbstractSideBarActivity.this instanceof HomeActivity)
						&& !(AbstractSideBarActivity.this instanceof PrepaidOutOfBalanceActivity)) {
					Intent intent = new Intent(AbstractSideBarActivity.this, HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent, true);
				}
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (System.currentTimeMillis() - mHiddenOptionActionStartTime < 10000) {
					if (mHiddenOptionActionStatus == 1 && PelraNoApp.getInstance().getSettings().getProvider() == CarODBSettings.Provider.PELEPHONE) {
						mHiddenOptionActionStatus = 0;
						String info = "UserToken: " +
								PelraNoApp.getInstance().getDefEncryptedSharedPreferences().getString("Auth.userTokenEncrypted", "") +
								"\nAccessToken: " +
								PelraNoApp.getInstance().getDefEncryptedSharedPreferences().getString("Auth.authTokenEncrypted", "");
						new CustomDialog.Builder().setPositiveButtonData(R.string.ok)
								.setCancelable(true)
								.setTitleTextViewData("Hidden options")
								.setBodyTextViewData(info)
								.build(AbstractSideBarActivity.this)
								.show();

					}
				} else {
					mHiddenOptionActionStartTime = System.currentTimeMillis();
					mHiddenOptionActionStatus = 1;
				}
				return true;
			}
		});
		mHeaderView = findViewById(R.id.side_drawer_header);
		super.setTitle("");
		mViewGroupCarSelectionToolBar = (ViewGroup) findViewById(R.id.toolbar_car_selection_layout);
		// Subclasses can hide the car selector by default through
		// isCarSelectionViewAvailableByDefault or later through setCarSelectionAvailable.
		mViewGroupCarSelectionToolBar.setVisibility(isCarSelectionViewAvailableByDefault() ? View.VISIBLE : View.GONE);
		// Tint View
		mTintView = (FrameLayout) findViewById(R.id.side_drawer_tint);
		(mCarSpinner = (CustomSpinner) findViewById(R.id.toolbar_spinner_car_selection))
				.setAdapter(mSpinnerAdapter = new CarSpinnerAdapter());
		mCarSpinner.setOnItemSelectedListener(mCarSpinnerItemSelectionListener);
		mCarSpinner.setOnEventListener(new CustomSpinner.ISpinnerEventListener() {

			@Override
			public void onSpinnerOpenStatusChanged(boolean spinnerOpened) {
				// tint the content while the spinner is open
				changeTintState(spinnerOpened, false);
			}

		});

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mContentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
		// Layout       {@code "R.id.right_drawer"}
		mDrawerPage = (FrameLayout) findViewById(R.id.right_drawer);

		// The drawer content is inflated with the app's wrapped inflater, the same one used for
		// the spinner rows and attached views.
		mDrawerPage.addView(getApp().getWrappedLayoutInflater(this).inflate(R.layout.drawer_content, null));

		// Prohibit swipe gestures to open the Drawer unless an Accessibility Service is enabled
		if (!mAccessibilityService.isEnabled()){
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, mDrawerPage);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerPage);
		}

		// The adapter must exist before the menu is built and before updateUnreadMessageNumber
		// runs in onStart, which calls notifyDataSetChanged on it.
		composeListAdapters();
		
		/**	BIND ON CLICK LISTENERS FOR THE LIST VIEW Drawer OPTION */
		mMenuList = (ListView) mDrawerPage.findViewById(R.id.drawer_content_menu);
		// MenuListItem flags are static and shared by every activity, so each onCreate resets
		// them. setEnabled also makes the item visible again, undoing per-device hiding until
		// onCarSelection runs.
		MenuListItem.SMS_NOTIFICATIONS_STATE.setEnabled(false);

		MenuListItem.ADDS_ENABLED.setEnabled(false);

		MenuListItem.PANIC_BUTTON.setEnabled(false);
		MenuListItem.GUARD.setEnabled(false);
		// The language entry appears only when more than one language is enabled.
		MenuListItem.LANGUAGE.setEnabled(Language.getEnabledLanguages().size() > 1);

		MenuListItem.READ_OBD_DATA.setEnabled(false);
		MenuListItem.ADVANCED_SETTINGS.setEnabled(false);

		// Enables provider-specific entries. Every named provider turns off reset and firmware
		// update; the default branch only adds SMS notifications, leaving reset and update as
		// declared.
		switch (PelraNoApp.getInstance().getSettings().getProvider()) {
			case BECONNECTED:
				MenuListItem.GUARD.setEnabled(true);
				MenuListItem.PANIC_BUTTON.setEnabled(true);
				MenuListItem.ADVANCED_SETTINGS.setEnabled(true);
				MenuListItem.RESET_SETTINGS.setEnabled(false);
				MenuListItem.UPDATE_VERSION.setEnabled(false);
				break;
			case SUMOA:
			case TELENOR:
				MenuListItem.ADDS_ENABLED.setEnabled(true);
				MenuListItem.ADVANCED_SETTINGS.setEnabled(true);
				MenuListItem.RESET_SETTINGS.setEnabled(false);
				MenuListItem.UPDATE_VERSION.setEnabled(false);
				break;
			case GALRAVO:
				MenuListItem.GUARD.setEnabled(true);
				MenuListItem.PANIC_BUTTON.setEnabled(true);
				MenuListItem.ADDS_ENABLED.setEnabled(true);
				MenuListItem.ADVANCED_SETTINGS.setEnabled(true);
				MenuListItem.RESET_SETTINGS.setEnabled(false);
				MenuListItem.UPDATE_VERSION.setEnabled(false);
				break;
			case VODAFONEUA:
				MenuListItem.GUARD.setEnabled(true);
				MenuListItem.PANIC_BUTTON.setEnabled(true);
				MenuListItem.ADVANCED_SETTINGS.setEnabled(true);
				MenuListItem.RESET_SETTINGS.setEnabled(false);
				MenuListItem.UPDATE_VERSION.setEnabled(false);
				break;
			default:
				MenuListItem.SMS_NOTIFICATIONS_STATE.setEnabled(true);
				break;
		}

		/** Generate the last list composed of available options */
		MenuListItem.updateVisibleList();

		// The adapter reads MenuListItem's static visible list, which updateVisibleList has just
		// rebuilt from the flags above.
		mMenuList.setAdapter(mListAdapter);
		mMenuList.setOnItemClickListener(mMenuItemListener);

		// Register Broadcast Receiver for the current Car Sate
		intentFilter = new IntentFilter("ACTION_DEVICE_SELECTED");
		// Registered here and released in onDestroy, so car selection and list changes are tracked
		// even while the activity is stopped.
		intentFilter.addAction("ACTION_DEVICE_LIST_UPDATED");
		intentFilter.addAction("ACTION_DEVICE_UPDATED");
		LocalBroadcastManager.getInstance(this).registerReceiver(mCarStateReceiver, intentFilter);

		// Runs last, so subclasses can rely on the toolbar, spinner, drawer and content frame
		// being ready, and their setContentView calls go into the content frame.
		onSuccessorCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The other receivers and the service binding are released in onPause and onStop; only the
		// car-state receiver is registered for the whole lifetime.
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCarStateReceiver);
	}

	/**
	 * Subclass creation hook, called at the end of onCreate only when creation was not aborted for
	 * a missing device.
	 */
	protected abstract void onSuccessorCreate(Bundle savedInstanceState);

	public void onGlobalLayout() {
		// Makes the drop-down as wide as the window and opens it just below the spinner; these
		// sizes are only known after layout.
		mCarSpinner.setDropDownWidth(getWindow().getDecorView().getWidth());
		mCarSpinner.setDropDownVerticalOffset(mCarSpinner.getHeight());
		// Removed right away so later layout passes do not reset the drop-down geometry.
		getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

	/**
	 * Fades a black foreground over the content frame, or over the tint view when animateOnToolBar
	 * is true. When revers is true alpha goes from 0 to 0xA0, 160 of 255 (about 63 percent), in
	 * 300 ms; when false it fades from 160 back to 0 and then removes the foreground.
	 */
	protected void changeTintState(boolean revers, boolean animateOnToolBar) {

		final Drawable d = new ColorDrawable(Color.BLACK);
		final boolean r = revers;

		// Decide which layout to take actions upon
		final FrameLayout frameToTint = (animateOnToolBar) ?
						mTintView :
						mContentFrameLayout;

		int hex = 0xA0;

		// Define Animation to be accomplished
		ValueAnimator transparent = r ?
				ValueAnimator.ofInt(0x00, hex) :
				ValueAnimator.ofInt(hex, 0x00);

		// Set the duration
		transparent.setDuration(300);

		// Dark Scrim of Drawer Animation end listener.
		transparent.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The drawable is attached at start with alpha driven by the update listener, so
				// each step only needs setAlpha.
				frameToTint.setForeground(d);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!r) {
					// After a fade-out the overlay is removed entirely rather than left at zero
					// alpha; after a fade-in it stays at 160.
					frameToTint.setForeground(null);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled animation always clears the overlay, whichever direction it was
				// running.
				frameToTint.setForeground(null);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});

		// Updates
		transparent.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int i = (Integer) valueAnimator.getAnimatedValue();
				d.setAlpha(i);
			}

		});
		transparent.start();

	}

	/**
	 * Redirects to the out-of-balance screen when the selected device has no positive balance,
	 * unless that screen is already showing. Subclasses can override this to react to package
	 * updates.
	 */
	protected void onDataPackageUpdate(DataPackage dataPackage) {
		if (!(AbstractSideBarActivity.this instanceof PrepaidOutOfBalanceActivity) &&
				!DeviceManager.getInstance().getSelectedDevice().isPrePayedHasPositiveBalance())
			startActivity(new Intent(this, PrepaidOutOfBalanceActivity.class));

	}

	@Override
	protected void onStart() {
		Intent intent;
		super.onStart();

		// Binding with BIND_AUTO_CREATE starts the sync service if needed; mSyncServiceConnection
		// then requests the sync. onStop unbinds it.
		intent = new Intent(this, DataSyncService.class);
		intent.setAction("com.galravo.pelrano.ACTION_SYNC");
		bindService(intent, mSyncServiceConnection, BIND_AUTO_CREATE);

		LocalBroadcastManager.getInstance(this).registerReceiver(mSettingsBroadcastReceiver, new IntentFilter("ACTION_SETTINGS_UPDATE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageSyncBroadcastReceiver, new IntentFilter("com.galravo.pelrano.ACTION_MESSAGES_SYNC"));

		LocalBroadcastManager.getInstance(this).registerReceiver(mAnnoyerBroadCastReceiver, new IntentFilter(ACTION_EXECUTE_ANNOYER));

		// Refreshes the unread badge on every start, since message-sync broadcasts are not
		// received while stopped.
		updateUnreadMessageNumber();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String campaignId = getIntent().getStringExtra("campaign_id");
		// The campaign id is reported once and removed from the intent so later resumes of the
		// same intent do not report it again.
		if (campaignId != null){
			NotificationActionService.notifyPelephoneOnExecutedPush(campaignId);
			getIntent().removeExtra("campaign_id");
		}

		if(getIntent().getBooleanExtra(EXTRA_OPEN_SIDE_BAR, false)) {
			mDrawerLayout.openDrawer(mDrawerPage);
			getIntent().removeExtra(EXTRA_OPEN_SIDE_BAR);
		}

		final String openURL = getIntent().getStringExtra(EXTRA_OPEN_URL);
		if (!TextUtils.isEmpty(openURL)) {
			Uri url = Uri.parse(openURL.startsWith("http://") || openURL.startsWith("https://") ? openURL : "http://" + openURL);
			getIntent().removeExtra(EXTRA_OPEN_URL);
			// NEW_TASK and SINGLE_TOP let the viewer open outside this task without stacking
			// duplicates.
			startActivity(new Intent(Intent.ACTION_VIEW, url).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
		}

		// Paired with the unregister in onPause, so balance updates only reach a resumed screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(mDataPackageReceiver, new IntentFilter("com.galravo.pelrano.DATA_PACKAGE"));

		Device selectedDevice = DeviceManager.getInstance().getSelectedDevice();
		if (selectedDevice != null){
			// Brings the spinner and toolbar icon back in line with DeviceManager, which another
			// screen may have changed. An unknown device maps to position 0.
			mCarSpinner.setSelection(mSpinnerAdapter.getItemPosition(selectedDevice));
			mToolBarCarLogo.setImageBitmap(selectedDevice.getIcon());
		}
	}

	/**
	 * Swallows any exception from unregistering so teardown continues with the remaining
	 * receivers.
	 */
	protected void unregisterReceiverNoThrow(final BroadcastReceiver receiver){
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Swallows the exception raised when the connection is not currently bound, so onStop can
	 * always call it.
	 */
	protected void unbindServiceNoThrow(final ServiceConnection serviceConnection){
		try {
			unbindService(serviceConnection);
		} catch (Exception ignore) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiverNoThrow(mDataPackageReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Mirrors the registrations in onStart.
		unregisterReceiverNoThrow(mSettingsBroadcastReceiver);
		unregisterReceiverNoThrow(mMessageSyncBroadcastReceiver);
		unregisterReceiverNoThrow(mAnnoyerBroadCastReceiver);
		unbindServiceNoThrow(mSyncServiceConnection);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates subclass layouts with the app's wrapped inflater and hands the root to the View
		// overload, so it is added inside the content frame rather than replacing the decor.
		setContentView(getApp().getWrappedLayoutInflater(this, getLayoutInflater()).inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		// Content is appended, so repeated calls stack views in the frame instead of replacing the
		// previous one.
		mContentFrameLayout.addView(view);
	}

	@Override
	public void setTitle( CharSequence title ) {
		super.setTitle( title );
		if (mToolBarCarLogo != null) {
			mToolBarLogo.setText( title );
		}
	}

	@Override
	public void setTitle( int titleId ) {
		// The id goes through TextBundleManager so the text comes from the app's text bundle
		// instead of the plain Android resource.
		super.setTitle( TextBundleManager.getInstance().getByTextResourceID(titleId) );
		if (mToolBarCarLogo != null) {
			mToolBarLogo.setText( TextBundleManager.getInstance().getByTextResourceID( titleId ) );
		}
	}

	protected void updateUnreadMessageNumber(){
		// Counts the messages that match every message group and the filter value 2, then redraws
		// so the NOTIFICATIONS row badge shows the new count.
		numberOfUnreadMessages = getApp().getMessages().getFilteredMessageList(MessageGroup.MESSAGE_GROUPS_MASK, 2).size();
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sidebar_decor_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// Every toolbar menu item toggles the drawer; the item is not inspected.
		toggleDrawer();
		return true;
	}

	@Override
	public void startActivity( Intent intent ) {
		super.startActivity( intent );

	}

	/**
	 * Starts the activity and finishes this one only when finishCurrentActivity is true and this
	 * is not the task root. This keeps the root of the task alive so back never leaves an empty
	 * stack.
	 */
	public void startActivity(Intent intent, boolean finishCurrentActivity){

		super.startActivity( intent );
		if( !isTaskRoot() && finishCurrentActivity ) {
			finish();
		}

	}

	private BroadcastReceiver mSettingsBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws the menu so toggle rows show the updated cached settings; the adapter may
			// not exist yet if registration preceded creation.
			if ("ACTION_SETTINGS_UPDATE".equals(intent.getAction())) {
				if (mListAdapter != null) {
					mListAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private BroadcastReceiver mMessageSyncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "com.galravo.pelrano.ACTION_MESSAGES_SYNC")) {
				updateUnreadMessageNumber();
			}
		}
	};

	/**
	 * Builds the drawer adapter over MenuListItem's static visible list. Rows are produced by the
	 * abstract ListAdapter, which resets recycled rows before this per-item code fills them in.
	 */
	private void composeListAdapters() {
		mListAdapter = new ListAdapter() {
			@Override
			public Object getItem(int position) {
				return MenuListItem.getByIndex(position);
			}

			@Override
			public int getCount() {
				return MenuListItem.getVisibleSize();
			}

			// Gates row clicks. WIFI needs a selected device that supports it. The settings
			// toggles are disabled while a settings reload is in flight, because
			// mSettingsAvailable is false between the start and end of updateSettings().
			@Override
			public boolean isEnabled(int position) {
				final MenuListItem item = MenuListItem.getByIndex(position);
				if(item == null){
					return false;
				}
				switch (item) {
					case WIFI:
						return DeviceManager.getInstance().getSelectedDevice() != null ? DeviceManager.getInstance().getSelectedDevice().isWifiSupported() : false;
					case NOTIFICATIONS_STATE:
					case SMS_NOTIFICATIONS_STATE:
					case READ_OBD_DATA:
						return mSettingsAvailable;
				}
				return super.isEnabled(position);
			}

			@Override
			View getView(int position, View rowView, ItemHolder holder) {
				final MenuListItem item = MenuListItem.getByIndex(position);
				if(item == null){
					return rowView;
				}
				boolean canEditSettings;

				holder.icon.setVisibility(View.VISIBLE);

				// A positive resource is used as is, 0 falls back to the default arrow icon, and a
				// negative value hides the icon. For example UPDATE_VERSION, declared with 0,
				// shows the arrow.
				if (item.drawableResource > 0) {
					holder.icon.setImageResource(item.drawableResource);
				} else if (item.drawableResource == 0){
					holder.icon.setImageResource(R.drawable.ico_menu_arrow);
				}else {
					holder.icon.setImageDrawable(null);
					holder.icon.setVisibility(View.GONE);
				}
				if (item.textResource > 0) {
					holder.label.setText(TextBundleManager.getInstance().getByTextResourceID(item.textResource));
				} else {
					holder.label.setText(null);
				}
				holder.status.setVisibility(View.INVISIBLE);
				holder.important.setVisibility(View.GONE);

				// Toggles are drawn disabled when there is no selected device or the device cannot
				// edit settings.
				canEditSettings = DeviceManager.getInstance().getSelectedDevice() == null ? false : DeviceManager.getInstance().getSelectedDevice().canEditSettings();

				switch (item) {
					case NOTIFICATIONS:
						// The badge is hidden for zero or negative counts but its text is still
						// set, so it is correct when it next becomes visible.
						holder.notification.setVisibility(numberOfUnreadMessages <= 0 ? View.INVISIBLE : View.VISIBLE);
						holder.notification.setText(Integer.toString(numberOfUnreadMessages));
						break;
					case WIFI:
						try {
							// A missing settings transport or WiFi config raises a
							// NullPointerException that is caught below, leaving the status text
							// hidden.
							boolean enabled = PelraNoApp.getInstance().getAppSettingsTransport().getWifiConfig().enabled;
							holder.status.setVisibility(View.VISIBLE);
							holder.status.setText(TextBundleManager.getInstance().getByTextResourceID(enabled ? R.string.side_bar_on : R.string.side_bar_off));
						} catch (NullPointerException ex) {
						}
						break;
					case NOTIFICATIONS_STATE:
						// Toggle rows are shown only once settings have been loaded; otherwise
						// they stay hidden from the reset in ListAdapter.getView.
						if (PelraNoApp.getInstance().getAppSettingsTransport() != null) {
							holder.toggle.setEnabled(canEditSettings);
							holder.toggle.setChecked(PelraNoApp.getInstance().getAppSettingsTransport().getAreEventsEnabled());
							holder.toggle.setVisibility(View.VISIBLE);
						}
						break;
					case SMS_NOTIFICATIONS_STATE:
						if (PelraNoApp.getInstance().getAppSettingsTransport() != null) {
							holder.toggle.setEnabled(canEditSettings);
							holder.toggle.setChecked(PelraNoApp.getInstance().getAppSettingsTransport().getAreSMSEnabled());
							holder.toggle.setVisibility(View.VISIBLE);
						}
						break;
					case ADDS_ENABLED:
						holder.toggle.setEnabled(canEditSettings);
						holder.toggle.setChecked(getApp().areAddsEnabled());
						holder.toggle.setVisibility(View.VISIBLE);
					break;
					case ADVANCED_SETTINGS:
						break;
					case GUARD:
						if (PelraNoApp.getInstance().getAppSettingsTransport() != null && PelraNoApp.getInstance().getAppSettingsTransport().getGuardConfig() != null) {
							holder.toggle.setEnabled(canEditSettings);
							holder.toggle.setChecked(PelraNoApp.getInstance().getAppSettingsTransport().getGuardConfig().enabled);
							holder.toggle.setVisibility(View.VISIBLE);
							holder.toggle.setClickable(true);
							// The listener immediately reverts the switch to its previous state,
							// so the switch shows the stored config until setGuardEnabled's server
							// call succeeds and the redraw picks up the new value. Cancelling the
							// confirmation dialog leaves it unchanged.
							holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									buttonView.setChecked(!isChecked);
									setGuardEnabled(isChecked);
								}
							});
						}
						break;
					case UPDATE_VERSION: {
						try {
							if (PelraNoApp.getInstance().getSettings().getProvider() == CarODBSettings.Provider.PELEPHONE) {
								Device device = DeviceManager.getInstance().getSelectedDevice();
								// The important mark shows only for one provider and only when the
								// firmware details stored by checkFirmware for this device report
								// a newer version; any failure leaves it hidden.
								if (device != null && FirmwareDataHolder.getInstance().hasNewVersion(device.getId())) {
									holder.important.setVisibility(View.VISIBLE);
								}
							}
						} catch (Exception ex) {
						}
						break;
					}
					case READ_OBD_DATA:
						AppSettingsTransport settings = PelraNoApp.getInstance().getAppSettingsTransport();
						if (settings != null) {
							holder.toggle.setEnabled(canEditSettings);
							holder.toggle.setChecked(settings.isOBDEnabled());
							holder.toggle.setVisibility(View.VISIBLE);
						}
						break;
				}

				return rowView;
			}
		};
	}

	/**
	 * Opens the event charts for the safety group, finishing this screen unless it is the task
	 * root, and closes the drawer.
	 */
	public void OnDrivingWheelClick(View v) {
		Intent i = new Intent( this, EventAndChartsActivity.class );
		i.putExtra(EventAndChartsActivity.EXTRA_EVENT_GROUP_TYPE, GroupType.SAFETY_AND_CAUTION );
		startActivity(i, true);
		setDrawerState(false);
	}

	/**
	 * Same as OnDrivingWheelClick but for the car mechanic group.
	 */
	public void OnEngineClick(View v) {
		Intent i = new Intent( this, EventAndChartsActivity.class );
		i.putExtra(EventAndChartsActivity.EXTRA_EVENT_GROUP_TYPE, GroupType.CAR_MECHANIC );
		startActivity(i, true);
		setDrawerState(false);
	}

	public void OnHeadPhonesClick(View v) {
		// One provider gets the media page; all others get the report screen.
		Intent i = getApp().getSettings().getProvider() == CarODBSettings.Provider.PELEPHONE ?
				new Intent(this, MediaPageActivity.class) :new Intent( this, ReportActivity.class );

		startActivity(i, true);
		setDrawerState(false);
	}

	/**
	 * Closes the drawer and launches the map screen.
	 * @param v calling View
	 */
	public void OnLocationClick(View v) {
		mDrawerLayout.closeDrawer(mDrawerPage);

		Intent i = new Intent( this, MapMainActivity.class );
		// Also finishes this screen unless it is the task root.
		startActivity(i, true);
	}

	public void OnXClicked(View v) {
		setDrawerState(false);
	}

	/**
	 * Runs whenever a car is picked or updated. It may schedule the profile prompt, hides
	 * owner-only and WiFi entries the device does not allow, rebuilds the menu, and forces a sync
	 * when the service is bound and the flags are positive. It then reloads the settings, which
	 * also refreshes the toggle rows.
	 */
	protected void onCarSelection(Device device) {
		/** Execute annoyer on Car Selection */
		executePropertiesAnnoyerIfNeeded(device);

		MenuListItem.UPDATE_VERSION.setVisible(device.isOwner());
		MenuListItem.RESET_SETTINGS.setVisible(device.isOwner());
		MenuListItem.WIFI.setVisible( device.isWifiSupported() );
		// updateAdapter rebuilds the static visible list before notifying, so the visibility
		// changes above take effect.
		MenuListItem.updateAdapter(mListAdapter);

		int syncFlags = 0;
		syncFlags = getDataTypeToSync() | getSyncDataBitwise(device);
		if (getDataSyncBinder() != null && syncFlags > 0) {
			getDataSyncBinder().forceUpdate(syncFlags);
		}

		updateSettings();
	}

	/**
	 * Reloads the settings from the server. While the request runs, the settings toggle rows are
	 * disabled through mSettingsAvailable; any outcome re-enables them.
	 */
	protected void updateSettings() {
		new GetSettingsTransaction(new IAppConnection<AppSettingsTransport.RequestObject, AppSettingsTransport>() {

			@Override
			public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport.RequestObject, AppSettingsTransport> transaction) {
				mListAdapter.notifyDataSetChanged();
				mSettingsAvailable = false;
				OnSettingsUpdateStart();
			}

			@Override
			public void onConnectionError(AbstractAppTransaction<AppSettingsTransport.RequestObject, AppSettingsTransport> transaction, ResponseError error, Exception e) {
				mListAdapter.notifyDataSetChanged();
				mSettingsAvailable = true;
				OnSettingsUpdateError(error, e);
			}

			@Override
			public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport.RequestObject, AppSettingsTransport> transaction) {
				mSettingsAvailable = true;
				mListAdapter.notifyDataSetChanged();
				// Subclasses see the new settings before the firmware check starts for the
				// selected device.
				OnSettingsUpdated(transaction.getResponse().getData());
				if (DeviceManager.getInstance().getSelectedDevice() != null) {
					checkFirmware(DeviceManager.getInstance().getSelectedDevice().getId());
				}
			}

			@Override
			public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport.RequestObject, AppSettingsTransport> transaction) {
				mListAdapter.notifyDataSetChanged();
				mSettingsAvailable = true;
			}
		}).connect();
	}

	/**
	 * Only one provider checks firmware. A successful response is stored in FirmwareDataHolder
	 * under the device id, which the UPDATE_VERSION row reads to show its important mark. Errors
	 * are logged and otherwise ignored.
	 */
	protected void checkFirmware(final long id) {
		try {
			if (PelraNoApp.getInstance().getSettings().getProvider() != CarODBSettings.Provider.PELEPHONE) {
				return;
			}
			new GetFirmware(id, new IAppConnection<IRequestContainer, FirmwareDetails>() {

				@Override
				public void onConnectionStart(AbstractAppTransaction<IRequestContainer, FirmwareDetails> transaction) {

				}

				@Override
				public void onConnectionError(AbstractAppTransaction<IRequestContainer, FirmwareDetails> transaction, ResponseError error, Exception e) {
					VayoLog.log(Level.WARNING, "Unexpected error code returned from server[" + transaction.getResponseError() + "]", e, AbstractSideBarActivity.class.getSimpleName());
				}

				@Override
				public void onConnectionEnd(AbstractAppTransaction<IRequestContainer, FirmwareDetails> transaction) {
					FirmwareDetails details = transaction.getResponse().getData();
					FirmwareDataHolder.getInstance().addFirmwareDetails(id, details);
				}

				@Override
				public void onConnectionAborted(AbstractAppTransaction<IRequestContainer, FirmwareDetails> transaction) {
				}
			}).connect();
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Unable to process firmware details request", e, AbstractSideBarActivity.class.getSimpleName());
		}
	}

	/**
	 * Empty hooks for subclasses around the settings reload started by updateSettings().
	 */
	protected void OnSettingsUpdateError(ResponseError error, Exception e) {
	}

	protected void OnSettingsUpdateStart() {
	}

	protected void OnSettingsUpdated(AppSettingsTransport transport) {
	}

	/**
	 * Shows or hides the car selection area in the toolbar.
	 */
	protected void setCarSelectionAvailable(boolean availability) {
		mViewGroupCarSelectionToolBar.setVisibility(availability? View.VISIBLE : View.GONE);
	}

	protected void toggleDrawer() {
		if (mDrawerLayout.isDrawerOpen(mDrawerPage)) {
			mDrawerLayout.closeDrawer(mDrawerPage);
		} else {
			mDrawerLayout.openDrawer(mDrawerPage);
		}
	}

	protected void setDrawerState(boolean open) {
		if (open) {
			mDrawerLayout.openDrawer(mDrawerPage);
		} else {
			mDrawerLayout.closeDrawer(mDrawerPage);
		}
	}

	protected void setSideBarAvailable(boolean availability) {
		// Hides or shows the whole toolbar, including the drawer button and car selector.
		mToolBar.setVisibility(availability? View.VISIBLE : View.GONE);
	}

	/**
	 * Inflates the layout with the wrapped inflater and installs it as the single attached row
	 * below the car list.
	 */
	protected View setCarSpinnerAttachedView(int layoutId) {
		View view = getApp().getWrappedLayoutInflater(this).inflate(layoutId, null);
		setCarSpinnerAttachedView(view);
		return view;
	}

	protected void setCarSpinnerAttachedView(View view) {
		// Wraps the view in a one-item adapter whose getView always returns that same view,
		// ignoring position and recycling.
		setCarSpinnerAttachedAdapter(new ArrayAdapter<View>(this, android.R.layout.simple_list_item_1, new View[]{view}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getItem(0);
			}
		});
	}

	/**
	 * Swaps the attached adapter and moves the data set observer with it, so changes in the
	 * attached adapter are forwarded to the spinner adapter. Passing null removes the attached
	 * rows and the delimiter from the count.
	 */
	protected void setCarSpinnerAttachedAdapter(BaseAdapter baseAdapter) {
		if (mAttachedCarAdapter != null) {
			mAttachedCarAdapter.unregisterDataSetObserver(mAttachedAdapterDataSetObserver);
		}

		mAttachedCarAdapter = baseAdapter;

		if (mAttachedCarAdapter != null) {
			mAttachedCarAdapter.registerDataSetObserver(mAttachedAdapterDataSetObserver);
		}
	}

	protected void setOnCarSpinnerAttachedItemClickListener(OnItemClickListener onItemClickListener) {
		mAttachedItemClickListener = onItemClickListener;
	}

	/**
	 * Forwards change and invalidation events from the attached adapter to the spinner adapter,
	 * which recomputes its count.
	 */
	private DataSetObserver mAttachedAdapterDataSetObserver	= new DataSetObserver() {

		@Override
		public void onChanged() {
			mSpinnerAdapter.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			mSpinnerAdapter.notifyDataSetInvalidated();

		}
	};

	/**
	 * A list update only refreshes the spinner rows. Selection and update events both require a
	 * device extra, and a missing one throws. Each syncs the spinner position and icon and reruns
	 * onCarSelection.
	 */
	private final BroadcastReceiver mCarStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("ACTION_DEVICE_LIST_UPDATED".equals(intent.getAction())) {
				mSpinnerAdapter.notifyDataSetChanged();
				return;
			}

			Device device = (Device) intent.getSerializableExtra("EXTRA_DEVICE");

			if (device == null) {
				throw new RuntimeException("DeviceManager.EXTRA_DEVICE must not be NULL");
			}

			if ("ACTION_DEVICE_SELECTED".equals(intent.getAction())) {
				mCarSpinner.setSelection(mSpinnerAdapter.getItemPosition(device));
				mToolBarCarLogo.setImageBitmap(device.getIcon());
				mSpinnerAdapter.notifyDataSetChanged();
				AbstractSideBarActivity.this.onCarSelection(device);
			} else if ("ACTION_DEVICE_UPDATED".equals(intent.getAction())) {
				mCarSpinner.setSelection(mSpinnerAdapter.getItemPosition(device));
				mToolBarCarLogo.setImageBitmap(device.getIcon());
				mSpinnerAdapter.notifyDataSetChanged();
				AbstractSideBarActivity.this.onCarSelection(device);
			}
		}
	};

	/**
	 *  Side Bar Content List Adapter
	 */
	private abstract class ListAdapter extends BaseAdapter {
		/**
		 * With this fixed to false every row is an item row, matching getViewTypeCount of 1; the
		 * header branch of getView is never taken.
		 */
		final boolean header_enabled = false;
		final int HEADER_TYPE = 0;
		final int ITEM_TYPE = 1;

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return header_enabled ? ((position == 0) ? HEADER_TYPE : ITEM_TYPE) : ITEM_TYPE;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Subclass hook that fills a prepared row for a position; the toggle, badge, status and
		 * important mark arrive already reset.
		 */
		abstract View getView(int position, View rowView, ItemHolder holder);

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			switch (getItemViewType(position)) {
				case ITEM_TYPE: {
					// Recycled rows keep their ItemHolder in the tag, so the view lookups happen
					// once per inflated row.
					if (rowView == null) {
						rowView = LayoutInflaterWrapper.wrap(AbstractSideBarActivity.this, getLayoutInflater()).
								inflate(R.layout.drawer_list_item, null);
					}
					ItemHolder holder = (ItemHolder) rowView.getTag();
					if (holder == null) {
						holder = new ItemHolder(rowView);
						rowView.setTag(holder);
					}
					// Resets state left over from a recycled row, including the toggle listener.
					// Without this, a GUARD listener or a visible badge could appear on another
					// item.
					holder.toggle.setVisibility(View.INVISIBLE);
					holder.toggle.setOnCheckedChangeListener(null);
					holder.toggle.setClickable(false);
					holder.notification.setVisibility(View.INVISIBLE);
					holder.status.setVisibility(View.INVISIBLE);
					holder.important.setVisibility(View.GONE);
					return getView(position, rowView, holder);
				}
				case HEADER_TYPE: {
					if (rowView == null) {
						rowView = LayoutInflaterWrapper.wrap(AbstractSideBarActivity.this, getLayoutInflater()).
								inflate(R.layout.drawer_list_header_item, null);
					}
					ToggleHeaderButton toggleAction = (ToggleHeaderButton) rowView.findViewById(R.id.switch_0);
					toggleAction.setOnClickListener(new ToggleHeaderButton.OnClickListener() {
						@Override
						public void OnClick(ToggleHeaderButton toggleHeaderButton) {
							setGuardEnabled(!toggleHeaderButton.isChecked());
						}
					});

					ToggleHeaderButton panicButton = (ToggleHeaderButton) rowView.findViewById(R.id.switch_1);
					panicButton.setOnClickListener(new ToggleHeaderButton.OnClickListener() {
						@Override
						public void OnClick(ToggleHeaderButton toggleHeaderButton) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									panic();
								}
							});
						}
					});
					if (toggleAction != null) {
						try {
							toggleAction.setChecked(PelraNoApp.getInstance().getAppSettingsTransport().getGuardConfig().enabled);
						} catch (Exception ex) {
							VayoLog.log(Level.SEVERE, "Unable to se");
						}
					}
					return rowView == null ? new View(getBaseContext()) : rowView;
				}
			}
			return rowView == null ? new View(getBaseContext()) : rowView;
		}

		/**
		 * Caches the child views of one drawer row.
		 */
		class ItemHolder {
			SwitchCompat toggle = null;
			TextView label = null;
			TextView notification = null;
			TextView status = null;
			ImageView icon = null;
			View important = null;

			public ItemHolder(View parent) {
				icon = (ImageView) parent.findViewById(R.id.dli_iv_icon);
				important = parent.findViewById(R.id.dli_v_important);
				toggle = (SwitchCompat) parent.findViewById(R.id.dli_tv_switch);
				notification = (TextView) parent.findViewById(R.id.dli_tv_notification);
				label = (TextView) parent.findViewById(R.id.dli_iv_label);
				status = (TextView) parent.findViewById(R.id.dli_tv_status);
			}
		}
	}

	/**
	 * Lays out the drop-down as car rows, then one delimiter row, then the rows of the attached
	 * adapter. For example, with 3 cars and 2 attached rows the count is 6: positions 0 to 2 are
	 * cars, 3 is the delimiter, and 4 and 5 map to attached rows 0 and 1.
	 */
	private class CarSpinnerAdapter extends BaseAdapter {
		/**
		 * Used as the view tag key that records which row type a drop-down view was built for.
		 */
		private final int ITEM_VIEW_TYPE = Integer.MAX_VALUE - 1;
		private int carItemCount = 0;
		private int delimiterPosition = -1;

		/**
		 * Converts a spinner position to an attached-adapter index by skipping the cars and the
		 * delimiter; with 3 cars, position 4 gives 4 - 3 - 1 = 0.
		 */
		private int getAlignedPosition(int pos) {
			return pos - carItemCount - 1;
		}

		@Override
		public int getCount() {
			// carItemCount is refreshed here as a side effect, and the other methods rely on
			// getCount having run first.
			carItemCount = DeviceManager.getInstance().size();

			// Without attached rows there is no delimiter, and the count is just the cars.
			if (mAttachedCarAdapter == null || mAttachedCarAdapter.getCount() < 1) {
				return carItemCount;
			}

			delimiterPosition = carItemCount;

			return 1 + carItemCount + mAttachedCarAdapter.getCount();
		}

		public int getCarItemsCount() {
			return carItemCount;
		}

		@Override
		public Object getItem(int position) {

			try {
				if (position < carItemCount) {
					return DeviceManager.getInstance().get(position);
				} else if (position == carItemCount) {
					// The delimiter row has no item.
					return null;
				} else {
					return mAttachedCarAdapter.getItem(getAlignedPosition(position));
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				VayoLog.log(Level.SEVERE, "Requested position: " + position + " carItemCount: " + carItemCount, e, AbstractSideBarActivity.class.getSimpleName());
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			if (position <= carItemCount) {
				return position;
			} else {
				final int x = getAlignedPosition(position);

				return mAttachedCarAdapter == null ? x : mAttachedCarAdapter.getItemId(x);
			}
		}

		/**
		 * Finds the index of the device by comparing ids against DeviceManager's list. A null
		 * device or one that is not found gives 0, the first car.
		 */
		public int getItemPosition(Device device) {
			DeviceManager dm = DeviceManager.getInstance();
			if (device == null || dm == null) {
				return 0;
			}

			for (int i = 0; i < dm.size(); i++) {
				if (dm.get(i).getId() == (device.getId())) {
					return i;
				}
			}

			return 0;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {

			if (rowView == null) {
				rowView = getApp().getWrappedLayoutInflater(AbstractSideBarActivity.this).inflate(R.layout.spinner_layout, null);
			}

			TextView tv = (TextView) rowView;

			// The closed spinner always shows the alias of the selected device, whatever position
			// is asked for; with nothing selected the text is left as it was.
			Device device = (Device) mCarSpinner.getSelectedItem();

			if (device != null) {
				tv.setText(device.getAlias());
			}

			tv.setTypeface( Font.getFromStyle(getBaseContext(), R.style.FontStyle_CarSpinner_Title).getTypeFace(getAssets()) );

			return rowView;
		}

		@Override
		public View getDropDownView(final int position, View rowView, ViewGroup parent) {
			View retVal = null;

			// A recycled view built for another row type is thrown away, since a car row cannot be
			// reused as the delimiter or an attached row.
			if (rowView != null && (int) rowView.getTag(ITEM_VIEW_TYPE) != getItemViewType(position)) {
				rowView = null;
			}

			if (position < carItemCount) {
				CheckedTextView checkedTextView;

				if (rowView == null) {
					rowView = getApp().getWrappedLayoutInflater(AbstractSideBarActivity.this).inflate(R.layout.spinner_checked_item_layout, null);
				}

				checkedTextView = (CheckedTextView) rowView;

				checkedTextView.setText(((Device) getItem(position)).getAlias());
				checkedTextView.setChecked(mCarSpinner.getSelectedItemPosition() == position);
				// The selected car is drawn with the selected font style and the others with the
				// regular one.
				checkedTextView.setTypeface(
						(mCarSpinner.getSelectedItemPosition() == position)
								? Font.getFromStyle(getBaseContext(), R.style.FontStyle_CarSpinner_Item_Selected).getTypeFace(getAssets())
								: Font.getFromStyle(getBaseContext(), R.style.FontStyle_CarSpinner_Item).getTypeFace(getAssets())
				);
				retVal = rowView;
			} else if (position == delimiterPosition) {

				if (rowView == null) {
					rowView = new View(AbstractSideBarActivity.this);
					rowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}

				// The delimiter background is set on every call, so a recycled delimiter view is
				// always redrawn.
				rowView.setBackground(getResources().getDrawable(R.drawable.spinner_delimeter));

				rowView.setClickable(false);
				rowView.setFocusable(false);
				rowView.setFocusableInTouchMode(false);
				retVal = rowView;
			} else {
				retVal = mAttachedCarAdapter.getView(getAlignedPosition(position), rowView, parent);

				// Attached rows bypass spinner selection. The listener receives the row's index in
				// the attached adapter, and the popup is closed by hand because no selection
				// takes place.
				retVal.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mAttachedItemClickListener != null) {
							int pos = mSpinnerAdapter.getAlignedPosition(position);

							mAttachedItemClickListener.onItemClick(mCarSpinner, v, pos, pos);
						}
						mCarSpinner.close( v.getRootView() );
					}
				});

			}

			retVal.setTag(ITEM_VIEW_TYPE, getItemViewType(position));

			return retVal;
		}

		@Override
		public int getViewTypeCount() {

			// One type when there are no attached rows; otherwise car rows, the delimiter and
			// every type of the attached adapter.
			return mAttachedCarAdapter == null || mAttachedCarAdapter.getCount() < 1
					? 1 : 2 + mAttachedCarAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			try {
				if (position < carItemCount) {
					// Car and delimiter rows get two distinct fixed values. Attached rows use
					// their own adapter's types, and any failure gives -1.
					return Integer.MIN_VALUE + 1;
				} else if (position == delimiterPosition) {
					return Integer.MIN_VALUE + 2;
				} else {
					return mAttachedCarAdapter.getItemViewType(getAlignedPosition(position));
				}
			} catch (Exception e){
				return -1;
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// Only car rows are selectable, so the delimiter and attached rows never become the
			// spinner selection.
			return position < carItemCount ? true : false;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * Handles drawer row clicks. Settings toggles, reset, ads, panic and OBD rows act in place and
	 * return with the drawer open. Navigation rows set a target on the intent and fall through to
	 * closing the drawer and starting it, finishing this screen unless it is the task root.
	 */
	private OnItemClickListener mMenuItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Intent i = new Intent();

			boolean canEditSettings = DeviceManager.getInstance().getSelectedDevice() == null ?
					false :
					DeviceManager.getInstance().getSelectedDevice().canEditSettings();

			final MenuListItem item = MenuListItem.getByIndex(position);

			if(item == null){
				setDrawerState(false);
				startActivity(i, true);
				return;
			}

			switch (item) {
				case NOTIFICATIONS_STATE:
					AppSettingsTransport transport = PelraNoApp.getInstance().getAppSettingsTransport();
					// Events notifications require a device that can edit settings; SMS
					// notifications below only require loaded settings.
					if (transport != null && canEditSettings) {
						// The request carries only the flipped value; on success the private
						// updateSettings flips the cached flag for this item.
						AppSettingsTransport request = new AppSettingsTransport();
						request.setAreEventsEnabled(!transport.getAreEventsEnabled());
						updateSettings(request, item);
					}
					return;
				case SMS_NOTIFICATIONS_STATE:
					transport = PelraNoApp.getInstance().getAppSettingsTransport();
					if (transport != null) {
						AppSettingsTransport request = new AppSettingsTransport();
						request.setAreSMSEnabled(!transport.getAreSMSEnabled());
						updateSettings(request, item);
					}
					return;
				case WIFI:
					i.setClass(AbstractSideBarActivity.this, WifiConfigActivity.class);
					break;

				case RESET_SETTINGS:
					VTracker.getInstance().action("SideBar", "Reset Settings");

					// One provider uses a separate reset screen; all others confirm in a dialog
					// and send the reset transaction directly.
					if (PelraNoApp.getInstance().getSettings().getProvider() == CarODBSettings.Provider.PELEPHONE) {
						AbstractSideBarActivity.this.startActivity(new Intent(AbstractSideBarActivity.this, ResetActivity.class));
					} else {
						getApp().getDialogBuilder().setTitleTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.side_bar_approve_reset_title))
								.setBodyTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.side_bar_approve_reset_message))
								.setPositiveButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.ok))
								.setNegativeButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.cancel))
								.setClickListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// -1 is DialogInterface.BUTTON_POSITIVE; any other button
										// only dismisses the dialog.
										if (-1 == i) {
											new ResetDeviceProfileTransaction(DeviceManager.getInstance().getSelectedDevice().getId(), new IAppConnection<IRequestContainer, BaseObjectWrapperResponse>() {
												@Override
												public void onConnectionStart(AbstractAppTransaction<IRequestContainer, BaseObjectWrapperResponse> transaction) {
												}

												@Override
												public void onConnectionError(AbstractAppTransaction<IRequestContainer, BaseObjectWrapperResponse> transaction, ResponseError error, Exception e) {
												}

												@Override
												public void onConnectionEnd(AbstractAppTransaction<IRequestContainer, BaseObjectWrapperResponse> transaction) {
													// After a successful reset the selected car is
													// re-run through onCarSelection so menu and settings
													// reload, unless the activity is finishing.
													if (DeviceManager.getInstance().getSelectedDevice() != null && !isFinishing()) {
														onCarSelection(DeviceManager.getInstance().getSelectedDevice());
													}
												}

												@Override
												public void onConnectionAborted(AbstractAppTransaction<IRequestContainer, BaseObjectWrapperResponse> transaction) {
												}
											}).connect();
										}
										dialogInterface.dismiss();
									}
								}).build(AbstractSideBarActivity.this).show();
					}
					return;
				case UPDATE_VERSION:
					i.setClass(AbstractSideBarActivity.this, FotaActivity.class);
					break;
				case LANGUAGE:
					i.setClass(AbstractSideBarActivity.this, LanguageSettingsActivity.class);
					break;
				case ABOUT:
					if (PelraNoApp.getInstance().getSettings().getProvider() == CarODBSettings.Provider.PELEPHONE) {
						i.setClassName(AbstractSideBarActivity.this, "com.galravo.pelrano.UI.AboutActivityPelephone");
					} else {
						i.setClassName(AbstractSideBarActivity.this, "com.galravo.pelrano.UI.AboutActivity");
					}

					break;
				case TOS_AND_PRIVACY_POLICY:
					i.setClass(AbstractSideBarActivity.this, TosAndPrivacyActivity.class);
					break;
				case DEVICE_MANAGEMENT:
					// Builds an implicit intent whose action is the app's resource package name
					// followed by ".DeviceManagement".
					i.setAction( getResources().getResourcePackageName( R.string.ok ) + ".DeviceManagement" );
					break;
				case HELP:
					i.setClass(AbstractSideBarActivity.this, FaqActivity.class);
					i.putExtra("EXTRA_IS_FROM_PAIRING", false);
					break;
				case GUARD:
					// Devices that cannot edit settings ignore the click, and the drawer stays
					// open.
					if (!canEditSettings) {
						return;
					}
					i.setClass(AbstractSideBarActivity.this, GuardEventsActivity.class);
					break;
				case ADDS_ENABLED:
					// The dialog text matches the current ads state, and on accept SetAdds sends
					// the opposite of that state; the row is redrawn once the call ends.
					new CustomDialog.Builder()
							.setBodyTextViewData(
									getApp().areAddsEnabled() ?
									TextBundleManager.getInstance().getByTextResourceID(R.string.side_bar_menu_dilaog_decline_marketing) :
									TextBundleManager.getInstance().getByTextResourceID(R.string.side_bar_menu_dilaog_accept_marketing))
							.setPositiveButtonData(TextBundleManager.getInstance().getByTextResourceID( R.string.accept ))
							.setNegativeButtonData(TextBundleManager.getInstance().getByTextResourceID( R.string.cancel ))
							.setClickListener(
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.dismiss();
											if (-1 == i) {
												new SetAdds(
														!getApp().areAddsEnabled(),
														new IAppConnection<SetAdds, IResponseDataType>() {
															@Override
															public void onConnectionStart(AbstractAppTransaction<SetAdds, IResponseDataType> transaction) {

															}

															@Override
															public void onConnectionError(AbstractAppTransaction<SetAdds, IResponseDataType> transaction, ResponseError error, Exception e) {
																VayoLog.log(Level.WARNING, "Error on changing adds state", e, AbstractSideBarActivity.class.getSimpleName());
															}

															@Override
															public void onConnectionEnd(AbstractAppTransaction<SetAdds, IResponseDataType> transaction) {
																mListAdapter.notifyDataSetChanged();
															}

															@Override
															public void onConnectionAborted(AbstractAppTransaction<SetAdds, IResponseDataType> transaction) {

															}
														})
														.connect();
											}
										}
									}
							).build(AbstractSideBarActivity.this)
							.show();
					return;
				case PANIC_BUTTON:
					panic();
					return;
				case NOTIFICATIONS:
					i.setClass(AbstractSideBarActivity.this, InboxActivity.class);
					break;
				case WIDGETS:
					i.setClass(AbstractSideBarActivity.this, DashBoardActivity.class);
					break;
				case READ_OBD_DATA:
					final AppSettingsTransport settings = PelraNoApp.getInstance().getAppSettingsTransport();
					if (settings != null) {
						// Turning OBD reading off needs confirmation; turning it on is sent
						// immediately.
						if (settings.isOBDEnabled()) {
							getApp().getDialogBuilder()
									.setBodyTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.side_bar_read_obd_data_message))
									.setPositiveButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.ok))
									.setNegativeButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.cancel))
									.setClickListener(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											if (i == -1) {
												AppSettingsTransport newSettings = new AppSettingsTransport();
												newSettings.setOBDEnabled(false);
												updateSettings(newSettings, item);
											}
											dialogInterface.dismiss();
										}
									})
									.build(AbstractSideBarActivity.this).show();
						} else {
							AppSettingsTransport newSettings = new AppSettingsTransport();
							newSettings.setOBDEnabled(true);
							updateSettings(newSettings, item);
						}
					}
					return;
				case ADVANCED_SETTINGS:
					i.setClass(AbstractSideBarActivity.this, AdvancedSettingsActivity.class);
					break;
			}
			setDrawerState(false);
			startActivity(i, true);
		}
	};

	/**	SIDE BAR MENU ITEMS LABELS */
	public static enum MenuListItem {
		NOTIFICATIONS (R.drawable.ico_side_bar_notifications, 	R.string.side_bar_menu_1_notifications,			true),
		PANIC_BUTTON (R.drawable.ico_side_bar_panic_button,        R.string.side_bar_header_punic, 				true),
		WIFI (R.drawable.ico_side_bar_wifi, 					R.string.side_bar_menu_1_wifi,                  true),
		NOTIFICATIONS_STATE (R.drawable.ico_side_bar_notifications_state, R.string.side_bar_menu_1_notifications_state,	true),
		SMS_NOTIFICATIONS_STATE (R.drawable.ico_side_bar_sms_state, 	R.string.side_bar_menu_1_sms_state,             true),
		GUARD (R.drawable.ico_side_bar_sms_state, 	R.string.side_bar_menu_list_guard,             true),
		WIDGETS (R.drawable.ico_side_bar_widgets, 				R.string.side_bar_menu_1_widgets,               true),
		DEVICE_MANAGEMENT (R.drawable.ico_side_bar_menu_device_management, 				R.string.side_bar_menu_list_2_device_management,		true),
		LANGUAGE (R.drawable.ico_side_bar_menu_language, 				R.string.side_bar_menu_list_language,		true),
		RESET_SETTINGS (R.drawable.ico_side_bar_menu_reset, 				R.string.side_bar_menu_list_2_reset_settings,	true),
		HELP (R.drawable.ico_side_bar_help, 					R.string.side_bar_menu_1_help,                  true),
		UPDATE_VERSION (0, 	R.string.side_bar_menu_list_2_update_version,				true),
		TOS_AND_PRIVACY_POLICY (0, 	R.string.side_bar_menu_list_tos_and_privacy,				true),
		/**
		 * The only entry declared disabled, and onCreate also keeps it disabled, so it stays out
		 * of the visible list.
		 */
		READ_OBD_DATA (R.drawable.ico_side_bar_sms_state, R.string.side_bar_menu_list_read_obd_data,false),
		ADDS_ENABLED( R.drawable.ico_menu_arrow, R.string.side_bar_menu_list_adds, true),
		ADVANCED_SETTINGS( R.drawable.ico_menu_arrow, R.string.side_bar_menu_list_advanced, true),
		ABOUT (0, 	R.string.side_bar_menu_list_2_about,				true);

		/**
		 * Rebuilt from declaration order by updateVisibleList; row positions in the drawer index
		 * into this list.
		 */
		private static ArrayList<MenuListItem> visibleList = new ArrayList<MenuListItem>();

		static {
			// Builds the initial list when the enum class loads, before any onCreate adjusts the
			// flags.
			updateVisibleList();
		}

		public final int drawableResource;
		public final int textResource;

		private boolean visible;
		private boolean isEnabled;

		private MenuListItem(int drawable, int text, boolean enabled) {
			drawableResource = drawable;
			textResource = text;
			isEnabled = enabled;
			visible = true;
		}

		/**
		 * Out-of-range positions give null instead of throwing; callers treat null as no item.
		 */
		public static MenuListItem getByIndex(int i) {
			try {
				return visibleList.get(i);
			} catch (Exception ex) {
				return null;
			}
		}

		public static int getVisibleSize() {
			return visibleList.size();
		}

		/**
		 * Also resets the visible flag to true, undoing any earlier setVisible(false).
		 */
		public void setEnabled(boolean enabled) {
			isEnabled = enabled;
			visible = true;
		}

		public void setVisible(boolean visibility) {
			visible = visibility;
		}

		/**
		 * An item is listed only when it is both enabled for the provider and visible for the
		 * current device.
		 */
		public boolean isVisible() {
			return isEnabled && visible;
		}

		/**
		 * Rebuilds the visible list, then redraws the adapter if one is given.
		 */
		public static void updateAdapter(ListAdapter adapter) {
			updateVisibleList();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		private static void updateVisibleList() {
			visibleList.clear();
			for (MenuListItem item : MenuListItem.values()) {
				if (item.isVisible()) {
					visibleList.add(item);
				}
			}
		}
	}

	/**
	 * Subclasses override to hide the car selector at startup.
	 */
	protected boolean isCarSelectionViewAvailableByDefault() {
		return true;
	}

	/**
	 * When true, onCreate restarts the app if no device is selected; subclasses that can run
	 * without a car return false.
	 */
	protected boolean isSelectedCarEssential() {
		return true;
	}

	protected static void purgeAnnoyerTaskIfNeeded() {
	}

	/**
	 * Schedules the profile-completion prompt only for a device that passes isToAnnoy.
	 */
	private void executePropertiesAnnoyerIfNeeded(final Device device) {
		if (device != null && isToAnnoy(device)) {
			executePropertiesAnnoyer(device);
		}
	}

	private void executePropertiesAnnoyer(final Device device) {
		final long deviceID = device.getId();
		// Cancels any pending timer, even one from another activity, so at most one prompt is
		// scheduled at a time.
		if (mPropertiesAnnoyerTask != null) {
			mPropertiesAnnoyerTask.cancel();
			mPropertiesAnnoyerTask.purge();
		}
		mPropertiesAnnoyerTask = new Timer("propertiesAnnoyer");
		// Runs on the timer thread after the configured delay and only broadcasts the action. Only
		// a started activity is registered to receive it, and the prompt starts there on the main
		// thread. Nothing is sent if the device has been removed by then.
		mPropertiesAnnoyerTask.schedule(new TimerTask() {
			@Override
			public void run() {
				if (DeviceManager.getInstance().getDeviceByID(deviceID) != null) {
					LocalBroadcastManager.getInstance(AbstractSideBarActivity.this).sendBroadcast(new Intent(ACTION_EXECUTE_ANNOYER));
				}
			}
		}, getApp().getAppConfig().getAnnoyerShowingDelay());
	}

	/**
	 * Rechecks the currently selected device, which may differ from the one the timer was
	 * scheduled for.
	 */
	BroadcastReceiver mAnnoyerBroadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isToAnnoy(DeviceManager.getInstance().getSelectedDevice())) {
				AbstractSideBarActivity.this.annoyerLogic(DeviceManager.getInstance().getSelectedDevice());
			}
		}
	};

	/**
	 * Shows the profile screen for the device and records the current time under the prefix plus
	 * device id, which restarts the waiting period in isToAnnoy. Errors are logged instead of
	 * thrown.
	 */
	private void annoyerLogic(final Device device) {
		try {

			if (!isToAnnoy(device)) {
				return;
			}

			Intent intent = new Intent(AbstractSideBarActivity.this, CarProfileAnnoyingActivity.class);
			intent.putExtra("EXTRA_CAR_DATA", device);
			AbstractSideBarActivity.this.startActivity(intent);
			getApp().getDefSharedPreferences()
					.edit()
					.putLong(ANNOYER_SHARED_PREF_PREFIX + device.getId(), System.currentTimeMillis())
					.apply();

		} catch (Exception ex) {
			VayoLog.log(Level.SEVERE, "Unable to execute properties annoyer logic", ex, AbstractSideBarActivity.class.getSimpleName());
		}
	}

	/**
	 * A device qualifies only if it is non-null and owned by the user. Its last prompt must be at
	 * least the configured delay in the past; a device never prompted reads a stored time of 0. At
	 * least one profile field must also be missing.
	 */
	protected boolean isToAnnoy(final Device device) {
		if (device == null) {
			return false;
		}

		if (!device.isOwner()) {
			VayoLog.log(Level.INFO, "Don't annoy cause device " + device.getId() + " is not owned by the user.", AbstractSideBarActivity.class.getSimpleName());
			return false;
		}

		long lastUploadTime = getApp().getDefSharedPreferences().getLong(ANNOYER_SHARED_PREF_PREFIX + device.getId(), 0);

		if (System.currentTimeMillis() - lastUploadTime < getApp().getAppConfig().getAnnoyerDelayInMillis()) {
			VayoLog.log(Level.INFO, "Don't annoy cause last annoyer delay time did not passed yet " + getApp().getAppConfig().getAnnoyerDelay() + " days", AbstractSideBarActivity.class.getSimpleName());
			return false;
		}

		if (!isAnyFieldsLeftToFill(device)) {
			VayoLog.log(Level.INFO, "Don't annoy cause no fields left to fill", AbstractSideBarActivity.class.getSimpleName());
			return false;

		}
		return true;
	}

	/**
	 * True as soon as manufacturer, model, production year, engine volume or mileage is empty, or
	 * the fuel type is NDEF; otherwise false.
	 */
	private boolean isAnyFieldsLeftToFill(Device device) {

		if (device == null) {
			return false;
		}


		if (TextUtils.isEmpty(device.getManufacturer())) {
			return true;
		} else if (TextUtils.isEmpty(device.getModel())) {
			return true;
		} else if (TextUtils.isEmpty(device.getCarModelProductionYear())) {
			return true;
		} else if (TextUtils.isEmpty(device.getEngineVolume())) {
			return true;
		} else if (TextUtils.isEmpty(device.getCarMileage())) {
			return true;
		} else if (device.getFuelType() == Device.FuelType.NDEF) {
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and only leaves the screen on a second press.
		if (mDrawerLayout.isDrawerOpen(mDrawerPage)) {
			mDrawerLayout.closeDrawer(mDrawerPage);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * False while a settings reload is in flight; the menu adapter uses it to disable the settings
	 * toggle rows.
	 */
	private boolean mSettingsAvailable = true;

	/**
	 * Sends a settings change. On success the cached flag for the given item is inverted rather
	 * than copied from the request, and a guard config in the request is copied into the cached
	 * guard config. Errors and aborts leave the cache untouched, so the toggle keeps showing the
	 * old state.
	 */
	private void updateSettings(final AppSettingsTransport updatedTransport, final MenuListItem item) {
		new SetSettingsTransaction(updatedTransport, new IAppConnection<AppSettingsTransport, BaseObjectWrapperResponse>() {

			@Override
			public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport, BaseObjectWrapperResponse> abstractAppTransaction) {

			}

			@Override
			public void onConnectionError(AbstractAppTransaction<AppSettingsTransport, BaseObjectWrapperResponse> abstractAppTransaction, ResponseError responseError, Exception e) {

			}

			@Override
			public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport, BaseObjectWrapperResponse> abstractAppTransaction) {
				try {

					if (item != null) {
						switch (item) {
							case NOTIFICATIONS_STATE:
								PelraNoApp.getInstance().getAppSettingsTransport().setAreEventsEnabled(!PelraNoApp.getInstance().getAppSettingsTransport().getAreEventsEnabled());
								break;
							case SMS_NOTIFICATIONS_STATE:
								PelraNoApp.getInstance().getAppSettingsTransport().setAreSMSEnabled(!PelraNoApp.getInstance().getAppSettingsTransport().getAreSMSEnabled());
								break;
							case READ_OBD_DATA:
								PelraNoApp.getInstance().getAppSettingsTransport().setOBDEnabled(!PelraNoApp.getInstance().getAppSettingsTransport().isOBDEnabled());
								break;
						}
					}
					if (updatedTransport.getGuardConfig() != null) {
						PelraNoApp.getInstance().getAppSettingsTransport().getGuardConfig().enabled = updatedTransport.getGuardConfig().enabled;
					}
					mListAdapter.notifyDataSetChanged();
				} catch (IllegalStateException ex) {
				}
			}

			@Override
			public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport, BaseObjectWrapperResponse> abstractAppTransaction) {

			}
		}).connect();
	}

	/**
	 * Without the call permission, requests it; the result handler calls this again on grant. With
	 * permission, dials the number stored in the text bundle under a fixed id, and does nothing if
	 * that text is empty.
	 */
	private void panic() {

		if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CALL_PHONE},
					PERMISSION_REQUEST_CALL_PHONE);
		} else {
			CharSequence phone = TextBundleManager.getInstance().getByOriginalID(10127);
			if (!TextUtils.isEmpty(phone)) {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + phone));
				startActivity(intent);
			}
		}
	}

	/**
	 * Disabling the guard is sent at once; enabling it first asks for confirmation. The item is
	 * null, so only the guard config copy in updateSettings updates the cache.
	 */
	private void setGuardEnabled(final boolean enabled) {
		AppSettingsTransport newTransport = new AppSettingsTransport();
		newTransport.setGuardConfig(new GuardConfig(enabled));

		if (!enabled){
			updateSettings(newTransport, null);
		} else {
			new CustomDialog.Builder()
					.setPositiveButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.ok))
					.setNegativeButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.cancel))
					.setBodyTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.side_bar_header_guard_dialog_message))
					.setClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (-1 == i) {
								updateSettings(newTransport, null);
							}
							dialogInterface.dismiss();
						}
					})
					.build(AbstractSideBarActivity.this)
					.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSION_REQUEST_CALL_PHONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					panic();
				}
			}
		}
	}
}
