/*
 * Activation response type that adds no fields to its base response.
 */
package com.galravo.pelrano.Protocol.Authentication;

class PActivationResponse extends PelephoneAbstractResponse {

	
}
