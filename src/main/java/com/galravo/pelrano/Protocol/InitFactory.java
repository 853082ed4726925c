/*
 * Creates the init transaction for the configured provider, falling back on a class looked up by
 * name when the provider is not PELEPHONE.
 */
package com.galravo.pelrano.Protocol;

import com.galravo.Protocol.IRequestContainer;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;
import com.galravo.utils.VayoLog;

import java.lang.reflect.Constructor;
import java.util.logging.Level;

/**
 * Selects InitTransaction class according to the settings provider
 */
public class InitFactory {

    private static final String VAYO_WRAPPER_CLASS_NAME = "com.galravo.pelrano.Protocol.InitTransactionWrapper";

    /**
     * For every provider except PELEPHONE, the named class must exist, have a public constructor
     * taking IAppConnection, and extend InitTransaction.
     */
    public static InitTransaction getInitInstance(IAppConnection<IRequestContainer, Device[]> connection) {
        switch (PelraNoApp.getInstance().getSettings().getProvider()){
            case PELEPHONE: return new InitTransaction(connection);

            default:
                try {
                    Class<?> clzz = Class.forName(VAYO_WRAPPER_CLASS_NAME);
                    Constructor<?> c = clzz.getConstructor(IAppConnection.class);
                    return (InitTransaction) c.newInstance(connection);
                }
                catch (Exception e) {
                    VayoLog.log(Level.SEVERE, "Unable to load " + VAYO_WRAPPER_CLASS_NAME);
                    throw new RuntimeException(e);
                }
        }
    }
}
