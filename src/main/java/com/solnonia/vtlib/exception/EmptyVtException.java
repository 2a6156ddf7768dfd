package com.solnonia.vtlib.exception;

/**
 * Exception that carries no error code.
 */
public class EmptyVtException extends VtException {


    /**
     * Create new instance of {@link EmptyVtException}.
     */
    protected EmptyVtException() {
        // getCode returns null for this type, so callers must handle it.
        super(null);
    }

}
