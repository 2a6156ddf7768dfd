/*
 * Exception carrying whichever ErrorCode and message the caller supplies, with no extra data.
 */
package com.solnonia.vtlib.exception;

public class GenericVtException extends VtException {

    public GenericVtException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
