/*
 * Shows a server-rendered report for the selected car in a full-screen WebView. The WebView is
 * built once in onSuccessorCreate; each car selection then builds a request URL from NetSettings
 * and loads it with the shared cookie store's cookies as a header. Load failures on the main page,
 * and every SSL error, clear the page and show a dialog that closes the activity.
 */
package com.galravo.pelrano.UI;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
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

import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Network.NetSettings;
import com.galravo.UI.Activities.CustomDialog;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.R;
import com.galravo.utils.VayoLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class ReportActivity extends AbstractSideBarActivity {

	private static final String LOG_TAG = "ReportActivity";
	
	private WebView mWebView = null;

	@Override
	protected void onSuccessorCreate(Bundle savedInstanceState) {

		// The WebView is the whole content view, so it fills the screen with no layout file.
		mWebView = new WebView(this);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																		ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.setWebChromeClient(new WebChromeClient());
		// wClient is a field initializer, so it already exists when this runs.
		mWebView.setWebViewClient(wClient);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("Android Car OBD");

		// Remote WebView debugging is turned on only for builds marked debuggable.
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		setTitle(R.string.home_main_btn_report);
		setContentView(mWebView);
	}
	
	@Override
	protected void onCarSelection(Device device) {
		super.onCarSelection(device);

		try {
			URL url = composeRequestUrl(device.getId());
			// The Cookie header is built for this exact URL and scheme, so the page request
			// carries the same session as the app's own HTTP calls.
			mWebView.loadUrl(url.toString(), getHeadersMap(url, NetSettings.USE_SECURE_CONNECTION));
		} catch (MalformedURLException e) {
			// On a bad URL nothing is loaded and the WebView keeps whatever it showed before.
			VayoLog.log(Level.SEVERE, "Unable to form an Url", e, LOG_TAG);
		}
	}

	private URL composeRequestUrl(long deviceId) throws MalformedURLException {

		StringBuilder sb = new StringBuilder((NetSettings.USE_SECURE_CONNECTION ? "https://" : "http://"));

		sb.append(NetSettings.HOST);
		// default ports are left out of the url
		if (NetSettings.USE_SECURE_CONNECTION || TextUtils.equals(NetSettings.PORT, "80")) {
			if (!NetSettings.USE_SECURE_CONNECTION || TextUtils.equals(NetSettings.SSL_PORT, "443")) {
			} else {
				sb.append(":");
				sb.append(NetSettings.SSL_PORT);
			}
		} else {
			sb.append(":");
			sb.append(NetSettings.PORT);
		}
		if (NetSettings.VIRTUAL_FOLDER_NAME != null) {
			// A leading slash is added only when missing, so "api" and "/api" both become "/api".
			if (NetSettings.VIRTUAL_FOLDER_NAME.startsWith("/")) {
				sb.append(NetSettings.VIRTUAL_FOLDER_NAME);
			} else {
				sb.append("/");
				sb.append(NetSettings.VIRTUAL_FOLDER_NAME);
			}
		}

		sb.append("/mobile/device/" + deviceId + "/report");
		String queryString = composeQueryString();
		if(queryString != null && !queryString.equals("")) {
			sb.append("?");
			sb.append(queryString);
		}

		return new URL(sb.toString());
	}
	
	private String composeQueryString() {
		// The current time in hex, e.g. 4096 ms gives "ts=1000", so the URL differs on each call.
		return "ts=" + Long.toHexString(System.currentTimeMillis());
	}
	
	private Map<String, String> getHeadersMap(URL url, boolean useSecure) {
		HashMap<String, String> headerMap = new HashMap<>();
		headerMap.put("Cookie", HttpUrlConnectionWrapper.cookies.serialize(url, useSecure));
		return headerMap;
	}
	
	private WebViewClient wClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only failures of the page itself end the screen; failed images or scripts fall
			// through to the default handling.
			if(request.isForMainFrame()){
				showErrorDialog();			
			}else{
				super.onReceivedError(view, request, error);
			}
		}
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			if(request.isForMainFrame()){
				showErrorDialog();			
			}else{
				super.onReceivedHttpError(view, request, errorResponse);
			}
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			showErrorDialog();
		}
	};
	
	private void showErrorDialog() {
		if(isFinishing()) return;
		// Blanking first hides any partial or browser error page behind the dialog.
		mWebView.loadUrl("about:blank");
		// Not cancelable, so the only way out is the button, which closes the activity.
		new CustomDialog.Builder()
								.setBodyTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.report_activity_connection_error))
								.setClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					})
					.setPositiveButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.ok))
					.setCancelable(false)
					.build(this)
					.show();
	}
	
}
