package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.UI.CustomComponents.DrawerTopItem;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.pelephone.car_obd.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * For a provider other than the build's (named by a config.xml the user pushed to the app's external files
 * folder), the drawer's headphones button opens the server's report page of the car, with the session cookie.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReportActivityTest extends AppTestBase {

    /** The phone's storage is mounted and holds the pushed config.xml when the app's process starts. */
    @Before
    @Override
    public void startPhoneAndServer() throws Exception {
        pushConfig("<appConfig><settings><CarODBSettings provider=\"GALRAVO\"/></settings></appConfig>");
        super.startPhoneAndServer();
    }

    /** The drawer's top item that shows the text (as the text bundle gives it). */
    private static DrawerTopItem drawerItem(View view, int textId) {
        if (view instanceof DrawerTopItem && TextBundleManager.getInstance().getText2(textId).toString()
                .contentEquals(((TextView) view.findViewById(R.id.drawer_top_item_text)).getText())) return (DrawerTopItem) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DrawerTopItem found = drawerItem(((ViewGroup) view).getChildAt(i), textId);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void headphonesOpenTheCarsReportWithTheSessionCookie() throws Exception {
        assertEquals(AppSettings.Provider.GALRAVO, PelraNoApp.getInstance2().getSettings().getProvider());
        server.state().setBalance(101, 25);
        Activity home = loggedInAs("0501234567");
        assertEquals(HomeActivity.class, home.getClass());

        shadowOf(home).clickMenuItem(R.id.sidebar_decor_menu_drawer);
        phone.settle(500);
        drawerItem(home.getWindow().getDecorView(), R.string.home_main_btn_media).performClick();
        Activity report = follow();
        assertEquals(ReportActivity.class, report.getClass());

        WebView web = webView(report.getWindow().getDecorView());
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(url.getPath(), url.getPath().endsWith("/mobile/device/101/report"));
        String cookie = shadowOf(web).getLastAdditionalHttpHeaders().get("Cookie");
        assertNotNull(cookie);
        assertTrue(cookie.contains("SID="));

        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        assertEquals(200, connection.getResponseCode());
        String page;
        try (InputStream in = connection.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("<h1>Family car</h1>"));
        assertTrue(page, page.contains("Trips in the last 30 days"));
    }
}
