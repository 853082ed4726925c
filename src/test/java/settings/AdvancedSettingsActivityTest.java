package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.galravo.pelrano.AppTestBase;
import com.pelephone.car_obd.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Advanced settings, in the drawer of a provider other than the build's (named by a config.xml the user pushed
 * to the app's external files folder): a harsh driving type's sensitivity is stored in the car's profile.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdvancedSettingsActivityTest extends AppTestBase {

    @Before
    @Override
    public void startPhoneAndServer() throws Exception {
        pushConfig("<appConfig><settings><CarODBSettings provider=\"GALRAVO\"/></settings></appConfig>");
        super.startPhoneAndServer();
    }

    @Test
    public void harshBrakingSensitivityIsStoredAndShownAgain() throws Exception {
        server.state().setBalance(101, 50);
        loggedInAs("0501234567");
        openDrawer();
        tap("Advanced settings");
        FragmentManager screens = ((AdvancedSettingsActivity) follow()).getSupportFragmentManager();
        pick(screens.findFragmentByTag("FRAGMENT_TAG").getView(), "Harsh driving settings");
        View harshDriving = screens.findFragmentByTag("HARSH_DRIVE_SETTINGS").getView();
        pick(harshDriving, "Harsh braking");
        View braking = screens.findFragmentByTag("EMERGENCY_BRAKE").getView();
        assertTrue(((SwitchCompat) braking.findViewById(R.id.event_setting_on).findViewById(R.id.event_item_switch)).isChecked());
        SeekBar sensitivity = braking.findViewById(R.id.event_setting_seekbar);
        assertEquals(4, sensitivity.getMax());
        assertEquals(2, sensitivity.getProgress());

        touch(sensitivity, 0.95f);
        braking.findViewById(R.id.event_setting_advanced_btn).performClick();
        follow();

        assertEquals(5f, profileEvent(101, 13).get("evmin").getAsFloat(), 0f);
        pick(harshDriving, "Harsh braking");
        SeekBar again = screens.findFragmentByTag("EMERGENCY_BRAKE").getView().findViewById(R.id.event_setting_seekbar);
        assertEquals(4, again.getProgress());
    }

    /** Taps the row of the screen's events list that shows the text. */
    private void pick(View screen, String text) throws Exception {
        pick((ListView) screen.findViewById(R.id.events_list), text);
    }
}
