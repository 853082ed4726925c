/*
 * Shared base for the app's screens that ties several behaviors to the activity lifecycle. On
 * start it requests missing required permissions, then optional ones, and
 * onRequestPermissionsResult either moves on to the optional round or shows a blocking settings
 * dialog; on each resume it runs an update check that can show forced or recommended update
 * dialogs. It also lays a tutorial layout over the content once per class, with state kept in the
 * "tutorials" preferences, and turns camera or gallery results into a downsampled Bitmap handed to
 * onImageReady. PendingAction objects are queued until onResumeFragments, and a local broadcast
 * receiver, registered in onCreate and removed in onDestroy, routes response errors to
 * showErrorDialog.
 */
package activity;

import android.Manifest.permission;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelephone.car_obd.R;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.TransactionError;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.CheckForUpdate;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.InputUtils;

import app.dialog.CustomDialog.Builder;
import app.locale.Language2;

import logging.LocaleContextWrapper;
import logging.LogFormatUtils;
import logging.LogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public abstract class BaseActivity extends base.BaseActivity {
	/**
	 * Request codes tell apart the results reaching onRequestPermissionsResult and
	 * onActivityResult: 100 is the required-permission round, 101 the optional round, 105 the
	 * camera permission and 200 the picked photo.
	 */
	private static final int REQUEST_GPS_AND_INTERNET = 100;
	private static final int REQUEST_GPS_AND_INTERNET_EXTRA = 101;
	private static final int REQUEST_CAMERA_PERMISSION = 105;
	private static final int REQUEST_SINGLE_PHOTO = 200;

	/**
	 * Built once when the class loads, so the SDK check and the manifest filtering run a single
	 * time per process.
	 */
	private static final String[] requiredPermissions = buildRequiredPermissions();

	/**
	 * Upper bound in pixels for each side of a decoded image; decodeSampleOptions keeps doubling
	 * the sample size until both sides fit.
	 */
	private static int maxBitmapSize = 400;
	private Timer greetingTimer = null;
	/**
	 * Filled in onStart and read in onRequestPermissionsResult; they stay null for SplashActivity
	 * and whenever isDeviceRooted returns true, because onStart returns before assigning them.
	 */
	private ArrayList<String> missingPermissions = null;
	private ArrayList<String> optionalPermissions = null;

	/**
	 * Returns the permissions this process does not hold, in input order; a null array counts as
	 * empty and null entries are skipped, so the result is never null.
	 */
	private ArrayList<String> filterUngranted(String[] permissions) {
		if (permissions == null) {
			permissions = new String[0];
		}
		ArrayList<String> result = new ArrayList<String>();
		for (String permission : permissions) {
			if (permission != null && checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				result.add(permission);
			}
		}
		return result;
	}

	/**
	 * The candidate list depends on the SDK level: from 33 on, the notification and media-image
	 * permissions replace the external-storage pair.
	 */
	private static String[] buildRequiredPermissions() {
		ArrayList<String> permissions = new ArrayList<>();
		permissions.add(permission.ACCESS_COARSE_LOCATION);
		permissions.add(permission.INTERNET);
		permissions.add(permission.ACCESS_FINE_LOCATION);
		permissions.add(permission.WAKE_LOCK);
		permissions.add(permission.READ_PHONE_STATE);
		if (Build.VERSION.SDK_INT >= 33) {
			permissions.add(permission.POST_NOTIFICATIONS);
			permissions.add(permission.READ_MEDIA_IMAGES);
		} else {
			permissions.add(permission.READ_EXTERNAL_STORAGE);
			permissions.add(permission.WRITE_EXTERNAL_STORAGE);
		}

		try {
			String[] requestedPermissions = PelraNoApp.getInstance2().getPackageManager()
					.getPackageInfo(PelraNoApp.getInstance2().getPackageName(), PackageManager.GET_PERMISSIONS)
					.requestedPermissions;
			// retainAll drops any candidate the manifest does not declare, so undeclared
			// permissions are never requested; if the lookup throws or declares nothing, the full
			// candidate list is kept.
			if (requestedPermissions != null && requestedPermissions.length > 0) {
				permissions.retainAll(Arrays.asList(requestedPermissions));
			}
		} catch (Exception e) {
		}

		return permissions.toArray(new String[0]);
	}

	private Dialog permissionDialog = null;
	private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any code other than 606 reaching showErrorDialog, including the -1 default for a
			// missing extra, produces no dialog.
			if (TextUtils.equals(intent.getAction(), "ACTION_RESPONSE_ERROR")) {
				showErrorDialog(intent.getIntExtra("ERROR_CODE", -1));
			}
		}
	};

	/**
	 * Returns the application's isAdsAllowed flag; when it is true, onStart skips permissions and
	 * the greeting timer and onPostCreate skips the tutorial.
	 */
	protected boolean isDeviceRooted() {
		return PelraNoApp.getInstance2().isAdsAllowed();
	}

	private void showPermissionDialog() {
		// Prevents stacking a second dialog when several results are denied in a row.
		if (permissionDialog != null && permissionDialog.isShowing()) {
			return;
		}

		permissionDialog =
			new Builder()
				.setTitleResId(R.string.permissions_error)
				.setMessageResId(R.string.permissions_not_granted)
				.setNegativeButtonResId(R.string.ok)
				.setPositiveButtonResId(R.string.permission_settings)
				.setCancelable(false)
				.setClickListener(
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivity(intent);
								dialog.dismiss();
								// Clearing the field lets a later denial build a new dialog after
								// returning from settings.
								permissionDialog = null;
							} else {
								// Any other button terminates the whole process, not just this
								// activity.
								System.exit(0);
							}
						}
					})
				.create(BaseActivity.this);

		permissionDialog.show();
	}

	protected boolean isTutorialDismissible() {
		return true;
	}

	protected boolean showsGreeting() {
		return false;
	}

	/**
	 * True until saveTutorialSeen stores a value under this concrete class name, and only when the
	 * subclass supplies a positive layout id; for example, a screen returning a layout with
	 * nothing stored reads the default true and shows the tutorial.
	 */
	protected boolean shouldShowTutorial() {
		return getSharedPreferences("tutorials", MODE_PRIVATE).getBoolean(getClass().getName(), true)
				&& getTutorialLayoutId() > 0;
	}

	private View tutorialOverlay = null;

	/**
	 * Zero means no tutorial, which keeps shouldShowTutorial false.
	 */
	protected int getTutorialLayoutId() {
		return 0;
	}

	/**
	 * Value stored on dismissal; with the default false, shouldShowTutorial then returns false so
	 * the tutorial is not shown again, while a subclass returning true keeps it showing on every
	 * creation.
	 */
	protected boolean isTutorialSeenDefault() {
		return false;
	}

	/**
	 * Called by onActivityResult for every successful photo result, with null when no image could
	 * be decoded.
	 */
	protected void onImageReady(final Bitmap image) {
	}

	private void openMarketOrUpdate(String updateUrl, boolean exit) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// An empty URL falls back to the store page for the package that owns the app's
			// resources.
			if (TextUtils.isEmpty(updateUrl)) {
				intent.setData(
						Uri.parse("market://details?id=" + PelraNoApp.getInstance2().getResources().getResourcePackageName(R.string.ok)));

			} else {
				intent.setData(Uri.parse(updateUrl));
			}
			startActivity(intent);
		} catch (Exception ignored) {
		} finally {
			// With exit set, the process ends even when starting the activity failed, since the
			// exception is swallowed before the finally block runs.
			if (exit) {
				System.exit(0);
			}
		}
	}

	/**
	 * Opens the file only to compute sample options; the stream is closed here, so the caller must
	 * decode the pixels again by path.
	 */
	private BitmapFactory.Options readBoundsFromFile(File source) throws FileNotFoundException {
		InputStream in = null;

		try {
			in = new FileInputStream(source);
			return decodeSampleOptions(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * The bounds-only decode consumes the stream, so callers use a separate stream or re-read the
	 * file for the pixels.
	 */
	private BitmapFactory.Options decodeSampleOptions(InputStream in) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);

		int sampleSize = 1;
		// Example with a 1600x1200 image: sample 1 gives 1600 wide, 2 gives 800, 4 gives 400x300,
		// which fits, so inSampleSize is 4. If the bounds decode fails, both sizes stay at -1 and
		// the loop stops at 1.
		while (true) {
			if (options.outHeight / sampleSize <= maxBitmapSize) {
				if (options.outWidth / sampleSize <= maxBitmapSize) {
					break;
				}
			}
			sampleSize = sampleSize << 1;
		}

		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return options;
	}

	protected void saveTutorialSeen(boolean seen) {
		// Keyed by the concrete class name, so each subclass tracks its own tutorial; apply writes
		// asynchronously.
		getSharedPreferences("tutorials", MODE_PRIVATE).edit().putBoolean(getClass().getName(), seen).apply();
	}

	protected void dismissTutorial() {
		if (tutorialOverlay != null) {
			((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).removeView(tutorialOverlay);
			saveTutorialSeen(isTutorialSeenDefault());
			// Nulling the field makes back presses and overlay clicks fall through to normal
			// handling afterwards.
			tutorialOverlay = null;
		}
	}

	/**
	 * Optional permissions, requested only after every required one is granted; none by default.
	 */
	protected String[] getExtraPermissions() {
		return new String[0];
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Properties may be null this early in the lifecycle. In that case the system locale is used
		// and the base context is kept unwrapped.
		Language2 language = getApp().getProperties() != null ? getApp().getProperties().getLanguage() : Language2.System;
		// Wrapping happens before calling super, so resources this activity resolves use the
		// chosen locale.
		Context finalContext = language == Language2.System ? base : LocaleContextWrapper.wrap(base, new Locale(language.getCode()));
		super.attachBaseContext(finalContext);
	}

	@Override
	public View onCreateView2(View parent, AttributeSet attrs) {
		// View creation goes through the application's inflater factory, as in BaseFragment.
		return getApp().getInflaterFactory().onViewCreated(parent, attrs);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_SINGLE_PHOTO && resultCode == RESULT_OK) {
			Bitmap imgData = null;
			try {
				Bundle extras = data.getExtras();
				if (extras != null) {
					imgData = (Bitmap) extras.get("data");
				}

				// Three sources are handled: a Bitmap in the "data" extra, the file "~cam_image"
				// in app storage when there is neither a Bitmap nor a URI, and a content URI
				// otherwise.
				if (imgData == null && data.getData() == null) {
					File source = new File(getFilesDir(), "~cam_image");
					BitmapFactory.Options options = readBoundsFromFile(source);
					imgData = BitmapFactory.decodeFile(source.getPath(), options);
				} else if (imgData == null) {
					InputStream imgIn = null;
					InputStream optionsIn = null;
					try {
						imgIn = getContentResolver().openInputStream(data.getData());
						// Two streams are opened on the same URI because the bounds pass in
						// decodeSampleOptions consumes one of them.
						optionsIn = getContentResolver().openInputStream(data.getData());
						imgData = BitmapFactory.decodeStream(imgIn, null, decodeSampleOptions(optionsIn));
					} finally {
						if (imgIn != null) {
							try {
								imgIn.close();
							} catch (IOException ignored) {
							}
						}
						if (optionsIn != null) {
							try {
								optionsIn.close();
							} catch (IOException ignored) {
							}
						}
					}
					// An orientation failure is only logged, and the decoded but unrotated bitmap
					// is kept.
					try {
						imgData = InputUtils.correctOrientation(imgData, this, data.getData());
					} catch (Exception e) {
						LogWriter.logExceptionTag(java.util.logging.Level.WARNING, "#1 Unable to modify orientation ", e,
								"AbstractBaseActivity");
					}
				}
			} catch (Exception e) {
				LogWriter.logExceptionTag(Level.WARNING, "Unable to get image from intent: " + LogFormatUtils.intentToString(data), e,
						"AbstractBaseActivity");
			}

			onImageReady(imgData);
		}
	}

	@Override
	public void onBackPressed() {
		// While a dismissible tutorial is shown, back only closes it; exceptions from the default
		// handling are logged rather than rethrown.
		if (tutorialOverlay != null && isTutorialDismissible()) {
			dismissTutorial();
		} else {
			try {
				super.onBackPressed();
			} catch (Exception e) {
				LogWriter.logException(Level.SEVERE, "Some severe internal firmware exception", e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with removeComponent in onDestroy.
		getApp().pushComponent(getComponentName());

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Unregistered in onDestroy; without that the receiver would keep referencing a destroyed
		// activity.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, new IntentFilter("ACTION_RESPONSE_ERROR"));

		// When the application's isAdsAllowed flag is true, a non-cancelable dialog is shown whose
		// only button calls exitApp and then finishes this activity.
		if (PelraNoApp.getInstance2().isAdsAllowed()) {
			new Builder()
					.setMessage(TextBundleManager.getInstance().getText2(R.string.device_rooted_dialog_message))
					.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.close))
					.setCancelable(false)
					.setClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							exitApp();
							finish();
						}
					})
					.create(this)
					.show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApp().removeComponent(getComponentName());
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
	}

	protected void showErrorDialog(int errorCode) {
		if (isFinishing()) {
			return;
		}

		// Only code 606 leads to a dialog, and its button terminates the process.
		if (errorCode == 606) {
			new Builder().setMessage(TextBundleManager.getInstance().getText2(R.string.global_critical_error))
					.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.close))
					.setCancelable(false)
					.setClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					})
					.create(this)
					.show();

		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (isDeviceRooted()) {
			return;
		}

		// The overlay is inflated once and reused if this runs again with the field still set;
		// being clickable, it takes taps that would otherwise reach the views beneath it.
		if (shouldShowTutorial()) {
			if (tutorialOverlay == null) {
				tutorialOverlay = getApp().getInflater(this).inflate(getTutorialLayoutId(), null);
				tutorialOverlay.setFocusable(true);
				tutorialOverlay.setFocusableInTouchMode(false);
				tutorialOverlay.setClickable(true);
			}

			tutorialOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (tutorialOverlay != null && isTutorialDismissible()) {
							dismissTutorial();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).addView(tutorialOverlay);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The picker chooser is always launched; camera capture is only offered as an extra choice
		// when the single camera permission was granted.
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			Intent selectPhotoIntent = new Intent(Intent.ACTION_PICK);
			selectPhotoIntent.setType("image/*");
			Intent chooser = new Intent(Intent.ACTION_CHOOSER);
			chooser.putExtra(Intent.EXTRA_INTENT, selectPhotoIntent);
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE) });
			}
			startActivityForResult(chooser, REQUEST_SINGLE_PHOTO);
		}
		if (requestCode == REQUEST_GPS_AND_INTERNET) {
			// Fewer results than requested, such as an interrupted request returning empty arrays,
			// counts as a denial.
			if (permissions.length < missingPermissions.size()) {
				showPermissionDialog();
				return;
			} else {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						showPermissionDialog();
						return;
					}
				}
			}
			// Reached only when every required permission was granted, so the optional round
			// follows the required one; results for 101 get no handling here.
			if (optionalPermissions.size() > 0) {
				ActivityCompat.requestPermissions(BaseActivity.this, optionalPermissions.toArray(new String[optionalPermissions.size()]),
						REQUEST_GPS_AND_INTERNET_EXTRA);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume except on SplashActivity starts a new update check.
		if (this instanceof SplashActivity) {
			return;
		}
		new CheckForUpdate(new ConnectionListener<TransactionError, CheckForUpdate>() {

			@Override
			public void onConnectionAborted(CheckForUpdate socket) {
			}

			@Override
			public void onConnectionEnd(CheckForUpdate socket) {
				final String updateUrl = socket.getResponse().getUrl();
				// A forced update gets a non-cancelable dialog that opens the store or URL and
				// then exits; a recommended one can be cancelled, and only its positive button
				// opens the link, without exiting.
				if (socket.getResponse().isForceUpdate()) {
					new Builder()

							.setTitle(TextBundleManager.getInstance().getText2(R.string.update_dialog_title))
							.setMessage(TextBundleManager.getInstance().getText2(R.string.update_dialog_req_message))
							.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.update_dialog_req_btn_positive))
							.setCancelable(false)
							.setClickListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openMarketOrUpdate(updateUrl, true);
									dialog.dismiss();
								}
							})
							.create(BaseActivity.this)
							.show();
				} else if (socket.getResponse().isRecommendedUpdate()) {
					new Builder()
							.setTitle(TextBundleManager.getInstance().getText2(R.string.update_dialog_title))
							.setMessage(TextBundleManager.getInstance().getText2(R.string.update_dialog_op_message))
							.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.update_dialog_op_btn_positive))
							.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.update_dialog_op_btn_negative))
							.setClickListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										openMarketOrUpdate(updateUrl, false);
									}
									dialog.dismiss();
								}
							})
							.create(BaseActivity.this)
							.show();
				}
			}

			@Override
			public void onConnectionError(CheckForUpdate socket, TransactionError response, Exception e) {
			}

			@Override
			public void onConnectionStart(CheckForUpdate socket) {
			}
		}).start2();
	}

	/**
	 * resumed turns true in onResumeFragments and false in onStop, so actions posted between pause
	 * and stop still run at once.
	 */
	private Queue<PendingAction> pendingActions = new LinkedList<>();
	private boolean resumed = false;

	/**
	 * Runs the action now if resumed, otherwise queues it for the next onResumeFragments.
	 */
	protected void runWhenResumed(PendingAction pendingAction) {
		if (resumed) {
			pendingAction.execute(BaseActivity.this);
		} else {
			pendingActions.add(pendingAction);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		resumed = true;
		// Every action queued while the activity was not resumed runs now, in order.
		PendingAction action;
		while ((action = pendingActions.poll()) != null) {
			action.execute(BaseActivity.this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// HomeActivity receives this extra from exitApp, and exitApp then finishes it.
		if (getIntent().getBooleanExtra("EXTRA_EXIT_APP", false)) {
			exitApp();
			return;
		}

		if (isDeviceRooted()) {
			return;
		}

		if (!(this instanceof SplashActivity)) {
			missingPermissions = filterUngranted(requiredPermissions);
			optionalPermissions = filterUngranted(getExtraPermissions());

			ArrayList<String> allPermissions = new ArrayList<>(missingPermissions);
			allPermissions.addAll(optionalPermissions);

			// permissions are only requested while window flag 0x40000000 is not set
			if (missingPermissions.size() > 0 && (getWindow().getAttributes().flags & 0x40000000) == 0) {
				// Required permissions go first; the optional round is only requested here when
				// none are missing, otherwise it follows a fully granted required round.
				ActivityCompat.requestPermissions(BaseActivity.this, missingPermissions.toArray(new String[missingPermissions.size()]),
						REQUEST_GPS_AND_INTERNET);
			} else if (optionalPermissions.size() > 0 && (getWindow().getAttributes().flags & 0x40000000) == 0) {
				ActivityCompat.requestPermissions(BaseActivity.this, optionalPermissions.toArray(new String[optionalPermissions.size()]),
						REQUEST_GPS_AND_INTERNET_EXTRA);
			}
		}

		if (showsGreeting()) {
			// The task fires at once, then every 1000 * 60 * 30 = 1,800,000 ms (30 minutes); work
			// is posted to the UI thread because Timer runs its own thread.
			greetingTimer = new Timer("GreetingsTimer");
			greetingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Calendar now = Calendar.getInstance();
							int hasFocusMessage;
							int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
							// Hours 5–11 give morning, 12–15 noon, 16–17 afternoon, 18–21 evening
							// and 22–4 night; for example, 17:30 gives hour 17, which is
							// afternoon.
							if (hourOfDay >= 5 && hourOfDay < 12) {
								hasFocusMessage = R.string.side_bar_greeting_morning;
							} else if (hourOfDay >= 12 && hourOfDay < 16) {
								hasFocusMessage = R.string.side_bar_greeting_noon;
							} else if (hourOfDay >= 16 && hourOfDay < 18) {
								hasFocusMessage = R.string.side_bar_greeting_after_noon;
							} else if (hourOfDay >= 18 && hourOfDay < 22) {
								hasFocusMessage = R.string.side_bar_greeting_evening;
							} else {
								hasFocusMessage = R.string.side_bar_greeting_night;
							}
							BaseActivity.this.setTitle(TextBundleManager.getInstance().getText2(hasFocusMessage));
						}
					});
				}
			}, 0, 1000 * 60 * 30);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;

		// Cancelling stops title updates while stopped; onStart creates a new timer.
		if (greetingTimer != null) {
			greetingTimer.cancel();
			greetingTimer.purge();
			greetingTimer = null;
		}
	}

	protected void requestCameraPermission() {
		// The result comes back to onRequestPermissionsResult, which opens the picker whether or
		// not the permission was granted.
		ActivityCompat.requestPermissions(BaseActivity.this, new String[] { permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
	}

	/**
	 * Other screens start HomeActivity with CLEAR_TOP and the exit extra, which removes activities
	 * above it in the task and makes its onStart call exitApp again, where it finishes itself.
	 */
	protected void exitApp() {
		if (this instanceof HomeActivity) {
			finish();
		} else {
			Intent startHome = new Intent(this, HomeActivity.class);
			startHome.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
			);
			startHome.putExtra("EXTRA_EXIT_APP", true);
			startActivity(startHome);
		}
	}

	public PelraNoApp getApp() {
		return PelraNoApp.getInstance2();
	}

	/**
	 * Work deferred through runWhenResumed; it receives this activity when it runs.
	 */
	public static abstract class PendingAction {
		protected abstract void execute(FragmentActivity activity);
	}

}
