package com.galravo.pelrano.UI.Help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galravo.pelrano.AppTestBase;
import com.pelephone.car_obd.R;

import activity.AbstractSideBarActivity.SideBarItem;

import org.junit.Test;

/** The OBD-II port finder that nothing links, opened by its explicit intent. */
public class HelpScreensTest extends AppTestBase {

    /** The user opens the drawer's item; returns the screen it opens. */
    private Activity openDrawerItem(Activity screen, SideBarItem item) throws Exception {
        ListView menu = screen.findViewById(R.id.drawer_content_menu);
        int position = 0;
        while (menu.getAdapter().getItem(position) != item) position++;
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        return follow();
    }

    /** The rows of the finder's current list. */
    private static ListView choices(androidx.appcompat.app.AppCompatActivity finder) {
        return (ListView) finder.getSupportFragmentManager().getFragments()
                .get(finder.getSupportFragmentManager().getFragments().size() - 1).getView();
    }

    private Activity openPortFinder() throws Exception {
        Activity home = loggedInAs("0501234567");
        return phone.follow(new Intent(home, OBDInstallationHelpActivity.class));
    }

    private static void choose(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(title + " not offered");
    }

    @Test
    public void portFinderShowsTheSeededCarsModelWithItsImage() throws Exception {
        OBDInstallationHelpActivity finder = (OBDInstallationHelpActivity) openPortFinder();
        choose(choices(finder), "Toyota");
        phone.settle(300);
        choose(choices(finder), "2013-2018");
        phone.settle(1000);
        View details = finder.findViewById(R.id.obd_installation_help_fragment_container);
        assertEquals("Under the dashboard, left of the steering column.",
                ((TextView) details.findViewById(R.id.tv_obdii_port_description)).getText().toString());
        ImageView image = details.findViewById(R.id.imagev_obdii_image_one);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        assertTrue(((TextView) finder.findViewById(R.id.tv_titleContainer)).getText().toString().contains("Corolla"));
    }
}
