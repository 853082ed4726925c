/*
 * Sends the msisdn and one-time code to a fixed login URL for the PELEPHONE provider, and turns
 * the reply into a SubmissionResponse. The object is its own JSON request body: getRequest returns
 * this, and its @Expose fields are serialized. The connection listener builds the SyncResponse,
 * stores the returned user token in encrypted preferences on success, and reports to the optional
 * callback. Failures, including a non-zero return code or missing response data, go through the
 * single catch block to onError.
 */
package com.galravo.pelrano.Protocol.Authentication;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.JsonTransaction;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import net.jalvovia.HttpWrapper;

import java.net.MalformedURLException;
import java.net.URL;

class PelephoneSubmission extends AuthProtocolBase<SubmissionRequest, SubmissionResponse, PelephoneSubmission, PelephoneUserTokenResponse> implements RequestBody {

	@Expose
	@SerializedName("ApplicationID")
	final String applicationId = PelraNoApp.getInstance2().getSettings().getAppId();

	@Expose
	@SerializedName("MDN")
	String msisidn = null;

	@Expose
	@SerializedName("OTP")
	String code = null;

    /**
     * Evaluated once when the object is built; a null or empty registerStatus from
     * PelephoneActivation is sent as "N".
     */
    @Expose
    @SerializedName("Register")
    String register = TextUtils.isEmpty(PelephoneActivation.registerStatus) ? "N" : PelephoneActivation.registerStatus;

	private final ConnectionListener<ResponseError, JsonTransaction<ResponseError, PelephoneSubmission, PelephoneUserTokenResponse>> mConnection //
			= new ConnectionListener<ResponseError, JsonTransaction<ResponseError, PelephoneSubmission, PelephoneUserTokenResponse>>() {
		
		@Override
		public void onConnectionStart(final JsonTransaction<ResponseError, PelephoneSubmission, PelephoneUserTokenResponse> connection) {
			// Cleared so a result left over from an earlier run is not mistaken for the result of
			// this one.
			syncResponse = null;
			if(iCallBack != null) iCallBack.onStart(request);
		}
		
		@Override
		public void onConnectionError(final JsonTransaction<ResponseError, PelephoneSubmission, PelephoneUserTokenResponse> connection,
									  final ResponseError error, final Exception e) {
            syncResponse = new SyncResponse<>(error);
			if(iCallBack != null) iCallBack.onError(request, error, e);
		}

        @Override
        public void onConnectionAborted(final JsonTransaction<ResponseError, PelephoneSubmission, PelephoneUserTokenResponse> connection) {
            if(iCallBack != null) iCallBack.onAborted(request);
        }

        @Override
		public void onConnectionEnd(final JsonTransaction<ResponseError, PelephoneSubmission, PelephoneUserTokenResponse> connection) {
            try {
				// Status is 1 only when the return code is 0, and an error is always attached with
				// the mapped code. For example, a return code of 18 gives status 0 and error code
				// -7, while 0 gives status 1 with error code -1 left unused.
				syncResponse = new SyncResponse<>(new ResponseWrapper<SubmissionResponse>(
						new SubmissionResponse(
										connection.getResponse().userToken, connection.getResponse().description, connection.getResponse().message, connection.getResponse().getPopupId()), //
						connection.getResponse().getRetCode() == 0 ? 1 : 0,
						new ResponseError(ErrorCodeMapper.getErrorCode(connection.getResponse().getRetCode()), connection.getResponse().message, connection.getResponse().description,Integer.toString(connection.getResponse().getPopupId()))) //
				);
				// Throwing here sends a non-zero return code to the catch block, which keeps the
				// SyncResponse built above and reports its error.
				if(!syncResponse.isSuccess()){	throw new Exception("Northwind server returned error code");}
				// Store the received user token in the encrypted preferences
                final String token = syncResponse.response.getData().userToken;
				// The token is stored before onSuccess, so the callback can read it from the
				// preferences.
				PelraNoApp.getInstance2().getEncryptedPreferences().edit()
						.putString("Auth.userTokenEncrypted", token).apply();
            	if(iCallBack != null) iCallBack.onSuccess(request, syncResponse.response);
            }catch (Exception e) {
            	// syncResponse is still null only if building it failed, for example when
            	// getResponse returned null, so a -6 error is created for that case.
            	if(syncResponse == null) syncResponse = new SyncResponse<>(PelephoneSubmission.this.buildError(-6, "Server returned unexpected NULL data"));
            	if(iCallBack != null) iCallBack.onError(request, syncResponse.response.getError(), e);
            }
        }
    };

	private final SubmissionRequest request;
	private SyncResponse<SubmissionResponse> syncResponse = null;

    PelephoneSubmission(final String msisdn,
						final String code,
						final AuthCallback<SubmissionRequest, SubmissionResponse> iCallBack) {
        // Only the response type is given; the empty action is replaced by the explicit URL in
        // setupRequest.
        super(iCallBack, new TypeToken<PelephoneUserTokenResponse>(){});
		this.msisidn = msisdn;
		this.code = code;
		this.request = new SubmissionRequest(msisdn, code);
    }

    @Override
    protected ConnectionListener<ResponseError, JsonTransaction<ResponseError, PelephoneSubmission, PelephoneUserTokenResponse>> getConnection() {
        return mConnection;
    }

    @Override
    public SyncResponse<SubmissionResponse> getSyncResponse() {
        return syncResponse;
    }

    /**
     * The module itself is the JSON body, so its annotated fields are what the server receives.
     */
    @Override
    public PelephoneSubmission getRequest() {
        return this;
    }

    @Override
    public void setupRequest(final HttpWrapper wrapper) {
    	super.setupRequest(wrapper);
		try {
			// The URL is set explicitly on each request instead of being built from the action
			// string.
			wrapper.setExplicitUrl(new URL("https://login.northwind.example/api/GetTokenByOTP"));
		} catch (MalformedURLException e) {
			// MalformedURLException is checked and cannot be declared by this override, so it is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
    }
}
