/*
 * Models a configurable alert rule exchanged through Gson: a server id resolved to a Type, an
 * enabled flag, and up to two thresholds. Each threshold is held both as a string, which is the
 * serialized form, and as a Float that is filled in only when needed. Readers call
 * parseStringValues(false) before using the floats. Setters write the float and then reformat the
 * strings, so the two forms stay in step. Every mutator marks the event edited, isPendingUpload
 * reports edits only for non-local ids, and copy yields an unedited shallow clone.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.UI.EventsAndCharts.EventCategory;

import java.io.Serializable;
import java.util.Date;

public class Event implements Cloneable, Serializable {
    /**
     * Conditions are bit flags: 1 means less-than, 2 equal and 4 greater-than, so 3 is 1|2 and 6
     * is 4|2. getValue and setValue test only the 1 and 4 bits to choose a threshold slot.
     */
    public static final int CONDITION_UNDEF = 0;
    public static final int CONDITION_LT = 1;
    public static final int CONDITION_EQ = 2;
    public static final int CONDITION_LT_OR_EQ = 3;
    public static final int CONDITION_GT = 4;
    public static final int CONDITION_GT_OR_EQ = 6;


    /**
     * Each constant pairs the numeric id used by the server with title and subtitle string
     * resources, where 0 means none, and an optional provider list. A null list makes
     * filterByProvider accept the type for every provider. Negative ids mark device-only entries,
     * which isLocal relies on.
     */
    public static enum Type {
        UNDEF                               (0, R.string.event_type_manual_undef, 0, null),
        DELETE_MY_ACCOUNT                   (-6, R.string.side_bar_menu_list_2_delete_my_account, 0, null),
        HARSH_DRIVE_SETTINGS                (-5, R.string.event_type_advanced_harsh_drive_settings, 0, null),
        OBD_ENABLE                          (-4, R.string.side_bar_menu_list_read_obd_data,
                R.string.side_bar_menu_list_read_obd_data_subtitle, null),
        UPDATE                              (-3, R.string.side_bar_menu_list_2_update_version, 0, null),
        RESET                               (-2, R.string.side_bar_menu_list_2_reset_settings, 0, null),
        LOW_FUEL                            (-1, R.string.event_type_low_fuel, 0, null),
        MILEAGE_QUOTA_EXCEEDED_ONCE         (8, R.string.event_type_mileage_quota_once, 0, null),
        MILEAGE_QUOTA_EXCEEDED_MULTIPLE     (9, R.string.event_type_mileage_quota_multiple, 0, null),
        HIGH_ENGINE_TEMPERATURE             (10, R.string.event_type_engine_temperature, 0, null),
        SPEED_EXCEEDING                     (11, R.string.event_type_speed_exceeding, 0, null),
        COURSE_RAPID_CHANGE                 (12, R.string.event_type_course_rapid_change, 0, null),
        EMERGENCY_BRAKE                     (13, R.string.event_type_emergency_brake, 0, null),
        BUMP_COLLISION                      (14, R.string.event_type_accident, 0, null),
        GEO_FENCE                           (15, R.string.event_type_geo_fence, 0, null),
        ENGINE_MALFUNCTIONS                 (16, R.string.event_type_engine_malfunction,
                R.string.event_type_engine_malfunction_subtitle, null),
        OIL_CHANGE_BY_MILEAGE               (17, R.string.event_type_low_oil,
                R.string.event_type_low_oil_subtitle, null),
        OIL_CHANGE_BY_TIME_VALUE            (18, R.string.event_type_low_oil,
                R.string.event_type_low_oil_subtitle, null),
        LOW_ACCUMULATOR_VOLTAGE             (6, R.string.event_type_low_accumulator_voltage,
                R.string.event_type_low_accumulator_voltage_subtitle, null),
        RAPID_ACCELERATION                  (19, R.string.event_type_harsh_speed_rise, 0, null),
        ENGINE_STATUS                       (21, R.string.event_type_engine_status, 0, null),
        CHILD_ABANDONED                     (22, R.string.event_type_child_abandoned, 0, null),
        DEVICE_BATTERY_STATUS               (23, R.string.event_type_device_battery_status, R.string.event_type_device_battery_status_subtitle,
                new AppSettings.Provider[] { AppSettings.Provider.PELEPHONE, AppSettings.Provider.GALRAVO }),
        /**
         * Its title id is 0, so getTitleText returns null for it.
         */
        RESERVED                            (24, 0, 0, null),
        LIGHTS_ON                           (27, R.string.event_type_device_lights_on, 0,
                new AppSettings.Provider[] {
                        AppSettings.Provider.BECONNECTED,
                        AppSettings.Provider.TELENOR,
                        AppSettings.Provider.DU,
                        AppSettings.Provider.GALRAVO,
                        AppSettings.Provider.SUMOA,
                        AppSettings.Provider.VODAFONEUA }),
        LIGHTS_OFF                          (28, R.string.event_type_device_lights_off, 0,
                new AppSettings.Provider[] {
                        AppSettings.Provider.BECONNECTED,
                        AppSettings.Provider.TELENOR,
                        AppSettings.Provider.DU,
                        AppSettings.Provider.GALRAVO,
                        AppSettings.Provider.SUMOA,
                        AppSettings.Provider.VODAFONEUA }),
        INSURANCE_REMINDER                  (25, R.string.event_type_device_insurance_reminder, 0,
                new AppSettings.Provider[] {
                        AppSettings.Provider.BECONNECTED,
                        AppSettings.Provider.TELENOR,
                        AppSettings.Provider.DU,
                        AppSettings.Provider.GALRAVO,
                        AppSettings.Provider.SUMOA,
                        AppSettings.Provider.VODAFONEUA }),
        CAR_LICENSE_REMINDER                (26, R.string.event_type_device_car_license_reminder, 0,
                new AppSettings.Provider[] {
                        AppSettings.Provider.BECONNECTED,
                        AppSettings.Provider.TELENOR,
                        AppSettings.Provider.DU,
                        AppSettings.Provider.GALRAVO,
                        AppSettings.Provider.SUMOA,
                        AppSettings.Provider.VODAFONEUA }),
        CAR_MAINTENANCE_REMINDER            (29, R.string.event_type_device_test_maintenance_reminder, 0,
                new AppSettings.Provider[] {
                        AppSettings.Provider.BECONNECTED,
                        AppSettings.Provider.TELENOR,
                        AppSettings.Provider.DU,
                        AppSettings.Provider.GALRAVO,
                        AppSettings.Provider.SUMOA,
                        AppSettings.Provider.VODAFONEUA }),
        TIRE_REPLACEMENT_REMINDER           (30, R.string.event_type_device_tire_replacement_reminder, 0,
                new AppSettings.Provider[] {
                        AppSettings.Provider.BECONNECTED,
                        AppSettings.Provider.TELENOR,
                        AppSettings.Provider.DU,
                        AppSettings.Provider.GALRAVO,
                        AppSettings.Provider.SUMOA,
                        AppSettings.Provider.VODAFONEUA });

        public final int serverID;
        public final AppSettings.Provider[] supportedProviders;
        public final int titleResourceID;
        public final int subTitleResourceID;


        Type(int serverID, int titleResourceID, int subTitleResourceID, AppSettings.Provider[] supportedProviders) {
            this.serverID = serverID;
            this.titleResourceID = titleResourceID;
            this.subTitleResourceID = subTitleResourceID;
            this.supportedProviders = supportedProviders;
        }

        /**
         * Scans values() in declaration order, takes the first match and passes it through the
         * provider filter. An id with no constant, such as 7, gives UNDEF. A provider-limited id
         * such as 27 also gives UNDEF when the current provider is not in its list.
         */
        public static Type fromServerId(int id) {
            for(Type type : values())
                if(type.serverID == id)
                    return filterByProvider(type);
            return UNDEF;
        }


        // Types limited to certain providers resolve to UNDEF for any other provider
        private static final Type filterByProvider(Type type) {
            if(type.supportedProviders == null)
                return type;
            // The provider is read from the app settings on every lookup, so the same id can
            // resolve differently after that setting changes.
            AppSettings.Provider provider = PelraNoApp.getInstance2().getSettings().getProvider();
            for(AppSettings.Provider p : type.supportedProviders) {
                if(p == provider)
                    return type;
            }
            return UNDEF;
        }

        /**
         * Starts from the type's own title. Only in the HARSH_DRIVE category does it swap in a
         * settings-specific title for four types; for example, EMERGENCY_BRAKE there uses the
         * braking setting title. A resulting id of 0 returns null instead of a text lookup.
         */
        public static CharSequence getTitleText(EventCategory category, Type eventType) {
            int textId = eventType.titleResourceID;
            if(category == EventCategory.HARSH_DRIVE) {
                switch (eventType) {
                    case BUMP_COLLISION:
                        textId = R.string.advanced_harsh_driving_setting_title_bump_collision;
                        break;
                    case RAPID_ACCELERATION:
                        textId = R.string.advanced_harsh_driving_setting_title_acceleration;
                        break;
                    case EMERGENCY_BRAKE:
                        textId = R.string.advanced_harsh_driving_setting_title_breaking;
                        break;
                    case COURSE_RAPID_CHANGE:
                        // This last case runs off the end of the switch, so no break is needed.
                        textId = R.string.advanced_harsh_driving_setting_title_course_change;
                }
            }
            return textId > 0 ? TextBundleManager.getInstance().getText2(textId) : null;
        }
        /**
         * The category is ignored; a type with subtitle id 0 gets null.
         */
        public static CharSequence getSubtitleText(EventCategory category, Type eventType) {
            return eventType.subTitleResourceID > 0 ?
                    TextBundleManager.getInstance().getText2(eventType.subTitleResourceID) : null;
        }

    }

    private boolean isEdited;
    /**
     * Held by reference only, so a clone shares the same sub-event object.
     */
    private Event mSubEvent;
    @Expose
    @SerializedName("descr")
    private String description = null;
    @Expose(deserialize = true, serialize = true)
    @SerializedName("enabled")
    private boolean enabled = false;
    @Expose
    @SerializedName("min")
    private Float minimalValue = null;
    @Expose(deserialize = true, serialize = true)
    @SerializedName("evmin")
    private String sValue1 = null;
    /**
     * Null until parseStringValues fills it from sValue1 or a setter assigns it directly.
     */
    private Float value1 = null;
    @Expose(deserialize = true, serialize = true)
    @SerializedName("min_condition")
    private int value1_condition = CONDITION_UNDEF;
    @Expose
    @SerializedName("max")
    private Float maximalValue = null;
    @Expose(deserialize = true, serialize = true)
    @SerializedName("evmax")
    private String sValue2 = null;
    private Float value2 = null;
    @Expose(deserialize = true, serialize = true)
    @SerializedName("max_condition")
    private int value2_condition = CONDITION_UNDEF;
    /**
     * Uses the same id space as Type.serverID, and getType resolves it afresh on every call.
     */
    @Expose(deserialize = true, serialize = true)
    @SerializedName("id")
    private int serverID;

    /**
     * Starts unedited with no sub-event, and every other field keeps its default.
     */
    public Event(int id) {
        super();
        this.isEdited = false;
        this.mSubEvent = null;
        this.serverID = id;
    }

    /**
     * With force false, only a missing float is filled, so a value assigned by a setter is not
     * overwritten from the string. With force true, both are re-parsed. A non-numeric string makes
     * Float.parseFloat throw NumberFormatException.
     */
    private void parseStringValues(boolean force) {
        if(sValue1 != null && (value1 == null || force))
            value1 = Float.parseFloat(sValue1);
        if(sValue2 != null && (value2 == null || force))
            value2 = Float.parseFloat(sValue2);
    }

    /**
     * Mirrors parseStringValues. With force true, both strings are rewritten from the floats, so
     * for example 90f becomes "90.0". A null float leaves its string as it was.
     */
    private void formatFloatValues(boolean force) {
        if(value1 != null && (sValue1 == null || force))
            sValue1 = Float.toString(value1);
        if(value2 != null && (sValue2 == null || force))
            sValue2 = Float.toString(value2);
    }

    /**
     * Returns null for null input. The clone is shallow, and it starts unedited even when the
     * source has pending changes. Because the class implements Cloneable, the catch only wraps an
     * unexpected failure in a RuntimeException.
     */
    public static Event copy(Event event) {
        if(event == null)
            return null;
        try {
            Event newEvent = (Event) event.clone();
            newEvent.clearEdited();
            return newEvent;
        } catch (CloneNotSupportedException e) {
            throw  new RuntimeException("Cloneable must be supported", e);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies every field as is, including the sub-event reference.
        return super.clone();
    }

    public void clearEdited() {
        this.isEdited = false;
    }

    /**
     * Reads sValue2 directly, not value2. Parsing through double accepts plain millisecond strings
     * from setValue2Date and exponent forms such as "1.0E12" from formatFloatValues, and the
     * result is truncated to long.
     */
    public Date getValue2Date() {
        if (sValue2 == null)
            return null;
        long millis = (long) Double.parseDouble(sValue2);
        return new Date(millis);
    }

    public Float getMaximalValue() {
        return this.maximalValue;
    }

    public Float getMinimalValue() {
        return this.minimalValue;
    }

    /**
     * The less-than bit selects value1; otherwise the greater-than bit selects value2. With
     * neither bit set, as with CONDITION_EQ, it falls back to value1 and then value2.
     * CONDITION_GT_OR_EQ (6) has no 1 bit, so it reads value2. No string parsing happens here.
     */
    public Float getValue(int condition) {
        if ((condition & CONDITION_LT) != CONDITION_UNDEF)
            return this.value1;
        if ((condition & CONDITION_GT) != CONDITION_UNDEF)
            return this.value2;
        if (this.value1 != null)
            return this.value1;
        return this.value2;
    }

    public Event getSubEvent() {
        return this.mSubEvent;
    }

    public Type getType() {
        return Type.fromServerId(this.serverID);
    }


    /**
     * Parses the strings if needed, picks the slot, then clamps it into the optional
     * minimal/maximal range, skipping any bound that is null. For example, 130 with maximal 120
     * gives 120, 5 with minimal 10 gives 10, and a missing value gives 0.
     */
    public float getClampedValue(int condition) {
        parseStringValues(false);
        Float value = getValue(condition);
        if (value != null && getMinimalValue() != null && value < getMinimalValue())
            value = getMinimalValue();

        if (value != null && getMaximalValue() != null && value > getMaximalValue())
            value = getMaximalValue();

        return value == null ? 0 : value;
    }

    public Float getActiveValue() {
        parseStringValues(false);
        // The lower slot wins only once a condition has been recorded for it; otherwise value2 is
        // returned, and it may be null.
        return this.value1_condition == CONDITION_UNDEF ? this.value2 : this.value1;
    }

    public Float getValue1() {
        parseStringValues(false);
        // Unlike getActiveValue, this never returns null: a missing lower value reads as 0.
        return this.value1 == null ? 0 : this.value1;
    }

    public boolean isLocal() {
        // Negative ids match the device-only Type entries, and isPendingUpload never reports them.
        return this.serverID < 0;
    }

    public boolean isPendingUpload() {
        return this.isEdited && !isLocal();
    }

    public boolean hasChanges() {
        return this.isEdited;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Writes the string form and clears the parsed float. A null date throws NullPointerException.
     */
    public void setValue2Date(Date date) {
        sValue2 = Long.toString(date.getTime());
        // Clearing the float makes the next parseStringValues(false) rebuild it from the new
        // string.
        value2 = null;
        isEdited = true;
    }

    public void setEnabled(boolean enabled) {
        // Marks the event edited only when the state actually changes, so repeating the current
        // state leaves hasChanges unchanged.
        if (isEnabled() != enabled) {
            this.isEdited = true;
            this.enabled = enabled;
        }
    }

    public void setSubEvent(Event event) {
        this.mSubEvent = event;
    }

    public void setValue(int condition, float value) {
        this.isEdited = true;
        // The greater-than bit routes value and condition to the upper slot, and any other
        // condition goes to the lower one. For example, CONDITION_LT_OR_EQ (3) writes value1,
        // while CONDITION_GT_OR_EQ (6) writes value2.
        if ((condition & CONDITION_GT) != CONDITION_UNDEF) {
            this.value2 = value;
            this.value2_condition = condition;
        } else {
            this.value1 = value;
            this.value1_condition = condition;
        }
        // Reformats both strings, including the other slot's string when its float is set.
        formatFloatValues(true);
    }

    public void setValue1(float value) {
        // Writes both forms of the lower slot but leaves value1_condition unchanged, so
        // getActiveValue may still prefer value2.
        this.value1 = value;
        this.sValue1 = Float.toString(value);
        this.isEdited = true;
    }
}
