/*
 * Marker type bounding the request parameter of authentication callbacks and transactions.
 */
package com.galravo.pelrano.Protocol.Authentication;

public interface IRequest {
}
