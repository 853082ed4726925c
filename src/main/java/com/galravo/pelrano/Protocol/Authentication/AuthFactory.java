/*
 * Entry point that picks a provider-specific authentication module from the PELEPHONE or default
 * provider setting, runs it, and hands back the module's stored result. Each public method builds
 * a fresh module, calls startConnection with a sync or async flag, and returns whatever
 * SyncResponse the module's listener has stored by the time startConnection returns. The blocking
 * variants pass a null callback, so the modules report only through that stored result.
 * submitAsync layers its own AsyncTask on top: it submits the code and, for the PELEPHONE
 * provider, chains an authorization call, then reports once to the caller's callback on the UI
 * thread.
 */
package com.galravo.pelrano.Protocol.Authentication;

import android.os.AsyncTask;

import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Protocol.ResponseWrapper;

public class AuthFactory {

    /**
     * Any provider other than PELEPHONE falls through to VayoActivation; the provider is read
     * fresh on every call.
     */
    private static SyncResponse<ActivationResponse> createActivation(final boolean aSync,
                                                  final String username,
                                                  final AuthCallback<ActivationRequest, ActivationResponse> iCallBack) {
        AuthProtocolBase<ActivationRequest, ActivationResponse, ?, ?> activationModule;
        switch (PelraNoApp.getInstance2().getSettings().getProvider()) {
            case PELEPHONE:
                activationModule = new PelephoneActivation(username, iCallBack);
                break;
            default:
                activationModule = new VayoActivation(username, iCallBack);
                break;
        }
        // startConnection must run before getSyncResponse, because the result is filled in by the
        // module's connection listener.
        activationModule.startConnection(aSync);
        return activationModule.getSyncResponse();
    }

    /**
     * The returned SyncResponse is dropped; results reach the caller only through cb.
     */
    public static void activate(final String msisdn, final AuthCallback<ActivationRequest, ActivationResponse> cb) {
        createActivation(true, msisdn, cb);
    }

    /**
     * Blocking call with no callback; for providers other than PELEPHONE it uses
     * UnsupportedAuthorization.
     */
    public static SyncResponse<AuthorizationResult> getAuthorization() {
        return authorize(false, null);
    }

    public static SyncResponse<AuthorizationResult> authorize(final boolean aSync, final AuthCallback<TokenRequest, AuthorizationResult> iCallBack) {
        AuthProtocolBase<TokenRequest, AuthorizationResult, ?, ?> authModule;
        switch (PelraNoApp.getInstance2().getSettings().getProvider()) {
            case PELEPHONE:
                authModule = new PelephoneAuthorization(iCallBack);
                break;
            default:
                authModule = new UnsupportedAuthorization(iCallBack);
                break;
        }

        authModule.startConnection(aSync);
        return authModule.getSyncResponse();
    }

    public static void authorizeAsync(final AuthCallback<TokenRequest, AuthorizationResult> iCallBack) {
        authorize(true, iCallBack);
    }

    /**
     * Blocking submit with a null callback, used by submitAsync from its background thread.
     */
    public static SyncResponse<SubmissionResponse> submitCode(final String msisdn, final String code) {
        return submit(false, msisdn, code, null);
    }

    private static SyncResponse<SubmissionResponse> submit(final boolean aSync,
                                            final String msisdn,
                                            final String code,
                                            final AuthCallback<SubmissionRequest, SubmissionResponse> iCallBack) {
        AuthProtocolBase<SubmissionRequest, SubmissionResponse, ?, ?> moduleToSubmit;
        switch (PelraNoApp.getInstance2().getSettings().getProvider()) {
            case PELEPHONE:
                moduleToSubmit = new PelephoneSubmission(msisdn, code, iCallBack);
                break;
            default:
                moduleToSubmit = new VayoSubmission(msisdn, code, iCallBack);
                break;
        }
        moduleToSubmit.startConnection(aSync);
        return moduleToSubmit.getSyncResponse();
    }

    public static void submitAsync(final String msisdn,
                                   final String code,
                                   final AuthCallback<SubmissionRequest, SubmissionResponse> iCallBack) {
        // onStart is called on the caller's thread before the task is queued, and the same request
        // object is later passed to onSuccess or onError.
        final SubmissionRequest request = new SubmissionRequest(msisdn, code);
        iCallBack.onStart(request);
        new AsyncTask<SubmissionRequest, Integer, SyncResponse<SubmissionResponse>>() {
            @Override
            protected SyncResponse<SubmissionResponse> doInBackground(SubmissionRequest... requests) {
                final SubmissionRequest req = requests[0];
                // Runs synchronously inside doInBackground, so the module's own listener sees a
                // null callback and only fills the SyncResponse.
                SyncResponse<SubmissionResponse> submitResponse = submitCode(req.msisdn, req.code);
                if(submitResponse.isSuccess()) {
                    // Only the PELEPHONE provider needs a follow-up authorization after a good
                    // submit; a failed authorization replaces the submit result. For example, if
                    // the authorization wrapper carries an error, the submit result becomes a
                    // wrapper holding just that error; if it has no wrapper, the response becomes
                    // null.
                    switch (PelraNoApp.getInstance2().getSettings().getProvider()) {
                        case PELEPHONE:
                            SyncResponse<AuthorizationResult> authorizeResponse = getAuthorization();
                            if (!authorizeResponse.isSuccess()) {
                                if(null != authorizeResponse.response) {
                                    submitResponse.response = new ResponseWrapper<>(authorizeResponse.response.getError());
                                } else {
                                    submitResponse.response = null;
                                }
                            }
                            break;
                        default:
                            // do nothing
                    }
                }
                return submitResponse;
            }

            @Override
            protected void onCancelled(SyncResponse<SubmissionResponse> submitResponse) {
                onPostExecute(submitResponse);
            }

            @Override
            protected void onPostExecute(final SyncResponse<SubmissionResponse> submitResponse) {
                // isSuccess dereferences response, so this depends on the background step having
                // left a non-null wrapper.
                if(submitResponse.isSuccess()) {
                    iCallBack.onSuccess(request, submitResponse.response);
                } else {
                    iCallBack.onError(request, submitResponse.response.getError(),
                            new Exception("Authentication factory exception"));
                }
            }

            @Override
            protected void onCancelled() {
                iCallBack.onAborted(request);
            }
        }.execute(request);
    }
}
