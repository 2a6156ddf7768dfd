// Stand-in for the Digi WVA library's fault code event (see com.digi.wva.WVA).
package com.digi.wva.async;

public class FaultCodeEvent extends AbstractEvent<FaultCodeResponse> {

    public FaultCodeEvent(Type type, FaultCodeResponse response) {
        super(type, response);
    }
}
