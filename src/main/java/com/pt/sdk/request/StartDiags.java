package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Starts a diagnostic dump; the tracker then sends DIAGS_DUMP chunks.
 */
public class StartDiags extends BaseRequest {
    public StartDiags() {
        super(Type.START_DIAGS);
    }
}
