package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelephone.car_obd.R;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.MessageType;
import com.galravo.pelrano.ServicesAndReceivers.FCM_MessagingService_Pelephone;
import com.galravo.pelrano.UI.DeviceManagement.DeviceManagementActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventAndChartsActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventCategory;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.Messages.InboxActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages handed to the messaging service as the system does, their notifications, taps, token and campaign ping. */
public class PushMessagingTest extends AppTestBase {

    private static final String OWNER = "0501234567";

    /** The system's delivery: the MESSAGING_EVENT intent carrying the message's data as extras. */
    private Notification deliver(String... keysAndValues) throws Exception {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        data.putString("from", "sender");
        Robolectric.buildService(FCM_MessagingService_Pelephone.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data)).create().startCommand(0, 1);
        NotificationManager manager = PelraNoApp.getInstance().getSystemService(NotificationManager.class);
        int id = Integer.parseInt(data.getString("param3"));
        for (int i = 0; i < 600 && shadowOf(manager).getNotification(id) == null; i++) phone.settle(50);
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull("no notification " + id, notification);
        return notification;
    }

    private void newToken(String token) throws Exception {
        Robolectric.buildService(FCM_MessagingService_Pelephone.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token)).create().startCommand(0, 1);
    }

    private String storedToken(String expected) throws Exception {
        String stored = null;
        for (int i = 0; i < 600; i++) {
            com.google.gson.JsonElement t = server.state().customer(OWNER).get("pushToken");
            stored = t == null || t.isJsonNull() ? null : t.getAsString();
            if (expected.equals(stored)) break;
            phone.settle(50);
        }
        return stored;
    }

    /**
     * The user taps the notification: its content intent, then the screens the app opens, each batch in the
     * order it was started (the splash starts Home, then sends the pending intent); every intent started is kept.
     */
    private Activity tap(Notification notification, List<Intent> started) throws Exception {
        List<Intent> batch = new ArrayList<>();
        batch.add(shadowOf(notification.contentIntent).getSavedIntent());
        for (int i = 0; i < 20; i++) {
            for (Intent intent : batch) phone.launch(intent);
            started.addAll(batch);
            batch.clear();
            Intent next = phone.settle();
            // the record of started activities gives the latest first
            for (; next != null; next = shadowOf(PelraNoApp.getInstance()).getNextStartedActivity()) batch.add(0, next);
            if (batch.isEmpty() && !phone.popFinished()) break;
        }
        return phone.top();
    }

    private Activity tapAction(int action) throws Exception {
        Notification n = deliver("param1", "1", "param2", String.valueOf(action), "param3", String.valueOf(100 + action), "messageText", "Action " + action);
        return tap(n, new ArrayList<>());
    }

    @Test
    public void eachMessageTypePostsOnItsChannel() throws Exception {
        loggedInAs(OWNER);
        Notification plain = deliver("param1", "1", "param2", "1", "param3", "5", "messageText", "Low battery");
        assertEquals("CarODB_Default_NotificationChanel", plain.getChannelId());
        assertEquals("Low battery", plain.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString().replaceAll("[\u200e\u200f\u202a-\u202e]", ""));
        assertEquals("Low battery", plain.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString().replaceAll("[\u200e\u200f\u202a-\u202e]", ""));

        Notification ignition = deliver("param1", "1", "param2", "1",
                "param3", String.valueOf(MessageType.IGNITION_ON.serverID), "messageText", "Engine started");
        assertEquals("CarODB_EngineSound_NotificationChanel", ignition.getChannelId());
        assertTrue((ignition.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void newTokenReachesTheServer() throws Exception {
        loggedInAs(OWNER);
        newToken("token-19");
        assertEquals("token-19", storedToken("token-19"));
    }

    /** Before there is a device the token waits; the init after login sends it. */
    @Test
    public void tokenBeforeLoginIsSentByTheNextInit() throws Exception {
        newToken("token-early");
        phone.settle(300);
        assertTrue(server.state().customer(OWNER).get("pushToken").isJsonNull());
        loggedInAs(OWNER);
        assertEquals("token-early", storedToken("token-early"));
    }

    /** From Home, a tap ends on the screen the action code names, with the extras the code gives it. */
    @Test
    public void tapOpensTheScreenOfTheAction() throws Exception {
        server.state().setBalance(101, 25); // a paid car: no out-of-balance notice over the screens
        loggedInAs(OWNER);

        Activity events = tapAction(3);
        assertTrue(String.valueOf(events), events instanceof EventAndChartsActivity);
        assertEquals(EventCategory.CAR_MECHANIC, events.getIntent().getSerializableExtra(EventAndChartsActivity.groupTypeExtraKey));

        Activity inbox = tapAction(7);
        assertTrue(String.valueOf(inbox), inbox instanceof InboxActivity);

        Activity devices = tapAction(9);
        assertTrue(String.valueOf(devices), devices instanceof DeviceManagementActivity);
    }

    /** Of two notifications for one screen, the older one still opens with its own category. */
    @Test
    public void theOlderOfTwoNotificationsKeepsItsOwnCategory() throws Exception {
        server.state().setBalance(101, 25);
        loggedInAs(OWNER);
        Notification mechanic = deliver("param1", "1", "param2", "3", "param3", "103", "messageText", "Action 3");
        deliver("param1", "1", "param2", "4", "param3", "104", "messageText", "Action 4");

        Activity events = tap(mechanic, new ArrayList<>());
        assertEquals(EventCategory.CAR_MECHANIC, events.getIntent().getSerializableExtra(EventAndChartsActivity.groupTypeExtraKey));
    }

    /** A push for the performance tab opens that tab, and the bottom bar marks it. */
    @Test
    public void aPerformancePushMarksItsTab() throws Exception {
        server.state().setBalance(101, 25);
        loggedInAs(OWNER);

        Activity stats = tapAction(19);
        assertEquals(R.id.car_mechanic_menu_stats, ((BottomNavigationView) stats.findViewById(R.id.car_mechanic_bottom_menu)).getSelectedItemId());
    }

    /** A link message opens Home with its URL, Home hands the URL to the browser, and the campaign host records the opening. */
    @Test
    public void linkOpensHomeWithItsUrlAndReportsTheCampaign() throws Exception {
        server.state().setBalance(101, 25);
        loggedInAs(OWNER);
        Notification n = deliver("param1", "1", "param2", "7", "param3", "8", "messageText", "Offer",
                "LinkURL", "offers.example/car", "campaign_id", "c-19");
        List<Intent> started = new ArrayList<>();
        Activity top = tap(n, started);

        assertTrue(String.valueOf(top), top instanceof HomeActivity);
        Intent view = null;
        for (Intent i : started) if (Intent.ACTION_VIEW.equals(i.getAction())) view = i;
        assertNotNull("no browser intent in " + started, view);
        assertEquals("http://offers.example/car", view.getDataString());

        List<String> opens = server.state().campaignOpens();
        for (int i = 0; i < 200 && opens.isEmpty(); i++) {
            phone.settle(50);
            opens = server.state().campaignOpens();
        }
        assertEquals(java.util.Collections.singletonList("c-19:" + OWNER), opens);
    }
}
