package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.SPNEventDefinitionParam;

/**
 * Registers one SPN event definition with the tracker.
 */
public class SetSPNEventDefinition extends BaseRequest {
    public SetSPNEventDefinition(SPNEventDefinitionParam param) {
        super(Type.SET_SPN_EVENT_DEF);
        setValue(Key.SPN_DEF, param.toString());
    }
}
