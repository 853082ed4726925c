/*
 * JSON authorization reply. Gson maps the UserToken and AccessToken keys onto these two fields,
 * which stay null when a key is absent.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class PAuthResponse extends PelephoneAbstractResponse {

	
	@SerializedName("UserToken")
	@Expose
	String userToken = null;
	
	@SerializedName("AccessToken")
	@Expose
	String accessToken = null;
}
