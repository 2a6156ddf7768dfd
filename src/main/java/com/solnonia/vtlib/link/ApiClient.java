/*
 * Builds and runs OkHttp calls against the server named in preferences, attaching source and
 * version headers, a session cookie and a "vt-account" header on each request. The cookie comes
 * from the account's cached auth token and its load-balancer user data, and the account header is
 * read by the interceptors in this package. The gzip variants stream the body through a gzip
 * encoder and mark it with Content-Encoding. processResponse runs a call synchronously and maps
 * transport errors and most non-2xx codes to library exceptions, so callers usually receive only
 * successful responses.
 */
package com.solnonia.vtlib.link;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.exception.AccessDeniedException;
import com.solnonia.vtlib.exception.AuthenticationException;
import com.solnonia.vtlib.exception.InterruptedErrorException;
import com.solnonia.vtlib.exception.IoException;
import com.solnonia.vtlib.exception.OutOfMemoryErrorException;
import com.solnonia.vtlib.exception.RequestExecutionException;
import com.solnonia.vtlib.exception.TimeoutErrorException;
import com.solnonia.vtlib.json.adapter.SessionSettings;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AppVersionUtil;
import com.solnonia.vtlib.util.logging.HttpLogSink;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Custom HttpClient for making authenticated HTTP requests to the API.
 */
public class ApiClient {

    public static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
    public static final MediaType MEDIA_TYPE_PDF = MediaType.parse("application/pdf");
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType MEDIA_TYPE_TEXT_XML = MediaType.parse("text/xml");
    public static final MediaType MEDIA_TYPE_APP_XML = MediaType.parse("application/xml; charset=utf-8");

    private final String host;
    private final String basePath;
    private final OkHttpClient okHttpClient;
    private final AppPreferences preferences;
    private final AccountManager accountManager;
    private final SessionSettings errorHandler;

    public ApiClient(String host, String basePath, OkHttpClient okHttpClient, AppPreferences appPreferences,
                     AccountManager accountManager, SessionSettings errorHandler) {
        this.host = host;
        this.basePath = basePath;
        this.okHttpClient = okHttpClient;
        this.preferences = appPreferences;
        this.accountManager = accountManager;
        this.errorHandler = errorHandler;
    }

    /**
     * No body is set, so the builder's default GET is used, and only the Content-Encoding header
     * is added.
     */
    public Call newGzipGetCall(Account driver, String action, Map<String, String> params) {
        Request.Builder builder = newRequestBuilder(driver, action, params)
                .header("Content-Encoding", "gzip");

        return okHttpClient.newCall(builder.build());
    }

    /**
     * Takes a complete URL as given instead of building one from preferences; the headers repeat
     * those in newRequestBuilder, so a header change has to be made in both places.
     */
    public Call newBasicCall(Account account, String url) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("X-Source", "Android App " + Build.MODEL)
                .addHeader("X-Source-Version", AppVersionUtil.getVersionName(VtApplication.getInstance()))
                .addHeader("Cookie", buildSessionCookie(account))
                .addHeader("vt-account", account != null ? account.name : "");

        return okHttpClient.newCall(builder.build());
    }

    /**
     * The call runs on a client derived with 180-second timeouts; the shared okHttpClient is left
     * unchanged.
     */
    public Call newLoggedPostCall(Account driver, String action, RequestBody body,
                                  Map<String, String> params) {

        OkHttpClient client = createLoggingClient();
        Request.Builder builder = newRequestBuilder(driver, action, params)
                .post(body);

        return client.newCall(builder.build());
    }

    public Call newGzipPostCall(Account account, String action, RequestBody body,
                                Map<String, String> params) {

        // The body is compressed while it is written, and the header tells the server to expect
        // gzip.
        Request.Builder builder = newRequestBuilder(account, action, params)
                .header("Content-Encoding", "gzip")
                .post(gzipBody(body));

        return okHttpClient.newCall(builder.build());
    }

    public Call newPostCall(Account account, String action, RequestBody body, Map<String, String> params) {
        Request.Builder builder = newRequestBuilder(account, action, params)
                .post(body);

        return okHttpClient.newCall(builder.build());
    }

    public Call newGzipPutCall(Account account, String action, RequestBody body,
                               Map<String, String> params) {

        Request.Builder builder = newRequestBuilder(account, action, params)
                .header("Content-Encoding", "gzip")
                .put(gzipBody(body));

        return okHttpClient.newCall(builder.build());
    }

    /**
     * Sends a DELETE with no body and no query parameters.
     */
    public Call newEmptyGzipCall(Account account, String action) {
        Request.Builder builder = newRequestBuilder(account, action, null)
                .header("Content-Encoding", "gzip")
                .delete();

        return okHttpClient.newCall(builder.build());
    }

    /**
     * With a null account the cookie has empty values and "vt-account" is sent as an empty string.
     */
    private Request.Builder newRequestBuilder(Account account, String action, Map<String, String> params) {
        HttpUrl url = buildUrl(action, params);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("X-Source", "Android App " + Build.MODEL)
                .addHeader("X-Source-Version", AppVersionUtil.getVersionName(VtApplication.getInstance()))
                .addHeader("Cookie", buildSessionCookie(account))
                .addHeader("vt-account", account != null ? account.name : "");

        return builder;
    }

    /**
     * Compression happens during writeTo, so the compressed size is not known in advance.
     */
    private RequestBody gzipBody(final RequestBody body) {

        return new RequestBody() {
            @Override public MediaType contentType() {
                return body.contentType();
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing writes the remaining compressed data and the gzip trailer; without it
                // the body would be truncated.
                gzipSink.close();
            }

            @Override public long contentLength() {
                // -1 means unknown length, so OkHttp sends the body with chunked transfer
                // encoding.
                return -1;
            }
        };
    }

    /**
     * peekAuthToken returns only the cached token without contacting the authenticator. For
     * example, a token "abc" with no load-balancer data gives "JSESSIONID=abc; AWSELB=".
     */
    public String buildSessionCookie(Account account) {
        String sessionToken = null;
        String loadBalancerSessionToken = null;

        if (account != null) {
            sessionToken = accountManager.peekAuthToken(account, "Full access");
            loadBalancerSessionToken = accountManager.getUserData(account, "LOAD_BALANCER_SESSION_TOKEN");
        }

        sessionToken = sessionToken == null ? "" : sessionToken;
        loadBalancerSessionToken = loadBalancerSessionToken == null ? "" : loadBalancerSessionToken;

        return String.format("JSESSIONID=%s; AWSELB=%s", sessionToken, loadBalancerSessionToken);
    }

    /** https, or http where the "use http protocol" setting says so; read from preferences on every call. */
    public String getScheme() {
        return preferences.getScheme();
    }

    public HttpUrl buildUrl(String action, Map<String, String> queryParams) {
        String scheme = preferences.getScheme();
        String host = preferences.getApiBaseUrl(); // the server setting as it stands now (the login screen can change it)

        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host.split(":")[0])
                .addPathSegments(action);
        // a server setting of host:port (a local server) also sets the port
        if (host.contains(":")) builder.port(Integer.parseInt(host.substring(host.indexOf(':') + 1)));

        // params may be null; each entry is added in the map's iteration order and is encoded by
        // addQueryParameter.
        if (queryParams != null) {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return builder.build();
    }

    /**
     * Runs the request on a new client with 180-second timeouts and retry on connection failure.
     */
    public Response executeLogged(Request request) {
        OkHttpClient okClient = createLoggingClient();
        Call call = okClient.newCall(request);

        return processResponse(call);
    }

    /**
     * Only the request is reused, so the given call itself is never executed and a fresh call runs
     * on the logging client.
     */
    public Response executeLogged(Call call) {
        return executeLogged(call.request());
    }

    public Response execute(Call call) {
        return processResponse(call);
    }

    public Response execute(Request request) {
        Call call = okHttpClient.newCall(request);
        return processResponse(call);
    }

    /**
     * The catch order matters: SocketTimeoutException extends InterruptedIOException, which
     * extends IOException, so the more specific types must come first or they would be reported as
     * plain IoException.
     */
    public Response processResponse(Call call) {
        Response response;

        try {
            response = call.execute();
        } catch (SocketTimeoutException e) {
            throw new TimeoutErrorException("A timeout error has occurred while executing this request.", e);
        } catch (InterruptedIOException e) {
            throw new InterruptedErrorException("Request interrupted", e);
        } catch (IOException e) {
            throw new IoException("Error reading response from server", e);
        } catch (OutOfMemoryError e) {
            Crashlytics.logException(e);
            throw new OutOfMemoryErrorException("OutOfMemoryError occurs from server", e);
        }

        // 500 goes to the server error parser, 401 and 403 go to the auth checks, 400 and 502
        // become a maintenance IoException, and any other non-2xx code becomes
        // RequestExecutionException.
        if (response.isSuccessful()) {
            return response;
        } else if (response.code() == 500) {
            handleServerError(response);
        } else if (response.code() == 401 || response.code() == 403) {
            handleAuthError(response);
        } else if (response.code() == 400 || response.code() == 502) {
            throw new IoException("Error executing request. Server likely undergoing temporary maintenance.", null);
        } else {
            throw new RequestExecutionException(
                    response,
                    "Request completed with code: " + response.code(),
                    null);
        }

        // Reached only when handleAuthError caught a JSONException; the unsuccessful response is
        // then returned as it is.
        return response;
    }

    /**
     * Reading the body as a string consumes it. The checks run in order: the two license messages,
     * then the suspension marker, then any other 401 is reported as bad credentials, and a 403
     * with none of these texts ends at AccessDeniedException.
     */
    private void handleAuthError(Response response) {
        try {
            String bodyText = response.body().string();

            if (bodyText.contains("No user license found")) {
                throw new AuthenticationException(response, "No user license found");
            } else if (bodyText.contains("User license expired or deactivated")) {
                throw new AuthenticationException(response, "User license expired or deactivated");
            } else if (bodyText.contains("\"code\":11000,\"message\":\"Your service has been suspended.")) {
                // The message is taken from the parsed JSON; if the body holds the marker but is
                // not a JSON object, parsing throws JSONException, which is caught below.
                org.json.JSONObject jsonObject = new org.json.JSONObject(bodyText);
                String message = jsonObject.getString("message");
                throw new AuthenticationException(response, message);
            } else if (response.code() == 401) {
                throw new AuthenticationException(response, "The username or password is incorrect, please check them and try again.");
            }

            throw new AccessDeniedException("Access denied", null);
        } catch (IOException e) {
            throw new IoException("Error reading authentication error from server", e);
        } catch (org.json.JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    private void handleServerError(Response response) {
        try {
           // Whatever exception parseError returns is thrown, so this method never returns
           // normally.
           throw this.errorHandler.parseError(response, false);
        } catch (IOException e) {
            throw new IoException("Error reading error response from server", e);
        }
    }

    private OkHttpClient createLoggingClient() {
        // the interceptor is configured but never attached to the client
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLogSink());
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // newBuilder keeps the base client's connection pool and interceptors and changes only the
        // timeouts and retry setting; a new derived client is built on every call.
        return okHttpClient.newBuilder()
                .connectTimeout(180L, TimeUnit.SECONDS)
                .readTimeout(180L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }
}
