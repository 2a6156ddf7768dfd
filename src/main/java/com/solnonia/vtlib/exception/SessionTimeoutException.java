/*
 * Exception tagged with ErrorCode.SessionTimeout, created without a message or cause.
 */
package com.solnonia.vtlib.exception;

public class SessionTimeoutException extends VtException {

    public SessionTimeoutException() {
        super(ErrorCode.SessionTimeout);
    }
}
