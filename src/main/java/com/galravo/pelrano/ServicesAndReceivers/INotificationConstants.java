package com.galravo.pelrano.ServicesAndReceivers;

/**
 * Keys and codes shared with the notification payload. The sender must use the same numbers and
 * strings, so renumbering or renaming any of them breaks routing of messages already sent.
 */
public interface INotificationConstants {
    /**
     * These values go under ACTION ("param1"). The ACTION_TYPE codes below go under "param2" and
     * name the screen to open.
     */
    int BROWSE_URL = 2;
    int OPEN_SCREEN = 1;

    //ACTIONS
    int ACTION_TYPE_MAIN_SCREEN = 1;                        // Main-screen
    /**
     * Several codes lead to the same screen (7 and 13, 9 and 18, 16 and 23), so code that handles
     * one of a pair should also handle the other.
     */
    int ACTION_TYPE_SIDE_BAR = 2;                           // Sidebar
    int ACTION_TYPE_SETTINGS_CAR_MECHANIC = 3;              // car mechanic settings screen
    int ACTION_TYPE_SETTINGS_SAFETY_AND_CAUTION = 4;        // safety and caution screen
    int ACTION_TYPE_MAP = 5;                                // screen = map
    int ACTION_TYPE_MEDIA = 6;                              // screen = media
    int ACTION_TYPE_INBOX = 7;                              // screen = inbox
    int ACTION_TYPE_WIFI = 8;                               // screen = wifi
    int ACTION_TYPE_DEVICE_MANAGEMENT = 9;                  // screen = Device management
    int ACTION_TYPE_CAR_RECORD = 10;                        // screen = Car record
    int ACTION_TYPE_FOTA = 11;                              // screen = FOTA-upgrade
    int ACTION_TYPE_CAR_REGISTRATION = 12;                  // screen = Car registration
    int ACTION_TYPE_INBOX_CHECK = 13;                       // screen = inbox
    int ACTION_TYPE_SETTINGS_CAR_MECHANIC_OIL = 14;         // screen = car mechanic with oil condition fragment
    int ACTION_TYPE_SETTINGS_CAR_MECHANIC_MILEAGE = 15;     // screen = car mechanic with mileage fragment
    int ACTION_TYPE_PACKAGE_UPGRADE = 16;                   // screen = package upgrade
    int ACTION_TYPE_SETTINGS_SAFETY_AND_CAUTION_SPEED = 17; // screen = safety_and_caution with speed fragment
    int ACTION_TYPE_DEVICE_MANAGEMENT_ANNOYING = 18;        // screen = Device management
    int ACTION_TYPE_SETTINGS_CAR_MECHANIC_CHARTS = 19;      // screen = car mechanic with charts
    int ACTION_TYPE_SETTINGS_SAFETY_AND_CAUTION_CHARTS = 20;// screen = safety_and_caution with charts
    int ACTION_TYPE_MAP_GEOFENCE = 21;                      // screen = map with Geofence
    int ACTION_TYPE_GAUGES = 22;                            // screen = gauges
    int ACTION_TYPE_PACKAGE_UPGRADE_COPY = 23;              // copy of ACTION_TYPE_PACKAGE_UPGRADE
    int ACTION_TYPE_MAP_LAST_ROUTE = 24;                    // screen = map, latest route
    int ACTION_TYPE_CAR_PROFILE_CAR_SYMBOL = 25;            // screen = Car profile, car symbol


    //KEY WORD
    String MESSAGE_PLAINTEXT = "messageText";
    /**
     * Key names are case-sensitive and mixed in style; they must be matched exactly as written.
     */
    String MESSAGE_LOGO_URL = "mediaUrl";
    String MESSAGE_PICTURE_URL = "BigPicture";
    String MESSAGE_LINK = "LinkURL";
    String MESSAGE_SOUND_URL = "sound";
    String CAMPAIGN_ID = "campaign_id";

    String ACTION = "param1"; // param1 = Openscreen OR Browser URL
    String ACTION_TYPE = "param2"; //param2 = which screen
    String ACTION_MESSAGE_ID = "param3"; // id of the clicked message
    String NOTIFICATION_ID = "NOTIFICATION_ID";
    String EXTRA_PENDING_INTENT = "EXTRA_PENDING_INTENT";
}
