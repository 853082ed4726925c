package otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.OTP.OTPActivity;
import com.pelephone.car_obd.R;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login for a provider other than the build's, named by a config.xml the user put in the app's external
 * files folder before starting it: the code goes through the backend's customer/login/private calls.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OtherProviderLoginTest extends AppTestBase {

    private static final String OWNER = "0501234567";

    /** The phone's storage is mounted and holds the pushed config.xml when the app's process starts. */
    @Before
    @Override
    public void startPhoneAndServer() throws Exception {
        pushConfig("<appConfig><settings><CarODBSettings provider=\"GALRAVO\"/></settings></appConfig>");
        super.startPhoneAndServer();
    }

    @Test
    public void rightCodeLogsInThroughTheBackend() throws Exception {
        server.state().setBalance(101, 25); // a paid car: no out-of-balance notice over Home
        assertEquals(AppSettings.Provider.GALRAVO, PelraNoApp.getInstance2().getSettings().getProvider());
        assertEquals(HomeActivity.class, loginAs(OWNER).getClass());
        assertNull(server.state().otp(OWNER));
    }

    @Test
    public void wrongCodeShowsTheBundleTextAndStays() throws Exception {
        start();
        type(R.id.otp_activation_edit, OWNER);
        click(R.id.otp_activation_btn);
        follow();
        String code = server.state().otp(OWNER);
        type(R.id.otp_confirmation_edit, String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        click(R.id.otp_confirmation_chb);
        click(R.id.otp_confirmation_btn);
        Activity screen = follow();
        assertEquals(OTPActivity.class, screen.getClass());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("The code you entered is incorrect."));
        assertEquals(code, server.state().otp(OWNER));
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
