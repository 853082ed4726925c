/*
 * Holds the user-changeable properties (language, last version id and agreement flag), which are
 * read from and written to a properties XML element; subclasses add one nested element of their
 * own. Deserialization reads the attributes, then scans forward to the closing properties tag and
 * passes the subclass tag to XDeSerializeSpecific. Serialization writes the same three attributes
 * and then the subclass content.
 */
package com.galravo;

import android.text.TextUtils;

import com.galravo.Data.Language;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public abstract class CommonProperties extends AbstractSettings {

	public static final String XmlTAG = "properties";
	/**
	 * These defaults hold until a properties file supplies values.
	 */
	protected Language language = Language.System;
	protected int mApplicationLastVersionID = 0;
	protected boolean mIsAgreementConfirmed = false;

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language lang) {
		language = lang;
	}

	public int getApplicationLastVersionID() {
		return mApplicationLastVersionID;
	}

	public boolean isAgreementConfirmed() {
		return mIsAgreementConfirmed;
	}

	public void setAgreementConfirmed(boolean isAccepted) {
		mIsAgreementConfirmed = isAccepted;
	}

	@Override
	public void XDeSerialize(XmlPullParser parser) throws Exception {
		if (!parser.getName().equals(XmlTAG)) {
			throw new Exception("Unable to resolve Xml tag [" + parser.getName() + "] should be" + XmlTAG);
		}
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals("currentLanguage")) {
				if (!parser.getAttributeValue(i).equals("")) {
					language = Language.valueOf(Language.class, parser.getAttributeValue(i));
				}
			} else if (parser.getAttributeName(i).equals("appLastVersionId")) {
				// An empty attribute keeps the current value; a non-empty one must parse,
				// otherwise the exception ends this parse.
				if (!parser.getAttributeValue(i).equals("")) {
					mApplicationLastVersionID = Integer.parseInt(parser.getAttributeValue(i));
				}
			} else if (parser.getAttributeName(i).equals("isAgreementConfirmed")) {
				if (!parser.getAttributeValue(i).equals("")) {
					mIsAgreementConfirmed = Boolean.parseBoolean(parser.getAttributeValue(i));
				}
			}
		}
		int eventType;
		// Stops at the closing properties tag so the outer reader resumes after this element; the
		// subclass hook runs only when getXmlTag returns a tag name.
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.END_TAG && TextUtils.equals(parser.getName(), XmlTAG)) {
				break;
			} else if (getXmlTag() != null && eventType == XmlPullParser.START_TAG && TextUtils.equals(parser.getName(), getXmlTag())) {
				XDeSerializeSpecific(parser);
			}
		}
	}

	abstract protected void XDeSerializeSpecific(XmlPullParser parser) throws Exception;

	@Override
	public void XSerialize(XmlSerializer serializer) throws Exception {
		serializer.startTag(null, XmlTAG);
		// These attribute names match the ones read in XDeSerialize, so a written file reads back
		// to the same values.
		serializer.attribute(null, "currentLanguage", language.name());
		serializer.attribute(null, "appLastVersionId", Integer.toString(mApplicationLastVersionID));
		serializer.attribute(null, "isAgreementConfirmed", Boolean.toString(mIsAgreementConfirmed));
		if (getXmlTag() != null) {
			XSerializeSpecific(serializer);
		}
		serializer.endTag(null, XmlTAG);
	}

	abstract protected void XSerializeSpecific(XmlSerializer serializer) throws Exception;

}
