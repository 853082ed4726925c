package com.galravo.pelrano.UI.EventsAndCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.UI.DeviceManagement.DeviceRegistrationPendingActivity;
import com.galravo.pelrano.UI.CustomComponents.DrawerTopItem;
import com.galravo.pelrano.UI.CustomComponents.GaugeKnob;
import com.galravo.pelrano.UI.CustomComponents.TimeBarsChart;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelephone.car_obd.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** The engine and safety alerts, their thresholds and the performance charts, from the drawer of the home screen. */
public class EventsAndChartsTest extends AppTestBase {

    private static final long CAR = 101;

    @Test
    public void alertTurnedOffIsStoredAndShownOffAgain() throws Exception {
        Activity alerts = openFromDrawer(startAsOwner(), "Car mechanic");
        assertTrue(rowSwitch(alerts, "Engine temperature").isChecked());

        tapRow(alerts, "Engine temperature");
        follow();

        assertFalse(profileEvent(CAR, 10).get("enabled").getAsBoolean());
        Activity reopened = openFromDrawer(alerts, "Car mechanic");
        assertFalse(rowSwitch(reopened, "Engine temperature").isChecked());
    }

    @Test
    public void mileageThresholdIsStoredAndShownAgain() throws Exception {
        Activity alerts = openFromDrawer(startAsOwner(), "Car mechanic");
        tapRow(alerts, "Mileage limit");
        follow();
        TextView value = alerts.findViewById(R.id.event_setting_seekbar_value);
        assertEquals("3000", value.getText().toString());

        touch(alerts.findViewById(R.id.event_setting_seekbar), 0.5f);
        assertEquals("5000", value.getText().toString());
        alerts.findViewById(R.id.event_setting_advanced_btn).performClick();
        follow();

        assertEquals(5000f, Float.parseFloat(profileEvent(CAR, 8).get("evmax").getAsString()), 0f);
        Activity reopened = openFromDrawer(alerts, "Car mechanic");
        tapRow(reopened, "Mileage limit");
        follow();
        assertEquals("5000", ((TextView) reopened.findViewById(R.id.event_setting_seekbar_value)).getText().toString());
    }

    @Test
    public void mileageChartShowsTheDailyDistancesTheServerHolds() throws Exception {
        Activity screen = openFromDrawer(startAsOwner(), "Car mechanic");
        screen.findViewById(R.id.car_mechanic_menu_stats).performClick();
        follow();
        ViewPager pager = screen.findViewById(R.id.car_mechanic_charts_pager);
        pager.setCurrentItem(1);
        follow();

        TimeBarsChart chart = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (textView(pager.getChildAt(i), "Mileage") != null) chart = pager.getChildAt(i).findViewById(R.id.car_mechanic_chart_time_bar);
        }
        List<Float> shown = new ArrayList<>();
        for (int i = 0; i < chart.getDataSize(); i++) shown.add(chart.getBarData(i).getValue());
        assertEquals(seededDailyMileage(27), shown);
    }

    @Test
    public void chartsOfANewCarWithNoSamplesShowThatThereIsNoData() throws Exception {
        Activity registration = loggedInAs("0541112233");
        Device car = new Device();
        car.setImei("867839041234561");
        phone.follow(new Intent(registration, DeviceRegistrationPendingActivity.class).putExtra("EXTRA_DEVICE", car));
        server.state().setBalance(server.state().deviceIds("0541112233").get(0), 50);
        Activity screen = openFromDrawer(start(), "Car mechanic");
        screen.findViewById(R.id.car_mechanic_menu_stats).performClick();
        follow();

        ViewPager pager = screen.findViewById(R.id.car_mechanic_charts_pager);
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView message = pager.getChildAt(i).findViewById(R.id.notification_error_message);
            assertTrue(message.isShown());
            assertEquals(TextBundleManager.getInstance().getText2(R.string.chart_no_data).toString(), message.getText().toString());
        }
    }

    @Test
    public void speedThresholdSetWithTheKnobIsStored() throws Exception {
        Activity alerts = openFromDrawer(startAsOwner(), "Safety");
        tapRow(alerts, "Speeding");
        Activity speed = follow();
        assertEquals(SpeedSettingActivity.class, speed.getClass());
        GaugeKnob knob = speed.findViewById(R.id.event_settings_speed_gauge);
        assertEquals("120", knob.getTitle().getText().toString());

        touch(knob, 0.9f);
        String chosen = knob.getTitle().getText().toString();
        assertNotEquals("120", chosen);
        speed.findViewById(R.id.event_setting_speed_btn_accept).performClick();

        assertEquals(alerts, follow());
        assertEquals(Float.parseFloat(chosen), Float.parseFloat(profileEvent(CAR, 11).get("evmax").getAsString()), 0f);
        tapRow(alerts, "Speeding");
        GaugeKnob shownAgain = follow().findViewById(R.id.event_settings_speed_gauge);
        assertEquals(chosen, shownAgain.getTitle().getText().toString());
    }

    // The user's actions

    /** The seeded owner on the home screen, the car's balance topped up so that its screens open. */
    private Activity startAsOwner() throws Exception {
        server.state().setBalance(CAR, 50);
        return loggedInAs("0501234567");
    }

    /** A shortcut at the top of the drawer (Car mechanic, Safety). */
    private Activity openFromDrawer(Activity screen, String item) throws Exception {
        View body = (View) screen.findViewById(R.id.drawer_content_menu).getParent();
        View shortcut = textView(body, item);
        while (!(shortcut instanceof DrawerTopItem)) shortcut = (View) shortcut.getParent();
        shortcut.performClick();
        return follow();
    }

    /** A tap on a row of the alerts list. */
    private static void tapRow(Activity screen, String title) {
        ListView list = screen.findViewById(R.id.events_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textView(list.getChildAt(i), title) != null) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
                return;
            }
        }
        throw new AssertionError("No row " + title);
    }

    private static CompoundButton rowSwitch(Activity screen, String title) {
        ListView list = screen.findViewById(R.id.events_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textView(list.getChildAt(i), title) != null) return list.getChildAt(i).findViewById(R.id.event_item_switch);
        }
        throw new AssertionError("No row " + title);
    }

    // What the server holds

    /**
     * The car's seeded daily distances (history type 5, one sample at noon of each day back from today), oldest
     * first, of the given number of days up to today, without today's when its noon is still to come.
     */
    private static List<Float> seededDailyMileage(int days) throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("server.seed"))),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray daily = null;
        for (JsonElement d : seed.getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("id").getAsLong() != CAR) continue;
            for (JsonElement h : d.getAsJsonObject().getAsJsonArray("history")) {
                if (h.getAsJsonObject().get("type").getAsInt() == 5) daily = h.getAsJsonObject().getAsJsonArray("daily");
            }
        }
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        List<Float> values = new ArrayList<>();
        for (int day = days - 1; day >= 0; day--) {
            if (day > 0 || noon.getTimeInMillis() < System.currentTimeMillis()) values.add(daily.get(day).getAsFloat());
        }
        return values;
    }
}
