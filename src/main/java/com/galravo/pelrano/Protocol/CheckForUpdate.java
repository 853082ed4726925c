/*
 * Sends the app id, OS, version and language as a JSON body to a fixed update endpoint, and limits
 * how often it does so. The last check time and the interval live in static fields, which the
 * constructor loads from the default preferences. startConnection compares them with the clock and
 * either reports error 1000 to the listener or starts the request. After a successful reply,
 * processResponse saves the new interval and time. The object is its own request body and sends no
 * extra headers.
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.JsonTransaction;
import com.galravo.Protocol.RequestBody;
import com.galravo.Protocol.TransactionError;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;

import logging.LogWriter;

import net.jalvovia.HttpWrapper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

public class CheckForUpdate extends JsonTransaction<TransactionError, CheckForUpdate, CheckUpdateResponse> implements RequestBody {
	/**
	 * Tells the listener the check was skipped because the interval has not passed, not that it
	 * failed.
	 */
	private static final int ERROR_CODE_CHECK_LATER = 1000;
	// Do not check for update over this time interval
	private static long mCheckInterval = 7200000;
	// Last time for checking for updates
	private static long mLastTimeChecked = 0;
	private static String LAST_TIME_CHECK_TAG = "lastUpdateCheckTimeStamp";
	private static String CHECK_INTERVAL_TAG = "checkInterval";

	@Expose
	@SerializedName("ApplicationID")
	final String applicationId = PelraNoApp.getInstance2().getSettings().getAppId();
	@Expose
	@SerializedName("OS")
	final String OS = "Android";
	@Expose
	@SerializedName("AppVersion")
	String appVersion = PelraNoApp.getInstance2().getVersionName2();
	@Expose
	@SerializedName("Lang")
	final String lang = "he";

	public CheckForUpdate(ConnectionListener<TransactionError, CheckForUpdate> callback) {
		super("update", callback, new TypeToken<CheckUpdateResponse>() {});
		// With no saved values both fields become 0, so now - 0 < 0 is false and the first check
		// always runs.
		mLastTimeChecked = PelraNoApp.getInstance2().getDefaultPreferences().getLong(LAST_TIME_CHECK_TAG, 0);
		mCheckInterval = PelraNoApp.getInstance2().getDefaultPreferences().getLong(CHECK_INTERVAL_TAG, 0);
	}

	@Override
	public CheckForUpdate getRequest() {
		return this;
	}

	@Override
	public boolean processResponse(HttpWrapper http, CheckUpdateResponse response) {
		if (!response.isSuccess()) {
			LogWriter.logDefault(Level.SEVERE, "Request for update failed with status: " + response.getRetDesc() + "\n" +
					"message: " + response.getMessage());
			// Time and interval stay unchanged, so the next attempt is not held back.
			return false;
		}

		// A RepeatHours of "2" gives 7,200,000 ms before the next check is allowed.
		mCheckInterval = response.getRepeatIntervalMillis();
		if (response.isForceUpdate())
			mCheckInterval = 0;

		mLastTimeChecked = System.currentTimeMillis();
		// Written with apply, which saves in the background, so new instances read these values
		// back.
		PelraNoApp.getInstance2().getDefaultPreferences()
				.edit()
				.putLong(CHECK_INTERVAL_TAG, mCheckInterval)
				.putLong(LAST_TIME_CHECK_TAG, mLastTimeChecked)
				.apply();

		return true;
	}

	@Override
	public TransactionError buildError(int errCode, String errMessage) {
		return new TransactionError(errCode);
	}

	@Override
	public void startConnection(boolean sync){
		// Any other provider gets no request and no callback.
		if (PelraNoApp.getInstance2().getSettings().getProvider() != AppSettings.Provider.PELEPHONE)
			return;

		// Example: last check at 1,000,000, interval 7,200,000, now 5,000,000; the gap of
		// 4,000,000 is below the interval, so the check is skipped.
		if (System.currentTimeMillis() - mLastTimeChecked < mCheckInterval) {
			mResponseError = createError(ERROR_CODE_CHECK_LATER);
			// With no listener the skip happens silently.
			if (iConnection != null)
				iConnection.onConnectionError(this, mResponseError, null);

			return;
		}

		super.startConnection(sync);
	}

	@Override
	public void setupRequest(HttpWrapper http) {
		try {
			http.setExplicitUrl(new URL("https://login.provider.example/api/UpdateAppVer"));
		} catch (MalformedURLException e) {
			// A URL that cannot be parsed becomes an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Left empty, so none of the app's version or token headers are sent with this request.
	 */
	@Override
	public void addHeaders(HttpWrapper http) {
	}


}
