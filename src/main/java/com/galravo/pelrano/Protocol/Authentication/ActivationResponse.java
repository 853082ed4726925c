/*
 * Immutable-by-convention holder for the result of an activation request: a token value, a
 * description and a status code.
 */
package com.galravo.pelrano.Protocol.Authentication;

public class ActivationResponse {

    public String tokenValue;
    public String description;
    public Integer statusCode;

    ActivationResponse(String tokenValue, String description, Integer statusCode) {
        this.tokenValue = tokenValue;
        this.description = description;
        this.statusCode = statusCode;
    }
}
