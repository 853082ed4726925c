package com.galravo.pelrano.UI.EventsAndCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import activity.AbstractSideBarActivity;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.Model.Event;
import com.pelephone.car_obd.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Car mechanic with a provider other than the build's (named by a config.xml the user pushed to the app's external
 * files folder), which adds the date reminders to the alerts and the car battery to the charts.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CarMechanicOtherProviderTest extends AppTestBase {

    private static final long CAR = 101;

    @Before
    @Override
    public void startPhoneAndServer() throws Exception {
        pushConfig("<appConfig><settings><CarODBSettings provider=\"GALRAVO\"/></settings></appConfig>");
        super.startPhoneAndServer();
    }

    @Test
    public void aReminderTheServerTookStaysOnWhenALaterSendFails() throws Exception {
        Activity alerts = openCarMechanic();
        tapRow(alerts, Event.Type.TIRE_REPLACEMENT_REMINDER);
        alerts.findViewById(R.id.event_setting_on).performClick();
        alerts.findViewById(R.id.event_setting_advanced_btn).performClick();
        follow();
        assertTrue(profileEvent(CAR, 30).get("enabled").getAsBoolean());

        server.stop();
        tapRow(alerts, Event.Type.HIGH_ENGINE_TEMPERATURE);
        tapRow(alerts, Event.Type.TIRE_REPLACEMENT_REMINDER);
        assertTrue(((CompoundButton) alerts.findViewById(R.id.event_setting_on).findViewById(R.id.event_item_switch)).isChecked());
    }

    @Test
    public void aReminderDatePickerStaysOpenWhenThePhoneIsTurned() throws Exception {
        Activity alerts = openCarMechanic();
        tapRow(alerts, Event.Type.TIRE_REPLACEMENT_REMINDER);
        alerts.findViewById(R.id.event_item_date_value).performClick();
        follow();

        assertSame(alerts, phone.rotate());
        follow();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** seed.json: car 101's battery fell to 10.4 V three days ago, under the chart's red line. */
    @Test
    public void aBatteryDayUnderTheRedLineShowsTheBatteryIsLow() throws Exception {
        Activity screen = openCarMechanic();
        screen.findViewById(R.id.car_mechanic_menu_stats).performClick();
        follow();
        ViewPager pager = screen.findViewById(R.id.car_mechanic_charts_pager);
        pager.setCurrentItem(2);
        follow();

        TextView status = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.linear_time_chart_accum_voltage_status_text) != null) {
                status = pager.getChildAt(i).findViewById(R.id.linear_time_chart_accum_voltage_status_text);
            }
        }
        assertEquals("Battery voltage is low", status.getText().toString());
    }

    /** The owner's home screen, the car's balance topped up, then its Car mechanic shortcut. */
    private Activity openCarMechanic() throws Exception {
        server.state().setBalance(CAR, 50);
        ((AbstractSideBarActivity) loggedInAs("0501234567")).OnEngineClick(null);
        return follow();
    }

    /** A tap on the alert's row, wherever the list has it. */
    private void tapRow(Activity alerts, Event.Type type) throws Exception {
        ListView list = alerts.findViewById(R.id.events_list);
        int row = 0;
        while (((Event) list.getAdapter().getItem(row)).getType() != type) row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        follow();
    }
}
