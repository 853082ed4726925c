package com.galravo.Protocol.GoogleAPI;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One point of the snapToRoads answer, with fields named to match the JSON.
 */
public class SnappedPoint {

    @Expose
    @SerializedName("location")
    public Location location;

    @Expose
    @SerializedName("originalIndex")
    public int originalIndex;

    @Expose
    @SerializedName("placeId")
    public String placeId;

    public static class Location {

        @Expose
        @SerializedName("latitude")
        public double latitude;

        @Expose
        @SerializedName("longitude")
        public double longitude;
    }

    public static SnappedPoint fromLocation(android.location.Location aLocation){
        return fromLocation(aLocation.getLongitude(), aLocation.getLatitude());
    }

    /**
     * The arguments come longitude first, then latitude; the caller in SnapToRoadTransaction
     * passes them in that order.
     */
    public static SnappedPoint fromLocation(double aLongitude, double aLatitude){

        SnappedPoint thePoint = new SnappedPoint();
        thePoint.location = new Location();
        thePoint.location.latitude = aLatitude;
        thePoint.location.longitude = aLongitude;

        return thePoint;
    }
}
