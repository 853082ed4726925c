/*
 * Carries a Wi-Fi network name, password, enabled flag and timeout as JSON fields; the nullable
 * fields stay null when omitted.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WifiConfig implements Serializable {

    @Expose@SerializedName("ssid")    public String ssid = null;
    @Expose@SerializedName("pass")    public String password = null;
    @Expose@SerializedName("enabled") public boolean enabled = false;
    @Expose@SerializedName("timeout") public Long timeout = null;
}
