// Stand-in for the Digi WVA library's fault code callback (see com.digi.wva.WVA).
package com.digi.wva.async;

public abstract class FaultCodeListener {

    public abstract void onEvent(FaultCodeEvent event);
}
