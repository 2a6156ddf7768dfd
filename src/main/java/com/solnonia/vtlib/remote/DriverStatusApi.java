package com.solnonia.vtlib.remote;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.DriverStatus;

/**
 * DriverStatusApi provides remote CRUD operations for the DriverStatus entity
 */
public class DriverStatusApi extends BaseApiRequest<DriverStatus> {

    public DriverStatusApi(String path, ApiClient okHttpHelper, Gson gson) {
        // Keeps the base request behavior and only sets DriverStatus as the parse type.
        super(okHttpHelper, path, new GsonConverter<>(DriverStatus.class, gson));
    }
}
