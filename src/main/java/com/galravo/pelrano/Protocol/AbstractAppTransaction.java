/*
 * Provides the shared base for app transactions whose JSON reply is a ResponseWrapper with a
 * status and an optional error. It supplies the request object, error objects and headers.
 * processResponse accepts status 1; for any other status it broadcasts the error code and then
 * acts on it. Code 202 re-authenticates and retransmits, 100 removes the selected device, and 400
 * opens the store page and ends the process; any other code is thrown as a ProtocolException.
 * Subclasses can change the hooks isAutoAuthenticationAvailable, isDeviceResetAllowed and
 * usesCustomConnectionSettings.
 */
package com.galravo.pelrano.Protocol;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.pelephone.car_obd.R;
import com.galravo.Protocol.JsonTransaction;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Protocol.Authentication.AuthFactory;

import logging.LogWriter;

import net.jalvovia.HttpWrapper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.logging.Level;

public abstract class AbstractAppTransaction<REQ extends RequestBody, RESP> extends
		JsonTransaction<ResponseError, REQ, ResponseWrapper<RESP>>

{
	/**
	 * With 0 and a fresh counter, the re-login loop runs once: 0 <= 0 passes and the counter
	 * becomes 1, then 1 <= 0 fails.
	 */
	private static final int RELOGIN_TRIALS = 0;
	private static final String LOG_TAG = "AbstractAppTransaction";
	
	protected REQ requestObject = null;
	/**
	 * Holds a -8 error until processResponse stores the server's reply.
	 */
	protected ResponseWrapper<RESP> response = new ResponseWrapper<RESP>(new ResponseError(-8, "Was unable to get response from server"));
	/**
	 * Kept for the life of the instance and never reset here, so after one re-login attempt a
	 * later 202 on the same object goes straight to the OTP screen.
	 */
	private int reloginCounter = 0;

	/**
	 * Returning false makes an expired-token error throw instead of re-authenticating.
	 */
	public boolean isAutoAuthenticationAvailable() {
		return true;
	}
	
	public AbstractAppTransaction(String urlPrefix, TransactionCallback<REQ, RESP> transactionCallback, TypeToken fromJsonTypeToken) {
		super(urlPrefix, transactionCallback, fromJsonTypeToken);
	}

	@Override
	public REQ getRequest(){
		// Subclasses that are their own request body can leave requestObject null and have this
		// instance returned.
		return (requestObject != null) ? requestObject : (REQ) this;
	}
	
	@Override
	public ResponseError createError(int errNum){
		return buildError(errNum,"");
	}

	@Override
	public ResponseError buildError(int errNum, String errMsg){
		return new ResponseError(errNum, errMsg);
	}

	@Override
	public ResponseWrapper<RESP> getResponse() {
		return response;
	}

	private void throwServerError(ResponseError err) throws ProtocolException {
		// Stored before the throw so that the failing error stays available as mResponseError.
		mResponseError = err;

		String errorMessage = "Received error from server: " + response + "error message: " + mResponseError;
		LogWriter.logCaller(Level.SEVERE, "Received error from server: " + errorMessage, LOG_TAG);
		throw new ProtocolException(errorMessage);
	}

	/**
	 * Whether the app may be restarted when the selected device can no longer be resolved.
	 * If not allowed, the server error is thrown instead.
	 */
	protected boolean isDeviceResetAllowed() {
		return true;
	}

	/**
	 * Processes response and decides the next action.
	 *
	 * @param http - connection wrapper
	 * @param response - response object received from server
	 */
	@Override
	public boolean processResponse(HttpWrapper http, ResponseWrapper<RESP> response) throws ProtocolException {
		// Stored before the null check, so getResponse returns exactly what the server delivered,
		// null included.
		this.response = response;
		if (response == null)
			throw new ProtocolException("Server returned NULL Object!");

		// Status 1 means success
		if(response.getStatus() == 1) {
				return true;
		}

		if (response.getError() == null) {
			throw new ProtocolException("Server returned error status: " + response.getStatus() + " but did not returned error object");
		}

		// Sent for every non-success reply, including those handled below, so local listeners can
		// react to any error code.
		Intent i = new Intent("ACTION_RESPONSE_ERROR");
		i.putExtra("ERROR_CODE", response.getError().getErrorCode());
		LocalBroadcastManager.getInstance(PelraNoApp.getInstance2()).sendBroadcast(i);

		switch(response.getError().getErrorCode())
		{
			case 202:	// Expired token
				if (!isAutoAuthenticationAvailable()) {
					throw new ProtocolException("Automatic login is not supported for this communication class: " + getClass() + " see method 'isAutoAuthenticationAvailable'");
				}

				while (reloginCounter++ <= RELOGIN_TRIALS) {
					// Reads the response of the authorization from AuthFactory; only status 1
					// leads to a retransmit.
					AbstractBaseResponse authResponse = AuthFactory.getAuthorization().response;
					if (authResponse != null && authResponse.getStatus() == 1) {
						// The retransmit count is cleared first so this resend starts with a fresh
						// retry budget.
						resetRetransmitCounter();	// Reset any retransmit count
						try {
							retransmit();
							return true;
						} catch (Exception ex) {
							throw new ProtocolException("Retransmitting after auto authentication failed", ex);
						}
					}
				}

				LogWriter.logCaller(Level.SEVERE, "Auto authentication tries exceeded " + RELOGIN_TRIALS, getLogTag());
				// After the automatic attempts fail, the OTP screen is opened for a manual login
				// before the error is thrown.
				PelraNoApp.getInstance2().openOtpScreen();

				throw new ProtocolException("Auto authentication tries exceeded " + RELOGIN_TRIALS);
			case 100:	// Device not found
				LogWriter.logCaller(Level.WARNING, "Required device is no longer attached to account", LOG_TAG);
				// Remove selected device from local storage
				if (!DeviceManager.getInstance().removeSelectedDevice()) {
					LogWriter.logCaller(Level.SEVERE, "Unable to resolve selected device", LOG_TAG);
					if (isDeviceResetAllowed())
						PelraNoApp.getInstance2().restart();
					else
						throwServerError(response.getError());
				}
				break;
			case 400:	// New version required
				try{
					String marketUrl = response.getError().getValue();
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// With no URL from the server, a store URL is built from the package name of
					// the app's own resources.
					if (TextUtils.isEmpty(marketUrl))
						marketUrl = "market://details?id=" + PelraNoApp.getInstance2().getResources().getResourcePackageName(R.string.ok);

					marketIntent.setData(Uri.parse(marketUrl));
					PelraNoApp.getInstance2().startActivity(marketIntent);
				} catch(Exception ex) {
					throw new ProtocolException("Unable to launch android Play for update", ex);
				}
				finally {
					// Runs after both the success and the catch branch, so the process ends before
					// a thrown ProtocolException could reach the caller.
					System.exit(0);
				}

				break;
			default:
				// Error returned
				throwServerError(response.getError());
		}

		// Reached after case 100 when the device was removed or the app restarted.
		return true;
	}

	public void applyDefaultSettings(HttpWrapper http) {
		http.setKeepAlive(true);

		// Connect and read timeouts are 1000 ms each.
		http.setConnectTimeout(1000);

		http.setReadTimeout(1000);

		http.setMaxRetries(0);	// Only retransmit manually

		// Defaults for retransmit
		http.setRetryDelay(500);

		// Redirect following is on, but the redirect limit is set to 0.
		http.setMaxRedirects(0);

		http.setFollowRedirects(true);
	}

	/**
	 * @return True if 'applyDefaultSettings' should be applied to the connection of this transaction.
	 */
	protected boolean usesCustomConnectionSettings() {
		return false;
	}

	/**
	 * Enables timestamps on the request.
	 * @param http HttpWrapper for the connection
	 */
	@Override
	public void setupRequest(HttpWrapper http){
		http.setTimestampEnabled(true);
	}

	/**
	 * Forwarding headers with every transaction
	 */
	@Override
	public void addHeaders(HttpWrapper httpFacade) {
		// Every request carries the provider alias, the app version, the platform and the UTC
		// date-time kind.
		AppSettings.Provider provider = PelraNoApp.getInstance2().getSettings().getProvider();
		
		// Identify app version to server
		httpFacade.addHeader("X-PROVIDER", provider.getAlias());
		httpFacade.addHeader("X-VER", PelraNoApp.getInstance2().getVersionName2());
		httpFacade.addHeader("X-PLATFORM", "Android");

		// Expect all server datetime stamps in UTC, useful always when parsing json to java Date
		httpFacade.addHeader("X-DATETIME_KIND", "UTC");

		// The stored token is sent only for the provider matched here, and only when one has been
		// saved.
		switch (provider) {
			case PELEPHONE:
				// Add auth token
				String authToken = PelraNoApp.getInstance2().getEncryptedPreferences().getString("Auth.authTokenEncrypted", null);
				if (authToken != null)
					httpFacade.addHeader("X-TOKEN", authToken);
				break;
			default:
				break;
		}

		// The default of false leaves the wrapper's own connection settings unchanged.
		if (usesCustomConnectionSettings()) {
			applyDefaultSettings(httpFacade);
		}
	}
}
