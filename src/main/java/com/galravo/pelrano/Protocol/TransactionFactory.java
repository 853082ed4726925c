/*
 * Picks the start-up transaction for the configured provider. The operator provider gets a plain
 * InitTransaction, and any other provider gets a subclass loaded by name at runtime.
 */
package com.galravo.pelrano.Protocol;

import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;

import logging.LogWriter;

import java.util.logging.Level;

/**
 * Creates network transactions
 */
public class TransactionFactory {

    public static InitTransaction createInitTransaction(
            TransactionCallback<RequestBody, Device[]> iConnection) {

        switch (PelraNoApp.getInstance2().getSettings().getProvider()) {
            case PELEPHONE:
                return new InitTransaction(iConnection);
            default: {
                try {
                    // The loaded class must extend InitTransaction and have a public constructor
                    // taking a TransactionCallback, otherwise the call throws.
                    return Class.forName("com.galravo.pelrano.Protocol.InitTransactionWrapper")
                            .asSubclass(InitTransaction.class)
                            .getConstructor(new Class[] {TransactionCallback.class })
                            .newInstance(new Object[] { iConnection });
                } catch (Exception e) {
                    // Any failure in loading, casting or constructing is logged at SEVERE and
                    // rethrown as a RuntimeException, so the caller never receives null.
                    LogWriter.logDefault(Level.SEVERE, "Unable to load com.galravo.pelrano.Protocol.InitTransactionWrapper");
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
