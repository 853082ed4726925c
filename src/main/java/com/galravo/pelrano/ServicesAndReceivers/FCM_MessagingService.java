/*
 * Receives Firebase push tokens and data messages and turns the messages into system
 * notifications. New tokens are kept in shared preferences and reported to the server. Incoming
 * data is flattened into a Bundle and passed to the subclass's onMessageReceived. The subclass
 * calls handleMessage, which downloads an optional logo and big picture in the background, with a
 * timeout, and then builds the notification. The subclass supplies the tap intent through
 * createPendingIntent, and it can use resolvePendingIntent to turn the message's action fields
 * into a target.
 */
package com.galravo.pelrano.ServicesAndReceivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.MessageType;
import com.galravo.pelrano.Protocol.Settigns.SetPushToken;
import com.galravo.pelrano.R;
import com.galravo.pelrano.UI.AbstractSideBarActivity;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

public abstract class FCM_MessagingService extends FirebaseMessagingService implements INotificationConstants {

    /**
     * Holds the last token handed to sendTokenToServer. It is written before each send attempt,
     * including attempts that fail.
     */
    public static final String GCM_PENDING_TOKEN = "gcm_pending_token";
    /**
     * Holds the last token received, so that a repeated token is not sent again.
     */
    protected static final String GCM_LAST_TOKEN = "gcm_token";
    protected static final String LOG_TAG = "FirebaseMessagingService";
    /**
     * Gives notification ids to messages with no usable id. It is static and starts at 1000, so
     * the counter is shared by every instance for the life of the process.
     */
    protected static int lastNotificationId = 1000;
    /**
     * Time in milliseconds after which a running image download is cancelled.
     */
    private final long TASKS_TIMEOUT=5000;

    protected SharedPreferences sharedPreferences = null;
    private Handler mHandler=null;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = PelraNoApp.getInstance().getDefSharedPreferences();
        // The Handler is bound to the looper of the thread that runs onCreate. The download
        // timeout is posted to it.
        mHandler=new Handler();
    }

    @Override
    public void onNewToken(String token) {
        try {
            VayoLog.log(Level.INFO, "Got FCM token", LOG_TAG);
            // The new token is stored before the send. If the send fails, the same token arriving
            // again is still treated as already processed and is not sent again.
            if (!TextUtils.equals(sharedPreferences.getString(GCM_LAST_TOKEN, ""), token)) {
                // store new token
                sharedPreferences.edit().putString(GCM_LAST_TOKEN, token).apply();
                sendTokenToServer(token);
            } else {
                VayoLog.log(Level.INFO, "Won't process FCM token, cause it is the same", LOG_TAG);
            }
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to process FCM token", e, LOG_TAG);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
            // Copies every data entry as a string into a Bundle, so the subclass works only with
            // Bundles.
            Bundle bundle = new Bundle();
            Map<String, String> map = message.getData();
            for (String key : map.keySet()) {
                bundle.putString(key, map.get(key));
            }
            onMessageReceived(bundle);
    }

    public abstract void onMessageReceived(Bundle extras);

    private void sendTokenToServer(String token) throws Exception {
        DeviceManager device = DeviceManager.getInstance();
        // The token is recorded as pending before any network work, so it stays recorded even when
        // the device is inactive or the send fails.
        sharedPreferences.edit().putString(GCM_PENDING_TOKEN, token).apply();
        if (device != null && device.isActive()) {
            final SetPushToken push = new SetPushToken(token);
            push.connect(false);
            // Only status 1 counts as success. Any other status throws, and onNewToken logs the
            // exception.
            if (push.getResponse()
                    .getStatus() != 1) {
                throw new Exception("Failed to send token to server, error: " + push.getResponse()
                        .getError()
                        .toString());
            }
        }
        else {
            throw new Exception("Application registration not yet performed, setting token as pending");
        }
    }

    /**
     * Fills the keys that resolvePendingIntent and createNotification read: action type 1 with
     * parameter 4, and notification id 22.
     */
    private void testMessage(Bundle extras) {
        extras.putString("param1", "1");
        extras.putString("param2", "4");
        extras.putString("param3", "22");
        extras.putString("messageText", "TestGCM " + lastNotificationId + "\nMessage");
        extras.putString("campaign_id", -1 + "");
    }

//--------------------------receive Message---------------------------------

    protected void handleMessage(final Bundle extras) {
        VayoLog.log(Level.INFO, "Received notification:\nExtras: " + Utils.bundleToString(extras), LOG_TAG);

        IDownloadContentResult downloadContentResult = new IDownloadContentResult() {
            @Override
            public void onResult(byte[][] data) {
                Bitmap bigLogo = null;
                Bitmap bigPic = null;
                try {
                    // If the downloads were cancelled, data is null, and any failed slot is null.
                    // The exception is caught and the bitmap stays null, so the notification is
                    // still posted without the image.
                    bigLogo = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
                } catch (Exception e) {
                    VayoLog.log(Level.SEVERE, "Unable to decode bitmap logo", e, LOG_TAG);
                }
                try {
                    bigPic = BitmapFactory.decodeByteArray(data[1], 0, data[1].length);
                } catch (Exception e) {
                    VayoLog.log(Level.SEVERE, "Unable to decode bitmap pic", e, LOG_TAG);
                }
                // A null sound lets createNotification choose between the ignition sound and the
                // default sound.
                createNotification(extras, bigLogo, bigPic, null);
            }
        };

        downloadContentsAsync(new String[]{extras.getString("mediaUrl"), extras.getString("BigPicture")}, downloadContentResult);
    }

    interface IDownloadContentResult {
        void onResult(byte[][] data);
    }

    /**
     * Downloads the URLs one after another and puts each result in the matching slot of the array.
     * A null URL, or any failure, leaves its slot null.
     */
    private void downloadContentsAsync(final String[] urls, final IDownloadContentResult downloadContentResult) {
        final AsyncTask<String, Void, byte[][]> task = new AsyncTask<String, Void, byte[][]>() {
            @Override
            protected byte[][] doInBackground(String... params) {
                // This one 1 KB buffer is reused for every read from every URL.
                byte[] data = new byte[1024];
                int count_read;
                byte[][] retval = new byte[urls.length][];
                for (int i = 0; i < params.length; i++) {
                    if (params[i] == null) {
                        retval[i] = null;
                        continue;
                    }
                    HttpURLConnection urlCon = null;
                    BufferedInputStream input = null;
                    try {
                        URL url = new URL(params[i]);
                        urlCon = (HttpURLConnection) url.openConnection();
                        urlCon.setRequestMethod("GET");
                        urlCon.setDoInput(true);

                        int res = urlCon.getResponseCode();
                        // A non-200 code is only logged. For error codes, getInputStream then
                        // throws, which is caught and leaves the slot null.
                        if (res != HttpURLConnection.HTTP_OK) {
                            VayoLog.log(Level.WARNING, "Unable to download data content for url: " + url + "\n" +
                                    "response: " + res + " message: " + urlCon.getResponseMessage());
                        }
                        input = new BufferedInputStream(urlCon.getInputStream());

                        // content length is -1 when the server does not send it
                        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(urlCon.getContentLength(), 0));
                        while ((count_read = input.read(data)) != -1) {
                            output.write(data, 0, count_read);
                        }

                        retval[i] = output.toByteArray();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (input != null)
                                input.close();
                        } catch (Exception e) {
                        }
                        if (urlCon != null)
                            urlCon.disconnect();
                    }
                }
                return retval;
            }

            @Override
            protected void onPostExecute(byte[][] results) {
                // Runs on the main thread after a normal finish.
                downloadContentResult.onResult(results);
            }

            @Override
            protected void onCancelled() {
                // After a cancel, onPostExecute does not run. This sends null instead, which the
                // callback above handles through its caught exceptions.
                downloadContentResult.onResult(null);
            }
        };
        task.execute(urls);
        // After TASKS_TIMEOUT, the task is cancelled with interruption if it is still running. A
        // task that is still queued or already finished is left as it is.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                }
            }
        } , TASKS_TIMEOUT);
    }

    /**
     * Returns the intent a tap on the notification will launch. notificationId is the id the
     * notification is posted under.
     */
    public abstract PendingIntent createPendingIntent(Bundle extras, int notificationId);

    /**
     * Reads the action type from param1 and its parameter from param2. A non-empty LinkURL
     * overrides both and gives action type 2, which opens that URL in HomeActivity. Only type 1
     * parses its parameter as an integer. A missing or non-numeric value falls back to type 1 with
     * parameter 1. For example, param1 "1" and param2 "4" resolve through
     * NotificationActionService with 4. Any type other than 1 or 2, such as "3", returns null.
     */
    protected PendingIntent resolvePendingIntent(Bundle extras) {
        PendingIntent retValue=null;

        String strActionCode = extras.getString("param1");
        String strActionParam = extras.getString("param2");
        String messageText = extras.getString("messageText");
        String campaignID = extras.getString("campaign_id");

        String url = extras.getString("LinkURL");
        if (!TextUtils.isEmpty(url)) {
            strActionCode = "2";
            strActionParam = url;
        }

        int actionCode;
        int actionParam;
        try {
            actionCode = Integer.parseInt(strActionCode);
            actionParam = actionCode == 1 ? Integer.parseInt(strActionParam) : 0;
        } catch (Exception ex) {
            VayoLog.log(Level.SEVERE, "Invalid Action or action param, setting default [OPEN,MAIN_SCREEN]: action type = " + strActionCode + ", action = " + strActionParam, LOG_TAG);
            actionCode = 1;
            actionParam = 1;
        }

        switch (actionCode) {
            case 1:
                retValue = NotificationActionService.resolvePendingIntentFromActionType(actionParam, PelraNoApp.getInstance());
                break;
            case 2:
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this, HomeActivity.class));
                intent.putExtra(AbstractSideBarActivity.EXTRA_OPEN_URL, strActionParam);
                // The link is the request code, since PendingIntent identity ignores extras. So
                // link notifications keep their own URL.
                retValue = PendingIntent.getActivity(this, String.valueOf(strActionParam).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                break;
            default:
                break;
        }

        return retValue;
    }

    private void createNotification(Bundle extras, Bitmap bigLogo, Bitmap bigPic, Uri soundUri) {
        Context ctx = getBaseContext();
        int msgID = -1;

        NotificationCompat.Builder notificationBuilder;
        PendingIntent contentIntent = null;

        try {
            // param3 is the notification id. If it is missing or not numeric, msgID stays -1.
            msgID = Integer.parseInt(extras.getString("param3"));
        } catch (Exception ex) {
        }

        final String text = extras.getString("messageText");
        CharSequence textFormatted=text==null ? "" : com.galravo.pelrano.UI.Utils.addRTLMarker(text);

        String sound_channel;
        // The ignition message type gets its own raw sound resource and its own channel. Every
        // other message uses the default notification sound unless a sound was passed in.
        if (soundUri == null && msgID == MessageType.IGNITION_ON.serverID) {
            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + R.raw.sound_ingnision);
            sound_channel = "CarODB_EngineSound_NotificationChanel";
        } else {
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            sound_channel = "CarODB_Default_NotificationChanel";
        }

        // An id that is missing or negative takes the next counter value. For example, the first
        // message without param3 is posted as 1000, and the counter moves to 1001. Posting again
        // under an existing id replaces that notification.
        if (msgID <= -1)
            msgID = lastNotificationId++;
        contentIntent = createPendingIntent(extras, msgID);

        notificationBuilder = new NotificationCompat.Builder(ctx, sound_channel)
                .setSmallIcon(R.drawable.ico_status_bar)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(contentIntent)
                .setSound(soundUri, NotificationManager.IMPORTANCE_MAX)
                .setChannelId(sound_channel)
                .setContentTitle(Build.VERSION.SDK_INT > 23 ? null : com.galravo.pelrano.UI.Utils.addRTLMarker(ctx.getResources().getText(R.string.app_name)))
                .setContentText(textFormatted);
        {
            // The logo is preferred as the large icon. The big picture is used when no logo was
            // decoded.
            Bitmap largeIcon = bigLogo == null ? bigPic : bigLogo;
            if (largeIcon != null)
                notificationBuilder.setLargeIcon(largeIcon);
        }

        // With a picture, the expanded view shows the picture with the text as its summary, and
        // the large icon is hidden there. Without a picture, the full text is shown.
        NotificationCompat.Style style = bigPic == null ?
                new NotificationCompat.BigTextStyle().bigText(textFormatted) :
                new NotificationCompat.BigPictureStyle().bigPicture(bigPic).setSummaryText(textFormatted).bigLargeIcon(null);

        notificationBuilder.setStyle(style);

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", java.util.Locale.getDefault());

        Notification notif = notificationBuilder.build();
        // Auto-cancel removes the notification once the user taps it.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Will display the notification in the notification bar
        manager.notify(msgID, notif);
    }
}
