package com.galravo.pelrano.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelephone.car_obd.R;

import host.Phone;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.UI.HomePage.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The owner's maintenance of a car unit from the drawer: clearing its trips, resetting its settings, updating its firmware. */
public class MaintenanceTest extends AppTestBase {

    /** Clearing the trips asks first; cancelled, nothing goes; confirmed, the server holds no trip of the car. */
    @Test
    public void clearingTripsAsksThenLeavesTheCarWithNoTrips() throws Exception {
        server.state().setBalance(101, 20);
        loggedInAs("0501234567");
        openDrawer();
        tap("Reset");
        Activity reset = follow();
        assertEquals(ResetActivity.class, reset.getClass());

        reset.findViewById(R.id.reset_trip_data).performClick();
        assertEquals(Arrays.asList("Clear trip data", "Delete all trip data?", "Cancel", "OK"), dialogTexts());
        clickInDialog("Cancel");
        follow();
        assertEquals(4, server.state().tripIds(101).size());

        reset.findViewById(R.id.reset_trip_data).performClick();
        clickInDialog("OK");
        follow();
        assertEquals(new ArrayList<Long>(), server.state().tripIds(101));
        assertEquals(3, server.state().tripIds(102).size()); // the other car keeps its trips
    }

    /** Resetting the unit's settings, once confirmed, brings the car's stored settings back to the defaults. */
    @Test
    public void resettingTheUnitSettingsRestoresTheDefaults() throws Exception {
        server.state().setBalance(101, 20);
        loggedInAs("0501234567");
        openDrawer();
        tap("Reset");
        Activity reset = follow();

        reset.findViewById(R.id.reset_device_settings).performClick();
        assertEquals(Arrays.asList("Reset settings", "Reset all unit settings to their defaults?", "Cancel", "OK"), dialogTexts());
        clickInDialog("OK");
        follow();

        JsonObject profile = server.state().profile(101);
        assertFalse(profile.getAsJsonObject("wifi").has("ssid"));
        assertFalse(profile.getAsJsonObject("wifi").get("enabled").getAsBoolean());
        assertEquals(0, profile.getAsJsonArray("geofence").size());
        assertEquals(ResetActivity.class, phone.top().getClass());
    }

    /** The unit runs an older firmware: the update is offered, requested, then shown pending until the next drive. */
    @Test
    public void startingAFirmwareUpdateShowsItPending() throws Exception {
        server.state().setBalance(101, 20);
        loggedInAs("0501234567");
        openDrawer();
        tap("Update the app");
        Activity fota = follow();
        assertEquals(FotaActivity.class, fota.getClass());
        assertEquals("Update available", text(fota, R.id.fota_update_title));
        assertEquals("Version 1.0.4", text(fota, R.id.fota_update_to_version));
        assertEquals("Update", text(fota, R.id.fota_update_button));

        click(R.id.fota_update_button);
        follow();
        assertEquals("Update pending", text(fota, R.id.fota_update_title));
        assertEquals("Version 1.0.4", text(fota, R.id.fota_update_to_version));
        assertEquals("The unit will update on its next drive.", text(fota, R.id.fota_update_description));
        assertEquals(1, server.state().firmware(101).get("updateStatus").getAsInt());

        click(R.id.fota_update_button);
        assertEquals(HomeActivity.class, follow().getClass());
    }

    /** A unit already on the offered firmware shows its version and when it was last updated. */
    @Test
    public void anUpToDateUnitShowsItsVersionAndLastUpdate() throws Exception {
        server.state().setBalance(102, 20);
        loggedInAs("0527654321");
        openDrawer();
        tap("Update the app");
        Activity fota = follow();
        assertTrue(fota.findViewById(R.id.fota_up_to_date_layout).isShown());
        assertFalse(fota.findViewById(R.id.fota_update_layout).isShown());
        assertEquals("Version 1.0.4", text(fota, R.id.fota_no_update_version));
        // Seeded 17 days ago (the day may shift by the hours between the phone's time zone and UTC).
        String shown = text(fota, R.id.fota_no_update_last_update_date);
        assertTrue(shown, shown.startsWith("Last updated: "));
        long daysAgo = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()
                - new SimpleDateFormat("dd/MM/yy").parse(shown.substring("Last updated: ".length())).getTime());
        assertTrue(shown, daysAgo >= 16 && daysAgo <= 18);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // The user's side: the dialogs.

    private static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shows", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** The texts the dialog shows, in order. */
    private static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView(), new ArrayList<>());
    }

    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static void clickInDialog(String text) {
        View button = Phone.byText(dialog().getWindow().getDecorView(), text);
        assertTrue("the dialog shows no " + text, button != null);
        button.performClick();
    }
}
