/*
 * Holds the application settings loaded from a settings XML element: debug and logging switches
 * passed into VayoLogSettings, an operator restriction, analytics flags, language definitions and
 * one subclass element. Attribute names match case-insensitively. Each attribute is parsed in its
 * own try block, so a bad value is logged and the others still load. Serialization is not
 * supported, which is why CommonApp writes only properties.
 */
package com.galravo;

import android.text.TextUtils;

import com.galravo.Data.Language;
import com.galravo.utils.VayoLog;
import com.galravo.utils.VayoLogSettings;

import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * These settings will be stored inside application
 */
public abstract class CommonSettings extends AbstractSettings {

	private static final String LOG_MODULE_TAG = "CommonSettings";

	public static final String XmlTAG = "settings";

	protected boolean isDebug = false;
	protected boolean isToUseLogFile = false;

	/**
	 * "NONE", in any case, means no operator restriction; any other value counts as a restriction.
	 */
	protected String mRestrictedToOperatorMCC_MNC = "NONE";

	// Google Analytics settings
	protected boolean isGoogleAnalyticsEnabled = false;
	protected boolean isGoogleAnalyticsMappingModeExclusive = true;

	/**
	 * Initialize settings by parsing Xml structure
	 * 
	 * @param parser -
	 *            structured input file that contains settings
	 * @throws Exception if the current tag is not the settings tag
	 */

	@Override
	public void XDeSerialize(XmlPullParser parser) throws Exception {
		if (!parser.getName().equals(XmlTAG)) {
			throw new Exception("Inappropriate start tag " + parser.getName() + " should be " + XmlTAG);
		}
		int eventType;
		String attName = null;
		String attVal = null;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			// Every attribute name is checked against every key, and an empty value leaves the
			// current setting unchanged.
			try {
				attName = parser.getAttributeName(i);
				attVal = parser.getAttributeValue(i);
				if (attName.equalsIgnoreCase("debuggable")) {
					if (!attVal.equals("")) {
						// The attribute is ORed with isDebug, so when that field is true, debug
						// logging stays on whatever the attribute says; the same holds for
						// isToUseLogFile below.
						VayoLogSettings.setIS_DEBUG(isDebug || Boolean.parseBoolean(attVal));
					}
				}
				if (attName.equalsIgnoreCase("isToUseLogFile")) {
					if (!attVal.equals("")) {
						VayoLogSettings.setIS_TO_USE_LOG_FILE(isToUseLogFile || Boolean.parseBoolean(attVal));
					}
				}
				if (attName.equalsIgnoreCase("isToPrintStackTrace")) {
					if (!attVal.equals("")) {
						VayoLogSettings.setIsToPrintStacktrace(Boolean.parseBoolean(attVal));
					}
				}
				if (attName.equalsIgnoreCase("RESTRICTED_TO_OPERATOR_MCC_MNC")) {
					if (!attVal.equals("")) {
						mRestrictedToOperatorMCC_MNC = attVal;
					}
				}
				// google analytics
				if (attName.equalsIgnoreCase("isGoogleAnalyticsEnabled")) {
					if (!attVal.equals("")) {
						isGoogleAnalyticsEnabled = Boolean.parseBoolean(attVal);
					}
				}
				if (attName.equalsIgnoreCase("isGoogleAnalyticsMappingModeExclusive")) {
					if (!attVal.equals("")) {
						isGoogleAnalyticsMappingModeExclusive = Boolean.parseBoolean(attVal);
					}
				}
			} catch (Exception ex) {
				VayoLog.log(Level.SEVERE, "Unable to DeSerialize attribute: " + attName + " value: " + attVal, ex, LOG_MODULE_TAG);
			}
		}

		// Reads nested elements up to the closing settings tag, so the outer reader resumes after
		// it; Language elements and the subclass element are handled only when getXmlTag returns a
		// name.
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.END_TAG && TextUtils.equals(parser.getName(), XmlTAG)) {
				break;
			} else if (getXmlTag() != null && eventType == XmlPullParser.START_TAG
					&& TextUtils.equals(parser.getName(), Language.XmlTAG)) {
				Language.XDeSerialize(parser);
			} else if (getXmlTag() != null && eventType == XmlPullParser.START_TAG
					&& TextUtils.equals(parser.getName(), getXmlTag())) {
				XDeSerializeSpecific(parser);
			}
		}
	}

	abstract protected void XDeSerializeSpecific(XmlPullParser parser) throws Exception;

	@Override
	public void XSerialize(XmlSerializer serializer) throws Exception {
		// Always throws; CommonApp.XSerialize writes only properties, so it does not call this.
		throw new UnsupportedOperationException("Not implemented");
	}

	public boolean isDebug() {
		return isDebug;
	}

	public String getRestrictedToOperatorMCC_MNC() {
		return mRestrictedToOperatorMCC_MNC;
	}

	/**
	 * For example, "none" or "NONE" gives false and "42501" gives true.
	 */
	public boolean isRestrictedToOperator() {
		return !("NONE".equalsIgnoreCase(mRestrictedToOperatorMCC_MNC));
	}

	public String getRestrictedToOperator() {
		return mRestrictedToOperatorMCC_MNC;
	}

	public boolean isGoogleAnalyticsEnabled() {
		return isGoogleAnalyticsEnabled;
	}

	public boolean isGoogleAnalyticsMappingModeExclusive() {
		return isGoogleAnalyticsMappingModeExclusive;
	}

}
