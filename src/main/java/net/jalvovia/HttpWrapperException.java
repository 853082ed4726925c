/*
 * Checked exception with an optional message, passed unchanged to Exception.
 */
package net.jalvovia;

public class HttpWrapperException extends Exception {
    public HttpWrapperException(){
        super();
    }

    public HttpWrapperException(String msg){
        super(msg);
    }
}
