/*
 * Pair of the user token and access token returned by an authorization.
 */
package com.galravo.pelrano.Protocol.Authentication;

public class AuthorizationResult {

    public String userToken;
    public String accessToken;

    public AuthorizationResult(String userToken, String accessToken) {
        this.userToken  = userToken;
        this.accessToken = accessToken;
    }
}
