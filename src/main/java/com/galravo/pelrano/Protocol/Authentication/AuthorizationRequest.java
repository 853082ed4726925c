/*
 * Request for the authorization step, carrying only a user token that stays null unless set.
 */
package com.galravo.pelrano.Protocol.Authentication;

public class AuthorizationRequest implements IRequest {
	
	public String userToken = null;

}
