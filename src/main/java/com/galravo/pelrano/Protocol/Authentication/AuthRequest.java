/*
 * Marker type shared by the request objects passed to AuthCallback.
 */
package com.galravo.pelrano.Protocol.Authentication;

public interface AuthRequest {
}
