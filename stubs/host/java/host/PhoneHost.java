package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.ReplacementServer;

/**
 * Stands in for the phone: runs the app under Robolectric the way a phone would. The Application first,
 * then the manifest's launcher activity, then each activity the app starts, in turn. After each screen
 * settles it saves a PNG under target/screens/ and prints the activity's class and the texts it shows (and a web
 * view's page address).
 * Lines on standard input act on the screen before it moves on: "type <id> <text>", "click <id or text>",
 * "touch <id or text> <x>,<y>" (a tap at that point, as fractions of the view's width and height), "back";
 * an empty line or the end of input goes on. It stops when no new activity starts.
 * The replacement server runs in this JVM unless -Dstart.server=off; -Dstart.config=<file> is a config.xml the
 * user pushed into the app's external files folder before starting it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhoneHost {

    private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    private int screens = 0;

    @Test
    public void run() throws Exception {
        String config = System.getProperty("start.config", "");
        if (!config.isEmpty()) {
            // The user pushed a config.xml into the app's external files folder before starting it.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.pelephone.car_obd/files");
            files.mkdirs();
            Files.copy(new File(config).toPath(), new File(files, "config.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Phone phone = new Phone();
        ReplacementServer server = "off".equals(System.getProperty("start.server")) ? null : ReplacementServer.start();
        try {
            Intent intent = Phone.launcherIntent();
            while (screens < 60) {
                if (intent != null && !phone.launch(intent)) {
                    System.out.println("=== (no activity of this app answers " + intent + ")");
                }
                Activity top = phone.top();
                if (top == null) break;
                intent = phone.settle();
                show(top);
                if (intent != null || phone.popFinished()) continue;
                if (!act(top)) break;
            }
        } finally {
            phone.close();
            if (server != null) server.stop();
        }
    }

    private void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogDecor = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts(decor, new ArrayList<>())) System.out.println("  " + text);
        if (dialogDecor != null) {
            System.out.println("  --- dialog");
            for (String text : texts(dialogDecor, new ArrayList<>())) System.out.println("  " + text);
        }
        if (decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialogDecor != null && dialogDecor.getWidth() > 0) {
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (" + png.getPath() + ")");
    }

    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            if (text != null && text.length() > 0) out.add(name + text);
            else if (view instanceof EditText) out.add(name + "[" + ((EditText) view).getHint() + "]");
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            out.add("web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** Reads the user's lines for this screen; false when there were none. */
    private boolean act(Activity activity) throws Exception {
        boolean acted = false;
        String line;
        System.out.println("  (waiting for input)");
        while ((line = input.readLine()) != null && !line.trim().isEmpty()) {
            String[] words = line.trim().split(" ", 3);
            acted = true;
            if (words[0].equals("back")) {
                activity.onBackPressed();
            } else if (words[0].equals("type") && words.length == 3) {
                ((TextView) find(activity, words[1])).setText(words[2]);
            } else if (words[0].equals("touch") && words.length == 3) {
                // The tap goes to the window at that point, which hands it to the view under it.
                String key = line.trim().substring(6, line.trim().lastIndexOf(' '));
                View view = find(activity, key);
                String[] f = line.trim().substring(line.trim().lastIndexOf(' ') + 1).split(",");
                int[] at = new int[2];
                if (view == null) {
                    System.out.println("  no view " + key);
                } else {
                    view.getLocationInWindow(at);
                    float x = at[0] + Float.parseFloat(f[0]) * view.getWidth(), y = at[1] + Float.parseFloat(f[1]) * view.getHeight();
                    long now = SystemClock.uptimeMillis();
                    view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                }
            } else if (words[0].equals("click") && words.length >= 2) {
                View view = find(activity, line.trim().substring(6));
                if (view == null) System.out.println("  no view " + words[1]);
                else tap(view);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return acted;
    }

    /** As a finger's tap: the view's click, else its nearest clickable parent's, else the item of the list it sits in. */
    private static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    /** A view of the screen or its dialog by id name, or else by the text it shows. */
    private static View find(Activity activity, String key) {
        List<View> roots = new ArrayList<>();
        // A popup window (a spinner's list) lies over the screen and its dialog.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (window.getClass().getName().endsWith("PopupDecorView") && window.isShown()) roots.add(window);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
        for (View root : roots) {
            View view = id != 0 ? shownById(root, id) : null;
            if (view == null) view = Phone.byText(root, key);
            if (view != null) return view;
        }
        return null;
    }

    private static View shownById(View view, int id) {
        if (view.getId() == id && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
