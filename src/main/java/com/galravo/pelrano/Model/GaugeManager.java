/*
 * Holds the gauge layout, made up of a default configuration per measurement type, the full list
 * of offered gauges, and a selective preview set for each device. The selective set is stored as
 * JSON in a private app file named after the device id. It is reloaded from that file whenever it
 * is read, so a list given to setSelectiveGauges reaches readers only after saveSelectiveSet
 * writes it. getGauges derives the FULL, PREVIEW and NOT_FULL views from these lists, and
 * configurations are handed out as copies.
 */
package com.galravo.pelrano.Model;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;

import logging.LogWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;

public class GaugeManager {
    private static final String LOG_TAG = "GaugeManager";

    /**
     * The %s is filled with the device id, giving one file per device.
     */
    private static final String SELECTIVE_SET_FILE_FORMAT = "selectiveGaugeSet_%s.json";

    public static enum GaugeMeasurementContentSet {
        FULL, PREVIEW, NOT_FULL
    }

    private static final class SelectiveSet {
        /**
         * These four types form the default preview, used when there is no device, no file or an
         * unreadable file.
         */
        @Expose
        @SerializedName("selectiveSet")
        private List<MeasurementType> set = Arrays.asList(MeasurementType.ENGINE_STATUS,
                MeasurementType.SPEED,
                MeasurementType.RPM,
                MeasurementType.ENGINE_TEMP);
    }

    private static GaugeManager _instance;
    @Expose
    @SerializedName("fullSet")
    private List<MeasurementType> fullGaugesSet = createFullGaugeSet();
    private SelectiveSet selectiveSet = new SelectiveSet();
    @Expose
    @SerializedName("configs")
    private final HashMap<MeasurementType, GaugeConfiguration> configurations = new HashMap<>();
    Random random = new Random(SystemClock.currentThreadTimeMillis());

    /**
     * Registers the default analog or digital mode for each type; field initializers, including
     * the full set, have already run at this point.
     */
    private GaugeManager() {
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.SPEED).setAnalog(true).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.RPM).setAnalog(true).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.ENGINE_TEMP).setAnalog(true).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.FUEL_CONSUMPTION).setAnalog(false).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.MILEAGE).setAnalog(false).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.ACCUMULATOR_VOLTAGE).setAnalog(false).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.ENGINE_STATUS).setAnalog(true).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.CAR_LOCATION).setAnalog(true).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.DATA).setAnalog(false).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.DATA_ROAMING).setAnalog(false).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.LAST_TRAVEL).setAnalog(false).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.BUSINESS_TRIP).setAnalog(false).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.HYBRID_BATTERY_PACK_LIFE).setAnalog(false).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.DEVICE_BATTERY_VOLTAGE).setAnalog(false).build());
        addConfiguration(new GaugeConfiguration.Builder().setMeasurementType(MeasurementType.FUEL_PERCENTAGE).setAnalog(false).build());
    }

    private List<MeasurementType> createFullGaugeSet() {
        // Copies the fixed order into an ArrayList so it can grow, then appends BUSINESS_TRIP at
        // the end for every provider but one.
        List<MeasurementType> measurements = new ArrayList<>(Arrays.asList(MeasurementType.SPEED, MeasurementType.RPM,
                MeasurementType.ENGINE_TEMP,
                MeasurementType.ENGINE_STATUS,
                MeasurementType.DATA,
                MeasurementType.DATA_ROAMING,
                MeasurementType.DEVICE_BATTERY_VOLTAGE,
                MeasurementType.ACCUMULATOR_VOLTAGE,
                MeasurementType.FUEL_CONSUMPTION,
                MeasurementType.FUEL_PERCENTAGE,
                MeasurementType.HYBRID_BATTERY_PACK_LIFE,
                MeasurementType.CAR_LOCATION,
                MeasurementType.LAST_TRAVEL));
        if(PelraNoApp.getInstance2().getSettings().getProvider() != AppSettings.Provider.PELEPHONE)
            measurements.add(MeasurementType.BUSINESS_TRIP);
        return measurements;
    }

    private static Gson createGson() {
        // Only @Expose fields are read or written, so the preview list is stored under the
        // "selectiveSet" key.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    public static GaugeManager getInstance() {
        // The first call also loads the selective set of the device selected at that moment; later
        // calls return the same instance without reloading.
        if(_instance == null) {
            _instance = new GaugeManager();
            _instance.selectiveSet = loadSelectiveSet(DeviceManager.getInstance().getSelectedDevice());
        }
        return _instance;
    }

    private List<MeasurementType> getSelectiveGauges() {
        // Reloads the set for the currently selected device, replacing the in-memory one, and
        // returns a new list so callers cannot alter the stored one.
        selectiveSet = loadSelectiveSet(DeviceManager.getInstance().getSelectedDevice());
        List<MeasurementType> selectiveSet = new ArrayList<>(this.selectiveSet.set);
        Collections.copy(selectiveSet, this.selectiveSet.set);
        return selectiveSet;
    }

    /**
     * A null device, a missing file, or any read or parse error all produce a fresh default set;
     * errors are only logged.
     */
    private static SelectiveSet loadSelectiveSet(Device device) {
        SelectiveSet selectiveSet = null;
        try {
            if(device != null) {
                File file = PelraNoApp.getInstance2()
                        .getFileStreamPath(String.format(SELECTIVE_SET_FILE_FORMAT,
                                String.valueOf(device.getId())));
                if(file.exists())
                    try (JsonReader reader = new JsonReader(new FileReader(file))) {
                        selectiveSet = createGson().fromJson(reader, SelectiveSet.class);
                    }
            }
        } catch (Exception e) {
            LogWriter.logCaller(Level.WARNING,
                    "Unable to load Gauge configuration initializing new instance", LOG_TAG);
        }
        return selectiveSet == null ? new SelectiveSet() : selectiveSet;
    }

    private static void writeSelectiveSet(SelectiveSet selectiveSet, Device device) {
        try {
            // Mode 0 opens the private file for overwriting, replacing that device's earlier set.
            // Any failure, including a null device, is logged and dropped.
            try (FileOutputStream out = PelraNoApp.getInstance2().openFileOutput(String.format(
                    SELECTIVE_SET_FILE_FORMAT, String.valueOf(device.getId())), 0)) {
                out.write(createGson().toJson(selectiveSet).getBytes());
            }
        } catch (Exception e) {
            LogWriter.logCaller(Level.WARNING, "Unable to save Gauge configuration", LOG_TAG);
        }
    }

    public GaugeConfiguration getConfiguration(MeasurementType type) {
        // Callers get a clone they can change without touching the registered default; an
        // unregistered type gives null.
        return GaugeConfiguration.copy(configurations.get(type));
    }

    public List<MeasurementType> getGauges(GaugeMeasurementContentSet measurementSet) {
        switch (measurementSet) {
            case FULL:
            default:
                // The stored list itself is returned, not a copy, so a caller's changes would
                // alter the manager's list.
                return fullGaugesSet;
            case NOT_FULL:
                // Keeps the full set's order and drops every type found in the preview set; with
                // the default preview, the result starts with DATA.
                List<MeasurementType> remains = new ArrayList<>(fullGaugesSet.size());
                for (MeasurementType type : fullGaugesSet) {
                    boolean hasSet = false;
                    for (MeasurementType itemType : getSelectiveGauges()) {
                        if(type == itemType) {
                            hasSet = true;
                            break;
                        }
                    }
                    if(!hasSet)
                        remains.add(type);
                }
                return remains;
            case PREVIEW:
                return getSelectiveGauges();
        }
    }

    /**
     * Writes whatever set is in memory, possibly one given to setSelectiveGauges, to the file of
     * the given device.
     */
    public void saveSelectiveSet(Device device) {
        writeSelectiveSet(selectiveSet, device);
    }

    public void addConfiguration(GaugeConfiguration gaugeConfiguration) {
        configurations.put(gaugeConfiguration.getMeasurementType(), gaugeConfiguration);
    }

    public void setSelectiveGauges(List<MeasurementType> measurements) {
        // Stores the caller's list by reference without saving it, and the next read reloads from
        // the file and discards it unless saveSelectiveSet runs first.
        selectiveSet.set = measurements;
    }
}
