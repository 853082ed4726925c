/*
 * Holds the trip privacy flag sent as JSON field private; it defaults to private when built
 * without an argument.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TripConfig {

    @Expose
    @SerializedName("private")
    public boolean isPrivate = true;

    public TripConfig() {

    }

    public TripConfig(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
