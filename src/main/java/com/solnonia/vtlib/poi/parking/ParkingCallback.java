/*
 * Handles the reply to the parking request that ParkingManager enqueues. A 500 status posts
 * "response 500" on the EventBus. A non-empty body is handed to
 * ParkingManager.parseParkingResults, and "parking_success" is posted only if parsing throws
 * nothing. An empty body, a parse failure or a transport failure ends quietly with no event, so
 * subscribers must not wait for a reply in every case.
 */
package com.solnonia.vtlib.poi.parking;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http2.StreamResetException;

public final class ParkingCallback implements Callback {

    final EventBus eventBus;

    ParkingCallback(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(response, "response");


        // A 500 is checked before the body is read. The response is closed here because this path
        // never consumes its body.
        if (response.code() == 500) {
            response.close();
            eventBus.post("response 500");
            return;
        }

        ResponseBody body = response.body();
        String responseStr = null;

        if (body != null) {
            // string() reads the whole body into memory, and the body can be read only once.
            responseStr = body.string();
        }

        boolean isEmpty;
        if (responseStr != null) {
            isEmpty = (responseStr.length() == 0 ? 1 : 0) != 0;
        } else {
            isEmpty = true;
        }

        // A missing body and a zero-length body both end here without posting any event.
        if (isEmpty) {
            return;
        }
        // Any exception from parsing, such as malformed JSON or a non-numeric status, is
        // swallowed. The success event is then skipped, but cache entries that were published
        // before the failure stay.
        try {
            ParkingManager.INSTANCE.parseParkingResults(responseStr);
            eventBus.post("parking_success");
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Network failures are only null-checked. Nothing is posted, so listeners see no
        // difference between this and an ignored empty reply.
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(e, "e");
    }
}
