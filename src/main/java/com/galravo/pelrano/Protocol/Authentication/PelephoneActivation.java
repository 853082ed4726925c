/*
 * Asks the operator server to send an activation code for a phone number. The instance is its own
 * JSON body, built from ApplicationID and MDN, and it posts to a fixed SendOTP URL. When the
 * connection finishes, the listener turns the response into an ActivationResponse wrapped in a
 * SyncResponse and exposes it through getSyncResponse. The same outcome goes to the optional
 * AuthCallback as onSuccess or onError. Each finished response also overwrites the static
 * registerStatus, which every instance shares.
 */
package com.galravo.pelrano.Protocol.Authentication;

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

/**
 * Requests activation code from the operator server
 */
class PelephoneActivation  extends AuthProtocolBase<ActivationRequest,
                                                    ActivationResponse,
                                                    PelephoneActivation, PelephoneEmptyResponse>
                                                    implements RequestBody {

    /**
     * Read from the app settings once, when the object is constructed, and sent as ApplicationID.
     */
    @Expose
    @SerializedName("ApplicationID")
    final String applicationId = PelraNoApp.getInstance2().getSettings().getAppId();

    @Expose
    @SerializedName("MDN")
    String msisidn;

    /**
     * Carries the same number as msisidn and is the object handed to every callback event.
     */
    private final ActivationRequest request;

    /**
     * Static, so the value from the most recent finished activation wins for all instances. It is
     * written before the return code is checked.
     */
    public static String registerStatus = "";

    /**
     * Stays null from onConnectionStart until the connection ends or reports an error, so callers
     * reading it earlier get null.
     */
    private SyncResponse<ActivationResponse> syncResponse = null;
    private final ConnectionListener<ResponseError,
                        JsonTransaction<ResponseError, PelephoneActivation, PelephoneEmptyResponse>>
                        mConnection =
            new ConnectionListener<ResponseError,
                                JsonTransaction<ResponseError, PelephoneActivation, PelephoneEmptyResponse>>() {

                @Override
                public void onConnectionAborted(JsonTransaction<ResponseError, PelephoneActivation,
                        PelephoneEmptyResponse> conMan) {
                    if (iCallBack != null) iCallBack.onAborted(request);
                }

                @Override
                public void onConnectionEnd(JsonTransaction<ResponseError, PelephoneActivation,
                                                PelephoneEmptyResponse> conMan) {
                    try {
                        registerStatus = conMan.getResponse().registerStatus;
                        // Status is 1 only when the return code is 0, and 0 otherwise. The error
                        // code comes from ErrorCodeMapper using the same return code, and the
                        // popup id is passed as text. For example, RetCode "5" with no PopUpID
                        // gives status 0 and popup "-1".
                        syncResponse = new SyncResponse<ActivationResponse>(
                                new ResponseWrapper<ActivationResponse>(new ActivationResponse(
                                        conMan.getResponse().description,
                                        conMan.getResponse().message,
                                        conMan.getResponse().getPopupId()),
                                        conMan.getResponse().getRetCode() == PelephoneAbstractResponse.RET_CODE_SUCCESS ?
                                                1 :
                                                0,
                                        new ResponseError(ErrorCodeMapper.getErrorCode(conMan.getResponse()
                                                .getRetCode()), conMan.getResponse().message,
                                                        conMan.getResponse().description,
                                                        Integer.toString(conMan.getResponse().getPopupId()))));
                        // A failed result and a missing callback both throw into the catch block.
                        // onSuccess is reached only when the result succeeded and a callback
                        // exists.
                        if (!syncResponse.isSuccess() || (iCallBack == null))
                            throw new Exception("Telcorp server returned error code");
                        else
                            iCallBack.onSuccess(request, syncResponse.response);
                    } catch (Exception e) {
                        // Covers exceptions thrown before syncResponse was assigned: error -6 is
                        // stored so a result exists after the connection ends.
                        if (syncResponse == null)
                            syncResponse = new SyncResponse<ActivationResponse>(
                                    new ResponseError(-6));
                        if (iCallBack != null)
                            iCallBack.onError(request, syncResponse.response.getError(), e);
                    }
                }

                @Override
                public void onConnectionError(JsonTransaction<ResponseError, PelephoneActivation,
                            PelephoneEmptyResponse> conMan, ResponseError err, Exception e) {
                    // Stores the transport error as the result so that getSyncResponse reflects
                    // the failure.
                    syncResponse = new SyncResponse<ActivationResponse>(new ResponseWrapper<ActivationResponse>(err));
                    if (iCallBack != null) iCallBack.onError(request, err, e);
                }

                @Override
                public void onConnectionStart(JsonTransaction<ResponseError, PelephoneActivation,
                                                        PelephoneEmptyResponse> conMan) {
                    // Clears any result left by a previous run, so that a stale value is not read
                    // while this run is in progress.
                    syncResponse = null;
                    if (iCallBack != null) iCallBack.onStart(request);
                }

            };

    @Override
    protected ConnectionListener<ResponseError,
            JsonTransaction<ResponseError, PelephoneActivation, PelephoneEmptyResponse>> getConnection() {
        return mConnection;
    }

    /**
     * The type token tells the base class to parse the reply as a PelephoneEmptyResponse.
     */
    public PelephoneActivation(String msisidn, AuthCallback<ActivationRequest, ActivationResponse> iCallBack) {
        super(iCallBack, new TypeToken<PelephoneEmptyResponse>(){});
        this.msisidn = msisidn;
        this.request = new ActivationRequest(msisidn);
    }

    @Override public SyncResponse<ActivationResponse> getSyncResponse() { return syncResponse; }

    @Override
    public PelephoneActivation getRequest() {
        return this;
    }

    @Override
    public void setupRequest(HttpWrapper conMan) {
        super.setupRequest(conMan);
        try {
            conMan.setExplicitUrl(new URL("https://login.telcorp.example/api/SendOTP"));
        } catch (MalformedURLException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }

}
