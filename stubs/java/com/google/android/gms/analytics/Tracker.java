// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics): records each
// hit in the log (android.util.Log), nothing else.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", "Hit (tracker config 0x" + Integer.toHexString(configResId) + "): " + params);
    }
}
