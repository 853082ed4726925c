package com.galravo.pelrano;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelephone.car_obd.R;

import com.galravo.pelrano.Protocol.Authentication.AuthFactory;
import com.galravo.pelrano.Protocol.Authentication.ActivationRequest;
import com.galravo.pelrano.Protocol.Authentication.ActivationResponse;
import com.galravo.pelrano.Protocol.Authentication.AuthCallback;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;

import host.FreshProcessRunner;
import host.Phone;
import server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The phone and the replacement server in the test's JVM; helpers that act as the user does. */
@RunWith(FreshProcessRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    protected Phone phone;
    protected ReplacementServer server;

    @Before
    public void startPhoneAndServer() throws Exception {
        phone = new Phone();
        server = ReplacementServer.start();
    }

    @After
    public void stopServer() {
        phone.close();
        server.stop();
    }

    /** The user taps the app's icon. */
    protected Activity start() throws Exception {
        return phone.follow(Phone.launcherIntent());
    }

    /** Waits for the app to settle after the user's action, following the screens it opens. */
    protected Activity follow() throws Exception {
        return phone.follow(null);
    }

    protected void type(int id, String text) {
        ((TextView) phone.top().findViewById(id)).setText(text);
    }

    protected void click(int id) {
        View view = phone.top().findViewById(id);
        view.performClick();
    }

    /** The state a finished login leaves (the code checked, the tokens and the number kept), then the app's start. */
    protected Activity loggedInAs(String msisdn) throws Exception {
        PelraNoApp app = PelraNoApp.getInstance2();
        boolean operator = app.getSettings().getProvider() == AppSettings.Provider.PELEPHONE;
        AuthFactory.activate(msisdn, new AuthCallback<ActivationRequest, ActivationResponse>() {
            public void onStart(ActivationRequest request) {}
            public void onError(ActivationRequest request, ResponseError error, Exception e) {}
            public void onSuccess(ActivationRequest request, ResponseWrapper<ActivationResponse> response) {}
            public void onAborted(ActivationRequest request) {}
        });
        for (int i = 0; i < 300 && server.state().otp(msisdn) == null; i++) phone.settle(100);
        AuthFactory.submitCode(msisdn, server.state().otp(msisdn));
        if (operator) AuthFactory.getAuthorization();
        app.getProperties().setPrimaryPhoneNumber(msisdn);
        app.getDefaultPreferences().edit().putBoolean("isToShowSplashNotification", false).commit();
        return start();
    }

    /** Logs in on the OTP screen with the code the server sent, ticking the terms; the first splash asks to go on. */
    protected Activity loginAs(String msisdn) throws Exception {
        start();
        type(R.id.otp_activation_edit, msisdn);
        click(R.id.otp_activation_btn);
        follow();
        type(R.id.otp_confirmation_edit, server.state().otp(msisdn));
        click(R.id.otp_confirmation_chb);
        click(R.id.otp_confirmation_btn);
        Activity next = follow();
        View proceed = next.findViewById(R.id.splash_notification_layout);
        if (proceed != null && proceed.getAlpha() > 0) {
            ((com.galravo.pelrano.UI.SplashActivityPelephone) next).OnProceed(proceed);
            next = follow();
        }
        return next;
    }
}
