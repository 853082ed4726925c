package com.galravo.pelrano;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelephone.car_obd.R;

import com.galravo.pelrano.Protocol.Authentication.AuthFactory;
import com.galravo.pelrano.Protocol.Authentication.ActivationRequest;
import com.galravo.pelrano.Protocol.Authentication.ActivationResponse;
import com.galravo.pelrano.Protocol.Authentication.AuthCallback;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.FreshProcessRunner;
import host.Phone;
import server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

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

    /** The user pushed this config.xml into the app's external files folder; before the app's process starts. */
    protected static void pushConfig(String xml) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + R.class.getPackage().getName() + "/files");
        files.mkdirs();
        Files.writeString(new File(files, "config.xml").toPath(), xml);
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

    // The drawer, as the user works it: the toolbar's drawer button and the drawer's rows.

    /** Taps the toolbar's drawer button; the screen redraws while the drawer slides in. */
    protected void openDrawer() {
        Activity screen = phone.top();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sidebar_decor_menu_drawer, 0);
        DrawerLayout layout = screen.findViewById(R.id.drawer_layout);
        View decor = screen.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100 && !layout.isDrawerOpen(screen.findViewById(R.id.right_drawer)); frame++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(layout.isDrawerOpen(screen.findViewById(R.id.right_drawer)));
    }

    protected ListView drawer() {
        return phone.top().findViewById(R.id.drawer_content_menu);
    }

    protected View rowAt(int position) {
        return drawer().getAdapter().getView(position, null, drawer());
    }

    /** The drawer's row labels, in order. */
    protected List<String> rows() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer().getAdapter().getCount(); i++) {
            labels.add(((TextView) rowAt(i).findViewById(R.id.dli_iv_label)).getText().toString());
        }
        return labels;
    }

    protected void tap(String label) {
        int position = rows().indexOf(label);
        assertTrue(label + " is not a row that takes a tap", position >= 0 && drawer().getAdapter().isEnabled(position));
        drawer().performItemClick(rowAt(position), position, drawer().getItemIdAtPosition(position));
    }

    /** Taps the row of the list that shows the text, then follows the app. */
    protected Activity pick(ListView list, String text) throws Exception {
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            View row = list.getAdapter().getView(position, null, list);
            if (textView(row, text) != null) {
                list.performItemClick(row, position, position);
                return follow();
            }
        }
        throw new AssertionError("No " + text + " in the list");
    }

    /** The alert setting that the server holds in the car's profile, by its event id. */
    protected JsonObject profileEvent(long deviceId, int id) {
        for (JsonElement e : server.state().profile(deviceId).getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        throw new AssertionError("No event " + id);
    }

    /** A tap at the middle height of the view, at the given fraction of its width. */
    protected void touch(View view, float x) throws Exception {
        long now = SystemClock.uptimeMillis();
        float px = view.getWidth() * x, py = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        follow();
    }

    /** The first text view under the view that shows the text, shown or not; null when none does. */
    protected static View textView(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the user's action and follows the app until it ends its process, then as the phone does: the screen
     * the app asked for before ending starts in a new process.
     */
    protected Activity whileTheProcessEnds(Runnable action) throws Exception {
        if (!phone.endsProcess(() -> {
            action.run();
            follow();
        })) {
            fail("the app did not end its process");
        }
        return follow();
    }
}
