/*
 * Holds process-wide network configuration in public static fields with built-in defaults, and
 * overwrites them from one XML element. parse first checks the element name, passes each known
 * attribute to a validating setter or assigns it directly, then walks the element's children up to
 * its end tag collecting issuer principals, and last applies a file size bound that arrived
 * without its partner. Setters throw IllegalArgumentException on bad values; nothing is
 * synchronized, so every reader sees whatever was written last.
 */
package net.jalvovia;

import com.galravo.Network.ConnectionException;

import logging.LogWriter;

import java.io.Serializable;
import java.util.Vector;
import java.util.logging.Level;

import javax.security.auth.x500.X500Principal;

import org.xmlpull.v1.XmlPullParser;

public class NetworkSettings implements Serializable
{
    private static final String DEFAULT_HOST_ADDRESS = " ";
    
	private static final String DEFAULT_PORT = "80";
    private static final String DEFAULT_SSL_PORT = "443";
 
    
    /**
     * parse requires the current start tag to carry this name and stops reading children at the
     * end tag with the same name.
     */
    public static String rootTag = "networkSettings";
    public static Profile profile = Profile.VAYO;
    public static String contentType = "application/x-www-form-urlencoded;charset=UTF-8";
    public static String platform = "ANDROID";
    /**
     * setFileSizeLimits writes this pair together and keeps 1 <= min <= max.
     */
    public static long minFileSize = 1; 				// 1B
    public static long maxFileSize = 10 * 1024 * 1024; 	// 10 MB
    public static int itemsPerPacket = 60; 				// Storing 60 items per packet info
    /**
     * These stay null until set from parse or their setters.
     */
    public static String imei = null;
    public static String imsi = null;
    public static String msisdnHeaderName = "X-MSISDN";
    public static String msisdn = "";
    public static int defaultBufferSize = 1024;			// 1KB
    public static int fileBufferSize = 1024*16; 		// 16KB
    
    public static String host = DEFAULT_HOST_ADDRESS;
	public static String virtualFolder = "";
    public static String port = DEFAULT_PORT;
    public static String sslPort = DEFAULT_SSL_PORT;
    
    public static boolean useSecureWifi = false;
    /**
     * Null until parse reads at least one valid issuer principal.
     */
    public static X500Principal[] issuers = null;
    public static boolean verifySystemTrust = true;
    
    public static String userAgent = "Example_CM_Client";
    public static boolean keepAlive = false;
    public static boolean followsRedirects = false;
    public static String httpVersion = "1.1";
    
    /**
     * These come to 120000, 20000 and 60000.
     */
    public static long idleTimeout = 1000 * 60 * 2;
    public static int connectionTimeout = 1000 * 20;
    public static int readWriteTimeout = 1000 * 60;
    public static int maxConnectionTries = 1;
    
    public static String updateUrl = null;	    
    
    public static String protocolVersion = "2";
    
    /**
     * parse selects a constant by its identifier through valueOf, not by the name string each
     * constant carries; that public field is separate from Enum.name().
     */
    public static enum Profile
    {
        VAYO ("examplesoft"),
    	MIRS ("carrier_one"),
        PELE ("carrier_two"),
        RETALICA ("carrier_three"),
        CELLCOM ("carrier_four"),
        PHONE_HOUSE ("carrier_five"),
        ORANGE ("carrier_six"),
        MOBILISE ("carrier_seven"),
        _012("carrier_eight"),
        HOT_MOBILE("carrier_nine"),
        SMILE_012("carrier_ten"),
        NETVISION("carrier_eleven");
    	
        public final String name;

        Profile(String name) {
            this.name = name;
        }
    }
	
	private static boolean initialized = false;

	
	/**
	 * Expects the parser on the start tag of rootTag and consumes everything up to its matching
	 * end tag. A wrong tag raises ConnectionException; malformed attribute values raise unchecked
	 * exceptions from the setters or parsers, which escape with the attributes handled so far
	 * already applied.
	 */
	public static void parse(XmlPullParser xmlParser) throws ConnectionException
	{
		if(!xmlParser.getName().equals(rootTag))
			throw new ConnectionException("Unable to process Xml tag [" + xmlParser.getName() + "] should be " + rootTag);
		
		// Nullable so parse knows which file size bounds it has seen; limits are applied only once
		// both are known, whatever their attribute order.
		Long minSize = null;
		Long maxSize = null;
		
		// Names match exactly and case-sensitively, and unknown attributes are ignored. Most keys
		// skip empty values, but profile, host, port, ssl_port, connection_timeout,
		// read_write_timeout and connection_max_tryes are parsed even when empty and then throw.
		for(int i=0; i<xmlParser.getAttributeCount(); ++i)
		{
			if(xmlParser.getAttributeName(i).equals("profile"))
				profile = Profile.valueOf(Profile.class, xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("host"))
				setHost(xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("port"))
				setPort(xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("ssl_port"))
				setSslPort(xmlParser.getAttributeValue(i));
				
			else if(xmlParser.getAttributeName(i).equals("useSecureWifiConnection"))
				useSecureWifi = Boolean.parseBoolean(xmlParser.getAttributeValue(i));

			else if(xmlParser.getAttributeName(i).equals("default_buffer_size") && !xmlParser.getAttributeValue(i).equals(""))
				setDefaultBufferSize(Integer.parseInt(xmlParser.getAttributeValue(i)));

			else if(xmlParser.getAttributeName(i).equals("file_buffer_size") && !xmlParser.getAttributeValue(i).equals(""))
				setFileBufferSize(Integer.parseInt(xmlParser.getAttributeValue(i)));

			else if(xmlParser.getAttributeName(i).equals("min_file_size") && !xmlParser.getAttributeValue(i).equals(""))
			{
				minSize = Long.parseLong(xmlParser.getAttributeValue(i));
				if(null != maxSize)
					setFileSizeLimits(minSize, maxSize);
			}

			else if(xmlParser.getAttributeName(i).equals("max_file_size") && !xmlParser.getAttributeValue(i).equals(""))
			{
				// With min_file_size 10 then max_file_size 100, the first branch stores 10 and
				// this one calls setFileSizeLimits(10, 100).
				maxSize =  Long.parseLong(xmlParser.getAttributeValue(i));
				if(null != minSize)
					setFileSizeLimits(minSize, maxSize);
			}
			
			else if(xmlParser.getAttributeName(i).equals("IMEI") && !xmlParser.getAttributeValue(i).equals(""))
				setImei(xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("MSISDN") && !xmlParser.getAttributeValue(i).equals(""))
				setMsisdn(xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("HTTP_MSISDN_HEADER_NAME") && !xmlParser.getAttributeValue(i).equals(""))
				msisdnHeaderName = xmlParser.getAttributeValue(i);

            else if(xmlParser.getAttributeName(i).equals("IMSI") && !xmlParser.getAttributeValue(i).equals(""))
            	setImsi(xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("vitemsPerPacket") && !xmlParser.getAttributeValue(i).equals(""))
				setItemsPerPacket(Integer.parseInt(xmlParser.getAttributeValue(i)));			
			
			else if(xmlParser.getAttributeName(i).equals("connection_timeout"))
				setConnectionTimeout(Integer.parseInt(xmlParser.getAttributeValue(i)));
			
			else if(xmlParser.getAttributeName(i).equals("read_write_timeout"))
				setReadWriteTimeout(Integer.parseInt(xmlParser.getAttributeValue(i)));
			
			else if(xmlParser.getAttributeName(i).equals("connection_max_tryes"))
				setMaxConnectionTries(Integer.parseInt(xmlParser.getAttributeValue(i)));			
			
			else if(xmlParser.getAttributeName(i).equals("updateUrlAddress") && !xmlParser.getAttributeValue(i).equals(""))
				setUpdateUrl(xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("userAgent") && !xmlParser.getAttributeValue(i).equals(""))
				userAgent = xmlParser.getAttributeValue(i);
			
			else if(xmlParser.getAttributeName(i).equals("keepAlive") && !xmlParser.getAttributeValue(i).equals(""))
				keepAlive = Boolean.parseBoolean(xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("httpVersion") && !xmlParser.getAttributeValue(i).equals(""))
				setHttpVersion(xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("protocol_version") && !xmlParser.getAttributeValue(i).equals(""))
				setProtocolVersion(xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("virtual_folder") && !xmlParser.getAttributeValue(i).equals(""))
				virtualFolder = xmlParser.getAttributeValue(i);
			
			else if(xmlParser.getAttributeName(i).equals("isToVerifySystemTrust") && !xmlParser.getAttributeValue(i).equals(""))
				verifySystemTrust = Boolean.parseBoolean(xmlParser.getAttributeValue(i));
			
			else if(xmlParser.getAttributeName(i).equals("followsRedirects") && !xmlParser.getAttributeValue(i).equals(""))
				followsRedirects = Boolean.parseBoolean(xmlParser.getAttributeValue(i));
							
		}

		
		// Failures while reading children are logged, not rethrown, so the file size fallback
		// below still runs.
		try {
			boolean isPrincipalTag = false;
			
			Vector<X500Principal> vTmpIssuers = new Vector<X500Principal>();
			
			// next() advances before each test; the loop ends at the first end tag named rootTag,
			// which is the element's own end as long as no child shares that name.
			for(;!(xmlParser.next() == XmlPullParser.END_TAG && rootTag.equals(xmlParser.getName()));)
			{
				switch(xmlParser.getEventType())
				{						
				case XmlPullParser.START_TAG:
					if("issuer".equals(xmlParser.getName()))
					{
						// The flag marks that text events now belong to an issuer element, so
						// whitespace and text elsewhere are ignored.
						isPrincipalTag = true;
					}
					break;
						
				case XmlPullParser.TEXT:
					if(isPrincipalTag)
					{
						try {
							// Text is parsed as an X.500 distinguished name; an invalid one is
							// logged and skipped so the other issuers are still kept.
							vTmpIssuers.add(new X500Principal(xmlParser.getText()));
						}
						catch (Exception e) {
                            LogWriter.logDefault(Level.WARNING, "Unable to put " + xmlParser.getText() + " as principal");
                        }
					}
					break;
				
					
				case XmlPullParser.END_TAG:
					if("issuer".equals(xmlParser.getName()))
						isPrincipalTag = false;
		        	break;
		        		        		
		        default:
		        	break;
				}		        		        	
			}
			// An element with no valid issuers leaves the earlier issuers value in place.
			if(!vTmpIssuers.isEmpty())
				issuers = vTmpIssuers.toArray(new X500Principal[vTmpIssuers.size()]);
		}
            catch (Exception e)
            {
                LogWriter.logException(Level.WARNING, "Unable to parse X500Principals", e);
            }

        // A lone bound is paired with the current other limit: max_file_size 100 alone with the
        // default minimum 1 gives (1, 100), while a lone minimum above the current maximum throws
        // IllegalArgumentException outside the try.
        if(null == minSize && null != maxSize)
			setFileSizeLimits(minFileSize, maxSize);

        if(null != minSize && null == maxSize)
			setFileSizeLimits(minSize, maxFileSize);
		
	}
	
	public static boolean isInitialized()
	{
		return initialized;
	}
	
	public static void setMaxConnectionTries(int mct)
	{
		// Accepts any value of 1 or more.
		if(mct < 1) throw new IllegalArgumentException("Timeout must be > 1");
		maxConnectionTries = mct;
	}

    public static void setConnectionTimeout(int connectionTimeout) {
        if(connectionTimeout < 1)
            throw new IllegalArgumentException("Timeout must be > 1");

        NetworkSettings.connectionTimeout = connectionTimeout;
    }

    public static void setImsi(String IMSI) {
        // Exactly 15 digits, no separators.
        if(!IMSI.matches("\\d{15}"))
            throw new IllegalArgumentException("IMSI illegal pattern [" + IMSI + "]");
        NetworkSettings.imsi = IMSI;
    }

    public static void setDefaultBufferSize(int defaultBufferSize) {
        // Inclusive range 1 to 1048576.
        if(defaultBufferSize < (1) || defaultBufferSize > (1024 * 1024))
            throw new IllegalArgumentException("Default buffer size limit: " +
                    "[" + (1) + "-" + (1024 * 1024) + "]");
        NetworkSettings.defaultBufferSize = defaultBufferSize;
    }

    public static void setFileBufferSize(int fileBufferSize) {
        if(fileBufferSize < (1) || fileBufferSize > (1024 * 1024))
            throw new IllegalArgumentException("File buffer size limit: " +
                    "[" + (1) + "-" + (1024 * 1024) + "]");
        NetworkSettings.fileBufferSize = fileBufferSize;
    }

    public static void setFileSizeLimits(long minSize, long maxSize) {
        // Equal bounds pass: (5, 5) is accepted, while (0, 10) and (10, 5) throw.
        if(minSize < 1 || maxSize < minSize)
            throw new IllegalArgumentException("Incorrect file size limits " +
                    "[" + minSize + ":" + maxSize + "]");

        NetworkSettings.minFileSize = minSize;
        NetworkSettings.maxFileSize = maxSize;
    }

    public static void setHost(final String host)
    {
        if(!host.matches("(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])") &&
                !host.matches("((([a-zA-Z\\d][a-zA-Z\\d\\-_]*)[a-zA-Z0-9]?)\\.)+([a-zA-Z][a-zA-Z0-9]*)"))
            throw new IllegalArgumentException("Invalid host [" + host + "] pattern!");

        NetworkSettings.host = host;
    }

    public static void setHttpVersion(String HTTP_VERSION)
    {
        // Only the exact strings 1.0 and 1.1 pass.
        if(!HTTP_VERSION.equals("1.0") && !HTTP_VERSION.equals("1.1"))
            throw new IllegalArgumentException("Http version must be: 1.0 or 1.1");
        httpVersion = HTTP_VERSION;
    }

    public static void setImei(String IMEI)
    {
        // Two digits, two groups of six each optionally led by a hyphen, then up to two more: 14
        // to 16 digits, e.g. 351234561234567 or 35-123456-123456.
        if(!IMEI.matches("\\d{2}(-?\\d{6}){2}\\d{0,2}"))
            throw new IllegalArgumentException("IMEI illegal pattern [" + IMEI + "]");
        NetworkSettings.imei = IMEI;
    }

    public static void setMsisdn(String MSISDN)
    {
        // Only 10 to 12 digits pass.
        if(MSISDN.length() > 15 || !MSISDN.matches("\\d{10,12}"))
            throw new IllegalArgumentException("MSISDN illegal pattern [" + MSISDN + "]");
        NetworkSettings.msisdn = MSISDN;
    }

    public static void setPort(String port)
    {
        // parseInt throws NumberFormatException on non-numeric text; the original string is
        // stored, so 0080 is kept as written.
        int portNum = Integer.parseInt(port);

        if(portNum < 0 || portNum > 65535)
            throw new IllegalArgumentException("Invalid port number: " + portNum);

        NetworkSettings.port = port;
    }

    public static void setProtocolVersion(String PROTOCOL_VERSION)
    {
        // Stored without any check.
        protocolVersion = PROTOCOL_VERSION;
    }

    public static void setReadWriteTimeout(int readWriteTimeout)
    {
        if(readWriteTimeout < 1)
            throw new IllegalArgumentException("Timeout must be > 1");

        NetworkSettings.readWriteTimeout = readWriteTimeout;
    }

    public static void setSslPort(String SSL_PORT)
    {
        // Same rule as setPort: 0 to 65535, with the text kept as given.
        int port = Integer.parseInt(SSL_PORT);
        if(port < 0 || port > 65535)
            throw new IllegalArgumentException("Invalid port number: " + port);

        NetworkSettings.sslPort = SSL_PORT;
    }

    public static void setUpdateUrl(String updateUrl)
    {
        NetworkSettings.updateUrl = updateUrl;
    }

    public static void setItemsPerPacket(int itemsPerPacket)
    {
        // Accepts any value of 1 or more.
        if(itemsPerPacket < 1)
            throw new IllegalArgumentException("VItems per packet must be > 1");

        NetworkSettings.itemsPerPacket = itemsPerPacket;
    }
}
