package com.galravo.Protocol;

/**
 * Interface to identify class as a Request Object
 */
public interface RequestBody {

}
