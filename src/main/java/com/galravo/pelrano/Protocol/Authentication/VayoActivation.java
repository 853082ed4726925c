/*
 * Asks the default provider's server, through the "customer/login/private/pend" action, to start
 * activation for an msisdn. The module is its own JSON body with the msisdn, a fixed provider id,
 * rememberMe, language and app name. The listener fills language and app name when the connection
 * starts, then turns the server's status and error into a SyncResponse with no data. For failures,
 * it swaps in a popup id for two known error codes before calling onError.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelephone.car_obd.R;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.JsonTransaction;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.HandShakeManager;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;

class VayoActivation extends AuthProtocolBase<ActivationRequest, ActivationResponse, VayoActivation, ResponseWrapper<String>> implements RequestBody {

    @Expose
    @SerializedName("msisdn")
    private String  msisdn = null;

    /**
     * Sent as a constant 1 with every request from this module.
     */
    @Expose
    @SerializedName("providerId")
    private int provider = 1;
    
    @Expose
    @SerializedName("rememberMe")
    private boolean rememberMe = true;

    /**
     * Stays null until onConnectionStart fills it from HandShakeManager.
     */
    @Expose
    @SerializedName("lang")
    private String lang = null;
    
    /**
     * Stays null until onConnectionStart reads the app_name string resource.
     */
    @Expose
    @SerializedName("appname")
    private String appName = null;

	private ActivationRequest request = null;
	/**
	 * Not cleared when a connection starts, so it holds the last stored result until this run
	 * replaces it.
	 */
	private SyncResponse<ActivationResponse> syncResponse = null;

	private final ConnectionListener<ResponseError, JsonTransaction<ResponseError, VayoActivation, ResponseWrapper<String>>> mConnection //
            = new ConnectionListener<ResponseError, JsonTransaction<ResponseError, VayoActivation, ResponseWrapper<String>>>() {
		
		@Override
		public void onConnectionStart(final JsonTransaction<ResponseError, VayoActivation, ResponseWrapper<String>> connection) {
            // onStart is called before lang and appName are set.
            if(iCallBack != null) iCallBack.onStart(request);

			lang = HandShakeManager.getInstance().getResolvedLanguage();
            appName = PelraNoApp.getInstance().getString(R.string.app_name);
		}

        @Override
        public void onConnectionAborted(final JsonTransaction<ResponseError, VayoActivation, ResponseWrapper<String>> connection) {
            if(iCallBack != null) iCallBack.onAborted(request);
        }

		@Override
		public void onConnectionEnd(final JsonTransaction<ResponseError, VayoActivation, ResponseWrapper<String>> connection) {
            try {
				// Only status and error are copied; the data slot is always null, so a success
				// carries no ActivationResponse.
				syncResponse = new SyncResponse<>(new ResponseWrapper<ActivationResponse>(null, connection.getResponse().getStatus(), connection.getResponse().getError()));
				if(iCallBack != null) {
					// The result is stored even when there is no callback, so blocking callers can
					// read it through getSyncResponse.
					if(syncResponse.response.getStatus() == 1) {
						iCallBack.onSuccess(request, syncResponse.response);
					} else {
						// The remapped error goes only to the callback; syncResponse keeps the
						// error as the server sent it. Codes 201 and 203 keep their code and
						// details but get an empty message and their own popup id; other codes
						// pass through unchanged.
						ResponseError err = syncResponse.response.getError();
                        // Map known server error codes to popup ids
                        switch (err.getErrorCode())
                        {
                            case 201:
                                err = new ResponseError(err.getErrorCode(),"", err.getDetails(), "10068");
                                break;
                            case 203:
                                err = new ResponseError(err.getErrorCode(),"", err.getDetails(), "10067");
                                break;
                        }
                        iCallBack.onError(request, err, new Exception("Server returned error on authentication"));
                	}

				}
            } catch (Exception e) {
                // Any exception, such as a missing response, is stored as a -6 error without
                // calling the callback.
                syncResponse = new SyncResponse<>(VayoActivation.this.buildError(-6, "Unable to figure server response"));
            }
		}

		@Override
		public void onConnectionError(final JsonTransaction<ResponseError, VayoActivation, ResponseWrapper<String>> connection,
				final ResponseError error, final Exception e) {
            syncResponse = new SyncResponse<>(error);
			if(iCallBack != null) iCallBack.onError(request, error, e);
		}
	};

	VayoActivation(final String msisdn, AuthCallback<ActivationRequest, ActivationResponse> activationCallback) {
		// The response is parsed as a ResponseWrapper with String data, whose status and error
		// drive the listener.
		super(activationCallback, "customer/login/private/pend", new TypeToken<ResponseWrapper<String>>() {});
        this.msisdn = msisdn;
		this.request = new ActivationRequest(msisdn);
	}

	@Override
	protected ConnectionListener<ResponseError, JsonTransaction<ResponseError, VayoActivation, ResponseWrapper<String>>> getConnection()
	{
		return mConnection;
	}

	@Override
	public SyncResponse<ActivationResponse> getSyncResponse() {
		return this.syncResponse;
	}

	@Override
	public VayoActivation getRequest() {
		return this;
	}
}
