/*
 * Lists the app's selectable languages, each with a code, a display string resource and a mutable
 * enabled flag that readXml sets from XML attributes. getEnabledLanguages filters by that flag,
 * and resolveCode maps the System entry to the OS language or to English. fromCode, matchesCode
 * and resolveCode all treat the legacy code iw as he, and isRtl uses codes to decide right-to-left
 * layout. The flags are static enum state shared across the process, so readXml must run before
 * the enabled list means anything.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import logging.LogWriter;

import com.pelephone.car_obd.R;

import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;

/**
 * Enabled languages
 */
public enum Language2
{
	System    ( "sys_def"     , R.string.language_system, false ) ,
	English   ( "en" , R.string.language_english, false ) ,
	Hebrew    ( "he" , R.string.language_hebrew, false ) ,
	Arabic    ( "ar" , R.string.language_arabic, false ) ,
	Russian   ( "ru" , R.string.language_russian, false ) ,
	Ukrainian ( "uk" , R.string.language_ukrainian, false ) ,
	French    ( "fr" , R.string.language_french, false ) ,
	Flemish   ( "nl" , R.string.language_flemish, false ) ,
	Spanish   ( "es" , R.string.language_spanish, false ) ,
	Deutsch   ( "de" , R.string.language_deutsch, false ) ,
	Azerbaijan( "az" , R.string.language_azerbaijan, false ) ,
	Chinese   ( "zh" , R.string.language_chinese, false ),
	Hungarian ( "hu" , R.string.language_hungarian, false ),
	Bulgarian ( "bg" , R.string.language_bulgarian, false ),
	Serbian ( "sr" , R.string.language_serbian, false ),
	Montenegrin_cyrl ( "sr-Cyrl-ME" , R.string.language_montenegrin_cyrl, false ),
	Montenegrin_latn ( "sr-Latn-ME" , R.string.language_montenegrin_latn, false );
	
	private final String sVal;
	public  final int    resourceId;
	/**
	 * Starts false for every constant; readXml is the only shown writer.
	 */
	public  boolean      isEnabled;
	private Language2( String s, int resourceId, boolean isEnabled )
	{
		sVal = s; this.isEnabled = isEnabled; this.resourceId = resourceId;
	}
	
	public static String XmlTAG = "languageEnabledSet";
	
	/**
	 * Expects the parser on the start tag. Each attribute name must be a constant name such as
	 * Hebrew, not a code, and any value other than true (case-insensitive) disables that language.
	 */
	public static void readXml( XmlPullParser xpp ) throws Exception
	{
		if( !xpp.getName().equals( XmlTAG ) )
		{
			throw new Exception( "Unable to resolve XML tag [" + xpp.getName() + "] should be [" + XmlTAG + "]" );
		}
		
		for( int i=0; i < xpp.getAttributeCount(); i++ )
		{
			try
			{
				Enum.valueOf( Language2.class, xpp.getAttributeName( i ) ).isEnabled = Boolean.parseBoolean( xpp.getAttributeValue( i ) );
			}
			catch ( java.lang.IllegalArgumentException e )
			{
				LogWriter.logWithThrowable( Level.WARNING, Language2.class, "XDeSerialize", "Unable to associate " + xpp.getAttributeName( i ) + " with this class", e );
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match on codes; returns null when nothing matches, and sValue must not
	 * be null.
	 */
	public static Language2 fromCode( String sValue )
	{
		if( sValue.equals( "iw" ) )
		{
			sValue = "he";
		}
		
		for( Language2 lang : values() )
		{
			if( lang.sVal.equals( sValue ) )
			{
				return lang;
			}
		}
		
		return null;
	}
	
	public static Vector<Language2> getEnabledLanguages()
	{
		Language2[] all = Language2.values();
		Vector<Language2> langList = new Vector<>( all.length );
		
		for( Language2 lang : all )
		{
			if( lang.isEnabled ) langList.add( lang );
		}
		
		return langList;
	}
	
	/**
	 * Returns device locale
	 */
	private static Locale getDeviceLocale(Context ctx){
		Locale locale = null;
		try {
				
				Resources resources = ctx.getResources();
				Configuration config = resources.getConfiguration();
				// API 24 and up keeps a locale list, whose first entry is the primary one; older
				// versions expose a single locale field.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					locale = config.getLocales().get(0);
				} else {
					locale = config.locale;
				}
		} catch (Exception e) {
			// Any failure reading resources falls back to the JVM default locale.
			locale = Locale.getDefault();
		}
		return locale;
	}

	public static boolean isRtl(Context ctx)
	{
		return isRtl(ctx,null);
	}

	public static boolean isRtl(Context context,Language2 lang){
		String localeCode="";
		if(null== lang || System==lang) {
			localeCode = getDeviceLocale(context).getLanguage();
		} else{
			localeCode = lang.getCode();
		}
		// Only the part before any underscore is compared; he, iw and ar are right-to-left, every
		// other code is not.
		String[] processed = localeCode.split("_");
		return "he".equals( processed [ 0 ] ) || "iw".equals( processed [ 0 ] ) || "ar".equals( processed [ 0 ] );
	}

	public String getCode( )
	{
		return resolveCode( false );
	}
	
	/**
	 * For System this reads Locale.getDefault, not the context configuration that isRtl uses. With
	 * getOSLangCode true it returns that language as is; otherwise only an enabled constant with
	 * the same code is accepted, else English: default locale fr with French disabled yields en.
	 */
	public String resolveCode( boolean getOSLangCode )
	{
		if( this != System )
		{
			return sVal;
		}
		else
		{
			String sysLang = Locale.getDefault().getLanguage();
			
			if( sysLang.equalsIgnoreCase( "iw" ) )
			{
				sysLang = "he";
			}
			
			if( getOSLangCode )
			{
				return sysLang;
			}
			else
			{
				for( Language2 lang : values() )
				{
					if( lang.sVal.equals( sysLang ) && lang.isEnabled )
					{
						return lang.sVal;
					}
				}
			}
			
			return English.sVal;
		}
	}
	/**
	 * Compares against getCode, so System matches its resolved code; iw also matches when that
	 * code is he, and null never matches.
	 */
	public boolean matchesCode( String code )
	{
		if( code == null )
		{
			return false;
		}
		String myCode = getCode();
		boolean matcheCode = code.equals( myCode );
		if( !matcheCode && myCode.equals( "he" ) )
		{
			matcheCode = code.equals( "iw" );
		}
		return matcheCode;
	}

}
