package com.pt.sdk;

/**
 * The vehicle's trouble codes from the reply to GetDiagTroubleCodes.
 */
public class VehicleDiagTroubleCode {
    public final DTCParam mDtc;

    public VehicleDiagTroubleCode(BaseStatus s) {
        mDtc = s.containsKey(BaseStatus.Key.DTC) ? new DTCParam(s.getValue(BaseStatus.Key.DTC)) : new DTCParam();
    }
}
