// Stand-in for com.google.android.gms.common.ConnectionResult (play-services-basement): the
// result of a connection to Google Play services, with the codes and getters the app reads.
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int statusCode;
    private final PendingIntent resolution;
    private final String message;

    public ConnectionResult(int statusCode, PendingIntent resolution, String message) {
        this.statusCode = statusCode;
        this.resolution = resolution;
        this.message = message;
    }

    public int getErrorCode() { return statusCode; }

    public String getErrorMessage() { return message; }

    public boolean hasResolution() { return resolution != null; }

    public PendingIntent getResolution() { return resolution; }
}
