package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

import java.math.BigDecimal;

/**
 * Reads an SPN data event: the SPN number, its raw value and the sensor text.
 */
public class SPNEventHandler {

    public static class SPNEvent {
        public final Integer spn;
        public final BigDecimal value;

        SPNEvent(Integer spn, BigDecimal value) {
            this.spn = spn;
            this.value = value;
        }
    }

    public final SPNEvent mSPNEv;
    public final String mSen;

    public SPNEventHandler(BaseRequest req) {
        mSPNEv = new SPNEvent(Integer.valueOf(req.getValue(BaseRequest.Key.SPN)),
                new BigDecimal(req.getValue(BaseRequest.Key.VALUE)));
        mSen = req.getValue(BaseRequest.Key.SEN);
    }
}
