/*
 * Holds a trip's id, privacy flag and location samples as read from JSON, and derives endpoints,
 * duration and validity from the first and last samples. The endpoint methods take the array order
 * as given, so sortLocations puts the earliest sample first when input order is uncertain.
 */
package com.galravo.pelrano.Model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class TripBaseItem  implements Serializable {

    @Expose@SerializedName("ID") public Long id = -1L;
    /**
     * Starts empty, but JSON may set it to null, which the accessors below check before indexing.
     */
    @Expose@SerializedName("locationList") public final CarLocation[] locationList = new CarLocation[0];
    @Expose@SerializedName("private") private final Boolean isPrivate = null;

    private boolean isFinishedTrip = true;

    public CarLocation getLastLocation() {
        if(locationList == null)
            return null;
        // With a single sample the first and last location are the same object, so getDuration
        // yields 0.
        if(locationList.length >= 2)
            return locationList[locationList.length - 1];
        else if(locationList.length == 1)
            return locationList[0];
        else
            return null;
    }
    public CarLocation getFirstLocation() {
        if(locationList == null)
            return null;
        if(locationList.length >= 1)
            return locationList[0];
        else
            return null;
    }


    public long getDuration() {
        if(getFirstLocation() == null || getLastLocation() == null)
            return 0;
        else
            return getLastLocation().dateTime - getFirstLocation().dateTime;
    }
    /**
     * A missing endpoint does not fail the check; only a present endpoint with a null or empty
     * address does.
     */
    public boolean hasValidAddresses() {
        if(getFirstLocation() != null && TextUtils.isEmpty(getFirstLocation().address))
            return false;
        if(getLastLocation() != null && TextUtils.isEmpty(getLastLocation().address))
            return false;
        return true;
    }
    public boolean isFinishedTrip() {
        return isFinishedTrip;
    }
    public void setFinishedTrip(boolean finishedTrip) {
        isFinishedTrip = finishedTrip;
    }

    public boolean isPrivate() {
        // A missing private field in the JSON counts as private.
        return isPrivate == null ? true : isPrivate;
    }

    public boolean isValid(){
        // A null id is accepted, otherwise the id must be zero or more; both endpoints must exist,
        // which needs at least one location.
        return (id == null || id > -1) && getFirstLocation() != null && getLastLocation() != null;
    }

    /**
     * Sorts the locations by their date/time, earliest first
     */
    public void sortLocations() {
        if(locationList == null)
            return;

        Arrays.sort(locationList, new Comparator<CarLocation>() {
            @Override
            public int compare(CarLocation itemA, CarLocation itemB) {
                if(itemA.dateTime - itemB.dateTime == 0L)
                    return 0;
                else if(itemA.dateTime - itemB.dateTime < 0)
                    return -1;
                else
                    return 1;
            }
        });
    }


    @Override
    public String toString() {
        return "TripBase{" +
                "id=" + id +
                ", locationList=" + Arrays.toString(locationList) +
                '}';
    }

}
