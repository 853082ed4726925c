package net.jalvovia;

import javax.net.ssl.HttpsURLConnection;

public class SslConfigurator 
{
	
	/**
	 * Per-connection HTTPS hook. The connection is returned exactly as received.
	 */
	public static void configure(HttpsURLConnection connection)
	{
		// no additional configuration is applied to the connection
	}

}
