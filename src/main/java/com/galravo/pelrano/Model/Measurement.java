package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.pelrano.PelraNoApp;

import java.io.Serializable;

/**
 * A measured value of a connected OBD device, such as
 * Speed/RPM/Engine Temperature
 */
public class Measurement implements Serializable {

	@Expose	@SerializedName("id")
	public int serverTypeID = 0;

	@Expose @SerializedName("min")
	private Float min = null;

	@Expose @SerializedName("max")
	private Float max = null;

	@Expose @SerializedName("value")
	private Float value = null;
	@Expose @SerializedName("value2")
	private Float value2 = null;

	@Expose	@SerializedName("units")
	private Integer units = null;

	@Expose	@SerializedName("descr")
    public String description = null;

	@Expose	@SerializedName("supported")
	public boolean isSupported = true;

	/**
	 * Gson calls this before filling fields, so anything absent from the JSON keeps BASIC's 0-100
	 * range and NDEF units.
	 */
	public Measurement() {
		this(MeasurementType.BASIC, UnitType.NDEF);
	}

	public Measurement(MeasurementType type, UnitType unitType) {
		this.serverTypeID = type.id;
		this.max = type.maxValue;
		this.min = type.minValue;
		this.units = unitType.serverID;
	}

	/**
	 * Return the value formatted with the unit type's formatting,
	 * or the not-available text when there is no value.
	 * @param value The value to be formatted.
	 * @return A formatted value string or the not-available text.
	 */
	private String formatValue(Float value) {
		final String notAvailableString = (String) TextBundleManager.getInstance().getOriginalText(10147);

		// Without a value the not-available text is shown if there is one,
		// otherwise 0 is formatted
		if (value == null && notAvailableString != null) {
			return " " + notAvailableString + " ";
		}

		// Uses the configured app locale, so the decimal separator follows that locale rather than
		// the device default.
		return String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(),
				getUnitType().valueFormatting, value == null ? 0F : value);
	}

	private float loadStoredValue(MeasurementType type) {
		// Keyed by type name and selected device id, so a device must be selected. Returns 0 when
		// nothing was stored.
		return PelraNoApp.getInstance2().getDefaultPreferences().getFloat(
				type.name() + "_" + DeviceManager.getInstance().getSelectedDevice().getId(), 0f);
	}

	private void storeValue(MeasurementType type, Float value) {
		// Null and zero are never stored, so a zero reading does not overwrite the last good
		// voltage for this device.
		if( value != null && value != 0F)
			PelraNoApp.getInstance2().getDefaultPreferences().edit().putFloat(
					type.name() + "_" + DeviceManager.getInstance().getSelectedDevice().getId(), value).apply();
	}

	//region Getters/Setters

	public String getFormattedValue() {
		return formatValue(getValue());
	}

	/**
	 * Obtain a formatted String for the second measurement value.
	 * 
	 * @return A formatted string for display.
	 */
	public String getFormattedValue2() { return formatValue(getValue2()); }

	public Float getMaxValue() {
		MeasurementType type = getType();
		if (max == null)	return type.maxValue;

		// For RPM the stored bound is in raw rpm and is returned in thousands, e.g. 9000 becomes
		// 9, matching getValue.
		switch (type) {
			case RPM:		return max / 1000F;
			default:		return max;
		}
	}

	public Float getMinValue() {
		MeasurementType type = getType();
		if (min == null) return type.minValue;

		switch (getType()) {
			case RPM:		return min / 1000F;
			default:		return min;
		}
	}

	public MeasurementType getType() {
		return MeasurementType.fromServerId(this.serverTypeID);
	}

	/**
	 * Get the type object representing the current measurement type.
	 * @return The UnitType object representing the unit type/default unit type.
	 */
	public UnitType getUnitType() {
		// Without units the measurement formats as NDEF.
		if (this.units == null) return UnitType.NDEF;
		return UnitType.fromServerId(this.units);
	}
	public Float getValue() {
		switch (getType()) {
			case RPM:   //Divide the value by 1000 to support and ACTUAL rpm value to the UI.
				if (value != null) {
					return value / 1000F;
				}
				break;
			case FUEL_CONSUMPTION:
				if (value != null) {
					return value;
				}
				break;
			case DEVICE_BATTERY_VOLTAGE:
				// A missing or zero voltage falls back to the last value stored for the selected
				// device.
				if(value == null || value == 0f) {
					return loadStoredValue(getType());
				}
		}
		return value;
	}
	public Float getValue2() { return value2; }

	public void setMax(Float value) {
		this.max = value;
	}

	public void setType(MeasurementType type) {
		this.serverTypeID = type.id;
	}

	/**
	 * Set the measured value, forced to remain within the type's min/max.
	 * RPM values are stored multiplied by 1000, device battery voltage is also stored in the preferences.
	 *
	 * @param value The raw value measured from the device
	 */
	public void setValue(Float value) {
		if (value == null) {
			this.value = null;
			return;
		}

		// Clamping happens before the RPM scaling, so the bounds are in thousands: with an RPM max
		// of 9000, 12.5 is clamped to 9 and stored as 9000.
		if (value < getMinValue()) {
			value = getMinValue();
		}
		else if (value > getMaxValue()) {
			value = getMaxValue();
		}

		switch (getType()) {
			case RPM:
				value = value * 1000F;
				break;
			case DEVICE_BATTERY_VOLTAGE:
				storeValue(getType(), value);
		}

		this.value = value;
	}

	/**
	 * Set the second measurement value.
	 * @param value The raw value measured.
	 */
	public void setValue2(Float value) { this.value2 = value; }

	public void setUnitType(UnitType unitType) {
		this.units = unitType.serverID;
	}

	//endregion
}
