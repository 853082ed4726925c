/*
 * Describes how one measurement type's gauge is drawn, using Gson-exposed fields for the type, an
 * analog flag and a digital scale indicator flag. The analog flag counts only when the type allows
 * analog display. Equality compares these effective values, and copy returns clones.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GaugeConfiguration implements Serializable, Cloneable {


    @Override
    public boolean equals(Object obj) {
        // Compares the effective analog state, so two configs that differ only in an isAnalog flag
        // their type cannot use are equal. Null or another class gives false.
        if(!(obj instanceof GaugeConfiguration))
            return false;
        GaugeConfiguration other = (GaugeConfiguration)obj;
        return other.getMeasurementType().equals(getMeasurementType()) &&
                other.isAnalogActive() == isAnalogActive() &&
                other.hasDigitalScaleIndicator() ==  hasDigitalScaleIndicator();
    }

    /**
     * build returns the very instance the builder has been changing, not a copy, so further calls
     * on the same builder alter an already built config.
     */
    public static class Builder {
        private GaugeConfiguration config = new GaugeConfiguration();

        public GaugeConfiguration build() {
            return config;
        }

        public Builder setAnalog(boolean anAnalog) {
            this.config.setAnalog(anAnalog);
            return this;
        }

        public Builder setMeasurementType(MeasurementType type) {
            this.config.setMeasurementType(type);
            return this;
        }
    }

    /**
     * Returns null for null input, and also returns null if cloning fails instead of throwing.
     */
    public static GaugeConfiguration copy(GaugeConfiguration configuration) {
        if(configuration == null)
            return null;
        try {
            return (GaugeConfiguration) configuration.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


    @Expose
    @SerializedName("isAnalog")
    private boolean isAnalog = false;
    @Expose
    @SerializedName("isDigitalScaleIndicatorAvailable")
    private boolean isDigitalScaleIndicatorAvailable = false;
    @Expose
    @SerializedName("measurementType")
    private MeasurementType measurementType = MeasurementType.BASIC;

    public MeasurementType getMeasurementType() {
        // A null type, for example from an explicit JSON null, reads as BASIC, so callers and
        // equals never see null.
        return measurementType == null ? MeasurementType.BASIC : measurementType;
    }

    public boolean isAnalogActive() {
        return getMeasurementType().isAnalogTypeAvailable && isAnalog;
    }

    public boolean hasDigitalScaleIndicator() {
        return isDigitalScaleIndicatorAvailable;
    }

    public void setAnalog(boolean anAnalog) {
        this.isAnalog = anAnalog;
    }

    public void setDigitalScaleIndicatorAvailable(boolean anIsDigitalScaleIndicatorAvailable) {
        this.isDigitalScaleIndicatorAvailable = anIsDigitalScaleIndicatorAvailable;
    }

    public void setMeasurementType(MeasurementType aMeasurementType) {
        this.measurementType = aMeasurementType;
    }
}
