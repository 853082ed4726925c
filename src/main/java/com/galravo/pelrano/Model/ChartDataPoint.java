/*
 * One chart sample: a time in epoch milliseconds read from dateTime and a float value. getDate
 * wraps the time in a new Date on each call.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class ChartDataPoint implements Serializable {
    @Expose
    @SerializedName("dateTime")
    long timeMillis;

    @Expose
    @SerializedName("value")
    float value;

    public Date getDate() {
        return new Date(timeMillis);
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
