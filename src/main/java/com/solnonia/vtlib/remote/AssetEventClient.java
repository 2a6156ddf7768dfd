package com.solnonia.vtlib.remote;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.AssetEvent;

/**
 * Model client for asset events (the fleet alerts), parsed as lists of AssetEvent with Gson.
 */
public class AssetEventClient extends BaseApiRequest<AssetEvent> {
    public AssetEventClient(String endpoint, ApiClient apiClient, Gson gson) {
        super(apiClient, endpoint, new GsonConverter<>(AssetEvent.class, gson));
    }
}
