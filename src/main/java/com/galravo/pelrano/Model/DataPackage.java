/*
 * Data usage amounts from JSON, converted to bytes by treating each amount as units of 1024 × 1024
 * bytes.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DataPackage implements Serializable {

    @Expose
    @SerializedName("allowed")
    public double total = 0;

    @Expose
    @SerializedName("used")
    public double used = 0;

    @Expose
    @SerializedName("left")
    public double left = 0;

    private long toBytes(double amount) {
        return Math.round(amount * 1024 * 1024);
    }

    public long getRemaining() { return getTotal() - getUsed(); }

    public long getTotal() {
        // The total is at least used plus left: total 100, used 30 and left 80 give 110, so
        // getRemaining returns 80 units.
        return toBytes(total < (used + left) ? left + used : total);
    }

    public long getUsed() {
        return toBytes(used);
    }

 }
