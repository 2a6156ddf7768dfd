/*
 * Handles the asynchronous result of a diagnostic report post by recording an analytics event
 * whose last value is "True" only when the HTTP status is successful.
 */
package com.solnonia.vtlib.remote;

import com.solnonia.vtlib.util.MixpanelTracker;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class DiagnosticReportCallback implements Callback {
    DiagnosticReportCallback() {
        super();
    }

    @Override
    public void onResponse(Call call, Response response) {
        MixpanelTracker.trackEvent("Send Diagnostic Report", "Email Sent", response.isSuccessful() ? "True" : "False");
        // The body is never read; closing the response frees its connection.
        response.close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        MixpanelTracker.trackEvent("Send Diagnostic Report", "Email Sent", "False");
        e.printStackTrace();
    }
}
