package com.galravo.pelrano.UI.EventsAndCharts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.galravo.pelrano.AppTestBase;
import com.google.gson.JsonObject;
import com.pelephone.car_obd.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Guard, in the drawer of the providers that show it: the phone holds the external config.xml naming such a
 * provider (stubs/host/config-guard-provider.xml) when the app starts.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GuardSettingActivityTest extends AppTestBase {

    @Rule
    public final TestRule externalConfig = (base, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            pushConfig(Files.readString(Paths.get("stubs/host/config-guard-provider.xml")));
            base.evaluate();
        }
    };

    @Test
    public void guardTimeoutsAreStoredAndShownAgain() throws Exception {
        server.state().setBalance(101, 50);
        Activity guard = openGuard(loggedInAs("0501234567"));
        assertEquals("2:00", text(guard, R.id.event_setting_seekbar_value));
        assertEquals("1:00", text(guard, R.id.event_setting_seekbar_value2));

        touch(guard.findViewById(R.id.event_setting_seekbar), 0.3f);
        touch(guard.findViewById(R.id.event_setting_seekbar2), 0.6f);
        assertEquals("2:30", text(guard, R.id.event_setting_seekbar_value));
        assertEquals("0:45", text(guard, R.id.event_setting_seekbar_value2));
        guard.findViewById(R.id.event_setting_btn_submit).performClick();
        Activity home = follow();

        JsonObject stored = server.state().profile(101).getAsJsonObject("guard");
        assertEquals(9_000_000L, stored.get("standby").getAsLong());
        assertEquals(2_700_000L, stored.get("hbInterval").getAsLong());
        Activity again = openGuard(home);
        assertEquals("2:30", text(again, R.id.event_setting_seekbar_value));
        assertEquals("0:45", text(again, R.id.event_setting_seekbar_value2));
    }

    @Test
    public void shorterStandbyBringsTheCheckInDownToHalfOfIt() throws Exception {
        server.state().setBalance(101, 50);
        Activity guard = openGuard(loggedInAs("0501234567"));

        touch(guard.findViewById(R.id.event_setting_seekbar), 0f);

        assertEquals("0:30", text(guard, R.id.event_setting_seekbar_value));
        assertEquals("0:15", text(guard, R.id.event_setting_seekbar_value2));
    }

    /** The Guard row of the drawer. */
    private Activity openGuard(Activity screen) throws Exception {
        Activity opened = pick(screen.findViewById(R.id.drawer_content_menu), "Guard");
        assertEquals(GuardSettingActivity.class, opened.getClass());
        return opened;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
