/*
 * Holds an HTTP response together with the data parsed from it, both set only by the constructor.
 */
package com.solnonia.vtlib.remote;

import okhttp3.Response;

public class ApiResult<T> {

    private Response response;
    private T data;

    public ApiResult(Response response, T data) {
        this.response = response;
        this.data = data;
    }

    public Response getResponse() {
        return response;
    }

    public T getData() {
        return data;
    }
}
