package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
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
 * view's page address, and an open popup list row by row).
 * Lines on standard input act on the screen before it moves on: "type <id> <text>" (the field takes the focus
 * first), "click <id or text>", "touch <id or text> <x>,<y>" (a tap at that point, as fractions of the view's
 * width and height; neither presses a disabled view), "scroll <id or text> up|down" (the list or scroll view
 * there moves by about its height, as a swipe; a view below the fold is found only once scrolled to), "back";
 * an empty line or the end of input goes on. It stops when no new activity starts. When the app ends its
 * process, the screen it asked for starts in a new one (Phone); when it asked for none, the start stops.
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
    private Phone phone;
    private Intent intent;
    private boolean going = true;
    private boolean acting = false;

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
        phone = new Phone();
        ReplacementServer server = "off".equals(System.getProperty("start.server")) ? null : ReplacementServer.start();
        try {
            intent = Phone.launcherIntent();
            while (going && screens < 60) {
                if (phone.endsProcess(this::step)) {
                    // The user's lines left for the screen that went with the process act on nothing.
                    String rest = acting ? input.readLine() : "";
                    while (rest != null && !rest.trim().isEmpty()) rest = input.readLine();
                    acting = false;
                    // The phone starts the app again in a new process with the screen it asked for, if it asked.
                    intent = phone.settle();
                    going = intent != null;
                    System.out.println("=== (the app ended its process" + (going ? "; it starts again)" : ")"));
                }
            }
        } finally {
            phone.close();
            if (server != null) server.stop();
        }
    }

    /** One screen: the activity asked for starts, settles and shows; then the user's lines act on it. */
    private void step() throws Exception {
        if (intent != null && !phone.launch(intent)) {
            System.out.println("=== (no activity of this app answers " + intent + ")");
        }
        Activity top = phone.top();
        if (top == null) {
            going = false;
            return;
        }
        intent = phone.settle();
        show(top);
        if (intent != null || phone.popFinished()) return;
        going = act(top);
    }

    private void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogDecor = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts(decor, new ArrayList<>(), true)) System.out.println("  " + text);
        if (dialogDecor != null) {
            System.out.println("  --- dialog");
            for (String text : texts(dialogDecor, new ArrayList<>(), true)) System.out.println("  " + text);
        }
        for (View popup : popups(activity)) {
            AdapterView<?> list = list(popup);
            if (list == null) continue;
            System.out.println("  --- list");
            for (int i = 0; i < list.getChildCount(); i++) System.out.println("  " + row(list.getChildAt(i)));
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

    /** The texts shown under the view, each after its view's id name when named and the view has one. */
    private static List<String> texts(View view, List<String> out, boolean named) {
        if (!view.isShown()) return out;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String name = named && view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            if (text != null && text.length() > 0) out.add(name + text);
            else if (view instanceof EditText) out.add(name + "[" + ((EditText) view).getHint() + "]");
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            out.add("web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out, named);
        }
        return out;
    }

    /** A list row as one line: the texts it shows, joined. */
    private static String row(View view) {
        return String.join(", ", texts(view, new ArrayList<>(), false));
    }

    private static AdapterView<?> list(View view) {
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The popup windows (a spinner's list, a field's suggestions) shown over the screen and its dialog. */
    private static List<View> popups(Activity activity) {
        List<View> popups = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (window.getClass().getName().endsWith("PopupDecorView") && window.isShown()) popups.add(window);
        }
        return popups;
    }

    /** Reads the user's lines for this screen; false when there were none. */
    private boolean act(Activity activity) throws Exception {
        boolean acted = false;
        String line;
        acting = true;
        System.out.println("  (waiting for input)");
        while ((line = input.readLine()) != null && !line.trim().isEmpty()) {
            String[] words = line.trim().split(" ", 3);
            acted = true;
            if (words[0].equals("back")) {
                activity.onBackPressed();
            } else if (words[0].equals("type") && words.length == 3) {
                // As the tap before typing, the field takes the focus (a field's suggestions show only then).
                View view = find(activity, words[1]);
                if (view == null) {
                    System.out.println("  no view " + words[1]);
                } else {
                    view.requestFocus();
                    ((TextView) view).setText(words[2]);
                }
            } else if (words[0].equals("scroll") && words.length == 3) {
                // As a swipe: the list or scroll view under the view moves by about its own height.
                String key = line.trim().substring(7, line.trim().lastIndexOf(' '));
                String way = line.trim().substring(line.trim().lastIndexOf(' ') + 1);
                int direction = way.equals("up") ? -1 : 1;
                View view = find(activity, key), found = view;
                while (view != null && !view.canScrollVertically(direction)) {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                if (view == null) {
                    System.out.println(found == null ? "  no view " + key : "  nothing scrolls " + way + " there: " + key);
                } else if (view instanceof AbsListView) {
                    ((AbsListView) view).scrollListBy(direction * view.getHeight() * 4 / 5);
                } else {
                    view.scrollBy(0, direction * view.getHeight() * 4 / 5);
                }
            } else if (words[0].equals("touch") && words.length == 3) {
                // The tap goes to the window at that point, which hands it to the view under it.
                String key = line.trim().substring(6, line.trim().lastIndexOf(' '));
                View view = find(activity, key);
                String[] f = line.trim().substring(line.trim().lastIndexOf(' ') + 1).split(",");
                int[] at = new int[2];
                if (view == null) {
                    System.out.println("  no view " + key);
                } else if (!view.isEnabled()) {
                    System.out.println("  " + key + " is disabled");
                } else {
                    view.getLocationInWindow(at);
                    float x = at[0] + Float.parseFloat(f[0]) * view.getWidth(), y = at[1] + Float.parseFloat(f[1]) * view.getHeight();
                    long now = SystemClock.uptimeMillis();
                    view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                }
            } else if (words[0].equals("click") && words.length >= 2) {
                String key = line.trim().substring(6);
                View view = find(activity, key);
                if (view == null) System.out.println("  no view " + key);
                else tap(view, key);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        acting = false;
        return acted;
    }

    /**
     * As a finger's tap: the view's click, else its nearest clickable parent's, else the item of the list it sits
     * in; a disabled view takes none.
     */
    private static void tap(View view, String key) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.hasOnClickListeners()) {
                if (v.isEnabled()) v.performClick();
                else System.out.println("  " + key + " is disabled");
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

    /** A view on the screen or its dialog by id name, or else by the text it shows. */
    private static View find(Activity activity, String key) {
        // A popup window lies over the screen and its dialog; its rows also answer to their line as printed.
        List<View> roots = popups(activity);
        for (View popup : roots) {
            AdapterView<?> list = list(popup);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (row(list.getChildAt(i)).equals(key)) return list.getChildAt(i);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
        for (View root : roots) {
            View view = id != 0 ? shownById(root, id) : null;
            if (view == null) view = Phone.byText(root, key);
            // As for a finger, a view below the fold or on another page is not there until it is scrolled to.
            if (view != null && view.getGlobalVisibleRect(new Rect())) return view;
        }
        return null;
    }

    private static View shownById(View view, int id) {
        if (view.getId() == id && view.isShown() && view.getGlobalVisibleRect(new Rect())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
