package com.galravo.pelrano.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.Settings.DataPackageUpgradeActivity;
import com.galravo.pelrano.UI.Settings.WifiConfigActivity;
import com.pelephone.car_obd.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The car's pay status: the seeded prepaid car without balance gets the out-of-balance notice over Home
 * and its top-up page; a paid one (stored by the test) does not. The media portal for the pay status,
 * and the data-package upsale page with the car's number and the operator's token.
 */
public class PaidStatusAndMediaTest extends AppTestBase {

    private static final String OWNER = "0501234567";
    private static final long FAMILY_CAR = 101;
    private static final String FAMILY_CAR_SIM = "0581112222";

    /** The button on screen that shows the text (as the text bundle gives it). */
    private static Button button(View view, int textId) {
        if (!view.isShown()) return null;
        if (view instanceof Button && TextBundleManager.getInstance().getText2(textId).toString().contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), textId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the web view's page is: the HTML the server answers for the URL it loaded. */
    private static String page(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The activities the app started since the last look (here: the store, a browser, a call), in order. */
    private static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) intents.add(i);
        return intents;
    }

    @Test
    public void noticeOverHomeShowsTheTopUpPageForTheCarsNumber() throws Exception {
        Activity notice = loggedInAs(OWNER);
        assertEquals(PrepaidOutOfBalanceActivity.class, notice.getClass());
        assertTrue(((TextView) notice.findViewById(R.id.pp_tv_footer)).getText().toString().contains(FAMILY_CAR_SIM));
        WebView web = notice.findViewById(R.id.pp_web_view);
        assertNull(shadowOf(web).getLastLoadedUrl());

        button(notice.getWindow().getDecorView(), R.string.pp_no_balance_button).performClick();
        phone.settle(1000);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, notice.findViewById(R.id.pp_notificaion_view).getVisibility());
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/upsale/prepaid", url.getPath());
        assertEquals(FAMILY_CAR_SIM, url.getQueryParameter("msisdn"));
        assertTrue(page(url.toString()).contains("Top up</h1><p>Family car, " + FAMILY_CAR_SIM));

        // Back leaves the page for the notice.
        notice.onBackPressed();
        assertEquals(View.VISIBLE, notice.findViewById(R.id.pp_notificaion_view).getVisibility());
        assertFalse(notice.isFinishing());
    }

    @Test
    public void paidDeviceSeesHomeWithoutTheNotice() throws Exception {
        server.state().setBalance(FAMILY_CAR, 25);
        Activity home = loggedInAs(OWNER);
        assertEquals(HomeActivity.class, home.getClass());
        assertFalse(home.isFinishing());
        // the data package polled since then reports the balance: still no notice
        assertEquals(HomeActivity.class, follow().getClass());
    }

    @Test
    public void mediaPageListsThePrepaidItemsAndOpensTheStoreForAnAppNotInstalled() throws Exception {
        server.state().setBalance(FAMILY_CAR, 25);
        Activity home = loggedInAs(OWNER);
        button(home.getWindow().getDecorView(), R.string.home_main_btn_media).performClick();
        Activity media = follow();
        assertEquals(MediaPageActivity.class, media.getClass());

        RecyclerView list = media.findViewById(R.id.media_page_recycle);
        assertEquals(2, list.getAdapter().getItemCount()); // the banner row and the one "Main" item of the prepaid portal
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Road Radio", ((TextView) row.findViewById(R.id.media_page_item_title)).getText().toString());
        assertEquals("Radio", ((TextView) row.findViewById(R.id.media_page_item_desc)).getText().toString());

        started();
        row.findViewById(R.id.media_page_item_btn_open).performClick();
        List<Intent> started = started();
        assertEquals(1, started.size());
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        assertEquals(Uri.parse("market://details?id=com.example.roadradio"), started.get(0).getData());
    }

    @Test
    public void upsalePageOpensWithTheCarsNumberAndTheOperatorsToken() throws Exception {
        server.state().setBalance(FAMILY_CAR, 25);
        Activity home = loggedInAs(OWNER);
        button(home.getWindow().getDecorView(), R.string.home_main_btn_media).performClick();
        Activity media = follow();
        media.findViewById(R.id.media_page_wifi_btn).performClick();
        Activity wifi = follow();
        assertEquals(WifiConfigActivity.class, wifi.getClass());
        wifi.findViewById(R.id.wifi_setting_update_data_package).performClick();
        Activity upgrade = follow();
        assertEquals(DataPackageUpgradeActivity.class, upgrade.getClass());

        WebView web = upgrade.findViewById(R.id.data_package_web_view);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(FAMILY_CAR_SIM, url.getQueryParameter("msisdn"));
        String token = PelraNoApp.getInstance2().getEncryptedPreferences().getString("Auth.authTokenEncrypted", null);
        assertNotNull(token);
        assertEquals(token, url.getQueryParameter("token"));
        assertEquals(View.GONE, upgrade.findViewById(R.id.data_package_error).getVisibility());
        assertTrue(page(url.toString()).contains("Family car, " + FAMILY_CAR_SIM));
    }
}
