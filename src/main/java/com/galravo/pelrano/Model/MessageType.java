/*
 * Maps the numeric message type codes the server sends to a description string resource, a color
 * resource and, for some types, the screen to open when the message is tapped. fromServerId turns
 * a server code into a constant. getColor resolves that constant's color, substituting a default
 * when it has none. createIntent first picks the target activity with resolveComponent and, only
 * if one exists, adds screen-specific extras through applyExtras. Types with no target screen
 * produce a null intent, so callers must handle null.
 */
package com.galravo.pelrano.Model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.UI.DeviceManagement.DeviceManagementActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventAndChartsActivity;
import com.galravo.pelrano.UI.EventsAndCharts.EventCategory;
import com.galravo.pelrano.UI.EventsAndCharts.GuardSettingActivity;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.Maps.GeoFenceActivity;
import com.galravo.pelrano.UI.Settings.WifiConfigActivity;

public enum MessageType {
    //@formatter:off
    NDEF(-1, -1, -1),//
    LOW_VOLTAGE(1, -1, R.color.alerts_notification_failed),//
    TRAVEL_DISTANCE(2
            , R.string.inbox_message_type_desc_travel_distance, R.color.alerts_notification_ok),//
    OIL_CHANGE(3
            , R.string.inbox_message_type_desc_oil_change, R.color.alerts_notification_ok),//
    HIGH_ENGINE_TEMP(5
            , R.string.inbox_message_type_desc_engine_temp, R.color.alerts_notification_failed),//
    OVER_SPEED(6
            , R.string.inbox_message_type_desc_overspeed, R.color.alerts_notification_failed),//
    COURSE_RAPID_CHANGE(7
            , R.string.inbox_message_type_desc_rapid_course_change, R.color.alerts_notification_failed),//
    EMERGENCY_BREAK(8, -1, R.color.alerts_notification_failed),//
    ACCIDENT(9, -1, R.color.alerts_notification_failed),//
    GEO_FENCE(10
            , R.string.inbox_message_type_desc_rapid_geofence, R.color.alerts_notification_failed),//
    ODB_ERROR_CODE(11, -1, R.color.alerts_notification_failed),//
    DEVICE_REGISTERED(12, -1, R.color.blue_main),//
    DEVICE_UNREGISTERED(13, -1, R.color.blue_main),//
    SIM_CHANGED(14, -1, R.color.blue_main),//
    DATA_PACKAGE_EXCEEDED(15
            , R.string.inbox_message_type_desc_data_package_ends, R.color.blue_main),//
    DEVICE_SHARED(16
            , R.string.inbox_message_type_desc_shared, R.color.blue_main),//
    DEVICE_UNSHARED(17, -1, R.color.blue_main),//
    REJECTED_SMS(18, -1, -1),//
    RESET(19, -1, R.color.blue_main),//
    VEHICLE_CHANGED(20, -1, R.color.blue_main),//
    RAPID_ACCELERATION(21, -1, R.color.alerts_notification_failed),//
    POWER_CUT(22, R.string.inbox_message_type_desc_engine_temp, R.color.alerts_notification_failed),//
    IGNITION_ON(23
            , R.string.inbox_message_type_desc_to_home_page, R.color.alerts_notification_ok),//
    IGNITION_OFF_CHILD_ABANDONED(24
            , R.string.inbox_message_type_desc_to_home_page, R.color.blue_main),//
    LOW_DEVICE_BATTERY(26, -1, R.color.alerts_notification_failed),//
    HEARTBEAT_ALERT(27
            , R.string.inbox_message_type_desc_to_guard_settings, R.color.alerts_notification_failed),
    GUARD_ON(28
            , R.string.inbox_message_type_desc_to_guard_settings, R.color.blue_main),
    GUARD_OFF(29
            , R.string.inbox_message_type_desc_to_guard_settings, R.color.blue_main),
    /**
     * Constants are not declared in server-code order (32 and 33 come before 30 and 31), and codes
     * 4 and 25 have no constant; fromServerId matches by value, so those two codes resolve to
     * NDEF.
     */
    LIGHTS_ON(32
            , R.string.inbox_message_type_desc_to_tech_lights_settings_on, R.color.blue_main),
    LIGHTS_OFF(33
            , R.string.inbox_message_type_desc_to_tech_lights_settings_off, R.color.blue_main),
    INSURANCE(30
            , R.string.inbox_message_type_desc_to_insurance_settings, R.color.blue_main),
    CAR_LICENSE(31
            , R.string.inbox_message_type_desc_to_car_license_settings, R.color.blue_main),
    MAINTENANCE(34
            , R.string.inbox_message_type_desc_to_tech_maintenance_settings, R.color.blue_main),
    TIRE_REPLACEMENT(35
            , R.string.inbox_message_type_desc_to_tire_replacement_settings, R.color.blue_main);


    //@formatter:on

    // server ID as sent from server (don't change)
    public final int serverID;
    /**
     * String resource id describing the destination of the message, or -1 when there is none.
     */
    public final int textResourceId;
    /**
     * Color resource id for the message, or -1 when getColor should fall back to the default.
     */
    public final int colorResourceId;

    private MessageType(int id, int textResourceId, int colorResourceId) {
        this.serverID = id;
        this.textResourceId = textResourceId;
        this.colorResourceId = colorResourceId;
    }

    /**
     * Linear scan over all constants that returns the first whose serverID equals the argument, so
     * server IDs must stay unique; for example 10 gives GEO_FENCE, 4 gives NDEF, and -1 also gives
     * NDEF because that is NDEF's own code.
     */
    public static MessageType fromServerId(int serverID) {
        for (MessageType mt : MessageType.values()) {
            if (mt.serverID == serverID)
                return mt;
        }
        return NDEF;
    }

    /**
     * Types not listed here, such as ACCIDENT, SIM_CHANGED or NDEF, get null, which makes
     * createIntent return null instead of an intent.
     */
    private ComponentName resolveComponent(Context context) {
        switch (this) {
            case OIL_CHANGE:
            case HIGH_ENGINE_TEMP:
            case TRAVEL_DISTANCE:
            case OVER_SPEED:
            case COURSE_RAPID_CHANGE:
            case INSURANCE:
            case CAR_LICENSE:
            case TIRE_REPLACEMENT:
            case MAINTENANCE:
            case POWER_CUT:
            case LIGHTS_ON:
            case LIGHTS_OFF:
                // All of these open the events-and-charts screen; applyExtras then chooses the
                // category, menu and optional event type inside it.
                return new ComponentName(context, EventAndChartsActivity.class);
            case GEO_FENCE:
                return new ComponentName(context, GeoFenceActivity.class);
            case DEVICE_SHARED:
                return new ComponentName(context, DeviceManagementActivity.class);
            case DATA_PACKAGE_EXCEEDED:
                return new ComponentName(context, WifiConfigActivity.class);
            case IGNITION_ON:
            case IGNITION_OFF_CHILD_ABANDONED:
                return new ComponentName(context, HomeActivity.class);
            case HEARTBEAT_ALERT:
            case GUARD_ON:
            case GUARD_OFF:
                return new ComponentName(context, GuardSettingActivity.class);
            default:
                return null;
        }
    }

    /**
     * Only the types routed to EventAndChartsActivity have a case here; for any other type no
     * extras are added. Each case sets the category group and the same menu id, and some also set
     * "EXTRA_OPEN_EVENT_TYPE" to a specific event type.
     */
    private void applyExtras(Intent intent) {
        switch (this) {
            case OIL_CHANGE:
                intent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.CAR_MECHANIC);
                intent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                intent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.OIL_CHANGE_BY_MILEAGE);
                break;
            case HIGH_ENGINE_TEMP:
            // Both share the car-mechanic category without naming a specific event to open.
            case POWER_CUT:
                intent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.CAR_MECHANIC);
                intent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                break;
            case OVER_SPEED:
                intent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.SAFETY_AND_CAUTION);
                intent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                intent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.SPEED_EXCEEDING);
                break;
            case TRAVEL_DISTANCE:
                intent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.CAR_MECHANIC);
                intent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                intent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.MILEAGE_QUOTA_EXCEEDED_ONCE);
                break;
            case COURSE_RAPID_CHANGE:
                intent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.SAFETY_AND_CAUTION);
                intent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                break;
            case INSURANCE:
                intent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.SAFETY_AND_CAUTION);
                intent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                intent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.INSURANCE_REMINDER);
                break;
            case CAR_LICENSE:
                intent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.SAFETY_AND_CAUTION);
                intent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                intent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.CAR_LICENSE_REMINDER);
                break;
            case TIRE_REPLACEMENT:
                intent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.CAR_MECHANIC);
                intent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                intent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.TIRE_REPLACEMENT_REMINDER);
                break;
            case MAINTENANCE:
                intent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.SAFETY_AND_CAUTION);
                intent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                intent.putExtra("EXTRA_OPEN_EVENT_TYPE", Event.Type.CAR_MAINTENANCE_REMINDER);
                break;
            case LIGHTS_ON:
            case LIGHTS_OFF:
                intent.putExtra(EventAndChartsActivity.groupTypeExtraKey, EventCategory.CAR_MECHANIC);
                intent.putExtra(EventAndChartsActivity.openMenuExtraKey, R.id.car_mechanic_menu_alert);
                break;
        }
    }

    /**
     * A negative colorResourceId, as on NDEF or REJECTED_SMS, falls back to blue_main rather than
     * being passed to Resources.
     */
    public int getColor(Resources resources) {
        if (0 > colorResourceId) {
            return resources.getColor(R.color.blue_main);
        }
        return resources.getColor(colorResourceId);
    }

    /**
     * The component is resolved before the intent is built, so a type without a target screen
     * returns null without creating an intent or applying extras.
     */
    public Intent createIntent(Context context) {
        ComponentName componentName = resolveComponent(context);
        if (componentName == null)
            return null;
        // An explicit intent with no action: the component alone selects the activity to launch.
        Intent resultIntent = new Intent();
        resultIntent.setComponent(componentName);
        applyExtras(resultIntent);
        return resultIntent;
    }


}
