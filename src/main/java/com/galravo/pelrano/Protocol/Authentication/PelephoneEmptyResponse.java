/*
 * Response type that adds no fields to PelephoneAbstractResponse, so only the base fields are
 * parsed.
 */
package com.galravo.pelrano.Protocol.Authentication;

class PelephoneEmptyResponse extends PelephoneAbstractResponse {
}
