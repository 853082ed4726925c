/*
 * Receives Firebase Cloud Messaging data messages and turns them into system notifications,
 * leaving subclasses to decide what to show. onMessageReceived copies the data map into a Bundle
 * and hands it to processMessageData. A subclass can then call handleRichNotification, which
 * downloads up to two images under a timeout, then builds and posts the notification with
 * createContentIntent's tap action. createActionIntent maps a push's action fields to a
 * PendingIntent, either through PushActionService or as a URL. onCreate must run first, because it
 * sets the preferences and handler that the token and download code use.
 */
package push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.MessageType;
import com.galravo.pelrano.Protocol.Settigns.SetPushToken;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.InputUtils;

import logging.LogFormatUtils;
import logging.LogWriter;

import activity.AbstractSideBarActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

public abstract class PushMessagingService extends FirebaseMessagingService {

    /**
     * Supplies ids for notifications whose param3 is missing, non-numeric or negative. The counter
     * is shared by all instances, starts at 1000 and grows by one per such notification.
     */
    protected static int nextNotificationId = 1000;

    private final long timeoutMillis = 5000L;

    protected SharedPreferences preferences = null;
    /**
     * Created in onCreate, which runs on the main thread, so the timeout Runnable runs on the main
     * looper.
     */
    private Handler handler = null;


    /**
     * Receives one entry per requested URL in the same order, null where the URL was absent or the
     * download failed. The whole array is null when the task was cancelled.
     */
    interface BitmapsCallback {
        void onBitmapsReady(byte[][] bitmaps);
    }


    /**
     * The numeric param3 becomes the notification id, so a later push with the same param3
     * replaces the earlier notification; param3 "7" posts under id 7 each time. A missing or
     * non-numeric param3 parses to -1 and takes the next counter value: 1000, then 1001.
     */
    private void showNotification(Bundle bundle, Bitmap logoBitmap, Bitmap bigPicture, Uri soundUri) {
        String channelId;

        Context context = getBaseContext();

        int notificationType;
        try {
            notificationType = Integer.parseInt(bundle.getString("param3"));
        } catch (Exception ignore) {
            notificationType = -1;
        }

        String text = bundle.getString("messageText");
        if (text == null)
            text = "";
        else
            text = InputUtils.applyRtlMark(text);

        Uri sound = soundUri;
        if (sound == null)
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The engine sound is used only when no sound was passed in
        if (soundUri == null && notificationType == MessageType.IGNITION_ON.serverID) {
            sound = Uri.parse( "android.resource://" + context.getPackageName() + "/2131886082");
            // Each sound has its own channel id, since on Android 8 and later the sound comes from
            // the channel rather than from the builder.
            channelId = "CarODB_EngineSound_NotificationChanel";
        } else
            channelId = "CarODB_Default_NotificationChanel";

        if (notificationType <= -1)
            notificationType = nextNotificationId ++;

        PendingIntent pendingIntent = this.createContentIntent(bundle, notificationType);

        // The title is set only on SDK 23 and lower, and the large icon falls back to the big
        // picture when there is no logo. With a big picture, the expanded view shows it with the
        // text as summary; without one, it shows the full text.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(com.pelephone.car_obd.R.drawable.ico_status_bar)
                        .setCategory("msg")
                        .setContentIntent(pendingIntent)
                        .setSound(sound, AudioManager.STREAM_NOTIFICATION)
                        .setChannelId(channelId)
                        .setContentTitle(Build.VERSION.SDK_INT > 23? null : InputUtils.applyRtlMark(context.getResources().getText(R.string.app_name)))
                        .setContentText(text)
                        .setLargeIcon(logoBitmap !=null? logoBitmap: bigPicture)
                        .setStyle(bigPicture == null ? new NotificationCompat.BigTextStyle().bigText(text) :

                                new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(text).bigLargeIcon(null)

                        )
                ;

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.notify(notificationType, notification);
    }



    /**
     * Fetches the URLs one after another on one background thread and passes the results to the
     * callback on the main thread. results has one slot per URL, so positions match uris. A slot
     * stays null for a null URL or any failure, because a new array's entries start as null.
     */
    private void downloadBitmaps(final String[] uris, final BitmapsCallback callback) {

        final AsyncTask<String, Void, byte[][]> task = new AsyncTask<String, Void, byte[][]>() {

            @Override
            protected byte[][] doInBackground(String... url) {
                HttpURLConnection conn = null;
                BufferedInputStream is = null;
                ByteArrayOutputStream bais = null;
                final byte[] buffer = new byte[1024];
                final byte[][] results = new byte[url.length][];

                for (int i = 0; i < url.length; i ++) {
                    if (url[i] == null) {
                        results[i] = null;
                        continue;
                    }

                    try {
                        conn = (HttpURLConnection) new URL(url[i]).openConnection();
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                        int response = conn.getResponseCode();
                        // A non-200 status is only logged. For 400 and above getInputStream then
                        // throws, so the slot stays null; other statuses are still read.
                        if (response != HttpURLConnection.HTTP_OK) {
                            LogWriter.logDefault(Level.WARNING, "Unable to download data content for url: " + url[i] + "\nresponse: " + response + " message: " + conn.getResponseMessage());
                        }
                        is = new BufferedInputStream(conn.getInputStream());
                        // getContentLength returns -1 when the length is unknown, so the buffer
                        // starts at 32 bytes and grows. A known length of 50000 sizes it exactly.
                        bais = new ByteArrayOutputStream(Math.max(conn.getContentLength(), 32));
                        int len;
                        while ((len = is.read(buffer)) != -1)
                            bais.write(buffer, 0, len);
                        results[i] = bais.toByteArray();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if(is != null) {
                            try { is.close(); }  catch (Exception ignore) {}
                        }
                        if(conn != null) {
                            conn.disconnect();
                        }
                    }
                }
                return results;
            }

            @Override
            protected void onPostExecute(byte[][] bitmapsBuffers) {
                callback.onBitmapsReady(bitmapsBuffers);
            }

            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
            // callback runs once, with null.
            @Override
            protected void onCancelled() {
                callback.onBitmapsReady(null);
            }
        };

        task.execute(uris);

        // Automatically cancels the download after 5 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                }
            }
        }, timeoutMillis);
    }



    public abstract PendingIntent createContentIntent(Bundle bundle, int notificationId);

    public abstract void processMessageData(Bundle bundle);


    /**
     * Requests the logo from mediaUrl and the large image from BigPicture, matching slots 0 and 1
     * of the callback array. Each image is decoded in its own try, so a bad logo still leaves the
     * big picture. Passing null for soundUri gives the default sound.
     */
    protected void handleRichNotification(final Bundle bundle) {
        LogWriter.logCaller(Level.INFO, "Received notification:\nExtras: " + LogFormatUtils.bundleToString(bundle), "FirebaseMessagingService");

        downloadBitmaps(
                new String[] { bundle.getString("mediaUrl"), bundle.getString("BigPicture") },
                new BitmapsCallback() {
                    @Override
                    public void onBitmapsReady(byte[][] bitmapsBuffers) {
                        Bitmap logoBitmap = null, bigPicture = null;

                        try {
                            if (bitmapsBuffers[0] != null)
                                logoBitmap = BitmapFactory.decodeByteArray(bitmapsBuffers[0], 0, bitmapsBuffers[0].length);
                        }
                        catch (Exception ex) {
                            LogWriter.logExceptionTag(Level.SEVERE, "Unable to decode bitmap logo", ex, "FirebaseMessagingService");
                        }

                        try {
                            if (bitmapsBuffers[1] != null)
                                bigPicture = BitmapFactory.decodeByteArray(bitmapsBuffers[1], 0, bitmapsBuffers[1].length);
                        }
                        catch (Exception ex) {
                            LogWriter.logExceptionTag(Level.SEVERE, "Unable to decode bitmap pic", ex, "FirebaseMessagingService");
                        }

                        showNotification(bundle, logoBitmap, bigPicture, null);
                    }
                }
        );
    }


    /**
     * param1 holds the type and param2 its argument; a non-empty LinkURL overrides both with type
     * 2 and that URL. Type 1 parses param2 as a PushActionService code, so param1 "1" with param2
     * "14" opens the events screen on the oil-change alert. Type 2 opens HomeActivity with param2
     * under openUrlExtra. Any other type, such as "3", returns null.
     */
    protected PendingIntent createActionIntent(Bundle notificationBundle) {
        PendingIntent result = null;
        String paramType =  notificationBundle.getString("param1");
        String paramAction =  notificationBundle.getString("param2");
        String message =  notificationBundle.getString("messageText");
        String campaignId =  notificationBundle.getString("campaign_id");
        String linkUrlStr = notificationBundle.getString("LinkURL");

        if(!TextUtils.isEmpty(linkUrlStr)) {
            paramType = "2";
            paramAction = linkUrlStr;
        }

        // A missing or non-numeric param1, or a bad param2 under type 1, falls back to type 1 with
        // action 1, which opens HomeActivity. Under type 2, param2 is never parsed.
        int actionType, action = 0;
        try {
            actionType = Integer.parseInt(paramType);
            if (actionType == 1) {
                action = Integer.parseInt(paramAction);
            }
        } catch (Exception ex) {
            actionType = 1;
            action = 1;
            LogWriter.logCaller(Level.SEVERE, "Invalid Action or action param, setting default [OPEN,MAIN_SCREEN]: action type = " + paramType + ", action = " + paramAction, "FirebaseMessagingService");
        }
        switch (actionType) {
            case 1: {
                return PushActionService.createPendingIntent(action, PelraNoApp.getInstance2());
            }
            case 2: {
                Intent intent = new Intent();
                ComponentName component = new ComponentName((Context)this, HomeActivity.class);
                intent.setComponent(component);
                intent.putExtra(AbstractSideBarActivity.openUrlExtra, paramAction);
                // The url is the request code, since PendingIntent identity ignores extras. So
                // url notifications keep their own url. FLAG_MUTABLE states mutability
                // explicitly, as Android 12 and later require.
                result = PendingIntent.getActivity(this, String.valueOf(paramAction).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                break;
            }
        }
        return result;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // onNewToken reads preferences and downloadBitmaps posts to handler, so both must be set
        // here first.
        preferences = PelraNoApp.getInstance2().getDefaultPreferences();
        handler = new Handler();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle bundle = new Bundle();
        // Only the data map is copied, and every value stays a string, which is why the handlers
        // parse numbers themselves.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        processMessageData(bundle);
    }


    @Override
    public void onNewToken(String token) {
        try {
            LogWriter.logCaller(Level.INFO, "Got FCM token", "FirebaseMessagingService");

            // An unchanged token is ignored, so repeated callbacks with the same token are not
            // resent.
            if (TextUtils.equals(preferences.getString("gcm_token", ""), token)) {
                LogWriter.logCaller(Level.INFO, "Won't process FCM token, cause it is the same", "FirebaseMessagingService");
                return;
            }

            // The token is saved before sending, so if sending throws it is not resent here for
            // that token; the exception is only logged below.
            preferences.edit().putString("gcm_token", token).apply();
            sendTokenToServer(token);

        } catch (final Exception e) {
            LogWriter.logExceptionTag(Level.WARNING, "Unable to process FCM token", e, "FirebaseMessagingService");
        }
    }

    /**
     * Writes the token under gcm_pending_token before the readiness check, so it is kept even when
     * no device exists or the send fails. It throws when no device is registered or when the reply
     * status is not 1, and onNewToken logs both.
     */
    private void sendTokenToServer(String token) throws Exception {
        DeviceManager deviceManager = DeviceManager.getInstance();
        //Checking if it's ready for registration
        preferences.edit().putString("gcm_pending_token", token).apply();
        if (deviceManager == null || !deviceManager.hasDevices()) {
            throw new Exception("Application registration not yet performed, setting token as pending");
        }

        SetPushToken setPushToken = new SetPushToken(token);
        setPushToken.startConnection(false);

        if (setPushToken.getResponse().getStatus() != 1) {
            throw new Exception("Failed to send token to server, error: " + setPushToken.getResponse().getError().toString());
        }
    }
}
