/*
 * A chart series as received from the server: a measurement type, a unit id, and time-value points
 * that getPoints hands out sorted by time.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Comparator;

public class ChartData {
    @Expose
    @SerializedName("type")
    private int measurementID = MeasurementType.BASIC.id;

    @Expose
    @SerializedName("units")
    private int unitID = UnitType.NDEF.serverID;

    private boolean isSorted = false;

    @Expose
    @SerializedName("points")
    private ChartDataPoint[] points = new ChartDataPoint[0];

    public ChartDataPoint[] getPoints() {
        if (points != null) {
            if (!isSorted) {
                // Sorts the array in place by ascending time, and equal times keep their order
                // because object sorting is stable. Later changes to the returned array are not
                // re-sorted.
                Arrays.sort(points, new Comparator<ChartDataPoint>() {
                    @Override
                    public int compare(ChartDataPoint lhs, ChartDataPoint rhs) {
                        if (lhs.getTimeMillis() < rhs.getTimeMillis()) {
                            return -1;
                        } else if (lhs.getTimeMillis() > rhs.getTimeMillis()) {
                            return 1;
                        }
                        return 0;
                    }
                });
                isSorted = true;
            }
            return points;
        }
        return points != null ? points : new ChartDataPoint[0];
    }

    public UnitType getUnit() { return UnitType.fromServerId(unitID); }
}
