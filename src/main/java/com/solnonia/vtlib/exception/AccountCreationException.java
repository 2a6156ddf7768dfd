/*
 * Exception tagged with ErrorCode.AccountCreationError, wrapping the given message and cause.
 */
package com.solnonia.vtlib.exception;

public class AccountCreationException extends VtException {

    public AccountCreationException(String message, Throwable e) {
        super(ErrorCode.AccountCreationError, message, e);
    }
}
