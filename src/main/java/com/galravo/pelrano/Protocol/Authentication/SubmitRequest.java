/*
 * Submit-step input pairing msisdn with the pin, which is stored in the field named code.
 */
package com.galravo.pelrano.Protocol.Authentication;

public class SubmitRequest implements IRequest {
	
	SubmitRequest(String msisdn, String pin) {
		this.msisdn = msisdn;
		this.code = pin;
	}
	public String msisdn = null;
	public String code = null;

}
