package otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galravo.pelrano.AppTestBase;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.OTP.OTPActivity;
import com.galravo.pelrano.UI.SimpleTextActivity;
import com.galravo.pelrano.UI.SplashActivityPelephone;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pelephone.car_obd.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The phone-number login on the OTP screens: the code, the number check, the SMS and the terms link. */
public class OtpLoginTest extends AppTestBase {

    private static final String OWNER = "0501234567";

    /** The user types the number and asks for the code; returns the screen that then shows. */
    private Activity requestCode(String msisdn) throws Exception {
        start();
        type(R.id.otp_activation_edit, msisdn);
        click(R.id.otp_activation_btn);
        return follow();
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    private void deliver(Intent sms) {
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightCodeLogsInAndStoresTheOffersChoice() throws Exception {
        server.state().setBalance(101, 25); // a paid car: no out-of-balance notice over Home
        requestCode(OWNER);
        type(R.id.otp_confirmation_edit, server.state().otp(OWNER));
        assertFalse(phone.top().findViewById(R.id.otp_confirmation_btn).isEnabled());
        click(R.id.otp_confirmation_chb);
        assertTrue(phone.top().findViewById(R.id.otp_confirmation_btn).isEnabled());
        click(R.id.otp_adds_textview);
        boolean offers = ((CheckBox) phone.top().findViewById(R.id.otp_adds_chb)).isChecked();
        click(R.id.otp_confirmation_btn);
        Activity next = follow();
        View proceed = next.findViewById(R.id.splash_notification_layout);
        if (proceed != null && proceed.getAlpha() > 0) {
            ((SplashActivityPelephone) next).OnProceed(proceed);
            next = follow();
        }
        assertEquals(HomeActivity.class, next.getClass());
        assertNull(server.state().otp(OWNER));
        assertEquals(offers, server.state().customer(OWNER).get("adsConsent").getAsBoolean());
    }

    @Test
    public void wrongCodeShowsTheErrorAndStays() throws Exception {
        requestCode(OWNER);
        String code = server.state().otp(OWNER);
        type(R.id.otp_confirmation_edit, String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        click(R.id.otp_confirmation_chb);
        click(R.id.otp_confirmation_btn);
        Activity screen = follow();
        assertEquals(OTPActivity.class, screen.getClass());
        assertEquals("The code you entered is incorrect", text(R.id.otp_confirmation_tv_code_hint));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.otp_confirmation_tv_resend_code).getVisibility());
        assertEquals(code, server.state().otp(OWNER));
    }

    @Test
    public void invalidNumberIsRefusedBeforeAnyRequest() throws Exception {
        start();
        type(R.id.otp_activation_edit, "0312345678");
        click(R.id.otp_activation_btn);
        Activity screen = follow();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.otp_activation_tv_error).getVisibility());
        assertEquals(TextBundleManager.getInstance().getText2(R.string.phone_number_format_error).toString(),
                text(R.id.otp_activation_tv_error));
        assertNotNull(screen.findViewById(R.id.otp_activation_edit));
        // A request would have brought the server's refusal as a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.state().otp("0312345678"));
    }

    @Test
    public void retrievedSmsFillsTheCode() throws Exception {
        requestCode(OWNER);
        String code = server.state().otp(OWNER);
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Car OBD code for " + OWNER + ": " + code + "\nFA+9qCX9VSu");
        deliver(sms);
        assertEquals(code, text(R.id.otp_confirmation_edit));
        click(R.id.otp_confirmation_chb);
        click(R.id.otp_confirmation_btn);
        Activity next = follow();
        assertTrue(next.getClass() != OTPActivity.class);
        assertNull(server.state().otp(OWNER));
    }

    @Test
    public void receivedSmsShowsTheCode() throws Exception {
        requestCode(OWNER);
        String code = server.state().otp(OWNER);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("0581112222", "Your Car OBD code for " + OWNER + ": " + code)})
                .putExtra("format", "3gpp");
        deliver(sms);
        assertEquals(TextBundleManager.getInstance().getText2(R.string.otp_confirmation_fragment_your_code) + " " + code,
                text(R.id.otp_confirmation_tv_code_hint));
    }

    @Test
    public void termsLinkOpensTheTermsText() throws Exception {
        requestCode(OWNER);
        TextView agreement = phone.top().findViewById(R.id.otp_confirmation_textview);
        Spanned text = (Spanned) agreement.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals("terms of use")) {
                span.onClick(agreement);
            }
        }
        Activity screen = follow();
        assertEquals(SimpleTextActivity.class, screen.getClass());
        assertEquals(TextBundleManager.getInstance().getText2(R.string.side_bar_menu_list_2_tos).toString(), screen.getTitle().toString());
        assertEquals(TextBundleManager.getInstance().getText2(R.string.terms_of_service).toString(),
                text(R.id.simple_text_activity_text_view));
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) from the sender, its text in UCS-2. */
    private static byte[] deliverPdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                      // no service centre address
        pdu.write(0x04);                      // SMS-DELIVER, no more messages
        pdu.write(sender.length());           // address digits
        pdu.write(0x81);                      // national number
        for (int i = 0; i < sender.length(); i += 2) {
            int low = sender.charAt(i) - '0';
            int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00);                      // protocol identifier
        pdu.write(0x08);                      // UCS-2
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(ud.length);
        pdu.write(ud, 0, ud.length);
        return pdu.toByteArray();
    }
}
