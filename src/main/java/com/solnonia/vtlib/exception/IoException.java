/*
 * Exception tagged with ErrorCode.IoError, wrapping the given message and cause.
 */
package com.solnonia.vtlib.exception;

public class IoException extends VtException {

    public IoException(String message, Throwable e) {
        super(ErrorCode.IoError, message, e);
    }
}
