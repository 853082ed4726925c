/*
 * Reply shape carrying both a user token and an access token on top of the base response fields.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class PelephoneTokenResponse extends PelephoneAbstractResponse {

    @Expose
	@SerializedName("UserToken")
	String userToken = null;

	@Expose
	@SerializedName("AccessToken")
    String accessToken = null;
}
