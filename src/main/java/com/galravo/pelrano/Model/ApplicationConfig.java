/*
 * Holds the application settings read from JSON through Gson, with each field's initializer acting
 * as the default when its key is absent. The getters interpret the raw values. Sync intervals are
 * raised to fixed minimums, and the consumption format id is mapped to the enum with Km_L as the
 * fallback. The currency may be a text id resolved through TextBundleManager, and an empty map key
 * falls back to an app string resource. There are no setters, so after loading the object is only
 * read.
 */
package com.galravo.pelrano.Model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Protocol.Language;

import java.util.Locale;

public class ApplicationConfig {

    /**
     * Order matters because the integer under consumptionFormat is matched against ordinals: None
     * must stay 0, L_100km 1 and Km_L 2, or stored ids decode to different formats.
     */
    public enum ConsumptionFormat{
        None,
        L_100km,
        Km_L
    }

    /**
     * Milliseconds; getMeasurementsSyncInterval never returns less than 1000.
     */
    @Expose
    @SerializedName("measurementsSynInterval")
    private long mMeasurementsSyncInterval = 1000L;

    /**
     * The 10000 default is below the 30000 floor in getMessagesSyncInterval, so the getter yields
     * 30000 unless the server sends more.
     */
    @Expose
    @SerializedName("messagesSynInterval")
    private long mMessagesSyncInterval = 10000L;

    @Expose
    @SerializedName("carLocationsSynInterval")
    private long mCarLocationsSyncInterval = 1000L;

    /**
     * Likewise the 60000 default is raised to 120000 by getLastTripSyncInterval.
     */
    @Expose
    @SerializedName("lastTripSynInterval")
    private long mLastTripSyncInterval = 60000L;

    @Expose
    @SerializedName("dataPackageSynInterval")
    private long mDataPackageSyncInterval = 60000L;

    /**
     * Whole days; getPropertiesAnnoyerDelayMillis converts them to milliseconds.
     */
    @Expose
    @SerializedName("propertiesAnnoyerDelayDays")
    private long mPropertiesAnnoyerDelayDays = 15L;

    @Expose
    @SerializedName("propertiesAnnoyerShowingDelay")
    private long mPropertiesAnnoyerShowingDelay = 15000L;

    @Expose
    @SerializedName("dateFormat")
    private String dateFormat = "dd/MM/yy";

    /**
     * Either a literal symbol or a numeric text id; see getCurrencyDisplay.
     */
    @Expose
    @SerializedName("currency")
    private String currency = "\u20AA";

    /**
     * A BCP 47 language tag; null makes getLocale use the device default.
     */
    @Expose
    @SerializedName("locale")
    private String locale = null;

    @Expose
    @SerializedName("location")
    private Location location = new Location();

    /**
     * Holds the enum ordinal, not its name; None's ordinal 0 is the default.
     */
    @Expose
    @SerializedName("consumptionFormat")
    private Integer consumptionFormatID = ConsumptionFormat.None.ordinal();

    @Expose
    @SerializedName("languages")
    private Language[] languages = new Language[0];

    @Expose(serialize = true, deserialize = true)
    @SerializedName("dataPackageComponent")
    private boolean isDataPackageEnabled = true;

    @Expose(serialize = true, deserialize = true)
    @SerializedName("dataPackageComponentRoaming")
    private boolean isDataPackageRoamingEnabled = false;

    @Expose(serialize = true, deserialize = true)
    @SerializedName("extendDataPackage")
    private boolean isAbilityToExtendDataPackageEnabled = true;

    /**
     * Empty or null means getMapKey uses the bundled string resource instead.
     */
    @Expose(serialize = true, deserialize = true)
    @SerializedName("mapKey")
    private String mapKey = null;

    class Location {
        @Expose
        @SerializedName("latitude")
        public double latitude = 32.072321;

        @Expose
        @SerializedName("longitude")
        public double longitude = 34.792068;
    }

    public long getPropertiesAnnoyerDelayDays() {
        return mPropertiesAnnoyerDelayDays;
    }

    /**
     * The long field keeps the whole product in long arithmetic: 15 days gives 15 × 86,400,000 =
     * 1,296,000,000 ms. This matters from 25 days up, where 2,160,000,000 would exceed int range.
     */
    public long getPropertiesAnnoyerDelayMillis() {
        return mPropertiesAnnoyerDelayDays * 24 * 60 * 60 * 1000L;
    }

    public long getPropertiesAnnoyerShowingDelay() {
        return mPropertiesAnnoyerShowingDelay;
    }

    public long getCarLocationsSyncInterval() {
        return  Math.max(mCarLocationsSyncInterval, 1000L);
    }

    /**
     * A currency that parses as an integer, such as "17", is treated as a text id and looked up
     * with the raw string as fallback. Anything else, like a symbol, is returned as it is.
     */
    public CharSequence getCurrencyDisplay() {
        try {
            int id = Integer.parseInt(currency);
            return TextBundleManager.getInstance().getTextOrFallback(id, currency);
        } catch (NumberFormatException e) {
            return currency;
        }
    }

    public long getDataPackageSyncInterval() {
        // Two-minute floor: a configured 60000 becomes 120000.
        return Math.max(mDataPackageSyncInterval, 2*60*1000L);
    }

    public long getDataPackageSyncIntervalSafe() {
        return Math.max(mDataPackageSyncInterval, 2*60*1000L);
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public ConsumptionFormat getConsumptionFormat() {
        // Only ordinals above None's are searched. None, and any id matching no constant, such as
        // 7 or -1, end at Km_L.
        if(consumptionFormatID>ConsumptionFormat.None.ordinal()) {
            for (ConsumptionFormat f : ConsumptionFormat.values()) {
                if (f.ordinal() == consumptionFormatID) {
                    return f;
                }
            }
        }
        return ConsumptionFormat.Km_L;
    }

    public Language[] getLanguages() {
        return languages;
    }

    public long getLastTripSyncInterval() {
        return Math.max(mLastTripSyncInterval, 2*60*1000L);
    }

    public java.util.Locale getLocale() {
        try {
            // Locale.forLanguageTag throws NullPointerException for a null tag, and that is what
            // routes a missing locale to the device default.
            return java.util.Locale.forLanguageTag(locale);
        } catch (NullPointerException e) {
            return java.util.Locale.getDefault();
        }
    }

    public com.google.android.gms.maps.model.LatLng getLatLng(){
        return new com.google.android.gms.maps.model.LatLng(location.latitude, location.longitude);
    }

    public long getMeasurementsSyncInterval() {
        return Math.max(mMeasurementsSyncInterval, 1000L);
    }

    /**
     * Raises anything under 30 seconds to 30000 ms.
     */
    public long getMessagesSyncInterval() {
        return Math.max(mMessagesSyncInterval, 30000L);
    }

    public String getMapKey() {
        return TextUtils.isEmpty(mapKey) ?
                PelraNoApp.getInstance2().getString(R.string.google_snap_to_road_key) :
                mapKey;
    }

    public boolean isDataPackageExtendable() {
        // Extension requires the package feature itself to be on: with dataPackageComponent false,
        // this is false whatever extendDataPackage says.
        return isDataPackageEnabled && isAbilityToExtendDataPackageEnabled;
    }

    public boolean isDataPackageEnabled() {
        return isDataPackageEnabled;
    }

    public boolean isDataPackageRoamingEnabled() {
        return isDataPackageRoamingEnabled;
    }
}
