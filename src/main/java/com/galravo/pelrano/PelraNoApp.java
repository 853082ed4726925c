/*
 * Application object that owns the app-wide state: the application config, the merged settings
 * transport, current measurements, messages, the car manufacturer list, the stack of active
 * components and the cached ads decision. onCreate stores the instance in instance2 first, and the
 * static helpers and EncryptedPrefsHolder reach the app only through getInstance2, so they need
 * onCreate to have run. State is persisted in three places: the plain "default_prefs" file (config
 * JSON and ads flag), an encrypted preferences file, and the private "car_manuf_v2" JSON file.
 * Several getters return an empty object rather than null, and the config, settings, manufacturer
 * and component accessors are synchronized on the app.
 */
package com.galravo.pelrano;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import activity.SplashActivity;
import app.config.CommonApplication;
import app.dialog.CustomDialog;
import inflater.InflaterFactory;
import inflater.ThemedInflater;
import app.locale.Language2;
import logging.LogWriter;
import support.AdsChecker;
import support.AppProperties;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.ApplicationConfig;
import com.galravo.pelrano.Model.CarManufacturers;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.Messages;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.Authentication.AuthCallback;
import com.galravo.pelrano.Protocol.Authentication.AuthFactory;
import com.galravo.pelrano.Protocol.Authentication.AuthorizationResult;
import com.galravo.pelrano.Protocol.Authentication.TokenRequest;
import com.galravo.pelrano.Protocol.Language;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.UI.OTP.OTPActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

public class PelraNoApp extends CommonApplication<PelraNoApp, AppSettings, AppProperties> {

    /**
     * Receives the resolved upsale URL from resolveUpsaleUrl, or null when it could not be built.
     */
    public interface UrlCallback {
        void onResult(String url);
    }

    /**
     * Gson that only reads and writes fields marked with Expose; used for the manufacturers file.
     */
    private static Gson createGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * Lazily creates one encrypted SharedPreferences for "default_encrypted_prefs". If opening it
     * fails, the file is deleted and opened once more, so everything stored in it is lost; a
     * second failure becomes a RuntimeException thrown out of getInstance.
     */
    protected static class EncryptedPrefsHolder {
        private static EncryptedPrefsHolder instance;
        EncryptedPrefsHolder() {
            try {
                initEncryptedPrefs(getInstance2(), "default_encrypted_prefs");
            } catch (Exception e) {
                deleteLegacyPrefs(getInstance2(), "default_encrypted_prefs");
                try {
                    initEncryptedPrefs(getInstance2(), "default_encrypted_prefs");
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            }
        }
        /**
         * Synchronized so concurrent first callers build only one holder; the constructor needs
         * getInstance2 to be non-null already.
         */
        protected static synchronized EncryptedPrefsHolder getInstance() {
            if (instance == null) {
                instance = new EncryptedPrefsHolder();
            }
            return instance;
        }
        private SharedPreferences prefs = null;
        private void initEncryptedPrefs(Context context, String prefsFileName) throws IOException, GeneralSecurityException {
            if (prefs == null) {
                // The master key is kept by MasterKey in the Android keystore; preference keys are
                // encrypted with AES256_SIV and values with AES256_GCM.
                MasterKey.Builder keyBuilder = new MasterKey.Builder(context);
                MasterKey.KeyScheme keyScheme = MasterKey.KeyScheme.AES256_GCM;
                MasterKey mainKey = keyBuilder.setKeyScheme(keyScheme).build();

                prefs = EncryptedSharedPreferences.create(
                        context,
                        prefsFileName,
                        mainKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            }
        }
        private boolean deleteLegacyPrefs(Context context, String prefsFileName) {
            // From API 24 the platform deletes the file itself; older versions clear the entries
            // first and then delete the XML file from the app's shared_prefs directory, returning
            // whether that delete succeeded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return context.deleteSharedPreferences(prefsFileName);
            }

            SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            prefs.edit().clear().apply();

            File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            File sharedPreferencesFile = new File(prefsDir, prefsFileName + ".xml");
            return sharedPreferencesFile.delete();
        }

        public SharedPreferences getPreferences() {
            return prefs;
        }
    }

    /**
     * Set in onCreate; null before the Application has been created.
     */
    private static PelraNoApp instance2;
    public static PelraNoApp getInstance2() {
        return instance2;
    }

    /**
     * Atomic references let readers take the current measurements and config without locking.
     */
    private AtomicReference<Measurement[]> measurements;
    private AppSettingsTransport appSettingsTransport;
    private AtomicReference<ApplicationConfig> appConfig;
    private CarManufacturers manufacturers;
    private Messages messages;


    // Stack of active components; the top one is the current component
    private Stack<ComponentName> componentStack;


    public PelraNoApp() {
        super();
        //noinspection unchecked
        measurements = new AtomicReference(new Measurement[0]);
        appSettingsTransport = null;
        appConfig = new AtomicReference<>();
        manufacturers = null;
        messages = null;
        componentStack = new Stack<>();
    }

    /**
     * Reads the manufacturer list from the private car_manuf_v2 file; a missing file or any read
     * or parse error (only logged) gives a new empty CarManufacturers, so the result is never
     * null.
     */
    private static CarManufacturers loadCarManufacturers() {
        CarManufacturers manufacturers = null;
        try {
            final File f = getInstance2().getFileStreamPath("car_manuf_v2");
            if (f.exists()) {
                try (JsonReader reader = new JsonReader(new FileReader(f))) {
                    manufacturers = createGson().fromJson(reader, CarManufacturers.class);
                }
            }
        } catch (Exception e) {
            LogWriter.logCaller(java.util.logging.Level.WARNING, "Unable to load Gauge configuration initializing new instance", PelraNoApp.class.getSimpleName());
        }

        if (manufacturers == null) {
            manufacturers = new CarManufacturers();
        }
        return  manufacturers;
    }

    private static void saveCarManufacturers(CarManufacturers manufacturers) {
        try {
            // Overwrites the file in private mode with the Expose-only JSON, encoded in the
            // platform default charset; errors are logged and not passed on, so callers cannot
            // tell that the save failed.
            try (FileOutputStream fos = getInstance2().openFileOutput("car_manuf_v2", MODE_PRIVATE)) {
                fos.write(createGson().toJson(manufacturers).getBytes());
            }
        } catch (Exception e) {
            LogWriter.logCaller(java.util.logging.Level.WARNING, "Unable to save Gauge configuration", PelraNoApp.class.getSimpleName());
        }
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26, so nothing is created below that. Once a channel exists
        // on a device, creating it again with the same ID can update its name but keeps its
        // importance and sound, so changing those settings here needs a new channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("CarODB_chanel_group", getText(R.string.notification_chanel_group_name_alerts)));

            NotificationChannel defaultChanel =
                    new NotificationChannel("CarODB_Default_NotificationChanel",
                            getString(R.string.notification_chanel_name_various_alerts),
                            NotificationManager.IMPORTANCE_HIGH);
            defaultChanel.setGroup("CarODB_chanel_group");
            defaultChanel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .build());

            NotificationChannel engineSoundChanel =
                    new NotificationChannel("CarODB_EngineSound_NotificationChanel",
                            getString(R.string.notification_chanel_name_ignition),
                            NotificationManager.IMPORTANCE_HIGH);
            engineSoundChanel.setGroup("CarODB_chanel_group");
            // An android.resource URI that points the ignition channel at the bundled raw sound by
            // its resource ID.
            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"+ getPackageName() + "/" + R.raw.ignition_sound);
            engineSoundChanel.setSound(soundUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .build());

            // This channel is not put in the group, shows no badge and gets Uri.EMPTY as its sound
            // instead of the default notification ringtone.
            NotificationChannel actionServiceChanel =
                    new NotificationChannel("CarODB_ActionService_NotificationChanel",
                            getText(R.string.notification_chanel_name_notification_service),
                            NotificationManager.IMPORTANCE_DEFAULT);
            actionServiceChanel.setLightColor(Color.YELLOW);
            actionServiceChanel.setShowBadge(false);
            actionServiceChanel.setSound(Uri.EMPTY, new AudioAttributes.Builder()
                    .build());

            notificationManager.createNotificationChannel(defaultChanel);
            notificationManager.createNotificationChannel(engineSoundChanel);
            notificationManager.createNotificationChannel(actionServiceChanel);
        }
    }

    @NonNull
    public SharedPreferences getDefaultPreferences() {
        // Plain private preferences file "default_prefs", holding the saved appConfig JSON and the
        // ADDS_ENABLED flag.
        return getSharedPreferences("default_prefs", MODE_PRIVATE);
    }

    public CustomDialog.Builder getInflaterBuilder() {
        return createInflaterBuilder(getApplicationContext());
    }

    /**
     * The builder is given an inflater that applies this app's inflaterFactory to each view it
     * creates.
     */
    public CustomDialog.Builder createInflaterBuilder(Context context) {
        return new CustomDialog.Builder().setInflater(getInflater(context));
    }

    public synchronized ComponentName getTopComponent() {
        try {
            // Stack.peek throws EmptyStackException on an empty stack; that case returns null, so
            // callers must check for null.
            return componentStack.peek();
        } catch (EmptyStackException ex) {
            return null;
        }
    }

    public Measurement[] getMeasurements() {
        return measurements.get();
    }

    @NonNull
    public Messages getMessages() {
        // Copies the field once so the null check and the return see the same value; when nothing
        // is set a fresh empty Messages is returned and not stored.
        Messages msgs = messages;
        return msgs == null ? new Messages() : msgs;
    }

    /**
     * Post-processes views handed to it by the inflaters built in getInflater and wrapInflater.
     * For a TextView whose android:text is a resource reference, the text is replaced by
     * TextBundleManager's text for that resource ID; other views are returned untouched. Lookup
     * failures are logged and leave the inflated text in place, as does a null result from the
     * bundle.
     */
    private final InflaterFactory inflaterFactory = new InflaterFactory() {
        @Override
        public View onViewCreated(View view, AttributeSet attrs) {
            TypedArray a = null;
            try {

                if (view instanceof TextView) {
                    a = view.getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
                } else {
                    return view;
                }
                CharSequence result = null;
                try {
                    // getResourceId returns -1 when the attribute holds no resource reference, for
                    // example text="Hello", so only referenced strings are looked up.
                    if (a.getResourceId(0, -1) > 0)
                        result = TextBundleManager.getInstance().getText2(a.getResourceId(0, -1));
                } catch (Resources.NotFoundException ex) {
                    LogWriter.logCaller(java.util.logging.Level.WARNING, "Resource for text: [" + a.getString(0) + "] not found viewId: " + Integer.toHexString(view.getId()), PelraNoApp.class.getSimpleName());
                } catch (Exception e) {
                    LogWriter.logExceptionTag(java.util.logging.Level.SEVERE, "Unhandled exception on view id: " + Integer.toHexString(view.getId()) + " text: " + a.getString(0), e, PelraNoApp.class.getSimpleName());
                }
                if (result != null) {
                    ((TextView) view).setText(result);
                }

                return view;

            } finally {
                // a is null when the view is not a TextView or obtainStyledAttributes threw;
                // otherwise it is recycled on every exit.
                if (a != null) {
                    a.recycle();
                }
            }

        }
    };

    public InflaterFactory getInflaterFactory() {
        return inflaterFactory;
    }

    @NonNull
    public String getVersionName2() {
        try {
            // Looks up the installed package by the package that owns the app's resources, found
            // through R.string.ok; an unknown package gives an empty string.
            return getPackageManager().getPackageInfo(getResources().getResourcePackageName(R.string.ok), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            LogWriter.logExceptionTag(java.util.logging.Level.WARNING, "Unable to resolve version name", ex, PelraNoApp.class.getSimpleName());
            return "";
        }
    }

    public LayoutInflater getInflater(Context context) {
        return ThemedInflater.create(context, inflaterFactory);
    }

    public LayoutInflater wrapInflater(Context context, LayoutInflater inflater) {
        return ThemedInflater.wrap(context, inflater, inflaterFactory);
    }

    /**
     * Returns true only when the error was handled here: code 202 opens OTPActivity in a new,
     * cleared task. A null error or any other code gives false and does nothing.
     */
    public boolean handleResponseError(final ResponseError error) {
        boolean result = false;
        if (error != null) {
            switch (error.getErrorCode()) {
                case 202: {
                    Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    result = true;
                    break;
                }
                default: result = false;
            }
        }
        return result;
    }

    private Boolean adsAllowed;
    /**
     * Computed once from AdsChecker (available and allowed) and cached; the lifecycle reset
     * listener sets the cache back to null so the next call checks again.
     */
    public synchronized boolean isAdsAllowed() {
        if (adsAllowed == null) {
            AdsChecker checkLogic = new AdsChecker(PelraNoApp.this);
            adsAllowed = checkLogic.isAvailable() && checkLogic.isAllowed();
        }
        return adsAllowed;
    }

    public synchronized void pushComponent(ComponentName comp) {
        componentStack.push(comp);
    }
    public synchronized void removeComponent(ComponentName comp) {
        // Stack.remove drops the first equal entry from the bottom, so a component pushed twice
        // keeps one entry; removing a component that is not on the stack does nothing.
        if (componentStack.contains(comp)) {
            componentStack.remove(comp);
        }
    }

    /**
     * Resolution order: a non-null bundle text 10103 is returned as is; for any provider but
     * PELEPHONE the formatted pre-paid upsale URL is returned at once; for PELEPHONE an access
     * token is requested asynchronously and the URL is built in the callback. The callback gets
     * null on abort or error.
     */
    public void resolveUpsaleUrl(final Device device, final UrlCallback callback) {
        CharSequence text = TextBundleManager.getInstance().getOriginalText(10103);
        if (text != null) {
            callback.onResult(text.toString());
        } else if (getSettings().getProvider() != AppSettings.Provider.PELEPHONE) {
            callback.onResult(getSettings().getPrePaidUpsaleUrl());
        } else {
            AuthFactory.authorizeAsync(new AuthCallback<TokenRequest, AuthorizationResult>() {
                @Override
                public void onStart(TokenRequest request) {
                }

                @Override
                public void onAborted(TokenRequest request) {
                    LogWriter.logCaller(java.util.logging.Level.SEVERE, "Resolving upsale url aborted", PelraNoApp.class.getSimpleName());
                    callback.onResult(null);
                }

                @Override
                public void onSuccess(TokenRequest request, ResponseWrapper<AuthorizationResult> result) {
                    try {
                        String upsaleUrl = null;
                        if (device.isRoaming()) {
                            upsaleUrl = getSettings().getRoamingUpsaleUrl();
                        } else {
                            // Only pay status 0 (post-paid URL) and 1 (pre-paid URL) are handled;
                            // any other status leaves upsaleUrl null, String.format then throws,
                            // and the catch reports null through onError.
                            switch (device.getPayStatus()) {
                                case 0: {
                                    upsaleUrl = getSettings().getPostPaidUpsaleUrl();
                                    break;
                                }
                                case 1: {
                                    upsaleUrl = getSettings().getPrePaidUpsaleUrl();
                                    break;
                                }
                            }
                        }
                        // The template's first %s gets the device MSISDN and the second the access
                        // token; for example "...?n=%s&t=%s" with 0501 and abc gives
                        // "...?n=0501&t=abc".
                        callback.onResult(String.format(upsaleUrl, device.getMsisdn(), result.getData().accessToken));
                    } catch (Exception ex) {
                        LogWriter.logExceptionTag(java.util.logging.Level.SEVERE, "Unable to load page", ex, PelraNoApp.class.getSimpleName());
                        // Reuses the error path with code -2, so a failure here still ends with a
                        // null result.
                        onError(request, new ResponseError(-2), ex);
                    }
                }

                @Override
                public void onError(TokenRequest request, ResponseError error, Exception ex) {
                    LogWriter.logExceptionTag(java.util.logging.Level.SEVERE, "Unable resolve upsale roaming url", ex, PelraNoApp.class.getSimpleName());
                    callback.onResult(null);
                }
            });
        }
    }

    public void restart() {
        restartApp(null);
    }

    /**
     * Launches the splash activity by its class-name action in a new task, finishes the given
     * activity's whole affinity when one is passed, then ends the process with System.exit(0); no
     * in-memory state survives and code after the call never runs.
     */
    public void restartApp(Activity activity) {
        Intent intent = new Intent(SplashActivity.getSplashClassName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);

        if (activity != null) {
            activity.finishAffinity();
        }

        System.exit(0);
    }

    public void setAdsEnabled(boolean value) {
        // Stored under ADDS_ENABLED in default_prefs, the key isAdsEnabled reads; apply writes
        // asynchronously.
        getInstance2().getDefaultPreferences().edit().putBoolean("ADDS_ENABLED", value).apply();
    }

    public synchronized void setAppConfig(ApplicationConfig appConfig) {

        // A null config is held as an empty ApplicationConfig; once set, getAppConfig returns this
        // reference and does not read the saved JSON again in this process.
        this.appConfig.set( appConfig != null ? appConfig : new ApplicationConfig() );

        // enable the locale resources of the configured languages
        Language2.fromCode("en");
        if (appConfig != null) {
            // Each configured language code that Language2 knows is marked enabled, and unknown
            // codes give null and are skipped; no language is disabled here.
            for (Language l: appConfig.getLanguages()) {
                final Language2 lang = Language2.fromCode(l.id);
                if (lang != null) {
                    lang.isEnabled = true;
                }
            }
        }

        // Saved with the Expose-only Gson under "appConfig" so getAppConfig can restore it after a
        // restart.
        getDefaultPreferences().edit().putString("appConfig", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(appConfig)).apply();
    }

    public synchronized void mergeSettings(AppSettingsTransport patch, int scope) {
        // The first patch becomes the stored transport itself, held by reference; later patches
        // are merged into it by copyFrom for the given scope.
        if (appSettingsTransport == null) {
            appSettingsTransport = patch;
        } else {
            appSettingsTransport.copyFrom(patch, scope);
        }
    }

    public synchronized void setManufacturers(CarManufacturers manufacturers) {
        // Saves before updating memory; a failed save is only logged, so memory may then hold a
        // list that the file does not.
        saveCarManufacturers(manufacturers);
        this.manufacturers = manufacturers;
    }

    public void setMeasurements(Measurement[] measurements) {
        // No lock is needed: the atomic reference publishes the new array to other threads.
        this.measurements.set(measurements);
    }

    public void setMessages(Messages messages, long ts) {
        this.messages = messages;
        if (messages != null) {
            // Read state is loaded for the new messages with the given timestamp; passing null
            // clears them, and getMessages then returns empty ones.
            messages.loadReadState(PelraNoApp.this, ts);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void openOtpScreen() {
        Intent intent = new Intent(this, OTPActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so any code run by the base class can already use
        // getInstance2.
        instance2 = this;
        super.onCreate();
        // When AppLifecycleCallbacks signals a reset, the selected device is cleared and the
        // cached ads decision is dropped.
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks(new AppLifecycleCallbacks.ResetListener() {
            @Override
            public void onReset() {
                // reset device manager
                DeviceManager.getInstance().selectDevice(null);
                // Reset ADS cached values
                adsAllowed = null;
            }
                }));
        CustomDialog.setCompactButtons(false);
        createNotificationChannels();
    }

    public boolean isAdsEnabled() {
        return getInstance2().getDefaultPreferences().getBoolean("ADDS_ENABLED", false);
    }

    @Override
    protected AppProperties createProperties() {
        return new AppProperties();
    }

    @NonNull
    @Override
    protected AppSettings createSettings() {
        return new AppSettings();
    }

    /**
     * Falls back to the JSON saved by setAppConfig when the reference is null. A missing or
     * unparsable entry gives an empty config; parse errors are logged.
     */
    @NonNull
    public synchronized ApplicationConfig getAppConfig() {
        ApplicationConfig result = appConfig.get();
        // Only reached before setAppConfig has stored a reference in this process.
        if (result == null) {
            try {
                String configData = getDefaultPreferences().getString("appConfig", null);
                result = new Gson().fromJson(configData, ApplicationConfig.class);
            } catch (Exception ex) {
                LogWriter.logCaller(java.util.logging.Level.SEVERE, "Unable to parse Application config", PelraNoApp.class.getSimpleName());
            }
            if (result == null)
                result = new ApplicationConfig();
            // Caching the result, even an empty one, means the preferences are parsed at most
            // once.
            appConfig.set(result);
        }
        return result;
    }

    @NonNull
    public synchronized AppSettingsTransport getSettingsTransport() {
        AppSettingsTransport result = appSettingsTransport;
        // Until mergeSettings stores a transport, each call returns a new empty one that is not
        // kept, so changes made to it are lost.
        return result == null ? new AppSettingsTransport() : result;
    }

    public synchronized CarManufacturers getManufacturers() {
        // Loaded from the file on first use; after that the cached list, or one set by
        // setManufacturers, is returned.
        if (manufacturers == null) {
            manufacturers = loadCarManufacturers();
        }
        return manufacturers;
    }

    public synchronized SharedPreferences getEncryptedPreferences() {
        // The first call builds the encrypted holder and can throw RuntimeException if the file
        // cannot be opened even after it is deleted.
        return EncryptedPrefsHolder.getInstance().getPreferences();
    }
}
