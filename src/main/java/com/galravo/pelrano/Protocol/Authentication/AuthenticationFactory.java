/*
 * Each public step has a blocking form that returns a SyncResponse and an Async form that takes a
 * callback and drops the return value. Both forms go through one helper per step, which is public
 * only for authorize. That helper reads the configured provider, builds the matching transaction,
 * calls connect with the async flag and returns getSyncResponse. submitAndAuthorizeAsync runs the
 * blocking submit on an AsyncTask background thread, adds the blocking authorize for the
 * explicitly matched provider only, and reports through the submit callback.
 */
package com.galravo.pelrano.Protocol.Authentication;

import android.os.AsyncTask;

import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.CarODBSettings;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;

/**
 * Entry point for authentication. Each step picks the transaction matching
 * the configured provider.
 * <p>
 * Callers implement IAuthentication<..,..> and override its callbacks to
 * receive the data of the asynchronous variants.
 * </p>
 * <p>
 * The atomic steps are:
 * <ul>
 * <li>Activate</li>
 * <li>Submit</li>
 * <li>Authorize</li>
 * </ul>
 * The steps can be performed all together as in submitAndAuthorizeAsync
 * or one-by-one, in sequential order.
 * </p>
 */

public class AuthenticationFactory {

	// activation
	public static SyncResponse<ActivationResponse> activate(String msisdn) {
		// Blocking form: there is no callback, so the result comes only from the returned
		// SyncResponse.
		return activate(false, msisdn, null);
	}

	public static void activateAsync(String msisdn,
			IAuthentication<ActivationRequest, ActivationResponse> iCallBack) {
		// The returned value is ignored here; results arrive through iCallBack.
		activate(true, msisdn, iCallBack);
	}

	private static SyncResponse<ActivationResponse> activate(boolean async,
			String msisdn,
			IAuthentication<ActivationRequest, ActivationResponse> iCallBack) {

		AbstractAuthenticationTransaction<ActivationRequest, ActivationResponse, ?, ?> activationTransaction = null;

		// The provider is read per call; the default branch covers every provider except the one
		// matched explicitly.
		switch (PelraNoApp.getInstance().getSettings().getProvider()) {
		case PELEPHONE:
			activationTransaction = new PelephoneActivation(msisdn, iCallBack);
			break;
		default:
			activationTransaction = new VayoActivation(msisdn, iCallBack);
			break;
		}
		activationTransaction.connect(async);
		return activationTransaction.getSyncResponse();
	}

	// submit
	public static SyncResponse<SubmitResponse> submit(String msisdn, String pin) {
		return submit(false, msisdn, pin, null);
	}

	public static void submitAsync(String msisdn, String pin,
			IAuthentication<SubmitRequest, SubmitResponse> iCallBack) {
		submit(true, msisdn, pin, iCallBack);
	}

	private static SyncResponse<SubmitResponse> submit(boolean async,
			String msisdn, String pin,
			IAuthentication<SubmitRequest, SubmitResponse> iCallBack) {

		AbstractAuthenticationTransaction<SubmitRequest, SubmitResponse, ?, ?> submitTransaction = null;

		switch (PelraNoApp.getInstance().getSettings().getProvider()) {
		case PELEPHONE:
			submitTransaction = new PelephoneSubmission(msisdn, pin, iCallBack);
			break;
		default:
			submitTransaction = new VayoSubmission(msisdn, pin, iCallBack);
			break;
		}
		submitTransaction.connect(async);
		return submitTransaction.getSyncResponse();

	}

	// authorize
	public static SyncResponse<AuthorizationResponse> authorize() {
		return authorize(false, null);
	}

	public static void authorizeAsync(
			IAuthentication<AuthorizationRequest, AuthorizationResponse> iCallBack) {
		authorize(true, iCallBack);
	}

	/**
	 * Unlike the other helpers this one is public, so callers can pick the async flag directly.
	 */
	public static SyncResponse<AuthorizationResponse> authorize(boolean async,
			IAuthentication<AuthorizationRequest, AuthorizationResponse> iCallBack) {

		AbstractAuthenticationTransaction<AuthorizationRequest, AuthorizationResponse, ?, ?> authorizationTransaction = null;
		switch (PelraNoApp.getInstance().getSettings().getProvider()) {
		case PELEPHONE:
			authorizationTransaction = new PelephoneAuthorization(iCallBack);
			break;
		default:
			authorizationTransaction = new VayoAuthorization(iCallBack);
			break;

		}
		authorizationTransaction.connect(async);

		return authorizationTransaction.getSyncResponse();
	}

	// submitAndAuthorizeAsync
	public static void submitAndAuthorizeAsync(String msisdn, String pin,
			final IAuthentication<SubmitRequest, SubmitResponse> iCallBack) {
		// The request is built once so that onStart and the later onEnd, onError or onAbort all
		// receive the same object.
		final SubmitRequest request = new SubmitRequest(msisdn, pin);
		iCallBack.onStart(request);
		new AsyncTask<SubmitRequest, Integer, SyncResponse<SubmitResponse>>() {

			@Override
			protected void onPostExecute(SyncResponse<SubmitResponse> response) {
				// Success hands the wrapper to onEnd; otherwise onError gets the wrapper's error,
				// or null when there is no wrapper, plus a generic exception.
				if (response.isSuccess()) {
					iCallBack.onEnd(request, response.baseResponse);
				} else {
					iCallBack.onError(request,
							response.baseResponse != null ? response.baseResponse.getError() : null,
							new Exception("Authentication factory exception"));
				}
			}

			@Override
			protected SyncResponse<SubmitResponse> doInBackground(
					SubmitRequest... params) {
				SubmitRequest request = params[0];

				// This calls the blocking submit, which is why it runs inside doInBackground.
				SyncResponse<SubmitResponse> submitResponse = AuthenticationFactory
						.submit(request.msisdn, request.code);

				// A failed submit is returned as-is and authorize is never attempted.
				if (!submitResponse.isSuccess()) { // failed?
					return submitResponse;
				}

				// Only the matched provider needs the follow-up authorize; the default branch
				// returns the submit result unchanged.
				switch (PelraNoApp.getInstance().getSettings().getProvider()) {
				case PELEPHONE:
					SyncResponse<AuthorizationResponse> authorizationResponse = AuthenticationFactory
							.authorize();
					if (!authorizationResponse.isSuccess()) { // failed?

						// On authorization failure the submit result is rewritten to carry the
						// authorization error instead of its own payload.
						if (authorizationResponse.baseResponse != null) {
							// authorization failed, we return authorization err
							submitResponse.baseResponse = new BaseObjectWrapperResponse<SubmitResponse>(
									authorizationResponse.baseResponse
											.getError());
						} else {
							// With no authorization wrapper to copy from, the submit payload is
							// dropped and onPostExecute passes a null error to onError.
							submitResponse.baseResponse = null;
						}
					}
					// When authorization succeeds the submit response goes back untouched; the
					// authorization tokens are not forwarded to the callback.
					return submitResponse;
				default:
					return submitResponse;
				}

			}

			@Override
			protected void onCancelled() {
				// The no-result cancel path reports onAbort.
				iCallBack.onAbort(request);
			}

			@Override
			protected void onCancelled(SyncResponse<SubmitResponse> result) {
				// Overriding this replaces Android's default forwarding to onCancelled(), so a
				// cancelled task reports end or error through onPostExecute instead of onAbort.
				onPostExecute(result);
			}

		}.execute(request);
	}
}
