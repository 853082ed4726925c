/*
 * Holds per-category lookup tables that map event labels to the values sent to analytics, along
 * with the label constants callers pass in. A single lazily built instance keeps one table object
 * per category (Screen, Action, Message), keyed by its class. get picks the table by class and
 * returns the mapped value, or the key itself when nothing maps. The tables start empty and only
 * Base.put adds entries, so until entries are put, every lookup echoes its key.
 */
package com.galravo.pelrano.Analytics;

import android.text.TextUtils;

import java.util.HashMap;

public class TrackablesValues {

    /**
     * Action names and section labels share this class, so Analytics looks up both in the Action
     * table.
     */
    public class Action extends Base {
        public static final String NAME_ADD_CAR = "Add Device Pressed";
        public static final String NAME_UPDATE_CAR = "Update Car";
        public static final String NAME_DELETE_CAR = "Delete Car";
        public static final String NAME_MILEAGE_CHANGED = "Mileage Changed";
        public static final String NAME_CHECK_STATUS_PRESSED = "Check Pressed";
        public static final String NAME_DATA_PACKAGE_PRESSED = "Data Package Pressed";
        public static final String NAME_CAR_IMAGE = "Car image changed";
        public static final String NAME_MEDIA_PORTAL_PRESSED = "Media Portal Pressed";
        public static final String BANNER = "Banner";

        public static final String SECTION_SIDEBAR = "SideBar";
        public static final String SECTION_HOME = "Home";
        public static final String SECTION_ALERT_CENTER = "AlertCenter";
        public static final String SECTION_CAR_PROFILE = "CarProfile";

        public static final String NAME_HOME_GAUGE_SET_CHANGED = "Home gauge set changed";
        public static final String NAME_ALL_TRIPS_PRESSED = "All Trips Pressed";
        public static final String NAME_GEO_FENCES_PRESSED = "Geo Fences Pressed";

        public static final String SECTION_SETTINGS = "Settings";
        public static final String NAME_SAVE_WIFI = "Save WiFi Settings";
        public static final String NAME_REQUEST_OTP_CODE = "Request OTP Code";
        public static final String SECTION_WIFI = "WiFiSettings";

        public static final String NAME_CONFIRM_OTP = "Confirm OTP";
        public static final String NAME_RESET_SETTINGS = "Reset Settings";
        public static final String SECTION_LOGIN = "Login";

        public static final String SELECTION_START_APPLICATION = "Start application";

        public static final String NAME_SETTINGS_EVENTS_STATUS = "Events status";
        public static final String NAME_SETTINGS_SMS_STATUS = "SMS status";
        public static final String SELECTION_MEDIA_LINK = "Media link";
        public static final String SELECTION_DASHBOARD = "DashBoard";

        public static final String NAME_SHARE_USER = "Share User";
        public static final String NAME_UNSHARE_USER = "UnShare User";
        public static final String SECTION_DEVICE_USER_MANAGEMENT = "DeviceUserManagement";

        public static final String NAME_EDIT_GEO_FENCE = "Edit GeoFence";
        public static final String NAME_SET_GEO_FENCE = "Set GeoFence Name";
        public static final String NAME_ADD_GEO_FENCE = "Add GeoFence";
        public static final String NAME_DELETE_GEO_FENCE = "Delete GeoFence";
        public static final String SECTION_MAP_N_ROUTE = "MapnRouts";

        public static final String NAME_UPDATE_SPEED_LIMIT = "Update Speed Limit";

        /**
         * String keys for the fields of an action event; nothing in this class reads them.
         */
        public class Keys {
            public static final String Name = "Name";
            public static final String Section = "Section";
            public static final String Value = "Value";
            public static final String Description = "Description";
        }
    }

    public class Screen extends Base {
        public static final String OTP_SCREEN = "OTP Screen";
        public static final String ADVERTISING_SCREEN = "Advertising Screen";
        public static final String TOS_SCREEN = "TOS";
        public static final String HELP_SCREEN = "Help Screen";
        public static final String REGISTRATION_PENDING_SCREEN = "Registration Pending Screen";
        public static final String PRIVACY_POLICY_SCREEN = "Privacy policy";
        public static final String PRIVACY_DATA_PACKAGE_UPGRADE = "Data package upgrade";
        public class Keys {
            public static final String Name = "Name";
            public static final String State = "State";
            public static final String Description = "Description";
        }
    }

    public class Message extends Base {
        public final static String OBD_PAIRING = "OBD Pairing";
        public final static String OBD_PAIRING_SUCCEEDED = "Pairing Succeeded";
        public final static String OBD_PAIRING_FAILED = "Pairing failed";
        public final static String OBD_PAIRING_TIMEOUT = "Pairing timeout";
        public final static String MEDIA_PORTAL = "Media Portal";
        public final static String MEDIA_PORTAL_NO_MUSIX = "You have no Musix";
        public final static String MEDIA_PORTAL_NO_SUPER_TV = "You have no Super TV";

        public class Keys {
            public final static String Name = "Name";
            public final static String Content = "Content";
            public final static String Type = "Type";
        }
    }

    /**
     * Public and mutable; each value is an instance of the class used as its key, built in the
     * constructor.
     */
    public HashMap<Class<? extends Base>, Base> values;
    private static TrackablesValues instance = null;

    private TrackablesValues() {
        values = new HashMap<>();
        // The inner classes are non-static, so each table is constructed bound to this instance.
        values.put(Screen.class, new Screen());
        values.put(Action.class, new Action());
        values.put(Message.class, new Message());
    }

    /**
     * Synchronized so the tables are created only once, even if first calls race.
     */
    public static synchronized TrackablesValues getInstance() {
        if (instance == null) {
            instance = new TrackablesValues();
        }
        return instance;
    }

    /**
     * Resolution order: an empty or null key is returned as is; otherwise the class picks a table
     * and that table's entry wins; a missing table or missing entry falls back to the key.
     * Example: get(Screen.class, "TOS") with no "TOS" entry returns "TOS"; after put("TOS",
     * "Terms") on the Screen table, it returns "Terms".
     */
    public String get(Class<? extends Base> clazz, String key) {
        String translated = null;

        // TextUtils.isEmpty is also true for null, so a null key comes back as null without
        // reaching the map.
        if (TextUtils.isEmpty(key)) return key;

        Base obj = values.get(clazz);
        if (obj != null) translated = obj.get(key);

        return translated != null ? translated : key;
    }

    /**
     * Shared base of the three tables: each has its own string-to-string map, and a later put for
     * the same key replaces the earlier value.
     */
    class Base {
        HashMap<String, String> values = new HashMap<>();

        public void put(String key, String value) {
            values.put(key, value);
        }

        /**
         * Returns null for an unknown key, which TrackablesValues.get turns into the key itself.
         */
        protected String get(String key) {
            return values.get(key);
        }
    }
}
