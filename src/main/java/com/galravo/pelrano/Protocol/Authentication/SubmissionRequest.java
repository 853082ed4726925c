/*
 * Public view of a code submission, holding the msisdn and the one-time code that callbacks
 * receive.
 */
package com.galravo.pelrano.Protocol.Authentication;

public class SubmissionRequest implements AuthRequest {

    public String msisdn  = null;
    public String code    = null;

    SubmissionRequest(String msisdn, String code) {
        this.msisdn = msisdn;
        this.code = code;
    }
}
