/*
 * Shows a provider-supplied upsale page for upgrading the selected device's data package in an
 * embedded WebView. onContentReady inflates the layout, sets up the WebView (JavaScript on, a
 * fixed user agent, remote debugging only in debuggable builds) and looks up the error views.
 * onDeviceSelected then either closes the screen or asks the app to resolve a URL for the device.
 * The URL callback dereferences errorView and webView, so it depends on onContentReady having
 * bound them.
 */
package com.galravo.pelrano.UI.Settings;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import activity.AbstractSideBarActivity;

import analytics.Analytics;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;

public class DataPackageUpgradeActivity extends AbstractSideBarActivity {

	private WebView webView = null;

	private View errorView = null;
	private TextView errorTitle = null;
	private TextView errorMessage = null;

	@Override
	protected void onDeviceSelected(Device selectedDevice) {
		super.onDeviceSelected(selectedDevice);
		// Under the PELEPHONE provider, a device the user does not own and whose pay status is not
		// 1 gets no upgrade page: the screen closes and no URL is requested.
		if (PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE && !selectedDevice.isOwner() && selectedDevice.getPayStatus() != 1) {
			finish();
			return;
		}

		getApp().resolveUpsaleUrl(
			selectedDevice, new PelraNoApp.UrlCallback() {

				@Override
				public void onResult(String url) {
					// Show the error view when no url is available
					errorView.setVisibility(url != null ? View.GONE : View.VISIBLE);

					if (url != null) {
						webView.loadUrl(url);
					}

				}
			});

	}

	@Override
	protected void onContentReady(Bundle savedInstanceState) {

		setContentView(R.layout.data_package_upgrade_activity);
		setTitle(R.string.data_package_title);

		webView = (WebView) findViewById(R.id.data_package_web_view);
		webView.setWebChromeClient(new WebChromeClient());
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		webView.setWebViewClient(new WebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString("Android Car OBD");

		// Allow WebView debugging in debuggable builds
		ApplicationInfo applicationInfo = getApplicationInfo();
		int i = applicationInfo.flags;
		// FLAG_DEBUGGABLE is one bit of the flags mask, so it is tested with a bitwise AND;
		// release builds leave content debugging off.
		if ((i & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		errorView = findViewById(R.id.data_package_error);
		errorTitle = (TextView) findViewById(R.id.data_package_error_title);
		errorMessage = (TextView) findViewById(R.id.data_package_error_message);

		Analytics.getInstance().screenCreated("Data package upgrade");

	}

}
