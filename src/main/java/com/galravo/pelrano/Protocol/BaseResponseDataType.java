/*
 * Empty default implementation of IResponseDataType, with no fields or methods of its own.
 */
package com.galravo.pelrano.Protocol;

public  class BaseResponseDataType implements IResponseDataType {
}
