/*
 * Confirms registration with the operator and fetches new tokens. It posts the app id, the stored
 * user token and Register "N" to the Auth2User URL, using the instance itself as the JSON body. A
 * reply counts as successful only when its return code is 0 and both the user token and the access
 * token are non-empty. Success saves both tokens to encrypted preferences, stores an
 * AuthorizationResult in syncResponse and calls onSuccess. Every failure goes through
 * onConnectionError with code -9.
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

/**
 * Transaction to confirm user registration and request access
 * tokens for the operator's user.
 */
class PelephoneAuthorization extends AuthProtocolBase<TokenRequest,
                                                    AuthorizationResult,
                                                    PelephoneAuthorization, PelephoneTokenResponse>
                                                    implements RequestBody {

    @Expose
    @SerializedName("ApplicationID")
    final String applicationId = PelraNoApp.getInstance2().getSettings().getAppId();

    /**
     * Read from encrypted preferences when the object is constructed, so it is null if no token
     * has been stored. A token saved later does not change what this instance sends.
     */
    @Expose
    @SerializedName("UserToken")
    final String userToken = PelraNoApp.getInstance2().getEncryptedPreferences().getString("Auth.userTokenEncrypted", null);

    @Expose
    @SerializedName("Register")
    final String register = "N";

    @Override
    protected ConnectionListener<ResponseError,
            JsonTransaction<ResponseError, PelephoneAuthorization, PelephoneTokenResponse>> getConnection() {
        return mConnection;
    }

    private SyncResponse<AuthorizationResult> syncResponse = null;
    /**
     * Created in onConnectionStart. An abort before the start passes null to onAborted.
     */
    private TokenRequest request = null;
    private final ConnectionListener<ResponseError,
                        JsonTransaction<ResponseError, PelephoneAuthorization, PelephoneTokenResponse>>
                        mConnection =
            new ConnectionListener<ResponseError,
                                JsonTransaction<ResponseError, PelephoneAuthorization, PelephoneTokenResponse>>() {

                @Override
                public void onConnectionAborted(JsonTransaction<ResponseError, PelephoneAuthorization, PelephoneTokenResponse> conTrans) {
                    if (iCallBack != null) iCallBack.onAborted(request);
                }

                @Override
                public void onConnectionEnd(JsonTransaction<ResponseError, PelephoneAuthorization, PelephoneTokenResponse> conTrans) {
                    // A non-zero return code becomes error -9 wrapping the transaction's own
                    // response error. Delegating to onConnectionError keeps the result and the
                    // callback handling in one place.
                    if (conTrans.getResponse().getRetCode() != PelephoneAbstractResponse.RET_CODE_SUCCESS) {
                        onConnectionError(conTrans, new ResponseError(-9, conTrans.getResponseError()),
                                new Exception("Telcorp Auth2User returned error code " + conTrans.getResponse().getRetCode()));
                    } else {
                        AuthorizationResult token = new AuthorizationResult(
                                    conTrans.getResponse().userToken, conTrans.getResponse().accessToken);
                        // Both tokens are required. An empty or null value for either gives -9,
                        // with a message naming the missing token, and nothing is saved.
                        if (TextUtils.isEmpty(token.userToken)) {
                            onConnectionError(conTrans, new ResponseError(-9),
                                    new Exception("Telcorp Auth2User returned empty UserToken"));
                        } else if (TextUtils.isEmpty(token.accessToken)) {
                            onConnectionError(conTrans, new ResponseError(-9),
                                    new Exception("Telcorp Auth2User returned empty AccessToken"));
                        }
                        else {
                            syncResponse = new SyncResponse<AuthorizationResult>(new ResponseWrapper<AuthorizationResult>(token));
                            // Saves under the same key that the userToken field reads, so the next
                            // authorization sends the token received here. The preferences are
                            // written before onSuccess is called.
                            PelraNoApp.getInstance2().getEncryptedPreferences().edit()
                                            .putString("Auth.userTokenEncrypted", token.userToken)
                                            .putString("Auth.authTokenEncrypted", token.accessToken)
                                            .apply();
                            if (iCallBack != null) iCallBack.onSuccess(request, syncResponse.response);
                        }
                    }
                }

                @Override
                public void onConnectionError(
                        JsonTransaction<ResponseError, PelephoneAuthorization, PelephoneTokenResponse> conTrans,
                        ResponseError err, Exception e) {
                    // Also reached from onConnectionEnd, which is why every failed authorization
                    // leaves a result here.
                    syncResponse = new SyncResponse<AuthorizationResult>(new ResponseWrapper<AuthorizationResult>(err));
                    if (iCallBack != null) iCallBack.onError(request, err, e);
                }

                @Override
                public void onConnectionStart(JsonTransaction<ResponseError, PelephoneAuthorization, PelephoneTokenResponse> conTrans) {
                    syncResponse = null;
                    // A new TokenRequest is built on each start, carrying the user token that is
                    // sent in the body.
                    request = new TokenRequest();
                    request.userToken = userToken;
                    if (iCallBack != null) iCallBack.onStart(request);
                }
            };

    public PelephoneAuthorization(AuthCallback<TokenRequest, AuthorizationResult> iCallBack) {
        // The type token makes the base class parse the reply as a PelephoneTokenResponse.
        super(iCallBack, new TypeToken<PelephoneTokenResponse>() {});
    }

    @Override public SyncResponse<AuthorizationResult> getSyncResponse() { return syncResponse; }

    @Override
    public PelephoneAuthorization getRequest() {
        return this;
    }

    @Override
    public void setupRequest(HttpWrapper conMan) {
        super.setupRequest(conMan);
        try {
            conMan.setExplicitUrl(new URL("https://login.telcorp.example/api/Auth2User"));
        } catch (MalformedURLException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }

}
