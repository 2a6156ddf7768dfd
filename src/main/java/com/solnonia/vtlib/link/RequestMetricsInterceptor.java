/*
 * Records a RequestDataMetric for each call when request metrics are enabled in preferences; when
 * they are off, the request passes through untouched. It measures the request size before
 * proceeding, times the rest of the chain, then reads the compressed wire length and the body
 * length from the response. Any size it cannot determine is stored as -1. The account name stored
 * comes from the "vt-account" header as it stands at this point in the chain.
 */
package com.solnonia.vtlib.link;

import android.util.Log;

import com.solnonia.vtlib.model.impl.RequestDataMetric;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricProvider;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

import org.joda.time.DateTime;

/**
 * An OkHttp interceptor for capturing metrics after the http request is made and before the response is passed to the
 * caller. This interceptor will save several metrics to device storage including how long the request took to finish
 * and the response size.
 */
public class RequestMetricsInterceptor implements Interceptor {

    private final RequestDataMetricProvider metricsStore;
    private final AppPreferences preferences;

    public RequestMetricsInterceptor(RequestDataMetricProvider metricsStore, AppPreferences preferences) {
        this.metricsStore = metricsStore;
        this.preferences = preferences;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        if (!preferences.isRequestMetricsEnabled()) {
            return chain.proceed(request);
        }

        // The size is measured before proceeding; a body with unknown length is written into
        // memory once to be counted.
        long requestBytes = requestSize(request);
        // The interval covers everything after this interceptor, including network time and later
        // interceptors.
        DateTime start = new DateTime(System.currentTimeMillis());
        Response response = chain.proceed(request);
        DateTime end = new DateTime(System.currentTimeMillis());
        long responseBytes = responseContentLength(response);
        long responseBytesGziped = responseBodySize(response);
        String accountName = request.header("vt-account");

        RequestDataMetric metric = new RequestDataMetric(
                request.url().toString(),
                accountName,
                start,
                end,
                -1,
                requestBytes,
                responseBytes,
                responseBytesGziped
        );

        // The row is stored before the response is returned to the caller.
        metricsStore.insert2(metric);

        return response;
    }

    private long requestSize(Request request)
            throws IOException {
        long size = -1;

        if (request.body() != null) {
            size = request.body().contentLength();
            if (size == -1) {
                // For a streaming gzip body, such as ApiClient's gzipBody, writing to the buffer
                // runs the compression, so the count is the compressed size.
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                size = buffer.size();
            }
        }

        return size;
    }

    /**
     * Uses the network response because OkHttp removes Content-Encoding and Content-Length from
     * the outer response when it decompresses transparently. For example, a gzip response with
     * "Content-Length: 1234" gives 1234, while "abc" is logged and gives -1.
     */
    private long responseContentLength(Response response) {
        if (response.networkResponse() != null && "gzip".equalsIgnoreCase(response.networkResponse().header("Content-Encoding")) &&
                response.networkResponse().header("Content-Length") != null) {
            String contentLength = response.networkResponse().header("Content-Length");
            try {
                return Long.parseLong(contentLength);
            } catch (NumberFormatException e) {
                Log.e(getClass().getSimpleName(), "Error parsing content length: " + contentLength);
            }
        }

        return -1;
    }

    /**
     * This is the length of the decoded body. When it is unknown, peekBody copies the whole body
     * into memory so the caller can still read it afterwards.
     */
    private long responseBodySize(Response response)
            throws IOException {
        long size = -1;

        if (response.body() != null) {
            size = response.body().contentLength();
            if (size == -1) {
                size = response.peekBody(Long.MAX_VALUE)
                        .bytes().length;
            }
        }

        return size;
    }
}
