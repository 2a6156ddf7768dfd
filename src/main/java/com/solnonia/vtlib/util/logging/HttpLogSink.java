/*
 * Serves as the logging callback of an OkHttp HttpLoggingInterceptor; its log method has an empty
 * body.
 */
package com.solnonia.vtlib.util.logging;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogSink implements HttpLoggingInterceptor.Logger {
    private StringBuilder _buffer = new StringBuilder();

    @Override
    public void log(String message) {
    }
}
