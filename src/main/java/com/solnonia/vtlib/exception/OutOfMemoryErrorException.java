/*
 * Exception tagged with ErrorCode.OOMError, wrapping the given message and cause.
 */
package com.solnonia.vtlib.exception;

public class OutOfMemoryErrorException extends VtException {

    public OutOfMemoryErrorException(String message, Throwable e) {
        super(ErrorCode.OOMError, message, e);
    }
}
