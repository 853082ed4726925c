/*
 * Shows a terms-of-service document in a WebView that is built in code when the content is ready.
 * onContentReady sets up the view, builds the document URL from the shared NetworkSettings host,
 * port and folder plus a hex timestamp query, and loads it with cookie and provider headers. The
 * WebViewClient sends main-frame link taps to an outside app. It turns main-frame load errors,
 * main-frame HTTP errors and any SSL error into a blocking dialog that finishes the activity. The
 * screen needs no selected device and hides car selection.
 */
package com.galravo.pelrano.UI.Help;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;

import app.config.CommonApplication;
import app.dialog.CustomDialog;
import logging.LogWriter;
import net.jalvovia.HttpWrapper;
import net.jalvovia.NetworkSettings;
import activity.AbstractSideBarActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class TermsOfServiceActivity extends AbstractSideBarActivity {

    private WebView webView = null;
    /**
     * Only main-frame requests get special handling in the navigation, error and HTTP-error
     * callbacks; failures of subresources such as images fall through to the default handling, so
     * they do not close the page.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A main-frame link opens in an outside app through ACTION_VIEW and returns true, so
            // the WebView itself never navigates away; if no app can take the URL, the failure is
            // only logged.
            if (request.isForMainFrame()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogWriter.logExceptionTag(Level.WARNING, "No activity to open link", e, "ApplicableTandCActivity");
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                showLoadError();
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                showLoadError();
            } else {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        }

        // Unlike the other two error callbacks, this one does not check the frame, so an SSL error
        // from any request ends in the error dialog.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            showLoadError();
        }
    };

    /**
     * Hex of the current epoch milliseconds, for example 1000 ms gives "ts=3e8", so each load asks
     * for a different URL.
     */
    private String createTimestampParam() {
        long currentTimestamp = System.currentTimeMillis();
        return "ts=" + Long.toHexString(currentTimestamp);
    }

    private URL buildTermsUrl(String termsUrl) throws MalformedURLException {
        StringBuilder result = new StringBuilder(NetworkSettings.useSecureWifi ? "https://" : "http://");
        result.append(NetworkSettings.host);
        if ((!NetworkSettings.useSecureWifi && !TextUtils.equals(NetworkSettings.port, "80"))
                || (NetworkSettings.useSecureWifi && !TextUtils.equals(NetworkSettings.sslPort, "443"))) {
            result.append(":");
            if (NetworkSettings.useSecureWifi) {
                result.append(NetworkSettings.sslPort);
            } else {
                result.append(NetworkSettings.port);
            }
        }
        // A folder given with or without a leading slash ends up with exactly one slash before it;
        // a null folder adds nothing.
        if (NetworkSettings.virtualFolder != null) {
            if (NetworkSettings.virtualFolder.startsWith("/")) {
                result.append(NetworkSettings.virtualFolder);
            } else {
                result.append("/").append(NetworkSettings.virtualFolder);
            }
        }
        result.append("/mobile/customer/tos/" + termsUrl);
        String timestamp = createTimestampParam();
        if (!timestamp.equals("")) {
            result.append("?").append(timestamp);
        }
        return new URL(result.toString());
    }

    /**
     * Sends the cookies that the shared HttpWrapper jar holds for this URL and scheme, plus the
     * selected provider's alias in X-PROVIDER.
     */
    private Map<String, String> buildRequestHeaders(URL url, boolean secure) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("Cookie", HttpWrapper.cookieJar.getCookieHeader(url, secure));
        result.put("X-PROVIDER", PelraNoApp.getInstance2().getSettings().getProvider().getAlias());
        return result;
    }

    /**
     * Returns early while finishing, so a later error after the user pressed OK opens no second
     * dialog on a closing activity. The page is blanked first, so partial or error content is not
     * left behind the dialog. The dialog cannot be cancelled, so OK, which dismisses it and
     * finishes the activity, is the only way out.
     */
    private void showLoadError() {
        if (isFinishing()) {
            return;
        }
        webView.loadUrl("about:blank");
        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder();
        dialogBuilder.setMessage(TextBundleManager.getInstance().getText2(R.string.operation_failed_error_message))
                .setClickListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
                .setCancelable(false)
                .create(this)
                .show();
    }

    /**
     * The WebView fills the screen and has JavaScript on and a fixed user agent; content debugging
     * is switched on only in debuggable builds. If the URL cannot be formed, the error is logged
     * and the page stays empty with no dialog shown.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onContentReady(Bundle state) {
        webView = new WebView(this);
        ViewGroup.LayoutParams viewLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(viewLayout);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("Android Car OBD");
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        setTitle(R.string.tos_and_privacy_title);
        setContentView(webView);
        try {
            URL url = buildTermsUrl(PelraNoApp.getInstance2().getProperties().getTermsConfig().getDocumentName());
            Map<String, String> headers = buildRequestHeaders(url, NetworkSettings.useSecureWifi);
            webView.loadUrl(url.toString(), headers);
        } catch (MalformedURLException e) {
            LogWriter.logExceptionTag(Level.SEVERE, "Unable to form an Url", e, "ApplicableTandCActivity");
        }
    }

    /**
     * The menu appears only when a device is selected; returning false hides it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (DeviceManager.getInstance().getSelectedDevice() != null) {
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    /**
     * Both overrides return false, so this page opens even when no car is registered or selected.
     */
    @Override
    protected boolean isCarSelectionShown() {
        return false;
    }

    @Override
    protected boolean requiresDevice() {
        return false;
    }

}
