package com.galravo.pelrano.UI.EventsAndCharts;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.pelrano.AppTestBase;
import com.pelephone.car_obd.R;
import org.junit.Test;

public class ExploreTest extends AppTestBase {
    static void dump(View v, String ind) {
        if (!v.isShown()) return;
        String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        if (v instanceof android.widget.CompoundButton) t += " checked=" + ((android.widget.CompoundButton) v).isChecked();
        if (v instanceof android.widget.ProgressBar) t += " progress=" + ((android.widget.ProgressBar) v).getProgress() + "/" + ((android.widget.ProgressBar) v).getMax();
        System.out.println(ind + v.getClass().getSimpleName() + " " + name + t + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = byText(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }
    void touch(View v, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
    void row(Activity a, String text) {
        ListView list = a.findViewById(R.id.events_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (byText(list.getChildAt(i), text) != null) { list.performItemClick(list.getChildAt(i), i, i); return; }
        }
        throw new AssertionError("no row " + text);
    }
    Activity open(String item) throws Exception {
        View v = byText(phone.top().findViewById(R.id.drawer_content_menu).getParent() instanceof View ? (View) phone.top().findViewById(R.id.drawer_content_menu).getParent() : null, item);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        return follow();
    }
    @org.junit.Rule
    public org.junit.rules.TestRule provider = (base, d) -> new org.junit.runners.model.Statement() {
        public void evaluate() throws Throwable {
            if (d.getMethodName().contains("guard")) {
                org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
                java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Android/data/com.pelephone.car_obd/files");
                dir.mkdirs();
                java.nio.file.Files.writeString(new java.io.File(dir, "config.xml").toPath(), "<appConfig><settings><CarODBSettings provider=\"GALRAVO\"/></settings></appConfig>");
            }
            base.evaluate();
        }
    };
    void drawIt(Activity a) {
        View d = a.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(d.getWidth(), d.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        d.draw(new android.graphics.Canvas(b));
    }
    void state(String tag, Activity home) {
        androidx.drawerlayout.widget.DrawerLayout dl = home.findViewById(R.id.drawer_layout);
        View menuBody = (View) home.findViewById(R.id.drawer_content_menu).getParent();
        View right = (View) menuBody.getParent();
        System.out.println(tag + " open=" + dl.isDrawerOpen(right) + " vis=" + right.getVisibility() + " shown=" + menuBody.isShown() + " layoutReq=" + dl.isLayoutRequested() + " vri=" + home.getWindow().getDecorView().getViewRootImpl() + " left=" + right.getLeft() + " decorVis=" + home.getWindow().getDecorView().getVisibility() + " attached=" + dl.isAttachedToWindow());
    }
    @Test
    public void drawer() throws Exception {
        server.state().setBalance(101, 50);
        Activity home = loggedInAs("0501234567");
        state("D0", home);
        home.findViewById(R.id.sidebar_decor_menu_drawer).performClick();
        follow(); state("D1", home); drawIt(home); follow(); state("D1b", home); drawIt(home); follow(); state("D1c", home);
        Activity a = open("Car mechanic");
        state("D2", home);
        View overlay = byText(a.getWindow().getDecorView(), "Touch to close");
        while (!overlay.isClickable()) overlay = (View) overlay.getParent();
        overlay.performClick();
        a.onBackPressed();
        a = follow();
        System.out.println("TOP " + a);
        state("D3", home); drawIt(home); follow(); state("D3b", home); drawIt(home);
        home.findViewById(R.id.sidebar_decor_menu_drawer).performClick();
        follow(); state("D4", home); drawIt(home); follow(); state("D4b", home); drawIt(home); follow(); state("D4c", home);
    }
    @Test
    public void safetyStats() throws Exception {
        server.state().setBalance(101, 50);
        loggedInAs("0501234567");
        Activity a = open("Safety");
        a.findViewById(R.id.car_mechanic_menu_stats).performClick();
        a = follow();
        dump(a.findViewById(R.id.content_frame), "");
        png(a, "/tmp/i13/safety0.png");
        androidx.viewpager.widget.ViewPager pager = a.findViewById(R.id.car_mechanic_charts_pager);
        pager.setCurrentItem(1); a = follow(); png(a, "/tmp/i13/safety1.png");
        pager.setCurrentItem(2); a = follow(); png(a, "/tmp/i13/safety2.png");
        dump(a.findViewById(R.id.content_frame), "");
        a = open("Car mechanic");
        a.findViewById(R.id.car_mechanic_menu_stats).performClick();
        a = follow();
        pager = a.findViewById(R.id.car_mechanic_charts_pager);
        pager.setCurrentItem(1); a = follow();
        com.galravo.pelrano.UI.CustomComponents.TimeBarsChart bars = null;
        for (int k = 0; k < pager.getChildCount(); k++) { View c = pager.getChildAt(k).findViewById(R.id.car_mechanic_chart_time_bar); if (c != null && byText(pager.getChildAt(k), "Mileage") != null) bars = (com.galravo.pelrano.UI.CustomComponents.TimeBarsChart) c; }
        for (int k = 0; k < bars.getDataSize(); k++) System.out.println("BAR " + k + " " + bars.getBarData(k).getCategory() + " " + bars.getBarData(k).getValue());
        View chart = bars.findViewById(R.id.time_bar_chart);
        touch(chart, 0.4f, 0.6f);
        a = follow();
        png(a, "/tmp/i13/mileage_sel.png");
        dump(bars, "");
    }
    @Test
    @org.robolectric.annotation.experimental.LazyApplication(org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON)
    public void guardAdvanced() throws Exception {
        server.state().setBalance(101, 50);
        server.state().setBalance(102, 50);
        Activity a = loggedInAs("0501234567");
        android.widget.ListView menu = a.findViewById(R.id.drawer_content_menu);
        for (int i = 0; i < menu.getChildCount(); i++) dump(menu.getChildAt(i), "M" + i + " ");
        for (int p = 0; p < menu.getAdapter().getCount(); p++) {
            View r = menu.getAdapter().getView(p, null, menu);
            if (byText(r, "Advanced settings") != null) { menu.performItemClick(r, p, p); break; }
        }
        a = follow();
        System.out.println("TOP " + a);
        dump(a.findViewById(R.id.content_frame), "");
        png(a, "/tmp/i13/adv.png");
        server.state().profile(101);
        row(a, "Reset");
        a = follow();
        android.app.Dialog dl = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + dl + " " + (dl != null && dl.isShowing()));
        if (dl != null) dump(dl.getWindow().getDecorView(), "D ");
        View ok = byText(dl.getWindow().getDecorView(), "OK");
        ok.performClick();
        a = follow();
        System.out.println("TOP " + a + " profile " + server.state().profile(101));
        row(a, "Delete my account");
        a = follow();
        dl = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dump(dl.getWindow().getDecorView(), "D ");
        byText(dl.getWindow().getDecorView(), "Yes").performClick();
        a = follow();
        System.out.println("TOP " + a + " customer " + server.state().customer("0501234567") + " devices " + server.state().deviceIds("0527654321"));
    }
    static void png(Activity a, String f) throws Exception {
        View d = a.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(d.getWidth(), d.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        d.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
    }
}
