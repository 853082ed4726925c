package com.galravo.Network;

/**
 * Checked exception for connection failures, with an optional detail message.
 */
public class ConnectionException extends Exception {
    /** Creates a new instance of ConnectionException */
    public ConnectionException() {
        super();
    }
    
    public ConnectionException(String msg) {
        super(msg);
    }
}
