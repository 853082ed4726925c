/*
 * JSON submission reply; Gson fills userToken from the UserToken key and leaves it null when the
 * key is missing.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class PSubmitResponse extends PelephoneAbstractResponse {

	
	@SerializedName("UserToken")
	@Expose
	String userToken = null;
}
