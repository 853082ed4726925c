/*
 * Shows the phone-number entry screen of the one-time-password flow and sends the activation
 * request that makes the server issue a code. createContentView wires the views, and the Proceed
 * click goes through OnProceed, which validates the number only for the PELEPHONE provider and
 * then calls requestOtp. requestOtp is static so the confirmation screen can reuse it for
 * resending, and every caller shares the static requestInProgress flag, so a new request is
 * dropped while one is pending. The host activity must implement OtpFlowListener, and a successful
 * activation reports the number back through onRequested.
 */
package otp;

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

import activity.BaseFragment;
import analytics.Analytics;
import font.CustomFontSpan;
import font.FontManager;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.Authentication.ActivationRequest;
import com.galravo.pelrano.Protocol.Authentication.ActivationResponse;
import com.galravo.pelrano.Protocol.Authentication.AuthCallback;
import com.galravo.pelrano.Protocol.Authentication.AuthFactory;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.UI.InputUtils;

import logging.LogWriter;

import java.util.logging.Level;

public class OtpActivationFragment extends BaseFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach. requestOtp receives it as a
     * parameter, so a callback already in flight keeps the reference it was given even after
     * detach.
     */
    private OtpFlowListener listener;

    // shared between fragments so only one activation request runs at a time
    static volatile boolean requestInProgress;
    /**
     * These view references stay null until createContentView runs, and the methods that use them
     * assume the view already exists.
     */
    private EditText  phoneField  = null;
    private Button    proceedButton  = null;
    private TextView  errorView  = null, subtitleView = null;

    /**
     * Builds the subtitle as a bold first part, a single space, then a normal-weight second part.
     * The same FontManager is switched to BOLD before the first span is created and to NORMAL
     * before the second, so the order of these steps decides which part gets which weight.
     */
    private CharSequence buildSubtitle() {
        FontManager fm = FontManager.fromStyle(getContext(), R.style.MainText);

        fm.setTypefaceStyle(Typeface.BOLD);
        SpannableString part1 = new SpannableString(TextBundleManager.getInstance().getText2(R.string.otp_activation_fragment_et_subtitle_part1));
        part1.setSpan(new CustomFontSpan(getActivity().getAssets(), fm), 0, part1.length(), 0);
        fm.setTypefaceStyle(Typeface.NORMAL);
        SpannableString part2 = new SpannableString(TextBundleManager.getInstance().getText2(R.string.otp_activation_fragment_et_subtitle_part2));
        part2.setSpan(new CustomFontSpan(getActivity().getAssets(), fm), 0, part2.length(), 0);

        return new SpannableStringBuilder(part1).append(" ").append(part2);
    }

    /**
     * Called once at view creation and again by the phone watcher's onValid, so the button is
     * usable before any input validates. Format checking therefore happens in OnProceed, not by
     * keeping the button disabled.
     */
    private void enableProceed () {
        proceedButton.setEnabled(true);
    }

    /**
     * Handles the Proceed click, and the analytics event carries the raw field text before any
     * validation. For PELEPHONE the number must pass InputUtils.validatePhoneNumber, where 0 means
     * valid; any other result shows the format error and sends nothing. Other providers skip
     * validation and send the text as typed.
     */
    public void OnProceed (View btn) {
        Analytics.getInstance().action("Login","Request OTP Code",phoneField.getText().toString());

        AppSettings appSettings = PelraNoApp.getInstance2().getSettings();
        if (appSettings.getProvider() == AppSettings.Provider.PELEPHONE) {
            if (InputUtils.validatePhoneNumber(phoneField.getText().toString()) != 0 ){
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(TextBundleManager.getInstance().getText2(R.string.phone_number_format_error));
            } else {
                requestOtp(getActivity(), listener,  phoneField.getText().toString());
            }
        } else {
            requestOtp(getActivity(), listener, phoneField.getText().toString());
        }
    }

    /**
     * Sends an activation request for userId after passing it through InputUtils.keepDigits, and
     * returns at once while any request is pending. listener may be null, as on the resend path
     * from the confirmation screen.
     */
    static void requestOtp(final Activity activity, final OtpFlowListener listener, String userId){
        if(requestInProgress) return;

        AuthFactory.activate(InputUtils.keepDigits(userId), new AuthCallback<ActivationRequest,ActivationResponse>() {
            @Override
            public void onStart(ActivationRequest request) {
                // The flag is raised here rather than before the call, so it blocks later calls
                // only once the request has actually started.
                requestInProgress = true;
            }

            @Override
            public void onSuccess(ActivationRequest request, ResponseWrapper<ActivationResponse> response) {
                // Only status 1 advances the flow; any other status just clears the flag with
                // nothing shown. With a null listener, as on the resend path, the success is
                // logged instead of reported.
                if(response.getStatus() == 1){
                    if(listener != null)
                        listener.onRequested(request.msisdn);
                    else LogWriter.logCaller(Level.SEVERE, "On end must not receive error responses!!!", "OTPActivationFragment");
                }
                // All three terminal callbacks (success, error, abort) clear the flag. If one were
                // skipped, later requests from both screens would be ignored until it was reset.
                requestInProgress = false;
            }

            @Override
            public void onError(ActivationRequest request, ResponseError error, Exception e) {
                // The error is shown as a dialog on the activity passed in. Failures while
                // building the dialog are caught, so the flag below is still cleared.
                try {
                    PelraNoApp.getInstance2().createInflaterBuilder(activity)
                            .setTitle(TextBundleManager.getInstance().getText2(R.string.otp_activation_fragment_registration_failed))
                            .setMessage(error.getMessage())
                            .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
                            .create(activity).show();
                } catch (Exception ex) {
                    LogWriter.logExceptionTag(Level.WARNING, "Unable to process onError", ex, "OTPActivationFragment");
                }
                requestInProgress = false;
            }

            @Override
            public void onAborted(ActivationRequest request) {
                requestInProgress = false;
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, fills the subtitle and, for PELEPHONE only, attaches a phone-format
        // watcher to the input.
        View rootView = inflater.inflate(R.layout.otp_activation_fragment, container, false);
        errorView = (TextView) rootView.findViewById(R.id.otp_activation_tv_error);
        subtitleView = (TextView) rootView.findViewById(R.id.otp_activation_et_subtitle);
        subtitleView.setText(buildSubtitle());
        phoneField = (EditText) rootView.findViewById(R.id.otp_activation_edit);
        AppSettings appSettings = PelraNoApp.getInstance2().getSettings();
        if (appSettings.getProvider() == AppSettings.Provider.PELEPHONE) {
            // The watcher's onValid hides the keyboard, moves focus to Proceed and clears any
            // earlier format error. onInvalid does nothing, so a shown error stays until the next
            // valid input or click. The callback reads proceedButton when it fires, after the
            // lookup below has assigned it.
            phoneField.addTextChangedListener(new InputUtils.PhoneTextWatcher(new InputUtils.ValidationListener() {
                @Override
                public void onValid (Editable text) {
                    InputMethodManager imm =
                            (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
                    proceedButton.requestFocus();
                    errorView.setVisibility(View.GONE);
                    errorView.setText(null);
                    enableProceed();
                }

                @Override
                public void onInvalid(Editable text, int code) {
                }
            }) {
                // Both overrides relax the watcher, so international and longer numbers still
                // count as valid.
                @Override
                public boolean isInternationalAllowed() {
                    return true;
                }

                @Override
                public boolean isLongNumberAllowed() {
                    return true;
                }
            });
        }

        proceedButton = (Button) rootView.findViewById(R.id.otp_activation_btn);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnProceed(view);
            }
        });
        enableProceed();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OtpFlowListener; any other host fails at attach time with a
        // RuntimeException.
        if(context instanceof OtpFlowListener){
            listener = (OtpFlowListener)context;
        } else {
            throw  new RuntimeException(context.toString() + " must implement IOTP_Register");
        }
    }

    @Override
    public void onDetach () {
        super.onDetach();
        // Dropping the reference keeps the fragment from calling into a host it is no longer
        // attached to.
        listener = null;
    }
}
