package com.pt.sdk;

import java.util.HashMap;

/**
 * Status type expected in reply to each request type: "Rxx" is answered by "Sxx".
 */
class RequestStatusMap {
    static final HashMap<String, String> REQ_STATUS_MAP = new HashMap<>();

    static {
        for (BaseRequest.Type t : BaseRequest.Type.values()) {
            REQ_STATUS_MAP.put(t.value(), "S" + t.value().substring(1));
        }
    }
}
