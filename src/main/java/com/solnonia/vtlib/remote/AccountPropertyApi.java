/*
 * Uses the inherited request flow of BaseApiRequest as it is, supplying only the endpoint path and
 * a Gson converter bound to AccountProperty.
 */
package com.solnonia.vtlib.remote;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.AccountProperty;

/**
 * AccountPropertyApi provides remote CRUD operations for the AccountProperty entity
 */
public class AccountPropertyApi extends BaseApiRequest<AccountProperty> {

    public AccountPropertyApi(String path, ApiClient okHttpHelper, Gson gson) {
        super(okHttpHelper, path, new GsonConverter<>(AccountProperty.class, gson));
    }
}
