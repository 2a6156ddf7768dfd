/*
 * Exception tagged with ErrorCode.Timeout, wrapping the given message and cause.
 */
package com.solnonia.vtlib.exception;

public class TimeoutErrorException extends VtException {

    public TimeoutErrorException(String message, Throwable e) {
        super(ErrorCode.Timeout, message, e);
    }
}
