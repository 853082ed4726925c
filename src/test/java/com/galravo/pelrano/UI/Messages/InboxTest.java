package com.galravo.pelrano.UI.Messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.UI.Maps.GeoFenceActivity;
import com.pelephone.car_obd.R;

import activity.AbstractSideBarActivity.SideBarItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The alerts inbox: the car's messages, deleting them, a message's link, "check now" and the drawer badge. */
public class InboxTest extends AppTestBase {

    /** The seeded cars paid for (a test-only balance), so no out-of-balance notice covers the screens. */
    @Before
    public void paidCars() {
        server.state().setBalance(101, 25);
        server.state().setBalance(102, 25);
    }

    /** The user opens the drawer's Notifications item; returns the screen it opens. */
    private Activity openNotifications(Activity screen) throws Exception {
        ListView menu = screen.findViewById(R.id.drawer_content_menu);
        int position = 0;
        while (menu.getAdapter().getItem(position) != SideBarItem.NOTIFICATIONS) position++;
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        return follow();
    }

    /** The Notifications row's badge as the drawer shows it: its number, or null while hidden. */
    private static String badge(Activity screen) {
        ListView menu = screen.findViewById(R.id.drawer_content_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) == SideBarItem.NOTIFICATIONS) {
                TextView badge = menu.getAdapter().getView(i, null, menu).findViewById(R.id.dli_tv_notification);
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
            }
        }
        return null;
    }

    private static List<View> rows(Activity inbox) {
        ListView list = inbox.findViewById(R.id.inbox_activity_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> titles(Activity inbox) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(inbox)) titles.add(((TextView) row.findViewById(R.id.message_fragment_title)).getText().toString());
        return titles;
    }

    /** The colour the row's status strip is drawn in. */
    private static int stripColour(View row) {
        View strip = row.findViewById(R.id.message_fragment_status_indicator);
        Bitmap bitmap = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(bitmap));
        return bitmap.getPixel(strip.getWidth() / 2, strip.getHeight() / 2);
    }

    /** A finger's tap on the view. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /** The row's delete button, then the confirm button it reveals. */
    private void deleteRow(View row) throws Exception {
        row.findViewById(R.id.message_fragment_delete).performClick();
        phone.settle(500);
        row.findViewById(R.id.message_fragment_btn_submit_delete).performClick();
        phone.settle(1500);
    }

    @Test
    public void notificationsListsTheCarsMessagesNewestFirst() throws Exception {
        Activity inbox = openNotifications(loggedInAs("0501234567"));

        assertEquals(InboxActivity.class, inbox.getClass());
        assertEquals(Arrays.asList("Left the Home area", "Emergency braking", "Speed limit exceeded",
                "High engine temperature", "Car shared"), titles(inbox));
        // Each row's status strip shows the colour of its message's type: a geofence alert, a shared car.
        assertEquals(inbox.getResources().getColor(R.color.alerts_notification_failed), stripColour(rows(inbox).get(0)));
        assertEquals(inbox.getResources().getColor(R.color.blue_main), stripColour(rows(inbox).get(4)));
    }

    @Test
    public void deletedMessagesAreGoneFromTheServerAndStayGone() throws Exception {
        Activity inbox = openNotifications(loggedInAs("0501234567"));

        deleteRow(rows(inbox).get(1));
        assertEquals(Arrays.asList("Left the Home area", "Speed limit exceeded", "High engine temperature", "Car shared"), titles(inbox));
        assertEquals(Arrays.asList(9001L, 9002L, 9004L, 9005L), server.state().messageIds(101));

        TextView markAll = inbox.findViewById(R.id.inbox_tv_mark_all);
        markAll.performClick();
        assertEquals("Delete all", markAll.getText().toString());
        markAll.performClick();
        phone.settle(1500);
        assertTrue(titles(inbox).isEmpty());
        assertTrue(server.state().messageIds(101).isEmpty());

        // Reopened, the inbox fetches the car's messages from the server again.
        inbox = openNotifications(inbox);
        assertTrue(titles(inbox).isEmpty());
    }

    @Test
    public void aSharedCarsMessagesCannotBeDeleted() throws Exception {
        Activity inbox = openNotifications(loggedInAs("0501234567"));
        Spinner cars = inbox.findViewById(R.id.toolbar_spinner_car_selection);
        for (int i = 0; i < cars.getCount(); i++) {
            if (cars.getItemAtPosition(i) instanceof Device && ((Device) cars.getItemAtPosition(i)).getId() == 102) cars.setSelection(i);
        }
        phone.settle(1500);

        assertEquals(Arrays.asList("Rapid acceleration", "Engine fault"), titles(inbox));
        assertEquals(View.GONE, inbox.findViewById(R.id.inbox_tv_mark_all).getVisibility());
        deleteRow(rows(inbox).get(0));
        assertEquals(Arrays.asList(9101L, 9102L), server.state().messageIds(102));
    }

    @Test
    public void aGeofenceMessagesLinkOpensTheGeofences() throws Exception {
        Activity inbox = openNotifications(loggedInAs("0501234567"));

        // A tap opens the row, which shows the link of its type.
        tap(rows(inbox).get(0));
        phone.settle(500);
        View link = rows(inbox).get(0).findViewById(R.id.message_fragment_link);
        assertTrue(link.isShown());
        link.performClick();

        assertEquals(GeoFenceActivity.class, follow().getClass());
    }

    @Test
    public void checkNowShowsWhatTheServerAnswers() throws Exception {
        // The second customer's own car runs and reports a malfunction.
        Activity inbox = openNotifications(loggedInAs("0527654321"));

        inbox.findViewById(R.id.alerts_activity_check).performClick();
        phone.settle(1500);

        View banner = inbox.findViewById(R.id.inbox_activity_notification);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Something needs attention", ((TextView) inbox.findViewById(R.id.inbox_tv_notification)).getText().toString());
        assertEquals(1, banner.getBackground().getLevel());
    }

    @Test
    public void theBadgeCountsTheUnreadMessages() throws Exception {
        Activity home = loggedInAs("0501234567");
        for (int i = 0; i < 300 && badge(home) == null; i++) phone.settle(100);
        assertEquals("5", badge(home));

        // Opened, the inbox marks them read, and the read state is kept for the car.
        Activity inbox = openNotifications(home);
        assertEquals(null, badge(inbox));
        assertFalse(titles(inbox).isEmpty());
    }
}
