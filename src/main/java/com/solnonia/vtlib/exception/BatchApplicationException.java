/*
 * Exception tagged with ErrorCode.BatchApplicationError, wrapping the given message and cause.
 */
package com.solnonia.vtlib.exception;

public class BatchApplicationException extends VtException {

    public BatchApplicationException(String message, Throwable e) {
        super(ErrorCode.BatchApplicationError, message, e);
    }
}
