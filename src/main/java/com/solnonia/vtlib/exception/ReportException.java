/*
 * Exception tagged with ErrorCode.ReportError, wrapping the given message and cause.
 */
package com.solnonia.vtlib.exception;

public class ReportException extends VtException {

    public ReportException(String message, Throwable e) {
        super(ErrorCode.ReportError, message, e);
    }
}
