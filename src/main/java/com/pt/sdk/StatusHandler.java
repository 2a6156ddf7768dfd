package com.pt.sdk;

import android.content.Context;

/**
 * Receives the reply to one sent request, or onError when it could not be sent or timed out.
 */
public interface StatusHandler {
    void onRecv(Context context, BaseStatus status);

    void onError(Context context);
}
