/*
 * Lets the user type a numeric confirmation code, accept the terms, and submit the code with the
 * phone number supplied by the hosting activity for authentication. The submit button is enabled
 * only while the terms box is checked and the code field is not empty, and it is re-evaluated on
 * every edit or checkbox change. While resumed, two broadcast receivers watch incoming SMS (the
 * raw SMS broadcast, only with RECEIVE_SMS permission, and the SMS Retriever API), pull the code
 * out with a configured regex and show it as a hint. A successful submit sends the ads choice,
 * stores the primary phone number and notifies the host; a failed one reveals the resend link and
 * shows the error inline or in a dialog. The host must implement IOTP_ActivityBridge, which
 * onAttach enforces.
 */
package com.galravo.pelrano.UI.OTP;

import android.Manifest;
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

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.galravo.Protocol.IResponseErrorErrorCodes;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.Authentication.AuthenticationFactory;
import com.galravo.pelrano.Protocol.Authentication.IAuthentication;
import com.galravo.pelrano.Protocol.Authentication.SubmitRequest;
import com.galravo.pelrano.Protocol.Authentication.SubmitResponse;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.Settigns.SetAdds;
import com.galravo.pelrano.R;
import com.galravo.pelrano.UI.AbstractBaseFragment;
import com.galravo.pelrano.UI.SimpleTextActivity;
import com.galravo.utils.Telephony;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OTPConfirmationFragment extends AbstractBaseFragment implements IResponseErrorErrorCodes {
	private static final String LOG_TAG = "OTPConfirmationFragment";

	/**
	 * Protected so a subclass can write an intercepted code straight into the field.
	 */
	protected EditText mETextConfirmationCode = null;

	private Button mButton = null;
	private TextView mTextViewCodeHint = null;
	private TextView mTextViewResendCode = null;
	private CheckBox mChbTosAccept = null ;
	private CheckBox mChbAddsAccept = null ;

	private SmsRetrieverClient mSmsRetrieverClient = null;
	private Task<Void> mSmsRetrieverTask = null;

	/**
	 * Set in onStart and cleared in onEnd, onError and onAbort, so taps made while a request is
	 * outstanding are ignored.
	 */
	private volatile boolean submitInProgress = false;

	@Override
	public View onCreateWrappedView(LayoutInflater layoutInflater, ViewGroup viewGroup,
									Bundle savedInstanceState)
	{
		View root = layoutInflater.inflate(R.layout.otp_confirmation_fragment, viewGroup, false);
		mETextConfirmationCode = (EditText) root.findViewById(R.id.otp_confirmation_edit);
		// Filters run in order: at most 6 characters, then digits only. Pasting "12a4" is rejected
		// as a whole, because the inserted text must match entirely.
		mETextConfirmationCode.getEditableText().setFilters(new InputFilter[]
						{new InputFilter.LengthFilter(6), new InputFilter()
		{
			String pattern = "[\\d]+";

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
											int dend)
			{
				// For a deletion the inserted range is empty, and "" fails the pattern. Returning
				// "" then replaces nothing with nothing, so deleting still works.
				CharSequence subSequence = source.subSequence(start, end);
				if(subSequence.toString().matches(pattern))
					return null ;

				return "";
			}
		}});

		mETextConfirmationCode.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Any edit can switch the code between empty and non-empty, so the button state is
				// recomputed.
				updateSubmitButtonStatus();
			}
		});

		mTextViewCodeHint = (TextView)root.findViewById(R.id. otp_confirmation_tv_code_hint) ;

		//TOS check-box
		mChbTosAccept = (CheckBox) root.findViewById(R.id.otp_confirmation_chb);
		TextView tosTextView = (TextView)root.findViewById(R.id.otp_confirmation_textview) ;
		// Only the two known link URLs open SimpleTextActivity, with title and body string IDs as
		// extras. Any other URL leaves newIntent null and nothing starts.
		TextBundleManager.setText(tosTextView, R.string.otp_activation_fragment_tos_accept, new TextBundleManager.OnURLSpanClickListener() {
			@Override
			public void onClick(View widget, String url) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent newIntent = null;
						if ("pcar://com.pelephone.car_obd/screen/terms_of_use".equals(url)) {
							newIntent = new Intent(getActivity(), SimpleTextActivity.class);
							newIntent.putExtra("EXTRA_TITLE_SID", R.string.side_bar_menu_list_2_tos);
							newIntent.putExtra("EXTRA_BODY_SID", R.string.terms_of_service);
						} else  if ("pcar://com.pelephone.car_obd/screen/privacy_policy".equals(url)) {
							newIntent = new Intent(getActivity(), SimpleTextActivity.class);
							newIntent.putExtra("EXTRA_TITLE_SID", R.string.side_bar_menu_list_2_privacy_policy);
							newIntent.putExtra("EXTRA_BODY_SID", R.string.privacy_policy);
						}

						if (null != newIntent)
							startActivity(newIntent);
					}
				});
			}
		});
		//This listener is added to allow accepting terms by click on the text itself as well
		tosTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// toggle() fires the checked-change listener, so the button state follows a tap on
				// the text too.
				mChbTosAccept.toggle();
			}
		});
		mChbTosAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				updateSubmitButtonStatus();
			}
		});

		//Adds check-box
		mChbAddsAccept = (CheckBox) root.findViewById(R.id.otp_adds_chb);
		// The ads checkbox is optional in the layout, which is why it is null-checked here and
		// again in onEnd.
		if (null != mChbAddsAccept) {
			// Starts from the app's current ads setting.
			mChbAddsAccept.setChecked(getApp().areAddsEnabled());
			TextView addsTextView = (TextView)root.findViewById(R.id.otp_adds_textview) ;
			addsTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mChbAddsAccept.toggle();
				}
			});
			mChbAddsAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// The result does not depend on this box, since updateSubmitButtonStatus reads
					// only the terms box and the code.
					updateSubmitButtonStatus();
				}
			});
		}

		//Resend code
		mTextViewResendCode = (TextView)root.findViewById(R.id. otp_confirmation_tv_resend_code) ;
		// ORs in the underline flag so the existing paint flags are kept.
		mTextViewResendCode.setPaintFlags(mTextViewResendCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// Stays hidden until a submit fails; onError makes it visible.
		mTextViewResendCode.setVisibility(View.GONE);
		mTextViewResendCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests a new code for the same number the bridge reports.
				OTPActivationFragment.activatePhoneNumber(
						getActivity(),
						null,
						mListener.getPhoneNumber());
			}
		});

		//Submit button
		mButton = (Button) root.findViewById(R.id.otp_confirmation_btn);
		mButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (!submitInProgress) {
							AuthenticationFactory.submitAndAuthorizeAsync(
									mListener.getPhoneNumber(),
									mETextConfirmationCode.getText().toString(),
									new IAuthentication<SubmitRequest, SubmitResponse>() {
										@Override
										public void onStart(SubmitRequest request) {
											submitInProgress = true;
										}

										@Override
										public void onEnd(SubmitRequest request, BaseObjectWrapperResponse<SubmitResponse> response) {
											try {
												// The ads preference is sent only after a successful
												// confirmation.
												if (null != mChbAddsAccept)
													new SetAdds(mChbAddsAccept.isChecked()).connect();
												// onDetach nulls mListener, and the response may
												// arrive after the fragment has detached.
												if(mListener != null) {
													getApp().getProperties().setPrimaryPhoneNumber(mListener.getPhoneNumber());
													mListener.OnConfirmSuccess();
												}
											} catch (Exception e) {
												VayoLog.log(Level.SEVERE, "Error processing correct response", e, LOG_TAG);
											} finally {
												// In finally, so the flag is cleared even if
												// processing the response throws.
												submitInProgress = false;
											}
										}

										@Override
										public void onError(SubmitRequest request, ResponseError responseError, Exception ex) {
											try {
												mTextViewResendCode.setVisibility(View.VISIBLE);

												// Error code -7 with a message is shown inline as an
												// error-coloured hint; every other error goes to a
												// dialog.
												if(responseError.getErrorCode() == -7 && !TextUtils.isEmpty(responseError.getMessage())) {
													/// setting message
													setCodeHint(responseError.getMessage(), true);
												}
												else {
													String message = "";

													try {
														// Fallback chain: the response message, then the
														// text-bundle entry whose original ID is parsed from
														// the error value, then the generic failure string.
														// If the value is "abc", parseInt throws, the
														// exception is logged, and the generic string is
														// used if no message was found.
														message = responseError.getMessage();
														if (TextUtils.isEmpty(message)) {
															message = (String) TextBundleManager.getInstance().getByOriginalID(
																	Integer.parseInt(responseError.getValue()));
														}
													}
													catch (Exception e) {
														VayoLog.log(Level.WARNING, "Unable to extract error message out of response[" + responseError + "]", e, LOG_TAG);
													}

													if (TextUtils.isEmpty(message)) {
														message = (String) TextBundleManager.getInstance().getByTextResourceID(R.string.otp_confirmation_fragment_confirmation_failed);
													}

													getApp().getDialogBuilder()
															.setBodyTextViewData(message)
															.setPositiveButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.ok))
															.build(getContext()).show();
												}
											} catch (Exception e) {
												VayoLog.log(Level.SEVERE, "Error processing error response", e, LOG_TAG);
											} finally {
												submitInProgress = false;
											}
										}

										@Override
										public void onAbort(SubmitRequest request) {
											submitInProgress = false;
										}
									});
						}
					}
				});

		// Sets the initial enabled state before any listener has fired.
		updateSubmitButtonStatus() ;

		return root ;
	}

	/**
	 * The default shows the code as a hint only; OTPConfirmationFragmentExtension overrides this
	 * to fill the field.
	 */
	protected void setUpOTPCode(String otp) {
		setCodeHint(TextBundleManager.getInstance().getByTextResourceID(R.string.otp_confirmation_fragment_your_code)
						+ " "
						+ otp,
				false);
	}

	private void startSmsReceiverTask() {
		// The client is created once and reused, but each call starts a new retriever wait. Its
		// result arrives through the mSMSRetriever broadcast.
		if (null == mSmsRetrieverClient) {
			mSmsRetrieverClient = SmsRetriever.getClient(getContext());
		}
		mSmsRetrieverTask = mSmsRetrieverClient.startSmsRetriever();

		mSmsRetrieverTask.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				VayoLog.log(Level.INFO, "Successfully registered SmsRetrieverClient task", LOG_TAG);
			}
		});

		mSmsRetrieverTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				VayoLog.log(Level.INFO, "Unable to registered SmsRetrieverClient task", e, LOG_TAG);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The raw SMS receiver is registered only when RECEIVE_SMS is granted; the retriever
		// receiver is always registered.
		if(PackageManager.PERMISSION_GRANTED == getContext().checkCallingOrSelfPermission(Manifest.permission.RECEIVE_SMS))
			getContext().registerReceiver(mSMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		getContext().registerReceiver(mSMSRetriever, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));

		startSmsReceiverTask();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, as with the SMS receiver when the permission is missing. Each call is
		// wrapped separately so one failure does not skip the other.
		try
		{
			getContext().unregisterReceiver(mSMSReceiver);
		}
		catch (Exception e)
		{
		}

		try
		{
			getContext().unregisterReceiver(mSMSRetriever);
		}
		catch (Exception e)
		{
		}
	}

	private BroadcastReceiver mSMSReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String otpCodeSender = PelraNoApp.getInstance().getSettings().getOTP_CodeSender();
				String otpRegEx = PelraNoApp.getInstance().getSettings().getOTP_Regexp();

				// With no configured regex the message is not parsed at all and the current hint
				// stays.
				if(TextUtils.isEmpty(otpRegEx))
					return;

				// Clears any previous hint before parsing, so a message that does not match leaves
				// nothing shown.
				setCodeHint(null, false);// clear preview

				SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
				if(null != messages)
				{
					for(SmsMessage message : messages)
					{
						// An empty configured sender accepts any sender; otherwise the originating
						// address must match exactly.
						if(!TextUtils.isEmpty(otpCodeSender) && !TextUtils.equals(message.getOriginatingAddress(), otpCodeSender))
						{
							VayoLog.log(Level.WARNING, "Sender: " + message.getOriginatingAddress() + " does not match declared: " + otpCodeSender , LOG_TAG);
						}
						else // continue processing
						{
							Pattern pattern = Pattern.compile(otpRegEx);
							// The whole first match, group(0), is used. If several message parts
							// match, each overwrites the hint and the last one wins.
							Matcher matcher = pattern.matcher(message.getDisplayMessageBody());

							if (matcher.find())
							{
								setCodeHint(TextBundleManager.getInstance().getByTextResourceID(R.string.otp_confirmation_fragment_your_code) + " " + matcher.group(0), false);
							}
							else
							{
								VayoLog.log(Level.WARNING, "Declared regexp : " + otpRegEx + " does not match message", LOG_TAG);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				VayoLog.log(Level.SEVERE, "Unable to process message", e, LOG_TAG);
			}
		}
	};

	private BroadcastReceiver mSMSRetriever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String otpRegEx = PelraNoApp.getInstance().getSettings().getOTP_Regexp();

			try {
				if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
					setCodeHint(null, false);// clear preview
					Bundle extras = intent.getExtras();
					// status from Google Play Services
					Status smsRetrieverStatus = (Status)extras.get(SmsRetriever.EXTRA_STATUS);

					// Status codes other than SUCCESS and TIMEOUT are ignored.
					switch (smsRetrieverStatus.getStatusCode()) {
						case CommonStatusCodes.SUCCESS:
							// Get SMS message contents
							String message = (String)extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
							Pattern pattern = Pattern.compile(otpRegEx);
							Matcher matcher = pattern.matcher(message);

							if (matcher.find()) {
								// Goes through setUpOTPCode, unlike the raw SMS path, so a
								// subclass can fill the field instead of showing a hint.
								setUpOTPCode(matcher.group(0));
							} else {
								VayoLog.log(Level.WARNING,  "Declared regexp : " + otpRegEx + " does not match message", LOG_TAG);
							}
							break;
						case CommonStatusCodes.TIMEOUT:
							// Waiting for SMS timed out
							VayoLog.log(Level.SEVERE, "Waiting for sms message timed out: " + smsRetrieverStatus.getStatusMessage(), LOG_TAG);
							setCodeHint(null, false);
							break;
					}
				}
			}
			catch (NullPointerException e)
			{
				// Only NullPointerException is caught, for example when the extras, the status or
				// the message body is absent.
				VayoLog.log(Level.SEVERE, "Broadcast SMS_RETRIEVED_ACTION encouraged exception", e, LOG_TAG);
			}
		}
	};

	/**
	 * Supplies the phone number and the success callback; set in onAttach and cleared in onDetach.
	 */
	private IOTP_ActivityBridge mListener = null ;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context) ;
		// Attaching to a host that does not implement the bridge throws at once, so later code can
		// rely on mListener while attached.
		if(context instanceof IOTP_ActivityBridge)
		{
			mListener = (IOTP_ActivityBridge)context ;
		}
		else
		{
			throw new RuntimeException(context.toString()
					+ " must implement IOTPConfirm");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach() ;
		mListener = null ;
	}

	private void setCodeHint(CharSequence value, boolean error)
	{
		// The error flag selects the text_error colour, otherwise text_main.
		mTextViewCodeHint.setTextColor(getResources().getColor(error ? R.color.text_error : R.color.text_main)) ;
		mTextViewCodeHint.setText(value) ;
		// A null or empty value hides the hint, which is how callers clear it.
		mTextViewCodeHint.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
	}

	private void updateSubmitButtonStatus()
	{
		// Code length is not checked here, so a 3-digit code with the terms box checked already
		// enables the button.
		mButton.setEnabled(mChbTosAccept.isChecked() && !TextUtils.isEmpty(mETextConfirmationCode.getText())) ;
	}
}
