/*
 * Sends the msisdn and one-time code to the default provider through the
 * "customer/login/private/validate" action. The module is its own JSON body with those two fields.
 * On status 1 it stores an empty SubmissionResponse as success. Otherwise it stores the server
 * error, with codes 201 and 203 remapped to popup ids, and reports the failure to the optional
 * callback.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.JsonTransaction;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;

class VayoSubmission extends AuthProtocolBase<SubmissionRequest, SubmissionResponse, VayoSubmission, ResponseWrapper<String>> implements RequestBody {

    @Expose
    @SerializedName("msisdn")
    private String  msisdn  = null;

    @Expose
    @SerializedName("code")
    private String  code    = null;

    private SyncResponse<SubmissionResponse> syncResponse = null;

    private final SubmissionRequest submitRequest;

    private final ConnectionListener<ResponseError, JsonTransaction<ResponseError, VayoSubmission, ResponseWrapper<String>>> mConnection //
            = new ConnectionListener<ResponseError, JsonTransaction<ResponseError, VayoSubmission, ResponseWrapper<String>>>() {
		
		@Override
		public void onConnectionStart(final JsonTransaction<ResponseError, VayoSubmission, ResponseWrapper<String>> connection) {
			// Cleared so that a leftover result is not read as this run's outcome.
			syncResponse = null;
			if(iCallBack != null) iCallBack.onStart(submitRequest);
		}
		
		@Override
		public void onConnectionError(final JsonTransaction<ResponseError, VayoSubmission, ResponseWrapper<String>> connection,
									  final ResponseError error, final Exception e) {
            syncResponse = new SyncResponse<>(error);
			if(iCallBack != null) iCallBack.onError(submitRequest, error, e);
		}

        @Override
        public void onConnectionAborted(final JsonTransaction<ResponseError, VayoSubmission, ResponseWrapper<String>> connection) {
            // A new SubmissionRequest is built from the current fields instead of reusing
            // submitRequest, so the callback gets a different object with equal values.
            if(iCallBack != null) iCallBack.onAborted(new SubmissionRequest(msisdn, code));
        }

        @Override
		public void onConnectionEnd(final JsonTransaction<ResponseError, VayoSubmission, ResponseWrapper<String>> connection) {
            if(connection.getResponse().getStatus() == 1) {
                // A success carries an empty SubmissionResponse; nothing from the server's data is
                // kept.
                syncResponse = new SyncResponse<>(new ResponseWrapper<SubmissionResponse>(new SubmissionResponse()));
                if(iCallBack != null) iCallBack.onSuccess(submitRequest, syncResponse.response);
            } else {
                // Codes 201 and 203 keep their code and details but get an empty message and their
                // own popup id; other codes are kept as they are.
                ResponseError err = connection.getResponse().getError();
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
                // The stored result holds the remapped error, so blocking callers such as
                // AuthFactory.submitAsync see the popup id.
                syncResponse = new SyncResponse<>(new ResponseWrapper<SubmissionResponse>(err));
                // The callback receives the error as the server sent it, not the remapped one,
                // together with the connection's exception.
                if(iCallBack != null) iCallBack.onError(submitRequest,
                        connection.getResponse().getError(), connection.getException());
            }
        }
    };

	public VayoSubmission(String msisdn,
						  String code,
						  AuthCallback<SubmissionRequest, SubmissionResponse> iCallBack) {
		// A raw ResponseWrapper type token is passed.
		super(iCallBack, "customer/login/private/validate", new TypeToken<ResponseWrapper>() {});
        this.msisdn = msisdn;
        this.code = code;
		this.submitRequest = new SubmissionRequest(msisdn, code);
	}

    @Override
    protected ConnectionListener<ResponseError, JsonTransaction<ResponseError, VayoSubmission, ResponseWrapper<String>>> getConnection() {
        return mConnection;
    }

    @Override
    public SyncResponse<SubmissionResponse> getSyncResponse() {
        return syncResponse;
    }

    @Override
    public VayoSubmission getRequest() {
        return this;
    }
}
