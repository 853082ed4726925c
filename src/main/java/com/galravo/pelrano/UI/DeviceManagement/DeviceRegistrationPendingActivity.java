/*
 * Shows the progress and outcome of registering a device and runs the registration transaction
 * behind it. onCreate works out a starting state from intent extras and passes it to
 * showStateWithMessage, which redraws the screen. The IN_PROGRESS state also starts a
 * SyncDeviceTransaction, and its listener moves the screen to SUCCEEDED, FAILED, TIMEOUT or AD.
 * The overridden setContentView rebinds every view field whenever a layout is set, so
 * showStateWithMessage always works on the current layout. The action button's OnAccept maps the
 * shown state to an activity result and finishes.
 */
package com.galravo.pelrano.UI.DeviceManagement;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import activity.BaseActivity;

import app.device.transaction.SyncDeviceTransaction;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;

import logging.LogWriter;

import analytics.Analytics;

import java.util.logging.Level;

public class DeviceRegistrationPendingActivity extends BaseActivity {

	/**
	 * Screens this activity can show. The current one is kept in state and decides the result
	 * OnAccept returns; AD swaps in a separate layout.
	 */
	public enum PairingState {
		IN_PROGRESS,
		SUCCEEDED,
		FAILED,
		TIMEOUT,
		AD
	}

	private ImageView logoView = null;
	private TextView titleView = null;
	private TextView messageView = null;
	private TextView infoLinkView = null;
	private TextView subTitleView = null;
	private TextView chatLinkView = null;
	private Button backButton = null;
	private ProgressBar progressBar = null;
	private ViewGroup additionalInfoGroup = null;
	private Button actionButton = null;
	
	/**
	 * Last state passed to showStateWithMessage; null until onCreate shows the first one.
	 */
	private PairingState state = null;
	private Device device = null;
	/**
	 * Read from EXTRA_ONLY_CHECK_STATUS and passed to each new SyncDeviceTransaction.
	 */
	private boolean onlyCheckStatus = false;

	private TextBundleManager.OnURLSpanClickListener urlClickListener = new TextBundleManager.OnURLSpanClickListener() {
		@Override
		public void onUrlClick(View view, String url) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (url.toLowerCase().startsWith("pcar://"))
				i.setPackage(getPackageName());
			startActivity(i);
		}
	};

	/**
	 * The running transaction, or null. Each listener callback clears it before changing state, so
	 * onDestroy aborts only a transaction still in flight.
	 */
	private SyncDeviceTransaction pairingConnection = null;
	private SyncDeviceTransaction.Listener pairingListener = new SyncDeviceTransaction.Listener() {
		@Override
		public void onConnectionStart(AbstractAppTransaction<SyncDeviceTransaction, Device> actionEntry) {

		}

		@Override
		public void onConnectionEnd(AbstractAppTransaction<SyncDeviceTransaction, Device> actionEntry) {
			pairingConnection = null;
			showState(PairingState.SUCCEEDED);
		}

		@Override
		public void onConnectionAborted(AbstractAppTransaction<SyncDeviceTransaction, Device> actionEntry) {
			pairingConnection = null;
			showState(PairingState.FAILED);
		}

		@Override
		public void onConnectionError(AbstractAppTransaction<SyncDeviceTransaction, Device> actionEntry, ResponseError error, Exception ex) {
			pairingConnection = null;
			CharSequence message = null;
			// Only a response error with code 602 supplies a custom message. That message then
			// replaces the message text of whichever state the switch below picks: for example,
			// response code 602 with error code 605 shows TIMEOUT with the already-paired message.
			if ((actionEntry.getResponseError()!=null) && (actionEntry.getResponseError().getErrorCode() == 602)) {
				message = TextBundleManager.getInstance().getText2(R.string.pairing_message_failed_already_paired);
			}
			// Code 506 leads to the AD screen, 605 to TIMEOUT, and any other code to FAILED.
			switch (error.getErrorCode()) {
				case 506:
					showStateWithMessage(PairingState.AD, message);
					break;
				case 605:
					showStateWithMessage(PairingState.TIMEOUT, message);
					break;
				default:
					showStateWithMessage(PairingState.FAILED, message);
					break;
			}
		}

		@Override
		public void onRetryDelay(SyncDeviceTransaction actionEntry, long delay) {

		}
	};

	/**
	 * Aborts any transaction still running before starting a new one, so pairingConnection always
	 * holds only the latest attempt.
	 */
	private void startPairing(boolean onlyCheckStatus) {
		if (pairingConnection!=null)
			pairingConnection.abort();
		pairingConnection = new SyncDeviceTransaction(device, onlyCheckStatus, pairingListener);
		pairingConnection.start2();
	}
	
	private void showState(PairingState state) {
		showStateWithMessage(state, null);
	}

	/**
	 * Records the state, resets the sub-title and title colour, then fills the views for that
	 * state. A non-null message is applied last and so overrides the state's own message text.
	 */
	private void showStateWithMessage(PairingState state, CharSequence message) {
		this.state = state;

		// Every state starts with the sub-title hidden; only TIMEOUT shows it again.
		subTitleView.setVisibility(View.GONE);
		if (titleView != null) {
			titleView.setTextColor(getResources().getColor(R.color.blue_main));
		}

		switch (state) {
			case IN_PROGRESS:
				Analytics.getInstance().screenCreated("Registration Pending Screen");
				logoView.setImageResource(R.drawable.ico_logo_pairing);
				titleView.setText(TextBundleManager.getInstance().getText2(R.string.pairing_title_in_progress));
				messageView.setText(TextBundleManager.getInstance().getText2(R.string.pairing_message_in_progress));
				actionButton.setText(TextBundleManager.getInstance().getText2(R.string.pairing_button_in_progress));
				additionalInfoGroup.setVisibility(View.GONE);
				actionButton.setVisibility(View.VISIBLE);

				// The button stays visible but disabled while the transaction runs, so the user
				// cannot accept until a result arrives.
				actionButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);

				// Starting the transaction here means every entry into IN_PROGRESS, including the
				// one from onCreate, begins a fresh attempt.
				startPairing(onlyCheckStatus);
				break;
			case SUCCEEDED:
				Analytics.getInstance().action("OBD Pairing", "Pairing Succeeded");
				logoView.setImageResource(R.drawable.ico_logo_pairing_success);
				titleView.setText(TextBundleManager.getInstance().getText2(R.string.pairing_title_success));
				messageView.setText(TextBundleManager.getInstance().getText2(R.string.pairing_message_success));
				actionButton.setText(TextBundleManager.getInstance().getText2(R.string.pairing_button_success));
				additionalInfoGroup.setVisibility(View.GONE);

				progressBar.setVisibility(View.GONE);
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setEnabled(true);
				break;
			case FAILED:
				Analytics.getInstance().error("OBD Pairing", "Pairing failed");
				logoView.setImageResource(R.drawable.ico_logo_pairing_failed);
				titleView.setText(TextBundleManager.getInstance().getText2(R.string.pairing_title_failed));
				titleView.setTextColor(getResources().getColor(R.color.text_error));
				TextBundleManager.setTextWithClickListener(messageView, R.string.pairing_message_failed, null);
				// Clicks on the FAQ link go through urlClickListener, while the message itself
				// gets no link handler.
				TextBundleManager.setTextWithClickListener(infoLinkView, R.string.pairing_additional_info_faq, urlClickListener);
				actionButton.setText(TextBundleManager.getInstance().getText2(R.string.pairing_button_failed));
				additionalInfoGroup.setVisibility(View.VISIBLE);

				progressBar.setVisibility(View.GONE);
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setEnabled(true);
				break;
			case TIMEOUT:
				Analytics.getInstance().error("OBD Pairing", "Pairing timeout");
				logoView.setImageResource(R.drawable.ico_logo_pairing_failed);
				titleView.setText(TextBundleManager.getInstance().getText2(R.string.pairing_title_failed));
				titleView.setTextColor(getResources().getColor(R.color.text_error));

				TextBundleManager.setTextWithClickListener(messageView, R.string.pairing_message_failed, null);

				subTitleView.setVisibility(View.VISIBLE);
				TextBundleManager.setTextViewText(subTitleView, R.string.pairing_sub_title_timeout);
				TextBundleManager.setTextWithClickListener(infoLinkView, R.string.pairing_additional_info_faq, urlClickListener);

				actionButton.setText(TextBundleManager.getInstance().getText2(R.string.pairing_button_timeout));
				additionalInfoGroup.setVisibility(View.VISIBLE);

				progressBar.setVisibility(View.GONE);
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setEnabled(true);
				break;
			case AD:
				Analytics.getInstance().screenCreated("Advertising Screen");
				// Replacing the layout makes the overridden setContentView rebind all view fields
				// to the advertisement layout; views that layout lacks become null.
				setContentView(R.layout.device_registration_pending_ad);
				TextBundleManager.setTextWithClickListener((TextView)findViewById(R.id.rp_chat_link), R.string.pairing_additional_info_ad, null);
				break;
		}

		if (message != null){
			messageView.setText(message);
		}
	}

	/**
	 * Maps the current state to a result: SUCCEEDED gives RESULT_OK, FAILED and TIMEOUT give
	 * RESULT_FIRST_USER, IN_PROGRESS gives 2, and AD first opens the link from
	 * pairing_button_ad_link. The activity finishes in every case.
	 */
	public void OnAccept(View view) {
		switch (state) {
			case SUCCEEDED:
				setResult(Activity.RESULT_OK);
				break;
			case FAILED:
			case TIMEOUT:
				setResult(Activity.RESULT_FIRST_USER);
				break;
			case AD:
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(getString(R.string.pairing_button_ad_link)));
					startActivity(intent);
					setResult(Activity.RESULT_FIRST_USER);
				} catch (Exception e) {
					LogWriter.logExceptionTag(Level.SEVERE, "Unable to open pairing advertisement link", e, "DeviceRegistrationPendingActivity");
				}
				break;
			case IN_PROGRESS:
				setResult(2);
				break;
		}

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// When isDeviceRooted reports true, onCreate stops before reading extras or setting a
		// layout, so no state is shown and no transaction starts.
		if (isDeviceRooted())
			return;

		PairingState state = (PairingState) getIntent().getSerializableExtra("EXTRA_PAIRING_STATE");
		device = (Device)getIntent().getSerializableExtra("EXTRA_DEVICE");
		// A device without an explicit state means registration should run. For example, passing
		// only EXTRA_DEVICE gives IN_PROGRESS, while passing only EXTRA_PAIRING_STATE set to
		// FAILED shows the failed screen without starting a transaction.
		if (state==null && device!=null)
			state = PairingState.IN_PROGRESS;

		if (device==null && state==PairingState.IN_PROGRESS)
			throw(new UnsupportedOperationException("In case of PairingState.IN_PROGRESS Device must be included in [EXTRA_DEVICE]"));
		if (state==null)
			throw(new UnsupportedOperationException("Caller must define Device AND/OR Pairing state through extra [EXTRA_PAIRING_STATE]"));
		
		onlyCheckStatus = getIntent().getBooleanExtra("EXTRA_ONLY_CHECK_STATUS", false);

		// The layout must be set before showState, which writes to the view fields this call
		// binds.
		setContentView(R.layout.device_registration_pending_activity);

		showState(state);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Each field is looked up again after every layout change, so the fields always point to
		// views in the latest layout. findViewById gives null for ids that layout lacks, hence the
		// null checks on some of them.
		super.setContentView(layoutResID);

		additionalInfoGroup = (ViewGroup) findViewById(R.id.rp_view_group_additional_info);

		titleView = (TextView) findViewById(R.id.rp_title);
		subTitleView = (TextView) findViewById(R.id.rp_sub_title);

		messageView = (TextView) findViewById(R.id.rp_message);
		if (messageView != null) {
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		logoView = (ImageView) findViewById(R.id.rp_logo);
		backButton = (Button)findViewById(R.id.rp_btn_back);
		progressBar = (ProgressBar) findViewById(R.id.rp_progress);

		// The layout's back button ends with RESULT_FIRST_USER, as a failed registration does,
		// while the system back key is ignored.
		if (backButton!=null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(Activity.RESULT_FIRST_USER);
					finish();
				}
			});
		}

		actionButton = (Button)findViewById(R.id.rp_btn);

		infoLinkView = (TextView) findViewById(R.id.rp_info_link);
		if (infoLinkView != null) {
			infoLinkView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		chatLinkView = (TextView) findViewById(R.id.rp_chat_link);
		if (chatLinkView != null) {
			chatLinkView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	protected void onDestroy() {
		// Aborts a transaction still in flight when the screen is destroyed.
		if (pairingConnection!=null)
			pairingConnection.abort();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

}
