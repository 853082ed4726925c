/*
 * Specializes the base object wrapper to carry ResponseError as its error type, and adds
 * constructors for a copy, an error-only wrapper, a body alone, or a body with status and error.
 */
package com.galravo.pelrano.Protocol;

public class ResponseWrapper<T> extends AbstractBaseObjectWrapper<T, ResponseError> {

    public ResponseWrapper(ResponseWrapper<T> source) {
        super(source);
    }

    @Override
    protected ResponseError createError(int errorCode) {
        return new ResponseError(errorCode);
    }

    /** Constructs response wrapper with null body holding the specified error */
    public ResponseWrapper(ResponseError err) {
        super(err);
    }

    public ResponseWrapper(T body, int status, ResponseError error) {
        super(body, status, error);
    }

    public ResponseWrapper(T body) {
        super(body);
    }

}
