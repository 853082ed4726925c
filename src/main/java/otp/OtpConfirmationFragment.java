/*
 * Runs the code-entry step of the one-time-password flow. The user types the code, accepts the
 * terms and optionally the ads opt-in, then submits through AuthFactory.submitAsync. While the
 * fragment is resumed, two receivers watch for the code SMS. smsReceiver reads raw SMS broadcasts
 * when RECEIVE_SMS is granted and shows the code in the hint; smsRetrievedReceiver handles SMS
 * Retriever results through showCode, which subclasses may override. A failed submission reveals a
 * resend link that reuses OtpActivationFragment.requestOtp, and a success stores the phone number
 * and calls onVerified.
 */
package otp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.Authentication.AuthCallback;
import com.galravo.pelrano.Protocol.Authentication.AuthFactory;
import com.galravo.pelrano.Protocol.Authentication.SubmissionRequest;
import com.galravo.pelrano.Protocol.Authentication.SubmissionResponse;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.Settigns.SetAdds;
import com.galravo.pelrano.UI.SimpleTextActivity;
import com.galravo.pelrano.UI.Help.TermsOfServiceActivity;

import logging.LogWriter;
import logging.SmsUtils;

import activity.BaseFragment;

import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtpConfirmationFragment extends BaseFragment {
    private   OtpFlowListener listener;

    /**
     * Protected so subclasses such as the auto-fill variant can write a received code into it.
     */
    protected EditText  codeField     = null;
    private   Button    confirmButton = null;
    private TextView  hintView      = null, resendView  = null;
    private CheckBox tosCheckBox = null;
    private CheckBox addsCheckBox = null;

    private SmsRetrieverClient retrieverClient = null;
    private Task<Void> retrieverTask = null;
    /**
     * Per-instance guard against double submission, separate from the static flag used for
     * activation requests.
     */
    private volatile boolean requestInProgress = false;

    /**
     * Shows text in the hint line, in the error color when isError is set. Null or empty text
     * hides the line, which is how the receivers clear it.
     */
    private void showMessage (CharSequence text, boolean isError) {
        hintView.setTextColor(getResources().getColor(
                isError ? R.color.text_error : R.color.text_main));
        hintView.setText(text);
        hintView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * The client is created once and reused, while a new retrieval task starts on every onResume.
     * The task's listeners only log whether the start succeeded; the message itself arrives as a
     * broadcast handled by smsRetrievedReceiver.
     */
    private void startSmsRetriever () {
        if (retrieverClient == null)
            retrieverClient = SmsRetriever.getClient(getContext());

        retrieverTask = retrieverClient.startSmsRetriever();
        retrieverTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                LogWriter.logCaller(Level.INFO, "Successfully registered SmsRetrieverClient task", "OTPConfirmationFragment");
            }
        });
        retrieverTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogWriter.logExceptionTag(Level.INFO, "Unable to registered SmsRetrieverClient task", e, "OTPConfirmationFragment");
            }
        });
    }


    /**
     * Confirm is enabled only when the terms box is checked and the code field has text; the ads
     * box does not affect it. It is called from the code watcher, from both checkbox listeners and
     * once after view setup.
     */
    private void updateConfirmButton () {
        confirmButton.setEnabled(tosCheckBox.isChecked() && !TextUtils.isEmpty(codeField.getText()));
    }

    /**
     * Handles raw incoming-SMS broadcasts, reading the sender and regexp from settings on each
     * broadcast. An empty regexp ignores the broadcast and leaves the hint untouched. An empty
     * configured sender accepts every sender; otherwise a mismatch is logged and skipped. The
     * whole first match is shown only in the hint and is never written to the code field. Any
     * exception is caught and logged.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String sender = PelraNoApp.getInstance2().getSettings().getOtpSmsSender();
                String smsRegexp = PelraNoApp.getInstance2().getSettings().getOtpSmsRegexp();
                if(TextUtils.isEmpty(smsRegexp)) return;

                showMessage(null, false);
                SmsMessage[] msgs = SmsUtils.getMessagesFromIntent(intent);
                // A null message array does nothing further, after the hint has already been
                // cleared.
                if(msgs != null) for(final SmsMessage msg : msgs){
                    if(!TextUtils.isEmpty(sender) && !TextUtils.equals(msg.getOriginatingAddress(), sender)){
                        LogWriter.logCaller(Level.WARNING, "Sender: " + msg.getOriginatingAddress() + " does not match declared: " + sender, "OTPConfirmationFragment");
                    } else {
                        // The pattern is compiled per message, and a later matching message
                        // replaces the hint set by an earlier one in the same broadcast.
                        Pattern pattern = Pattern.compile(smsRegexp);
                        Matcher matcher = pattern.matcher(msg.getDisplayMessageBody());

                        if(matcher.find()) {
                            showMessage(TextBundleManager.getInstance().getText2(R.string.otp_confirmation_fragment_your_code) + " " + matcher.group(0), false);
                        } else {
                            LogWriter.logCaller(Level.WARNING, "Declared regexp : " + smsRegexp + " does not match message", "OTPConfirmationFragment");
                        }
                    }
                }
            } catch (Exception e) {
                LogWriter.logExceptionTag(Level.SEVERE, "Unable to process message", e, "OTPConfirmationFragment");
            }
        }
    };


    /**
     * Handles SMS Retriever results and ignores other actions. On SUCCESS the message text is
     * matched against the configured regexp and the whole first match goes to showCode. On TIMEOUT
     * the hint is cleared and the timeout is logged. Any other status does nothing beyond the hint
     * cleared at the start.
     */
    private BroadcastReceiver smsRetrievedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String smsRegexp = PelraNoApp.getInstance2().getSettings().getOtpSmsRegexp();
            // Only NullPointerException is caught, such as one from missing extras or a missing
            // status.
            try {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    showMessage(null, false);

                    Bundle ex = intent.getExtras();
                    Status st = (Status) ex.get(SmsRetriever.EXTRA_STATUS);

                    switch (st.getStatusCode()){
                        case CommonStatusCodes.SUCCESS:
                            String smsText = (String)ex.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                            Pattern pattern = Pattern.compile(smsRegexp);
                            Matcher matcher = pattern.matcher(smsText);

                            if(matcher.find()) showCode(matcher.group(0));
                            else
                                LogWriter.logCaller(Level.WARNING, "Declared regexp : " + smsRegexp + " does not match message", "OTPConfirmationFragment");
                            break;
                        case CommonStatusCodes.TIMEOUT:
                            LogWriter.logCaller(Level.SEVERE, "Waiting for sms message timed out: " + st.getStatusMessage(), "OTPConfirmationFragment");
                            showMessage(null, false);
                            break;
                    }
                }
            } catch (NullPointerException e) {
                LogWriter.logExceptionTag(Level.SEVERE, "Broadcast SMS_RETRIEVED_ACTION encouraged exception", e, "OTPConfirmationFragment");
            }
        }
    };

    /**
     * The base version only displays the code in the hint. For example, a match of 123456 becomes
     * the localized your-code text, a space, then 123456. OtpAutoFillFragment overrides this to
     * fill the input instead.
     */
    protected void showCode (String code) {
        showMessage(TextBundleManager.getInstance().getText2(R.string.otp_confirmation_fragment_your_code) + " " + code, false);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.otp_confirmation_fragment, container, false);

        codeField = (EditText) rootView.findViewById(R.id.otp_confirmation_edit);
        // at most 6 characters, digits only
        codeField.getEditableText().setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(6),
                new InputFilter() {
                    // An inserted chunk is kept only if every character is a digit, so pasting
                    // 12a4 inserts nothing rather than 124. An empty chunk fails the + pattern and
                    // is replaced with an empty string, so deletions still work. The length filter
                    // runs first, so pasting 1234567 into an empty field keeps 123456.
                    String pattern = "[\\d]+";
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        return source.subSequence(start, end).toString().matches(pattern) ? null : "";
                    }
                }
        });
		// Every edit re-evaluates the confirm button.
		codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                updateConfirmButton();
            }
        });

        hintView = (TextView) rootView.findViewById(R.id.otp_confirmation_tv_code_hint);
        tosCheckBox = (CheckBox) rootView.findViewById(R.id.otp_confirmation_chb);
        TextView agreementTextView = (TextView) rootView.findViewById(R.id.otp_confirmation_textview);

        TextBundleManager.setTextWithClickListener(agreementTextView, R.string.otp_activation_fragment_tos_accept, new TextBundleManager.OnURLSpanClickListener() {
            @Override
            public void onUrlClick(View v, final String url) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = null;

                        if(url.startsWith("pcar://")) {
                            if(url.endsWith("/screen/terms_of_use")) {
                                if (PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.DU) {
                                    intent = new Intent(getActivity(), TermsOfServiceActivity.class);
                                } else {
                                    intent = new Intent(getActivity(), SimpleTextActivity.class);
                                    intent.putExtra("EXTRA_TITLE_SID", R.string.side_bar_menu_list_2_tos);
                                    intent.putExtra("EXTRA_BODY_SID", R.string.terms_of_service);
                                }
                            } else if(url.endsWith("/screen/privacy_policy")) {
                                if (PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.DU) {
                                    intent = new Intent(getActivity(), TermsOfServiceActivity.class);
                                } else {
                                    intent = new Intent(getActivity(), SimpleTextActivity.class);
                                    intent.putExtra("EXTRA_TITLE_SID", R.string.side_bar_menu_list_2_privacy_policy);
                                    intent.putExtra("EXTRA_BODY_SID", R.string.privacy_policy);
                                }
                            }
                        }

                        if(intent != null) startActivity(intent);
                    }
                });
            }
        });

        // Tapping the text itself toggles the terms box, whose listener then refreshes the confirm
        // button.
        agreementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tosCheckBox.toggle();
            }
        });
        tosCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateConfirmButton();
            }
        });

        // The ads box is optional in the layout; when it is absent, no opt-in is sent on success.
        // When present, it starts from the app's current ads setting.
        addsCheckBox = (CheckBox) rootView.findViewById(R.id.otp_adds_chb);
        if (addsCheckBox != null) {
            addsCheckBox.setChecked(getApp().isAdsEnabled());
            final TextView addsTextView = (TextView) rootView.findViewById(R.id.otp_adds_textview);
            addsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addsCheckBox.toggle();
                }
            });
            addsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updateConfirmButton();
                }
            });

        }

        // The resend link stays hidden until a submission fails. It calls requestOtp with a null
        // listener, so a successful resend is only logged and the flow does not restart. It also
        // shares the static guard with the activation screen.
        resendView = (TextView) rootView.findViewById(R.id.otp_confirmation_tv_resend_code);
        resendView.setPaintFlags(resendView.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
        resendView.setVisibility(View.GONE);
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OtpActivationFragment.requestOtp(getActivity(), null, listener.getPhoneNumber());
            }
        });


        confirmButton = (Button) rootView.findViewById(R.id.otp_confirmation_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while a submission is pending; the flag is raised in onStart
                // and cleared by all three terminal callbacks.
                if(requestInProgress) return;

                // Submits the host's phone number together with the code exactly as typed.
                AuthFactory.submitAsync(listener.getPhoneNumber(), codeField.getText().toString(), new AuthCallback<SubmissionRequest, SubmissionResponse>() {
                    @Override
                    public void onStart(SubmissionRequest request) {
                        requestInProgress = true;
                    }

                    @Override
                    public void onSuccess(SubmissionRequest request, ResponseWrapper<SubmissionResponse> response) {
                        // No status is checked here, so reaching onSuccess counts as verified. The
                        // ads choice is sent first. Then, if the host is still attached, the
                        // number is stored as primary and onVerified is called. The finally block
                        // clears the flag even if a step throws.
                        try {
                            if (addsCheckBox != null)
                                new SetAdds(addsCheckBox.isChecked()).start2();
                            if (listener != null) {
                                getApp().getProperties().setPrimaryPhoneNumber(listener.getPhoneNumber());
                                listener.onVerified();
                            }
                        } catch (Exception e) {
                            LogWriter.logExceptionTag(Level.SEVERE, "Error processing correct response", e, "OTPConfirmationFragment");
                        } finally {
                            requestInProgress = false;
                        }
                    }

                    @Override
                    public void onError(SubmissionRequest request, ResponseError error, Exception e) {
                        try {
                            // Any submission failure reveals the resend link.
                            resendView.setVisibility(View.VISIBLE);
                            // Error code -7 with a non-empty message shows that message inline in
                            // the error color; every other failure uses a dialog.
                            if (error.getErrorCode() == -7 && !TextUtils.isEmpty(error.getMessage())) {
                                showMessage(error.getMessage(), true);
                            } else {
                                String errorMessage = "";
                                // The dialog text falls back in order: the server message, then
                                // text looked up by parsing error.getValue() as an integer id,
                                // then the generic failure string. A value that does not parse is
                                // logged and falls through to the generic string.
                                try {
                                    errorMessage = error.getMessage();
                                    if (TextUtils.isEmpty(errorMessage)) {
                                        errorMessage = (String) TextBundleManager.getInstance().getOriginalText(Integer.parseInt(error.getValue()));
                                    }
                                } catch (Exception e1) {
                                    LogWriter.logExceptionTag(Level.WARNING, "Unable to extract error message out of response[" + error + "]", e1, "OTPConfirmationFragment");
                                }
                                if(TextUtils.isEmpty(errorMessage)){
                                    errorMessage = (String)TextBundleManager.getInstance().getText2(R.string.otp_confirmation_fragment_confirmation_failed);
                                }
                                getApp().getInflaterBuilder().setMessage(errorMessage).setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok)).create(getContext()).show();
                            }
                        } catch (Exception ex) {
                            LogWriter.logExceptionTag(Level.SEVERE, "Error processing error response", ex, "OTPConfirmationFragment");
                        } finally {
                            requestInProgress = false;
                        }
                    }

                    @Override
                    public void onAborted(SubmissionRequest request) {
                        requestInProgress = false;
                    }
                });
            }
        });
        updateConfirmButton();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OtpFlowListener, since it supplies the phone number and receives
        // onVerified.
        if(context instanceof OtpFlowListener){
            listener = (OtpFlowListener)context;
        } else {
            throw  new RuntimeException(context.toString() + " must implement IOTPConfirm");
        }
    }

    @Override
    public void onDetach () {
        super.onDetach();
        // After detach, a late submission success skips storing the number and calling onVerified,
        // because the listener is null.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That happens to smsReceiver when RECEIVE_SMS was not granted, so such
        // exceptions are swallowed.
        try {
            getContext().unregisterReceiver(smsReceiver);
        } catch (Exception e) { }
        try {
            getContext().unregisterReceiver(smsRetrievedReceiver);
        } catch (Exception e) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Raw SMS listening is registered only when RECEIVE_SMS is granted. The retriever path
        // needs no such permission and is always registered.
        if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
            getContext().registerReceiver(
                    smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), 4);
        }

        // The receiver is registered before the retriever task starts, so a result broadcast from
        // that task already has a listener.
        getContext().registerReceiver(
                smsRetrievedReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), 4);
        startSmsRetriever();
    }
}
