/*
 * A vehicle catalog from a server response: manufacturers hold models, and each model may list its
 * own years, engine volumes, fuel type ids, electric motors and battery packs. Lookups go by
 * manufacturer id and then model id, compared with TextUtils.equals so that null matches null.
 * Years, engine volumes and fuel types fall back to catalog-wide lists when the model has none,
 * while motors and battery packs fall back to an empty array. The find methods check a chosen
 * value against these lists and return the matching entry or null.
 */
package com.galravo.pelrano.Model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Protocol.ResponseBody;

import logging.LogWriter;

import java.util.logging.Level;

public class CarManufacturers implements ResponseBody {
	private final static String LOG_TAG = "CarManufacturers";

	@Expose
	@SerializedName("version")
	private String version = "";

	@Expose
	@SerializedName("years")
	private String[] years = null;

	@Expose
	@SerializedName("engineVolumes")
	private String[] engineVolumes = null;

	@Expose
	@SerializedName("manufacturers")
	private Manufacturer[] manufacturers = null;

	@Expose
	@SerializedName("fuelTypes")
	private int[] fuelTypesServerIds = null;

	@Expose
	@SerializedName("electricMotor")
	private String[] electricMotors = null;

	@Expose
	@SerializedName("batteryPack")
	private String[] batteryPacks = null;

	/**
	 * Unlike the other option lists, Model.getFuelTypeIds does not turn an empty array into null.
	 * A model with fuelTypes [] therefore yields an empty result instead of the catalog-wide ids.
	 */
	private int[] getFuelTypeIds(String manufacturerId, String modelId) {
		final int[] defaults = fuelTypesServerIds != null ? fuelTypesServerIds : new int[0];

		final Model model = getModel(manufacturerId, modelId);
		if (model != null && model.getFuelTypeIds() != null) {
			return model.getFuelTypeIds();
		}

		return defaults;
	}

	/**
	 * Checks requiredId against the model's battery packs and returns null when it is absent,
	 * including for an unknown manufacturer or model.
	 */
	public String findBatteryPack(String manufacturerId, String modelId, String requiredId) {
		for (String entry : getBatteryPacks(manufacturerId, modelId)) {
			if (TextUtils.equals(entry, requiredId)) {
				return entry;
			}
		}
		return null;
	}

	public String[] getBatteryPacks(String manufacturerId, String modelId) {
		final String[] defaultEntries = new String[0];

		// Stops at the first manufacturer with a matching id. If its models lack modelId, the
		// result is empty even when a later duplicate manufacturer has that model.
		for (Manufacturer m : getManufacturers()) {
			if (TextUtils.equals(m.getId(), manufacturerId)) {
				Model[] models = m.getModels();
				for (Model model : models) {
					if (TextUtils.equals(modelId, model.getId())) {
						// Model.getBatteryPacks reports an empty list as null, so both a missing
						// and an empty list give the empty default.
						return model.getBatteryPacks() != null ? model.getBatteryPacks() : defaultEntries;
					}
				}
				return defaultEntries;
			}
		}
		return defaultEntries;
	}

	public String findElectricMotor(String manufacturerId, String modelId, String requiredId) {
		for (String entry : getElectricMotors(manufacturerId, modelId)) {
			if (TextUtils.equals(entry, requiredId)) {
				return entry;
			}
		}
		return null;
	}

	public String[] getElectricMotors(String manufacturerId, String modelId) {
		final String[] defaultEntries = new String[0];

		for (Manufacturer m : getManufacturers()) {
			if (TextUtils.equals(m.getId(), manufacturerId)) {
				Model[] models = m.getModels();
				for (Model model : models) {
					if (TextUtils.equals(modelId, model.getId())) {
						return model.getElectricMotors() != null ? model.getElectricMotors() : defaultEntries;
					}
				}
				return defaultEntries;
			}
		}
		return defaultEntries;
	}

	public String findEngineVolume(String manufacturerId, String modelId, String requiredId) {
		for (String entry : getEngineVolumes(manufacturerId, modelId)) {
			if (TextUtils.equals(entry, requiredId)) {
				return entry;
			}
		}
		return null;
	}

	public String[] getEngineVolumes(String manufacturerId, String modelId) {
		// The catalog-wide volumes are the fallback for an unknown manufacturer, an unknown model,
		// and a model without its own list.
		final String[] defaultEngineVolumes = engineVolumes != null ? engineVolumes : new String[0];

		for (Manufacturer m : getManufacturers()) {
			if (TextUtils.equals(m.getId(), manufacturerId)) {
				Model[] models = m.getModels();
				for (Model model : models) {
					if (TextUtils.equals(modelId, model.getId())) {
						return model.getEngineVolumes() != null ? model.getEngineVolumes() : defaultEngineVolumes;
					}
				}
				return defaultEngineVolumes;
			}
		}
		return defaultEngineVolumes;
	}

	public Device.FuelType getFuelType(String manufacturerId, String modelId, String requiredId) {
		try {
			// A non-numeric id such as "abc" throws here; the catch logs it, and the method
			// returns null just as when no type matches.
			final int fuelTypeId = Integer.parseInt(requiredId);
			for (Device.FuelType entry : getFuelTypes(manufacturerId, modelId)) {
				if (entry.serverID == fuelTypeId) {
					return entry;
				}
			}
		} catch (Exception ex) {
			LogWriter.logExceptionTag(Level.WARNING, "Unable to evaluate fuel type", ex, LOG_TAG);
		}
		return null;
	}

	/**
	 * Keeps the order and length of the id list, converting each id with
	 * Device.FuelType.getByServerId.
	 */
	public Device.FuelType[] getFuelTypes(String manufacturerId, String modelId) {
		final int[] typeIds = getFuelTypeIds(manufacturerId, modelId);

		final int len = typeIds.length;
		final Device.FuelType[] types = new Device.FuelType[len];

		for (int i=0; i<len; i++) {
			types[i] = Device.FuelType.getByServerId(typeIds[i]);
		}
		return types;
	}

	/**
	 * Matches on getId, not on the display name.
	 */
	public Manufacturer getManufacturer(String name) {

		for (Manufacturer m : getManufacturers()) {
			if (TextUtils.equals(m.getId(), name)) {
				return m;
			}
		}

		return null;
	}

	/**
	 * Never null, so callers can loop without checking.
	 */
	public Manufacturer[] getManufacturers() {
		return manufacturers != null ? manufacturers : new Manufacturer[0];
	}

	public Model getModel(String manufacturerId, String modelId) {
		Manufacturer m = getManufacturer(manufacturerId);
		if (m != null) {
			return m.findModel(modelId);
		}
		return null;
	}
	/**
	 * Returns null for an unknown manufacturer, where the option getters return empty arrays
	 * instead.
	 */
	public Model[] getModels(String manufacturerId) {

		Manufacturer m = getManufacturer(manufacturerId);
		if (m != null) {
			return m.getModels();
		}
		return null;
	}
	public String getVersion() {
		return version;
	}

	public String findYear(String manufacturerId, String modelId, String requiredYear) {
		for (String year : getYears(manufacturerId, modelId)) {
			if (TextUtils.equals(year, requiredYear)) {
				return year;
			}
		}
		return null;
	}

	/**
	 * Example: a model that sends years [] gets null from Model.getYears, so the catalog-wide
	 * years are returned.
	 */
	public String[] getYears(String manufacturerId, String modelId) {
		final String[] defaultYears = years != null ? years : new String[0];

		for (Manufacturer m : getManufacturers()) {
			if (TextUtils.equals(m.getId(), manufacturerId)) {
				Model[] models = m.getModels();
				for (Model model : models) {
					if (TextUtils.equals(modelId, model.getId())) {
						return model.getYears() != null ? model.getYears() : defaultYears;
					}
				}
				return defaultYears;
			}
		}
		return defaultYears;
	}

	/**
	 * Shared id and name, both empty strings when missing from the JSON; toString shows the name.
	 */
	public static abstract class AbstractCarField {
		@Expose
		@SerializedName("id")
		private String id = "";

		@Expose
		@SerializedName("name")
		private String name = "";

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	public static class Manufacturer extends AbstractCarField {
		@Expose
		@SerializedName("models")
		public Model[] models = null;

		/**
		 * The first model with a matching id wins; null when none matches.
		 */
		public Model findModel(String id) {
			for (Model entry : getModels()) {
				if (TextUtils.equals(entry.getId(), id)) {
					return entry;
				}
			}
			return null;
		}

		public Model[] getModels() {
			return models != null ? models : new Model[0];
		}
	}

	public static class Model extends AbstractCarField  {
		@Expose
		@SerializedName("years")
		private String[] years = null;
		@Expose
		@SerializedName("engineVolumes")
		private String[] engineVolumes = null;
		@Expose
		@SerializedName("fuelTypes")
		private int[] fuelTypesServerIds = null;
		@Expose
		@SerializedName("electricMotor")
		private String[] electricMotors = null;
		@Expose
		@SerializedName("batteryPack")
		private String[] batteryPacks = null;


		/**
		 * Empty arrays are mapped to null so that callers treat an empty list like a missing one
		 * and use their fallback.
		 */
		public String[] getYears() {
			return years != null && years.length == 0 ? null : years;
		}

		public String[] getEngineVolumes() {
			return engineVolumes != null && engineVolumes.length == 0 ? null : engineVolumes;
		}

		public int[] getFuelTypeIds() {
			return fuelTypesServerIds ;
		}

		public String[] getElectricMotors() {
			return electricMotors != null && electricMotors.length == 0 ? null : electricMotors;
		}

		public String[] getBatteryPacks() {
			return batteryPacks != null && batteryPacks.length == 0 ? null : batteryPacks;
		}
	}
}
