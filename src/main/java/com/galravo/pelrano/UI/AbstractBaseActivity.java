/*
 * Base activity for the app's screens. It locks them to portrait, switches the base context to the
 * language set in the app properties, and asks for missing permissions on start: required ones
 * first, optional ones after. On resume it runs an update check, and it shows a dialog that cannot
 * be cancelled for one error code sent over a local error broadcast. Subclasses turn on a one-time
 * tutorial overlay, a half-hourly greeting title, extra permissions or image capture by overriding
 * small hooks that default to off. Image capture goes from a camera permission request to a
 * chooser, then to decoding with downsampling in onActivityResult, and ends in onCaptureResult.
 * Fragment transactions given to handleTransaction wait in a queue while the activity is stopped
 * and run in order in onResumeFragments.
 */
package com.galravo.pelrano.UI;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calligraphy.AbstractCompatLayoutWrappingActivity;
import com.galravo.Data.Language;
import com.galravo.Protocol.BaseResponseError;
import com.galravo.Protocol.IConnection;
import com.galravo.UI.Activities.CustomDialog;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.CheckForUpdate;
import com.galravo.pelrano.Protocol.IAppErrorCodes;
import com.galravo.pelrano.R;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public abstract class AbstractBaseActivity extends AbstractCompatLayoutWrappingActivity implements IAppErrorCodes {

    private static final String LOG_TAG = AbstractBaseActivity.class.getSimpleName();
    /**
     * Name of the one preferences file that holds every activity's tutorial flag; each key is the
     * concrete activity class name, so each subclass tracks its own tutorial.
     */
    private static final String TUTORIAL_PREFERENCES = "tutorials";

    /**
     * True only when this class has not stored false and the subclass supplies a positive tutorial
     * layout id; a class with no stored key reads the default true, so a first visit shows the
     * tutorial.
     */
    protected boolean isToShowTutorial() {
        final SharedPreferences tutorialPreferences =
                getSharedPreferences(TUTORIAL_PREFERENCES, Context.MODE_PRIVATE);
        return tutorialPreferences.getBoolean(getClass().getName(), true) &&
                getTutorialLayoutResource() > 0;
    }

    protected void setShowTutorialPreference(boolean isShow) {
        final SharedPreferences tutorialPreferences =
                getSharedPreferences(TUTORIAL_PREFERENCES, Context.MODE_PRIVATE);
        tutorialPreferences.edit()
                .putBoolean(getClass().getName(), isShow)
                .apply();
    }

    /**
     * Detaches the overlay from the content frame and stores isToShowTutorialAgain(), false by
     * default, so the tutorial does not come back on the next creation. Clearing the field makes
     * later calls do nothing and lets onBackPressed fall through to normal back handling.
     */
    protected void removeTutorial() {
        if (mTutorialView != null) {
            ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))
                    .removeView(mTutorialView);
            setShowTutorialPreference(isToShowTutorialAgain());
            mTutorialView = null;
        }
    }

    /**
     * Clears the flags of all activities, so every tutorial shows again on its next creation.
     */
    public static void clearTutorialPreferences(Context context) {
        final SharedPreferences tutorialPreferences =
                context.getSharedPreferences(TUTORIAL_PREFERENCES, Context.MODE_PRIVATE);
        tutorialPreferences.edit()
                .clear()
                .apply();
    }

    /**
     * Checked in onStart; any entry not yet granted is requested in the first round, and a denial
     * of any of them leads to the closing dialog.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_PHONE_STATE,
    };

    /**
     * These codes tell apart the callbacks in onRequestPermissionsResult and onActivityResult; the
     * camera permission result leads to a chooser started with REQUEST_IMAGE_CAPTURE.
     */
    protected static final int PERMISSIONS_REQUEST_REQUIRED = 100;
    protected static final int PERMISSIONS_REQUEST_OPTIONAL = 101;
    protected static final int PERMISSIONS_REQUEST_CAMERA = 105;
    protected static final int REQUEST_IMAGE_CAPTURE = 200;

    /**
     * <p>
     * Called when an {@code ACTION_RESPONSE_ERROR} broadcast is received.
     * </p>
     * <p>
     * Use it to specify the error handling logic globally for the error,
     * instead of handling the error in the individual specific error
     * notification methods.
     * </p>
     *
     * @param errCode An error code, that determines the class of error
     */
    protected void onReceiveCommunicationError(int errCode) {
        // A screen that is already closing shows no dialog.
        if (isFinishing())
            return;
        switch (errCode) {
            // Only code 606 gets a reaction here; every other code, including the -1 used when the
            // broadcast carries no code, is ignored unless a subclass overrides this method.
            case 606: {
                // The dialog cannot be cancelled and its single button ends the process, so the
                // user cannot go on past this error.
                new CustomDialog.Builder()
                        .setBodyTextViewData(
                                TextBundleManager.getInstance().getByTextResourceID(R.string.global_critical_error)
                        )
                        .setNegativeButtonData(
                                TextBundleManager.getInstance().getByTextResourceID(R.string.close)
                        )
                        .setCancelable(false)
                        .setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        })
                        .build(this).show();
                break;
            }
        }
    }

    /**
     * Created in onStart when the greeting hook is on and cancelled in onStop, so one timer runs
     * per start/stop cycle.
     */
    private Timer mGreetingsTimer = null;

    /**
     * Filled on each start and read again in onRequestPermissionsResult to check the result count
     * and to start the optional round.
     */
    private ArrayList<String> requiredPermissions = null;
    private ArrayList<String> optionalPermissions = null;

    /**
     * Listens on the process-local broadcast manager from onCreate to onDestroy and forwards the
     * error code, or -1 if the extra is missing.
     */
    private final BroadcastReceiver mErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "ACTION_RESPONSE_ERROR")) {
                AbstractBaseActivity.this.onReceiveCommunicationError(
                        intent.getIntExtra("ERROR_CODE", -1)
                );
            }
        }
    };

    /**
     * Value that removeTutorial saves; returning true keeps the tutorial showing on every
     * creation.
     */
    protected boolean isToShowTutorialAgain() {
        return false;
    }

    /**
     * Layout id of the tutorial overlay; zero or less turns the tutorial off.
     */
    protected int getTutorialLayoutResource() {
        return 0;
    }

    /**
     * Non-null exactly while the overlay is attached; the back press and the overlay's click
     * listener test it to decide whether input goes to the tutorial.
     */
    private View mTutorialView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the app object; onDestroy removes the same component name, so
        // the two calls must stay paired.
        getApp().putLastActivityComponentName(getComponentName());
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Registered here and unregistered only in onDestroy, so error broadcasts still reach the
        // screen while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mErrorReceiver,
                new IntentFilter("ACTION_RESPONSE_ERROR"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the subclass's onCreate has set its content, so the overlay added to the
        // content frame sits on top of the screen's own views.
        if(isToShowTutorial()) {
            // Reuses an overlay that already exists instead of inflating a second one.
            if(mTutorialView == null) {
                mTutorialView = getApp().getWrappedLayoutInflater(this)
                        .inflate(getTutorialLayoutResource(), null);
                mTutorialView.setFocusable(true);
                mTutorialView.setFocusableInTouchMode(false);
                // Clickable so taps land on the overlay and do not reach the views under it.
                mTutorialView.setClickable(true);
            }
            mTutorialView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Same rule as the back press: a subclass that returns false from
                        // isToRemoveTutorialOnBackPress keeps the overlay until it calls
                        // removeTutorial itself.
                        if(mTutorialView != null && isToRemoveTutorialOnBackPress()) {
                            removeTutorial();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))
                    .addView(mTutorialView);

        }
    }

    /**
     * Read by both the overlay's click listener and onBackPressed to decide whether either one
     * dismisses the tutorial.
     */
    protected boolean isToRemoveTutorialOnBackPress() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApp().removeLastActivityComponentName(getComponentName());
        // Unregistering here keeps the broadcast manager from holding a reference to the destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mErrorReceiver);
    }

    /**
     * True from onResumeFragments until onStop; handleTransaction runs transactions at once only
     * while it is true.
     */
    private boolean isInFocus = false;

    @Override
    protected void onStop() {
        super.onStop();
        isInFocus = false;
        // Cancels and drops the greeting timer; onStart builds a new one because a cancelled Timer
        // cannot schedule new tasks.
        if(mGreetingsTimer != null) {
            mGreetingsTimer.cancel();
            mGreetingsTimer.purge();
            mGreetingsTimer = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // An activity launched with the exit extra goes straight to exitApplication and skips the
        // permission requests and the greeting timer.
        if (getIntent().getBooleanExtra(EXTRA_EXIT_APP, false)) {
            exitApplication();
            return;
        }
        else {
            // The splash screen is left out of the permission requests here and of the update
            // check in onResume.
            if (!(this instanceof SplashActivity)) {

                // Only permissions not yet granted are listed; when everything is granted both
                // lists are empty and no system dialog appears.
                requiredPermissions = prepareNonGrantedPermissions(REQUIRED_PERMISSIONS);
                optionalPermissions = prepareNonGrantedPermissions(getOptionalPermissions());

                // Required permissions go first. Optional ones are asked for here only when no
                // required one is missing; otherwise they follow in onRequestPermissionsResult
                // once all required ones are granted. Both requests are skipped while bit
                // 0x40000000 of the window's attribute flags is set.
                if (requiredPermissions.size() > 0 && (getWindow().getAttributes().flags & 0x40000000) == 0)
                    ActivityCompat.requestPermissions(this,
                            requiredPermissions.toArray(new String[requiredPermissions.size()]),
                            PERMISSIONS_REQUEST_REQUIRED);
                else if (optionalPermissions.size() > 0 && (getWindow().getAttributes().flags & 0x40000000) == 0)
                    ActivityCompat.requestPermissions(this,
                            optionalPermissions.toArray(new String[optionalPermissions.size()]),
                            PERMISSIONS_REQUEST_OPTIONAL);
            }
        }

        if(isToShowGreetingInTitle()) {
            // refresh the greeting in the title every 30 minutes
            mGreetingsTimer = new Timer("GreetingsTimer");
            // The period is 1000*60*30 = 1,800,000 ms with no initial delay, so the title is set
            // at once and then every half hour. The task runs on the Timer's own thread, so the
            // title change is posted to the UI thread.
            mGreetingsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Maps the hour to a greeting: 5–11 morning, 12–15 noon, 16–17
                            // afternoon, 18–21 evening, and 22–4 falls through to the night
                            // default; for example, 17:40 gives hour 17, which picks the afternoon
                            // string.
                            int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            int user_greeting = R.string.side_bar_greeting_night;
                            if (hr >= 5 && hr < 12)
                                user_greeting = R.string.side_bar_greeting_morning;
                            else if (hr >= 12 && hr < 16)
                                user_greeting = R.string.side_bar_greeting_noon;
                            else if (hr >= 16 && hr < 18)
                                user_greeting = R.string.side_bar_greeting_after_noon;
                            else if (hr >= 18 && hr < 22)
                                user_greeting = R.string.side_bar_greeting_evening;
                            setTitle(TextBundleManager.getInstance().getByTextResourceID(user_greeting));
                        }
                    });
                }
            }, 0, 1000*60*30);
        }
    }

    /**
     * Hook for subclasses that want the time-of-day greeting as their title; off by default.
     */
    protected boolean isToShowGreetingInTitle() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new update check starts on every resume, so coming back to the screen repeats the
        // check.
        if (!(this instanceof SplashActivity)) {
            final CheckForUpdate update = new CheckForUpdate(new IConnection<BaseResponseError, CheckForUpdate>() {
                @Override
                public void onConnectionStart(CheckForUpdate source) {
                }

                @Override
                public void onConnectionEnd(CheckForUpdate source) {
                    // The link may be empty; updateApplication then builds a store link from the
                    // package name.
                    final String link = source.getResponse().getUrl();
                    // A forced update wins over an optional one; its dialog cannot be cancelled,
                    // and its only button opens the link and then ends the process.
                    if (source.getResponse().isForceUpdate()) {
                        new CustomDialog.Builder()
                                .setTitleTextViewData(
                                        TextBundleManager.getInstance().getByTextResourceID(R.string.update_dialog_title)
                                )
                                .setBodyTextViewData(
                                        TextBundleManager.getInstance().getByTextResourceID(R.string.update_dialog_req_message)
                                )
                                .setPositiveButtonData(
                                        TextBundleManager.getInstance().getByTextResourceID(R.string.update_dialog_req_btn_positive)
                                )
                                .setCancelable(false)
                                .setClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateApplication(link, true);
                                        dialog.dismiss();
                                    }
                                })
                                .build(AbstractBaseActivity.this)
                                .show();
                    } else if (source.getResponse().isOptionalUpdate()) {
                        // The optional dialog can be dismissed; only the positive button opens the
                        // link, and the process keeps running.
                        new CustomDialog.Builder()
                                .setTitleTextViewData(
                                        TextBundleManager.getInstance().getByTextResourceID(R.string.update_dialog_title)
                                )
                                .setBodyTextViewData(
                                        TextBundleManager.getInstance().getByTextResourceID(R.string.update_dialog_op_message)
                                )
                                .setPositiveButtonData(
                                        TextBundleManager.getInstance().getByTextResourceID(R.string.update_dialog_op_btn_positive)
                                )
                                .setNegativeButtonData(
                                        TextBundleManager.getInstance().getByTextResourceID(R.string.update_dialog_op_btn_negative)
                                )
                                .setClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            updateApplication(link, false);
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .build(AbstractBaseActivity.this)
                                .show();
                    }
                }

                @Override
                public void onConnectionAborted(CheckForUpdate source) {
                }

                @Override
                public void onConnectionError(CheckForUpdate source, BaseResponseError response, Exception e) {
                }
            });
            // Errors and aborts are ignored, so a failed check shows nothing.
            update.connect();
        }
    }

    /**
     * Opens the update link in a new task; an empty link falls back to a market URI built from the
     * package that owns R.string.ok, which is the app's own package. When closeAfter is true, the
     * finally block ends the process even if no activity could handle the intent, because that
     * exception is swallowed.
     */
    private void updateApplication(String link, boolean closeAfter) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String url = link;
            if (TextUtils.isEmpty(url)) {
                url = "market://details?id=" + PelraNoApp.getInstance().getResources()
                        .getResourcePackageName(R.string.ok);
            }
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception ignored) {

        } finally {
            if (closeAfter)
                System.exit(0);
        }
    }

    /**
     * Returns, in input order, the entries not granted to this process; a null array, which an
     * override of getOptionalPermissions might return, yields an empty list.
     */
    private ArrayList<String> prepareNonGrantedPermissions(String[] permissions)
    {
        if (permissions == null)
            permissions = new String[0];

        ArrayList<String> items = new ArrayList<>();

        for (String permission : permissions) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                items.add(permission);
            }
        }

        return items;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera request always ends in a chooser for picking an image; a capture option is
        // added only when the single camera permission was granted, so after a denial the user can
        // still pick from storage.
        if(requestCode == PERMISSIONS_REQUEST_CAMERA) {
            final Intent getIntent = new Intent(Intent.ACTION_PICK);
            getIntent.setType("image/*");
            final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, getIntent);
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        new Parcelable[]{takePictureIntent});
            }
            startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
        }
        if (requestCode == PERMISSIONS_REQUEST_REQUIRED) {
            // Fewer results than were requested, as when the request is cancelled and the arrays
            // come back empty, counts as a denial.
            if (permissions.length < requiredPermissions.size()) {
                showPermissionsNotGrantedClosingDialog();
                return;
            } else
                for (int grantResult : grantResults)
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        // A single denied required permission shows the closing dialog and returns
                        // before the optional round.
                        showPermissionsNotGrantedClosingDialog();
                        return;
                    }
            // The optional round starts only after every required permission was granted.
            if (optionalPermissions.size() > 0)
                ActivityCompat.requestPermissions(this,
                        optionalPermissions.toArray(new String[optionalPermissions.size()]),
                        PERMISSIONS_REQUEST_OPTIONAL);
        }
    }

    /**
     * Kept so that repeated permission results do not stack a second dialog on one that is already
     * showing.
     */
    private Dialog mPermissionNotGrantedDialog = null;

    private void showPermissionsNotGrantedClosingDialog() {
        if(mPermissionNotGrantedDialog != null && mPermissionNotGrantedDialog.isShowing()) {
            return;
        }
        mPermissionNotGrantedDialog = new CustomDialog.Builder()
                .setTitleTextViewData(
                        R.string.permissions_error
                )
                .setBodyTextViewData(
                        R.string.permissions_not_granted
                )
                .setNegativeButtonData(
                        R.string.ok
                )
                .setPositiveButtonData(
                        R.string.permission_settings
                )
                .setCancelable(false)
                .setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings button opens this app's details page and clears the field,
                        // so a later denial can show the dialog again; the other button ends the
                        // process.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            dialog.dismiss();
                            mPermissionNotGrantedDialog = null;
                        } else
                            System.exit(0);
                    }
                })
                .build(this);
        mPermissionNotGrantedDialog.show();
    }

    @Override
    public View onWrapperCreatedView(View view, AttributeSet attrs) {
        // Each view made by the wrapping inflater goes through the app's popup factory, and
        // whatever the factory returns is used as the view.
        return getApp().getPopupFactory().onCreateView(view, attrs);
    }

    public PelraNoApp getApp() {
        return PelraNoApp.getInstance();
    }

    @Override
    public void onBackPressed() {
        // An attached tutorial takes the back press instead of the screen closing.
        if(mTutorialView != null && isToRemoveTutorialOnBackPress()) {
            removeTutorial();
        } else {
            try {
                // Exceptions from the default back handling are logged instead of stopping the
                // app.
                super.onBackPressed();
            } catch (Exception e) {
                VayoLog.log(Level.SEVERE, "Some severe internal firmware exception", e);
            }
        }
    }

    private Uri createTempImageFile() {
        try {
            final File photo=new File(getFilesDir(), TMP_CAMERA_FILE_NAME);
            if (photo.exists()){
                photo.delete();
            }
            openFileOutput(TMP_CAMERA_FILE_NAME, Context.MODE_PRIVATE).close();
            return Uri.fromFile(photo);
        } catch (Exception ignored) {
            VayoLog.log(Level.WARNING, "Unable to create tmp camera file", LOG_TAG);
        }
        return null;
    }

    private static final String TMP_CAMERA_FILE_NAME = "~cam_image";

    protected void dispatchTakePictureIntent() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                PERMISSIONS_REQUEST_CAMERA);
    }

    /**
     * Upper bound in pixels for each side of a decoded picked or captured image; see
     * calculateSampleSize.
     */
    private static int IMAGE_SIZE = 400;

    /**
     * Opens the file only to read its bounds and closes the stream in finally; a missing file
     * throws FileNotFoundException to the caller.
     */
    private BitmapFactory.Options calculateSampleSize(File file) throws FileNotFoundException {
        InputStream inputStream = null;
        try {
            return calculateSampleSize(inputStream = new FileInputStream(file));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads only the image bounds, then doubles the sample size until each side divided by it is
     * at most IMAGE_SIZE. Example: for 1600x1200, the width is 1600 at 1, 800 at 2 and 400 at 4,
     * so inSampleSize is 4 and the image decodes at about 400x300. Bounds that are not positive
     * leave the sample at 1. The stream is used up, so decoding the pixels needs a fresh one.
     */
    private BitmapFactory.Options calculateSampleSize(InputStream inputStream) {
        BitmapFactory.Options resultBitmapOptions = new BitmapFactory.Options();
        resultBitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, resultBitmapOptions);
        int width = resultBitmapOptions.outWidth,
                height = resultBitmapOptions.outHeight,
                inSampleSize = 1;
        while (width/inSampleSize > IMAGE_SIZE || height/inSampleSize > IMAGE_SIZE)
            inSampleSize <<= 1;
        resultBitmapOptions.inSampleSize = inSampleSize;
        // Switched back off so the caller's real decode with these options returns pixels.
        resultBitmapOptions.inJustDecodeBounds = false;
        return resultBitmapOptions;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful REQUEST_IMAGE_CAPTURE result is handled. The picture is looked for in
        // order: a bitmap under the "data" extra, then the returned content URI, then the
        // temporary camera file.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            try {
                Bundle extras = data.getExtras();
                if (extras != null)
                    bitmap = (Bitmap) extras.get("data");
                if (bitmap == null) {
                    if (data.getData() != null) {
                        // obtain picture aspects
                        InputStream inputStream = null, assistantStream = null;
                        // Two streams on the same URI: the bounds pass uses up one, and the other
                        // supplies the pixels.
                        try {
                            inputStream = getContentResolver()
                                    .openInputStream(data.getData());
                            assistantStream = getContentResolver()
                                    .openInputStream(data.getData());
                            bitmap = BitmapFactory.decodeStream(inputStream, null,
                                    calculateSampleSize(assistantStream));
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (assistantStream != null) {
                                try {
                                    assistantStream.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                        try {
                            // The decoded bitmap is passed with its URI to
                            // Utils.rotateImageIfRequired; if that throws, the unrotated bitmap is
                            // kept and a warning is logged.
                            bitmap = Utils.rotateImageIfRequired(bitmap, this, data.getData());
                        } catch (Exception e) {
                            VayoLog.log(Level.WARNING, "#1 Unable to modify orientation ", e, LOG_TAG);
                        }
                    } else {
                        // With neither a bitmap extra nor a URI, the image is read from
                        // TMP_CAMERA_FILE_NAME in the app's files directory.
                        File photo = new File(getFilesDir(), TMP_CAMERA_FILE_NAME);
                        Bitmap takenPhoto = BitmapFactory.decodeFile(photo.getPath(), calculateSampleSize(photo));
                        bitmap = takenPhoto;
                    }
                }
            } catch (Exception e) {
                // Any failure, including a null result intent, is logged and leaves bitmap null.
                VayoLog.log(Level.WARNING,
                        "Unable to get image from intent: "+ com.galravo.utils.Utils.intentToString(data),
                        e, LOG_TAG);
            }
            // Called for every successful result even when no image could be decoded, so overrides
            // must accept null.
            onCaptureResult(bitmap);
        }
    }

    protected void onCaptureResult(Bitmap data) {

    }

    /**
     * Permissions a subclass asks for after the required set; none by default.
     */
    protected String[] getOptionalPermissions() {
        return new String[0];
    }

    /**
     * The home screen just finishes. Any other screen starts HomeActivity with
     * FLAG_ACTIVITY_CLEAR_TOP and the exit extra, which closes the screens above it in the back
     * stack; the home screen's onStart then reads the extra and finishes too.
     */
    protected void exitApplication() {
        if (this instanceof HomeActivity)
            finish();
        else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_EXIT_APP, true);
            startActivity(intent);
        }
    }

    /**
     * Intent boolean extra that asks the activity to exit the application.
     */
    private static final String EXTRA_EXIT_APP = "EXTRA_EXIT_APP";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so all of this activity's resources use the chosen language.
        super.attachBaseContext(updateBaseContextLocale(newBase));
    }

    private Context updateBaseContextLocale(Context context) {
        // A null or System language keeps the device locale; otherwise the language name becomes a
        // Locale, which is also set as the JVM default so locale-dependent formatting follows it.
        Language language = getApp().getProperties().getLanguage();
        // Default system (device) context
        if (language == null || language == Language.System)
            return context;
        Locale locale = new Locale(language.getName());
        Locale.setDefault(locale);
        // API 24 and above get a new configuration context; older versions update the shared
        // Resources in place and keep the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }
        return updateResourcesLocaleLegacy(context, locale);
    }

    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Deferred work that needs the activity; handle is called with this activity once it is
     * resumed.
     */
    public static abstract class VFragmentTransaction {
        protected abstract  void handle(FragmentActivity activity);
    }

    /**
     * Runs the transaction at once while isInFocus and queues it otherwise; onResumeFragments
     * drains the queue in first-in, first-out order.
     */
    protected void handleTransaction(VFragmentTransaction transaction) {
        if (isInFocus)
            transaction.handle(this);
        else
            transactions.add(transaction);
    }

    private Queue<VFragmentTransaction> transactions = new LinkedList<>();

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Set before draining, so a queued transaction that calls handleTransaction again runs at
        // once instead of going back into the queue.
        isInFocus = true;
        VFragmentTransaction transaction;
        while ((transaction = transactions.poll()) != null)
            transaction.handle(this);
    }
}
