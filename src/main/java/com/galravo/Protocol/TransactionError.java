package com.galravo.Protocol;

/**
 * The base class for transaction errors processing
 */
public class TransactionError {
    /**
     * Transaction itself creates codes -3, -4 and -10.
     */
    protected int errorCode;

    public TransactionError(int errCode) {
        errorCode = errCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
