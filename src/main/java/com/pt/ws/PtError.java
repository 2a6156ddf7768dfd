package com.pt.ws;

/**
 * Outcome of a web service call: the HTTP status (or -1), "EC_NONE"/"EC_FAIL" and the cause.
 */
public class PtError {
    public int statusCode;
    public String error;
    public String cause;

    public PtError() {
        this(200, "EC_NONE", "");
    }

    public PtError(int statusCode, String error, String cause) {
        this.statusCode = statusCode;
        this.error = error;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return statusCode + "," + error + "," + cause;
    }
}
