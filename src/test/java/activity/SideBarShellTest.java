package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.UI.OTP.OTPActivity;
import com.google.gson.JsonObject;
import com.pelephone.car_obd.R;

import host.Phone;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shell of every main screen on Home: the car picker, the drawer's rows per provider and role, a
 * settings toggle, the guard switch and logout. The other provider comes from a config.xml the user puts in
 * the app's external files folder before the app starts.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SideBarShellTest extends AppTestBase {

    /** The seeded cars paid for (a test-only balance), so no out-of-balance notice covers the screens. */
    @Before
    public void paidCars() {
        server.state().setBalance(101, 25);
        server.state().setBalance(102, 25);
    }

    private static final String OTHER_PROVIDER =
            "<appConfig><settings><CarODBSettings provider=\"GALRAVO\"/></settings></appConfig>";

    /** The config.xml in the app's external files folder when the app starts. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ExternalConfig {
        String value();
    }

    /** Puts the test's external config.xml in place on the phone's shared storage before the app's process starts. */
    @Rule
    public final TestRule externalConfig = (base, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            ExternalConfig config = description.getAnnotation(ExternalConfig.class);
            if (config != null) pushConfig(config.value());
            base.evaluate();
        }
    };

    @Test
    public void pickingAnotherCarSelectsItAndLoadsItsSettings() throws Exception {
        Activity home = loggedInAs("0527654321");
        Spinner cars = home.findViewById(R.id.toolbar_spinner_car_selection);
        assertEquals("Avi's i20", ((TextView) cars.getSelectedView()).getText().toString());
        assertEquals(Arrays.asList("Family car", "Avi's i20"), carRows(cars));
        assertFalse(rows().contains("Wi-Fi"));

        cars.setSelection(carRows(cars).indexOf("Family car"));
        follow();

        assertEquals(101, DeviceManager.getInstance().getSelectedDevice().getId());
        assertEquals("Family car", ((TextView) cars.getSelectedView()).getText().toString());
        // Family car's stored settings have its Wi-Fi on (Avi's i20's have it off).
        assertEquals("On", ((TextView) row("Wi-Fi").findViewById(R.id.dli_tv_status)).getText().toString());
    }

    @Test
    public void notificationsRowTogglesTheStateTheServerStores() throws Exception {
        loggedInAs("0501234567");
        openDrawer();
        assertTrue(switchOf("Push notifications").isChecked());

        tap("Push notifications");
        follow();

        assertFalse(server.state().profile(101).get("enableEvents").getAsBoolean());
        assertFalse(switchOf("Push notifications").isChecked());
    }

    @Test
    public void drawerRowsFollowTheCarAndTheRole() throws Exception {
        Activity home = loggedInAs("0501234567");
        assertEquals(Arrays.asList("Notifications", "Wi-Fi", "Push notifications", "SMS alerts", "Widgets", "Device management",
                "Language", "Reset", "Help", "Update the app", "Terms and privacy", "About"), rows());
        // The unit's firmware details came with the car's settings: an update is waiting.
        assertEquals(View.VISIBLE, row("Update the app").findViewById(R.id.dli_v_important).getVisibility());

        // Avi's i20 is shared with this user and has no Wi-Fi: no Wi-Fi, reset or update rows.
        Spinner cars = home.findViewById(R.id.toolbar_spinner_car_selection);
        cars.setSelection(carRows(cars).indexOf("Avi's i20"));
        follow();
        assertEquals(Arrays.asList("Notifications", "Push notifications", "SMS alerts", "Widgets", "Device management",
                "Language", "Help", "Terms and privacy", "About"), rows());
    }

    @Test
    @ExternalConfig(OTHER_PROVIDER)
    public void anotherProviderShowsItsOwnRows() throws Exception {
        loggedInAs("0501234567");
        assertEquals(Arrays.asList("Notifications", "Panic button", "Wi-Fi", "Push notifications", "Guard", "Widgets", "Device management",
                "Language", "Help", "Terms and privacy", "Offers and news", "Advanced settings", "Log out", "About"), rows());
    }

    @Test
    @ExternalConfig(OTHER_PROVIDER)
    public void guardSwitchAsksThenStoresGuardOnKeepingItsTimes() throws Exception {
        loggedInAs("0501234567");
        openDrawer();

        switchOf("Guard").performClick();
        clickInDialog("OK");
        follow();

        JsonObject guard = server.state().profile(101).getAsJsonObject("guard");
        assertTrue(guard.get("enabled").getAsBoolean());
        assertEquals(7200000, guard.get("standby").getAsLong()); // ms
        assertEquals(3600000, guard.get("hbInterval").getAsLong());
        assertTrue(switchOf("Guard").isChecked());
    }

    @Test
    @ExternalConfig(OTHER_PROVIDER)
    public void logoutEndsTheSessionAndTheAppStartsAgainAtLogin() throws Exception {
        loggedInAs("0501234567");
        openDrawer();

        tap("Log out");
        clickInDialog("Log out");
        clickInDialog("Log out");

        // The restarted app's init is refused (the session is gone), so it asks for the phone number.
        assertEquals(OTPActivity.class, whileTheProcessEnds(() -> { }).getClass());
    }

    // The user's side: the drawer's rows and the dialogs.

    private View row(String label) {
        return rowAt(rows().indexOf(label));
    }

    private CompoundButton switchOf(String label) {
        return row(label).findViewById(R.id.dli_tv_switch);
    }

    private static List<String> carRows(Spinner cars) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cars.getAdapter().getCount(); i++) {
            View row = cars.getAdapter().getDropDownView(i, null, cars);
            if (row instanceof CheckedTextView) names.add(((CheckedTextView) row).getText().toString());
        }
        return names;
    }

    private void clickInDialog(String text) throws Exception {
        follow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shows", dialog != null && dialog.isShowing());
        View button = Phone.byText(dialog.getWindow().getDecorView(), text);
        assertTrue("the dialog shows no " + text, button != null);
        button.performClick();
    }
}
