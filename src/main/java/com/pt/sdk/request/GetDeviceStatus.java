package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Asks for the current position, odometer, engine and version status (SST).
 */
public class GetDeviceStatus extends BaseRequest {
    public GetDeviceStatus() {
        super(Type.GET_DEVICE_STATUS);
    }
}
