package com.galravo.pelrano.UI.HomePage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.pelephone.car_obd.R;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.UI.Maps.BaseMapFragment;
import com.galravo.pelrano.UI.Maps.CarMarker;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

public class HomeActivityTest extends AppTestBase {

    /** The seeded cars paid for (a test-only balance), so no out-of-balance notice covers the screens. */
    @Before
    public void paidCars() {
        server.state().setBalance(101, 25);
        server.state().setBalance(102, 25);
    }

    /** The selected car's gauges, alert strip, marker and address; picking the other car changes them all. */
    @Test
    public void showsTheSelectedCarAndFollowsTheCarPicked() throws Exception {
        Activity home = loggedInAs("0501234567");
        assertEquals(HomeActivity.class, home.getClass());
        waitFor(() -> text(home, R.id.home_main_txt_car_location).length() > 0);
        assertTrue(gauges(home), gauges(home).contains("|Speed|0|km/h|RPM|0.0|RPM|Engine temperature|27.0|°C|"));
        assertEquals("Everything is OK", text(home, R.id.home_main_tv_alert_message));
        assertEquals(1, home.findViewById(R.id.home_main_alert_view).getBackground().getLevel());
        assertEquals(new LatLng(32.0741, 34.7924), marker(home).getPosition());
        assertEquals("Car location: Menachem Begin Rd 132, Tel Aviv-Yafo", text(home, R.id.home_main_txt_car_location));

        // The user picks Avi's car in the toolbar's car list.
        ((Spinner) home.findViewById(R.id.toolbar_spinner_car_selection)).setSelection(1);
        waitFor(() -> text(home, R.id.home_main_txt_car_location).contains("Bat Yam") && gauges(home).contains("|52|"));
        assertTrue(gauges(home), gauges(home).contains("|Speed|52|km/h|RPM|2.1|RPM|Engine temperature|88.0|°C|"));
        // The server reports a malfunction for this car.
        assertEquals("Something needs attention", text(home, R.id.home_main_tv_alert_message));
        assertEquals(2, home.findViewById(R.id.home_main_alert_view).getBackground().getLevel());
        assertEquals(new LatLng(32.0235, 34.754), marker(home).getPosition());
        // The server has no address for this fix: it is the phone's geocoder's nearest named place.
        assertEquals("Car location: Balfour St 60, Bat Yam", text(home, R.id.home_main_txt_car_location));
    }

    /** With the server gone the screen stays up, showing what it last received. */
    @Test
    public void keepsTheLastValuesWhenTheServerStops() throws Exception {
        Activity home = loggedInAs("0501234567");
        waitFor(() -> text(home, R.id.home_main_txt_car_location).length() > 0);
        server.stop();
        // Longer than the gauges' sync interval (5 s), so a round fails; no screen opens meanwhile.
        assertNull(phone.settle(8000));
        assertSame(home, phone.top());
        assertFalse(home.isFinishing());
        assertTrue(gauges(home), gauges(home).contains("|Speed|0|km/h|RPM|0.0|RPM|Engine temperature|27.0|°C|"));
        assertEquals("Everything is OK", text(home, R.id.home_main_tv_alert_message));
        assertEquals(new LatLng(32.0741, 34.7924), marker(home).getPosition());
        assertEquals("Car location: Menachem Begin Rd 132, Tel Aviv-Yafo", text(home, R.id.home_main_txt_car_location));
    }

    private void waitFor(BooleanSupplier shown) throws Exception {
        for (int i = 0; i < 300 && !shown.getAsBoolean(); i++) phone.settle(100);
    }

    private static String text(Activity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The texts the gauges preview shows, in order, between bars. */
    private static String gauges(Activity home) {
        StringBuilder out = new StringBuilder("|");
        texts(home.findViewById(R.id.gaugesGrid), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The car marker of the mini map. */
    private static CarMarker marker(Activity home) throws Exception {
        BaseMapFragment map = (BaseMapFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.home_main_fragment_map);
        Field carLocator = BaseMapFragment.class.getDeclaredField("carLocator");
        carLocator.setAccessible(true);
        return (CarMarker) carLocator.get(map);
    }
}
