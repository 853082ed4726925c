package com.galravo.Network;

import javax.net.ssl.HttpsURLConnection;

/**
 * prepareForCustomTrustIfNeeded leaves the connection unchanged and never throws.
 */
public class SSLTruster{
    public static final String LOG_TAG = "SSLTruster";

    /*
        No custom trust is applied; the connection keeps the system defaults
    */
	public static void prepareForCustomTrustIfNeeded(HttpsURLConnection connection) throws Exception{
    }
    
}
