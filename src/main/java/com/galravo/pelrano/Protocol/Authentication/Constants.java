/*
 * Storage key names for the user and authentication tokens, sharing one prefix.
 */
package com.galravo.pelrano.Protocol.Authentication;

public interface Constants {
	public static final String KEY_USER_TOKEN = "Auth." + "userTokenEncrypted";
	public static final String KEY_AUTHENTICATION_TOKEN = "Auth."
			+ "authTokenEncrypted";

}
