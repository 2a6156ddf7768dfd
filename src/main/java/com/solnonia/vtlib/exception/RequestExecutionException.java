/*
 * Exception for ErrorCode.RequestExecutionError that keeps the OkHttp response and appends the
 * response's text form to the message.
 */
package com.solnonia.vtlib.exception;

import okhttp3.Response;

public class RequestExecutionException extends VtException {

    private final Response response;

    public RequestExecutionException(Response response, String message, Throwable e) {
        super(ErrorCode.RequestExecutionError, buildMessage(response, message), e);
        this.response = response;
    }

    /**
     * Static because it runs inside the super call, before any field is set. A null message
     * becomes empty, so a null message with a response yields a leading space followed by
     * response.toString(), and "Failed" with a null response stays "Failed".
     */
    private static String buildMessage(Response response, String message) {
        if (message == null) {
            message = "";
        }
        if (response == null) {
            return message;
        } else {
            return message + " " + response.toString();
        }
    }
}
