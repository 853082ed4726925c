package com.galravo.pelrano;

import static org.junit.Assert.assertEquals;

import com.galravo.pelrano.UI.DeviceManagement.DeviceRegistrationActivity;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.OTP.OTPActivity;

import org.junit.Test;

public class SplashRoutesTest extends AppTestBase {

    @Test
    public void notLoggedInGoesToLogin() throws Exception {
        assertEquals(OTPActivity.class, start().getClass());
    }

    @Test
    public void loggedInWithoutCarGoesToRegistration() throws Exception {
        assertEquals(DeviceRegistrationActivity.class, loginAs("0509990000").getClass());
    }

    @Test
    public void loggedInWithCarsGoesHome() throws Exception {
        server.state().setBalance(101, 25); // a paid car: no out-of-balance notice over Home
        assertEquals(HomeActivity.class, loggedInAs("0501234567").getClass());
    }
}
