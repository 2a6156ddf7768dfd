// Stand-in for the Digi WVA library's fault code reading (see com.digi.wva.WVA).
package com.digi.wva.async;

public class FaultCodeResponse {

    private final String value;

    public FaultCodeResponse(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
