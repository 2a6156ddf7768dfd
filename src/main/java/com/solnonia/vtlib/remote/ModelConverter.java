/*
 * Converts HTTP responses into a model and a model into a request body.
 */
package com.solnonia.vtlib.remote;

import okhttp3.RequestBody;
import okhttp3.Response;

public interface ModelConverter<T> {
    T parse(Response response);

    T parseAndClose(Response response);

    RequestBody serialize(T model);
}
