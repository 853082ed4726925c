package com.galravo.pelrano.UI.DeviceManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;
import com.pelephone.car_obd.R;

import java.util.List;

import org.junit.Test;

/** A customer without a car registers a car unit: the three registration pages, the pairing screen, then Home. */
public class DeviceRegistrationTest extends AppTestBase {

    /** The view of the registration page the pager holds (each page uses the same field ids). */
    private View page(Class<? extends Fragment> cls) {
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + cls.getSimpleName() + " shown");
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean shows(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Through the three pages (intro, IMEI, alias and e-mail); returns the intent of the pairing screen. */
    private Intent register(String imei, String alias, String email) throws Exception {
        click(R.id.device_registration_btn_submit);
        phone.settle(200);
        ((TextView) page(DeviceRegistrationActivity.QrEntryPage.class).findViewById(R.id.device_registration_et2)).setText(imei);
        click(R.id.device_registration_btn_submit);
        phone.settle(200);
        View details = page(DeviceRegistrationActivity.ManualEntryPage.class);
        ((TextView) details.findViewById(R.id.device_registration_et2)).setText(alias);
        ((TextView) details.findViewById(R.id.device_registration_et1)).setText(email);
        click(R.id.device_registration_btn_submit);
        Intent pairing = phone.settle();
        assertEquals(DeviceRegistrationPendingActivity.class.getName(), pairing.getComponent().getClassName());
        return pairing;
    }

    @Test
    public void freeUnitPairsAndHomeShowsTheNewCar() throws Exception {
        Activity registration = loggedInAs("0509990021");
        assertEquals(DeviceRegistrationActivity.class, registration.getClass());
        Intent pairing = register("867839041234561", "Blue car", "dana@example.com");

        phone.launch(pairing);
        Activity pending = phone.top();
        assertEquals("Pairing", text(pending.getWindow().getDecorView(), R.id.rp_title));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.rp_progress).getVisibility());

        follow(); // the server answers 604 for 2 s, then the device
        assertEquals("Paired", text(pending.getWindow().getDecorView(), R.id.rp_title));
        server.state().setBalance(server.state().deviceIds("0509990021").get(0), 25); // paid: no out-of-balance notice over Home
        click(R.id.rp_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(pending).getResultCode());
        // The phone hands the pairing screen's result back to the screen that asked for it.
        shadowOf(registration).receiveResult(pairing, shadowOf(pending).getResultCode(), shadowOf(pending).getResultIntent());

        Activity home = follow();
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(shows(home.getWindow().getDecorView(), "Blue car"));
        List<Long> ids = server.state().deviceIds("0509990021");
        assertEquals(1, ids.size());
        JsonObject car = server.state().car(ids.get(0));
        assertEquals("Blue car", car.get("name").getAsString());
        assertEquals("dana@example.com", car.get("email").getAsString());
    }

    @Test
    public void unknownUnitShowsTheFailure() throws Exception {
        loggedInAs("0509990022");
        phone.launch(register("490154203237518", "Red car", "avi@example.com"));
        Activity pending = follow();

        assertEquals(DeviceRegistrationPendingActivity.class, pending.getClass());
        assertEquals("Pairing failed", text(pending.getWindow().getDecorView(), R.id.rp_title));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.rp_view_group_additional_info).getVisibility());
        assertEquals(View.GONE, pending.findViewById(R.id.rp_progress).getVisibility());
        assertEquals("Try again", text(pending.getWindow().getDecorView(), R.id.rp_btn));
        assertTrue(server.state().deviceIds("0509990022").isEmpty());
    }

    @Test
    public void scanResultFillsTheImei() throws Exception {
        Activity registration = loggedInAs("0509990023");
        click(R.id.device_registration_btn_submit);
        phone.settle(200);
        page(DeviceRegistrationActivity.QrEntryPage.class).findViewById(R.id.device_registration_btn_qr).performClick();
        Intent scan = phone.settle();
        assertEquals(Intents.Scan.ACTION, scan.getAction());

        // What the scanner returns for the code on the unit.
        Intent result = new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, "IMEI:353322110099885")
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadowOf(registration).receiveResult(scan, Activity.RESULT_OK, result);
        phone.settle(200);

        assertEquals("353322110099885", text(page(DeviceRegistrationActivity.QrEntryPage.class), R.id.device_registration_et2));
        assertTrue(registration.findViewById(R.id.device_registration_btn_submit).isEnabled());
    }
}
