package com.galravo.pelrano;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stands in for the missing AppLifecycleCallbacks that PelraNoApp registers: counts the app's live
 * activities and calls the ResetListener when the last one is destroyed (not for a configuration
 * change), so the next screen session starts from fresh state.
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public interface ResetListener {
        void onReset();
    }

    private final ResetListener resetListener;
    private int liveActivities = 0;

    public AppLifecycleCallbacks(ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        liveActivities++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        liveActivities--;
        if (liveActivities == 0 && !activity.isChangingConfigurations()) {
            resetListener.onReset();
        }
    }
}
