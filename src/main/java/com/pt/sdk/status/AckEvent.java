package com.pt.sdk.status;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseStatus;

/**
 * Acknowledges one tracker event by its sequence number and date.
 */
public class AckEvent extends BaseStatus {
    public AckEvent(int code, String seq, String date) {
        super("S" + BaseRequest.Type.EVENT.value().substring(1), code);
        setValue(Key.SEQ, seq);
        setValue(Key.DATE, date);
    }
}
