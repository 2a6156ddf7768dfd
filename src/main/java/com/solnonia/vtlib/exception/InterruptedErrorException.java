/*
 * Exception tagged with ErrorCode.InterruptedError, wrapping the given message and cause.
 */
package com.solnonia.vtlib.exception;

public class InterruptedErrorException extends VtException {

    public InterruptedErrorException(String message, Throwable e) {
        super(ErrorCode.InterruptedError, message, e);
    }
}
