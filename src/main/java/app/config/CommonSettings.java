/*
 * Parses the settings XML element. Its attributes switch logging features on or off globally and
 * set the operator restriction and analytics flags. Nested language elements and the subclass
 * child tag are then read until the matching end tag. It must be called with the parser on the
 * settings start tag.
 */
package app.config;

import android.text.TextUtils;

import java.util.logging.Level;

import app.locale.Language2;
import logging.LogConfig;
import logging.LogWriter;

import org.xmlpull.v1.XmlPullParser;

public abstract class CommonSettings extends ConfigBase {
  
  protected boolean debuggable = false;
  protected boolean useLogFile = false;
  protected String operatorMccMnc = "NONE";
  protected boolean googleAnalyticsEnabled = false;
  protected boolean googleAnalyticsMappingExclusive  = true;
  protected boolean leadingZeroAllowed = false;
  
  public boolean isDebuggable() {
	return this.debuggable;
  }

  public boolean isLeadingZeroAllowed() {
	return this.leadingZeroAllowed;
  }
  
  public CommonSettings() {
    super();
  }
  
  public void parseSettings(XmlPullParser xpp) throws Exception {
	if(!xpp.getName().equals("settings"))
      throw new Exception("Inappropriate start tag "+xpp.getName() + " should be settings");
    // Declared outside the loop so the catch block can log the attribute that failed.
    String name = null, value = null;
	for (int i=0; i<xpp.getAttributeCount(); i++) {
      // Each attribute has its own try, so one bad value is logged and the rest still apply.
      try {	
    	name  = xpp.getAttributeName(i);
    	value = xpp.getAttributeValue(i);
        if (name.equalsIgnoreCase("debuggable") && !value.equals("")) {
        	// ORing with the field means a true already held by this object cannot be switched off
        	// by the file; the field itself is not updated here.
        	LogConfig.setDebugEnabled(this.debuggable | Boolean.parseBoolean(value));
        }
        if (name.equalsIgnoreCase("isToUseLogFile") && !value.equals("")) {
        	LogConfig.setFileLoggingEnabled(this.useLogFile | Boolean.parseBoolean(value));
        }
        if (name.equalsIgnoreCase("isToPrintStackTrace") && !value.equals("")) {
        	LogConfig.setStackTraceEnabled(Boolean.parseBoolean(value));
		}
        if (name.equalsIgnoreCase("RESTRICTED_TO_OPERATOR_MCC_MNC") && !value.equals("")) {
        	this.operatorMccMnc = value;
        }
        if (name.equalsIgnoreCase("isGoogleAnalyticsEnabled") && !value.equals("")) {
        	this.googleAnalyticsEnabled = Boolean.parseBoolean(value);
        }
        
        if (name.equalsIgnoreCase("isGoogleAnalyticsMappingModeExclusive") && !value.equals("")) {
        	this.googleAnalyticsMappingExclusive = Boolean.parseBoolean(value);
        }
      } catch (Exception e) {
    	  LogWriter.logExceptionTag(Level.SEVERE, "Unable to DeSerialize attribute: "+name+" value: "+value, 
    			  								e, "CommonSettings");
      }
	}			   		
	// Stops at the settings end tag or at the end of the document, whichever comes first.
	while(true) {
		int eventType = xpp.next();
		if (eventType == XmlPullParser.END_DOCUMENT) {return;}
		switch (eventType) {
			case XmlPullParser.END_TAG:
				if(TextUtils.equals(xpp.getName(),"settings"))
					return;
		}
		// Language elements are read only when the subclass defines a child tag.
		if ((this.getChildTag() != null) && (eventType == XmlPullParser.START_TAG) && 
				(xpp.getName().equals(Language2.XmlTAG))) {
		  Language2.readXml(xpp);
		} else
		if ((this.getChildTag() != null) && (eventType == XmlPullParser.START_TAG) && 
			TextUtils.equals(xpp.getName(), this.getChildTag())) {
    	  this.parseChild(xpp);
		}
	}
  }
  
  protected abstract void parseChild(XmlPullParser xpp);
  
}
