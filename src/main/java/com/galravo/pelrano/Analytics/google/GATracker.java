/*
 * Converts trackables into Google Analytics event hits. The constructor creates a Tracker
 * configured from the global_tracker XML resource. send then builds an event whose category is the
 * trackable's type and adds the Screen, Action or Message fields as custom parameters keyed by
 * plain names. Trackables of other types get the category alone.
 */
package com.galravo.pelrano.Analytics.google;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galravo.pelrano.Analytics.ITracker;
import com.galravo.pelrano.Analytics.trackables.Action;
import com.galravo.pelrano.Analytics.trackables.ITrackable;
import com.galravo.pelrano.Analytics.trackables.Message;
import com.galravo.pelrano.Analytics.trackables.Screen;
import com.galravo.pelrano.R;

import java.util.Map;

public class GATracker implements ITracker {

    /**
     * Despite the s prefix, both fields are instance fields, set once in the constructor.
     */
    private GoogleAnalytics sAnalytics;
    private Tracker sTracker;

    public GATracker(Context ctx) {
        sAnalytics = GoogleAnalytics.getInstance(ctx);
        sTracker = sAnalytics.newTracker(R.xml.global_tracker);
    }

    @Override
    public void send(ITrackable trackable) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // The category is set before any branch, so a trackable of an unknown type still carries
        // its type string.
        builder.setCategory(trackable.getType());

        if(trackable instanceof  Screen)
        {
            Screen screen = (Screen)trackable;
            builder.set("State", screen.getState().getState());
            builder.set("Name", screen.getName());
            builder.set("Description", screen.getDescription());
        }
        else if(trackable instanceof  Action)
        {
            Action action = (Action)trackable;
            builder.set("Section", action.getSection());
            builder.set("Name", action.getName());
            builder.set("Value", action.getValue());
            builder.set("Description", action.getDescription());
        }
        else if(trackable instanceof  Message)
        {
            Message message = (Message)trackable;
            builder.set("Type", message.getMessageType().getType());
            builder.set("Name", message.getName());
            builder.set("Content", message.getContent());
        }

        Map<String,String> map = builder.build();

        // A hit is sent only when the built map has entries.
        if(map.size() > 0)
            sTracker.send(map);
    }

    @Override
    public String getIdentifier() {
        return "GoogleAnalyticsTracker";
    }
}
