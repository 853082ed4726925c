/*
 * Provider-specific app configuration read from XML attributes: which provider this build serves,
 * the application id, OTP SMS matching details, media portal and upsale URLs, and two behaviour
 * flags. XDeSerializeSpecific fills the fields from one element's attributes and leaves the
 * defaults for any attribute that is absent. The getters then return these values, and the upsale
 * URLs are formatted for the current handshake language on each call.
 */
package com.galravo.pelrano;

import android.text.TextUtils;

import com.galravo.CommonSettings;
import com.galravo.pelrano.Model.HandShakeManager;

import org.xmlpull.v1.XmlPullParser;

public class CarODBSettings extends CommonSettings {
    public enum Provider {
        /**
         * Every provider has a null alias, so getName returns the constant name, for example
         * "TELENOR".
         */
        GALRAVO(null),
        PELEPHONE(null),
        BECONNECTED(null),
        TELENOR(null),
        SUMOA(null),
        VODAFONEUA(null);

        public String alias;

        Provider(String alias) {
            this.alias = alias;
        }

        public String getName() {
            return TextUtils.isEmpty(alias) ? name() : alias;
        }
    }

    private String mApplicationId = null;
    private Provider mProvider = Provider.GALRAVO;
    private String mDeviceInstallationHelpLink = null;
    /**
     * The OTP sender defaults to an empty string, while the other string settings default to null.
     */
    private String mOTP_CodeSender = "";
    private String mOTP_Regexp = null;
    private String mMediaPortalURLPrePaid = null;
    private String mMediaPortalURLPostPaid = null;
    private String mMediaPortalURLRoaming = null;
    private String mUpsalePrePaid = null;
    private String mUpsalePostPaid = null;
    private String mUpsaleRoaming = null;
    private boolean mNonOwnersCanEditSettings = true;
    private boolean mForceDefinedProviderWhen0000 = false;

    /**
     * De-Serializing from XML.
     * <br>
     * Use <i>parser.getAttributeCount()</i> to get properties count
     * Use <i>parser.getAttributeName(i)</i> to get the property name
     * Use <i>parser.getAttributeValue(i)</i> to get the property value
     */
    @Override
    protected void XDeSerializeSpecific(XmlPullParser parser) throws Exception {
        // Attribute names not matched below are ignored.
        for(int i=0; i < parser.getAttributeCount(); i++){
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if("provider".equals(name)){
                // valueOf needs the exact constant name; an unknown or differently cased value
                // throws IllegalArgumentException, which this method lets propagate.
                mProvider = Provider.valueOf(value);
            }else if("applicationID".equals(name)){
                mApplicationId = value;
            }else if("installation_help_link".equals(name)){
                mDeviceInstallationHelpLink = value;
            }else if("OTP_SMS_sender".equals(name)){
                mOTP_CodeSender = value;
            }else if("OTP_SMS_regexp".equals(name)){
                mOTP_Regexp = value;
            } else if("mediaPortalURLPrePaid".equals(name)){
                mMediaPortalURLPrePaid = value;
            } else if("mediaPortalURLPostPaid".equals(name)){
                mMediaPortalURLPostPaid = value;
            } else if("mediaPortalURLRoaming".equals(name)){
                mMediaPortalURLRoaming = value;
            }else if("upsalePostPaid".equals(name)){
                mUpsalePostPaid = value;
            } else if("upsalePrePaid".equals(name)){
                mUpsalePrePaid = value;
            } else if("upsaleRoaming".equals(name)){
                mUpsaleRoaming = value;
            } else if("nonOwnersCanEditSettings".equals(name)){
                // parseBoolean gives true only for "true" in any case; any other text, including
                // an empty value, gives false.
                mNonOwnersCanEditSettings = Boolean.parseBoolean(value);
            } else if("forceUseDefinedProviderWhen0000".equals(name)){
                mForceDefinedProviderWhen0000 = Boolean.parseBoolean(value);
            }
        }
    }

    public Provider getProvider(){
        return mProvider;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getDeviceInstallationHelpLink() {
        return mDeviceInstallationHelpLink;
    }

    public String getOTP_CodeSender() {
        return mOTP_CodeSender;
    }

    public String getOTP_Regexp() {
        return mOTP_Regexp;
    }

    /**
     * Unlike the upsale URLs, the media portal URLs are returned exactly as read, with no language
     * formatting.
     */
    public String getMediaPortalURLPrePaid() {
        return mMediaPortalURLPrePaid;
    }

    public String getMediaPortalURLPostPaid() {
        return mMediaPortalURLPostPaid;
    }

    public String getMediaPortalURLRoaming() { return mMediaPortalURLRoaming; }

    public String getUpsalePrePaid() {
        return getLocaleFormatted(mUpsalePrePaid);
    }

    /**
     * Formats the stored template with one argument: a dot followed by the language from
     * HandShakeManager. For example, template "upsale%s" with language "en" becomes "upsale.en". A
     * template without a format specifier comes back unchanged. Any exception, including one from
     * a null template or a malformed specifier, returns the raw template, so a null field yields
     * null.
     */
    private static String getLocaleFormatted(String targetURL) {
        try {
            return String.format(targetURL, "." + HandShakeManager.getInstance().getLanguage());
        } catch (Exception x) {
            return targetURL;
        }
    }

    public String getUpsalePostPaid() {
        return getLocaleFormatted(mUpsalePostPaid);
    }

    public String getUpsaleRoaming() {
        return getLocaleFormatted(mUpsaleRoaming);
    }

    public boolean isNonOwnersCanEditSettings() {
        return mNonOwnersCanEditSettings;
    }

    public boolean isForceDefinedProviderWhen0000() {
        return mForceDefinedProviderWhen0000;
    }

    @Override
    public String getXmlTag() {
        return "CarODBSettings";
    }
}
