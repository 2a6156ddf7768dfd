/*
 * Exception tagged with ErrorCode.InvalidOperation, carrying only a message.
 */
package com.solnonia.vtlib.exception;

public class InvalidOperationException extends VtException {
    public InvalidOperationException(String message) {
        super(ErrorCode.InvalidOperation, message);
    }
}
