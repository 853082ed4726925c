/*
 * Holds the app's provider, its portal and upsale URLs, the OTP SMS sender and pattern and the
 * edit flag, filled from XML attributes by parseChild under the settings name CarODBSettings.
 * Every attribute of a parsed element is matched by exact name; unknown names are ignored and a
 * repeated name keeps its last value. The three upsale getters pass their stored template through
 * formatWithDeviceSuffix, while the other getters return the raw value, which stays null (or empty
 * for the SMS sender) when the attribute never appeared.
 */
package com.galravo.pelrano;

import android.text.TextUtils;

import com.galravo.pelrano.Model.HandShakeManager;

import app.config.CommonSettings;

import org.xmlpull.v1.XmlPullParser;

public class AppSettings extends CommonSettings {

    public enum Provider {
        GALRAVO(null), PELEPHONE(null), BECONNECTED(null), TELENOR(null), SUMOA(null), VODAFONEUA(null), DU(null);

        public String alias;
        Provider(String value) {
            alias = value;
        }

        /**
         * Falls back to the constant name when alias is null or empty, which holds for every
         * constant as declared; for example DU gives "DU".
         */
        public String getAlias() {
            return TextUtils.isEmpty(alias) ? name() : alias;
        }
    }

    private String appId = null;
    private Provider provider = Provider.GALRAVO;
    private String installHelpLink = null;
    private String otpSmsSender = "";
    private String otpSmsRegexp = null;
    private String prePaidMediaUrl = null;
    private String postPaidMediaUrl = null;
    private String roamingMediaUrl = null;
    private String postPaidUpsaleUrl = null;
    private String prePaidUpsaleUrl = null;
    private String roamingUpsaleUrl = null;
    /**
     * Defaults to true when the attribute is absent.
     */
    private boolean nonOwnersCanEdit = true;
    private boolean forceDefinedProvider = false;

    @Override
    public String getSettingsName() {
        return "CarODBSettings";
    }

    @Override
    protected void parseChild(XmlPullParser parser) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("provider".equals(key)) {
                // valueOf needs the exact constant name; any other text throws
                // IllegalArgumentException out of parseChild.
                provider = Provider.valueOf(value);
            } else if ("applicationID".equals(key)) {
                appId = value;
            } else if ("installation_help_link".equals(key)) {
                installHelpLink = value;
            } else if ("OTP_SMS_sender".equals(key)) {
                otpSmsSender = value;
            } else if ("OTP_SMS_regexp".equals(key)) {
                otpSmsRegexp = value;
            } else if ("mediaPortalURLPrePaid".equals(key)) {
                prePaidMediaUrl = value;
            } else if ("mediaPortalURLPostPaid".equals(key)) {
                postPaidMediaUrl = value;
            } else if ("mediaPortalURLRoaming".equals(key)) {
                roamingMediaUrl = value;
            } else if ("upsalePostPaid".equals(key)) {
                postPaidUpsaleUrl = value;
            } else if ("upsalePrePaid".equals(key)) {
                prePaidUpsaleUrl = value;
            } else if ("upsaleRoaming".equals(key)) {
                roamingUpsaleUrl = value;
            } else if ("nonOwnersCanEditSettings".equals(key)) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; anything
                // else, including "1", gives false.
                nonOwnersCanEdit = Boolean.parseBoolean(value);
            } else if ("forceUseDefinedProviderWhen0000".equals(key)) {
                forceDefinedProvider = Boolean.parseBoolean(value);
            }
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getInstallHelpLink() {
        return installHelpLink;
    }

    public String getPostPaidMediaUrl() {
        return postPaidMediaUrl;
    }

    public String getPrePaidMediaUrl() {
        return prePaidMediaUrl;
    }

    public String getRoamingMediaUrl() {
        return roamingMediaUrl;
    }

    public String getOtpSmsSender() {
        return otpSmsSender;
    }

    public String getOtpSmsRegexp() {
        return otpSmsRegexp;
    }

    public Provider getProvider() { return provider; }

    private static String formatWithDeviceSuffix(String url) {
        try {
            // The template's %s receives a dot followed by the resolved language; for example
            // "offer%s.html" with language "en" gives "offer.en.html".
            return String.format(url,  "."  + HandShakeManager.getInstance().getResolvedLanguage());
        } catch (Exception e) {
        }
        // Any failure while formatting, including a null template, falls through here and returns
        // the template unchanged, so null stays null.
        return url;
    }

    public String getPostPaidUpsaleUrl() {
        return  formatWithDeviceSuffix(postPaidUpsaleUrl);
    }

    public String getPrePaidUpsaleUrl() {
        return formatWithDeviceSuffix(prePaidUpsaleUrl);
    }

    public String getRoamingUpsaleUrl() {
        return formatWithDeviceSuffix(roamingUpsaleUrl);
    }

    public boolean isNonOwnersCanEdit() {
        return nonOwnersCanEdit;
    }
}
