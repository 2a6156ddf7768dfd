/*
 * An OkHttp callback that discards both outcomes. It checks that its arguments are non-null, then
 * does nothing on failure or on response, so a request sent with it gives its caller no result and
 * no event.
 */
package com.solnonia.vtlib.poi.parking;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class EmptyCallback implements Callback {

    EmptyCallback() {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(e, "e");
    }

    @Override
    public void onResponse(Call call, Response response) {
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(response, "response");
    }
}
