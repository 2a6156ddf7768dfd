// Stand-in for the Digi WVA library's event channel state callback (see com.digi.wva.WVA).
package com.digi.wva.async;

import com.digi.wva.WVA;

public abstract class EventChannelStateListener {

    public void onFailedConnection(WVA device, int attempt) {
    }

    /** The stand-in's event channel never fails, so there is no connection to retry. */
    public void reconnectAfter(WVA device, long delayMillis, int attempt) {
    }
}
