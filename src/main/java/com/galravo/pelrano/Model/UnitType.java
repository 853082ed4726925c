/*
 * Lists measurement units, each with a label resource, a format pattern and a server id, and
 * converts values between related units. fromServerId maps a server id back to a unit, getLabel
 * resolves the display label through TextBundleManager, and convertValue handles distance,
 * fuel-consumption and data-size pairs.
 */
package com.galravo.pelrano.Model;

import com.pelephone.car_obd.R;

import java.util.UnknownFormatConversionException;

public enum UnitType {
    NDEF(R.string.unit_type_NDEF,      "%3.1f", 0  ),
    RPM(R.string.unit_type_RPM,       "%1.1f", 7  ),
    METER(R.string.unit_type_METER,     "%3.0f", 2  ),
    KILOMETER(R.string.unit_type_KMILOMETER,"%3.2f", 3  ),
    KM_PER_HOUR(R.string.unit_type_KM_PER_HOUR,  "%.0f"   , 4  ),
    VOLTAGE(R.string.unit_type_VOLTAGE,   "%2.2f", 10 ),
    LITTERS(R.string.unit_type_LITTERS,   "%2.2f", 11 ),
    CELSIUS(R.string.unit_type_CELSIUS,   "%2.1f", 1  ),
    PERCENT(R.string.unit_type_PERCENT,   "%.1f" , 6  ),
    SECONDS(R.string.unit_type_SECONDS,   "%2.0f", 8  ),
    MINUTES(R.string.unit_type_MINUTES,   "%2.0f", 9  ),
    KILO_PASCAL(R.string.unit_type_KILO_PASCAL,"%4.0f", 12 ),
    DEGREES(R.string.unit_type_DEGREES,   "%3.0f", 13 ),
    GRAMS_PER_SEC(R.string.unit_type_GRAMS_PER_SEC,"%3.0f", 14 ),
    KILOMETERS_PER_LITER(R.string.unit_type_KILOMETERS_PER_LITER, "%2.1f",15 ),
    GIGA_BYTES(R.string.unit_type_GIGA_BYTE,"%.1f",  16),
    /**
     * The three smaller data-size units carry negative server ids, so fromServerId returns them
     * only for those ids.
     */
    MEGA_BYTES(R.string.unit_type_MEGA_BYTE,"%.1f", -1 ),
    KILO_BYTES(R.string.unit_type_KILO_BYTE,"%.0f", -2 ),
    BYTES(R.string.unit_type_BYTE,"%.0f", -3 ),
    LITERS_PER_100KILOMETERS(R.string.unit_type_LITERS_PER_100KILOMETERS,"%2.1f", 17 ),
    KILOMETER_PER_LITTER(R.string.unit_type_KILOMETERS_PER_LITER,"%2.1f", 18 ),
    /**
     * Unlike the other constants, this holds a date pattern rather than a numeric format
     * specifier.
     */
    DATE(R.string.unit_type_date,"dd/MM/yyyy",19)
    ;

    public final String valueFormatting;
    private final int labelID;
    public final int serverID;

    UnitType(int labelID, String valueFormatting, int serverID) {
        this.labelID = labelID;
        this.valueFormatting = valueFormatting;
        this.serverID = serverID;
    }

    /**
     * A NullPointerException raised during the lookup yields the constant's name as the label.
     */
    public String getLabel(){
        try {
            return TextBundleManager.getInstance().getText2(labelID).toString();
        }catch (NullPointerException e){
            return name();
        }
    }
    /**
     * Identical units, or NDEF on either side, return src unchanged; source units outside this
     * switch, and distance or consumption pairs it does not list, throw
     * UnknownFormatConversionException.
     */
    public static float convertValue(float src, UnitType fromType, UnitType toType){
        if(fromType == toType)
            return src;
        else if(fromType == NDEF || toType == NDEF)
            return src;
        else
            switch (fromType) {
                case METER:
                    switch (toType) {
                        case KILOMETER:
                            return src / 1000f;
                    }
                    break;
                case KILOMETERS_PER_LITER:
                    switch (toType) {
                        case LITERS_PER_100KILOMETERS:
                            // Consumption is inverted: 20 km per liter gives 100/20 = 5 liters per
                            // 100 km, and the reverse case uses the same formula; a src of 0
                            // yields infinity under float division.
                            return 100f/src;
                    }
                    break;
                case LITERS_PER_100KILOMETERS:
                    switch (toType) {
                        case KILOMETERS_PER_LITER:
                            return 100f/src;
                    }
                    break;
                case GIGA_BYTES:{
                    switch (toType) {
                        // The cases fall through, multiplying once per step: GIGA_BYTES to BYTES
                        // multiplies three times, so 2 GB gives 2 × 1024³ = 2147483648.
                        case BYTES:
                            src *= 1024f;
                        case KILO_BYTES:
                            src *= 1024f;
                        case MEGA_BYTES:
                            src *= 1024f;
                    }
                    return src;
                }
                case KILOMETER:
                    switch (toType) {
                        case METER:
                            return src * 1000f;
                    }
                    break;
                case BYTES:{
                    switch (toType) {
                        // Falls through the same way in reverse: 3145728 bytes to MEGA_BYTES
                        // divides twice, giving 3.
                        case GIGA_BYTES:
                            src /= 1024f;
                        case MEGA_BYTES:
                            src /= 1024f;
                        case KILO_BYTES:
                            src /= 1024f;
                    }
                    return src;
                }
                case KILO_BYTES:{
                    switch (toType) {
                        case BYTES:
                            return src * 1024f;
                        case GIGA_BYTES:
                            src /= 1024f;
                        case MEGA_BYTES:
                            src /= 1024f;
                    }
                    return src;
                }
                case MEGA_BYTES:{
                    switch (toType) {
                        // BYTES multiplies once here and again in the KILO_BYTES case it falls
                        // into, so 1 MB gives 1048576 bytes.
                        case BYTES:
                            src *= 1024f;
                        case KILO_BYTES:
                            return src * 1024f;
                        case GIGA_BYTES:
                            return src / 1024f;
                    }
                    return src;
                }
            }
        throw new UnknownFormatConversionException("Type conversion from: "+fromType+" to: "+toType+" is not supported");
    }

    /**
     * A linear search that returns the first match; an unknown id falls back to NDEF instead of
     * failing.
     */
    public static UnitType fromServerId(int id) {
        for(UnitType type : UnitType.values()){
            if(type.serverID == id)
                return type;
        }
        return NDEF;
    }

}
