package com.galravo.pelrano.UI.Help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

/** Help (the FAQ and its tutorial), Terms and privacy, and the OBD-II port finder that nothing links. */
public class HelpScreensTest extends AppTestBase {

    /** The user opens the drawer's item; returns the screen it opens. */
    private Activity openDrawerItem(Activity screen, SideBarItem item) throws Exception {
        ListView menu = screen.findViewById(R.id.drawer_content_menu);
        int position = 0;
        while (menu.getAdapter().getItem(position) != item) position++;
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        return follow();
    }

    /** Home of the seeded owner whose car is paid (no out-of-balance notice over it). */
    private Activity home() throws Exception {
        server.state().setBalance(101, 25);
        return loggedInAs("0501234567");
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

    @Test
    public void portFinderKeepsItsPlaceWhenThePhoneIsTurned() throws Exception {
        OBDInstallationHelpActivity finder = (OBDInstallationHelpActivity) openPortFinder();
        choose(choices(finder), "Toyota");
        phone.settle(300);
        String title = ((TextView) finder.findViewById(R.id.tv_titleContainer)).getText().toString();

        OBDInstallationHelpActivity turned = (OBDInstallationHelpActivity) phone.rotate();
        phone.settle(300);
        assertEquals(title, ((TextView) turned.findViewById(R.id.tv_titleContainer)).getText().toString());
        choose(choices(turned), "2013-2018");
        phone.settle(1000);
        assertTrue(((TextView) turned.findViewById(R.id.tv_titleContainer)).getText().toString().contains("Corolla"));
    }

    @Test
    public void portFinderShowsNoPortForAModelTheServerHasNoPortInfoFor() throws Exception {
        OBDInstallationHelpActivity finder = (OBDInstallationHelpActivity) openPortFinder();
        choose(choices(finder), "Mazda");
        phone.settle(300);
        assertEquals(0, choices(finder).getAdapter().getCount()); // its one model, CX-5, has no years
        assertTrue(((TextView) finder.findViewById(R.id.tv_titleContainer)).getText().toString().startsWith("CX-5"));
        assertNull(finder.findViewById(R.id.tv_obdii_port_description));
    }

    @Test
    public void helpShowsTheFaqQuestionsExpandsAnAnswerAndPagesTheTutorial() throws Exception {
        Activity faq = openDrawerItem(home(), SideBarItem.HELP);
        assertTrue(String.valueOf(faq), faq instanceof FaqActivity);
        ExpandableListView list = faq.findViewById(R.id.faq_list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("How do I connect the car unit?", list.getExpandableListAdapter().getGroup(0).toString());
        list.performItemClick(list.getExpandableListAdapter().getGroupView(0, false, null, list), 0, 0);
        phone.settle(300);
        assertTrue(list.isGroupExpanded(0));
        TextView answer = (TextView) list.getAdapter().getView(1, null, list); // the row under the tapped question
        assertTrue(answer.getText().toString().startsWith("Plug the unit into the car's OBD-II port"));

        faq.findViewById(R.id.faq_manual).performClick();
        Activity slides = follow();
        assertTrue(slides instanceof TutorialSlideShow);
        ViewPager pager = slides.findViewById(R.id.tutorial_view_pager);
        assertEquals(7, pager.getAdapter().getCount());
        pager.setCurrentItem(1); // where a swipe to the left ends
        phone.settle(300);
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(((ImageView) pager.getChildAt(pager.getChildCount() - 1)).getDrawable());
    }

    @Test
    public void termsAndPrivacyShowsThePrivacyTabFirstAndSwitchesToTheTerms() throws Exception {
        Activity tos = openDrawerItem(home(), SideBarItem.TOS_AND_PRIVACY_POLICY);
        assertTrue(String.valueOf(tos), tos instanceof TosAndPrivacyActivity);
        TabHost tabs = tos.findViewById(R.id.tabHost);
        java.util.ArrayList<View> titles = new java.util.ArrayList<>();
        tabs.findViewsWithText(titles, "Privacy policy", View.FIND_VIEWS_WITH_TEXT);
        tabs.findViewsWithText(titles, "Terms of use", View.FIND_VIEWS_WITH_TEXT);
        titles.removeIf(title -> title.getId() != R.id.tabsText);
        assertEquals(2, titles.size());
        assertEquals("page 2", tabs.getCurrentTabTag());
        assertEquals(tos.getString(R.string.privacy_policy), ((TextView) ((android.view.ViewGroup) tabs.getCurrentView()).getChildAt(0)).getText().toString());

        tabs.setCurrentTab(0); // what a tap on the first tab's title does
        assertEquals("page 1", tabs.getCurrentTabTag());
        assertEquals(tos.getString(R.string.terms_of_service), ((TextView) ((android.view.ViewGroup) tabs.getCurrentView()).getChildAt(0)).getText().toString());
    }
}
