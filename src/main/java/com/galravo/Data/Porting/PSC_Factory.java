/*
 * Maps upper-cased platform tokens to configuration classes and builds an IConfig for a device
 * description. The static block registers the built-in tokens, and put, get and putAll all work on
 * one static map. getConfiguration resolves a title made of segments joined by "__": first the
 * longest registered prefix, then the last single segment that is registered, then the default
 * class. The chosen class is instantiated through its no-argument constructor and cast to IConfig.
 */
package com.galravo.Data.Porting;

import com.galravo.utils.VayoLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class PSC_Factory {

    /**
     * Keys go in upper-cased, so lookups through get ignore case.
     */
    private static HashMap<String,Class> configMap = new HashMap<String,Class>();

    public static final String DEFAULT_CONFIG_TOKEN = "DEFAULT_CONFIG",
            IDEN_DEFAULT_CONFIG_TOKEN = "IDEN_DEFAULT_CONFIG";

    static {
        // Registering a token again replaces the earlier class; several models share one class,
        // e.g. GT-N7000 and GT-I9000T both map to Samsung_GT_I9000.
        put(DEFAULT_CONFIG_TOKEN, com.galravo.Data.Porting.DefConfig.class);
        put(IDEN_DEFAULT_CONFIG_TOKEN, com.galravo.Data.Porting.IdenDefConfig.class);

        put("SAMSUNG", com.galravo.Data.Porting.Samsung_GT.class);

        put("GALAXY", com.galravo.Data.Porting.Samsung_Galaxy.class);
        put("GT-I9000", com.galravo.Data.Porting.Samsung_GT_I9000.class);
        put("GT-N7000", com.galravo.Data.Porting.Samsung_GT_I9000.class);
        put("GT-I9000T", com.galravo.Data.Porting.Samsung_GT_I9000.class);
        put("GT-I9100", com.galravo.Data.Porting.Samsung_GT_I9100.class);
        put("GT-I9100T", com.galravo.Data.Porting.Samsung_GT_I9100.class);
        put("GT-I9300", com.galravo.Data.Porting.Samsung_GT_I9300.class);

        put("GT-S5570B", com.galravo.Data.Porting.Samsung_GT.class);
        put("GT-B7510B", com.galravo.Data.Porting.Samsung_GT_B7510.class);
        put("GT-S5660", com.galravo.Data.Porting.Samsung_GT_S5660.class);
        put("GT-S5570", com.galravo.Data.Porting.Samsung_GT_S5570.class);
        put("GT-S5830", com.galravo.Data.Porting.Samsung_GT_S5830.class);


        put("O2_DE", com.galravo.Data.Porting.HTC.class);
        put("HTC_ISR", com.galravo.Data.Porting.HTC_ISR.class);

        put("X10I", com.galravo.Data.Porting.Sony_Ericsson_X10i.class);
        put("E15A", com.galravo.Data.Porting.Sony_Ericsson_X8.class);
        put("R800A", com.galravo.Data.Porting.Sony_Ericsson_R800.class);
        put("SEMC", com.galravo.Data.Porting.Sony_Ericsson.class);

        put("LGE", com.galravo.Data.Porting.LG.class);
        put("LG-P500", com.galravo.Data.Porting.LG_P500.class);
        put("LG-P500H", com.galravo.Data.Porting.LG_P500.class);
        put("LG-P970H", com.galravo.Data.Porting.LG_P970h.class);
        put("LG-P690F", com.galravo.Data.Porting.LG_P690f.class);
        put("MOTOROLA-XT502", com.galravo.Data.Porting.Motorola_XT502.class);


        put("MotoA953", com.galravo.Data.Porting.Motorola_MotoA953.class);
        put("I1X", com.galravo.Data.Porting.Motorola_i1X.class);
        put("MOTOROLA_I1", com.galravo.Data.Porting.IdenDefConfig.class);


        put("MOTO", com.galravo.Data.Porting.Motorola.class);
        put("MOTO_HEBR", com.galravo.Data.Porting.Motorola_heb.class);
        put("MB525", com.galravo.Data.Porting.Motorola_MB525.class);
        put("XT910", com.galravo.Data.Porting.Motorola_XT910.class);
        put("MB860", com.galravo.Data.Porting.Motorola_MB860.class);

        put("TCT", com.galravo.Data.Porting.Alcatel.class);
        put("HUAWEI", com.galravo.Data.Porting.Huawei.class);
    }

    public static final String CLASS_DELIMITER = "__";

    /*
       Register a config class for a platform token
    */
    public static Class put(String platform, Class portConfig){
        // Returns the class previously registered for the token, or null; a null platform throws
        // NullPointerException.
        return configMap.put(platform.toUpperCase(), portConfig);
    }

    /*
        Look up the config class registered for a platform token
    */
    public static Class get(String platform){
        return platform == null ? null : configMap.get(platform.toUpperCase());
    }
    /*
        Register several platform token / config class pairs at once
    */
    public static void putAll(Map<? extends String,?extends Class> map){
         // Keys are upper-cased as in put, so get can find every entry from this map.
         for (Map.Entry<? extends String, ? extends Class> e : map.entrySet())
             configMap.put(e.getKey() == null ? null : e.getKey().toUpperCase(), e.getValue());
    }

    /*
        Get an IConfig instance by supplied configTitle
    */
    public static IConfig getConfiguration(String configTitle) throws Exception{
        return getConfiguration(configTitle, false);
    }

    /*
        Get an IConfig instance by supplied configTitle
    */
    public static IConfig getConfiguration(String configTitle, boolean loadIdenDefaultIfNull)
            throws Exception{
        VayoLog.log(Level.INFO, PSC_Factory.class, "getConfiguration", "Searching for platform token: " + configTitle);

        // A null title skips token matching entirely, and the flag picks between the two default
        // classes.
        if (configTitle == null)
            return loadIdenDefaultIfNull ?
                    (IConfig)configMap.get(IDEN_DEFAULT_CONFIG_TOKEN).newInstance() : (IConfig)get(DEFAULT_CONFIG_TOKEN).newInstance();

        Class<?> clazz = null;
        String platform = configTitle.toUpperCase(), origLine = new String(platform);

        // Strip trailing "__" segments until a registered token matches
        int resPos;
        // Example: "SAMSUNG__GT-I9100__X" tries the whole title, then "SAMSUNG__GT-I9100", then
        // "SAMSUNG", which matches Samsung_GT. When no "__" remains, resPos becomes 0 and the
        // empty remainder ends the loop; an empty title skips the loop.
        for (; clazz == null && platform.length() > 0; platform = platform.substring(0, resPos)) {
            clazz = get(platform);
            resPos = platform.lastIndexOf(CLASS_DELIMITER);
            if (resPos == -1)
                resPos = 0;
        }

        if (clazz == null){
            // Reached only when no prefix matched; segments are tried from last to first. Example:
            // "ANDROID__GT-I9100__X" matches no prefix, then "X" fails and "GT-I9100" gives
            // Samsung_GT_I9100.
            String[] chains = origLine.split(CLASS_DELIMITER);
            for (int i = chains.length-1; i>=0; i--){
                clazz = get(chains[i]);
                if (clazz != null)
                    break;
            }
        }

        if (clazz == null)
            clazz = get(DEFAULT_CONFIG_TOKEN);

        // Errors from newInstance propagate to the caller, and a registered class that does not
        // implement IConfig fails this cast with ClassCastException.
        return (IConfig)clazz.newInstance();
    }

    public static IConfig getConfiguration(String platformGroup,
                                           String platformVersion, String platformBranch)
            throws Exception{

        // Joins the trimmed non-null parts with "__", adding a delimiter only after an earlier
        // non-null part. Example: (null, " 2.3 ", "X") gives "2.3__X"; all nulls give "", which
        // resolves to the default class rather than the null-title branch.
        String configName = (platformGroup != null ? platformGroup.trim() : "") +
                (platformVersion != null ?
                (platformGroup != null ? CLASS_DELIMITER : "") + platformVersion.trim() : "") +
                (platformBranch != null ?
                (platformVersion != null || platformGroup != null ? CLASS_DELIMITER : "") +
                        platformBranch.trim() : "");
        return getConfiguration(configName);
    }



}
