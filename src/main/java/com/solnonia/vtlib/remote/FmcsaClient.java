/*
 * Wraps three Fmcsa endpoints. submit posts a JSON model and parses the reply, ping sends a gzip
 * GET with the ELD identifier and registration id and parses the reply, and emailEldFile posts a
 * report file as a multipart form. Response bodies are closed after use, and a missing body makes
 * submit and ping return null.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solnonia.model.impl.FmcsaPingResponseModel;
import com.solnonia.model.impl.FmcsaResponseModel;
import com.solnonia.model.impl.FmcsaSubmitModel;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.exception.ParsingFailureException;
import com.solnonia.vtlib.link.ApiClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class FmcsaClient {
    private final Gson gson;
    private final Context context;
    private final ApiClient apiClient;

    public FmcsaClient(Context context, Gson gson, ApiClient apiClient) {
        this.context = context.getApplicationContext();
        this.gson = gson;
        this.apiClient = apiClient;
    }

    /**
     * Serializes the model by its declared class. A reply with no body returns null, malformed
     * JSON becomes a ParsingFailureException, and the body is closed in both cases.
     */
    public FmcsaResponseModel submit(Account account, FmcsaSubmitModel model) {
        String json = gson.toJson(model, FmcsaSubmitModel.class);

        RequestBody requestBody = RequestBody.create(ApiClient.MEDIA_TYPE_JSON, json);

        Call request = apiClient.newPostCall(
            account,
            context.getString(AppResources.StringResources.api_fmcsa_submit),
            requestBody,
            null);

        // Only the body is kept from the response; exceptions from execute reach the caller.
        ResponseBody response = apiClient.execute(request).body();

        if (response != null) {
            try {
                return gson.fromJson(response.charStream(), FmcsaResponseModel.class);
            } catch (JsonSyntaxException ex) {
                throw new ParsingFailureException("Error parsing JSON.", ex);
            } finally {
                response.close();
            }
        } else {
            return null;
        }
    }

    /**
     * Passes both identifiers as request parameters; null bodies and parse errors are handled the
     * same way as in submit.
     */
    public FmcsaPingResponseModel ping(Account account, String eldIdentifier, String registrationId) {
        Map<String, String> params = new HashMap<>();
        params.put("eld-identifier", eldIdentifier);
        params.put("eld-registration-id", registrationId);

        Call request = apiClient.newGzipGetCall(
            account,
            context.getString(AppResources.StringResources.api_fmcsa_ping),
            params);

        ResponseBody response = apiClient.execute(request).body();

        if (response != null) {
            try {
                return gson.fromJson(response.charStream(), FmcsaPingResponseModel.class);
            } catch (JsonSyntaxException ex) {
                throw new ParsingFailureException("Error parsing JSON.", ex);
            } finally {
                response.close();
            }
        } else {
            return null;
        }
    }

    /**
     * Sends the fields eld-identifier, eld-registration-id, eld-file (as PDF) and email-message.
     * The reply's content is ignored and only its body is closed.
     */
    public void emailEldFile(Account account, File report, String eldIdentifier, String registrationId, String emailMessage) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        builder.addFormDataPart("eld-identifier", eldIdentifier);
        builder.addFormDataPart("eld-registration-id", registrationId);
        builder.addFormDataPart("eld-file", report.getName(), RequestBody.create(ApiClient.MEDIA_TYPE_PDF, report));
        builder.addFormDataPart("email-message", emailMessage);

        Call request = apiClient.newLoggedPostCall(
            account,
            context.getString(AppResources.StringResources.api_fmcsa_email),
            builder.build(),
            null);

        ResponseBody response = apiClient.execute(request).body();

        if (response != null) {
            response.close();
        }
    }
}
