package roads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One point of the snapToRoads answer, with fields named to match the JSON.
 */
public class RoadPoint {

    @Expose
    @SerializedName("location")
    public Location coordinates;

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

    public static RoadPoint fromLocation(android.location.Location aLocation){
        return fromLocation(aLocation.getLongitude(), aLocation.getLatitude());
    }

    /**
     * The arguments come longitude first, then latitude; the caller in SnapToRoadTransaction
     * passes them in that order.
     */
    public static RoadPoint fromLocation(double aLongitude, double aLatitude){

        RoadPoint thePoint = new RoadPoint();
        thePoint.coordinates = new Location();
        thePoint.coordinates.latitude = aLatitude;
        thePoint.coordinates.longitude = aLongitude;

        return thePoint;
    }
}
