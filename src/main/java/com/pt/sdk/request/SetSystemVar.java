package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.SystemVar;

/**
 * Sets system variables on the tracker, one field per variable under its two-letter code.
 */
public class SetSystemVar extends BaseRequest {
    public SetSystemVar() {
        super(Type.SET_SYSTEM_VAR);
    }

    public void setValue(SystemVar v, int value) {
        put(v.mVal, Integer.toString(value));
    }

    public void setBoolean(SystemVar v, boolean value) {
        put(v.mVal, value ? "Y" : "N");
    }
}
