/*
 * Lists the languages the app knows, each with a code, a string resource for its display name and
 * a mutable enabled flag that starts false for every constant. XDeSerialize turns flags on from
 * one XML element, and getName, getId, isMe and getEnabledLanguages read those flags, so they
 * return more than the defaults only after deserialization. The System constant stands for the
 * device locale, which getName and getId resolve to a matching enabled constant or else to English
 * or -1.
 */
package com.galravo.Data;

import android.content.Context;
import android.os.Build;

import com.galravo.R;
import com.galravo.utils.VayoLog;

import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;

public enum Language {
    System(
            "sys_def",          R.string.System_Language    , false
    ),

    English(
            "en",               R.string.English            , false
    ),

    Hebrew(
            "he",               R.string.Hebrew             , false
    ),

    Arabic(
            "ar",               R.string.Arabic             , false
    ),

    Russian(
            "ru",               R.string.Russian            , false
    ),

    Ukrainian(
            "uk",               R.string.Ukrainian          , false
    ),

    French(
            "fr",               R.string.Fran               , false
    ),

    Flemish    (
            "nl",               R.string.Flemish            , false
    ),

    Spanish    (
            "es",               R.string.Spanish            , false
    ),

    Deutsch    (
            "de",               R.string.Deutsch            , false
    ),

    Azerbaijan (
            "az",               R.string.Azerbaijani        , false
    ),

    Chinese    (
            "zh",               R.string.Chinese            , false
    ),

    Hungarian  (
            "hu",               R.string.Hungarian          , false
    ),

    Bulgarian  (
            "bg",               R.string.Bulgarian          , false
    ),

    Serbian    (
            "sr",               R.string.Serbian            , false
    ),

    Montenegrin_cyrl(
            "sr-Cyrl-ME",       R.string.Montenegrin_cyrl   , false
    ),

    Montenegrin_latn(
            "sr-Latn-ME",       R.string.Montenegrin_latn   , false
    );

    private final String sVal;
    public final int resourceId;
    /**
     * Shared by the whole process, since each enum constant is a single instance, so setting it
     * for one caller changes it for all.
     */
    public boolean isEnabled;

    public static String XmlTAG = "languageEnabledSet";

    private Language(String abbReviation, int resourceId, boolean enabled){
        this.sVal = abbReviation;
        this.isEnabled = enabled;
        this.resourceId = resourceId;
    }

    public String getName(){
        return getName(false);
    }

    public String getName(boolean returnRawCode){
        if (this == System){
            String defaultLanguageRaw = Locale.getDefault().getLanguage();
            // Older Java locales report Hebrew as "iw", so it is mapped to "he" to match the
            // Hebrew constant.
            if (defaultLanguageRaw.equalsIgnoreCase("iw"))
                defaultLanguageRaw="he";
            if (returnRawCode){
                return defaultLanguageRaw;
            }else{
                // The device code is returned only when an enabled constant has it; otherwise
                // English's code is returned, whether or not English is enabled. Example: device
                // language "fr" with French disabled gives "en".
                for (Language language : Language.values())
                    if (language.sVal.equals(defaultLanguageRaw) &&
                            language.isEnabled )
                        return language.sVal;
                return Language.English.sVal;
            }
        }else
            return this.sVal;
    }

    public static Language getByName(String name){
        // A null name throws NullPointerException here; a code with no constant, such as "ja",
        // returns null.
        if (name.equals("iw"))
            name = "he";
        for (Language language : Language.values())
            if (language.sVal.equals(name))
                return language;
        return null;
    }

    public static int getId(Language language){
        try{
            // Ids count from English as 0 because System holds ordinal 0, so Hebrew (ordinal 2)
            // gives 1; a null argument throws inside the try and yields -1.
            if (language != Language.System)
                return language.ordinal() - 1;
            else{
                String defaultLanguageRaw = Locale.getDefault().getLanguage();
                if (defaultLanguageRaw.equals("iw") )
                    defaultLanguageRaw="he";
                // A device language with no constant leaves l null, and the NullPointerException
                // from l.isEnabled is caught below, giving -1 just as a disabled match does.
                Language l = getByName(defaultLanguageRaw);
                if(l.isEnabled)
                    return l.ordinal()-1;
                else return -1;
            }
        }catch (Exception e){
            return -1;
        }
    }

    public boolean isMe(String language){
        if (language == null)
            return false;
        String myname = getName();
        boolean ret = language.equals(myname);
        // Hebrew also answers to "iw"; for System the comparison uses the resolved code, e.g. "en"
        // when the device language is not enabled.
        return (!ret && myname.equals("he"))?language.equals("iw"):ret;
    }

    @Deprecated
    public static boolean isRTL(){
        return isRTL(null, null);
    }

    public static boolean isRTL(Language language){
        return isRTL(null, language);
    }

    public static boolean isRTL(Context applicationContext){
        return isRTL(applicationContext, null);
    }

    public static boolean isRTL(Context applicationContext, Language language){
        // A specific language wins; null or System falls back to the context's locale. Example:
        // isRTL(ctx, Arabic) checks "ar" and returns true whatever ctx holds.
        String lang = language != null && System != language ? language.getName() :
                getLocaleByContextOrDefault(applicationContext).getLanguage();
        // Keeps the part before the first underscore, so "he_IL" becomes "he".
        lang = lang.split("_")[0];
        return "he".equals(lang) || "iw".equals(lang) || "ar".equals(lang);
    }

    private static Locale getLocaleByContextOrDefault(final Context applicationContext) {
        try {
            // API 24 and later expose a locale list whose first entry is used; older versions read
            // the single locale field. A null context throws inside the try and falls back to
            // Locale.getDefault().
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? applicationContext.getResources().getConfiguration().getLocales().get(0) :
                    applicationContext.getResources().getConfiguration().locale;
        } catch (final Exception ignored) {}
        return Locale.getDefault();
    }

    public static String getIdString(Language language){
        int langInt = getId(language);
        return Integer.toString(langInt);
    }

    public static Vector<Language> getEnabledLanguages(){
        Language[] lc = Language.values();
        Vector<Language> ret = new Vector<Language>(lc.length);
        for (Language l: lc)
            if (l.isEnabled)
                ret.add(l);
        return ret;
    }

    public static void XDeSerialize(XmlPullParser parser) throws Exception {
        // The parser must sit on this element's start tag; only its attributes are read and the
        // parser is not advanced.
        if (!parser.getName().equals(XmlTAG))
            throw new Exception(
                    "Unable to resolve XML tag [" + parser.getName() + "] should be ["+XmlTAG+"]");

        for(int i=0; i<parser.getAttributeCount(); i++) {
            try{
                // Attribute names must equal a constant name exactly, e.g. Hebrew="true"; any
                // value other than "true" in any case clears the flag, and unknown names are
                // logged and skipped.
                Language l = Language.valueOf(Language.class, parser.getAttributeName(i));
                l.isEnabled = Boolean.parseBoolean(parser.getAttributeValue(i));
            }catch(IllegalArgumentException ex){
                VayoLog.log(
                        Level.WARNING, Language.class,
                        "XDeSerialize", "Unable to associate "+parser.getAttributeName(i)+
                                " with this class", ex);
            }
        }
    }
}
