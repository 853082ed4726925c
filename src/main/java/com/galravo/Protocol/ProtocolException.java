package com.galravo.Protocol;

/**
 * Stands in for the missing com.galravo.Protocol.ProtocolException: the checked exception that
 * transactions throw when a response cannot be parsed or processed.
 */
public class ProtocolException extends Exception {
    public ProtocolException(String msg) {
        super(msg);
    }

    public ProtocolException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
