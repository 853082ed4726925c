package com.galravo.pelrano.UI.DeviceManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import activity.AbstractSideBarActivity.SideBarItem;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.google.gson.JsonObject;
import com.pelephone.car_obd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Device management as the seeded owner (car 101, shared with 0527654321) and the car profile. */
public class DeviceManagementTest extends AppTestBase {

    /** The phone's contacts as the contacts app serves them: a phone row by its data URI, or by number (phone lookup). */
    public static class Contacts extends ContentProvider {
        static final List<String[]> rows = new ArrayList<>(); // {data id, display name, number}

        /** Stores a contact; returns the URI the contacts app hands back when the user picks it. */
        static Uri add(long id, String name, String number) {
            rows.add(new String[] {String.valueOf(id), name, number});
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
            for (String[] row : rows) {
                String digits = row[2].replaceAll("\\D", "");
                if (lookup ? digits.endsWith(uri.getLastPathSegment().substring(1)) : row[0].equals(uri.getLastPathSegment())) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[2] : row[1];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The drawer's Device management item, as the seeded owner with car 101 paid (no out-of-balance notice). */
    private Activity openDeviceManagement() throws Exception {
        server.state().setBalance(101, 50);
        Activity screen = loggedInAs("0501234567");
        ListView menu = screen.findViewById(R.id.drawer_content_menu);
        int position = 0;
        while (menu.getAdapter().getItem(position) != SideBarItem.DEVICE_MANAGEMENT) position++;
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        Activity dm = follow();
        assertEquals(DeviceManagementActivity.class, dm.getClass());
        return dm;
    }

    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The first shown view of the class that shows the text. */
    private static View find(View view, Class<? extends TextView> cls, String text) {
        if (!view.isShown()) return null;
        if (cls.isInstance(view) && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> shown(Activity screen) {
        return texts(screen.getWindow().getDecorView(), new ArrayList<>());
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void clickInDialog(String button) throws Exception {
        find(dialog().getWindow().getDecorView(), Button.class, button).performClick();
        phone.settle();
    }

    /** The row of a list on the screen that shows the text. */
    private static View row(Activity screen, int listId, String text) {
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), TextView.class, text) != null) return list.getChildAt(i);
        }
        throw new AssertionError(text + " is not in the list: " + shown(screen));
    }

    /** The car profile's row that is titled so (its click opens the choice). */
    private static View profileRow(Activity profile, String title) {
        View view = find(profile.getWindow().getDecorView(), TextView.class, title);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        return view;
    }

    /** Taps the profile row and picks the value from the list the dialog shows. */
    private void choose(Activity profile, String title, String value) throws Exception {
        profileRow(profile, title).performClick();
        ListView choices = dialog().findViewById(R.id.car_properties_list);
        int i = 0;
        while (!value.equals(choices.getAdapter().getItem(i).toString())) i++;
        choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
        phone.settle(1000);
    }

    /** The user taps Share; the phone grants the contacts permission asked for, and the contacts app opens. */
    private Intent tapShare(Activity screen) throws Exception {
        screen.findViewById(R.id.device_management_add_shared_user).findViewById(R.id.device_management_add_btn).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, phone.settle().getAction());
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Collections.singletonList(Manifest.permission.READ_CONTACTS), Arrays.asList(asked));
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent pick = phone.settle();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        return pick;
    }

    /** The user picks the contact in the contacts app, which hands its URI back. */
    private void pickContact(Activity screen, Intent pick, long id, String name, String number) throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Uri contact = Contacts.add(id, name, number);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        phone.settle();
    }

    @Test
    public void unshareThenShareWithAContact() throws Exception {
        Activity dm = openDeviceManagement();
        row(dm, R.id.device_management_shared_list, "Avi Cohen").findViewById(R.id.device_management_record_btn_delete).performClick();
        clickInDialog("Remove user");

        assertFalse(shown(dm).contains("Avi Cohen"));
        assertTrue(shown(dm).contains("Me"));
        assertEquals(Collections.emptyList(), server.state().sharedWith(101));
        assertFalse(server.state().deviceIds("0527654321").contains(101L));

        pickContact(dm, tapShare(dm), 7, "Avi Cohen", "+972 52-765-4321");

        View avi = row(dm, R.id.device_management_shared_list, "Avi Cohen");
        assertEquals("0527654321", ((TextView) avi.findViewById(R.id.device_management_record_subtitle)).getText().toString());
        assertEquals("User", ((TextView) avi.findViewById(R.id.device_management_record_info)).getText().toString());
        assertEquals(Collections.singletonList("0527654321"), server.state().sharedWith(101));
        assertTrue(server.state().deviceIds("0527654321").contains(101L));
    }

    @Test
    public void sharingWithAnUnknownNumberShowsTheError() throws Exception {
        Activity dm = openDeviceManagement();
        pickContact(dm, tapShare(dm), 8, "Noa Bar", "054-987-6543");

        assertNotNull(dialog());
        assertTrue(texts(dialog().getWindow().getDecorView(), new ArrayList<>()).contains("Something went wrong. Please try again later."));
        assertFalse(shown(dm).contains("Noa Bar"));
        assertEquals(Collections.singletonList("0527654321"), server.state().sharedWith(101));
    }

    @Test
    public void profileEditIsKeptAfterReopening() throws Exception {
        Activity dm = openDeviceManagement();
        row(dm, R.id.device_management_owner_list, "Family car").findViewById(R.id.device_management_record_btn_edit).performClick();
        Activity profile = follow();
        assertEquals(CarProfileActivity.class, profile.getClass());
        assertTrue(shown(profile).containsAll(Arrays.asList("Toyota", "Corolla", "84210")));

        choose(profile, "Manufacturer", "Hyundai");
        choose(profile, "Model", "Tucson");
        ((TextView) profileRow(profile, "Mileage").findViewById(R.id.car_profile_item_value_et)).setText("90500");
        profile.findViewById(R.id.car_properties_btn_accept).performClick();
        assertEquals(dm, follow());

        JsonObject car = server.state().car(101);
        assertEquals("hyundai", car.get("manuf").getAsString());
        assertEquals("tucson", car.get("model").getAsString());
        assertEquals("90500", car.get("mileage").getAsString());

        row(dm, R.id.device_management_owner_list, "Family car").findViewById(R.id.device_management_record_btn_edit).performClick();
        Activity reopened = follow();
        assertEquals(CarProfileActivity.class, reopened.getClass());
        assertTrue(shown(reopened).containsAll(Arrays.asList("Hyundai", "Tucson", "90500")));
    }

    @Test
    public void deleteACar() throws Exception {
        server.state().setBalance(102, 50);
        Activity dm = openDeviceManagement();
        row(dm, R.id.device_management_owner_list, "Family car").findViewById(R.id.device_management_record_btn_delete).performClick();
        clickInDialog("Remove car");
        Activity top = follow();

        assertEquals(Collections.singletonList(102L), server.state().deviceIds("0501234567"));
        assertNull(server.state().car(101));
        assertEquals(102, DeviceManager.getInstance().getSelectedDevice().getId());
        assertEquals(DeviceManagementActivity.class, top.getClass());
        // The car shared with the owner is selected now; the owner has no car of their own left.
        assertTrue(shown(top).contains("Avi's i20"));
        assertFalse(shown(top).contains("Family car"));
        assertEquals(0, ((ListView) top.findViewById(R.id.device_management_owner_list)).getAdapter().getCount());
    }

    @Test
    public void aSharedCarsProfileCannotBeEdited() throws Exception {
        server.state().setBalance(101, 50); // the car logo opens the profile of a car with service
        Activity home = loggedInAs("0527654321");
        Spinner cars = home.findViewById(R.id.toolbar_spinner_car_selection);
        int i = 0;
        while (!(cars.getAdapter().getItem(i) instanceof Device && ((Device) cars.getAdapter().getItem(i)).getId() == 101)) i++;
        cars.setSelection(i);
        phone.settle();
        home.findViewById(R.id.toolbar_car_logo).performClick();
        Activity profile = follow();
        assertEquals(CarProfileActivity.class, profile.getClass());

        assertTrue(shown(profile).containsAll(Arrays.asList("Family car", "Toyota", "Corolla", "84210")));
        assertEquals(View.GONE, profile.findViewById(R.id.car_properties_btn_accept).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.car_properties_view_group_delete).getVisibility());
        assertFalse(profileRow(profile, "Mileage").findViewById(R.id.car_profile_item_value_et).isEnabled());
        profileRow(profile, "Manufacturer").performClick();
        assertNull(dialog());
    }

    @Test
    public void theProfilePromptSavesThroughTheServer() throws Exception {
        server.state().setBalance(101, 50);
        Activity home = loggedInAs("0501234567");
        // The intent the shell's timer starts for an owner's car whose profile is incomplete.
        Activity prompt = phone.follow(new Intent(home, CarProfileAnnoyingActivity.class)
                .putExtra("EXTRA_CAR_DATA", DeviceManager.getInstance().getSelectedDevice()));
        assertEquals(CarProfileAnnoyingActivity.class, prompt.getClass());
        assertTrue(shown(prompt).containsAll(Arrays.asList("Toyota", "Corolla", "84210")));

        ((TextView) profileRow(prompt, "Mileage").findViewById(R.id.car_profile_item_value_et)).setText("90500");
        prompt.findViewById(R.id.car_profile_annoying_btn_accept).performClick();
        assertEquals(home, follow());
        assertEquals("90500", server.state().car(101).get("mileage").getAsString());
        assertEquals("90500", DeviceManager.getInstance().getSelectedDevice().getMileage());
    }
}
