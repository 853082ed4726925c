/*
 * Registers a push token with the server, along with the IMEI and platform. The token comes from
 * the constructor argument, else from the pending token saved in preferences, else from Firebase
 * while the request is being set up. Once the base response check passes, the pending token in
 * preferences is cleared.
 */
package com.galravo.pelrano.Protocol.Settigns;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ProtocolException;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;

import logging.LogWriter;
import logging.TelephonyUtils;

import net.jalvovia.HttpWrapper;

import java.util.logging.Level;

public class SetPushToken extends AbstractAppTransaction<SetPushToken, Object>
        implements RequestBody {
	private static final String LOG_TAG = "SetPushToken";

	@Expose
    @SerializedName("token")
	private String token;
	@Expose
    @SerializedName("IMEI")
	private String imei;
	@Expose
    @SerializedName("platform")
	private String platform = "Android";

	public SetPushToken() {
		this(null);
	}

	public SetPushToken(String tokenName) {
		super("mobile/customer/pushData", null, new TypeToken<ResponseWrapper>() {
		});

		this.token = tokenName;
		// An empty or null argument falls back to the pending token saved under gcm_pending_token,
		// which may itself be absent.
		if (TextUtils.isEmpty(tokenName))
			this.token = PelraNoApp.getInstance2().getDefaultPreferences()
					.getString("gcm_pending_token", null);

		this.imei = TelephonyUtils.getDeviceImei();
        this.response = new ResponseWrapper<>((ResponseError) null);
	}

    @Override
    public boolean processResponse(HttpWrapper http, ResponseWrapper response) throws ProtocolException {
		if (super.processResponse(http, response)) {
			LogWriter.logCaller(Level.INFO, "Registered with FCM token", LOG_TAG);

			// An empty string counts as no pending token, so the next SetPushToken() fetches one
			// from Firebase in setupRequest.
			PelraNoApp.getInstance2().getDefaultPreferences().edit()
					.putString("gcm_pending_token", "").apply();
            return true;
        }
		return false;
    }

    @Override
    public SetPushToken getRequest() {
        return this;
    }

	@Override
	public void setupRequest(HttpWrapper http) {
		super.setupRequest(http);

		// Tasks.await blocks until the token task finishes and throws if called on the main
		// thread, so this setup must run off it. On failure the error is logged and the token
		// stays empty.
		if (TextUtils.isEmpty(token)) {
			Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
			try {
				Tasks.await(tokenTask);
				token = tokenTask.getResult();
			} catch (Exception e) {
				LogWriter.logExceptionTag(Level.SEVERE, "Getting push token key task failed", e, LOG_TAG);
			}
		}
	}
}
