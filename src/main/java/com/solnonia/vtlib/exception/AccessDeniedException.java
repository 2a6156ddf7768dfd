/*
 * Exception tagged with ErrorCode.AccessDenied, keeping the given message and cause.
 */
package com.solnonia.vtlib.exception;

public class AccessDeniedException extends VtException {
    public AccessDeniedException(String message, Throwable cause) {
        super(ErrorCode.AccessDenied, message, cause);
    }
}
