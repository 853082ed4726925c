/*
 * Package-private marker bounding the response type of authentication callbacks and transactions.
 */
package com.galravo.pelrano.Protocol.Authentication;

interface IResponse {
}
