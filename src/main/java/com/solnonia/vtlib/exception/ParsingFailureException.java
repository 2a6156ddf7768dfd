/*
 * Exception tagged with ErrorCode.ParsingException, wrapping the given message and cause.
 */
package com.solnonia.vtlib.exception;

public class ParsingFailureException extends VtException {

    public ParsingFailureException(String message, Throwable e) {
        super(ErrorCode.ParsingException, message, e);
    }
}
