/*
 * Holds the app settings payload split into sections, each under its own JSON key, with nullable
 * fields whose getters supply defaults. SettingsSection gives each section a JSON tag and a bit,
 * and valuesFor turns a bit mask into the sections it covers. copyFrom uses such a mask to take
 * chosen sections from another instance. SettingsTagList.tagsFor turns the same mask into a list
 * of tags that can be sent as a request body.
 */
package com.galravo.pelrano.Protocol.Settigns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.Model.Event;
import com.galravo.pelrano.Model.GeoFence;
import com.galravo.pelrano.Model.GuardConfig;
import com.galravo.pelrano.Model.TripConfig;
import com.galravo.pelrano.Model.WifiConfig;

import java.io.Serializable;
import java.util.ArrayList;

public class AppSettingsTransport implements RequestBody, Cloneable, Serializable {
    @Expose
    @SerializedName("version")
    public String version = null;
    @Expose
    @SerializedName("enableEvents")
    private Boolean areEventsEnabled;
    @Expose
    @SerializedName("enableSMS")
    private Boolean areSMSEnabled;
    @Expose
    @SerializedName("events")
    private ArrayList<Event> events = null;
    @Expose
    @SerializedName("wifi")
    private WifiConfig wifiConfig = null;
    @Expose
    @SerializedName("geofence")
    private GeoFence[] geofences = null;
    @Expose
    @SerializedName("guard")
    private GuardConfig guardConfig = null;
    @Expose
    @SerializedName("trip")
    private TripConfig tripConfig;
    @Expose
    @SerializedName("enableOBD")
    private Boolean isOBDEnabled;

    public boolean isEventsEnabled() {
        // A null flag counts as disabled here and for SMS, while OBD state and trip privacy
        // default to true when null.
        return areEventsEnabled == null ? false : areEventsEnabled;
    }

    public boolean isSMSEnabled() {
        return areSMSEnabled == null ? false : areSMSEnabled;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the events list, geofence array
        // and config objects with this instance.
        return super.clone();
    }

    public Event findEvent(Event.Type aType) {
        if (this.getEvents() != null) {
            for (Event anEvent : getEvents()) {
                if (anEvent.getType() == aType)
                    return anEvent;
            }
        }

        return null;
    }

    public ArrayList<Event> getEvents() {
        // The empty list returned for a null field is new on each call and not stored, so adding
        // to it changes nothing; the default WifiConfig below behaves the same way.
        return events == null ? new ArrayList<Event>(0) : events;
    }

    public GeoFence[] getGeofences() {
        return geofences == null ? new GeoFence[0] : geofences;
    }

    public GuardConfig getGuardConfig() {
        return this.guardConfig;
    }

    public WifiConfig getWifiConfig() {
        return wifiConfig == null ? new WifiConfig() : wifiConfig;
    }

    public boolean isOBDEnabled() {
        return isOBDEnabled == null ? true : isOBDEnabled;
    }

    public boolean isTripPrivate() {
    	return tripConfig == null ? true : tripConfig.isPrivate;
    }

    public void setEventsEnabled(Boolean areEventsEnabled) {
    	this.areEventsEnabled = areEventsEnabled;
    }

    public void setSMSEnabled(Boolean state) {
    	this.areSMSEnabled = state;
    }

    public void setEvents(ArrayList<Event> events) {
        this.events = events;
    }

    public void setGeofences(GeoFence[] aGeofences) {
        if (aGeofences != null) {
            this.geofences = aGeofences;
        } else {
            this.geofences = null;
        }
    }

    public void setGuardConfig(GuardConfig guardConfig) {
        this.guardConfig = guardConfig;
    }

    public void setOBDEnabled(boolean state) {
    	isOBDEnabled = state;
    }

    public void setTripPrivate(boolean anEnabled) {
        this.tripConfig = new TripConfig(anEnabled);
    }

    public void setWifiConfig(WifiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }
    
	/**
	 * Copies references, not contents, so both instances then share lists, arrays and config
	 * objects. aCopy must not be null, and the version is copied whatever the mask.
	 */
	public void copyFrom(AppSettingsTransport aCopy, int aSettingsSelector) {
		// a selector without any section bit copies all sections
		int selector = (aSettingsSelector & SettingsSection.ALL.bitwise) == 0 ? SettingsSection.ALL.bitwise
				: aSettingsSelector;
		
		version = aCopy.version;
		
		// Example: selector 0x06 copies WIFI and GEOFENCES. 0x100 has no section bit, so it was
		// turned into 0xff above and all eight sections are copied.
		for (SettingsSection sctn : SettingsSection.valuesFor(selector)) {
			switch (sctn) {
			case EVENTS:
				events = aCopy.events;
				break;
			case GEOFENCES:
				geofences = aCopy.geofences;
				break;
			case WIFI:
				wifiConfig = aCopy.wifiConfig;
				break;
			case GUARD:
				guardConfig = aCopy.guardConfig;
				break;
			case OBD_STATE:
				isOBDEnabled = aCopy.isOBDEnabled;
				break;
			case SMS_STATE:
				areSMSEnabled = aCopy.areSMSEnabled;
				break;
			case TRIP_STATE:
				tripConfig = aCopy.tripConfig;
				break;
			case EVENTS_STATE:
				areEventsEnabled = aCopy.areEventsEnabled;
				break;
			}
		}
	}

    public enum SettingsSection {
        NONE("", 0),
        ALL("", 0xff),
        EVENTS("events", 1 << 0),
        WIFI("wifi", 1 << 1),
        GEOFENCES("geofence", 1 << 2),
        GUARD("guard", 1 << 3),
        EVENTS_STATE("enableEvents", 1 << 4),
        SMS_STATE("enableSMS", 1 << 5),
        OBD_STATE("enableOBD", 1 << 6),
        TRIP_STATE("trip", 1 << 7);

        final String tag;
        final int bitwise;

        SettingsSection(String tag, int index) {
            this.tag = tag;
            this.bitwise = index;
        }

        /**
         * Keeps the sections whose bit is fully set in the selector, in declaration order. NONE is
         * skipped because its bit 0 would match any selector, and ALL is never listed as a
         * section. Example: 0x11 yields EVENTS and EVENTS_STATE.
         */
        public static ArrayList<SettingsSection> valuesFor(int aSectionSelector) {
            ArrayList<SettingsSection> sections = new ArrayList<SettingsSection>();

            for (SettingsSection s : SettingsSection.values()) {
                if ((s.bitwise & aSectionSelector) == s.bitwise
                        && s != NONE && s != ALL) {
                    sections.add(s);
                }
            }

            return sections;
        }
    }

	public static class SettingsTagList
            extends ArrayList<String>
            implements RequestBody {
        private SettingsTagList() {
            super();
        }

        /**
         * Uses the same bit test, but here a selector of 0 gives an empty list, whereas copyFrom
         * treats 0 as all sections. Example: 0x11 yields events and enableEvents.
         */
        public static SettingsTagList tagsFor(int aSectionSelector) {
            SettingsTagList tags = new SettingsTagList();

            for (SettingsSection s : SettingsSection.values()) {
                if ((s.bitwise & aSectionSelector) == s.bitwise
                        && s != SettingsSection.NONE && s != SettingsSection.ALL) {
					tags.add(s.tag);
				}
			}

			return tags;
		}

	}
}
