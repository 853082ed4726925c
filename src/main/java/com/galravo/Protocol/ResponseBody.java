package com.galravo.Protocol;

/**
 * Interface to identify class as a Response Object
 */
public interface ResponseBody {

}
