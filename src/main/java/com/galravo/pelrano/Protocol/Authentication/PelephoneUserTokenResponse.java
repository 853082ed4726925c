/*
 * Reply shape carrying only the user token, parsed for PelephoneSubmission.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class PelephoneUserTokenResponse extends PelephoneAbstractResponse {

	@Expose
	@SerializedName("UserToken")
	String userToken = null;
}
