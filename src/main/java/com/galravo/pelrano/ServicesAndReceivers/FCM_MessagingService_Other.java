/*
 * Handles data messages only when the app reports itself as registered, and routes taps through
 * SplashActivity. The splash intent carries the resolved target intent, all the original message
 * extras and the notification id.
 */
package com.galravo.pelrano.ServicesAndReceivers;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.UI.SplashActivity;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class FCM_MessagingService_Other extends FCM_MessagingService {

    public static final String ACTION_NOTIFICATION_PROCESSOR = "com.galravo.pelrano.NOTIFICATION_PROCESSOR";

    @Override
    public void onMessageReceived(Bundle extras) {
        try {
            // Messages are dropped while the app is not registered. Any exception during handling
            // is logged and not rethrown.
            if (PelraNoApp.getInstance().getProperties().isRegistered()) {
                handleMessage(extras);
            } else {
                VayoLog.log(Level.WARNING, "Won't process notification cause not registered", LOG_TAG);
            }
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "Unable to process notification message", e, LOG_TAG);
        }
    }

    @Override
    public PendingIntent createPendingIntent(Bundle extras, int notificationId) {
        PendingIntent contentIntent;
        Intent notification = new Intent(this, SplashActivity.class);
        // The target chosen by resolvePendingIntent is nested as an extra, and it may be null.
        notification.putExtra("EXTRA_PENDING_INTENT", resolvePendingIntent(extras));
        notification.setAction(ACTION_NOTIFICATION_PROCESSOR);
        // The request code is always 1, and PendingIntent matching ignores extras. This data URI,
        // which holds the notification id, keeps each notification's intent separate, so a later
        // message does not overwrite an earlier one.
        notification.setData(Uri.parse("pelraNo://notification?id="+notificationId));
        notification.putExtras(extras);
        notification.putExtra("NOTIFICATION_ID", notificationId);
        contentIntent = PendingIntent.getActivity(this, 1, notification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return contentIntent;
    }
}
