/*
 * Exception tagged with ErrorCode.OutdatedAppException, carrying only a message.
 */
package com.solnonia.vtlib.exception;

public class OutdatedAppException extends VtException {

    public OutdatedAppException(String message) {
        super(ErrorCode.OutdatedAppException, message);
    }


}
