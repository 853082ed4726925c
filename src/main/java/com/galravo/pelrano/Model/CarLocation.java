/*
 * A position report for a device, carried through Gson and Java serialization, that exposes its
 * coordinates through the Coordinates interface and converts them to an Android Location or a Maps
 * LatLng. Every coordinate read first runs validateCoordinates, which zeroes out-of-range pairs in
 * place. A 0,0 pair is then treated as having no location.
 */
package com.galravo.pelrano.Model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import logging.LogWriter;

import java.io.Serializable;
import java.util.logging.Level;

import geo.Coordinates;

public class CarLocation implements Serializable, Coordinates {
	@Expose
	@SerializedName("deviceId")
	public long deviceId = -1L;

	@Expose
	@SerializedName("address")
	public String address = "";

	@Expose
	@SerializedName("latitude")
	private double latitude = 0;
	
	@Expose
	@SerializedName("longitude")
	private double longitude = 0;
	
	@Expose
	@SerializedName("course")
	public float bearing = 0;

	@Expose
	@SerializedName("speed")
	public float speed = 0;

	@Expose
	@SerializedName("date")
	public long dateTime = 0;
	
	public CarLocation() {
	}
	
	public CarLocation(CarLocation copy) {
		this.latitude = copy.latitude;
		this.longitude = copy.longitude;
		this.deviceId = copy.deviceId;
		this.bearing = copy.bearing;
		this.dateTime = copy.dateTime;
		this.address = copy.address;
	}

	/**
	 * Mutates the object: latitude 95 with longitude 10 fails the range check, so both become 0
	 * and all later reads see 0,0.
	 */
	private void validateCoordinates() {
		if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
			LogWriter.logDefault(Level.SEVERE, "Zeroing location because received values are incorrect");

			latitude = 0;
			longitude = 0;
		}
	}

	public Location toAndroidLocation() {
		validateCoordinates();

		// Validation runs first, so an out-of-range pair also yields null here.
		if (hasZeroCoordinates()) {
			return null;
		}

		Location loc = new Location("");
		loc.setLatitude(getLatitude());
		loc.setLongitude(getLongitude());
		return loc;
	}

	public LatLng toLatLng() {
		validateCoordinates();

		return new LatLng(latitude, longitude);
	}

	/**
	 * Reads the fields directly without validating, so it can see an out-of-range pair that has
	 * not yet been zeroed.
	 */
	public boolean hasZeroCoordinates() {
		return latitude == 0 && longitude == 0;
	}

	@Override
	public boolean equals(Object o) {
		// The cast throws for other types and the field access throws for null; both land in the
		// catch and give false.
		try {
			CarLocation pt = (CarLocation)o;
			return pt.latitude == this.latitude && pt.longitude == this.longitude;
		}
		catch (Exception ex) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Adding 0.0 turns -0.0 into 0.0. Points equal under == in equals, such as -0.0 and 0.0,
		// therefore get the same bits and the same hash.
		long lat = Double.doubleToLongBits(latitude + 0.0);
		long lng = Double.doubleToLongBits(longitude + 0.0);
		return 31 * (int)(lat ^ (lat >>> 32)) + (int)(lng ^ (lng >>> 32));
	}

	@Override
	public double getLatitude() {
		validateCoordinates();
		return latitude;
	}

	@Override
	public double getLongitude() {
		validateCoordinates();
		return longitude;
	}

	@Override
	public String toString() {
		return "CarLocation{" + 
			"deviceId='" + deviceId + "'" +
			"address='" + address + "'" +
			", location=" + latitude + "," + longitude +
			", bearing=" + bearing +
			", dateTime=" + dateTime +
			"}";
	}

	public CarLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
