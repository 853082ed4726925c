/*
 * Shows a prepaid device's out-of-balance state on one screen with two modes: a notification panel
 * and a web view that loads a data-package upgrade page. The current mode is not stored in a
 * field; it is read back from the notification panel's visibility, so showDisplayMode is the only
 * place that should switch visibilities. Pressing the load control moves to the web view, and back
 * returns to the notification before leaving the screen. Device and data-package callbacks send
 * the user home as soon as the selected device has service again.
 */
package com.galravo.pelrano.UI;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DataPackage;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.UI.HomePage.HomeActivity;

import font.CustomFontSpan;
import font.FontManager;
import logging.LogWriter;
import activity.AbstractSideBarActivity;

import java.util.logging.Level;

public class PrepaidOutOfBalanceActivity extends AbstractSideBarActivity {

    private TextView footerView = null;
    private View notificationView = null;
    private WebView webView = null;

    /**
     * Finishes this screen and then starts the home screen with CLEAR_TOP, so an existing home
     * instance in the task is brought forward and any activities above it are removed.
     */
    private void goHome() {
        finish();
        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private enum DisplayMode {
        NOTIFICATION,
        PROVISION;
    };

    /**
     * The mode is derived from the notification panel alone: VISIBLE maps to NOTIFICATION, and
     * both INVISIBLE and GONE map to PROVISION. It needs onContentReady to have run first, because
     * notificationView is null until then.
     */
    private DisplayMode currentDisplayMode() {
        if(notificationView.getVisibility() != View.INVISIBLE &&
                notificationView.getVisibility() != View.GONE) {
            return DisplayMode.NOTIFICATION;
        } else {
            return DisplayMode.PROVISION;
        }
    }

    /**
     * Each branch sets the title and swaps the visibility of both views, so currentDisplayMode
     * reads the same mode back afterwards.
     */
    private void showDisplayMode(DisplayMode mode) {
        switch (mode) {
            case NOTIFICATION:
                setTitle(R.string.pp_no_balance_notification_title);
                webView.setVisibility(View.INVISIBLE);
                notificationView.setVisibility(View.VISIBLE);
                break;
            case PROVISION:
                setTitle(R.string.pp_no_balance_provisioning_title);
                webView.setVisibility(View.VISIBLE);
                notificationView.setVisibility(View.INVISIBLE);
                // The upgrade URL is resolved asynchronously for the currently selected device,
                // and the page loads only when the callback arrives. A null URL is logged, and the
                // web view keeps whatever it showed before.
                getApp().resolveUpsaleUrl(DeviceManager.getInstance().getSelectedDevice(), new PelraNoApp.UrlCallback() {
                    @Override
                    public void onResult(String url) {
                        if(url != null) {
                            webView.loadUrl(url);
                        } else {
                            LogWriter.logDefault(Level.SEVERE, "Unable to resolve data package upgrade url");
                        }
                    }
                });
                break;
        }
    }

    /**
     * Builds the footer as the regular MainText sentence followed by the device number in a bold
     * MainText span. For a number N the appended text is " N ", so the number is set off by a
     * space on each side.
     */
    private void updateFooter(Device device) {
        SpannableStringBuilder footer = new SpannableStringBuilder();
        SpannableString text = new SpannableString(
                TextBundleManager.getInstance().getText2(R.string.pp_no_balance_footer));
        FontManager textFontManager = FontManager.fromStyle(this, R.style.MainText);
        text.setSpan(new CustomFontSpan(getAssets(), textFontManager), 0, text.length(), 0);
        footer.append(text);
        SpannableString msisdn = new SpannableString(" " + device.getMsisdn() + " ");
        // A separate FontManager is created so that making it bold leaves the plain span's style
        // unchanged.
        FontManager mainTextSecond = FontManager.fromStyle(this, R.style.MainText);
        mainTextSecond.setTypefaceStyle(Typeface.BOLD);
        msisdn.setSpan(new CustomFontSpan(getAssets(), mainTextSecond), 0, msisdn.length(), 0);
        footer.append(msisdn);
        footerView.setText(footer);
    }

    /**
     * Takes a View so it can serve as a click handler; it only switches to the web-view mode.
     */
    public void OnLoadPressed(View v) {
        showDisplayMode(DisplayMode.PROVISION);
    }

    @Override
    public void onBackPressed() {
        // In the web-view mode, back returns to the notification instead of closing the screen;
        // only a second press leaves.
        switch (currentDisplayMode()) {
            case NOTIFICATION:
                super.onBackPressed();
                break;
            case PROVISION:
                showDisplayMode(DisplayMode.NOTIFICATION);
                break;
        }
    }

    @Override
    protected void onDeviceSelected(Device device) {
        // A device with service does not belong on this screen, so it goes home; otherwise the
        // notification is shown and the footer number is refreshed for the newly selected device.
        if(device.isServiceAvailable()) {
            goHome();
        } else {
            showDisplayMode(DisplayMode.NOTIFICATION);
            updateFooter(device);
        }
    }

    @Override
    protected void onDataPackage(DataPackage dp) {
        // Reacts to a new data package by rechecking the selected device, which lets a top-up that
        // restores service close this screen.
        if(DeviceManager.getInstance().getSelectedDevice().isServiceAvailable()) {
            goHome();
        }
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setContentView(R.layout.prepaid_out_of_balance_activity);

        notificationView = findViewById(R.id.pp_notificaion_view);
        webView = (WebView) findViewById(R.id.pp_web_view);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages loaded here see this user-agent string in place of the default WebView one.
        webView.getSettings().setUserAgentString("Android Car OBD");
        // Remote WebView debugging only on debuggable builds
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        footerView = (TextView) findViewById(R.id.pp_tv_footer);
        // The footer is filled once at creation from the selected device; onDeviceSelected
        // refreshes it later.
        updateFooter(DeviceManager.getInstance().getSelectedDevice());
        setToolbarVisible(false);
    }
}
