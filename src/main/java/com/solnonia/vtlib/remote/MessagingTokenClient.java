/*
 * Binds the generic API request base to MessagingToken at the given endpoint, with Gson list
 * conversion for parsing and serializing.
 */
package com.solnonia.vtlib.remote;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.MessagingToken;

public class MessagingTokenClient extends BaseApiRequest<MessagingToken> {
    public MessagingTokenClient(String endpoint, ApiClient apiClient, Gson gson) {
        super(apiClient, endpoint, new GsonConverter<>(MessagingToken.class, gson));
    }
}
