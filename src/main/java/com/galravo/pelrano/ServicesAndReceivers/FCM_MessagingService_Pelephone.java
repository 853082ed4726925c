/*
 * Turns a push message into a notification whose tap opens the splash activity. That activity
 * receives an action intent built from the message, the message data and the notification id.
 * Incoming message data is passed to rich-notification handling.
 */
package com.galravo.pelrano.ServicesAndReceivers;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galravo.pelrano.UI.SplashActivityPelephone;

import push.PushMessagingService;

public class FCM_MessagingService_Pelephone extends PushMessagingService {

	@Override
	public PendingIntent createContentIntent(Bundle data, int id) {
		Intent intent = new Intent(this, SplashActivityPelephone.class);
		intent.putExtra("EXTRA_PENDING_INTENT", createActionIntent(data));
		intent.setAction("com.galravo.pelrano.NOTIFICATION_PROCESSOR_PELEPHONE");
		// Intents are compared by data among other things. The id in this URI keeps each
		// notification's PendingIntent distinct even though they all share request code 1.
		intent.setData(Uri.parse("pelraNo://notification?id=" + id));
		intent.putExtras(data);
		intent.putExtra("NOTIFICATION_ID", id);
		// FLAG_UPDATE_CURRENT replaces extras on a matching existing PendingIntent. FLAG_MUTABLE
		// allows its intent to be filled in when sent.
		return PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	@Override
	public void processMessageData(Bundle data) {
		handleRichNotification(data);
	}
}
