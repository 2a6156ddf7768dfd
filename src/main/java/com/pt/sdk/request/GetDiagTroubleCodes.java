package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Asks for the vehicle's trouble codes; the reply's DTC field is read by VehicleDiagTroubleCode.
 */
public class GetDiagTroubleCodes extends BaseRequest {
    public GetDiagTroubleCodes() {
        super(Type.GET_DTC);
    }
}
