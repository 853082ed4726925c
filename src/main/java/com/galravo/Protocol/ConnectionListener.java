/*
 * Callbacks reporting a transaction's connection start, end, abort, or failure with its error
 * object and the exception raised.
 */
package com.galravo.Protocol;

/**
 * ConnectionListener: listener for transaction connection events
 */
public interface ConnectionListener<E extends TransactionError, T extends Transaction<E>> {
    public void onConnectionStart(T me);

    public void onConnectionEnd(T me);

    public void onConnectionError(T me, E errorDetails, Exception ex);

    public void onConnectionAborted(T me);
}
