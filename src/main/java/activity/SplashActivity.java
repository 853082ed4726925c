/*
 * Checks Google Play services, runs an InitTransaction on a background AsyncTask, and then routes
 * to the OTP, pending-device, device-registration or home screen, waiting until at least two
 * seconds have passed since the check began. A static initialized flag, also kept in saved
 * instance state, lets a later instance skip the check and launch at once. After the first
 * successful init, the logo animates to reveal a notification and waits for OnProceed. Failures
 * show retry or exit dialogs. Play-services and pending-device results return through
 * onActivityResult with request codes 1000 and 1001.
 */
package activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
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
import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.InitTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TransactionFactory;
import com.galravo.pelrano.UI.DeviceManagement.DeviceRegistrationActivity;
import com.galravo.pelrano.UI.DeviceManagement.DeviceRegistrationPendingActivity;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.OTP.OTPActivity;

import app.dialog.CustomDialog;
import logging.LogWriter;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public class SplashActivity extends BaseActivity {
	
	/**
	 * Builds the activity's fully qualified name from the app's package name.
	 */
	public static String getSplashClassName() {
		return PelraNoApp.getInstance2().getPackageName() + ".SplashActivity";
	}

	/**
	 * Static, so it outlives this instance and is shared by every SplashActivity in the process;
	 * onSaveInstanceState and onCreate carry it across process restarts.
	 */
	static boolean initialized = false;
	protected ViewGroup logoLayout = null;
	protected ProgressBar progressBar = null;
	protected ViewGroup notificationLayout = null;
	protected ViewGroup rootLayout = null;
	protected LayerDrawable backgroundDrawable = null;
	/**
	 * Start of the current init attempt; scheduleLaunch measures the two-second minimum from here.
	 * It stays 0 when onCreate skips straight to launchNext, so that launch runs immediately.
	 */
	private long startTimeMillis = 0;
	/**
	 * Counts the Retry presses; showNoInternetDialog offers Retry while this is below 5.
	 */
	private int retryCount = 0;
	
	AsyncTask<Void, Void, ResponseError> initTask = null;
	TimerTask delayedLaunchTask = null;
	Timer launchTimer = null;
		
	private void checkPlayServicesAndInit() { 
		// Reset on every attempt, including retries, so the minimum splash time restarts each
		// time.
		startTimeMillis = System.currentTimeMillis();
		final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		final int api_status = api.isGooglePlayServicesAvailable(this);
		if (api_status != ConnectionResult.SUCCESS) {
			switch (api_status) {
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
				// These statuses can be resolved by the user through Google's dialog. Its result
				// comes back to onActivityResult under request code 1000, which retries when the
				// result is OK.
				api.getErrorDialog(this, api_status, 1000).show();					
				break;
			// Any other status cannot be resolved here, so the numeric status is shown and OK
			// finishes the activity.
			default:
				CustomDialog.Builder builder = new CustomDialog.Builder()
					.setTitle(TextBundleManager.getInstance().getText2(R.string.GAPI_ERROR_TITLE))
					.setMessage(TextBundleManager.getInstance().getText2(R.string.GAPI_UPDATE_FAILURE) + " " + api_status)
					.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
			        .setCancelable(false) 
					.setClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				builder.create(SplashActivity.this).show();
				break;
			}
		} else {
			initTask = new AsyncTask<Void, Void, ResponseError>() {
				@Override
				protected ResponseError doInBackground(Void... args) {
					try {
						InitTransaction initTransaction = TransactionFactory.createInitTransaction(null);
						initTransaction.startConnection(false);
						// Status 1 means success and yields a null error. Any other status returns
						// the server's error, and a thrown exception becomes error code -2, which
						// onPostExecute shows as a timeout.
						if (initTransaction.getResponse().getStatus() != 1) {
							return initTransaction.getResponse().getError();
						}
						return null;
					} catch (Exception e) {
						LogWriter.logExceptionTag(Level.WARNING, "Unable to perform InitTransaction", e, "SplashActivity");
						return new ResponseError(-2);
					}
				}

				@Override
				protected void onPostExecute(ResponseError result) {
					// Results arriving after Back cancelled the task, or after the activity began
					// finishing, are dropped so no dialog or launch follows.
					if (isCancelled() || isFinishing()) {
						return;
					}

					if (result != null) {
						int resultCode = result.getErrorCode();
						switch (resultCode) {
						case -10:
						case -5:
						case -4:
						case -2:
						case -6:
							// These codes offer only an Exit button; -10 shows the certificate
							// message and the rest show the time-out message.
							getApp().getInflaterBuilder()
									.setMessage(TextBundleManager.getInstance()
											.getText2(result.getErrorCode() == -10 ? R.string.splash_certificate_error : R.string.splahs_connection_timed_out))
									.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.splash_no_internet_connection_exit))
									.setClickListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									finish();
								}
							}).create(SplashActivity.this).show();
							return;
						case -9:
						case 202:
							// Codes -9 and 202 still proceed, but force the OTP screen whatever
							// the registration state.
							scheduleLaunch(true);
							break;
						default:
							// Every other code goes to the retry dialog; a failure while showing
							// it is logged instead of crashing.
							try {
								showNoInternetDialog();
							} catch (Exception e) {
								LogWriter.logExceptionTag(Level.WARNING, "Unable to show error dialog", e, "SplashActivity");
							}
							break;
						}
					} else {
						setInitialized(true);
						// The preference defaults to true, so the first successful start animates
						// and waits for OnProceed; once OnProceed stores false, later starts
						// launch directly.
						if (getApp().getDefaultPreferences().getBoolean("isToShowSplashNotification", true)) {
							animateLogo(false, null);
						} else {
							launchNext();
						}
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
			}.execute();			
		}
	}
	
	private boolean isNetworkAvailable() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only checks that some active network exists, not that the server can be reached.
		return cm != null && cm.getActiveNetworkInfo() != null;
	}
	
	public static void setInitialized(boolean isInitialized) {
		initialized = isInitialized;
	}
	
	private void showNoInternetDialog() {		
        // With retryCount 0 through 4, Retry is offered, so five retries are possible; the sixth
        // failure shows the final message with only an Exit button.
        if (retryCount < 5) {
        	getApp().getInflaterBuilder()
				.setMessage(TextBundleManager.getInstance().getText2(R.string.splash_no_internet_connection))
				.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.splash_no_internet_connection_retry))
				.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.splash_no_internet_connection_exit))
		        .setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					switch (i) {
					case DialogInterface.BUTTON_NEGATIVE:
						finish();
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Incremented before retrying, so the count covers the attempt about to
						// start.
						++retryCount;
						retryConnection();
						break;
					}
				}
			}).create(this).show();
		} else {
			getApp().getInflaterBuilder()
				.setMessage(TextBundleManager.getInstance().getText2(R.string.splash_no_internet_connection_final))
				.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.splash_no_internet_connection_exit))
				.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					finish();
				}
			}).create(this).show();
		}
	}
	
	@Override
	protected void showErrorDialog(int errorCode) {}

	private void launchNext() {
		scheduleLaunch(false);
	}
	
	/**
	 * Reverses the logo animation. Only when the background fade ends does it store that the
	 * notification was seen and launch the next screen.
	 */
	public void OnProceed(View v) {
		animateLogo(true, new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {}
			
			@Override
			public void onAnimationRepeat(Animator animator) {}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				getApp().getDefaultPreferences()
				.edit().putBoolean("isToShowSplashNotification", false)
				.apply();
				launchNext();
			}
			
			@Override
			public void onAnimationCancel(Animator animator) {}
		});
	}
	
	private void scheduleLaunch(boolean otpRequired) {
		// Delay is 2000 ms minus the elapsed time, floored at 0. For example, 600 ms elapsed gives
		// 1400 ms and 2500 ms gives 0. Math.abs turns a negative difference into a positive one.
		final long elapsedTimeMillis = Math.abs(System.currentTimeMillis() - startTimeMillis);
		// Drops any earlier pending launch so that only the newest one runs.
		cancelScheduledLaunch();
		launchTimer = new Timer();
		launchTimer.schedule(delayedLaunchTask = new SplashLaunchTask(this, otpRequired), elapsedTimeMillis > 2000 ? 0 : 2000 - elapsedTimeMillis);

	}

	class SplashLaunchTask extends TimerTask {
		
		final SplashActivity activity;
		final boolean otpRequired;
		
		SplashLaunchTask(SplashActivity activity, boolean otpRequired) {
			this.activity = activity;
			this.otpRequired = otpRequired;
		}
		
		@Override
		public void run() {
			// TimerTask runs on the timer's background thread, so the screen switch is posted to
			// the UI thread.
			activity.runOnUiThread(new SplashLaunchRunnable(this));
		}
		
		class SplashLaunchRunnable implements Runnable {
			
			final SplashLaunchTask task;
			
			SplashLaunchRunnable(SplashLaunchTask task) {
				this.task = task;
			}
			
			@Override
			public void run() {		
		        // The OTP screen clears the whole task, so nothing else remains behind it.
		        if (task.otpRequired || !task.activity.getApp().getProperties().isRegistered()) {
		        	final Intent intent = new Intent(task.activity, OTPActivity.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		        	task.activity.startActivity(intent);
		        	task.activity.finish();
		        } else {
					// With no active devices but some pending ones, the first pending device's
					// status is checked. The splash stays open to receive the result under request
					// code 1001.
					if (!DeviceManager.getInstance().hasDevices() && DeviceManager.getInstance().hasPendingDevices()) {
						final Intent intent = new Intent(task.activity, DeviceRegistrationPendingActivity.class);
						intent.putExtra("EXTRA_DEVICE", (Serializable) DeviceManager.getInstance().getPendingDevices().get(0));
						intent.putExtra("EXTRA_ONLY_CHECK_STATUS", true);
						task.activity.startActivityForResult(intent, 1001);
					} else if (!DeviceManager.getInstance().hasDevices()) {
						// Reset so that returning to the splash after registration runs init again
						// instead of launching straight away.
						initialized = false;
						task.activity.startActivity(new Intent(task.activity.getApp(), DeviceRegistrationActivity.class));
						task.activity.finish();
					} else {
						task.activity.startActivity(new Intent(new Intent(task.activity, HomeActivity.class)));
						final Intent intent = task.activity.getIntent();
						// Extras from the original launch, such as this pending intent and
						// campaign_id, survive the self-relaunch in onCreate because putExtras
						// copies them. The intent is sent after HomeActivity starts.
						final PendingIntent pendingIntent = intent.getParcelableExtra("EXTRA_PENDING_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send(task.activity, 0, new Intent().putExtra("campaign_id", intent.getStringExtra("campaign_id")));
							} catch (PendingIntent.CanceledException e) {
								LogWriter.logExceptionTag(Level.SEVERE, "Unable to execute pending intent", e, "SplashActivity");
							}
						} else {
							LogWriter.logDefault(Level.SEVERE, "Pending intent is NULL");
						}
						
						task.activity.finish();
					}
				}
			}
		}
	}
	
	void cancelScheduledLaunch() {
		try {
			if (launchTimer != null) {
				launchTimer.cancel();
				launchTimer = null;
			}
			// When no task was scheduled, delayedLaunchTask is null and the resulting exception is
			// caught and ignored. Timer and task are both cancelled so a queued run cannot fire.
			delayedLaunchTask.cancel();
			delayedLaunchTask = null;
		} catch (Exception e) {}
	}
		
	private void retryConnection() {
		// Without any active network the retry dialog is shown again without consuming an init
		// attempt.
		if (!isNetworkAvailable()) {
			showNoInternetDialog();
		} else {
			checkPlayServicesAndInit();
		}
	}
	
	/**
	 * Covers the root's visible area down to the top of the notification layout.
	 */
	protected Rect getLogoVisibleRect() {
		Rect rootRect = new Rect();
		rootLayout.getGlobalVisibleRect(rootRect);
		return new Rect(rootRect.left, rootRect.top, rootRect.right, notificationLayout.getTop());
	}

	protected String[] getSplashPoints() {
		return new String[] {
				(String) TextBundleManager.getInstance().getText2(R.string.splash_points_1),
				(String) TextBundleManager.getInstance().getText2(R.string.splash_points_2),
				(String) TextBundleManager.getInstance().getText2(R.string.splash_points_3),
				(String) TextBundleManager.getInstance().getText2(R.string.splash_points_4)};
	}

	protected void animateLogo(boolean toTop, Animator.AnimatorListener listener) {
		Rect parentRect = new Rect();
		rootLayout.getGlobalVisibleRect(parentRect);
		
		Rect logoRect = new Rect();
		logoLayout.getGlobalVisibleRect(logoRect);
		
		final ViewPropertyAnimator logoAnimator = logoLayout.animate();
		final long duration = 700;
		logoAnimator
			.setDuration(duration)
			.translationY(toTop ? 0 : -logoRect.top - logoRect.height() * 0.5f * 0.5f)
			.scaleXBy(toTop ? 0.5f : -0.5f)
			.scaleYBy(toTop ? 0.5f : -0.5f)
			.setInterpolator(new AccelerateInterpolator())
			.start();

		progressBar.animate().setDuration(duration).alpha(toTop ? 1 : 0).start();
		notificationLayout.animate().setDuration(duration).alpha(toTop ? 0 : 1).start();
		
		// Cross-fades the two background layers, whose alphas always sum to 255. Down runs layer 0
		// from 0 to 255, matching the start set in onCreate, and to-top runs it back.
		final ValueAnimator backgroundAnimator = ValueAnimator.ofInt(toTop ? new int[] {255, 0} : new int[] {0, 255});
		backgroundAnimator.setDuration(duration);
		backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				final int value = (Integer) valueAnimator.getAnimatedValue();
				backgroundDrawable.getDrawable(1).setAlpha(255 - value);
				backgroundDrawable.getDrawable(0).setAlpha(value);
			}
		});
		if (listener != null) {
			// The listener goes on the background animator, which has the same 700 ms duration, so
			// its end marks the end of the whole transition.
			backgroundAnimator.addListener(listener);
		}
		backgroundAnimator.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1000:
				// The user resolved the Play-services problem, so the whole check and init runs
				// again.
				if (resultCode == Activity.RESULT_OK) {
					retryConnection();
					break;
				}
				new CustomDialog.Builder()
					.setTitle(TextBundleManager.getInstance().getText2(R.string.GAPI_ERROR_TITLE))
					.setMessage(TextBundleManager.getInstance().getText2(R.string.GAPI_UNRESOLVABLE_ERROR) + " " + resultCode)
					.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
	        		.setCancelable(false) 
					.setClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.create(SplashActivity.this).show();
				break;
				
			case 1001:
				switch (resultCode) {
					// Result 1 discards the pending devices and routes again; result 2, cancel and
					// any other code finish the splash; RESULT_OK retries init.
					case 1:
						DeviceManager.getInstance().clearPendingDevices();
						launchNext();
						break;
							
					case 2:
						finish();
						break;
							
					case Activity.RESULT_OK:
						retryConnection();
						break;
							
					default:
						finish();
						break;
				}
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Stops a running init and any scheduled launch so no screen opens after the user leaves.
		if (initTask != null) {
			initTask.cancel(true);
		}
		cancelScheduledLaunch();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	// A rooted device returns here with no layout and no init.
    	if (isDeviceRooted()) {
    		return;
    	}
		
		// Any start without the launcher category closes the task's activities and restarts this
		// screen as a launcher entry in a new task. The original extras are carried over so later
		// routing still sees them.
		if (getIntent().getCategories() == null || !getIntent().getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
			this.finishAffinity();
			Intent i = new Intent(this, getClass());
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.putExtras(getIntent());
			this.startActivity(i);
			
			return;
		}
		
		if (savedInstanceState != null) {
			initialized = savedInstanceState.getBoolean("isInitialized");
		}
		
		// Already initialized in this process or saved state, so the UI is skipped and the launch
		// is scheduled at once.
		if (initialized) {
			launchNext();
			return;
		}

		backgroundDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.bg_splash);
		// Starts with layer 1 fully shown and layer 0 hidden; animateLogo cross-fades from this
		// state.
		backgroundDrawable.getDrawable(1).setAlpha(255);
		backgroundDrawable.getDrawable(0).setAlpha(0);
		getWindow().setBackgroundDrawable(backgroundDrawable);
		
		setContentView(R.layout.splash_activity);

		rootLayout = (ViewGroup) findViewById(R.id.splash_root_layout);
		logoLayout = (ViewGroup) findViewById(R.id.splash_logo_layout);
		progressBar = (ProgressBar) findViewById(R.id.splash_pbar);
		notificationLayout = (ViewGroup) findViewById(R.id.splash_notification_layout);
		
		((TextView) findViewById(R.id.splash_points_list_title)).setText(TextBundleManager.getInstance().getText2(R.string.splash_points_title));
		ListView pointsList = (ListView) findViewById(R.id.splash_points_list_view);
		pointsList.setAdapter(new ArrayAdapter<>(this, R.layout.splash_point_item, getSplashPoints()));

		// Starts the first attempt through the same path that Retry uses, so no network gives the
		// retry dialog without calling Play services.
		retryConnection();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer so a delayed launch cannot start screens from a destroyed activity.
		cancelScheduledLaunch();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isInitialized", initialized);
	}

}
