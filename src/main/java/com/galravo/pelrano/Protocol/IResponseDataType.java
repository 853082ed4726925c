package com.galravo.pelrano.Protocol;

/**
 * If your response needs custom Data Type class - just implement it here
 */
public interface IResponseDataType {
}
