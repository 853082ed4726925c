/*
 * Groups event types into named categories, each keeping its types in a fixed order. The
 * constructor turns that order into a type-to-position map, so membership tests and position
 * lookups are single hash lookups. A type may belong to several categories; for example,
 * EMERGENCY_BRAKE is in both SAFETY_AND_CAUTION and HARSH_DRIVE.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import com.galravo.pelrano.Model.Event;

import java.util.HashMap;

public enum  EventCategory {
    CAR_MECHANIC(
            Event.Type.HIGH_ENGINE_TEMPERATURE,
            Event.Type.MILEAGE_QUOTA_EXCEEDED_ONCE,
            Event.Type.OIL_CHANGE_BY_MILEAGE,
            Event.Type.LOW_ACCUMULATOR_VOLTAGE,
            Event.Type.ENGINE_MALFUNCTIONS,
            Event.Type.ENGINE_STATUS,
            Event.Type.DEVICE_BATTERY_STATUS,
            Event.Type.LIGHTS_ON,
            Event.Type.LIGHTS_OFF,
            Event.Type.TIRE_REPLACEMENT_REMINDER
    ),
    SAFETY_AND_CAUTION(
            Event.Type.SPEED_EXCEEDING,
            Event.Type.COURSE_RAPID_CHANGE,
            Event.Type.BUMP_COLLISION,
            Event.Type.EMERGENCY_BRAKE,
            Event.Type.RAPID_ACCELERATION,
            Event.Type.CHILD_ABANDONED,
            Event.Type.INSURANCE_REMINDER,
            Event.Type.CAR_LICENSE_REMINDER,
            Event.Type.CAR_MAINTENANCE_REMINDER
    ),
    ADVANCED (
            Event.Type.RESET,
            Event.Type.UPDATE,
            Event.Type.HARSH_DRIVE_SETTINGS,
            Event.Type.OBD_ENABLE,
            Event.Type.DELETE_MY_ACCOUNT
    ),
    HARSH_DRIVE (
            Event.Type.EMERGENCY_BRAKE,
            Event.Type.RAPID_ACCELERATION,
            Event.Type.COURSE_RAPID_CHANGE,
            Event.Type.BUMP_COLLISION
    )
    ;

    /**
     * Package-visible array in declaration order. The map below is built from it once and does not
     * follow later changes to the array's entries.
     */
    final Event.Type[] typeList;
    private final HashMap<Event.Type, Integer> eventOrderIndexes;

    EventCategory(Event.Type... typeList) {
        this.typeList = typeList;
        this.eventOrderIndexes = new HashMap<>(this.typeList.length);
        for (int i = 0; i < typeList.length; i++) {
            // Position is the declaration order, so LIGHTS_ON maps to 7 in CAR_MECHANIC. A type
            // listed twice would keep its last position, because put overwrites.
            this.eventOrderIndexes.put(typeList[i], i);
        }
    }

    public boolean containsType(Event.Type type){
        return eventOrderIndexes.containsKey(type);
    }

    /**
     * Returns null, not -1, for a type outside this category, so callers that unbox the result
     * must check containsType first.
     */
    public Integer indexOf(Event.Type type){
        return eventOrderIndexes.get(type);
    }
}
