/*
 * Reads and writes the stored user properties (language, last version id and agreement flag) as
 * attributes of a properties XML element, and hands nested elements to subclasses. parseProperties
 * must be called with the parser on the properties start tag. It reads the attributes, then walks
 * events until the matching end tag, passing each start tag equal to getChildTag() to parseChild.
 * writeProperties emits the same attributes and lets writeChildren add nested elements when
 * getChildTag() is non-null, so subclasses must keep parseChild and writeChildren symmetric.
 */
package app.config;

import android.text.TextUtils;

import java.io.IOException;

import app.locale.Language2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public abstract class AppProperties extends ConfigBase {

  /**
   * Stays System when the file has no currentLanguage attribute or an empty one.
   */
  protected Language2 language = Language2.System;
  protected int appLastVersionId = 0;
  protected boolean isAgreementConfirmed = false;
  
  public AppProperties() {
    super();
  }

  public void parseProperties(XmlPullParser xpp) throws Exception {
	// The attribute loop below reads the current tag, so the parser must already sit on the
	// properties start tag.
	if(!xpp.getName().equals("properties"))
	  throw new Exception("Unable to resolve Xml tag ["+xpp.getName() + "] should be" +
	  		                  "properties");	
	for (int i=0; i<xpp.getAttributeCount(); i++) {
		// Empty values are skipped so the defaults survive; a non-empty value that is not a
		// Language2 constant name makes valueOf throw out of this method.
		if (xpp.getAttributeName(i).equals("currentLanguage") && 
				!xpp.getAttributeValue(i).equals(""))  
			this.language = Language2.valueOf(xpp.getAttributeValue(i));
		else if (xpp.getAttributeName(i).equals("appLastVersionId") && 
				!xpp.getAttributeValue(i).equals("")){
			this.appLastVersionId = Integer.parseInt(xpp.getAttributeValue(i));
		} else if (xpp.getAttributeName(i).equals("isAgreementConfirmed") &&
				!xpp.getAttributeValue(i).equals("")){
			this.isAgreementConfirmed = Boolean.parseBoolean(xpp.getAttributeValue(i));
		}
	}
	int eventType;
	do{
		eventType = xpp.next();
		switch (eventType) {
        case XmlPullParser.END_TAG:
            if(TextUtils.equals(xpp.getName(),"properties")) {
                return;
            }
            break;
        case XmlPullParser.START_TAG:
			if ((this.getChildTag() != null) && TextUtils.equals(xpp.getName(), this.getChildTag())) {
		          this.parseChild(xpp);
			}
            break;
        }	
	} while (eventType != XmlPullParser.END_DOCUMENT);		
  }
  
  public void writeProperties(XmlSerializer serializer) throws IOException {
	  String nameSpace = null;
	  serializer.startTag(nameSpace, "properties");
	  serializer.attribute(nameSpace, "currentLanguage", this.language.name());
	  serializer.attribute(nameSpace, "appLastVersionId", Integer.toString(this.appLastVersionId));
	  serializer.attribute(nameSpace, "isAgreementConfirmed", Boolean.toString(this.isAgreementConfirmed));
	  if (this.getChildTag() != null) {
		  this.writeChildren(serializer);
	  }
	  serializer.endTag(nameSpace, "properties");
  }
  
  protected abstract void writeChildren(XmlSerializer serializer) throws IOException;
  
  protected abstract void parseChild(XmlPullParser xpp);
  
  public Language2 getLanguage() {
    return language;
  }
  
  public void setLanguage( Language2 language ) {
    this.language = language;
  }
  
}
