/*
 * Carries a guard setting for Gson as an enabled flag, with an optional standby timeout and
 * heartbeat interval. The one-argument constructor leaves both of those null.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GuardConfig {

    @Expose
    @SerializedName("standby")
    public Long standByTimeout;

    @Expose
    @SerializedName("hbInterval")
    public Long heartBeatInterval;

    @Expose
    @SerializedName("enabled")
    public boolean enabled;

    public GuardConfig(boolean enabled) {
        this(enabled, null, null);
    }

    public GuardConfig(boolean enabled, Long standByTimeout, Long heartBeatInterval) {
        this.standByTimeout = standByTimeout;
        this.heartBeatInterval = heartBeatInterval;
        this.enabled = enabled;
    }
}
