/*
 * Holds one device's firmware versions as mapped by Gson and works out whether an update is
 * pending. An update is pending when the available version differs from the current one. Since the
 * available version itself is returned, a missing one never counts. A lastUpdate of 0 means
 * unknown and reads as a null date.
 */
package com.galravo.pelrano.Model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FirmwareDetails {

    enum UpdateStatus { NONE, PENDING }

    @Expose
    @SerializedName("current")
    private String currentVersion = null;
    @Expose
    @SerializedName("available")
    private String availableVersion = null;
    @Expose
    @SerializedName("lastUpdate")
    private long lastUpdate = 0;
    @Expose
    @SerializedName("updateStatus")
    private int updateStatus = UpdateStatus.NONE.ordinal();

    public String getPendingVersion() {
        return TextUtils.equals(availableVersion, currentVersion) ? null : availableVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public Date getLastUpdateDate() {
        return lastUpdate == 0 ? null : new Date(lastUpdate);
    }

    public boolean hasPendingUpdate() {
        return getPendingVersion() != null;
    }
}
