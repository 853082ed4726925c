/*
 * Turns push messages into shown notifications and carries out the action a notification holds
 * once the user taps it. An incoming message goes to onMessageReceived, and
 * DownloadRequiredContent fetches its images on a pooled thread before createNotification posts
 * it. Tapping sends this service an intent marked with GCM_PENDING_ACTION, which
 * HandlePendingAction passes to processMessage; that opens a screen through
 * resolvePendingIntentFromActionType or opens a browser. NotificationsExecutor keeps a list of
 * running tasks and calls stopSelf when it empties, so the service lives only while there is work.
 * UI launches are posted to a Handler made in onCreate so that they run on the main thread.
 */
package com.galravo.pelrano.ServicesAndReceivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.CarODBSettings;
import com.galravo.pelrano.Model.Event;
import com.galravo.pelrano.Model.MessageType;
import com.galravo.pelrano.R;
import com.galravo.pelrano.UI.AbstractSideBarActivity;
import com.galravo.pelrano.UI.DashBoard.DashBoardActivity;
import com.galravo.pelrano.UI.DeviceManagement.CarProfileActivity;
import com.galravo.pelrano.UI.DeviceManagement.CarProfileAnnoyingActivity;
import com.galravo.pelrano.UI.DeviceManagement.DeviceManagementActivity;
import com.galravo.pelrano.UI.DeviceManagement.DeviceRegistrationActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventAndChartsActivity;
import com.galravo.pelrano.UI.EventsAndCharts.GroupType;
import com.galravo.pelrano.UI.FotaActivity;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.Maps.GeoFenceActivity;
import com.galravo.pelrano.UI.Maps.MapMainActivity;
import com.galravo.pelrano.UI.Maps.RouteActivity;
import com.galravo.pelrano.UI.MediaPageActivity;
import com.galravo.pelrano.UI.Messages.InboxActivity;
import com.galravo.pelrano.UI.Settings.DataPackageUpgradeActivity;
import com.galravo.pelrano.UI.Settings.WifiConfigActivity;
import com.galravo.pelrano.UI.SplashActivity;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Made for handling notifications and theirs actions
 */
public class NotificationActionService extends Service implements INotificationConstants{
    /**
     * Intent action for both the incoming message and the tap-back intent built in
     * createNotification; onHandleIntent tells the two apart by the GCM_PENDING_ACTION extra.
     */
    public static final String ACTION_NOTIFICATION_PROCESSOR = "com.galravo.pelrano.NOTIFICATION_PROCESSOR";
    private static final String LOG_TAG = "NotificationActionService";

    /**
     * Boolean extra key set only on the tap-back intent; when true, onMessageReceived runs the
     * stored action instead of showing a new notification.
     */
    private static final String GCM_PENDING_ACTION = "ACTION_GCM_PENDING";

    /**
     * Counter for notification ids of messages that have no category; createNotification reads and
     * increments it under the class lock, so concurrent downloads get distinct ids starting at
     * 1000.
     */
    private static int lastNotificationId = 1000;

    /**
     * Static so the flag outlives one instance; it is set by the first non-null start intent and
     * cleared in onDestroy.
     */
    private static AtomicBoolean isServiceRunning = new AtomicBoolean(false);

    /**
     * Created in onCreate on the main thread, so Runnables posted through postByHandler run there
     * and can start activities.
     */
    private Handler mHandler = null;

    /**
     * When the last queued task finishes, the listener calls stopSelf, which ends the service once
     * downloads and pending actions are all done.
     */
    NotificationsExecutor notificationsExecutor = new NotificationsExecutor(Executors.newCachedThreadPool(), new IExecutorListener() {
        @Override
        public void completed() {
            stopSelf();
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later a started service must go foreground soon after starting, so this
        // runs before any work is queued.
        startForegroundIfNeeded();
        mHandler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // we do not support bind for this service
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A service restarted by the system gets a null intent
        if (intent != null) {
            // Marks that at least one real intent arrived, so a later null-intent restart does not
            // stop the service while work may be running.
            if(!isServiceRunning.get()) isServiceRunning.set(true);
            onHandleIntent(intent);
        } else if(!isServiceRunning.get()){
            stopSelf();
        }

        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        isServiceRunning.set(false);
        stopForegroundIfNeeded();
        notificationsExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Handles the intent the service was started with.
     */
    protected void onHandleIntent(Intent intent) {
        // Both the first delivery of a message and the tap-back intent use this action;
        // onMessageReceived separates them by the pending flag.
        if(NotificationActionService.ACTION_NOTIFICATION_PROCESSOR.equals(intent.getAction())) {
            try {
                // Messages are dropped with a warning until the app reports it is registered; any
                // exception here is logged and does not stop the service.
                if(PelraNoApp.getInstance().getProperties().isRegistered()) {
                    Bundle message = intent.getExtras();
                    onMessageReceived(message);
                }
                else {
                    VayoLog.log(Level.WARNING, "Won't process notification cause not registered", LOG_TAG);
                }
            } catch (Exception e) {
                VayoLog.log(Level.SEVERE, "Unable to process notification message", e, LOG_TAG);
            }
            // Stops only if no task is queued; work queued just above keeps the service alive
            // until NotificationsExecutor reports completion.
            stopIfIdle();
        } else if("com.galravo.TestGCM".equals(intent.getAction())) {
            Bundle message = new Bundle();
            message.putString("param1", intent.getStringExtra("param1")); // 1 - open screen, 2 - browser
            message.putString("param2", intent.getStringExtra("param2")); // param for action
            message.putString("param3", intent.getStringExtra("param3")); // param for category
            message.putString("messageText", "TestGCM " + lastNotificationId +"\n" +  intent.getStringExtra("messageText")); // message text - notification message text

            // Test messages carry a fixed campaign id, so notifyPelephoneOnExecutedPush receives a
            // non-empty value for them.
            message.putString("campaign_id","-1");
            onMessageReceived(message);
        }
    }

    /**
     * Called from pool threads in runActivity and runBrowser; mHandler is null before onCreate, so
     * this relies on the service being created.
     */
    void postByHandler(Runnable r) {
        mHandler.post(r);
    }

    /**
     * Synchronizes on the executor object, the same monitor its synchronized methods use, so the
     * emptiness check cannot interleave with adding or removing a task.
     */
    private void stopIfIdle() {
        synchronized (notificationsExecutor) {
            if (notificationsExecutor.tasks.isEmpty()) stopSelf();
        }
    }

    public void onMessageReceived(final Bundle data) {
        // The tap-back path: the stored message runs on a pool thread, and the notification it
        // came from is cancelled at once, not when the action ends.
        if (data.getBoolean(GCM_PENDING_ACTION)) {
            int nId = id++;
            notificationsExecutor.execute(new HandlePendingAction(data), nId);

            // NOTIFICATION_ID is the id createNotification posted under; a missing id yields -1
            // and an id of 0 or less leaves the notification in place.
            int notificationId = data.getInt("NOTIFICATION_ID", -1);
            if(notificationId > 0) {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancel this notification id, since we finished
                notificationManager.cancel(notificationId);
            }
            return;
        }

        // A first delivery is logged with all its extras and then handed to a download task that
        // builds the notification.
        VayoLog.log(Level.INFO,
                "Received notification:\n" +
                        "Extras: " + Utils.bundleToString(data),
                LOG_TAG);

        int nId = id++;
        notificationsExecutor.execute(new DownloadRequiredContent(data), nId);
    }

    /**
     * Reads the action from the message: param1 is the action type, param2 its argument, and
     * messageText decides whether an unknown type is an error; runs on a pool thread and throws on
     * a bad action.
     */
    private void processMessage(Bundle message) throws Exception{
        String param1 = message.getString("param1"); // 1 - open screen, 2 - browser
        String param2 = message.getString("param2"); // param for action
        String messageText = message.getString("messageText"); // message text - notification message text

        String campaignId = message.getString("campaign_id");

        // A link URL overrides the action with opening the browser
        String linkToken = "LinkURL";
        // A non-empty LinkURL wins over param1 and param2: the action becomes type 2 with that
        // URL, so the browser opens whatever param1 said.
        if(!TextUtils.isEmpty(message.getString(linkToken))) {
            param1 = "2";
            param2 = message.getString(linkToken);
        }

        int actionType = -1;
        int category = -1;
        try {
            // Only type 1 parses param2 as a screen category; for type 2 the category stays -1 and
            // param2 is used as the URL.
            actionType = Integer.parseInt(param1);
            if(actionType == 1) {
                category = Integer.parseInt(param2);
            }
        }catch (Exception ex) {
            VayoLog.log(Level.SEVERE,
                    "Invalid Action or action param, setting default [OPEN,MAIN_SCREEN]: " +
                            "action type = " + param1 +
                            ", action = " + param2, LOG_TAG);
            // Any parse failure, for example param1 "abc" or type 1 with param2 "x", falls back to
            // type 1 with category 1, which maps to HomeActivity.
            actionType = 1;
            category = 1;
        }

        try {
            // Types 1 and 2 report the opened push to the provider service after the launch is
            // posted; any other type, such as 3 with text present, does nothing and returns
            // without error.
            switch (actionType) {
                case 1:
                    runActivity(category);
                    notifyPelephoneOnExecutedPush(campaignId);
                    break;
                case 2:
                    runBrowser(param2);
                    notifyPelephoneOnExecutedPush(campaignId);
                    break;
                default:
                    // other action types are valid only with a message text
                    if(TextUtils.isEmpty(messageText)) throw new Exception("Wrong Action : action type = " + param1);
                    break;
            }
        } catch (Exception e) {
            throw new Exception("Unable to process GCM action", e);
        }
    }

    /**
     * Creates service foreground notification if necessary.
     */
    private void startForegroundIfNeeded() {
        // Below Android O a background service may run without being foreground, so no
        // notification is shown there.
        int apiLevel = Build.VERSION.SDK_INT;
        if(apiLevel < Build.VERSION_CODES.O) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CarODB_ActionService_NotificationChanel")
                .setSmallIcon(R.drawable.ico_status_bar)
                .setColor(getResources().getColor(android.R.color.transparent))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ico_launcher))
                .setShowWhen(false)
                .setContentTitle(getResources().getText(R.string.app_name))
                .setContentIntent(null)
                .setContentText(getString(R.string.notification_service_processing_action))
                .setSound(Uri.EMPTY)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setChannelId("CarODB_ActionService_NotificationChanel")
                .setPriority(Notification.PRIORITY_MIN);

        // Uses id 1 for the foreground notification; a message notification whose category is 1
        // posts under that same id.
        startForeground(1, builder.build());
    }

    private void stopForegroundIfNeeded() {
        int apiLevel = Build.VERSION.SDK_INT;
        if(apiLevel < Build.VERSION_CODES.O) return;

        // Passing true also removes the foreground notification from the shade when the service is
        // destroyed.
        stopForeground(true);
    }


    private void createNotification(Bundle data, Bitmap largeIcon, Bitmap bigPicture, Uri defSoundUri) {

        Context context = getBaseContext();

        // param3 is the category; missing or non-numeric values keep -1, which selects the
        // counter-based id and the default sound below.
        int category = -1;
        try {
            category = Integer.parseInt(data.getString("param3"));
        } catch (Exception ex) {
        } // just ensure if -1 rise fallback

        String text = data.getString("messageText");
        // A null text becomes empty so the builder and styles never get null; non-null text gets
        // an RTL marker for right-to-left display.
        if(text == null) text = ""; else {
            text = com.galravo.pelrano.UI.Utils.addRTLMarker(text);
        }

        String channelId;
        Uri defaultSoundUri;
        if(defSoundUri != null) {
            defaultSoundUri = defSoundUri;
            channelId = "CarODB_Default_NotificationChanel";
        } else {
            // With no explicit sound, a message whose category equals the IGNITION_ON server id
            // plays the bundled engine sound on its own channel; others use the system
            // notification sound.
            if(category == MessageType.IGNITION_ON.serverID) {
                defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.engine_start);
                channelId = "CarODB_EngineSound_NotificationChanel";
            } else {
                defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); // system base sound
                channelId = "CarODB_Default_NotificationChanel";
            }
        }

        // prepare intent which is triggered if the
        // notification is selected
        Intent intent = new Intent(this, NotificationActionService.class); // perform processing of action for common way within one service
        // A category of 0 or more is used as the id, so a newer message of the same category
        // replaces the older notification; category -1 takes the next counter value, such as 1000
        // and then 1001.
        int notificationId;
        synchronized (NotificationActionService.class) {
            notificationId = category > -1 ? category : NotificationActionService.lastNotificationId++;
        }
        intent.setAction(NotificationActionService.ACTION_NOTIFICATION_PROCESSOR);
        // All tap-back intents share request code 1 and FLAG_UPDATE_CURRENT, and PendingIntent
        // identity ignores extras but compares data; the id in this URI keeps each notification's
        // extras apart.
        intent.setData(Uri.parse("pelraNo://notification?id=" + notificationId));
        intent.putExtras(data);
        // Copies the whole message so the tap-back intent carries the same param1, param2, LinkURL
        // and campaign_id that processMessage will read.
        intent.putExtra(GCM_PENDING_ACTION, true);
        intent.putExtra("NOTIFICATION_ID", notificationId);


        // Uses getService so a tap returns to this service and goes through onHandleIntent instead
        // of opening an activity directly.
        PendingIntent pIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // build notification; the title is shown only up to API 23
        android.app.Notification n  = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ico_status_bar)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pIntent)
                .setSound(defaultSoundUri, AudioManager.STREAM_NOTIFICATION)
                .setChannelId(channelId)
                .setContentTitle(Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? null : com.galravo.pelrano.UI.Utils.addRTLMarker(context.getResources().getText(R.string.app_name)))
                .setContentText(text)
                .setLargeIcon(largeIcon != null? largeIcon : bigPicture)
                .setStyle(bigPicture == null?
                        new NotificationCompat.BigTextStyle()
                                .bigText(text)
                        : new NotificationCompat.BigPictureStyle()
                                .bigPicture(bigPicture)
                                .setSummaryText(text)
                                .bigLargeIcon(null ))
                .build();

        // Posting under an id already shown replaces that notification instead of adding a new
        // one.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, n);
    }


    // Sequence number passed with each task to the executor
    int id = 0;

    /**
     * Resolves the screen and launches it on the main thread via the handler, since processMessage
     * runs on a pool thread; the throws clause is never exercised by the body.
     */
    private void runActivity(final int category) throws Exception{
        postByHandler(new Runnable() {
            @Override
            public void run() {
                final PendingIntent intent = resolvePendingIntentFromActionType(category, PelraNoApp.getInstance());

                // A known last activity is read as the app being in the foreground or running, so
                // the pending intent is sent directly; otherwise the splash screen starts first.
                if(PelraNoApp.getInstance().getLastActivityComponentName() != null) {
                    // our application in running state
                    try {
                        intent.send();
                    } catch (PendingIntent.CanceledException e) {
                        VayoLog.log(Level.SEVERE, "Unable to execute pending intent", e, LOG_TAG);
                    }
                }
                else {
                    // application not running: start through the splash screen with the pending intent
                    Intent splashActivityIntent = new Intent(SplashActivity.getIntentAction());
                    // The splash screen receives the resolved pending intent as an extra; NEW_TASK
                    // is required because the activity starts from a service context.
                    splashActivityIntent.putExtra("EXTRA_PENDING_INTENT", intent);
                    splashActivityIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(splashActivityIntent);
                }
            }
        });

    }

    /**
     * Opens the url in a browser, adding http:// when it has no scheme
     * @param url - url to open
     */
    private void runBrowser(String url) {
        // An empty or null URL does nothing, so a type 2 message without a link opens no browser
        // but still reports the push as opened.
        if(TextUtils.isEmpty(url)) return;
        if(!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        final Uri uri = Uri.parse(url);
        // The URI is built on the calling thread and only the activity start is posted to the main
        // thread.
        postByHandler(new Runnable() {
            @Override
            public void run() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri).
                        setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Download task for a new message: fetches the optional logo (mediaUrl) and big picture
     * (BigPicture) in order, then builds the notification on the same thread.
     */
    class DownloadRequiredContent implements Runnable {

        private final String[] urls;
        /**
         * Filled by run with one entry per URL; an entry stays null when its URL is missing or the
         * download throws.
         */
        byte[][] dataRefs;
        private final Bundle data;

        DownloadRequiredContent(Bundle data) {
            this.data = data;
            this.urls = new String[] {
                    data.getString("mediaUrl"), // use pic as logo
                    data.getString("BigPicture") // big pic
            };
        }

        /**
         * Each image is decoded on its own, so a failed logo does not stop the big picture; a null
         * entry makes the length read throw, which is caught and leaves that bitmap null.
         */
        private void prepResAndShowNotification() {
            Bitmap logo = null;
            try {
                logo = BitmapFactory.decodeByteArray(dataRefs[0], 0, dataRefs[0].length);
            } catch (Exception e) {
                VayoLog.log(Level.SEVERE, "Unable to decode bitmap logo", e, LOG_TAG);
            }

            Bitmap pic = null;
            try {
                pic = BitmapFactory.decodeByteArray(dataRefs[1], 0, dataRefs[1].length);
            } catch (Exception e) {
                VayoLog.log(Level.SEVERE, "Unable to decode bitmap pic", e, LOG_TAG);
            }

            // No sound is chosen here, so createNotification picks the sound and channel from the
            // message category.
            Uri defaultSoundUri = null;

            afterCompletion(logo, pic, defaultSoundUri);

        }

        /**
         * Public hook between decoding and posting; it passes the original bundle with the decoded
         * bitmaps to createNotification.
         */
        public void afterCompletion(Bitmap logo, Bitmap pic, Uri defaultSoundUri) {
            createNotification(data, logo, pic, defaultSoundUri);
        }

        @Override
        public void run() {
            // One 1 KB buffer is shared by both downloads since they run one after the other on
            // this thread.
            byte[] buff = new byte[1024];
            dataRefs = new byte[urls.length][];
            HttpURLConnection connection = null;
            BufferedInputStream bufferedInputStream = null;
            int i;
            for (i = 0; i < urls.length; i++) {
                // A missing URL leaves its slot null and skips the network call, so a message
                // without images still gets a text notification.
                if (urls[i] == null) {
                    dataRefs[i] = null;
                    continue;
                }

                try {
                    connection = (HttpURLConnection) new URL(urls[i]).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);

                    int responseCode = connection.getResponseCode();
                    // A non-200 code is only logged; reading then goes on, and for error codes
                    // getInputStream throws, which lands in the catch and leaves this slot null.
                    if(responseCode != HttpURLConnection.HTTP_OK) {
                        VayoLog.log(Level.WARNING, "Unable to download data content for url: " + urls[i] + "\nresponse: " + responseCode + " message: " + connection.getResponseMessage());
                    }


                    // Content length seeds the output buffer size; -1, sent when the server omits
                    // it, is clamped to 0 and the buffer grows as bytes are written.
                    bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                    // content length is -1 when the server doesn't send it
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(connection.getContentLength(), 0));
                    int bytesRead = 0;
                    while ( (bytesRead = bufferedInputStream.read(buff)) != -1) {
                        bos.write(buff, 0 , bytesRead);
                    }
                    // Only a fully read body is stored; an exception partway leaves the slot null
                    // rather than holding partial image bytes.
                    dataRefs[i] = bos.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(bufferedInputStream != null) try {
                        bufferedInputStream.close();
                    } catch (Exception e) {}
                    // Stream and connection are closed after each URL whether or not the download
                    // succeeded.
                    if(connection != null) connection.disconnect();
                }

            }

            // Runs even when both downloads failed, so the notification is always attempted with
            // whatever images are available.
            prepResAndShowNotification();

        }
    };

    /**
     * Task for a tapped notification; it runs processMessage off the main thread and logs any
     * failure so the executor wrapper still completes.
     */
    class HandlePendingAction implements Runnable {
        final Bundle data;
        HandlePendingAction(Bundle data) {
            this.data = data;
        }

        @Override
        public void run() {
            try {
                processMessage(data);
            } catch (Exception e) {
                VayoLog.log(Level.SEVERE, "Unable to perform GCM command", LOG_TAG);
            }
        }
    };

    /**
     * Callback NotificationsExecutor fires when its task list becomes empty; the service uses it
     * to stop itself.
     */
    interface IExecutorListener {
        public void completed();
    }


    /**
     * Wraps an ExecutorService and tracks each submitted task so that the end of the last one can
     * be detected.
     */
    static class NotificationsExecutor {
        final ExecutorService executor;
        /**
         * Guarded by this object's monitor; both synchronized methods and stopIfIdle lock it
         * before touching the list.
         */
        final List<TaskInfo> tasks = new ArrayList<>();
        private final IExecutorListener executorListener;

        public void shutdown() {
            executor.shutdown();
        }

        NotificationsExecutor(ExecutorService executor, IExecutorListener executorListener) {
            this.executor = executor;
            this.executorListener = executorListener;
        }

        /**
         * The wrapper removes itself in finally, so the list shrinks even if the task throws;
         * taskID is not read in this method.
         */
        public synchronized void execute(final Runnable r, int taskID) {
            Runnable taskWrapper = new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        // Inside the anonymous class this is the wrapper itself, the same object
                        // stored in TaskInfo, so the identity lookup finds it.
                        if(removeAndCheckIfAllIsDone(this)) {
                            NotificationsExecutor.this.executorListener.completed();
                        }
                    }

                }
            };

            // Submit and add happen under the same lock that removeAndCheckIfAllIsDone needs, so a
            // task that ends at once still finds its entry already in the list.
            Future future = executor.submit(taskWrapper);
            tasks.add(new TaskInfo(future, taskWrapper));
        }

        class TaskInfo {
            final Future<?> future;
            final Runnable runnable;
            TaskInfo(Future<?> future, Runnable r) {
                this.future = future;
                this.runnable = r;
            }
        }

        /**
         * Finds the wrapper by reference and removes it, then reports whether the list is empty;
         * with tasks A and B queued, finishing A returns false and finishing B returns true.
         */
        protected synchronized  boolean removeAndCheckIfAllIsDone(Runnable r) {
            int removeIndex;

            for (removeIndex = 0; removeIndex < tasks.size(); removeIndex++) {
                if(tasks.get(removeIndex).runnable == r) {
                    break;
                }
            }

            // If the runnable is not found the index equals the size and nothing is removed, yet
            // an empty list still returns true.
            if(removeIndex < tasks.size())
                tasks.remove(removeIndex);

            if(tasks.size() == 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Method provide default handling of pending intent as notification feature
     * The method basically used for abstraction layer of handling received pending intent from notification in local and GCM flow
     *
     * @param category - received category of pending action
     * @param app - application context instance
     * @return pending intent which can do default processing flow which applied by custom or built-in components
     */
    public static PendingIntent resolvePendingIntentFromActionType(final int category, PelraNoApp app) {
        // A null last component is taken to mean no activity of the app has run yet.
        ComponentName last = app.getLastActivityComponentName();

        ComponentName compName = getComponentNameFromActionType(app, category);
        // A category with a known screen opens that screen; an unknown one reopens the last
        // activity, or HomeActivity when there is none.
        if(compName == null && last == null) compName = new ComponentName(app, HomeActivity.class);
        Intent livenessIntent = new Intent();
        // Example: category 2 has no mapped screen, so the last activity is reopened, and
        // updateIntentByAction then asks it to open its side bar.
        livenessIntent.setComponent(compName != null ? compName : last);

        updateIntentByAction(livenessIntent, category);

        // The action code is the request code, since PendingIntent identity ignores extras. So
        // actions aimed at one component keep their own extras.
        return PendingIntent.getActivity(app, category, livenessIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Maps a category to a target screen; several categories share a screen and differ only by the
     * extras updateIntentByAction adds, for example 3, 4, 14, 15, 17, 19 and 20 all open
     * EventAndChartsActivity.
     */
    private static ComponentName getComponentNameFromActionType(Context ctx, int category) {
        ComponentName compName;
        switch (category) {
            case 1:
                compName = new ComponentName(ctx, HomeActivity.class);
                break;
            case 5:
                compName = new ComponentName(ctx, MapMainActivity.class);
                break;
            case 3:
            case 4:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
                compName = new ComponentName(ctx, EventAndChartsActivity.class);
                break;
            case 6:
                compName = new ComponentName(ctx, MediaPageActivity.class);
                break;
            case 7:
                compName = new ComponentName(ctx, InboxActivity.class);
                break;
            case 8:
                compName = new ComponentName(ctx, WifiConfigActivity.class);
                break;
            case 9:
                compName = new ComponentName(ctx, DeviceManagementActivity.class);
                break;
            case 10:
                compName = new ComponentName(ctx, CarProfileActivity.class);
                break;
            case 11:
                compName = new ComponentName(ctx, FotaActivity.class);
                break;
            case 12:
                compName = new ComponentName(ctx, DeviceRegistrationActivity.class);
                break;
            case 13:
                compName = new ComponentName(ctx, InboxActivity.class);
                break;
            case 16:
                compName = new ComponentName(ctx, DataPackageUpgradeActivity.class);
                break;
            case 18:
                compName = new ComponentName(ctx, CarProfileAnnoyingActivity.class);
                break;
            case 21:
                compName = new ComponentName(ctx, GeoFenceActivity.class);
                break;
            case 22:
                compName = new ComponentName(ctx, DashBoardActivity.class);
                break;
            case 23:
                compName = new ComponentName(ctx, DataPackageUpgradeActivity.class);
                break;
            case 24:
                compName = new ComponentName(ctx, RouteActivity.class);
                break;
            case 25:
                compName = new ComponentName(ctx, CarProfileActivity.class);
                break;
            // Returns null for 2, any value of 26 or above, and any negative value, leaving the
            // choice to resolvePendingIntentFromActionType.
            default:
                // use the latest if undefined
                compName = null;
        }
        return compName;
    }

    /**
     * Adds screen-specific extras for some categories; categories not listed here add nothing and
     * the screen opens in its default state.
     */
    private static void updateIntentByAction(Intent livenessIntent, int category) {
        switch (category) {
            // Category 2 has no screen of its own, so this extra lands on whatever activity
            // resolvePendingIntentFromActionType chose.
            case 2: // main screen screen - show left side bar
                livenessIntent.putExtra(AbstractSideBarActivity.EXTRA_OPEN_SIDE_BAR, true);
                break;
            case 3:
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_EVENT_GROUP_TYPE, GroupType.CAR_MECHANIC);
                break;
            case 4:
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_EVENT_GROUP_TYPE, GroupType.SAFETY_AND_CAUTION);
                break;
            case 10:
                livenessIntent.putExtra("EXTRA_AUTO_OPEN_PROP_4_EDIT", CarProfileActivity.AutoOpenCarProp.NONE.getProp());
                break;
            case 13:
                livenessIntent.putExtra("EXTRA_DO_CHECK", true);
                break;
            case 14:
                // open alerts events form car mechanics menu
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_EVENT_GROUP_TYPE, GroupType.CAR_MECHANIC);
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_OPEN_MENU, R.id.car_mechanic_menu_alert);
                livenessIntent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.OIL_CHANGE_BY_MILEAGE);
                break;
            case 15:
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_EVENT_GROUP_TYPE, GroupType.CAR_MECHANIC);
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_OPEN_MENU, R.id.car_mechanic_menu_alert);
                livenessIntent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.MILEAGE_QUOTA_EXCEEDED_ONCE);
                break;
            case 17:
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_EVENT_GROUP_TYPE, GroupType.SAFETY_AND_CAUTION);
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_OPEN_MENU, R.id.car_mechanic_menu_alert);
                livenessIntent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.SPEED_EXCEEDING);
                break;
            case 25:
                livenessIntent.putExtra("EXTRA_AUTO_OPEN_PROP_4_EDIT", CarProfileActivity.AutoOpenCarProp.CAR_SYMBOL.getProp());
                break;
            case 19:
                // open stats events form car mechanics menu
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_EVENT_GROUP_TYPE, GroupType.CAR_MECHANIC);
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_OPEN_MENU, R.id.car_mechanic_menu_stats);
                break;
            case 20:
                // open stats events form safety caution menu
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_EVENT_GROUP_TYPE, GroupType.SAFETY_AND_CAUTION);
                livenessIntent.putExtra(EventAndChartsActivity.EXTRA_OPEN_MENU, R.id.car_mechanic_menu_stats);
                break;
        }
    }


    /**
     * Reports an opened push to a remote service, only when the app's provider setting matches one
     * value; the request runs on an AsyncTask, so this returns before it completes.
     */
    public static void notifyPelephoneOnExecutedPush(final String campaignID) {
        if (PelraNoApp.getInstance().getSettings().getProvider() != CarODBSettings.Provider.PELEPHONE) {
            return;
        }
        String mdm = PelraNoApp.getInstance().getProperties().getPrimaryPhoneNumber();
        // Both the campaign id and the primary phone number are sent, so the request is skipped
        // with a warning when either is empty.
        if (TextUtils.isEmpty(campaignID) || TextUtils.isEmpty(mdm)) {
            // Skip request if no provided enough data
            VayoLog.log(Level.WARNING, "Won't notify on empty values campaignID: " + campaignID + " MDM: " + mdm);
            return;
        }

        String request = "http://push-service.example:9102/PushService.svc/PushMsgOpened?" +
                "campaign_id=%s&Customer_User_id=%s";
        // Both values are URL-encoded before being put into the query string, so spaces or a
        // leading plus sign reach the server intact.
        request = String.format(request, Uri.encode(campaignID), Uri.encode(mdm));

        // Network access is not allowed on the main thread, so the GET runs in doInBackground;
        // failures are only logged or printed, never reported back.
        AsyncTask<String, Void, Void> job = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) (new URL(params[0])).openConnection();
                    con.setRequestMethod("GET");
                    int responseCode = con.getResponseCode();
                    if(responseCode != HttpURLConnection.HTTP_OK) {
                        VayoLog.log(Level.WARNING, "Failed to notify pelephone for push resulted with response: " + responseCode +
                                " message: " + con.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(con!= null) con.disconnect();
                }
                return null;
            }
        };
        // Runs the task with the formatted request as its single parameter, read back as
        // params[0].
        job.execute(request);
    }
}
