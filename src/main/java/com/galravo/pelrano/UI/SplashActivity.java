/*
 * Runs the app's startup: it checks network and Google Play services, runs the init transaction on
 * a background thread, then routes to OTP, device registration, pending registration or the home
 * screen. A static isInitialized flag, also kept in the saved state, lets later launches skip init
 * and go straight to routing. A first-run notification can sit between init and routing; its
 * Proceed button reverses the animation and records that it was seen. Routing always goes through
 * a Timer so the splash stays up at least two seconds from the start of init, and cancel() stops
 * that timer on back press or destroy.
 */
package com.galravo.pelrano.UI;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galravo.UI.Activities.CustomDialog;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.IAppErrorCodes;
import com.galravo.pelrano.Protocol.InitFactory;
import com.galravo.pelrano.Protocol.InitTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.R;
import com.galravo.pelrano.UI.DeviceManagement.DeviceRegistrationActivity;
import com.galravo.pelrano.UI.DeviceManagement.DeviceRegistrationPendingActivity;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.OTP.OTPActivity;
import com.galravo.utils.VayoLog;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * Splash is shown while initialization is in progress.<br/>
 * When initialization is completed, the splash notification or the next screen is shown.
 *
 */
public class SplashActivity extends AbstractBaseActivity implements IAppErrorCodes {

	/**
	 * Request codes that tell apart results from the Play services dialog and the
	 * pending-registration screen in onActivityResult.
	 */
	private static final int REQUEST_CODE_UPDATE_GOOGLE_SERVICES = 1000;
	private static final int REQUEST_CODE_PENDING_REGISTRATION = 1001;
	
	private static final long MINIMAL_TIME_TO_SHOW_SPLASH = 2000l;

	/**
	 * Static, so it outlives this activity instance; routing to device registration clears it
	 * again.
	 */
	private static boolean isInitialized = false;

	protected ViewGroup mLogoLayout = null;
	protected ProgressBar mProgressBar = null;
	protected ViewGroup mNotificationLayout = null;
	protected ViewGroup mRootView = null;

	protected LayerDrawable backgroundDrawable = null;

	public static final String LOG_TAG = "SplashActivity";
    public static final String IS_TO_SHOW_SPLASH_NOTIFICATION = "isToShowSplashNotification";

    /**
     * Set when init starts; stays 0 when init is skipped, which makes the wait before routing
     * zero.
     */
    private long mShowingSplashStartTime = 0l;
	/**
	 * Counts retries chosen in the no-connection dialog; it picks between the retry dialog and the
	 * final exit-only one.
	 */
	private int mConnectionErrorRetryCounter = 0;

	AsyncTask<Void, Void, ResponseError> initAsyncTask = null;
	TimerTask nextScreenTimerTask = null;
	Timer nextScreenTimer = null;

	public static void setInitialized(boolean initialized) {
		isInitialized = initialized;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored so a recreated activity reads the flag back in onCreate.
		outState.putBoolean("isInitialized", isInitialized);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// When not started as a launcher entry, the whole task is closed and this activity
		// restarted as one, carrying the original extras, including the EXTRA_PENDING_INTENT read
		// after routing to home.
		if(getIntent().getCategories() == null || !getIntent().getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
			finishAffinity();
			Intent intent = new Intent(this, getClass());
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtras(getIntent());
			startActivity(intent);
			return;
		}

		if(savedInstanceState != null){
			isInitialized = savedInstanceState.getBoolean("isInitialized");
		}

		// Already initialized: go straight to routing, without setting up the splash views.
		if(isInitialized){
			startNextActivity();
			return;
		}

		backgroundDrawable = ((LayerDrawable)(getResources().getDrawable(R.drawable.bg_splash)));
		// Layer 1 starts opaque and layer 0 hidden; showNotification cross-fades between them.
		backgroundDrawable.getDrawable(1).setAlpha(255);
		backgroundDrawable.getDrawable(0).setAlpha(0);
		getWindow().setBackgroundDrawable(backgroundDrawable);

		setContentView(R.layout.splash_activity);

		mRootView = (ViewGroup) findViewById(R.id.splash_root_layout);
		mLogoLayout = (ViewGroup) findViewById(R.id.splash_logo_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.splash_pbar);
		mNotificationLayout = (ViewGroup) findViewById(R.id.splash_notification_layout);

		((TextView) findViewById(R.id.splash_points_list_title))
				.setText(TextBundleManager.getInstance().getByTextResourceID(R.string.splash_points_title));

		String[] splashPointsRes = getSplashPoints();
		ListView listView = (ListView) findViewById(R.id.splash_points_list_view);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.splash_point_item, splashPointsRes);
		listView.setAdapter(adapter);

		validateConnectionAndStartLogic();
	}

    protected String[] getSplashPoints() {
        return new String[] {
                (String) TextBundleManager.getInstance().getByTextResourceID(R.string.splash_points_1),
                (String) TextBundleManager.getInstance().getByTextResourceID(R.string.splash_points_2),
                (String) TextBundleManager.getInstance().getByTextResourceID(R.string.splash_points_3),
                (String) TextBundleManager.getInstance().getByTextResourceID(R.string.splash_points_4)
        };
    }

    @Override
	protected void onReceiveCommunicationError(int errorCode) {}

	@Override
	public void onBackPressed() {
		if(initAsyncTask != null) {
			// Stops a running init so its result is not acted on after the user leaves.
			initAsyncTask.cancel(true);
		}
		cancel();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancel();
	}

	private void validateConnectionAndStartLogic(){

		// Only the presence of an active network is checked here; reachability of the server is
		// tested by the init transaction.
		if(!isConnectionValid()){
			showConnectionErrorDialog();
			return;
		}
		initLogic();
	}

	private void showConnectionErrorDialog(){
		// Counter values 0 to 4 give a dialog with Retry and Exit, so after five retries the sixth
		// failure shows the exit-only dialog.
		if(mConnectionErrorRetryCounter < 5){
			getApp().getDialogBuilder()
			.setBodyTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.splash_no_internet_connection))
			.setPositiveButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.splash_no_internet_connection_retry))
			.setNegativeButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.splash_no_internet_connection_exit))
			.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						// The counter rises before the recheck, so a failing retry sees the new
						// count.
						mConnectionErrorRetryCounter ++;
						validateConnectionAndStartLogic();
						break;
					case DialogInterface.BUTTON_NEGATIVE :
						finish();
						break;
					}
				}
			})
			.build(this)
			.show();
		}else{
			getApp().getDialogBuilder()
			.setBodyTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.splash_no_internet_connection_final))
			.setPositiveButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.splash_no_internet_connection_exit))
			.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			})
			.build(this)
			.show();
		}
	}

	private boolean isConnectionValid(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// True when any network is active, even one that is not yet connected to the internet.
		return connectivityManager != null && connectivityManager.getActiveNetworkInfo()!=null;
	}

	private void initLogic(){

		mShowingSplashStartTime = System.currentTimeMillis();

		// Init runs only when Play services are usable; user-fixable states show the Play services
		// dialog, whose result returns via onActivityResult.
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		switch(resultCode) {
		case ConnectionResult.SUCCESS:

			initAsyncTask = new AsyncTask<Void, Void, ResponseError>() {

				@Override
				protected ResponseError doInBackground(Void... args) {

					try {
						InitTransaction initTransaction = InitFactory.getInitInstance(null);
						initTransaction.connect(false);

						// status 1 means the transaction completed
						return initTransaction.getResponse().getStatus() == 1 ?
								null : initTransaction.getResponse().getError();

					} catch (Exception e) {
						VayoLog.log(Level.WARNING, "Unable to perform InitTransaction", e, "SplashActivity");
						// Any thrown exception becomes error code -2, which lands in the timed-out
						// dialog below.
						return new ResponseError(-2);
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(ResponseError error) {
					// Ignores the result if init was cancelled by back press or the activity is
					// closing.
					if(isCancelled() || isFinishing()) return;
					if(error != null){
						// -9 and 202 force OTP; -2, -4, -5 and -6 show an exit-only timeout
						// dialog; any other code goes to the counted connection-error dialog.
						switch(error.getErrorCode()){
						// errors that send the user to OTP verification
						case -9:
						case 202:
							startNextActivity(true);
							return;
						// errors reported as a timed out connection
						case -2:
						case -4:
						case -5:
						case -6:
							getApp().getDialogBuilder().setBodyTextViewData(
									TextBundleManager.getInstance().getByTextResourceID(R.string.splahs_connection_timed_out))
									.setNegativeButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.splash_no_internet_connection_exit))
									.setClickListener(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									}).build(SplashActivity.this).show();
							return;
						}
						try{
							showConnectionErrorDialog();
						}catch(Exception e){
							VayoLog.log(Level.WARNING, "Unable to show error dialog", e, LOG_TAG);
						}
						return;
					}

					setInitialized(true);

					// The preference defaults to true, so a first run shows the notification;
					// OnProceed sets it to false.
					if(getApp().getDefSharedPreferences().getBoolean(IS_TO_SHOW_SPLASH_NOTIFICATION, true))
						showNotification(false, null);
					else
						startNextActivity();
				}
			}.execute();
			break;
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
		case ConnectionResult.SERVICE_DISABLED:
			GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, REQUEST_CODE_UPDATE_GOOGLE_SERVICES).show();
			break;
		default:
			// Any other Play services status shows its numeric code and closes the activity once
			// dismissed.
			new CustomDialog.Builder()
			.setTitleTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.GAPI_ERROR_TITLE))
			.setBodyTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.GAPI_UPDATE_FAILURE) + " " + resultCode)
			.setNegativeButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.ok))
			.setCancelable(false).setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.build(SplashActivity.this)
			.show();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// RESULT_OK retries; any other result shows a failure dialog that finishes the activity.
		case REQUEST_CODE_UPDATE_GOOGLE_SERVICES :
			if (resultCode == RESULT_OK) {
				validateConnectionAndStartLogic();
				break;
			}
			new CustomDialog.Builder()
			.setTitleTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.GAPI_ERROR_TITLE))
			.setBodyTextViewData(TextBundleManager.getInstance().getByTextResourceID(R.string.GAPI_UNRESOLVABLE_ERROR) + " " + resultCode)
			.setNegativeButtonData(TextBundleManager.getInstance().getByTextResourceID(R.string.ok))
			.setCancelable(false).setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.build(SplashActivity.this)
			.show();
			break;
		case REQUEST_CODE_PENDING_REGISTRATION :
			// RESULT_OK reruns the connection check and init; 1 clears the pending device and
			// routes again; every other result closes the splash.
			switch(resultCode){
			case RESULT_OK :
				validateConnectionAndStartLogic();
				break;
			// pending registration was dropped
			case 1 :
				DeviceManager.getInstance().clearPending();
				startNextActivity();
				break;
			case 2 :
				finish();
				break;
			default :
				finish();
			}
		}
	}

	/**
	 * animate false moves from splash to notification: the logo shrinks by half and rises, the
	 * progress bar fades out, the notification fades in and background layer 0 fades in over layer
	 * 1; animate true runs the same changes back.
	 */
	protected void showNotification(boolean animate, Animator.AnimatorListener listener){

		Rect oldRect = new Rect();
		mRootView.getGlobalVisibleRect(oldRect);

		Rect oldLogoRect = new Rect();
		mLogoLayout.getGlobalVisibleRect(oldLogoRect);

		ViewPropertyAnimator logoAnimation = mLogoLayout.animate();
		logoAnimation

		.setDuration(700l)
		.translationY(animate ? 0 : (-oldLogoRect.top - oldLogoRect.height()*0.5f*0.5f))
		.scaleXBy(animate ? (0.5f) : -0.5f)
		.scaleYBy(animate ? (0.5f) : -0.5f)
		.setInterpolator(new AccelerateInterpolator())
		.start();

		ViewPropertyAnimator progressBarAnimation = mProgressBar.animate();
		progressBarAnimation.setDuration(700l)
		.alpha(animate ? 1.0f : 0.f)
		.start();

		ViewPropertyAnimator notificationLayoutAnimation = mNotificationLayout.animate();
		notificationLayoutAnimation.setDuration(700l)
		.alpha(animate ? 0.f : 1.0f)
		.start();

		// 0 to 255 fades layer 0 in and layer 1 out; 255 to 0 reverses it, keeping the two alphas
		// summing to 255.
		ValueAnimator bgAnimation = ValueAnimator.ofInt(animate ? new int[]{255, 0} : new int[]{0, 255});
		bgAnimation.setDuration(700l);
		bgAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int animatedValue = (int) animation.getAnimatedValue();
				backgroundDrawable.getDrawable(1).setAlpha(255 - animatedValue);
				backgroundDrawable.getDrawable(0).setAlpha(animatedValue);
			}
		});
		if(listener != null)
			bgAnimation.addListener(listener);
		bgAnimation.start();
	}

	protected Rect getAnimationResultingRect(){
		Rect resultingRect = new Rect();
		mRootView.getGlobalVisibleRect(resultingRect);
		// Spans from the root's visible top to the top of the notification layout.
		return new Rect(resultingRect.left, resultingRect.top, resultingRect.right, mNotificationLayout.getTop());
	}

	/**
	 * Stops any scheduled routing; exceptions here are ignored so onDestroy and back press always
	 * carry on.
	 */
	void cancel() {
		try{
			if (nextScreenTimer != null) { nextScreenTimer.cancel(); nextScreenTimer = null; }
			nextScreenTimerTask.cancel(); nextScreenTimerTask = null;
		}catch(Exception e){
			// continue
		}
	}

	private void startNextActivity() {
		startNextActivity(false);
	}

	private void startNextActivity(final boolean forceOTP) {

		// E.g. 500 ms since init started gives a 1500 ms delay; 2500 ms gives no delay.
		long screenShowTime = Math.abs(System.currentTimeMillis() - mShowingSplashStartTime);

		// Replaces any earlier routing timer, so only the latest request routes.
		cancel();
		(nextScreenTimer = new Timer()).schedule((nextScreenTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on a background thread, so starting activities is moved to the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						/**
						 * In case when application is already registered, proceed according to the device state
						 */
						if (!forceOTP && getApp().getProperties().isRegistered()) {

							// An inactive device with pending registration opens the status check
							// for the first pending device; the result comes back as
							// REQUEST_CODE_PENDING_REGISTRATION.
							if (!DeviceManager.getInstance().isActive() && DeviceManager.getInstance().isPending()) {
								Intent intent = new Intent(SplashActivity.this, DeviceRegistrationPendingActivity.class);
								intent.putExtra("EXTRA_DEVICE", (Serializable) DeviceManager.getInstance().getPendingDevices().get(0));
								intent.putExtra("EXTRA_ONLY_CHECK_STATUS", true);
								startActivityForResult(intent, REQUEST_CODE_PENDING_REGISTRATION);
							} else if (!DeviceManager.getInstance().isActive()) {
								// Cleared so the next launch runs init again after registration.
								setInitialized(false);
								startActivity(new Intent(getApp(), DeviceRegistrationActivity.class));
								finish();
							} else {

								Intent homeActivityIntent = new Intent(new Intent(SplashActivity.this, HomeActivity.class));
								startActivity(homeActivityIntent);

								// Fires the intent that came with the relaunch in onCreate once
								// home is started.
								PendingIntent pendingIntent = getIntent().getParcelableExtra("EXTRA_PENDING_INTENT");
								if (pendingIntent != null)
									try {
										pendingIntent.send();
									} catch (PendingIntent.CanceledException e) {
										VayoLog.log(Level.SEVERE, "Unable to execute pending intent", e, LOG_TAG);
									}
								else
									VayoLog.log(Level.SEVERE, "Pending intent is NULL");

								finish();
							}
						} else {
							/**
							 * Otherwise, show OTP activity
							 */
							Intent signUp = new Intent(SplashActivity.this, OTPActivity.class);
							// Clears the task so OTP becomes its only activity.
							signUp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(signUp);
							finish();
						}
					}
				});
			}
		}) , screenShowTime > MINIMAL_TIME_TO_SHOW_SPLASH ? 0 : (MINIMAL_TIME_TO_SHOW_SPLASH - screenShowTime));
	}

	/**
	 * Tied to the Proceed button: reverses the notification animation, and once it ends stores
	 * that the notification was seen and routes on.
	 */
	public void OnProceed(View v) {
		showNotification(true, new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
                getApp().getDefSharedPreferences().edit().putBoolean(IS_TO_SHOW_SPLASH_NOTIFICATION, false).apply();
				startNextActivity();
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		});
	}
	
	public static String getIntentAction(){
		// The action is this app's package name followed by ".SplashActivity".
		return PelraNoApp.getInstance().getPackageName() + ".SplashActivity";
	}

}
