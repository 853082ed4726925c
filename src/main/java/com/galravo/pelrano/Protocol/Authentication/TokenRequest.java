/*
 * Request passed to authorization callbacks, holding an optional user token that is null by
 * default.
 */
package com.galravo.pelrano.Protocol.Authentication;

public class TokenRequest implements AuthRequest {

    public String userToken = null;

}
