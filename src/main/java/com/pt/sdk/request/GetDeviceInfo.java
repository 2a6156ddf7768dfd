package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Asks for product, VIN, serial and versions (SDI).
 */
public class GetDeviceInfo extends BaseRequest {
    public GetDeviceInfo() {
        super(Type.GET_DEVICE_INFO);
    }
}
