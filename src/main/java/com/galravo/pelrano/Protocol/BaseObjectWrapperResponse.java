/*
 * Response wrapper that fixes the error type to ResponseError, with each constructor forwarding to
 * AbstractBaseObjectWrapper.
 */
package com.galravo.pelrano.Protocol;

public class BaseObjectWrapperResponse<T> extends AbstractBaseObjectWrapper<T,ResponseError> {
    public BaseObjectWrapperResponse(BaseObjectWrapperResponse<T> input) {
        super(input);
    }

    public BaseObjectWrapperResponse(ResponseError error) {
        super(error);
    }
    public BaseObjectWrapperResponse(T data) {
        super(data);
    }
    public BaseObjectWrapperResponse(T data, int status, ResponseError error) {
        super(data, status, error);
    }

    @Override
    protected ResponseError composeLocalError(int errorCode) {
        return new ResponseError(errorCode);
    }
}
