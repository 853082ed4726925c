/*
 * Extends the base trip with per-trip statistics read from JSON; each field stays null when the
 * source omits it, so readers must handle null. Accumulator status arrives as an integer and is
 * exposed as a nullable boolean.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class TripItem extends TripBaseItem {
    /**
     * The fields are final and start as null with no setter or constructor assignment, so only
     * reflective deserialisation such as Gson fills them.
     */
    @Expose@SerializedName("distance") public final Float distance = null;
    @Expose@SerializedName("roughBraking") public final Integer roughBreaksCount = null;
    @Expose@SerializedName("fuelConsumption") public final Float fuelConsumption = null;
    @Expose@SerializedName("fuelConsumptionValue") public final Float fuelConsumptionValue = null;
    @Expose@SerializedName("maxSpeed") public final Float maximalSpeed = null;
    @Expose@SerializedName("voltageAccumulator") public final Float accumulatorVoltage = null;
    @Expose@SerializedName("voltageAccumulatorStr") public final String accumulatorVoltageStr = null;
    @Expose@SerializedName("stopTime") public final Float inactiveTime = null;
    @Expose@SerializedName("rapidAcceleration") public final Integer rapidAccelerations = null;
    @Expose@SerializedName("courseRapidChange") public final Integer courseRapidChange = null;
    @Expose@SerializedName("accumulatorStatus") private final Integer accumulatorStatus = null;

    public Boolean getAccumulatorStatus(){
        // Null stays null; 0 maps to false, and any other value, for example 2, maps to true.
        return accumulatorStatus == null ? null : accumulatorStatus != 0;
    }

    public TripItem() {
        super();
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public String toString() {
        return "TripItem{" +
                "id=" + id +
                ", distance=" + distance +
                ", roughBreaksCount=" + roughBreaksCount +
                ", fuelConsumption=" + fuelConsumption +
                ", fuelConsumptionValue=" + fuelConsumptionValue +
                ", maximalSpeed=" + maximalSpeed +
                ", accumulatorVoltage=" + accumulatorVoltage +
                ", accumulatorVoltageStr=" + accumulatorVoltageStr +
                ", accumulatorStatus=" + accumulatorStatus +
                ", inactiveTime=" + inactiveTime +
                ", rapidAccelerations=" + rapidAccelerations +
                ", courseRapidChange=" + courseRapidChange +
                ", locationList=" + Arrays.toString(locationList) +
                '}';
    }
}
