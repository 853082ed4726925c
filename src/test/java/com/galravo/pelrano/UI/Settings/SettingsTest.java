package com.galravo.pelrano.UI.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelephone.car_obd.R;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.UI.HomePage.HomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The car's Wi-Fi and data package, and the app's language, as the owner of the Family car reaches them from the drawer. */
public class SettingsTest extends AppTestBase {

    /** A short password is refused on the screen; a valid new name and password are saved and the screen closes. */
    @Test
    public void wifiRefusesAShortPasswordAndStoresTheNewNameAndPassword() throws Exception {
        server.state().setBalance(101, 20);
        loggedInAs("0501234567");
        openDrawer();
        tap("Wi-Fi");
        Activity wifi = follow();
        assertEquals(WifiConfigActivity.class, wifi.getClass());
        // The car's stored settings: Wi-Fi on, with its name and password; nothing changed yet, so nothing to save.
        assertTrue(((CompoundButton) wifi.findViewById(R.id.wifi_settings_switch_state)).isChecked());
        assertEquals("FamilyCar-3809", text(wifi, R.id.wifi_settings_et_ssid_name));
        assertEquals("corolla2018", text(wifi, R.id.wifi_settings_et_ssid_password));
        assertFalse(wifi.findViewById(R.id.wifi_settings_btn_save).isEnabled());

        type(R.id.wifi_settings_et_ssid_name, "Dana-Car");
        type(R.id.wifi_settings_et_ssid_password, "abc123");
        assertTrue(wifi.findViewById(R.id.wifi_settings_tv_ssid_password_error).isShown());
        assertEquals("The password is too short.", text(wifi, R.id.wifi_settings_tv_ssid_password_error));
        assertFalse(wifi.findViewById(R.id.wifi_settings_btn_save).isEnabled());

        type(R.id.wifi_settings_et_ssid_password, "road-trip-24");
        assertFalse(wifi.findViewById(R.id.wifi_settings_tv_ssid_password_error).isShown());
        assertTrue(wifi.findViewById(R.id.wifi_settings_btn_save).isEnabled());
        click(R.id.wifi_settings_btn_save);

        assertEquals(HomeActivity.class, follow().getClass());
        JsonObject stored = server.state().profile(101).getAsJsonObject("wifi");
        assertEquals("Dana-Car", stored.get("ssid").getAsString());
        assertEquals("road-trip-24", stored.get("pass").getAsString());
        assertTrue(stored.get("enabled").getAsBoolean());
        assertEquals(1800000, stored.get("timeout").getAsLong());
    }

    /** Picking a car whose unit has no Wi-Fi closes the Wi-Fi screen. */
    @Test
    public void wifiClosesForACarWithoutWifi() throws Exception {
        server.state().setBalance(101, 20);
        server.state().setBalance(102, 20);
        loggedInAs("0501234567");
        openDrawer();
        tap("Wi-Fi");
        Activity wifi = follow();
        assertEquals(WifiConfigActivity.class, wifi.getClass());

        ((Spinner) wifi.findViewById(R.id.toolbar_spinner_car_selection)).setSelection(1); // Avi's i20
        assertEquals(HomeActivity.class, follow().getClass());
        assertTrue(wifi.isFinishing());
    }

    /** The Wi-Fi screen shows what is left of the unit's prepaid data package, and offers more data. */
    @Test
    public void wifiShowsWhatIsLeftOfTheDataPackage() throws Exception {
        server.state().setBalance(101, 3379.2); // MB: a prepaid SIM's data left is its balance
        loggedInAs("0501234567");
        openDrawer();
        tap("Wi-Fi");
        Activity wifi = follow();
        assertEquals("Prepaid data", text(wifi, R.id.wifi_settings_tv_progress_title));
        assertEquals("Left: 3.3GB", text(wifi, R.id.wifi_setting_tv_data_package_used_pp));

        click(R.id.wifi_setting_update_data_package);
        assertEquals(DataPackageUpgradeActivity.class, follow().getClass());
    }

    /** The enabled languages come from the app configuration; a choice restarts the app in it, with that language's texts. */
    @Test
    public void choosingALanguageRestartsTheAppInIt() throws Exception {
        server.state().setBalance(101, 20);
        loggedInAs("0501234567");
        openDrawer();
        tap("Language");
        Activity languages = follow();
        ListView list = languages.findViewById(R.id.language_list);
        assertEquals(Arrays.asList("English", "Hebrew"), languageRows(list));

        // The app ends its process as it restarts; the phone starts it again at its splash screen.
        Activity home = whileTheProcessEnds(() -> list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1));
        assertEquals(HomeActivity.class, home.getClass());
        // The Hebrew text bundle the server sent.
        assertEquals("הכול תקין", text(home, R.id.home_main_tv_alert_message));
        openDrawer();
        assertEquals(Arrays.asList("התראות", "Wi-Fi", "התראות בדחיפה", "התראות SMS", "מדדים", "Device management", "שפה", "איפוס",
                "עזרה", "עדכון גרסה", "תנאים ופרטיות", "אודות"), rows());

        tap("שפה");
        Activity again = follow();
        ListView checked = again.findViewById(R.id.language_list);
        assertTrue(((CheckBox) checked.getAdapter().getView(1, null, checked).findViewById(R.id.language_setting_item_chb)).isChecked());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> languageRows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.language_setting_item_name)).getText().toString());
        }
        return names;
    }
}
