// Stand-in for the Digi WVA library's vehicle data event (see com.digi.wva.WVA).
package com.digi.wva.async;

public class VehicleDataEvent extends AbstractEvent<VehicleDataResponse> {

    public VehicleDataEvent(Type type, VehicleDataResponse response) {
        super(type, response);
    }
}
