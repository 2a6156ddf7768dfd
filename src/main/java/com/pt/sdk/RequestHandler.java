package com.pt.sdk;

import android.content.Context;

/**
 * Receives the requests of one type that the tracker sends (TrackerService.setReqHandler).
 */
public interface RequestHandler {
    void onRecv(Context context, BaseRequest request);
}
