package com.pt.sdk.status;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseStatus;

/**
 * Acknowledges one diagnostic dump chunk by its sequence number.
 */
public class AckDiagDump extends BaseStatus {
    public AckDiagDump(int code, String seq) {
        super("S" + BaseRequest.Type.DIAGS_DUMP.value().substring(1), code);
        setValue(Key.SEQ, seq);
    }
}
