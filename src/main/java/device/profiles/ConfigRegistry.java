/*
 * Maps upper-cased platform tokens to DeviceConfig subclasses and creates a fresh instance per
 * request through each class's no-argument constructor. The static block fills the map at class
 * load. resolveConfig first tries the full token, then shorter prefixes cut at each "__", then
 * each single part from last to first, and finally falls back to DEFAULT_CONFIG. createConfig and
 * createConfigFromParts both pass defAppConfig false, so only a direct resolveConfig call with a
 * null token can yield IdenDefaultConfig.
 */
package device.profiles;

import java.util.HashMap;
import java.util.logging.Level;

import logging.LogWriter;

/**
 * A Registry of Configurations.
 *
 * NOTE: ALL TOKENS ARE CASE-INSENSITIVE (stored upper-cased).
 * The registry is keyed on plain platform tokens; concatenated
 * platform names use "__" as separator.
 */
public class ConfigRegistry
{
	/**
	 * Keys are upper-cased by registerConfig; values are profile classes instantiated later.
	 */
	private static HashMap<String,Class> registry = new HashMap<>();
	
	/**
	 * Runs before any lookup; several tokens may share a class, such as GT-I9000, GT-N7000 and
	 * GT-I9000T.
	 */
	static
	{
		registerConfig( "DEFAULT_CONFIG"     , DefaultConfig              .class ) ;
		registerConfig( "IDEN_DEFAULT_CONFIG", IdenDefaultConfig          .class ) ;
		registerConfig( "SAMSUNG"            , GenericGtConfig            .class ) ;
		registerConfig( "GALAXY"             , SamsungGalaxyConfig        .class ) ;
		registerConfig( "GT-I9000"           , GalaxyI9000Config          .class ) ;
		registerConfig( "GT-N7000"           , GalaxyI9000Config          .class ) ;
		registerConfig( "GT-I9000T"          , GalaxyI9000Config          .class ) ;
		registerConfig( "GT-I9100"           , GalaxyI9100Config          .class ) ;
		registerConfig( "GT-I9100T"          , GalaxyI9100Config          .class ) ;
		registerConfig( "GT-I9300"           , GalaxyI9300Config          .class ) ;
		registerConfig( "GT-S5570B"          , GenericGtConfig            .class ) ;
		registerConfig( "GT-B7510B"          , GalaxyB7510bConfig         .class ) ;
		registerConfig( "GT-S5660"           , SamsungGioConfig           .class ) ;
		registerConfig( "GT-S5570"           , GalaxyMiniConfig           .class ) ;
		registerConfig( "GT-S5830"           , AceConfig                  .class ) ;
		registerConfig( "O2_DE"              , HtcConfig                  .class ) ;
		registerConfig( "HTC_ISR"            , HtcIsrConfig               .class ) ;
		registerConfig( "X10I"               , SemcX10iConfig             .class ) ;
		registerConfig( "E15A"               , SemcX8Config               .class ) ;
		registerConfig( "R800A"              , R800aConfig                .class ) ;
		registerConfig( "SEMC"               , SemcConfig                 .class ) ;
		registerConfig( "LGE"                , LgConfig                   .class ) ;
		registerConfig( "LG-P500"            , LgP500Config               .class ) ;
		registerConfig( "LG-P500H"           , LgP500Config               .class ) ;
		registerConfig( "LG-P970H"           , LgP970hConfig              .class ) ;
		registerConfig( "LG-P690F"           , LgP690fConfig              .class ) ;
		registerConfig( "MOTOROLA-XT502"     , MotorolaXt502Config        .class ) ;
		registerConfig( "MotoA953"           , MotorolaMotoA953Config     .class ) ;
		registerConfig( "I1X"                , I1xConfig                  .class ) ;
		registerConfig( "MOTOROLA_I1"        , IdenDefaultConfig          .class ) ;
		registerConfig( "MOTO"               , MotorolaConfig             .class ) ;
		registerConfig( "MOTO_HEBR"          , MotoHebrConfig             .class ) ;
		registerConfig( "MB525"              , MotoDefyConfig             .class ) ;
		registerConfig( "XT910"              , MotorolaXt910Config        .class ) ;
		registerConfig( "MB860"              , MotorolaMb860Config        .class ) ;
		registerConfig( "TCT"                , TctConfig                  .class ) ;
		registerConfig( "HUAWEI"             , HuaweiConfig               .class ) ;
	}
	
	/**
	 * @param token
	 * @return Class of config to be instantiated, or null if none is registered
	 */
	public static Class findConfigClass( String token )
	{
		// Upper-casing here makes lookups case-insensitive; only whole keys match, so GT-S5570B
		// never hits the GT-S5570 entry.
		return (token == null) ? null : registry.get( token.toUpperCase() );
	}
	
	public static DeviceConfig createConfig( String token ) throws IllegalAccessException, InstantiationException
	{
		return resolveConfig( token, false );
	}

	/**
	 * Joins trimmed non-null parts with "__", adding a separator only after an earlier part, so
	 * (X, null, GT-S5830) gives X__GT-S5830. All null yields an empty token, which ends at
	 * DEFAULT_CONFIG rather than the null branch.
	 */
	public static DeviceConfig createConfigFromParts( String part1, String part2, String part3 ) throws IllegalAccessException, InstantiationException
	{
		String token = ( ( part1 != null ) ? part1.trim() : "" );

		if( ( part2 != null ) )
		{
			token += ( ( ( part1 != null ) ? "__" : "" ) + part2.trim() );
		}

		if( ( part3 != null ) )
		{
			token += ( ( ( part1 != null ) || ( part2 != null ) ? "__" : "" ) + part3.trim() );
		}

		return resolveConfig( token, false );
	}

	public static DeviceConfig resolveConfig( String token, boolean defAppConfig ) throws IllegalAccessException, InstantiationException
	{
		LogWriter.log( Level.INFO, ConfigRegistry.class, "getConfiguration", "Searching for platform token: " + token );
		
		if( token == null )
		{
			// defAppConfig only matters here, choosing IdenDefaultConfig over DefaultConfig.
			return defAppConfig ? (DeviceConfig) registry.get( "IDEN_DEFAULT_CONFIG" ).newInstance()
			                    : (DeviceConfig) findConfigClass    ( "DEFAULT_CONFIG" ).newInstance();
		}
		
		token = token.toUpperCase();
		// Keeps the full upper-cased token, because the loop below shortens token.
		String orgVal = new String( token );
		
		Class trialHit = null;
		
		// The most specific (longest concatenated) token is searched first,
		// dropping the last "__" part on each pass.
		int i;
		// GT-I9100__GT-S5830 misses as a whole, is cut to GT-I9100 and hits GalaxyI9100Config, so
		// a known prefix wins over a later registered part.
		while( ( trialHit == null ) && ( token.length() > 0 ) )  // Do _this_ while Class not found using lesser token.
		{
			trialHit = findConfigClass( token );
			i        = token.lastIndexOf( "__" );
			
			// With no "__" left the token becomes empty, which ends the loop.
			token = token.substring( 0, ( i == -1 ) ? 0 : i );
		}
		
		// This section finds ANY config that a single platform token qualifies in.
		if( trialHit == null )
		{
			// FOO__GT-S5830 misses in the loop as FOO__GT-S5830 and FOO, then this pass hits
			// AceConfig through GT-S5830.
			String[] platformTokens = orgVal.split( "__" );

			// Backwards association - no registry resolution
			for( int j=platformTokens.length; --j >= 0; )
			{
				trialHit = findConfigClass( platformTokens[ j ] );
				if( trialHit != null ) break;
			}
		}
		
		// The cast requires every registered class to be a DeviceConfig.
		return (DeviceConfig) (trialHit == null ? findConfigClass( "DEFAULT_CONFIG" ) : trialHit).newInstance();
	}
	
	// ---------------------------------------------------------
	// STATIC PUBLIC METHODS
	// ---------------------------------------------------------
	public static Class registerConfig( String platformToken, Class configClass )
	{
		// Returns the class previously mapped to that key, or null; re-registering a token
		// replaces its class.
		return registry.put( platformToken.toUpperCase(), configClass );
	}

}
