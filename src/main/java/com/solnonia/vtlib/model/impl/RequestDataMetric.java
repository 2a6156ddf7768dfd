/*
 * Immutable record of one request's timing, user, URL and request and response sizes, each size
 * held both compressed and uncompressed. All values are fixed in the constructor and only read
 * back through the getters.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.model.IRequestDataMetric;

import org.joda.time.DateTime;

public class RequestDataMetric extends Model implements IRequestDataMetric {

    private final long compressedRequestLength;
    /**
     * The uncompressed sizes sit beside their compressed counterparts, so a ratio such as
     * compressedRequestLength / requestLength can be formed from the two getters.
     */
    private final long requestLength;
    private final long responseLength;
    private final long compressedResponseLength;
    private final DateTime startTimestamp;
    private final DateTime endTimestamp;
    private final String user;
    private final String url;

    /**
     * The parameter order differs from the field order: for both request and response, the
     * compressed length comes before the uncompressed one, so swapping two long arguments still
     * compiles but stores the wrong sizes.
     */
    public RequestDataMetric(String url, String user, DateTime startTimestamp, DateTime endTimestamp,
                             long compressedRequestLength, long requestLength, long compressedResponseLength, long responseLength) {

        this.url                        = url;
        // A null user is stored as an empty string, so getUser never returns null. The URL and
        // timestamps are kept as given, including null.
        this.user                       = user != null ? user : "";
        this.startTimestamp             = startTimestamp;
        this.endTimestamp               = endTimestamp;
        this.compressedRequestLength    = compressedRequestLength;
        this.requestLength              = requestLength;
        this.compressedResponseLength   = compressedResponseLength;
        this.responseLength             = responseLength;
    }

    @Override
    public long getCompressedRequestLength() {
        return compressedRequestLength;
    }

    @Override
    public long getRequestLength() {
        return requestLength;
    }

    @Override
    public long getResponseLength() {
        return responseLength;
    }

    @Override
    public long getCompressedResponseLength() {
        return compressedResponseLength;
    }

    @Override
    public DateTime getStartTimestamp() {
        return startTimestamp;
    }

    @Override
    public DateTime getEndTimestamp() {
        return endTimestamp;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
