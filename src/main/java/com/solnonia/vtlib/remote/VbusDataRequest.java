/*
 * Requests VbusData through BaseApiRequest's operations unchanged, with a plain GsonConverter for
 * the given path.
 */
package com.solnonia.vtlib.remote;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.VbusData;

public class VbusDataRequest extends BaseApiRequest<VbusData> {

    public VbusDataRequest(String path, ApiClient okHttpHelper, Gson gson) {
        super(okHttpHelper, path, new GsonConverter<>(VbusData.class, gson));
    }
}
