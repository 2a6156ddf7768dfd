// Stand-in for the Digi WVA library's fault code names (see com.digi.wva.WVA).
package com.digi.wva.async;

public final class FaultCodeCommon {

    public enum Bus { CAN0, CAN1 }

    public enum FaultCodeType { ACTIVE, INACTIVE }

    private FaultCodeCommon() {
    }
}
