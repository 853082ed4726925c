/*
 * Turns each trackable into a Firebase Analytics event. The constructor binds the analytics
 * instance for a context, and send copies the fields of a Screen, Action or Message into a Bundle,
 * then logs it with the trackable's type string as the event name. Any other ITrackable is logged
 * with an empty Bundle, so only its event name is recorded.
 */
package com.galravo.pelrano.Analytics.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galravo.pelrano.Analytics.ITracker;
import com.galravo.pelrano.Analytics.trackables.Action;
import com.galravo.pelrano.Analytics.trackables.ITrackable;
import com.galravo.pelrano.Analytics.trackables.Message;
import com.galravo.pelrano.Analytics.trackables.Screen;

public class FirebaseTracker implements ITracker {

    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseTracker(Context ctx)
    {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    @Override
    public void send(ITrackable trackable) {

        Bundle bundle = new Bundle();

        // The checks run in order, and only the first matching type has its fields copied.
        if(trackable instanceof  Screen)
        {
            Screen screen = (Screen)trackable;
            // getState() is dereferenced without a check, so a Screen with a null state throws
            // NullPointerException here.
            bundle.putString("State", screen.getState().getState());
            bundle.putString("Name", screen.getName());
            bundle.putString("Description", screen.getDescription());
        }
        else if(trackable instanceof  Action)
        {
            Action action = (Action)trackable;
            bundle.putString("Section", action.getSection());
            bundle.putString("Name", action.getName());
            bundle.putString("Value", action.getValue());
            bundle.putString("Description", action.getDescription());
        }
        else if(trackable instanceof  Message)
        {
            Message message = (Message)trackable;
            // A Message built with a null type fails here in the same way, because its constructor
            // does no null check.
            bundle.putString("Type", message.getMessageType().getType());
            bundle.putString("Name", message.getName());
            bundle.putString("Content", message.getContent());
        }

        // The event name is the type string, for example "Action" or "Message".
        mFirebaseAnalytics.logEvent(trackable.getType(), bundle);
    }

    @Override
    public String getIdentifier() {
        return "GoogleFirebaseTracker";
    }
}
