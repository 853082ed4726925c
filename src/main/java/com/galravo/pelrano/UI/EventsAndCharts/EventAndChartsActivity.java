/*
 * Hosts two tabs, event alerts and charts, for one event category read from the intent, and
 * switches between them with a bottom navigation bar. onContentReady sets titles and fonts for the
 * category, selects the alerts tab, then applies any tab and event type the intent requests.
 * showTab creates each fragment on first use and reuses it afterwards. Inherited settings
 * callbacks feed the alerts fragment its events and progress indicator, and a device change
 * refreshes the charts.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import activity.AbstractSideBarActivity;
import activity.BaseFragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.Event;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;

import font.CustomFontSpan;
import font.FontManager;

import logging.LogWriter;

import java.util.logging.Level;

public class EventAndChartsActivity extends AbstractSideBarActivity implements
        BottomNavigationView.OnNavigationItemSelectedListener {
	/**
	 * Intent extra key for the required EventCategory; the same key is used when writing the saved
	 * state.
	 */
	public static String groupTypeExtraKey = "EXTRA_EVENT_GROUP_TYPE";
	/**
	 * Intent extra key for the menu id of the tab to open after start-up.
	 */
	public static String openMenuExtraKey  = "EXTRA_OPEN_MENU";

	private BottomNavigationView bottomNav = null;
	private FrameLayout fragmentHolder = null;

	/**
	 * Each is created the first time its tab is selected and kept for the activity's lifetime, so
	 * later tab switches reuse the same instance.
	 */
	private EventsFragment alertsFragment = null;
	private ChartsPagerFragment statsFragment = null;

	private EventCategory groupType = null;
	/**
	 * Menu id of the tab shown last, or -1 before any tab is shown; used to detect a switch from
	 * stats back to alerts.
	 */
	private int currentMenuId = -1;

	private void openEventFromIntent() {
		// An unknown or missing menu id gives -1. Selecting it then changes nothing and the event type
		// is not applied.
		int menuId = getIntent().getIntExtra(openMenuExtraKey, -1);
		// Selecting an item triggers onNavigationItemSelected, so for a known id the matching
		// fragment exists before the event type is applied below.
		bottomNav.setSelectedItemId(menuId);
		// Removed so that a later read of this intent does not select the tab again.
		getIntent().removeExtra(openMenuExtraKey);

		// Open the event type passed in the intent, if any
		try {
			Event.Type eventType = (Event.Type) getIntent().getSerializableExtra("EXTRA_OPEN_EVENT_TYPE");
			if(eventType == null)
				return;

			// The alerts tab opens the event type directly, while the charts tab selects the page
			// for that event.
			switch (menuId) {
				case R.id.car_mechanic_menu_alert:
					if(alertsFragment != null)
						alertsFragment.openEventType(eventType);
					break;
				case R.id.car_mechanic_menu_stats:
					if(statsFragment != null)
						statsFragment.selectPageForEvent(eventType);
					break;
			}
		} catch (ClassCastException e){
			LogWriter.logException(Level.SEVERE, "Incorrect class type passed for eventType", e);
		}
	}

	/**
	 * Returns false for any id other than the two tabs, which leaves the selection unchanged and
	 * skips the transaction. The holder's content is replaced on every call, even when the same
	 * tab is chosen again.
	 */
	private boolean showTab(int id) {
		BaseFragment targetFragment;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		switch (id) {
			case R.id.car_mechanic_menu_alert:
				if (alertsFragment == null)
					alertsFragment = EventsFragment.newInstance(groupType);
				targetFragment = alertsFragment;
				break;
			case R.id.car_mechanic_menu_stats:
				if (statsFragment == null)
					statsFragment = ChartsPagerFragment.newInstance(groupType);
				targetFragment = statsFragment;
				break;
			default:
				return false;
		}

		transaction.replace(R.id.car_mechanic_fragment_holder, targetFragment);
		transaction.commit();

		// Refresh the settings when switching from the stats tab back to the alerts tab
		if (currentMenuId == R.id.car_mechanic_menu_stats && id == R.id.car_mechanic_menu_alert)
			fetchAppSettings();

		currentMenuId = id;
		return true;
	}

	@Override
	protected boolean isCarSelectionShown() {
		return true;
	}

	@Override
	protected void onDeviceSelected(Device device) {
		super.onDeviceSelected(device);
		// Charts are refreshed only if the stats tab has been opened, since that fragment is
		// created lazily.
		if (statsFragment!=null) statsFragment.refreshCharts();
	}

	@Override
	protected void onContentReady(Bundle savedInstanceState) {
		// A missing category is a caller error and stops start-up with an exception.
		groupType = (EventCategory)getIntent().getSerializableExtra(groupTypeExtraKey);
		if (groupType == null)
			throw(new RuntimeException("startActivity must set EXTRA_EVENT_GROUP_TYPE"));
		setContentView(R.layout.events_and_charts_activity);

		bottomNav = (BottomNavigationView)findViewById(R.id.car_mechanic_bottom_menu);
		Menu menu = bottomNav.getMenu();

		switch (groupType) {
			case CAR_MECHANIC:
				setTitle(R.string.car_mechanic_activity_title);
				menu.findItem(R.id.car_mechanic_menu_alert).setTitle(TextBundleManager.getInstance().getText2(R.string.car_mechanic_bottom_menu_alerts));
				menu.findItem(R.id.car_mechanic_menu_stats).setTitle(TextBundleManager.getInstance().getText2(R.string.car_mechanic_bottom_menu_performance));
				break;
			case SAFETY_AND_CAUTION:
				setTitle(R.string.safety_activity_title);
				menu.findItem(R.id.car_mechanic_menu_alert).setTitle(TextBundleManager.getInstance().getText2(R.string.safety_caution_driver_alerts));
				menu.findItem(R.id.car_mechanic_menu_stats).setTitle(TextBundleManager.getInstance().getText2(R.string.safety_caution_driver_behavior));
				break;
		}

		FontManager fm = FontManager.getInstance(this);
		// Each title is wrapped in a span covering its full length, so the bottom bar draws it in
		// the font that FontManager supplies.
		for (int i = 0; i < menu.size(); i++) {
			SpannableString mNewTitle = new SpannableString(menu.getItem(i).getTitle());
			mNewTitle.setSpan(new CustomFontSpan(getAssets(), fm), 0, mNewTitle.length(), 0);
			menu.getItem(i).setTitle(mNewTitle);
		}

		// The listener must be set before the alerts item is selected; otherwise that selection
		// would not call showTab and no fragment would be shown.
		bottomNav.setOnNavigationItemSelectedListener(this);
		bottomNav.setSelectedItemId(R.id.car_mechanic_menu_alert);
		fragmentHolder = (FrameLayout)findViewById(R.id.car_mechanic_fragment_holder);

		openEventFromIntent();
	}

    @Override
	protected int getTutorialLayoutId() {
		// The group's own tutorial layout is used only after onContentReady has set groupType;
		// otherwise the inherited layout is used.
		if(groupType != null) {
			switch (groupType) {
				case CAR_MECHANIC:
					return R.layout.car_mechanic_tutorial;
				case SAFETY_AND_CAUTION:
					return R.layout.safty_and_caution_tutorial;
			}
		}
		return super.getTutorialLayoutId();
    }

    @Override
	protected boolean shouldShowTutorial() {
		// Each group's flag is read and then cleared at once, so the first call for a group
		// returns true and every later call returns false. For example, CAR_MECHANIC on a fresh
		// install shows its tutorial once. Keys join the class name with a group suffix, so the
		// two groups are tracked separately.
		boolean firstTime = false;
		if(groupType != null) {
			switch (groupType) {
				case CAR_MECHANIC:
					firstTime = getSharedPreferences("EventsTutorial", Context.MODE_PRIVATE).getBoolean(this.getClass().getName() + "mech", true);
					getSharedPreferences("EventsTutorial", Context.MODE_PRIVATE).edit().putBoolean(this.getClass().getName() + "mech", false).apply();
					break;
				case SAFETY_AND_CAUTION:
					firstTime = getSharedPreferences("EventsTutorial", Context.MODE_PRIVATE).getBoolean(this.getClass().getName() + "safety", true);
					getSharedPreferences("EventsTutorial", Context.MODE_PRIVATE).edit().putBoolean(this.getClass().getName() + "safety", false).apply();
					break;
			}
		}
        return firstTime;
    }


	// App settings callbacks
	@Override
	protected void onSettingsError(ResponseError error, Exception exception){
		super.onSettingsError(error, exception);
		if (alertsFragment != null) alertsFragment.setProgressVisible(false);
	}

	@Override
	protected void onSettingsStart() {
		super.onSettingsStart();
		if (alertsFragment != null) alertsFragment.setProgressVisible(true);
	}

	@Override
	protected void onSettingsReceived(AppSettingsTransport settings) {
		// Fresh settings replace the alerts fragment's event list and close its advanced dialog
		// before the progress indicator is hidden.
		super.onSettingsReceived(settings);
		if (alertsFragment != null) {
			alertsFragment.updateEvents(settings.getEvents());
			alertsFragment.dismissAdvancedFragment();
			alertsFragment.setProgressVisible(false);
		}
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		return showTab(item.getItemId());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(groupTypeExtraKey, groupType);
	}
}
