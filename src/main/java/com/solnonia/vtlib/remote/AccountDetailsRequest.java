/*
 * Requests account details, reading the whole response body as one JSON object and wrapping it in
 * a one-element list so BaseApiRequest's list-based parsing can take its first item.
 */
package com.solnonia.vtlib.remote;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solnonia.vtlib.exception.ParsingFailureException;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.AccountDetails;

import java.util.Collections;
import java.util.List;

import okhttp3.Response;

public class AccountDetailsRequest extends BaseApiRequest<AccountDetails> {

    public AccountDetailsRequest(String path, ApiClient okHttpHelper, Gson gson) {
        super(okHttpHelper, path, new GsonConverter<AccountDetails>(AccountDetails.class, gson) {
            @SuppressWarnings("unchecked")
            @Override
            public List<AccountDetails> parse(Response response) {
                // Both entry points share one path, so parseModel and parseList see the same
                // single-item list.
                return parseList(response);
            }

            @Override
            public List<AccountDetails> parseList(Response response) {
                try {
                    // Malformed JSON becomes a ParsingFailureException with the cause attached; an
                    // empty body gives a list holding one null. The finally block closes the
                    // response on success and on failure.
                    AccountDetails result = getGson().fromJson(response.body().charStream(), AccountDetails.class);
                    return Collections.singletonList(result);
                } catch (JsonSyntaxException e) {
                    throw new ParsingFailureException("Error parsing JSON.", e);
                } finally {
                    response.close();
                }
            }
        });
    }
}
