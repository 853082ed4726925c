/*
 * Shows one category of vehicle events as a list and turns a tap on a row into either an immediate
 * on/off toggle, a dialog, another screen, or a detail fragment that edits the event. Two lists
 * are kept: events, which the adapter shows, and displayedEvents, a separate list that becomes
 * events again when a settings upload fails or is aborted. Detail fragments edit a copy of their
 * event and hand it back through sendEvents; the upload callback lets the detail fragment swap its
 * copy into events with replaceEvent, then resetDisplayedEvents makes that list the new fallback.
 * The category has to be set, by newInstance or from the arguments, before events are filtered or
 * the title is chosen.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pelephone.car_obd.R;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.Event;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.CustomerDeleteTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.Protocol.Settigns.SetSettingsTransaction;
import com.galravo.pelrano.Protocol.TransactionCallback;
import com.galravo.pelrano.UI.FotaActivity;
import com.galravo.pelrano.UI.ResetActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventDialogFragment.EventCallback;

import app.device.transaction.ResetDeviceProfileTransaction;
import app.dialog.CustomDialog;
import activity.BaseFragment;
import logging.LogWriter;
import analytics.Analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;

/**
 * Also receives onAccepted from EventDialogFragment, which sends the accepted event on its own
 * without waiting for a result.
 */
public class EventsFragment extends BaseFragment implements EventCallback {
	
	private ListView eventsList = null;
	private ProgressBar progressBar = null;
	/**
	 * A separate list from events, rebuilt by setEvents and copied from events by
	 * resetDisplayedEvents; the transaction callbacks put it back in place of events when an
	 * upload fails or is aborted.
	 */
	private ArrayList<Event> displayedEvents = new ArrayList<>();
	/**
	 * The list the adapter reads from. replaceEvent writes into it, so after a detail screen
	 * returns it holds the edited copy while displayedEvents may still hold the old entry.
	 */
	private ArrayList<Event> events = new ArrayList<>();
	/**
	 * Decides which event types are kept, their order and the titles used; filterAndSort and
	 * onAttach dereference it, so it must be set before either runs.
	 */
	private EventCategory category = null;
	/**
	 * Reads events, not displayedEvents, so a reassignment of the events field shows up on the
	 * next notifyDataSetChanged.
	 */
	private final BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return events.size();
		}

		public Event getItem(int position) {
			return events.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		// Recycled rows keep the holder in the view tag; a new row gets a holder bound to the
		// category the fragment has at that moment.
		public View getView(int position, View convertView, ViewGroup parent) {
			EventViewHolder holder;
			if (convertView != null) {
				holder = (EventViewHolder) convertView.getTag();
			}
			else {
				LayoutInflater inflater = getApp().getInflater(getActivity());
				convertView = inflater.inflate(R.layout.event_item, null);
				holder = new EventViewHolder(convertView, category);
				convertView.setTag(holder);
			}

			holder.bindEvent(getItem(position));

			return convertView;
		}
	};

	/**
	 * Caches the row's child views so bindEvent can refresh a recycled row without searching the
	 * view tree again.
	 */
	private static class EventViewHolder {
		final EventCategory category;
		TextView titleView = null;
		TextView subtitleView = null;
		Button optionsButton = null;
		SwitchCompat switchView = null;

		private EventViewHolder(View view, EventCategory category) {
			this.category = category;
			titleView = view.findViewById(R.id.event_item_text);
			subtitleView = view.findViewById(R.id.event_item_subtext);
			optionsButton = view.findViewById(R.id.event_item_btn_options);
			// Focusable or clickable children inside a ListView row take the touch, so both
			// controls are made passive and every tap reaches the list's item click listener.
			optionsButton.setFocusable(false);
			optionsButton.setClickable(false);
			switchView = view.findViewById(R.id.event_item_switch);
			switchView.setFocusable(false);
			switchView.setClickable(false);
		}
		
		/**
		 * Sets title and subtitle from the category and type, shows an Active/Inactive label on
		 * the button, sets the switch, then updateControls chooses which of the two controls is
		 * visible.
		 */
		private void bindEvent(Event event) {
			titleView.setText(Event.Type.getTitleText(category, event.getType()));
			
			CharSequence subtitle = Event.Type.getSubtitleText(category, event.getType());
			if (subtitle != null) {
				subtitleView.setVisibility(View.VISIBLE);
				subtitleView.setText(subtitle);
			}
			else {
				subtitleView.setVisibility(View.GONE);
			}
			
			// An event with a sub event counts as on when either is enabled; for example a mileage
			// event that is disabled but whose sub event is enabled shows the active label.
			boolean isOn = event.getSubEvent() != null ? (event.isEnabled() || event.getSubEvent().isEnabled()) : event.isEnabled();
			optionsButton.setText(isOn ? TextBundleManager.getInstance().getText2(R.string.event_active) :
				TextBundleManager.getInstance().getText2(R.string.event_inactive));
			// Local events show no label on the button at all.
			if (event.isLocal()) optionsButton.setText(null);
			
			switchView.setEnabled(isDeviceOnline());
			switchView.setChecked(event.isEnabled());
			
			updateControls(event);
		}
		
		/**
		 * Picks the control per type: listed types get the options button that leads to another
		 * screen, every other type gets the switch that toggles in place.
		 */
		private void updateControls(Event event) {
			boolean useButton = false;
			switch (event.getType()) {
			case SPEED_EXCEEDING: useButton = true; break;
			case LOW_FUEL: useButton = true; break;
			case MILEAGE_QUOTA_EXCEEDED_ONCE: useButton = true; break;
			case MILEAGE_QUOTA_EXCEEDED_MULTIPLE: useButton = true; break;
			case OIL_CHANGE_BY_MILEAGE: useButton = true; break;
			case OIL_CHANGE_BY_TIME_VALUE: useButton = true; break;
			case INSURANCE_REMINDER: useButton = true; break;
			case CAR_LICENSE_REMINDER: useButton = true; break;
			case CAR_MAINTENANCE_REMINDER: useButton = true; break;
			case TIRE_REPLACEMENT_REMINDER: useButton = true; break;
			case RESET: useButton = true; break;
			case UPDATE: useButton = true; break;
			case HARSH_DRIVE_SETTINGS: useButton = true; break;
			case DELETE_MY_ACCOUNT: useButton = true; break;
			}
			
			// Harsh driving events open a settings screen only inside the harsh drive category
			if (category == EventCategory.HARSH_DRIVE) {
				switch (event.getType()) {
				case COURSE_RAPID_CHANGE: useButton = true; break;
				case RAPID_ACCELERATION: useButton = true; break;
				case BUMP_COLLISION: useButton = true; break;
				case EMERGENCY_BRAKE: useButton = true; break;
				}
			}
			
			// Exactly one of the two controls is visible for each row.
			optionsButton.setVisibility(useButton ? View.VISIBLE : View.GONE);
			switchView.setVisibility(useButton ? View.GONE : View.VISIBLE);
			switchView.setEnabled(isDeviceOnline());
		}
	};
	
	/**
	 * Callback from sendTransport to a detail fragment; isOk is true only from onConnectionEnd.
	 */
	private static interface EventUpdateListener {
		public void onEventUpdated(EventsFragment sender, boolean isOk);
	}
	
	
	private AppSettingsTransport buildTransportForEvents() {
		return buildTransport(events);
	}
	
	/**
	 * Collects only events marked as pending upload, plus any pending sub event as a separate
	 * entry, so an unchanged event is not sent. An OBD_ENABLE event with changes also sets the
	 * transport's OBD flag, whether or not it is pending upload.
	 */
	private AppSettingsTransport buildTransport(ArrayList<Event> events) {
		AppSettingsTransport transport = new AppSettingsTransport();
		ArrayList<Event> updatedEvents = new ArrayList<Event>();
		for (Event e : events) {
			if (e.isPendingUpload()) updatedEvents.add(e);
			if (e.getSubEvent() != null && e.getSubEvent().isPendingUpload()) updatedEvents.add(e.getSubEvent());
			if (e.getType() == Event.Type.OBD_ENABLE && e.hasChanges()) {
				transport.setOBDEnabled(e.isEnabled());
			}
		}
		transport.setEvents(updatedEvents);
		return transport;
	}
	
	/**
	 * A null varargs array yields an empty list, so the transport is built with no events rather
	 * than failing.
	 */
	private AppSettingsTransport buildTransportFor(Event... event) {
		return buildTransport(event != null ? new ArrayList<Event>(Arrays.asList(event)) : new ArrayList<Event>(0));
	}
	
	/**
	 * Each case either opens a detail fragment (kept in details and added at the end), starts an
	 * activity, shows a dialog, or toggles the event directly; the default case toggles, so any
	 * type not listed acts as a simple switch.
	 */
	private void onEventClicked(Event e) {
		BaseFragment details = null;
		switch (e.getType()) {
		
		case OIL_CHANGE_BY_MILEAGE: details = OilChangeEventFragment.create(this, e); break;
		case MILEAGE_QUOTA_EXCEEDED_ONCE: details = MileageEventFragment.create(this, e); break;
		case SPEED_EXCEEDING: 
			Intent intent = new Intent(getActivity(), SpeedSettingActivity.class);
			intent.putExtra(SpeedSettingActivity.EXTRA_EVENT, e);
			// Request code 1000 is the value onActivityResult checks to pick up the edited speed
			// event.
			startActivityForResult(intent, 1000);
		break;
		case LOW_FUEL: details = FuelEventFragment.create(this, e); break;
		
		case TIRE_REPLACEMENT_REMINDER: details = TireReminderFragment.create(this, e); break;
		case CAR_MAINTENANCE_REMINDER: details = MaintenanceReminderFragment.create(this, e); break;
		case CAR_LICENSE_REMINDER: details = LicenseReminderFragment.create(this, e); break;
		case INSURANCE_REMINDER: details = InsuranceReminderFragment.create(this, e); break;
		
		// The four harsh driving types open HarshDriveFragment only inside the harsh drive
		// category; in any other category they behave as plain toggles, matching the control
		// chosen in updateControls.
		case EMERGENCY_BRAKE: if (category == EventCategory.HARSH_DRIVE) details = HarshDriveFragment.create(this, category, e); else toggleEvent(e); break;
		case COURSE_RAPID_CHANGE: if (category == EventCategory.HARSH_DRIVE) details = HarshDriveFragment.create(this, category, e); else toggleEvent(e); break;
		case BUMP_COLLISION: if (category == EventCategory.HARSH_DRIVE) details = HarshDriveFragment.create(this, category, e); else toggleEvent(e); break;
		case RAPID_ACCELERATION: if (category == EventCategory.HARSH_DRIVE) details = HarshDriveFragment.create(this, category, e); else toggleEvent(e); break;
			
			
		case RESET: 
			resetSettings(); 
			break;
		case UPDATE: 
			openFota();
			break;
		
		// Opens a nested instance of this fragment for the harsh drive category. Its events are
		// filled right away from the app's settings transport; newInstance has already set the
		// category, so filterAndSort works even though the view does not exist yet.
		case HARSH_DRIVE_SETTINGS: details = EventsFragment.newInstance(EventCategory.HARSH_DRIVE);
			((EventsFragment)details).updateEvents(PelraNoApp.getInstance2().getSettingsTransport().getEvents());
			break;
		
		case DELETE_MY_ACCOUNT: confirmDeleteAccount(); break;
		
		// Needs the device online. Turning the event off, when it is currently enabled, asks for
		// confirmation first; turning it on toggles at once.
		case OBD_ENABLE: {
			if (!isDeviceOnline()) break;
			if (e.isEnabled()) {
				int body = R.string.side_bar_read_obd_data_message;
				getApp().getInflaterBuilder()
				.setMessage(TextBundleManager.getInstance().getText2(body))
				.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.side_bar_read_obd_data_ok))
				.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.side_bar_read_obd_data_cancel))
				.setClickListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							toggleEvent(e);
						}
						dialog.dismiss();
					}
				})
				.create(getContext()).show();
			}
			else {
				toggleEvent(e);
			}
		}
			break;
		
		default:
			toggleEvent(e);
			break;
		}
		
		// Detail fragments go into the events_fragment_advanced container and onto the back stack
		// under the event type's name, so the back button and popBackStack close them.
		if (details != null) {
			getActivity().getSupportFragmentManager()
			.beginTransaction()
			.add(R.id.events_fragment_advanced, details, e.getType().name())
			.addToBackStack(e.getType().name())
			.commit();
		}
	}
	
	/**
	 * For one provider value a separate reset screen is started; for the others a confirmation
	 * dialog starts a profile reset for the selected device, whose callbacks do nothing with the
	 * result.
	 */
	private void resetSettings() {
		Analytics.getInstance().action("SideBar", "Reset Settings");
		if (PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE)
			startActivity(new Intent(getContext(), ResetActivity.class));
		else {
			int title = R.string.side_bar_approve_reset_title;
			int body = R.string.side_bar_approve_reset_message;
			getApp().getInflaterBuilder()
			.setTitle(TextBundleManager.getInstance().getText2(title))
			.setMessage(TextBundleManager.getInstance().getText2(body))
			.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
			.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
			.setClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						new ResetDeviceProfileTransaction(DeviceManager.getInstance().getSelectedDevice().getId(), new TransactionCallback<RequestBody, ResponseWrapper>() {
							@Override public void onConnectionStart(AbstractAppTransaction<RequestBody, ResponseWrapper> a_) { }
							@Override public void onConnectionError(AbstractAppTransaction<RequestBody, ResponseWrapper> a_, ResponseError err_, Exception e_) { }
							@Override public void onConnectionAborted(AbstractAppTransaction<RequestBody, ResponseWrapper> a_) { }
							@Override public void onConnectionEnd(AbstractAppTransaction<RequestBody, ResponseWrapper> a_) {	}
						}).start2();
					}
					dialog.dismiss();
				}
			})
			.create(getContext()).show();
		}
	}
	
	/**
	 * Replaces the fallback with a new list holding the same Event objects as events, so later
	 * replaceEvent calls on events do not change it.
	 */
	private void resetDisplayedEvents() {
		displayedEvents = new ArrayList<Event>();
		displayedEvents.addAll(events);
	}
	
	/**
	 * Sends every pending change across the whole visible list without a listener, so no detail
	 * fragment is told about the result.
	 */
	private void sendSettings() {
		sendTransport(null, buildTransportForEvents());
	}
	
	/**
	 * Runs the upload asynchronously. On error or abort, events is set to the fallback list before
	 * the listener runs and the adapter is refreshed. On success, the listener runs first and only
	 * then is the fallback rebuilt, so the entry a detail fragment puts back with replaceEvent is
	 * included in the new fallback.
	 */
	private void sendTransport(final EventUpdateListener listener, AppSettingsTransport content) {
		new SetSettingsTransaction(content,
			new TransactionCallback<AppSettingsTransport, ResponseWrapper>() {
				@Override
				public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> a_) {
				}

				@Override
				public void onConnectionError(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> a_, ResponseError err_, Exception e_) {
					events = displayedEvents != null ? displayedEvents : new ArrayList<Event>();
					if (listener != null) listener.onEventUpdated(EventsFragment.this, false);
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> a_) {
					events = displayedEvents != null ? displayedEvents : new ArrayList<Event>();
					if (listener != null) listener.onEventUpdated(EventsFragment.this, false);
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport, ResponseWrapper> a_) {
					// The server accepted the send, so the current list, with the entry the
					// listener puts back, becomes the new fallback.
					if (listener != null) listener.onEventUpdated(EventsFragment.this, true);
					// Must follow the listener call; if it ran first, the fallback would miss the
					// copy the listener puts back into events.
					resetDisplayedEvents();
					adapter.notifyDataSetChanged();
				}
			}).start2();
	}
	
	private void sendEvents(final EventUpdateListener listener, Event... e) {
		sendTransport(listener, buildTransportFor(e));
	}
	
	private void sendEventsNoListener(Event... e) {
		sendTransport(null, buildTransportFor(e));
	}
	
	/**
	 * filterAndSort runs twice so the two fields hold two separate lists built from the same
	 * input; sharing one list would let replaceEvent change the fallback too.
	 */
	private void setEvents(ArrayList<Event> events, boolean notify) {
		this.displayedEvents = filterAndSort(events);
		this.events = filterAndSort(events);
		if (notify) adapter.notifyDataSetChanged();
	}
	
	/**
	 * Does nothing while the device is unreachable. Otherwise it flips the flag on the list entry
	 * and uploads all pending events.
	 */
	private void toggleEvent(Event e) {
		if (!isDeviceOnline()) return;
		e.setEnabled(!e.isEnabled());
		sendSettings();
	}
	
	private void openFota() {
		startActivity(new Intent(getContext(), FotaActivity.class));
	}
	
	/**
	 * Matches on event type and replaces only the first match in events; it returns false for a
	 * null subject or an unknown type, and callers use the result to decide whether to rebuild the
	 * fallback.
	 */
	private boolean replaceEvent(Event subject) {
		if (subject == null) return false;
		if (events == null) events = new ArrayList<Event>();
		for (int i = 0; i < events.size(); i++) {
			if (subject.getType() == events.get(i).getType()) {
				events.set(i, subject);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Static so the static nested fragments can share the same online check; false when no device
	 * is selected.
	 */
	private static boolean isDeviceOnline() {
		Device d = DeviceManager.getInstance().getSelectedDevice();
		return d != null && d.canAccess();
	}
	
	/**
	 * After the user confirms, a delete transaction runs. On success the app restarts, given the
	 * activity only if it exists and is not finishing; on error a dialog shows the server's
	 * message.
	 */
	private void confirmDeleteAccount(){
		Analytics.getInstance().action("SideBar", "Delete My Account");
		int title = R.string.side_bar_menu_list_2_delete_my_account;
		int body = R.string.delete_my_account_dialog_message;
		getApp().getInflaterBuilder()
		.setTitle(TextBundleManager.getInstance().getText2(title))
		.setMessage(TextBundleManager.getInstance().getText2(body))
		.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.yes))
		.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
		.setClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					CustomerDeleteTransaction t = new CustomerDeleteTransaction(new TransactionCallback<CustomerDeleteTransaction, Object>() {
						@Override public void onConnectionStart(AbstractAppTransaction<CustomerDeleteTransaction, Object> a_) { }
						
						@Override
						public void onConnectionEnd(AbstractAppTransaction<CustomerDeleteTransaction, Object> a_) {
							Activity activity = getActivity();
							PelraNoApp.getInstance2().restartApp((activity == null || activity.isFinishing()) ? null : activity);
						}
						
						@Override
						public void onConnectionError(final AbstractAppTransaction<CustomerDeleteTransaction, Object> a_, final ResponseError err_, Exception e_) {
							// Any exception while building or showing the error dialog is logged
							// instead of being thrown out of the transaction callback.
							try {
								getApp().createInflaterBuilder(getActivity())
								.setTitle(TextBundleManager.getInstance().getText2(R.string.delete_my_account_error_message))
								.setMessage(err_.getMessage())
								.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
								.setCancelable(true)
								.setClickListener(new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
									try { dialog.dismiss(); } catch (Exception e) { }}
								})
								.create(getActivity()).show();
							}
							catch (Exception e1) { LogWriter.logExceptionTag(Level.WARNING, "Unable to show communication error dialog", e1, "EventsFragment"); }
						}
						
						@Override public void onConnectionAborted(AbstractAppTransaction<CustomerDeleteTransaction, Object> a_) { }
					});
					t.start2();
				}
				dialog.dismiss();
			}
		})
		.create(getContext()).show();
	}
	
	/**
	 * Keeps only types that belong to the category and sorts them by the category's index for each
	 * type. For a mileage or oil change event it also attaches the matching secondary event as a
	 * sub event, looked up in the whole input list, so the secondary event is reachable even if
	 * the category does not list it.
	 */
	private ArrayList<Event> filterAndSort(ArrayList<Event> events) {
		ArrayList<Event> filtered = new ArrayList<>();
		if (events != null) {
			for (Event e : events) {
				if (category.containsType(e.getType())) {
					filtered.add(e);
					
					switch (e.getType()) {
					case MILEAGE_QUOTA_EXCEEDED_ONCE:
						e.setSubEvent(findEvent(Event.Type.MILEAGE_QUOTA_EXCEEDED_MULTIPLE, events));
						break;
					case OIL_CHANGE_BY_MILEAGE:
						e.setSubEvent(findEvent(Event.Type.OIL_CHANGE_BY_TIME_VALUE, events));
						break;
					}
				}
			}
		}
		
		// The comparator returns the difference of the two indexes; for indexes 2 and 5 it returns
		// -3, so the event with index 2 comes first.
		Collections.sort(filtered, new Comparator<Event>() {
			@Override
			public int compare(Event lhs, Event rhs) {
				return category.indexOf(lhs.getType()) - category.indexOf(rhs.getType());
			}
		});
		
		return filtered;
	}
	
	/**
	 * Linear search returning the first event of the given type, or null when either argument is
	 * null or there is no match.
	 */
	private Event findEvent(Event.Type type, ArrayList<Event> where) {
		if (type == null || where == null) return null;
		for (Event e : where) {
			if (e.getType() == type) return e;
		}
		return null;
	}
	
	/**
	 * The category is set on the field for immediate use and also stored in the arguments bundle,
	 * so a fragment recreated by the system can find it again in loadCategory.
	 */
	public static EventsFragment newInstance(EventCategory category) {
		EventsFragment f = new EventsFragment();
		f.category = category;
		Bundle b = new Bundle();
		b.putSerializable(EventAndChartsActivity.groupTypeExtraKey, category);
		f.setArguments(b);
		return f;
	}
	
	/**
	 * Returns at once when the category is already known; otherwise reads it from the arguments,
	 * and any failure, such as missing arguments or a wrong type, leaves the category unchanged.
	 */
	private void loadCategory() {
		if (category != null) return;
		
		EventCategory c = null;
		try {
			c = (EventCategory) getArguments().getSerializable(EventAndChartsActivity.groupTypeExtraKey);
		}
		catch (Exception e) { }
		if (c != null) category = c;
	}
	
	/**
	 * Opens the event named by the activity's EXTRA_OPEN_EVENT_TYPE extra, if present. The extra
	 * is removed right after reading, so a later call, such as the next dismissAdvancedFragment,
	 * does not open the same event again.
	 */
	private void handleAutoAction() {
		try {
			Event.Type type = (Event.Type) getActivity().getIntent().getSerializableExtra("EXTRA_OPEN_EVENT_TYPE");
			getActivity().getIntent().removeExtra("EXTRA_OPEN_EVENT_TYPE");
			if (type == null) return;
			// Secondary event types are configured from their primary event's screen
			if (type == Event.Type.OIL_CHANGE_BY_TIME_VALUE) type = Event.Type.OIL_CHANGE_BY_MILEAGE;
			else if (type == Event.Type.MILEAGE_QUOTA_EXCEEDED_MULTIPLE) type = Event.Type.MILEAGE_QUOTA_EXCEEDED_ONCE;
			
			// Searches events, so this has an effect only once updateEvents has filled the list.
			for (Event e : events) {
				if (e.getType() == type) {
					onEventClicked(e);
					break;
				}
			}
		}
		catch (Exception e) {
			LogWriter.logExceptionTag(Level.WARNING, "Unable to perform autoAction", e, "EventsFragment");
		}
	}
	
	/* PUBLIC INTERFACE */
	
	public void updateEvents(ArrayList<Event> evs) {
		setEvents(evs, true);
	}
	
	/**
	 * Uses the progress bar found in createContentView, so it is only usable after the view has
	 * been created.
	 */
	public void setProgressVisible(boolean status) {
		progressBar.setVisibility(status ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Acts as if the row of the given type had been tapped; nothing happens when the visible list
	 * has no event of that type.
	 */
	public void openEventType(Event.Type type) {
		Event e = findEvent(type, events);
		if (e != null) onEventClicked(e);
	}
	
	@Override
	public void onAccepted(Event e) {
		sendEventsNoListener(e);
	}
	
	/* FRAGMENT METHODS */
	
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resolved before the adapter can bind rows, since the row holders read the category.
		loadCategory();
		View view = inflater.inflate(R.layout.events_fragment, null);
		
		eventsList = view.findViewById(R.id.events_list);
		eventsList.setAdapter(adapter);
		eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onEventClicked((Event) adapter.getItem(position));
			}
		});
		
		progressBar = view.findViewById(R.id.events_list_progress);
		progressBar.setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadCategory();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1000 is the one used when the speed screen is started from onEventClicked.
		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK) {
				Event subject = (Event) data.getSerializableExtra(SpeedSettingActivity.EXTRA_EVENT);
				if (subject != null) {
					// The analytics value is the accepted event's clamped value for slot 6.
					Analytics.getInstance().action("Settings", "Update Speed Limit", String.valueOf(subject.getClampedValue(6)));
				}
				// The fallback and the list are refreshed only when the returned event's type is
				// in events; otherwise the result is dropped.
				if (replaceEvent(subject)) {
					resetDisplayedEvents();
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		loadCategory();
		int titleResource = 0;
		switch (category) {
		case CAR_MECHANIC: titleResource = R.string.car_mechanic_activity_title; break;
		case SAFETY_AND_CAUTION: titleResource = R.string.safety_activity_title; break;
		case ADVANCED: titleResource = R.string.side_bar_header_advanced; break;
		case HARSH_DRIVE: titleResource = R.string.event_type_advanced_harsh_drive_settings; break;
		}
		
		getActivity().setTitle(TextBundleManager.getInstance().getText2(titleResource));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Removes the detail fragment in the events_fragment_advanced container and pops its back
	 * stack entry, then runs handleAutoAction so a pending event request can open next.
	 */
	public void dismissAdvancedFragment() {
		FragmentManager fm = getFragmentManager();
		if (fm == null) return;
		
		try {
			// When the container holds a fragment of another type, the cast throws and nothing is
			// removed, but handleAutoAction still runs.
			EventDetailFragment f = (EventDetailFragment) fm.findFragmentById(R.id.events_fragment_advanced);
			if (f != null) {
				getFragmentManager().beginTransaction()
				.remove(f)
				.commit();
				getFragmentManager().popBackStack();
			}
		}
		catch (ClassCastException ex) {
			// ignore this error
		}
		handleAutoAction();
	}


	/* FRAGMENTS */
	
	static abstract class EventDetailFragment extends BaseFragment {
		
		private Event event = null;
		private CharSequence savedTitle = null;
		
		public Event getEvent() {
			return event;
		}
		
		/**
		 * Copies the event and binds it at once; create methods call this before the view exists,
		 * so subclass onBindEvent methods must cope with views that are still null.
		 */
		public void setEvent(Event event) {
			this.event = Event.copy(event);
			onBindEvent(this.event);
		}
		
		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);
			// The title is saved here, before subclass onAttach methods set their own, and
			// restored in onDetach.
			savedTitle = getActivity().getTitle();
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			getActivity().setTitle(savedTitle);
		}
		
		protected abstract void onBindEvent(Event e);
	}
	
	/**
	 * Date reminder screen: a switch for the event's enabled flag, a date field that opens a date
	 * picker, and an apply button that uploads the copy through the parent with this fragment as
	 * the listener.
	 */
	public static abstract class DateEventFragment extends EventDetailFragment implements EventUpdateListener, View.OnClickListener {
		
		private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		
		protected EventsFragment parent = null;
		private TextView onSwitchTitleView = null;
		private SwitchCompat switchView = null;
		private TextView dateTitleView = null;
		private TextView descView = null;
		private TextView dateValueView = null;
		private Button advancedButton = null;
		
		/**
		 * isOk is not read: after any upload result the copy is put into the parent's list and the
		 * detail screen is popped. Any exception, for example from a missing activity, is logged.
		 */
		public void onEventUpdated(EventsFragment sender, boolean isOk) {
			try {
				sender.replaceEvent(getEvent());
				getActivity().getSupportFragmentManager().popBackStack();
			}
			catch (Exception e) { LogWriter.logExceptionTag(Level.WARNING, "Unable to update event", e, "EventsFragment"); }
		}
		
		@Override
		protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(getLayoutId(), null, true);
			
			advancedButton = view.findViewById(R.id.event_setting_advanced_btn);
			
			dateTitleView = view.findViewById(R.id.event_item_date_text);
			dateTitleView.setText(getDateTitle());
			descView = view.findViewById(R.id.event_setting_advanced_desc);
			descView.setText(getDateDesc());
			
			view.findViewById(R.id.event_setting_on).setOnClickListener(this);
			onSwitchTitleView = view.findViewById(R.id.event_setting_on).findViewById(R.id.event_item_text);
			onSwitchTitleView.setText(getSwitchText());
			switchView = view.findViewById(R.id.event_setting_on).findViewById(R.id.event_item_switch);
			switchView.setEnabled(true);
			
			dateValueView = view.findViewById(R.id.event_item_date_value);
			
			// This binding enables the apply button, but the next line disables it again, so the
			// button becomes usable only after a later onBindEvent, from toggling the switch or
			// picking a date.
			onBindEvent(getEvent());
			
			advancedButton.setEnabled(false);
			dateValueView.setOnClickListener(this);
			advancedButton.setOnClickListener(this);
			
			return view;
		}
		
		@Override
		protected void onBindEvent(Event e) {
			try {
				// Default reminder date is tomorrow
				if (e.getValue2Date() == null) {
					// Builds a default of about one day ahead by clearing the hour, minute and
					// millisecond fields and adding one day; from day 10 of a month the default is
					// day 11.
					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.MILLISECOND, 0);
					c.add(Calendar.DAY_OF_YEAR, 1);
					e.setValue2Date(c.getTime());
				}
				dateValueView.setText(dateFormat.format(e.getValue2Date()));
				switchView.setChecked(e.isEnabled());
				advancedButton.setEnabled(true);
			}
			catch (NullPointerException ex) { }
		}
		
		protected int getLayoutId() {
			return R.layout.event_settings_date_remainder;
		}
		
		/**
		 * Hook that lets a subclass check the copy before upload; returning false stops the send.
		 */
		protected boolean canApply(Event e) {
			return true;
		}
		
		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);
			// Runs after the base class has saved the previous title, so that title is restored
			// when this screen detaches.
			getActivity().setTitle(getFragmentTitle());
		}
		
		@Override
		public void onClick(View v) {
			if (!isDeviceOnline()) return;
			switch (v.getId()) {
			case R.id.event_setting_advanced_btn:
				if (canApply(getEvent())) parent.sendEvents(this, getEvent());
				break;
			case R.id.event_item_date_value:
				DatePickerFragment f = new DatePickerFragment(this);
				f.show(getFragmentManager(), "datePicker");
				break;
			case R.id.event_setting_on: 
				getEvent().setEnabled(!getEvent().isEnabled());
				onBindEvent(getEvent());
				break;
			}
		}
		
		protected abstract CharSequence getDateTitle();
		protected abstract CharSequence getDateDesc();
		protected abstract CharSequence getSwitchText();
		protected abstract CharSequence getFragmentTitle();
		
		/**
		 * Date picker dialog that starts at the owner's current reminder date and writes the
		 * picked date back into the owner's event copy.
		 */
		public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
			
			DateEventFragment owner;
			
			public DatePickerFragment(DateEventFragment owner) {
				this.owner = owner;
			}
			
			/**
			 * No-argument constructor, which the framework uses when it recreates a dialog
			 * fragment; owner is not set in that case.
			 */
			public DatePickerFragment() { }
			
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				final Calendar c = Calendar.getInstance();
				c.setTime(owner.getEvent().getValue2Date());
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				boolean holo = getActivity().getResources().getBoolean(R.bool.DIALOG_USE_HOLO_THEME);
				// A resource flag chooses the holo light theme; otherwise theme 0 is passed.
				return new DatePickerDialog(getActivity(), holo ? DatePickerDialog.THEME_HOLO_LIGHT : 0, this, year, month, day);
			}
			
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar c = Calendar.getInstance();
				c.set(year, month, day);
				c.set(Calendar.HOUR, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.MILLISECOND, 0);
				// The new date is written to the copy only; it is uploaded later by the apply
				// button.
				owner.getEvent().setValue2Date(c.getTime());
				owner.onBindEvent(owner.getEvent());
			}
		}
		
	}
	
	/**
	 * Insurance reminder screen; it changes only the four texts of the date screen.
	 */
	public static class InsuranceReminderFragment extends DateEventFragment {
		
		/**
		 * The event is set before the parent, which works because setEvent does not need the
		 * parent.
		 */
		public static InsuranceReminderFragment create(EventsFragment parent, Event e) {
			InsuranceReminderFragment f = new InsuranceReminderFragment();
			f.setEvent(e);
			f.parent = parent;
			return f;
		}
		
		@Override
		protected CharSequence getDateTitle() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_insurance_date);
		}
		
		@Override
		protected CharSequence getDateDesc() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_insurance_desc);
		}
		
		@Override
		protected CharSequence getSwitchText() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_insurance_state);
		}
		
		@Override
		protected CharSequence getFragmentTitle() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_insurance_title);
		}
	}
	
	/**
	 * Car license reminder screen; it changes only the four texts of the date screen.
	 */
	public static class LicenseReminderFragment extends DateEventFragment {
		
		public static LicenseReminderFragment create(EventsFragment parent, Event e) {
			LicenseReminderFragment f = new LicenseReminderFragment();
			f.setEvent(e);
			f.parent = parent;
			return f;
		}
		
		@Override
		protected CharSequence getDateTitle() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_license_date);
		}
		
		@Override
		protected CharSequence getDateDesc() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_license_desc);
		}
		
		@Override
		protected CharSequence getSwitchText() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_license_state);
		}
		
		@Override
		protected CharSequence getFragmentTitle() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_license_title);
		}
	}
	
	/**
	 * Tire replacement reminder screen; it changes only the four texts of the date screen.
	 */
	public static class TireReminderFragment extends DateEventFragment {
		
		public static TireReminderFragment create(EventsFragment parent, Event e) {
			TireReminderFragment f = new TireReminderFragment();
			f.setEvent(e);
			f.parent = parent;
			return f;
		}
		
		@Override
		protected CharSequence getDateTitle() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tire_replacement_date);
		}
		
		@Override
		protected CharSequence getDateDesc() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tire_replacement_desc);
		}
		
		@Override
		protected CharSequence getSwitchText() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tire_replacement_state);
		}
		
		@Override
		protected CharSequence getFragmentTitle() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tire_replacement_title);
		}
	}
	
	/**
	 * Maintenance reminder screen that adds an editable distance field and the device's current
	 * mileage to the date screen, and checks the distance against the event's range before
	 * uploading.
	 */
	public static class MaintenanceReminderFragment extends DateEventFragment implements TextWatcher {
		
		private TextView distanceTitleView = null;
		private EditText distanceValueView = null;
		private TextView currentMileageTitleView = null;
		private TextView currentMileageValueView = null;
		
		public static MaintenanceReminderFragment create(EventsFragment parent, Event e) {
			MaintenanceReminderFragment f = new MaintenanceReminderFragment();
			f.setEvent(e);
			f.parent = parent;
			return f;
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		/**
		 * Each edit that parses as a number updates value1 of the copy; text that does not parse,
		 * including an empty field, is logged and leaves the previous value in place.
		 */
		public void afterTextChanged(Editable s) {
			try {
				float v = Float.parseFloat(s.toString());
				getEvent().setValue1(v);
			} catch (Exception ex) { LogWriter.logException(Level.SEVERE, "Unable set value for millage", ex); }
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.createContentView(inflater, container, savedInstanceState);
			
			distanceTitleView = view.findViewById(R.id.event_item_trigger_distance_text);
			distanceTitleView.setText(TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tech_maintenance_treatment_period_text));
			distanceValueView = view.findViewById(R.id.event_setting_trigger_distance_value);
			// The length filter allows at most six characters, so the largest number that can be
			// typed is 999999.
			distanceValueView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
			// Only the device owner can edit the distance; others see it read-only.
			boolean isOwner = DeviceManager.getInstance().getSelectedDevice().isOwner();
			distanceValueView.setEnabled(isOwner);
			distanceValueView.addTextChangedListener(this);
			
			currentMileageTitleView = view.findViewById(R.id.event_item_overall_distance_text);
			currentMileageTitleView.setText(TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tech_maintenance_current_millage));
			currentMileageValueView = view.findViewById(R.id.event_setting_overall_value);
			
			// Binds again now that the extra views exist, since the call made inside the base
			// createContentView ran before they were looked up.
			onBindEvent(getEvent());
			
			return view;
		}
		
		@Override
		protected void onBindEvent(Event e) {
			super.onBindEvent(e);
			try {
				currentMileageValueView.setText(DeviceManager.getInstance().getSelectedDevice().getMileage());
				// Detach the watcher so filling in the value is not taken as user input
				distanceValueView.removeTextChangedListener(this);
				// value1 is rounded to a whole number for display; 12499.6 shows as 12500.
				distanceValueView.setText(Integer.toString(Math.round(e.getValue1())));
				distanceValueView.addTextChangedListener(this);
			}
			catch (NullPointerException ex) { }
		}
		
		@Override
		protected CharSequence getDateTitle() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tech_maintenance_date);
		}
		
		@Override
		protected CharSequence getDateDesc() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tech_maintenance_desc);
		}
		
		@Override
		protected int getLayoutId() {
			return R.layout.event_settings_car_maintenance_remainder;
		}
		
		@Override
		protected CharSequence getSwitchText() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tech_maintenance_state);
		}
		
		@Override
		protected CharSequence getFragmentTitle() {
			return TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tech_maintenance_title);
		}
		
		@Override
		protected boolean canApply(Event e) {
			try {
				if (e.getValue1() < e.getMinimalValue() || e.getValue1() > e.getMaximalValue()) {
					String content = (String) TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_date_tech_maintenance_treatment_period_dialog_message);
					new CustomDialog.Builder()
							.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
							.setMessage(String.format(PelraNoApp.getInstance2().getAppConfig()
											.getLocale(), content,
									String.format(PelraNoApp.getInstance2()
													.getAppConfig().getLocale(), "%.0f", e.getMinimalValue()),
									String.format(PelraNoApp.getInstance2()
													.getAppConfig().getLocale(), "%.0f", e.getMaximalValue())))
							.setClickListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create(getContext()).show();
					return false;
				}
			}
			catch (NumberFormatException ex) { return false; }
			return true;
		}
		
	}
	
	/**
	 * Fuel screen: the switch uploads at once through the parent, and the seek bar edits slot 3 of
	 * the copy without uploading it.
	 */
	public static class FuelEventFragment extends EventDetailFragment implements EventUpdateListener {
		
		private SwitchCompat enabledSwitch = null;
		private AppCompatSeekBar seekBar = null;
		private EventsFragment parent = null;
		
		public static FuelEventFragment create(EventsFragment parent, Event e) {
			FuelEventFragment f = new FuelEventFragment();
			f.parent = parent;
			f.setEvent(e);
			return f;
		}
		
		public void onEventUpdated(EventsFragment sender, boolean isOk) {
			sender.replaceEvent(getEvent());
		}
		
		@Override
		protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.event_settings_engine_temp, null, true);
			
			// The online state is read once when the view is built; later changes in connection do
			// not enable or disable these controls.
			final boolean isOnline = isDeviceOnline();
			
			enabledSwitch = view.findViewById(R.id.event_item_switch);
			enabledSwitch.setChecked(getEvent().isEnabled());
			enabledSwitch.setEnabled(isOnline);
			view.findViewById(R.id.event_setting_on).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isOnline) {
						getEvent().setEnabled(!getEvent().isEnabled());
						// Sent without a listener, so this fragment's copy is not put back into
						// the parent's list.
						parent.sendEventsNoListener(getEvent());
					}
				}
			});
			
			seekBar = view.findViewById(R.id.event_setting_seekbar);
			seekBar.setEnabled(isOnline);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The seek bar starts at a value of 5
					if (fromUser) getEvent().setValue(3, progress + 5);
				}
			});
			
			onBindEvent(getEvent());
			
			return view;
		}
		
		@Override
		public void onBindEvent(Event e) {
			if (enabledSwitch != null) enabledSwitch.setChecked(e.isEnabled());
			// Reverses the offset of 5 used when the user moves the bar; a stored value of 20 sets
			// progress 15.
			if (seekBar != null) seekBar.setProgress(Math.round(e.getClampedValue(3) - 5.0f));
		}
		
		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);
			getActivity().setTitle(R.string.event_advanced_fuel_title);
		}
	}
	
	/**
	 * Common detail screen with an enable switch, a seek bar mapped onto the event's value range,
	 * an optional second (advanced) switch and an apply button. Texts and flags can be set before
	 * the view exists; they are kept in fields and applied in createContentView.
	 */
	static abstract class SettingFragment extends EventDetailFragment implements EventUpdateListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
		
		protected EventsFragment parent = null;
		private SwitchCompat enabledSwitch = null;
		private TextView enabledLabelView = null;
		protected AppCompatSeekBar seekBar = null;
		private boolean showSeekBarValue = true;
		private TextView seekBarValueView = null;
		private TextView seekBarTitleView = null;
		private boolean showAdvanced = true;
		private SwitchCompat advancedSwitch = null;
		private TextView advancedLabelView = null;
		private TextView advancedTitleView = null;
		private TextView advancedDescView = null;
		private Button advancedButton = null;
		protected EventCategory category = null;
		private CharSequence enabledLabelText = null;
		private CharSequence seekBarTitleText = null;
		private CharSequence advancedLabelText = null;
		private CharSequence advancedTitleText = null;
		private CharSequence advancedDescText = null;
		
		/**
		 * isOk is not read: after any upload result the copy goes back into the parent's list and
		 * the screen is popped; exceptions are logged.
		 */
		public void onEventUpdated(EventsFragment sender, boolean isOk) {
			try {
				sender.replaceEvent(getEvent());
				getActivity().getSupportFragmentManager().popBackStack();
			}
			catch (Exception e) { LogWriter.logExceptionTag(Level.WARNING, "Unable to update event", e, "AbstractSettingFragment"); }
		}
		
		@Override
		protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.event_settings_standard, null, true);
			
			final boolean isOnline = isDeviceOnline();
			
			view.findViewById(R.id.event_setting_on).setOnClickListener(this);
			enabledSwitch = (SwitchCompat)view.findViewById(R.id.event_setting_on).findViewById(R.id.event_item_switch);
			enabledLabelView = view.findViewById(R.id.event_setting_on).findViewById(R.id.event_item_text);
			
			view.findViewById(R.id.event_setting_advanced).setOnClickListener(this);
			// The row is made invisible rather than removed, so it still takes its space in the
			// layout.
			if (!showAdvanced) view.findViewById(R.id.event_setting_advanced).setVisibility(View.INVISIBLE);
			advancedSwitch = (SwitchCompat)view.findViewById(R.id.event_setting_advanced).findViewById(R.id.event_item_switch);
			advancedLabelView = view.findViewById(R.id.event_setting_advanced).findViewById(R.id.event_item_text);
			
			seekBar = view.findViewById(R.id.event_setting_seekbar);
			seekBarValueView = view.findViewById(R.id.event_setting_seekbar_value);
			seekBarTitleView = view.findViewById(R.id.event_setting_seekbar_title);
			
			if (!showSeekBarValue) {
				seekBarValueView.setVisibility(View.GONE);
				// Without the value label, the seek bar's right margin is set to 0 so the bar can
				// use that space.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) seekBar.getLayoutParams();
				params.rightMargin = 0;
			}
			
			advancedTitleView = view.findViewById(R.id.event_setting_advanced_title);
			advancedDescView = view.findViewById(R.id.event_setting_advanced_desc);
			
			advancedButton = view.findViewById(R.id.event_setting_advanced_btn);
			advancedButton.setEnabled(isOnline);
			
			advancedButton.setOnClickListener(this);
			seekBar.setOnSeekBarChangeListener(this);
			seekBar.setEnabled(isOnline);
			
			// Reapplies texts that create methods set before the view existed; each setter stores
			// the text and updates its view only when the view is present.
			setEnabledLabel(enabledLabelText);
			setSeekBarTitle(seekBarTitleText);
			setAdvancedDesc(advancedDescText);
			setAdvancedLabel(advancedLabelText);
			setAdvancedTitle(advancedTitleText);
			
			onBindEvent(getEvent());
			
			return view;
		}
		
		@Override
		public void onBindEvent(Event e) {
			final boolean isOnline = isDeviceOnline();
			try {
				if (seekBar != null) {
					float relativeMetric = (e.getClampedValue(getSeekBarStep()) - getEvent().getMinimalValue()) / getSeekBarScale();
					int progress = (relativeMetric < 1.0f) ? 0 : Math.round(relativeMetric);
					seekBar.setMax(getSeekBarMax());
					seekBar.setProgress(progress);
					seekBar.setEnabled(isOnline);
					if (seekBarValueView != null) {
						float value = e.getClampedValue(getSeekBarStep());
						// The shown number never goes below the minimum, even when the stored
						// value does.
						if (value < e.getMinimalValue()) value = e.getMinimalValue();
						seekBarValueView.setText(String.valueOf(Math.round(value)));
					}
				}
				if (enabledSwitch != null) {
					enabledSwitch.setChecked(isEnabledChecked());
					enabledSwitch.setEnabled(isOnline);
				}
				if (advancedSwitch != null) {
					advancedSwitch.setChecked(isAdvancedChecked());
					advancedSwitch.setEnabled(isOnline);
				}
			} catch (NullPointerException ex) { LogWriter.logExceptionTag(Level.SEVERE, "Unable to set event", ex, "AbstractSettingFragment"); }
		}
		
		/**
		 * Number of scale steps between minimum and maximum; with minimum 1000, maximum 20000 and
		 * scale 1000 this is 19.
		 */
		protected int getSeekBarMax() {
			return Math.round((getEvent().getMaximalValue() - getEvent().getMinimalValue()) / getSeekBarScale());
		}
		
		/**
		 * Size of one seek bar step in the event's units; the base uses 1, so each step is one
		 * unit.
		 */
		protected float getSeekBarScale() {
			return 1.0f;
		}
		
		protected boolean isEnabledChecked() {
			return getEvent().isEnabled();
		}
		
		protected boolean isAdvancedChecked() {
			return false;
		}
		
		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);
			getActivity().setTitle(getTitleText());
		}
		
		@Override
		public void onClick(View v) {
			if (!isDeviceOnline()) return;
			switch (v.getId()) {
			case R.id.event_setting_advanced_btn:
				parent.sendEvents(this, getEvent());
				break;
			case R.id.event_setting_on:
				if (applyEnabledChange(!isEnabledChecked())) onBindEvent(getEvent());
				break;
			case R.id.event_setting_advanced:
				if (onAdvancedClicked(v)) onBindEvent(getEvent());
				break;
			}
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				try {
					applyValue(getEvent().getMinimalValue() + progress * getSeekBarScale(), getEvent());
					onBindEvent(getEvent());
				} catch (NullPointerException e) { LogWriter.logExceptionTag(Level.SEVERE, "Unable to set event", e, "AbstractSettingFragment"); }
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }
		
		protected void setAdvancedDesc(CharSequence desc) {
			this.advancedDescText = desc;
			if (advancedDescView != null) {
				advancedDescView.setText(desc);
				advancedDescView.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
			}
		}
		
		protected void setShowAdvanced(boolean value) {
			this.showAdvanced = value;
		}
		
		protected void setAdvancedLabel(CharSequence label) {
			this.advancedLabelText = label;
			if (advancedLabelView != null) advancedLabelView.setText(label);
		}
		
		protected void setAdvancedTitle(CharSequence title) {
			this.advancedTitleText = title;
			if (advancedTitleView != null) {
				advancedTitleView.setText(title);
				advancedTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
			}
		}
		
		protected void setEnabledLabel(CharSequence label) {
			this.enabledLabelText = label;
			if (enabledLabelView != null) enabledLabelView.setText(label);
		}
		
		protected void setSeekBarTitle(CharSequence t) {
			this.seekBarTitleText = t;
			if (seekBarTitleView != null) seekBarTitleView.setText(t);
		}
		
		protected void setShowSeekBarValue(boolean value) {
			this.showSeekBarValue = value;
		}
		
		protected abstract String getTitleText();
		
		protected abstract boolean onAdvancedClicked(View button);
		
		protected abstract int getSeekBarStep();
		
		/**
		 * Returns whether the enabled flag actually changed, so the caller can skip rebinding.
		 */
		protected boolean applyEnabledChange(boolean value) {
			if (getEvent().isEnabled() != value) {
				getEvent().setEnabled(value);
				return true;
			}
			return false;
		}
		
		/**
		 * Clamps the value into the event's range before writing it to the slot from
		 * getSeekBarStep; with a maximum of 20000, 25000 is stored as 20000. Returns false only
		 * for a null event.
		 */
		protected boolean applyValue(float value, Event event) {
			if (event != null) {
				float v = value;
				if (v < event.getMinimalValue()) v = event.getMinimalValue();
				else if (v > event.getMaximalValue()) v = event.getMaximalValue();
				event.setValue(getSeekBarStep(), v);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Threshold screen for an event with a sub event: the seek bar works in steps of 1000, and the
	 * advanced switch toggles the sub event.
	 */
	static abstract class ThresholdEventFragment extends SettingFragment {
		
		protected abstract float getDefaultValue();
		
		@Override
		protected boolean onAdvancedClicked(View button) {
			Event e = getEvent().getSubEvent();
			if (e != null) {
				boolean subEnabled = !e.isEnabled();
				e.setValue(getSeekBarStep(), getDefaultValue());
				e.setEnabled(subEnabled);
				return true;
			}
			return false;
		}
		
		@Override
		protected boolean isAdvancedChecked() {
			return getEvent().getSubEvent() != null ? getEvent().getSubEvent().isEnabled() : false;
		}
		
		@Override
		protected float getSeekBarScale(){
			return 1000.0f;
		}
		
		@Override
		protected boolean applyEnabledChange(boolean value) {
			boolean changed = false;
			Event e = getEvent().getSubEvent();
			// Turning the main switch off also turns off the sub event
			if (!value && e != null) {
				e.setEnabled(false);
				changed = true;
			}
			return super.applyEnabledChange(value) || changed;
		}
		
		@Override
		protected boolean isEnabledChecked() {
			// The main switch shows on when either the main or the sub event is enabled.
			return super.isEnabledChecked() || ((getEvent().getSubEvent() != null) ? getEvent().getSubEvent().isEnabled() : false) ;
		}
	}
	
	/**
	 * Mileage threshold screen where the main and sub events are used one at a time: the bound
	 * event is whichever is active, and the advanced switch flips between them.
	 */
	public static class MileageEventFragment extends ThresholdEventFragment {
		
		public static MileageEventFragment create(EventsFragment parent, Event e) {
			MileageEventFragment f = new MileageEventFragment();
			f.setEnabledLabel(TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_mileage_main_switch));
			f.setSeekBarTitle(TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_mileage_seekbar_title));
			f.setAdvancedLabel(TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_mileage_advanced_switch));
			f.setEvent(e);
			f.parent = parent;
			return f;
		}
		
		@Override
		public void onBindEvent(Event e) {
			try {
				// Ignores the argument and binds the main event when it is enabled, else the sub
				// event; a missing sub event makes the base binding fail, and the failure is
				// logged.
				super.onBindEvent(getEvent().isEnabled() ? getEvent() : getEvent().getSubEvent());
			} catch (Exception ex) { LogWriter.logExceptionTag(Level.SEVERE, "Unable to onSetEvent", ex, "EventsFragment"); }
		}

		@Override
		protected int getSeekBarStep() {
			return 6;
		}
		
		@Override
		protected String getTitleText() {
			return TextBundleManager.getInstance().getText2(R.string.event_advanced_mileage_title).toString();
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			super.onProgressChanged(seekBar, progress, fromUser);
			if (fromUser) {
				applyValue(progress * getSeekBarScale(), getEvent().getSubEvent());
				onBindEvent(getEvent());
			}
		}
		
		@Override
		protected boolean onAdvancedClicked(View button) {
			// After the sub event is toggled, the main event is set to its opposite, so turning
			// the sub event on turns the main event off and the other way round.
			if (super.onAdvancedClicked(button)) {
				getEvent().setEnabled(!getEvent().getSubEvent().isEnabled());
				return true;
			}
			return false;
		}

		@Override
		protected float getDefaultValue() {
			return (float)getEvent().getClampedValue(getSeekBarStep());
		}
	}
	
	/**
	 * Oil change threshold screen; its advanced switch is the time-based sub event, which starts
	 * from a fixed interval.
	 */
	public static class OilChangeEventFragment extends ThresholdEventFragment {
		
		// Six weeks in milliseconds
		private static long intervalMillis = 1000L * 60 * 60 * 24 * 7 * 6;
		
		public static OilChangeEventFragment create(EventsFragment parent, Event e) {
			OilChangeEventFragment f = new OilChangeEventFragment();
			f.setEnabledLabel(TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_oil_main_switch));
			f.setSeekBarTitle(TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_oil_seekbar_title));
			f.setAdvancedLabel(TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_oil_switch_text));
			f.setAdvancedTitle(TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_oil_switch_title));
			f.setAdvancedDesc(TextBundleManager.getInstance().getText2(R.string.car_mechanic_advanced_event_oil_switch_desc));
			f.setEvent(e);
			f.parent = parent;
			return f;
		}
		
		@Override
		protected int getSeekBarStep() {
			return 6;
		}
		
		@Override
		protected String getTitleText() {
			return (String) TextBundleManager.getInstance().getText2(R.string.event_advanced_oil_title);
		}

		@Override
		protected float getDefaultValue() {
			// The interval is 1000 times 60 times 60 times 24 times 7 times 6, which is
			// 3,628,800,000 milliseconds; that exceeds the int maximum of 2,147,483,647, which is
			// why the product starts from a long.
			return (float)intervalMillis;
		}
	}
	
	/**
	 * Harsh driving setting screen: one enable switch and one seek bar on slot 0, with no advanced
	 * row and no value label.
	 */
	public static class HarshDriveFragment extends SettingFragment {
		
		/**
		 * Replaces the type's default switch and seek bar texts with harsh drive versions, only in
		 * the harsh drive category and only for the four harsh driving types; other cases keep the
		 * defaults given in resources.
		 */
		private static void applyTitleResources(EventCategory category, Event.Type type, int[] resources) {
			if (category == EventCategory.HARSH_DRIVE) {
				switch (type) {
				case EMERGENCY_BRAKE: resources[0] = R.string.advanced_harsh_driving_setting_switch_breaking;
					resources[1] = R.string.advanced_harsh_driving_setting_seekbar_breaking; 	
					break;
				case COURSE_RAPID_CHANGE: resources[0] = R.string.advanced_harsh_driving_setting_switch_course_change;
					resources[1] = R.string.advanced_harsh_driving_setting_seekbar_course_change; 	
					break;
				case BUMP_COLLISION: resources[0] = R.string.advanced_harsh_driving_setting_switch_bump_collision; 	
					resources[1] = R.string.advanced_harsh_driving_setting_seekbar_bump_collision; 	
					break;
				case RAPID_ACCELERATION: resources[0] = R.string.advanced_harsh_driving_setting_switch_acceleration; 	
					resources[1] = R.string.advanced_harsh_driving_setting_seekbar_acceleration; 	
					break;
				}
			}
		}
		
		public static HarshDriveFragment create(EventsFragment parentFragment, EventCategory category, Event e) {
			
			// Index 0 holds the enable switch text and index 1 the seek bar title, matching how
			// applyTitleResources fills the array.
			int[] titleResources = new int[] { e.getType().titleResourceID, e.getType().subTitleResourceID };
			applyTitleResources(category, e.getType(), titleResources);
			
			HarshDriveFragment f = new HarshDriveFragment();
			f.category = category;
			f.setEnabledLabel(TextBundleManager.getInstance().getText2(titleResources[0]));
			f.setSeekBarTitle(TextBundleManager.getInstance().getText2(titleResources[1]));
			// These flags must be set before the view is created, because createContentView
			// reads them only once.
			f.setShowAdvanced(false);
			f.setShowSeekBarValue(false);
			f.parent = parentFragment;
			f.setEvent(e);
			return f;
		}
		
		@Override
		protected int getSeekBarStep() {
			return 0;
		}
		
		@Override
		protected String getTitleText() {
			// The title comes from the same lookup as the row title in the list for this category.
			return (String) Event.Type.getTitleText(category, getEvent().getType());
		}
		
		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);
		}

		@Override
		protected boolean onAdvancedClicked(View button) {
			return false;
		}
	}
}
