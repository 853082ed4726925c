/*
 * Shows a web-rendered report for the device picked in the side bar. onContentReady builds a
 * full-screen WebView with JavaScript on and a fixed user agent. Each call to onDeviceSelected
 * builds the report URL from the static NetworkSettings and loads it with cookies from
 * HttpWrapper.cookieJar. Main-frame load, HTTP or SSL failures blank the page and show a dialog
 * that closes the activity. onContentReady must create webView before onDeviceSelected or
 * showConnectionError use it.
 */
package activity;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.TextBundleManager;

import app.dialog.CustomDialog;
import logging.LogWriter;
import net.jalvovia.HttpWrapper;
import net.jalvovia.NetworkSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class ReportActivity extends AbstractSideBarActivity {

	/**
	 * Stays null until onContentReady creates it.
	 */
	private WebView webView = null;
	
	/**
	 * Appends the current time in hex milliseconds so each report URL differs; 255 ms since the
	 * epoch would give "ts=ff".
	 */
	private String timestampQuery() {
		return "ts=" + Long.toHexString(System.currentTimeMillis());
	}

	private URL buildReportUrl(long deviceId) throws MalformedURLException {
		StringBuilder urlBuilder = new StringBuilder(NetworkSettings.useSecureWifi ? "https://" : "http://");
		urlBuilder.append(NetworkSettings.host);
		// With secure mode off and port "80", nothing is appended. With secure mode on, port is
		// ignored and sslPort is added unless it is "443". With port "8080" and secure mode off,
		// the URL gets ":8080".
		if (NetworkSettings.useSecureWifi || TextUtils.equals(NetworkSettings.port, "80")) {
			// Only non-default ports are written into the URL
			if (NetworkSettings.useSecureWifi && !TextUtils.equals(NetworkSettings.sslPort, "443")) {
				urlBuilder.append(":");
				urlBuilder.append(NetworkSettings.sslPort);
			}
		} else {
			urlBuilder.append(":");
			urlBuilder.append(NetworkSettings.port);
		}

		// A null folder adds nothing. "app" and "/app" both become "/app", so the path always has
		// exactly one leading slash from this step.
		if (NetworkSettings.virtualFolder != null) {
			if (NetworkSettings.virtualFolder.startsWith("/")) {
				urlBuilder.append(NetworkSettings.virtualFolder);
			} else {
				urlBuilder.append("/");
				urlBuilder.append(NetworkSettings.virtualFolder);
			}
		}
		// With device id 7 and folder "app", the path so far ends "/app/mobile/device/7/report",
		// followed by "?ts=" and the hex time.
		urlBuilder.append("/mobile/device/" + deviceId + "/report");

		final String timestamp = timestampQuery();
		if (timestamp != null && !timestamp.equals("")) {
			urlBuilder.append("?");
			urlBuilder.append(timestamp);
		}

		return new URL(urlBuilder.toString());
	}
	
	/**
	 * The WebView does not share the app's HTTP cookie store, so the session cookies for this URL
	 * are passed as an explicit header on the first load.
	 */
	private Map<String, String> buildCookieHeaders(URL url, boolean isHttps) {
		final Map<String, String> headers = new HashMap<>();
		headers.put("Cookie", HttpWrapper.cookieJar.getCookieHeader(url, isHttps));
		return headers;
	}
	
	/**
	 * Only main-frame failures close the screen; failed sub-resources such as images fall through
	 * to the default handling, so the page still shows.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (request.isForMainFrame()) {
				showConnectionError();
			} else {
				super.onReceivedError(view, request, error);
			}
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			if (request.isForMainFrame()) {
				showConnectionError();
			} else {
				super.onReceivedHttpError(view, request, errorResponse);
			}
		}

		// Any certificate problem, in any frame, is handled as a connection error rather than
		// through the handler.
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			showConnectionError();
		}
	};
	
	private void showConnectionError() {
		// Avoids showing a dialog on an activity that is already closing.
		if (isFinishing()) {
			return;
		}
		
		// Replaces the WebView's own error page so that only the dialog is seen.
		webView.loadUrl("about:blank");
		
		new CustomDialog.Builder()
		    .setMessage(TextBundleManager.getInstance().getText2(R.string.report_activity_connection_error))
			.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			})
			.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
			.setCancelable(false)
			.create(this).show();
	}
	
	/**
	 * Reloads the report every time a device is chosen. A bad host or folder only logs the
	 * exception and leaves the current page as it is.
	 */
	@Override
	protected void onDeviceSelected(Device device) {
		super.onDeviceSelected(device);
		try {
			final URL reportUrl = buildReportUrl(device.getId());
			webView.loadUrl(reportUrl.toString(), buildCookieHeaders(reportUrl, NetworkSettings.useSecureWifi));
		} catch (MalformedURLException e) {
			LogWriter.logExceptionTag(Level.SEVERE, "Unable to form an Url", e, "ReportActivity");
		}
	}

	@Override
	protected void onContentReady(Bundle savedInstanceState) {
		webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString("Android Car OBD");
        // Bit 2 is ApplicationInfo.FLAG_DEBUGGABLE, so WebView remote debugging is turned on only
        // in debuggable builds.
        if ((getApplicationInfo().flags & 2) != 0){
			WebView.setWebContentsDebuggingEnabled(true);
        }
		setTitle(R.string.home_main_btn_report);
		setContentView(webView);
	}
		
}
