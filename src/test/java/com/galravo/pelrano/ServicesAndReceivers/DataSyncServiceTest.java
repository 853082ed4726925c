package com.galravo.pelrano.ServicesAndReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.DataPackage;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.Message;
import com.galravo.pelrano.Model.Messages;
import com.galravo.pelrano.Model.TripItem;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DataSyncServiceTest extends AppTestBase {

    private static final String P = "com.galravo.pelrano.";

    /** One round of every task, as a screen's syncNow asks it: each broadcast carries what the server holds. */
    @Test
    public void syncRoundBroadcastsTheServersData() throws Exception {
        loggedInAs("0501234567");
        Context app = PelraNoApp.getInstance();
        final Map<String, Serializable> received = new HashMap<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ACTION_MEASUREMENTS_SYNC", "ACTION_MESSAGES_SYNC", "ACTION_LOCATION_SYNC",
                "ACTION_CAR_LOCATIONS_SYNC", "ACTION_LAST_TRIP_SYNC", "DATA_PACKAGE", "DATA_PACKAGE_ROAMING"}) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Serializable data = intent.getExtras().keySet().isEmpty() ? null
                        : intent.getSerializableExtra(intent.getExtras().keySet().iterator().next());
                if (data != null) received.put(intent.getAction().substring(P.length()), data);
            }
        }, filter);
        // The binding a sidebar screen makes (AbstractSideBarActivity.onStart).
        final DataSyncService.SyncBinder[] sync = new DataSyncService.SyncBinder[1];
        app.bindService(new Intent(app, DataSyncService.class).setAction(P + "ACTION_SYNC"), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) { sync[0] = (DataSyncService.SyncBinder) service; }
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        phone.settle(200);

        // Home's 3|16|32 with every screen's 96, Maps' 4 and CarLocations' 8: all the tasks.
        sync[0].syncNow(1 | 2 | 4 | 8 | 16 | 32 | 64);
        for (int i = 0; i < 300 && received.size() < 6; i++) phone.settle(100);

        JsonObject car = seedDevice(101), other = seedDevice(102);
        Measurement[] gauges = (Measurement[]) received.get("ACTION_MEASUREMENTS_SYNC");
        assertEquals(car.getAsJsonArray("gauges").size(), gauges.length);
        for (int i = 0; i < gauges.length; i++) {
            JsonObject g = car.getAsJsonArray("gauges").get(i).getAsJsonObject();
            assertEquals(g.get("id").getAsInt(), gauges[i].serverTypeID);
            if (g.has("value")) assertEquals(g.get("value").getAsFloat(), gauges[i].getValue(), 0.001);
        }

        Messages messages = (Messages) received.get("ACTION_MESSAGES_SYNC");
        assertEquals(Messages.MalfunctionState.NO_MALFUNCTION, messages.getMalfunctionState());
        List<Long> ids = new ArrayList<>();
        for (Message m : messages.getDisplayMessages()) ids.add(m.getId());
        assertEquals(List.of(9002L, 9003L, 9001L, 9004L, 9005L), ids); // newest first

        assertAt(car, (CarLocation) received.get("ACTION_LOCATION_SYNC"));
        @SuppressWarnings("unchecked")
        List<CarLocation> all = (List<CarLocation>) received.get("ACTION_CAR_LOCATIONS_SYNC");
        assertEquals(2, all.size());
        assertAt(car, all.get(0));
        assertAt(other, all.get(1));

        TripItem trip = (TripItem) received.get("ACTION_LAST_TRIP_SYNC");
        assertEquals(Long.valueOf(5001), trip.id); // the last finished one
        assertEquals(1990f, trip.distance, 0.001); // metres

        DataPackage pkg = (DataPackage) received.get("DATA_PACKAGE");
        assertEquals(5120.0, pkg.total, 0.001);
        assertEquals(1740.8, pkg.used, 0.001);
        assertEquals(0, pkg.left, 0.001); // prepaid: its balance, none on the seeded car
        // The app configuration turns the roaming package off, so that task never runs.
        assertFalse(received.containsKey("DATA_PACKAGE_ROAMING"));
    }

    private static void assertAt(JsonObject device, CarLocation location) {
        JsonObject seeded = device.getAsJsonObject("location");
        assertEquals(device.get("id").getAsLong(), location.deviceId);
        assertEquals(seeded.get("latitude").getAsDouble(), location.getLatitude(), 1e-6);
        assertEquals(seeded.get("longitude").getAsDouble(), location.getLongitude(), 1e-6);
    }

    private static JsonObject seedDevice(long id) throws Exception {
        String seed = Files.readString(Path.of(System.getProperty("server.seed", "stubs/server/seed.json")));
        for (JsonElement d : JsonParser.parseString(seed).getAsJsonObject().getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("id").getAsLong() == id) return d.getAsJsonObject();
        }
        throw new AssertionError("no seeded device " + id);
    }
}
