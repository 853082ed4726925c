package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Stands in for the missing Model.GeoFence: one geofence of the settings document
 * (AppSettingsTransport "geofence"), a circle of radius metres around latitude/longitude. A fence
 * sent with enabled false is deleted.
 */
public class GeoFence implements Serializable {
    @Expose@SerializedName("id")        public int id;
    @Expose@SerializedName("name")      public String name;
    @Expose@SerializedName("latitude")  public double latitude;
    @Expose@SerializedName("longitude") public double longitude;
    @Expose@SerializedName("radius")    public int radius;
    @Expose@SerializedName("enabled")   public boolean enabled = true;

    /**
     * For Gson, so a fence read without "enabled" keeps the default.
     */
    private GeoFence() {
    }

    public GeoFence(int id, String name, double latitude, double longitude, int radius) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public static GeoFence copyOf(GeoFence from) {
        GeoFence copy = new GeoFence(from.id, from.name, from.latitude, from.longitude, from.radius);
        copy.enabled = from.enabled;
        return copy;
    }
}
