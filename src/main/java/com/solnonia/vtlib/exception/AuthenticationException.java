package com.solnonia.vtlib.exception;

import okhttp3.ae;

/**
 * Keeps the given response alongside the AuthenticationError code.
 */
public class AuthenticationException extends VtException {

    private final ae response;

    public AuthenticationException(ae response, String message) {
        super(ErrorCode.AuthenticationError, message);
        this.response = response;
    }
}
