/*
 * Pairs an error code with an optional cause text. The no-argument form gives code -1 with no
 * cause, which prints as "-1:null".
 */
package com.pt.sdk;

/**
 * Error reported to AbstractTrackerStateObserver.
 */
public class TSError {
    public final Integer mCode;
    public final String mCause;

    public TSError() {
        this(-1, null);
    }

    public TSError(Integer code, String cause) {
        mCode = code;
        mCause = cause;
    }

    @Override
    public String toString() {
        return mCode + ":" + mCause;
    }
}
