package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.UI.OTP.OTPActivity;
import com.google.gson.JsonObject;
import com.pelephone.car_obd.R;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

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
            if (config != null) {
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + R.class.getPackage().getName() + "/files");
                assertTrue(dir.isDirectory() || dir.mkdirs());
                Files.writeString(new File(dir, "config.xml").toPath(), config.value());
            }
            base.evaluate();
        }
    };

    /** The app ending its process (System.exit). */
    private static final class ProcessEnd extends SecurityException {
    }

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
        assertEquals(OTPActivity.class, followThroughProcessEnd().getClass());
    }

    // The user's side: the toolbar's drawer button, the drawer's rows, the dialogs, and the phone's side when the
    // app ends its process.

    /** Taps the toolbar's drawer button; the screen redraws while the drawer slides in. */
    private void openDrawer() throws Exception {
        Activity screen = phone.top();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sidebar_decor_menu_drawer, 0);
        DrawerLayout layout = screen.findViewById(R.id.drawer_layout);
        View decor = screen.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100 && !layout.isDrawerOpen(screen.findViewById(R.id.right_drawer)); frame++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(layout.isDrawerOpen(screen.findViewById(R.id.right_drawer)));
    }

    private ListView drawer() {
        return phone.top().findViewById(R.id.drawer_content_menu);
    }

    private List<String> rows() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer().getAdapter().getCount(); i++) labels.add(label(rowAt(i)));
        return labels;
    }

    private View rowAt(int position) {
        return drawer().getAdapter().getView(position, null, drawer());
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.dli_iv_label)).getText().toString();
    }

    private View row(String label) {
        return rowAt(rows().indexOf(label));
    }

    private CompoundButton switchOf(String label) {
        return row(label).findViewById(R.id.dli_tv_switch);
    }

    private void tap(String label) {
        int position = rows().indexOf(label);
        assertTrue(label + " is not a row that takes a tap", position >= 0 && drawer().getAdapter().isEnabled(position));
        drawer().performItemClick(rowAt(position), position, drawer().getItemIdAtPosition(position));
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
        View button = byText(dialog.getWindow().getDecorView(), text);
        assertTrue("the dialog shows no " + text, button != null);
        button.performClick();
    }

    private static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Follows the app until it ends its process, then as the phone does: the screen the app asked for before
     * ending starts in a new process (here, the same one).
     */
    private Activity followThroughProcessEnd() throws Exception {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ProcessEnd();
            }
        });
        try {
            follow();
            fail("the app did not end its process");
        } catch (ProcessEnd expected) {
            // the process ended
        } finally {
            System.setSecurityManager(before);
        }
        return follow();
    }
}
