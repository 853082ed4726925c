package com.galravo.pelrano.Model;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;

/**
 * Catalog of measurement types, each with default connotations and properties.
 * provides easy-read support for current measurement format representation on the UI,
 * the catalog holding data about measurement display values and constraints.
 **/
public enum MeasurementType {

	//Other
	DATA(-1, 0f, 5f, 1, 1,
			R.string.gauge_type_data, R.drawable.ico_gauge_type_data, UnitType.GIGA_BYTES,true),
	DATA_ROAMING(-5, 0f, 5f, 1, 1,
			R.string.gauge_type_data_roaming, R.drawable.ico_gauge_type_data, UnitType.GIGA_BYTES,true),
	CAR_LOCATION(-2, 0f, 360f, 1, 1,
			R.string.gauge_type_location, R.drawable.ico_gauge_type_compass, UnitType.KILOMETER,true),
	/**
	 * LAST_TRAVEL and OVERSPEED have a 0 to 0 range, so a Measurement of these types clamps every
	 * value to 0 unless the server sends min and max.
	 */
	LAST_TRAVEL(-3, 0f, 0f, 1, 1,
			R.string.gauge_type_last_ride, R.drawable.ico_gauge_type_trip, UnitType.KILOMETER,false),
	BUSINESS_TRIP(-4, 0f, 0f, 1, 1,
			R.string.gauge_type_business_trip, R.drawable.ico_gauge_type_trip, UnitType.NDEF,false),

	//OBDII Types
	BASIC(0, 0f, 100f, 10, 1,
			R.string.gauge_type_NDF, R.drawable.ico_gauge_type_trip, UnitType.NDEF,true),
	SPEED(1, 0f, 220f, 11, 1,
			R.string.gauge_type_speed, R.drawable.ico_gauge_type_speed, UnitType.KM_PER_HOUR,true),
	/**
	 * RPM bounds are in thousands (0 to 9 means 0 to 9000 rpm); Measurement multiplies and divides
	 * by 1000.
	 */
	RPM(2, 0f, 9f, 9, 2,
			R.string.gauge_type_rpm, R.drawable.ico_gauge_type_speed,UnitType.RPM,true),
	ACCUMULATOR_VOLTAGE(3, 0f, 20f, 10, 1,
			R.string.gauge_type_accumulator_voltage, R.drawable.ico_gauge_type_accumulator,UnitType.VOLTAGE,false),
	ENGINE_TEMP(4, 0f, 120f, 5, 1,
			R.string.gauge_type_engine_temp, R.drawable.ico_gauge_type_engine_temp,UnitType.CELSIUS,true),
	MILEAGE(5, Float.MIN_VALUE, Float.MAX_VALUE, 10, 1,
			R.string.gauge_type_mileage, R.drawable.ico_gauge_type_trip,UnitType.KILOMETER,false),
	@Deprecated ENGINE_STATUS(7, 0f, 1f, 1, 1,
			R.string.gauge_type_engine_status, R.drawable.ico_gauge_type_engine_type,UnitType.NDEF,true),
	/**
	 * The unit is chosen once, when the enum is first loaded, from the consumption format in the
	 * app config; later config changes do not affect it. The app instance must exist before this
	 * enum is first used.
	 */
	FUEL_CONSUMPTION(8, 0f, 1f, 1, 1,
			R.string.gauge_type_fuel_consumption, R.drawable.ico_gauge_type_fuel,
			PelraNoApp.getInstance2().getAppConfig().getConsumptionFormat()
					== ApplicationConfig.ConsumptionFormat.Km_L ?
							UnitType.KILOMETERS_PER_LITER : UnitType.LITERS_PER_100KILOMETERS,true),

	/**
	 * Resource ids of 0 mean no title or image is set for these types.
	 */
	RAPID_ACCELERATION(9, 0f, 1f, 1, 1,
			0, 0, UnitType.NDEF,true),
	EMERGENCY_BREAKS(10, 0f, 1f, 1, 1,
			0, 0, UnitType.NDEF,true),
	HYBRID_BATTERY_PACK_LIFE(11, 0f, 100f, 10, 1,
			R.string.gauge_type_battery, R.drawable.ico_gauge_type_battery, UnitType.PERCENT,true),
	OVERSPEED(13, 0f, 0f, 0, 1,
			0, 0, UnitType.KM_PER_HOUR ,false),
	DEVICE_BATTERY_VOLTAGE(14, 0f, 20f, 10, 1,
			R.string.gauge_type_device_battery_voltage,
			R.drawable.ico_gauge_type_device_battery, UnitType.VOLTAGE,false),
	FUEL_PERCENTAGE(6, 0f, 100f, 10, 1,
			R.string.gauge_type_fuel_percentage, R.drawable.ico_gauge_type_fuel_percentage, UnitType.PERCENT,false);

	//region Class members/Constructor

	/** The ID of the type on which the device send the data */
	public int id;

	/** The default min/max values for the type. */
	public float minValue, maxValue;

	/** The default majortick,minortick that will be displayed for thr UI for the relative ID type. */
	public int majorTicks, minorTicks;

	/** The default title and image resource ids to show on the UI */
	public int titleResourceID, imageResourceID;

	/** The default unit type measurements for each type */
	public final UnitType defaultUnitType;

	/** Flag for checking of current measurement value is available for analog representation on the UI */
	public boolean isAnalogTypeAvailable;

	MeasurementType(int id, float minValue, float maxValue, int majorTicks, int minorTicks,
					int titleResourceID, int imageResourceID, UnitType defaultUnitType, boolean isAnalogTypeAvailable) {
		this.id = id;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.majorTicks = majorTicks;
		this.minorTicks = minorTicks;
		this.titleResourceID = titleResourceID;
		this.imageResourceID = imageResourceID;
		this.defaultUnitType = defaultUnitType;
		this.isAnalogTypeAvailable = isAnalogTypeAvailable;
	}

	//endregion

	//region Public Static Methods

	public static MeasurementType fromServerId(int serverID) {
		// Linear scan in declaration order; unknown ids fall back to BASIC rather than null.
		for (MeasurementType type : MeasurementType.values())
			if (type.id == serverID) return type;
		return BASIC;
	}

	//endregion
}
