package com.galravo.pelrano.UI.Maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.maps.MapsDBHelper;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.google.android.gms.maps.MapView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelephone.car_obd.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import host.Phone;
import roads.RoadPoint;

/** The map screens: the trips hub and its list, a trip's route, all cars, geofences. */
public class MapsTest extends AppTestBase {

    /** The seeded cars paid for (a test-only balance), so no out-of-balance notice covers the screens. */
    @Before
    public void paidCars() {
        server.state().setBalance(101, 25);
        server.state().setBalance(102, 25);
    }

    private static final String OWNER = "0501234567", SHARED = "0527654321";
    private static final long FAMILY_CAR = 101;

    /** Home's maps button: the trips hub. */
    private Activity openMap(String msisdn) throws Exception {
        Activity home = loggedInAs(msisdn);
        ((HomeActivity) home).OnMapsButtonClick(null);
        Activity map = follow();
        assertEquals(MapMainActivity.class, map.getClass());
        return map;
    }

    private Activity bottomItem(Activity map, int itemId) throws Exception {
        ((BottomNavigationView) map.findViewById(R.id.map_bottom_menu)).setSelectedItemId(itemId);
        return follow();
    }

    /** The trips of a group of the list (Last week, Two weeks ago, Older) as "from → to", after expanding it. */
    private List<String> group(ExpandableListView list, int group) throws Exception {
        list.expandGroup(group);
        phone.settle(500);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> trips = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            View row = adapter.getChildView(group, i, false, null, list);
            trips.add(text(row, R.id.map_route_item_source_address) + " → " + text(row, R.id.map_route_item_destination_address));
        }
        return trips;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static MapView mapView(View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = mapView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown views with that id and, unless null, that text. */
    private static List<View> shown(View view, int id, String text, List<View> out) {
        if (!view.isShown()) return out;
        if (view.getId() == id && (text == null || view instanceof TextView && text.contentEquals(((TextView) view).getText()))) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), id, text, out);
        }
        return out;
    }

    /** The geofence list's row showing that name, or null. */
    private static View fenceRow(Activity geo, String name) {
        List<View> titles = shown(geo.getWindow().getDecorView(), R.id.map_geofence_text, name, new ArrayList<>());
        return titles.isEmpty() ? null : (View) titles.get(0).getParent();
    }

    /** The user holds a finger on the map for a second. */
    private void longPress(MapView map, float x, float y) throws Exception {
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        phone.settle(1000);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        phone.settle(500);
    }

    private JsonObject storedFence(int id) {
        for (JsonElement f : server.state().profile(FAMILY_CAR).getAsJsonArray("geofence")) {
            if (f.getAsJsonObject().get("id").getAsInt() == id) return f.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void tripListGroupsTheLastMonthsTripsByWeek() throws Exception {
        Activity map = openMap(OWNER);
        bottomItem(map, R.id.map_menu_all_routes);
        ExpandableListView list = map.findViewById(R.id.map_routes_list);
        assertTrue(list.isShown());

        assertEquals(List.of("Dizengoff St 50, Tel Aviv-Yafo → Menachem Begin Rd 132, Tel Aviv-Yafo",
                "Einstein St 40, Tel Aviv-Yafo → Rothschild Blvd 22, Tel Aviv-Yafo",
                "Galgalei HaPlada St 6, Herzliya → Hata'arucha St 3, Tel Aviv-Yafo"), group(list, 0));
        assertEquals(List.of("Rothschild Blvd 22, Tel Aviv-Yafo → Einstein St 40, Tel Aviv-Yafo"), group(list, 1));
        // Nothing older than two weeks in the month asked for: the group opens empty.
        assertEquals(List.of(), group(list, 2));
    }

    /** West of UTC, the month asked for by default still ends now: the trip of a few hours ago is listed. */
    @Test
    public void westOfUtcTheLatestTripIsListed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Activity map = openMap(OWNER);
            bottomItem(map, R.id.map_menu_all_routes);
            assertEquals("Dizengoff St 50, Tel Aviv-Yafo → Menachem Begin Rd 132, Tel Aviv-Yafo",
                    group(map.findViewById(R.id.map_routes_list), 0).get(0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** With a group open, the car picked in the toolbar has its own trips listed in it. */
    @Test
    public void anOpenGroupListsTheTripsOfTheCarPicked() throws Exception {
        Activity map = openMap(OWNER);
        bottomItem(map, R.id.map_menu_all_routes);
        ExpandableListView list = map.findViewById(R.id.map_routes_list);
        assertEquals(3, group(list, 0).size());

        ((Spinner) map.findViewById(R.id.toolbar_spinner_car_selection)).setSelection(1); // Avi's i20
        phone.settle(2000);
        List<String> shown = new ArrayList<>();
        for (View row : shown(list, R.id.map_route_item_source_address, null, new ArrayList<>())) {
            shown.add(((TextView) row).getText() + " → " + text((View) row.getParent().getParent(), R.id.map_route_item_destination_address));
        }
        assertEquals(List.of("Katznelson St 60, Giv'atayim → Yefet St 1, Tel Aviv-Yafo",
                "Yefet St 1, Tel Aviv-Yafo → Sokolov St 30, Holon"), shown);
    }

    @Test
    public void aTripOpensWithItsRouteThroughEveryPoint() throws Exception {
        Activity map = openMap(OWNER);
        bottomItem(map, R.id.map_menu_all_routes);
        ExpandableListView list = map.findViewById(R.id.map_routes_list);
        list.expandGroup(0);
        phone.settle(500);
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.map_route_item_button).performClick();
        Activity route = follow();
        phone.settle(2000);

        assertEquals(RouteActivity.class, route.getClass());
        assertEquals("Einstein St 40, Tel Aviv-Yafo", text(route.getWindow().getDecorView(), R.id.map_route_details_from_position));
        assertEquals("Rothschild Blvd 22, Tel Aviv-Yafo", text(route.getWindow().getDecorView(), R.id.map_route_details_to_position));
        assertEquals("6.3", text(route.getWindow().getDecorView(), R.id.map_route_details_distance));
        // The route drawn and kept for the trip: through each of the trip's points in turn, with
        // points added between those more than 300 m apart.
        List<RoadPoint> drawn = MapsDBHelper.getInstance(route).getSnapToRoadData(5002L);
        assertNotNull(drawn);
        JsonArray points = tripPoints(5002);
        assertEquals(points.get(0).getAsJsonArray().get(1).getAsDouble(), drawn.get(0).coordinates.latitude, 0);
        int at = 0;
        for (JsonElement p : points) {
            double lat = p.getAsJsonArray().get(1).getAsDouble(), lng = p.getAsJsonArray().get(2).getAsDouble();
            while (at < drawn.size() && !(drawn.get(at).coordinates.latitude == lat && drawn.get(at).coordinates.longitude == lng)) at++;
            assertTrue("point " + lat + "," + lng + " on the route", at < drawn.size());
        }
        assertEquals(drawn.size() - 1, at);
        assertTrue(drawn.size() > points.size());
        // Each as its own snapped point, under the index it was sent with.
        for (int i = 0; i < drawn.size(); i++) assertEquals(i, drawn.get(i).originalIndex);
    }

    /** The trip's points as the server's seed holds them: [seconds, latitude, longitude, speed, course]. */
    private static JsonArray tripPoints(long tripId) throws Exception {
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get(System.getProperty("server.seed")))).getAsJsonObject();
        for (JsonElement d : seed.getAsJsonArray("devices")) {
            for (JsonElement t : d.getAsJsonObject().getAsJsonArray("trips")) {
                if (t.getAsJsonObject().get("id").getAsLong() == tripId) return t.getAsJsonObject().getAsJsonArray("points");
            }
        }
        return null;
    }

    /** Location refused before: the map tells why it asks, and Accept asks for it. */
    @Test
    public void acceptingTheLocationExplanationAsksForThePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).denyPermissions(location);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Activity map = openMap(OWNER);

        View explanation = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Phone.byText(explanation, "Low power usage location service"));
        ShadowActivity.PermissionsRequest atStart = shadowOf(map).getLastRequestedPermission();
        Phone.byText(explanation, "Accept").performClick();
        follow();
        assertNotSame(atStart, shadowOf(map).getLastRequestedPermission());
        assertArrayEquals(location, shadowOf(map).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void showAllShowsEveryCarOnTheMap() throws Exception {
        Activity map = openMap(OWNER);
        Spinner cars = map.findViewById(R.id.toolbar_spinner_car_selection);
        SpinnerAdapter rows = cars.getAdapter();
        rows.getDropDownView(rows.getCount() - 1, null, cars).performClick();
        Activity all = follow();

        assertEquals(CarLocationsActivity.class, all.getClass());
        MapView mapView = mapView(all.getWindow().getDecorView());
        // Each car's marker carries its name, shown where the car is.
        assertEquals(1, shown(mapView, View.NO_ID, "Family car", new ArrayList<>()).size());
        assertEquals(1, shown(mapView, View.NO_ID, "Avi's i20", new ArrayList<>()).size());
    }

    @Test
    public void aGeofenceAddedByLongPressIsStoredUnderItsName() throws Exception {
        Activity geo = bottomItem(openMap(OWNER), R.id.map_menu_geofence);
        assertEquals(GeoFenceActivity.class, geo.getClass());
        assertNotNull(fenceRow(geo, "Home"));

        MapView map = mapView(geo.getWindow().getDecorView());
        longPress(map, map.getWidth() / 2f, map.getHeight() / 3f);
        click(R.id.map_geofence_btn_edit);
        type(R.id.map_geofence_title, "Office");
        click(R.id.map_geofence_btn_accept);
        phone.settle(1000);

        JsonObject office = storedFence(1);
        assertNotNull(office);
        assertEquals("Office", office.get("name").getAsString());
        assertEquals(500, office.get("radius").getAsInt());
        geo.onBackPressed();
        Activity again = bottomItem(follow(), R.id.map_menu_geofence);
        assertNotNull(fenceRow(again, "Home"));
        assertNotNull(fenceRow(again, "Office"));
    }

    @Test
    public void aGeofenceIsRenamedThenDeleted() throws Exception {
        Activity geo = bottomItem(openMap(OWNER), R.id.map_menu_geofence);
        fenceRow(geo, "Home").findViewById(R.id.map_geofence_btn_edit).performClick();
        phone.settle(500);
        click(R.id.map_geofence_btn_edit);
        type(R.id.map_geofence_title, "Home street");
        click(R.id.map_geofence_btn_accept);
        phone.settle(1000);
        assertEquals("Home street", storedFence(0).get("name").getAsString());
        assertNotNull(fenceRow(geo, "Home street"));

        fenceRow(geo, "Home street").findViewById(R.id.map_geofence_btn_delete).performClick();
        phone.settle(1000);
        assertNull(storedFence(0));
        assertNull(fenceRow(geo, "Home street"));
    }

    @Test
    public void onASharedCarALongPressAddsNoGeofence() throws Exception {
        Activity geo = bottomItem(openMap(SHARED), R.id.map_menu_geofence);
        // The user picks, in the toolbar's car list, the family car, which is shared with them.
        Spinner cars = geo.findViewById(R.id.toolbar_spinner_car_selection);
        for (int i = 0; i < cars.getAdapter().getCount(); i++) {
            Object item = cars.getAdapter().getItem(i);
            if (item instanceof Device && ((Device) item).getId() == FAMILY_CAR) cars.setSelection(i);
        }
        phone.settle(1500);
        View home = fenceRow(geo, "Home");
        assertNotNull(home);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.map_geofence_btn_delete).getVisibility());
        MapView map = mapView(geo.getWindow().getDecorView());
        longPress(map, map.getWidth() / 2f, map.getHeight() / 3f);
        assertTrue(shown(geo.getWindow().getDecorView(), R.id.map_geofence_btn_accept, null, new ArrayList<>()).isEmpty());
        assertEquals(1, server.state().profile(FAMILY_CAR).getAsJsonArray("geofence").size());
    }
}
