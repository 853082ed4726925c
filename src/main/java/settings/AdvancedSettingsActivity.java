/*
 * Shows the advanced settings screen: a single events-list fragment for the advanced category,
 * placed in the layout once content is ready. The settings lifecycle callbacks drive that
 * fragment. A start turns its progress indicator on and an error turns it off. Received settings
 * are merged with locally built entries and handed to the fragment once the activity is resumed.
 */
package settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.Event;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.UI.EventsAndCharts.EventsFragment;
import com.galravo.pelrano.UI.EventsAndCharts.EventCategory;

import activity.AbstractSideBarActivity;
import activity.BaseActivity;

import java.util.ArrayList;

public class AdvancedSettingsActivity extends AbstractSideBarActivity{

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setContentView(R.layout.advanced_settings_activity);
        setTitle(R.string.side_bar_header_advanced);
        createOrReplaceFragment();
    }

    private final String FRAGMENT_TAG = "FRAGMENT_TAG";
    private EventCategory mCurrentGroupType = EventCategory.ADVANCED;

    /**
     * Always builds a new fragment and replaces whatever is in the holder, keeping the reference
     * in mEventsFragment for the settings callbacks.
     */
    private void createOrReplaceFragment() {
        mEventsFragment = EventsFragment.newInstance(mCurrentGroupType);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.advanced_settings_fragment_holder, mEventsFragment, FRAGMENT_TAG);
        transaction.commit();
    }

    EventsFragment mEventsFragment = null;

    @Override
	protected void onDeviceSelected(Device selected) {
		super.onDeviceSelected(selected);
	}

    @Override
    protected void onSettingsStart(){
        super.onSettingsStart();
        if(mEventsFragment != null){
            mEventsFragment.setProgressVisible(true);
        }
    }

    @Override
    protected void onSettingsReceived(final AppSettingsTransport appSettings){
        super.onSettingsReceived(appSettings);
        if(!isFinishing()) {
            // The work is queued until the activity is resumed because it changes the fragment
            // back stack.
            runWhenResumed(new BaseActivity.PendingAction() {
            @Override
            protected void execute(FragmentActivity activity) {
                final ArrayList<Event> events = appSettings.getEvents();
                // Pops every back stack entry so that only the events list remains when it is
                // refreshed.
                int backCount = getSupportFragmentManager().getBackStackEntryCount();
                while (backCount > 0) {
                    getSupportFragmentManager().popBackStack();
                    backCount--;
                }

                for(final Event.Type type : Event.Type.values()) {
                    // Types with a negative server ID get an entry built here; only OBD_ENABLE
                    // takes its state from the settings.
                    if (type.serverID < 0) {
                        Event event = new Event(type.serverID);
                        if (type == Event.Type.OBD_ENABLE) {
                            event.setEnabled(appSettings.isOBDEnabled());
                        }
                        switch (type){
                            case RESET:
                            case UPDATE:
                                // RESET and UPDATE are skipped when the selected device cannot be
                                // accessed; continue bypasses the add.
                                if (!DeviceManager.getInstance().getSelectedDevice().canAccess())
                                    continue;
                        }
                        events.add(event);
                    }
                }
                        // Hands over the merged list and clears the progress state that
                        // onSettingsStart set.
                        if (mEventsFragment != null) {
                            mEventsFragment.updateEvents(events);
                            mEventsFragment.setProgressVisible(false);
                        }
                    }
                });
        }
    }

    /**
     * Clears the progress indicator that onSettingsStart turned on, so a failed load does not
     * leave the fragment spinning.
     */
    @Override
    protected void onSettingsError(ResponseError error,
            Exception exception) {
        super.onSettingsError(error, exception);
        if(mEventsFragment != null){
            mEventsFragment.setProgressVisible(false);
        }
    }

}
