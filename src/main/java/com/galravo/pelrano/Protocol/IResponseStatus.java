/*
 * Status values compared with a response's getStatus(), where 1 means success and 0 means failure.
 */
package com.galravo.pelrano.Protocol;

public interface IResponseStatus {
    int STATUS_OK = 1;
    int STATUS_ERROR = 0;
}
