/*
 * Shows a phone-number entry screen and sends the entered number for activation. The view is built
 * in onCreateWrappedView, and for the PELEPHONE provider a formatting watcher is attached and the
 * number is validated before sending. Pressing the button runs OnProceed, which either shows an
 * inline error or calls the static activatePhoneNumber with the bridge captured in onAttach.
 * activatePhoneNumber blocks repeat requests with the static activationInProgress flag, which the
 * async callbacks set and clear. A status of 1 reports the request's msisdn to the bridge, and
 * errors are shown in a dialog.
 */
package com.galravo.pelrano.UI.OTP;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calligraphy.Font;
import com.calligraphy.FontSpan;
import com.galravo.pelrano.Analytics.VTracker;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.CarODBSettings;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.Authentication.ActivationRequest;
import com.galravo.pelrano.Protocol.Authentication.ActivationResponse;
import com.galravo.pelrano.Protocol.Authentication.AuthenticationFactory;
import com.galravo.pelrano.Protocol.Authentication.IAuthentication;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.R;
import com.galravo.pelrano.UI.AbstractBaseFragment;
import com.galravo.pelrano.UI.Utils;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class OTPActivationFragment extends AbstractBaseFragment {
    private static final String LOG_TAG = "OTPActivationFragment";

    /**
     * Host context cast in onAttach and set to null in onDetach, so it can be null when a late
     * activation response arrives.
     */
    private IOTP_ActivityBridge mListener;
    private EditText mPhoneEditText = null;
    private Button mButton = null;
    private TextView mTextViewError = null;
    private TextView mTextViewEtSubtitle = null;
    /**
     * Static, so it is shared by every instance; set in onStart and cleared in onEnd, onError and
     * onAbort, so a call made while a request is running returns without sending another.
     */
    static volatile boolean activationInProgress;

    @Override
    public View onCreateWrappedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.otp_activation_fragment, container, false);

        mTextViewError = (TextView)view.findViewById(R.id.otp_activation_tv_error);

        mTextViewEtSubtitle = (TextView)view.findViewById(R.id.otp_activation_et_subtitle);
        mTextViewEtSubtitle.setText(prepareEtSubtitle());

        mPhoneEditText = (EditText)view.findViewById(R.id.otp_activation_edit);

        // The formatting watcher is attached only for the PELEPHONE provider; other providers get
        // plain input with no inline check.
        if (PelraNoApp.getInstance().getSettings().getProvider() == CarODBSettings.Provider.PELEPHONE){
            mPhoneEditText.addTextChangedListener(
                    new Utils.CustomPhoneNumberFormattingTextWatcher(new Utils.OnVerificationAction() {
                        // Once the watcher reports a verified number, the keyboard is hidden and
                        // focus moves to the button so the user can proceed.
                        @Override
                        public void OnVerified(Editable s) {
                            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                    mPhoneEditText.getWindowToken(), 0);
                            mButton.requestFocus();

                            // Removes any error left by a failed OnProceed validation.
                            mTextViewError.setVisibility(View.GONE);
                            mTextViewError.setText(null);

                            resolveButtonState();
                        }

                        @Override
                        public void OnVerificationFailed(Editable s, int errorCode) {

                        }
                    }) {
                        // Both overrides return true, relaxing the watcher's prefix and length
                        // checks; the number is still checked in OnProceed through
                        // validatePhoneNumber.
                        @Override
                        public boolean isIgnoreIsraelPrefixFormatCheck() {
                            return true;
                        }

                        @Override
                        public boolean isIgnoreTextLengthCheck() {
                            return true;
                        }
                    }
            );
        }

        mButton = (Button)view.findViewById(R.id.otp_activation_btn);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnProceed(v);
            }
        });

        // The watcher registered above reads mButton only when text changes, which happens after
        // this assignment.
        resolveButtonState();

        return view;
    }

    /**
     * Joins two text-bundle strings with a space, the first spanned with a bold MainText font and
     * the second with the normal weight.
     */
    private CharSequence prepareEtSubtitle(){
        Font font = Font.getFromStyle(getContext(), R.style.MainText);
        font.setType(Typeface.BOLD);
        SpannableString sb1 = new SpannableString(TextBundleManager.getInstance().getByTextResourceID(R.string.otp_activation_fragment_et_subtitle_part1));
        sb1.setSpan(new FontSpan(getActivity().getAssets(), font), 0, sb1.length(), 0);

        font.setType(Typeface.NORMAL);
        SpannableString sb2 = new SpannableString(TextBundleManager.getInstance().getByTextResourceID(R.string.otp_activation_fragment_et_subtitle_part2));
        sb2.setSpan(new FontSpan(getActivity().getAssets(), font), 0, sb2.length(), 0);

        return new SpannableStringBuilder(sb1).append(" ").append(sb2);
    }

    private void resolveButtonState(){
        mButton.setEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement the bridge, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof IOTP_ActivityBridge)
            mListener = (IOTP_ActivityBridge) context;
        else
            throw new RuntimeException(context.toString() + " must implement IOTP_Register");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    public EditText getPhoneEditText(){
        return mPhoneEditText;
    }

    /**
     * Sends the raw text to analytics first, then for PELEPHONE treats any nonzero
     * validatePhoneNumber result as a format error, shown inline without sending anything.
     */
    public void OnProceed(View view) {
        VTracker.getInstance().action("Login", "Request OTP Code", mPhoneEditText.getText().toString());
        if (PelraNoApp.getInstance().getSettings().getProvider() == CarODBSettings.Provider.PELEPHONE &&
                Utils.validatePhoneNumber(mPhoneEditText.getText().toString()) != 0){
            mTextViewError.setVisibility(View.VISIBLE);
            mTextViewError.setText(TextBundleManager.getInstance().getByTextResourceID(R.string.phone_number_format_error));
        }
        else {
            // The activity is passed so that an error dialog can be built from the static method.
            activatePhoneNumber(getActivity(), mListener, mPhoneEditText.getText().toString());
        }
    }

    /**
     * Static so the request needs no fragment instance; the number is reduced with
     * resolveRawPhoneNumber before it is sent.
     */
    static void activatePhoneNumber(final Activity activity, final IOTP_ActivityBridge mListener, final String phoneNumber) {
        // Returns when an earlier request has not yet ended, failed or been aborted.
        if (activationInProgress)
            return;

        AuthenticationFactory.activateAsync(Utils.resolveRawPhoneNumber(phoneNumber), new IAuthentication<ActivationRequest, ActivationResponse>() {
            @Override
            public void onStart(ActivationRequest request) {
                // The flag is raised only when the factory reports the start, not at the moment
                // the call is made.
                activationInProgress = true;
            }

            @Override
            public void onEnd(ActivationRequest request, BaseObjectWrapperResponse<ActivationResponse> response) {
                // Only status 1 notifies the bridge; any other status just clears the flag with no
                // message.
                if (response.getStatus() == 1){
                    if (mListener != null) {
                        mListener.onActivationSucceeded(request.msisdn);
                    }
                    else {
                        VayoLog.log(Level.SEVERE, "On end must not receive error responses!!!", LOG_TAG);
                    }
                }
                activationInProgress = false;
            }

            @Override
            public void onError(ActivationRequest request, ResponseError responseError, Exception e) {
                try {
                    // Shows responseError's message in a dialog for the given activity; any
                    // exception while building or showing it is logged, so the flag below is still
                    // cleared.
                    PelraNoApp.getInstance().getDialogBuilder(activity)
                            .setTitleTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.otp_activation_fragment_registration_failed))
                            .setBodyTextViewData(responseError.getMessage())
                            .setPositiveButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.ok))
                            .build(activity)
                            .show();
                } catch (Exception e2) {
                    VayoLog.log(Level.WARNING, "Unable to process onError", e2, LOG_TAG);
                }
                activationInProgress = false;
            }

            @Override
            public void onAbort(ActivationRequest request) {
                // An aborted request only clears the flag, so a new activation can start.
                activationInProgress = false;
            }
        });
    }

}
