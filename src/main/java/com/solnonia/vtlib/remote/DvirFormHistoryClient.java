/*
 * Binds the generic API request base to DvirFormHistory at the given endpoint, with Gson list
 * conversion for parsing and serializing.
 */
package com.solnonia.vtlib.remote;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.DvirFormHistory;

public class DvirFormHistoryClient extends BaseApiRequest<DvirFormHistory> {
    public DvirFormHistoryClient(String endpoint, ApiClient apiClient, Gson gson) {
        super(apiClient, endpoint, new GsonConverter<>(DvirFormHistory.class, gson));
    }
}
