/*
 * Converts between HTTP responses or request bodies and lists of one model type with Gson. It
 * builds a runtime List type for the given class, so Gson knows the element class despite erasure.
 */
package com.solnonia.vtlib.remote;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solnonia.model.IModel;
import com.solnonia.vtlib.exception.ParsingFailureException;
import com.solnonia.vtlib.link.ApiClient;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.Response;

public class GsonConverter<T extends IModel> implements ModelConverter<List<T>> {
    private final Class<?> clazz;
    private final Gson gson;

    public GsonConverter(Class<? extends T> clazz, Gson gson) {
        this.clazz = clazz;
        this.gson = gson;
    }

    public Gson getGson() {
        return gson;
    }

    @Override
    public List<T> parse(Response response) {
        try {
            // The response is closed in finally whether parsing succeeds or fails, and malformed
            // JSON becomes a ParsingFailureException.
            return gson.fromJson(response.body().charStream(), new ListType(clazz));
        } catch (JsonSyntaxException e) {
            throw new ParsingFailureException("Error parsing JSON.", e);
        } finally {
            response.close();
        }
    }

    /**
     * parseList and parseAndClose both delegate to parse, which already closes the response.
     */
    public List<T> parseList(Response response) {
        return parse(response);
    }

    @Override
    public List<T> parseAndClose(Response response) {
        try {
            return parse(response);
        } finally {
            response.close();
        }
    }

    @Override
    public RequestBody serialize(List<T> list) {
        // The list is turned into a JSON string at once, so later changes to it do not alter the
        // body.
        String json = gson.toJson(list, new ListType(clazz));

        return RequestBody.create(ApiClient.MEDIA_TYPE_JSON, json);
    }

    /**
     * Describes List of clazz with no owner type; for example, clazz DvirForm gives
     * List<DvirForm>.
     */
    private static class ListType<X> implements ParameterizedType {
        private Class<?> clazz;

        private ListType(Class<X> clazz) {
            this.clazz = clazz;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{clazz};
        }

        @Override
        public Type getRawType() {
            return List.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }
}
