// Stand-in for the Digi WVA library's vehicle data callback (see com.digi.wva.WVA).
package com.digi.wva.async;

public abstract class VehicleDataListener {

    public abstract void onEvent(VehicleDataEvent event);

    public boolean runsOnUiThread() {
        return true;
    }
}
