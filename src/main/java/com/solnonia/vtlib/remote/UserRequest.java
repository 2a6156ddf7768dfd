/*
 * Requests a single user, reading the whole body as one JSON object and wrapping it in a
 * one-element list so BaseApiRequest's parseModel and parseList can take its first item.
 */
package com.solnonia.vtlib.remote;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solnonia.vtlib.exception.ParsingFailureException;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.User;

import java.util.Collections;
import java.util.List;

import okhttp3.Response;

public class UserRequest extends BaseApiRequest<User> {

    public UserRequest(String path, ApiClient okHttpHelper, Gson gson) {
        super(okHttpHelper, path, new GsonConverter<User>(User.class, gson) {
            @SuppressWarnings("unchecked")
            @Override
            public List<User> parse(Response response) {
                // Both entry points share one path, so they return the same single-item list.
                return parseList(response);
            }

            @Override
            public List<User> parseList(Response response) {
                try {
                    // Malformed JSON becomes a ParsingFailureException carrying the cause; the
                    // finally block closes the response on success and on failure.
                    User user = getGson().fromJson(response.body().charStream(), User.class);
                    return Collections.singletonList(user);
                } catch (JsonSyntaxException e) {
                    throw new ParsingFailureException("Error parsing MyUser JSON.", e);
                } finally {
                    response.close();
                }
            }
        });
    }
}
