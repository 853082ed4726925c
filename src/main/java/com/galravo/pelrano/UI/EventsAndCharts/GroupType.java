/*
 * Groups event types into named categories, each with its types in a fixed display order. The
 * constructor maps every type to its array position, so membership tests and order lookups need no
 * scan. A type may sit in several groups with a different index in each, as EMERGENCY_BRAKE does
 * in SAFETY_AND_CAUTION and HARSH_DRIVE.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import static com.galravo.pelrano.Model.Event.Type.*;

import com.galravo.pelrano.Model.Event;

import java.util.HashMap;

public enum GroupType {
	CAR_MECHANIC(new Event.Type[] { HIGH_ENGINE_TEMPERATURE,
			MILEAGE_QUOTA_EXCEEDED_ONCE, OIL_CHANGE_BY_MILEAGE,
			LOW_ACCUMULATOR_VOLTAGE, ENGINE_MALFUNCTIONS, ENGINE_STATUS,
			DEVICE_BATTERY_STATUS, LIGHTS_ON, LIGHTS_OFF,
			TIRE_REPLACEMENT_REMINDER

	}), SAFETY_AND_CAUTION(new Event.Type[] { SPEED_EXCEEDING,
			COURSE_RAPID_CHANGE, BUMP_COLLISION, EMERGENCY_BRAKE,
			RAPID_ACCELERATION, CHILD_ABANDONED, INSURANCE_REMINDER,
			CAR_LICENSE_REMINDER, CAR_MAINTENANCE_REMINDER

	}), ADVANCED(new Event.Type[] { RESET, UPDATE, HARSH_DRIVE_SETTINGS,
			OBD_ENABLE }), 
		
	HARSH_DRIVE(new Event.Type[] { EMERGENCY_BRAKE, RAPID_ACCELERATION,
			COURSE_RAPID_CHANGE, BUMP_COLLISION });

	final Event.Type[] typeList;
	private final HashMap<Event.Type, Integer> eventOrderIndexes;

	private GroupType(Event.Type[] typeList) {
		this.typeList = typeList;
		eventOrderIndexes = new HashMap<Event.Type, Integer>(typeList.length);
		// If a type were listed twice, the later position would overwrite the earlier one.
		for (int i = 0; i < typeList.length; i++)
			eventOrderIndexes.put(typeList[i], i);
	}

	public boolean containsEventType(Event.Type eventType) {
		return eventOrderIndexes.containsKey(eventType);
	}

	/**
	 * Returns null, not -1, for a type outside the group; RAPID_ACCELERATION gives 4 in
	 * SAFETY_AND_CAUTION and 1 in HARSH_DRIVE.
	 */
	public Integer getEventOrderIndex(Event.Type eventType) {
		return eventOrderIndexes.get(eventType);
	}
	
	public Event.Type[] getTypeList() {
		return typeList;
	}

}
