/*
 * Exception tagged with ErrorCode.AuthenticationError that keeps the OkHttp response it was raised
 * for alongside the message.
 */
package com.solnonia.vtlib.exception;

import okhttp3.Response;

public class AuthenticationException extends VtException {

    private final Response response;

    public AuthenticationException(Response response, String message) {
        super(ErrorCode.AuthenticationError, message);
        this.response = response;
    }
}
