package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import com.galravo.pelrano.ServicesAndReceivers.DataSyncService;

import activity.SplashActivity;

import device.keystore.AndroidKeyStoreStandIn;

/**
 * Stands in for the phone's side of the app under Robolectric: the device's key store, the user's yes to
 * every permission the manifest asks for, the system creating the service the app binds (DataSyncService,
 * by its ACTION_SYNC), and the task of activities: the one the app starts comes on top with the window focus, the
 * one below stops, and goes when it had closed; CLEAR_TOP brings an existing one back; the app ending its process
 * (System.exit).
 */
public final class Phone {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ServiceController<? extends Service>> services = new ArrayDeque<>();

    public Phone() throws Exception {
        AndroidKeyStoreStandIn.install();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        bindable(DataSyncService.class, "com.galravo.pelrano.ACTION_SYNC");
    }

    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(app, cls).setAction(action);
        ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
        services.push(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.get().onBind(intent));
    }

    /** The app's process ends: its screens and the services the system made go. */
    public void close() {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        while (!stack.isEmpty()) stack.pop().destroy();
        while (!services.isEmpty()) services.pop().unbind().destroy();
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Starts the activity the intent names; false when no activity of the app answers it. */
    public boolean launch(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info != null ? info.activityInfo.name : null;
        if (name == null) return false;
        ActivityController<? extends Activity> top = stack.peek();
        if (top != null) top.pause();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                if (c != top && c.get().getClass().getName().equals(name)) {
                    c.newIntent(intent).restart().resume().windowFocusChanged(true);
                    while (stack.peek() != c) stack.pop().stop().destroy();
                    return true;
                }
            }
        }
        try {
            stack.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().windowFocusChanged(true));
        } catch (ClassNotFoundException e) {
            return false;
        }
        // As on the phone, the screen below stops once the new one shows, and goes when it had closed.
        if (top != null) {
            top.stop();
            if (top.get().isFinishing()) {
                stack.remove(top);
                top.destroy();
            }
        }
        return true;
    }

    /** Turns the phone on its side; the top screen takes the change as the system gives it (re-created unless it handles it). */
    public Activity rotate() {
        RuntimeEnvironment.setQualifiers("+land");
        stack.peek().configurationChange(app.getResources().getConfiguration());
        return top();
    }

    /** Runs the main looper while the app works; returns the next activity it starts, or null once quiet. */
    public Intent settle() throws InterruptedException {
        return settle(3000);
    }

    /** As settle(), quiet after the given milliseconds. */
    public Intent settle(long quietMillis) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** Closes the top screen when it finished, showing the one below with the result it was given. */
    public boolean popFinished() {
        ActivityController<? extends Activity> top = stack.peek();
        if (top == null || !top.get().isFinishing()) return false;
        stack.pop().pause();
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.restart();
            ShadowActivity finished = shadowOf(top.get());
            try {
                shadowOf(below.get()).receiveResult(top.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // the screen below had not asked for a result
            }
            below.resume().windowFocusChanged(true);
        }
        top.stop().destroy();
        return true;
    }

    /** Follows the app until it is quiet: each activity it starts, in turn. Returns the screen on top. */
    public Activity follow(Intent intent) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            if (intent != null) launch(intent);
            intent = settle();
            if (intent == null && !popFinished()) break;
        }
        return top();
    }

    /** What the user does while the app may end its process. */
    public interface Action {
        void run() throws Exception;
    }

    /** The app ending its process (System.exit). */
    private static final class ProcessEnd extends SecurityException {
    }

    /**
     * Runs the user's action; true when the app ended its process in it. Then, as the phone has it, the ended
     * process's screens are gone, and the screen the app asked for before ending starts in a new process: here the
     * same JVM, which keeps the ended process's statics, so the splash's "initialized" is unset as a new process
     * has it and the splash runs the init again.
     */
    public boolean endsProcess(Action action) throws Exception {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ProcessEnd();
            }
        });
        try {
            action.run();
            return false;
        } catch (ProcessEnd ended) {
            stack.clear();
            SplashActivity.setInitialized(false);
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** The first shown text view under the view that shows the text (a button, a row's label), or null. */
    public static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
