/*
 * Carries the gauge readings and car location parsed from JSON, with defaults for keys that are
 * absent.
 */
package com.galravo.pelrano.Protocol.Measurements;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.UnitType;

public class MeasurementsTransport {
	@Expose
	@SerializedName("gauges")
	private Measurement[] measurements = new Measurement[0];
	@Expose
	@SerializedName("location")
	private CarLocation location = new CarLocation();

	public CarLocation getLocation() {
		return this.location;
	}

	public Measurement[] getMeasurements() {
		// When gauges is null, as with an explicit JSON null, one device battery voltage
		// measurement is returned in its place. A missing key leaves the empty array instead.
		return this.measurements == null ? new Measurement[] { new Measurement(
				MeasurementType.DEVICE_BATTERY_VOLTAGE, UnitType.VOLTAGE) }
				: this.measurements;
	}
}
