/*
 * Fans each analytics event out to every registered tracker, first mapping screen and action
 * labels through the TrackablesValues lookup tables. A single lazily built instance owns a list
 * that holds one Firebase-backed tracker. The convenience methods build a Screen, Action or
 * Message trackable, and all of them end in send, which loops over that list.
 */
package analytics;

import android.content.Context;

import com.galravo.pelrano.Analytics.ITracker;
import com.galravo.pelrano.Analytics.TrackablesValues;
import com.galravo.pelrano.Analytics.firebase.FirebaseTracker;
import com.galravo.pelrano.Analytics.trackables.Action;
import com.galravo.pelrano.Analytics.trackables.ITrackable;
import com.galravo.pelrano.Analytics.trackables.Message;
import com.galravo.pelrano.Analytics.trackables.Screen;
import com.galravo.pelrano.PelraNoApp;

import java.util.ArrayList;

public class Analytics {
    private static Analytics instance = null;
    /**
     * Filled once in the constructor; send delivers to the trackers in list order.
     */
    private ArrayList<ITracker> trackers = new ArrayList<>();

    private Analytics(Context context) {
        trackers.add(new FirebaseTracker(context));
    }

    /**
     * Synchronized so concurrent first calls build only one instance, using the PelraNoApp
     * application object as the context.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics(PelraNoApp.getInstance());
        }
        return instance;
    }

    public void send(ITrackable trackable) {
        for (ITracker tracker : trackers) {
            tracker.send(trackable);
        }
    }

    public void screenCreated(String name) {
        // A name with no entry in the Screen table, or an empty name, is sent unchanged.
        String translatedName = TrackablesValues.getInstance().get(TrackablesValues.Screen.class, name);
        send(new Screen(Screen.ScreenState.CREATED, translatedName, ""));
    }

    public void screenDestroyed(String name) {
        String translatedName = TrackablesValues.getInstance().get(TrackablesValues.Screen.class, name);
        send(new Screen(Screen.ScreenState.DESTROYED, translatedName, ""));
    }

    public void action(String name, String section, String content) {
        TrackablesValues instance = TrackablesValues.getInstance();
        String translatedName = instance.get(TrackablesValues.Action.class, name);
        // The section is also looked up in the Action table, because the section constants live
        // there; content is passed through untranslated.
        String translatedSection = instance.get(TrackablesValues.Action.class, section);
        send(new Action(translatedName, translatedSection, content));
    }

    public void action(String name, String section) {
        action(name, section, null);
    }

    public void message(Message.MessageType type, String name, String content) {
        // Message names skip the lookup and are sent exactly as given.
        send(new Message(type, name, content));
    }

    public void error(String name, String content) {
        message(Message.MessageType.Error, name, content);
    }

    public void success(String name, String content) {
        message(Message.MessageType.Success, name, content);
    }

}
