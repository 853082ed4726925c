/*
 * Holds the process-wide network configuration in static fields: server host and ports, secure
 * connection options, buffer and file size limits, timeouts, device identifiers and the operator
 * profile. XDeSerialize reads one XML element, sends each recognised attribute through a
 * validating setter, then collects certificate issuer names from nested issuer elements. The
 * setters can also be called directly; they throw IllegalArgumentException on bad input and leave
 * the old value in place. updateRoamingState caches the active network's roaming flag, which
 * isInRoaming then returns without querying the system.
 */
package com.galravo.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.galravo.utils.VayoLog;

import java.io.Serializable;
import java.util.Vector;
import java.util.logging.Level;

import javax.security.auth.x500.X500Principal;

import org.xmlpull.v1.XmlPullParser;

public class NetSettings implements Serializable {
    /**
     * Written only by updateRoamingState and read by isInRoaming; false until the first update.
     */
    private static boolean mIsCurrentlyInRoamingMode = false;
    
    public static String XmlTAG = "networkSettings";

    /**
     * XDeSerialize picks a profile by constant name, e.g. "PELE", not by its name string, e.g.
     * "pelephone".
     */
    public static enum ProfileName {
        VAYO("galravo"),
        MIRS("mirs"),
        PELE("pelephone"),
        RETALICA("retalica"),
        CELLCOM("cellcom"),
        PHONE_HOUSE("phone_house"),
        ORANGE("orange"),
        MOBILISE("mobilise"),
        _012("012"),
        HOT_MOBILE("hotmobile"),
        SMILE_012("012_smile"),
        NETVISION("netvision");
        
        public final String name;
        private ProfileName(String name){
            this.name = name;
        }
    }
	
	/*
	    Profile settings
	*/
    public static ProfileName profile = ProfileName.VAYO;
	
	/*
		Content and platform settings
	*/
	public static String CONTENT_TYPE="application/x-www-form-urlencoded;charset=UTF-8", 
        HANDSET_PLATFORM_GROUP = "ANDROID";
	
	/**
	 * Both bounds change together through setFileSizeLimits, so min stays at least 1 and never
	 * above max; the default maximum is 10*1024*1024 = 10,485,760.
	 */
	public static long MIN_FILE_SIZE = 1, MAX_FILE_SIZE = 10*1024*1024;
	public static int VITEMS_PER_PACKET = 60;
    /**
     * IMEI and customIMSI stay null and MSISDN empty until XML or the setters supply values.
     */
    public static String IMEI = null, customIMSI = null, HTTP_MSISDN_HEADER_NAME = "X-MSISDN",
            MSISDN = "";
	
   	/* 
		Buffer sizes in bytes
	*/
    public static int 
		DEFAULT_BUFFER_SIZE = 1024, FILE_BUFFER_SIZE = 16 * 1024;
		
	/**
	 * HOST changes only through setHost, whose pattern check it must pass; ports are kept as
	 * strings.
	 */
	public static String HOST = "203.0.113.10", VIRTUAL_FOLDER_NAME = "", PORT = "80", SSL_PORT = "443";
	
	// should we use encrypted connection
	public static boolean USE_SECURE_CONNECTION = false;
    
    /**
     * Stays null unless XDeSerialize parses at least one issuer name.
     */
    public static X500Principal[] mRestrictToSubjectIssuers = null;
    
    public static boolean mIsToVerifySystemTrust = true;
	            
	/*
		Connection settings
	*/
	public static String USER_AGENT="Vayo_CM_Client";
	public static boolean KEEP_ALIVE = false, FOLLOWS_REDIRECTS = false;
    public static String HTTP_VERSION="1.1";
	/**
	 * 120*1000 = 120,000; the defaults below are 20,000 and 60,000, with a single try.
	 */
	public static long SESSION_TIMEOUT = 120*1000;
	public static int CONNECTION_TIMEOUT = 20*1000, READ_WRITE_IO_TIMEOUT = 60*1000,
						CONNECTION_MAX_TRYES = 1;
    
    public static String UPDATE_URL = null;
    public static String DEFAULT_PROTOCOL_VERSION = "2";


    /*
        Refreshes the cached roaming state from the active network and returns it
    */
    public static boolean updateRoamingState(final Context applicationContext){
        // getSystemService needs a non-null context; with no active network the cached state
        // becomes false.
        ConnectivityManager cm =
                (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        mIsCurrentlyInRoamingMode = netInfo != null && netInfo.isRoaming();
        return mIsCurrentlyInRoamingMode;
    }

    public static boolean isInRoaming(){
        return mIsCurrentlyInRoamingMode;
    }

    public static void XDeSerialize(XmlPullParser parser) throws ConnectionException{
        // ConnectionException is thrown for a tag mismatch; exceptions from the setters and from
        // number parsing propagate unchecked, and attributes handled before the failing one stay
        // applied.
        if (!parser.getName().equals(XmlTAG))
            throw new ConnectionException(
            "Unable to process Xml tag [" + parser.getName() + "] should be " + XmlTAG);
        Long min_size = null, max_size = null;
        // Most attributes are skipped when empty, but profile, host, both ports and the three
        // timeout and retry values are not, so an empty port raises NumberFormatException. An
        // unknown profile name makes valueOf throw IllegalArgumentException.
        for(int i=0; i<parser.getAttributeCount(); i++)
            if (parser.getAttributeName(i).equals("profile"))
                profile = ProfileName.valueOf(ProfileName.class, parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("host"))
                setHost(parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("port"))
                setPort(parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("ssl_port"))
                setSSLPort(parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("useSecureWifiConnection"))
                USE_SECURE_CONNECTION = Boolean.parseBoolean(parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("default_buffer_size") &&
                    !parser.getAttributeValue(i).equals(""))
                setDefaultBufferSize( Integer.parseInt(parser.getAttributeValue(i)) );

            else if (parser.getAttributeName(i).equals("file_buffer_size") &&
                    !parser.getAttributeValue(i).equals(""))
                setFileBufferSize( Integer.parseInt(parser.getAttributeValue(i)) );

            else if (parser.getAttributeName(i).equals("min_file_size") &&
                    !parser.getAttributeValue(i).equals("")){
                // Attribute order is free: the pair is applied when its second half arrives, and a
                // lone value is paired with the current other bound after the loop.
                min_size = Long.parseLong(parser.getAttributeValue(i));
                if (max_size != null)
                    setFileSizeLimits(min_size, max_size);
            }

            else if (parser.getAttributeName(i).equals("max_file_size") &&
                    !parser.getAttributeValue(i).equals("")){
                max_size = Long.parseLong(parser.getAttributeValue(i));
                if (min_size != null)
                    setFileSizeLimits(min_size, max_size);
            }


            else if (parser.getAttributeName(i).equals("IMEI") &&
                     !parser.getAttributeValue(i).equals(""))
                     setIMEI(parser.getAttributeValue(i));


            else if (parser.getAttributeName(i).equals("MSISDN") &&
                    !parser.getAttributeValue(i).equals(""))
                setMSISDN(parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("HTTP_MSISDN_HEADER_NAME") &&
                    !parser.getAttributeValue(i).equals(""))
                HTTP_MSISDN_HEADER_NAME = parser.getAttributeValue(i);

            else if (parser.getAttributeName(i).equals("IMSI") &&
                    !parser.getAttributeValue(i).equals(""))
                setCustomIMSI(parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("vitemsPerPacket") &&
                    !parser.getAttributeValue(i).equals(""))
                setVitemsPerPacket(Integer.parseInt(parser.getAttributeValue(i)));

            else if (parser.getAttributeName(i).equals("connection_timeout"))
                setConnectionTimeout(Integer.parseInt(parser.getAttributeValue(i)));


            else if (parser.getAttributeName(i).equals("read_write_timeout"))
                setReadWriteTimeout(Integer.parseInt(parser.getAttributeValue(i)));

            else if (parser.getAttributeName(i).equals("connection_max_tryes"))
                setConnectionMaxTries(Integer.parseInt(parser.getAttributeValue(i)));

            else if (parser.getAttributeName(i).equals("updateUrlAddress") &&
                    !parser.getAttributeValue(i).equals(""))
                setUpdateUrlAddress(parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("userAgent") &&
                    !parser.getAttributeValue(i).equals(""))
                USER_AGENT = parser.getAttributeValue(i);

            else if (parser.getAttributeName(i).equals("keepAlive") &&
                    !parser.getAttributeValue(i).equals(""))
                KEEP_ALIVE = Boolean.parseBoolean(parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("httpVersion") &&
                    !parser.getAttributeValue(i).equals(""))
                setHttpVersion(parser.getAttributeValue(i));


            else if (parser.getAttributeName(i).equals("protocol_version") &&
                    !parser.getAttributeValue(i).equals(""))
                setProtocolVersion(parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("virtual_folder") &&
                    !parser.getAttributeValue(i).equals(""))
                VIRTUAL_FOLDER_NAME = parser.getAttributeValue(i);

            else if (parser.getAttributeName(i).equals("isToVerifySystemTrust") &&
                    !parser.getAttributeValue(i).equals(""))
                mIsToVerifySystemTrust = Boolean.parseBoolean(parser.getAttributeValue(i));

            else if (parser.getAttributeName(i).equals("followsRedirects") &&
                    !parser.getAttributeValue(i).equals(""))
                FOLLOWS_REDIRECTS = Boolean.parseBoolean( parser.getAttributeValue(i) );


        try{
            Vector<X500Principal> principals = new Vector<X500Principal>();
            boolean isInIssuer = false;
            // next() advances first, so the loop sees events after the start tag and stops at this
            // element's end tag or the document end; nested elements other than issuer are
            // ignored.
            for(int eventType; !(parser.next() == XmlPullParser.END_TAG &&
                    XmlTAG.equals(parser.getName())) &&
                    parser.getEventType() != XmlPullParser.END_DOCUMENT;){
                eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG){
                    if ("issuer".equals(parser.getName()))
                        isInIssuer = true;
                }else if (eventType == XmlPullParser.END_TAG){
                    if ("issuer".equals(parser.getName()))
                        isInIssuer = false;
                }else if(eventType == XmlPullParser.TEXT && isInIssuer){
                    try{
                        // Text inside an issuer element is read as a distinguished name such as
                        // "CN=Example CA, O=Example"; text that X500Principal rejects is logged
                        // and skipped.
                        principals.add(new X500Principal(parser.getText()));
                    }catch (Exception e){
                        VayoLog.log(Level.WARNING, "Unable to put " + parser.getText() + " as principal");
                    }
                }

            }
            // Reached only when the scan finishes: a parse error jumps to the catch, so issuers
            // collected before it are dropped and any earlier restriction stays.
            if (!principals.isEmpty())
                mRestrictToSubjectIssuers = principals.toArray(new X500Principal[principals.size()]);
        }catch (Exception e){
            VayoLog.log(Level.WARNING, "Unable to parse X500Principals", e);
        }
        // Example: only max_file_size="5000" gives limits 1 to 5000; only min_file_size="20000000"
        // fails against the default maximum of 10,485,760 and throws.
        if (min_size == null && max_size != null)
            setFileSizeLimits(MIN_FILE_SIZE, max_size);

        if (max_size == null && min_size != null)
            setFileSizeLimits(min_size, MAX_FILE_SIZE);

    }


    /*
        Utility method for settings preparation
    */
    public static void setHost(String hostOrIp) throws IllegalArgumentException{
        if (!hostOrIp.matches(
                "(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}"+
                "([0-9]|[1-9][0-9]|1[0-9]{2}"+
                "|2[0-4][0-9]|25[0-5])") &&
                !hostOrIp.matches(
                "((([a-zA-Z\\d][a-zA-Z\\d\\-_]*)[a-zA-Z0-9]?)\\.)+([a-zA-Z][a-zA-Z0-9]*)"))
            throw new IllegalArgumentException("Invalid host ["+hostOrIp+"] pattern!");
        HOST = hostOrIp;
    }

    /*
        Utility method for settings preparation
    */
    public static void setPort(String port){
        // The number is parsed only for the 0 to 65535 range check, and the original string is
        // stored; non-numeric text such as "http" throws NumberFormatException.
        int portI = Integer.parseInt(port);
        if (portI < 0 || portI > 65535)
            throw new IllegalArgumentException("Invalid port number: "+portI);
        PORT = port;
    }

    /*
        Utility method for settings preparation
    */
    public static void setSSLPort(String port){
        int portI = Integer.parseInt(port);
        if (portI < 0 || portI > 65535)
            throw new IllegalArgumentException("Invalid port number: "+portI);
        SSL_PORT = port;
    }

    /*
        Utility method for settings preparation
    */
    public static void setDefaultBufferSize(int bufferSize)
        throws IllegalArgumentException{
        // Accepted range is 1 to 1,048,576 (1*1024*1024) inclusive, as in setFileBufferSize.
        final int lowerLimit = 1, upperLimit = 1 * 1024 * 1024;
        if (bufferSize < lowerLimit || bufferSize > upperLimit)
            throw new IllegalArgumentException("Default buffer size limit: [" +
                    lowerLimit + "-" + upperLimit + "]");
        DEFAULT_BUFFER_SIZE = bufferSize;
    }

    /*
        Utility method for settings preparation
    */
    public static void setFileBufferSize(int bufferSize)
        throws IllegalArgumentException{
        final int lowerLimit = 1, upperLimit = 1 * 1024 * 1024;
        if (bufferSize < lowerLimit || bufferSize > upperLimit)
            throw new IllegalArgumentException("File buffer size limit: [" +
                    lowerLimit + "-" + upperLimit + "]");
        FILE_BUFFER_SIZE = bufferSize;
    }

    /*
        Utility method for settings preparation
    */
    public static void setFileSizeLimits(long min, long max){
        // Equal bounds such as (100, 100) are allowed; (0, 5) and (10, 5) throw, and neither field
        // changes unless the pair passes.
        if (min < 1  || max < min)
            throw new IllegalArgumentException("Incorrect file size limits "+
                    "["+min+":"+max+"]");
        MIN_FILE_SIZE = min;
        MAX_FILE_SIZE = max;
    }

    /*
        Utility method for settings preparation
    */
    public static void setIMEI(String imei){
        // Two digits, then two groups of six digits each optionally preceded by a hyphen, then up
        // to two digits: 14 to 16 digits in all, e.g. "12-345678-901234-5".
        if (!imei.matches("\\d{2}(-?\\d{6}){2}\\d{0,2}"))
            throw new IllegalArgumentException("IMEI illegal pattern ["+imei+"]");
        IMEI = imei;
    }


    /*
        Utility method for settings preparation
    */
    public static void setMSISDN(String msisdn){
        // Only 10 to 12 plain digits pass; a leading plus or spaces are rejected.
        if (msisdn.length() <= 15 && msisdn.matches("\\d{10,12}"))
            MSISDN = msisdn;
        else
            throw new IllegalArgumentException("MSISDN illegal pattern ["+msisdn+"]");
    }

    /*
        Utility method for settings preparation
    */
    public static void setRawMSISDN(String msisdn){
        // Unlike setMSISDN there is no format check; TextUtils.isEmpty treats null as empty, so
        // null also throws. XDeSerialize does not call this setter.
        if (!TextUtils.isEmpty(msisdn))
            MSISDN = msisdn;
        else
            throw new IllegalArgumentException("MSISDN is empty");
    }


    public static void setCustomIMSI(String imsi){
        // Exactly 15 digits; a null value throws NullPointerException.
        if (!imsi.matches("\\d{15}"))
            throw new IllegalArgumentException("IMSI illegal pattern ["+imsi+"]");
        customIMSI = imsi;
    }

    /*
        Timeout and Other Connection parameters
    */
    public static void setVitemsPerPacket(int vitems){
        // The checks here and in the next three setters accept 1 and above.
        if (vitems < 1)
            throw new IllegalArgumentException("VItems per packet must be > 1");
        VITEMS_PER_PACKET = vitems;
    }

    /*
        Timeout and Other Connection parameters
    */
    public static void setConnectionTimeout(int timeout){
        if (timeout < 1)
            throw new IllegalArgumentException("Timeout must be > 1");
        CONNECTION_TIMEOUT = timeout;
    }

    /*
        Timeout and Other Connection parameters
    */
    public static void setReadWriteTimeout(int timeout){
        if (timeout < 1)
            throw new IllegalArgumentException("Timeout must be > 1");
        READ_WRITE_IO_TIMEOUT = timeout;
    }

    /*
        Timeout and Other Connection parameters
    */
    public static void setConnectionMaxTries(int tries){
        if (tries < 1)
            throw new IllegalArgumentException("Timeout must be > 1");
        CONNECTION_MAX_TRYES = tries;
    }

    /*
        Url update connection address
    */
    public static void setUpdateUrlAddress(String address){
        // No validation: null or any string is stored as given.
        UPDATE_URL = address;
    }

    /*
        Http 1.0 or 1.1 ?
    */
    public static void setHttpVersion(String httpVersion){
        // The match is exact, so "HTTP/1.1" or " 1.1" throws.
        if (httpVersion.equals("1.0") || httpVersion.equals("1.1"))
            HTTP_VERSION = httpVersion;
        else
            throw new IllegalArgumentException("Http version must be: 1.0 or 1.1");
    }

    /*
        Customer protocol version
    */
    public static void setProtocolVersion(String protocolVersion){
        DEFAULT_PROTOCOL_VERSION = protocolVersion;
    }
	
}
