/*
 * Application properties persisted as XML: the primary phone number and its dial prefix, the first
 * day of the week, and the name of the terms document. parseChild reads one element's attributes
 * and writeChildren writes them back. The phone number is written as empty and kept instead in
 * encrypted preferences through EncryptedProps, which override the XML value during parsing. The
 * prefix is derived lazily from the number the first time it is requested while empty.
 */
package support;

import android.text.TextUtils;

import com.galravo.pelrano.Model.CountryCodeManager;
import com.galravo.pelrano.PelraNoApp;

import logging.LogWriter;

import java.io.IOException;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AppProperties extends app.config.AppProperties {
    private static final String LOG_TAG = "PelraNoProperties";

    private String primaryPhoneNumber = "";
    private String primaryPhonePrefix = "";
    private int weekStartDay = 0;
    private final TermsConfig termsConfig = new TermsConfig();
    EncryptedProps encryptedProps = new EncryptedProps();

    /**
     * De-Serializing from XML.
     * <br>
     * Use <i>parser.getAttributeCount()</i> to get properties count
     * Use <i>parser.getAttributeName(i)</i> to get the property name
     * Use <i>parser.getAttributeValue(i)</i>to get the property value
     */
    @Override
    protected void parseChild(XmlPullParser parser) {
        String attributeName = "";
        String attributeValue = "";
        for(int i=0; i < parser.getAttributeCount(); i++){
            // The try sits inside the loop, so one bad attribute, such as a non-numeric
            // weekStartDay, is logged and skipped while the rest still load.
            try {
                attributeName = parser.getAttributeName(i);
                attributeValue = parser.getAttributeValue(i);
                if("primaryPhoneNumber".equals(attributeName)){
                    primaryPhoneNumber =  attributeValue;
                }else if("primaryPhoneNumberPrefix".equals(attributeName)){
                    primaryPhonePrefix =  attributeValue;
                }else if("weekStartDay".equals(attributeName)){
                    weekStartDay =  Integer.parseInt(attributeValue);
                }else if("termsDocumentName".equals(attributeName)){
                    termsConfig.documentName = attributeValue;
                }
            }catch(Exception x){
                LogWriter.logDefault(Level.SEVERE, "Unable to parse key: " + attributeName + " value: " + attributeValue);
            }
        }

        // Runs after the loop so a stored encrypted number wins over the XML attribute; null means
        // nothing was saved, and the XML value stays.
        String securedPhoneNumber = encryptedProps.getPhoneNumber();
        if (securedPhoneNumber != null) primaryPhoneNumber = securedPhoneNumber;
    }

    /**
     * Serializing to XML. <br>
     * The phone number itself is kept in encrypted preferences, not in XML.
     */
    @Override
    protected void writeChildren(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, getSettingsName());
        serializer.attribute(null, "primaryPhoneNumber", "");
        serializer.attribute(null, "primaryPhoneNumberPrefix", primaryPhonePrefix);
        serializer.attribute(null, "weekStartDay", String.valueOf(getWeekStartDay()));
        serializer.endTag(null, getSettingsName());
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber != null ? primaryPhoneNumber : "";
    }

    public String getPrimaryPhonePrefix() {
        // Derives the prefix only when none is stored and a number exists, then saves the
        // properties so the derived prefix is written out. For example, an empty prefix with a
        // stored number becomes the dial code that CountryCodeManager finds for that number.
        if (TextUtils.isEmpty(this.primaryPhonePrefix) && !TextUtils.isEmpty(getPrimaryPhoneNumber())) {
            this.primaryPhonePrefix = CountryCodeManager.getInstance().getDialCode(getPrimaryPhoneNumber());
            PelraNoApp.getInstance().saveProperties();
        }

        return primaryPhonePrefix != null ? primaryPhonePrefix : "";
    }

    /**
     * Registration is judged solely by a non-empty phone number, which after parsing comes from
     * encrypted preferences when one was saved.
     */
    public boolean isRegistered() {
        return !TextUtils.isEmpty(getPrimaryPhoneNumber());
    }

    public void setPrimaryPhoneNumber(String primaryPhoneNumber) {
        // The number survives restarts through this encrypted preference, which parseChild reads
        // back.
        this.primaryPhoneNumber = primaryPhoneNumber;
        encryptedProps.savePhoneNumber(primaryPhoneNumber);
        PelraNoApp.getInstance().saveProperties();
    }

    /**
     * The terms document the terms screen loads (mobile/customer/tos/<name>). Its name is set by
     * the termsDocumentName attribute of this element in config.xml; it is not written back, and
     * is null when no config names one.
     */
    public TermsConfig getTermsConfig() {
        return termsConfig;
    }

    public static class TermsConfig {
        private String documentName = null;

        public String getDocumentName() {
            return documentName;
        }
    }

    public int getWeekStartDay() {
        return weekStartDay;
    }

    /**
     * Only the field changes; unlike setPrimaryPhoneNumber, nothing is saved here.
     */
    public void setWeekStartDay(int weekStartDay) {
        this.weekStartDay = weekStartDay;
    }

    @Override
    public String getSettingsName() {
        return "PelraNoProperties";
    }

    /**
     * Keeps the phone number under one fixed key in the app's encrypted preferences.
     */
    protected static class EncryptedProps {
        private static final String PRIMARY_PHONE_NUMBER_ENCRYPTED_KEY = "Props.primaryPhoneNumberEncrypted";

        protected void savePhoneNumber(final String phoneNumber) {
            PelraNoApp.getInstance2().getEncryptedPreferences().edit().putString(PRIMARY_PHONE_NUMBER_ENCRYPTED_KEY, phoneNumber).apply();
        }

        protected String getPhoneNumber() {
            return PelraNoApp.getInstance2().getEncryptedPreferences().getString(PRIMARY_PHONE_NUMBER_ENCRYPTED_KEY, null);
        }
    }
}
