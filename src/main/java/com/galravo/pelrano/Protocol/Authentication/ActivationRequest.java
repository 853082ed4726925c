package com.galravo.pelrano.Protocol.Authentication;

/**
 * Request value handed to activation callbacks; holds only the msisdn passed in.
 */
public class ActivationRequest implements AuthRequest {

    public String msisdn = null;

    ActivationRequest(String msisdn) {
        this.msisdn = msisdn;
    }

}
