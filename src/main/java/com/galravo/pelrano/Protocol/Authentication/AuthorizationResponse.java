/*
 * Authorization result holding the user and access tokens; they are set by the constructor but
 * remain publicly mutable.
 */
package com.galravo.pelrano.Protocol.Authentication;

public class AuthorizationResponse implements IResponse {
	
	public AuthorizationResponse(String userToken, String accessToken)
	{
		this.userToken = userToken;
		this.accessToken = accessToken;	
	}

	public String userToken;
	public String accessToken;	
}
