package com.galravo.pelrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.pelephone.car_obd.R;

import net.jalvovia.NetworkSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationReadsConfigAndLauncherShowsSplash() throws Exception {
        PelraNoApp app = (PelraNoApp) RuntimeEnvironment.getApplication();
        assertEquals("127.0.0.1", NetworkSettings.host);
        assertEquals("18080", NetworkSettings.port);
        assertEquals(AppSettings.Provider.PELEPHONE, app.getSettings().getProvider());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("CarODB_Default_NotificationChanel"));
        assertNotNull(nm.getNotificationChannel("CarODB_EngineSound_NotificationChanel"));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(cls, main).create().get();
        assertTrue(splash instanceof com.galravo.pelrano.UI.SplashActivityPelephone);
        assertNotNull(splash.findViewById(R.id.splash_points_list_view));
    }
}
