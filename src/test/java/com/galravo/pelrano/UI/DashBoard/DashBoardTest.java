package com.galravo.pelrano.UI.DashBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.UI.CustomComponents.AbstractPelephoneGaugeContainer;
import com.galravo.pelrano.UI.HomePage.HomeActivity;

import activity.AbstractSideBarActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The dashboard's gauges and the Home gauge set (DashBoardActivity, GaugesFragment, GaugeManager). */
public class DashBoardTest extends AppTestBase {

    /** The seeded cars paid for (a test-only balance), so no out-of-balance notice covers the screens. */
    @Before
    public void paidCars() {
        server.state().setBalance(101, 25);
        server.state().setBalance(102, 25);
    }

    private static final List<String> DEFAULT_HOME_SET = Arrays.asList("Engine", "Speed", "RPM", "Engine temperature");

    /** The phone with an external config.xml naming the provider GALRAVO in the app's files folder before the app starts. */
    public static class GalravoConfiguredApp extends PelraNoApp {
        @Override
        public void onCreate() {
            try {
                pushConfig("<appConfig><settings><CarODBSettings provider=\"GALRAVO\"/></settings></appConfig>");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** The drawer's Widgets item; the first visit's tutorial goes with the back key. */
    private Activity openWidgets() throws Exception {
        ListView menu = phone.top().findViewById(R.id.drawer_content_menu);
        for (int i = 0; i < AbstractSideBarActivity.SideBarItem.visibleCount(); i++) {
            if (AbstractSideBarActivity.SideBarItem.fromVisiblePosition(i) == AbstractSideBarActivity.SideBarItem.WIDGETS) {
                menu.performItemClick(menu, i, i);
            }
        }
        Activity dash = follow();
        dash.onBackPressed();
        phone.settle(500);
        return dash;
    }

    /** The gauge at a position of a grid, scrolled into view as the user would. */
    private AbstractPelephoneGaugeContainer gauge(int fragment, int position) throws Exception {
        GridView grid = phone.top().findViewById(fragment).findViewById(R.id.gaugesGrid);
        for (int i = 0; i < 10 && (position < grid.getFirstVisiblePosition() || position > grid.getLastVisiblePosition()); i++) {
            grid.setSelection(position);
            phone.settle(200);
        }
        return grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.gauge_container);
    }

    /** The gauge with this title, scrolling the grid from the top. */
    private AbstractPelephoneGaugeContainer gauge(int fragment, String title) throws Exception {
        GridView grid = phone.top().findViewById(fragment).findViewById(R.id.gaugesGrid);
        for (int i = 0; i < grid.getCount(); i++) {
            AbstractPelephoneGaugeContainer gauge = gauge(fragment, i);
            if (title.equals(texts(gauge.findViewById(R.id.pg_container_title_text)).get(0))) return gauge;
        }
        throw new AssertionError("no gauge " + title);
    }

    /** The titles a grid shows, in order. */
    private List<String> titles(int fragment) throws Exception {
        GridView grid = phone.top().findViewById(fragment).findViewById(R.id.gaugesGrid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) titles.addAll(texts(gauge(fragment, i).findViewById(R.id.pg_container_title_text)));
        return titles;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The user picks a car in the toolbar's car picker. */
    private void pickCar(long deviceId) throws Exception {
        Spinner cars = phone.top().findViewById(R.id.toolbar_spinner_car_selection);
        for (int i = 0; i < cars.getCount(); i++) {
            Object item = cars.getItemAtPosition(i);
            if (item instanceof Device && ((Device) item).getId() == deviceId) cars.setSelection(i);
        }
        follow();
    }

    @Test
    public void homeSetIsKeptPerDevice() throws Exception {
        loggedInAs("0501234567");
        assertEquals(DEFAULT_HOME_SET, titles(R.id.home_main_fragment_gauges));

        openWidgets();
        click(R.id.dash_board_btn_edit);
        phone.settle(500);
        // The fourth place of the Home preview, then the car battery from the full grid, then save.
        gauge(R.id.dash_board_gauge_preview_fragment, 3).performClick();
        gauge(R.id.dash_board_gauges_fragment, "Car battery").performClick();
        click(R.id.dash_board_btn_edit);
        Activity home = follow();
        assertEquals(HomeActivity.class, home.getClass());
        List<String> picked = Arrays.asList("Engine", "Speed", "RPM", "Car battery");
        assertEquals(picked, titles(R.id.home_main_fragment_gauges));

        // The app's restart: its screens close and the launcher starts it again.
        home.finishAffinity();
        assertEquals(HomeActivity.class, start().getClass());
        assertEquals(picked, titles(R.id.home_main_fragment_gauges));

        // The set belongs to car 101; the shared car 102 keeps the default one.
        pickCar(102);
        assertEquals(DEFAULT_HOME_SET, titles(R.id.home_main_fragment_gauges));
        pickCar(101);
        assertEquals(picked, titles(R.id.home_main_fragment_gauges));
    }

    @Test
    public void gaugeShowsSyncedValue() throws Exception {
        loggedInAs("0501234567");
        openWidgets();
        // seed.json: car 101's accumulator voltage is 12.6 V.
        assertEquals(Arrays.asList("Car battery", "12.60", "V"), texts(gauge(R.id.dash_board_gauges_fragment, "Car battery")));
        // The gauge library's licence check refuses and tells the user.
        assertTrue(ShadowToast.showedToast("The gauge component is unlicensed."));
    }

    @Test
    @Config(application = GalravoConfiguredApp.class)
    public void businessTripToggleIsWhatServerStores() throws Exception {
        loggedInAs("0501234567");
        openWidgets();
        AbstractPelephoneGaugeContainer trip = gauge(R.id.dash_board_gauges_fragment, "Business trip");
        CompoundButton toggle = trip.findViewById(R.id.pg_container_switch);
        assertTrue(toggle.isChecked());
        assertFalse(server.state().profile(101).getAsJsonObject("trip").get("private").getAsBoolean());

        toggle.performClick();
        phone.settle(1000);
        assertTrue(server.state().profile(101).getAsJsonObject("trip").get("private").getAsBoolean());
        assertFalse(toggle.isChecked());
    }
}
